/*
 * Marks one key as downloaded at the given path in a named cache index and writes the index back,
 * on the IntentService worker thread. It prefers the map AudioCacheService has registered under
 * that name, so the in-memory copy and the file stay in step, and otherwise falls back to reading
 * the file.
 */
package com.zenrino.onlinemusdic2018;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrino.onlinemusdic2018.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one, and
 * reports SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	/**
	 * Goes to the foreground before the request is queued, as for any start through
	 * startForegroundService.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// started with startForegroundService
		startForeground(R.id.audio_cache_updater_notification,
			new NotificationCompat.Builder(this, "audio_cache")
			.setContentTitle(getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.KEY");
		String result = "SAVED";
		try
		{
			// the registered map if there is one, else the file
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null)
			{
				try
				{
					map = AudioCacheMap.load(this, filename);
				}
				catch (FileNotFoundException e)
				{
					// With no file yet, an empty map is started and the save below creates the
					// file.
					map = new AudioCacheMap(null);
				}
			}
			// The order is file name, then downloaded flag, then DOWNLOADED status, so hasEntry
			// already holds when a listener on a registered map hears DOWNLOADED. save runs after
			// all three.
			map.setPath(key, intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.PATH"));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheState.DOWNLOADED);
			map.save(this, filename);
		}
		catch (IOException | IllegalArgumentException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}

		Intent broadcast = new Intent("com.zenrino.onlinemusdic2018.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
