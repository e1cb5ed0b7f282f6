/*
 * Holds one cached uri's mutable state: its CacheState, pin flag, file name and int progress.
 * empty() gives a fresh item in state NONE with an empty name.
 */
package com.zenrino.onlinemusdic2018;

/**
 * One uri's entry in the audio cache.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	public CacheState state = CacheState.NONE;
	// true while the downloaded file is in the cache
	public boolean pinned;
	// the file's name within the cache directory, empty before a download
	public String fileName = "";
	public int progress;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
