/*
 * Declares the audio cache operations the screens call, each keyed by a track uri, and a listener
 * that hears a uri's new CacheItem.CacheState.
 */
package com.zenrino.onlinemusdic2018;

import android.app.PendingIntent;

/**
 * The audio cache as the screens use it once bound.
 */
public interface CacheHelper
{
	interface StatusListener
	{
		void onStatusChanged(String uri, CacheItem.CacheState state);
	}

	boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean queueDownload(String uri);

	void cancelDownload(String uri);

	boolean deleteCachedFile(String uri);

	CacheItem getCacheItem(String uri);

	boolean isAvailable(String uri);

	boolean hasEntry(String uri);

	String getFilePath(String uri);
}
