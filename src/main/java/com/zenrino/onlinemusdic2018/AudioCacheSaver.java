/*
 * Writes to disk the in-memory map that AudioCacheService holds for the given file name, on the
 * IntentService worker thread. It answers with a local broadcast that carries only the file name.
 */
package com.zenrino.onlinemusdic2018;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map AudioCacheService registered under the file name and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * startForeground runs before the request is queued, so a start through startForegroundService
	 * gets its notification at once. The notification uses the audio_cache channel.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// started with startForegroundService
		startForeground(R.id.audio_cache_saver_notification,
			new NotificationCompat.Builder(this, "audio_cache")
			.setContentTitle(getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// Starts as ERROR, so a name with no registered map (map is null) reports ERROR without
		// touching the file.
		String result = "ERROR";
		try
		{
			if (map != null)
			{
				// save holds the map's lock while writing, so changes made by other threads
				// meanwhile wait until the file is complete.
				map.save(this, filename);
				result = "SAVED";
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		Intent broadcast = new Intent("com.zenrino.onlinemusdic2018.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Only the file name is sent back here, while the loader and the updater return all of the
		// request's extras.
		broadcast.putExtra("com.zenrino.onlinemusdic2018.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
