/*
 * Handles one request at a time on the IntentService worker thread. It reads the named index file
 * through AudioCacheMap.load, registers the result with AudioCacheService, and answers with a
 * local broadcast whose action ends in the result word.
 */
package com.zenrino.onlinemusdic2018;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache index file, registers the map under the file's name with AudioCacheService and
 * reports LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.FILENAME");
		String result = "LOADED";
		try
		{
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// is told apart from a damaged one. A wrong version gives ERROR, and so does an
			// unknown state name, through IllegalArgumentException.
			AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | IllegalArgumentException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}

		Intent broadcast = new Intent("com.zenrino.onlinemusdic2018.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All of the request's extras are copied, so receivers see the file name and anything else
		// the sender attached.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
