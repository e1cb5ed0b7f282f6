/*
 * Answers whether a network is connected and whether external storage is mounted. The network
 * check uses a context stored by init and reports false until init has run.
 */
package com.zenrino.onlinemusdic2018;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Static checks of the network and the storage the audio cache needs.
 */
public final class NetworkState
{
	private static Context appContext;

	private NetworkState()
	{
	}

	// AudioCacheService sets the application context when it is created
	static void init(Context context)
	{
		// The application context is kept rather than the caller's, so the static field does not
		// keep an activity or service alive.
		appContext = context.getApplicationContext();
	}

	public static boolean isAvailable()
	{
		if (appContext == null)
		{
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	public static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
