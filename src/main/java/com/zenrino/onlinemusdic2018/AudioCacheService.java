/*
 * Keeps a per-URI record of audio downloads in an AudioCacheMap, starts downloads through
 * FileDownloader, and saves or loads that map through AudioCacheSaver and AudioCacheLoader, keyed
 * by a cache file name. Four receivers registered in onCreate turn the result broadcasts of those
 * workers into map updates and into this service's own AudioCache local broadcasts. Shared state
 * ties the flow together: cache and currentFilename name the active map, pendingFiles and
 * activeDownloads track running downloads, and lastChangeTime against lastSaveTime decides whether
 * a save is needed. When the count of tracked downloads falls to zero, the map is saved if changed
 * and the foreground notification is removed. A save must finish before a queued load in
 * nextFilename is started.
 */
package com.zenrino.onlinemusdic2018;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.zenrino.onlinemusdic2018.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both bound clients, through onBind returning a binder around this instance, and started
 * intents, through the action strings handled in onStartCommand.
 */
public class AudioCacheService extends Service
	implements CacheHelper
{
	/** Registered cache maps by file name */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * The cache file the current map belongs to; stays "" until selectFile or setCurrentCache sets
	 * it. Downloads are tagged with it, and broadcasts are matched against it.
	 */
	private String currentFilename = "";
	/**
	 * A file to load once the running save ends; read by each of the saver receiver's result
	 * branches, and cleared there and in loadFile.
	 */
	private String nextFilename = "";

	// Delete callback
	private AudioCacheMap.DeleteCallback cacheCallback = new AudioCacheMap.DeleteCallback()
	{
		@Override
		public final void onDeleted(String uri, String path, boolean deleted)
		{
			// On failure the ERROR broadcast carries the localized message with the path, plus the
			// URI in its FILE extra.
			if (deleted)
			{
				// OK
				broadcastDeleted(uri, path);
			}
			else
			{
				// Unable to delete
				broadcastDeleteError(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	// current cache
	AudioCacheMap cache = new AudioCacheMap(cacheCallback);

	// Listener
	private CacheHelper.StatusListener listener;
	/**
	 * Attached to each map that becomes current, so that the map's status changes reach this
	 * service.
	 */
	private CacheHelper.StatusListener statusListener = new CacheHelper.StatusListener()
	{
		@Override
		public final void onStatusChanged(String uri, CacheState state)
		{
			// Stamping the change time first is what makes hasUnsavedChanges, and so
			// saveIfChanged, treat any status change as unsaved.
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.zenrino.onlinemusdic2018.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The state travels as the enum constant's name string, next to the URI in the FILE
			// extra.
			intent.putExtra("com.zenrino.onlinemusdic2018.extra.STATUS", state.name());
			intent.putExtra("com.zenrino.onlinemusdic2018.extra.FILE", uri);
			broadcastManager.sendBroadcast(intent);
			if (listener != null)
			{
				listener.onStatusChanged(uri, state);
			}
		}
	};

	// Local Broadcast Manager
	LocalBroadcastManager broadcastManager;

	// Receiver for results from the audio cache updater
	public class AudioCacheUpdaterReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// handle cache entry saved
			if ("com.zenrino.onlinemusdic2018.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.KEY");
				// A missing or empty key ends handling at once, so neither the autoplay intent nor
				// the DOWNLOADED broadcast is sent.
				if (key != null && key.length() > 0)
				{
					String filePath = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.PATH");

					// Fire any pending intents
					boolean autoplay = intent.getBooleanExtra("com.zenrino.onlinemusdic2018.extra.AUTOPLAY", false);
					// The PendingIntent comes back in the broadcast's extras; if it was already
					// cancelled, the exception is swallowed and handling goes on.
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenrino.onlinemusdic2018.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ce)
							{
							}
						}
					}

					// remove from pending
					if (isPending(key))
					{
						// remove key from pending set (making sure
						// to set the set variable back to null if
						// nothing is left)
						if (pendingFiles != null)
						{
							pendingFiles.remove(key);
							if (pendingFiles.isEmpty())
							{
								// pendingFiles returns to null when empty; addPendingFile creates
								// a new set on the next add, and isPending treats null as "nothing
								// pending".
								pendingFiles = null;
							}
						}

						broadcastDownloaded(key, filePath);

						// handle notification
						activeDownloads--;
						// The clamp keeps the count at zero or above, for example 0 goes to -1 and
						// back to 0. The last finished download saves any changes and removes the
						// foreground notification; passing true to stopForeground removes it.
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						// not pending here, but still report the download
						broadcastDownloaded(key, filePath);
					}
				}

				// Returning here keeps the later action checks from running on a SAVED broadcast.
				return;
			}

			// handle update canceled
			if ("com.zenrino.onlinemusdic2018.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// Same bookkeeping as SAVED, but nothing is broadcast for a cancelled update.
				String key = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.KEY");
				if (key == null || key.length() == 0)
				{
					return;
				}

				// remove from pending (if any)
				if (!isPending(key))
				{
					return;
				}

				// remove key from pending set (making sure
				// to set the set variable back to null if
				// nothing is left)
				if (pendingFiles != null)
				{
					pendingFiles.remove(key);
					if (pendingFiles.isEmpty())
					{
						pendingFiles = null;
					}
				}

				// handle notification
				activeDownloads--;
				if (activeDownloads <= 0)
				{
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}

				return;
			}

			// handle update error
			if ("com.zenrino.onlinemusdic2018.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				// Same bookkeeping as CANCELLED; the error is not reported on.
				String key = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.KEY");
				if (key == null || key.length() == 0)
				{
					return;
				}

				// remove from pending (if any)
				if (!isPending(key))
				{
					return;
				}

				// remove key from pending set (making sure
				// to set the set variable back to null if
				// nothing is left)
				if (pendingFiles != null)
				{
					pendingFiles.remove(key);
					if (pendingFiles.isEmpty())
					{
						pendingFiles = null;
					}
				}

				// handle notification
				activeDownloads--;
				if (activeDownloads <= 0)
				{
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}

				// we're not doing anything else with the error here
			}
		}
	}

	// Receiver for progress and the ready state from the downloader
	public class FileDownloaderReceiver
		extends BroadcastReceiver
	{
		/**
		 * A broadcast is handled when it is tagged with the current cache file name, or when its
		 * URI is in the current map. A finished download tagged with another file is also
		 * forwarded to the updater.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// whether the broadcast belongs to the current cache file
			boolean isCurrentCache = false;
			// With no file name extra, isCurrentCache stays false and only cache.contains decides.
			String cacheFilename = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.AUDIO_CACHE_FILENAME");
			if (cacheFilename != null)
			{
				isCurrentCache = cacheFilename.equals(currentFilename);
			}

			// handle DOWNLOADING broadcast
			if ("com.zenrino.onlinemusdic2018.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI");
				// Example: current file "a", broadcast tagged "b" for a URI not in the map, so the
				// broadcast is ignored and nothing is counted.
				if (uri == null || uri.length() == 0 ||
					(!isCurrentCache && !cache.contains(uri)))
				{
					return;
				}
				String filePath = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.TO_PATH");
				cache.setStatus(uri, CacheState.DOWNLOADING);
				// A download started elsewhere becomes pending and is counted here too, so its
				// completion does not use up the count of a download still running.
				if (!isPending(uri))
				{
					activeDownloads++;
				}
				// Adding a URI that is already pending leaves the set unchanged.
				addPendingFile(uri);

				// Relays the start to UI listeners as this service's own DOWNLOADING broadcast,
				// with source URI and target path.
				Intent downloading = new Intent();
				downloading.setAction("com.zenrino.onlinemusdic2018.AudioCache.broadcast.DOWNLOADING");
				downloading.addCategory(Intent.CATEGORY_DEFAULT);
				downloading.putExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI", uri);
				downloading.putExtra("com.zenrino.onlinemusdic2018.extra.TO_PATH", filePath);
				broadcastManager.sendBroadcast(downloading);
				return;
			}

			// handle download finished
			if ("com.zenrino.onlinemusdic2018.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI");
				if (key == null || key.length() == 0)
				{
					return;
				}

				// The map is updated only for the current file or a known URI; the forwarding
				// below is checked on its own, so one broadcast can do both.
				if ((isCurrentCache || cache.contains(key)))
				{
					String filePath = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.TO_PATH");
					cache.setDownloaded(key, true);
					cache.setStatus(key, CacheState.DOWNLOADED);

					// Fire any pending intents
					boolean autoplay = intent.getBooleanExtra("com.zenrino.onlinemusdic2018.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenrino.onlinemusdic2018.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ce)
							{
							}
						}
					}

					// remove from pending (if any)
					boolean updateNotification = false;
					// Must be decided before the key leaves pendingFiles, since isPending would
					// then return false.
					if (isCurrentCache || isPending(key))
					{
						updateNotification = true;
					}

					// remove key from pending set (making sure
					// to set the set variable back to null if
					// nothing is left)
					if (pendingFiles != null)
					{
						pendingFiles.remove(key);
						if (pendingFiles.isEmpty())
						{
							pendingFiles = null;
						}
					}

					broadcastDownloaded(key, filePath);

					// handle notification
					if (updateNotification)
					{
						// Broadcasts for the current file always decrement, even if not pending;
						// the clamp below stops the count going below zero.
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

				// the download belongs to another cache file:
				// let the updater record it there
				if (!isCurrentCache)
				{
					// All three of cache file name, key and path must be non-empty, or the
					// download is not recorded in its own cache file.
					String filePath = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.TO_PATH");
					if (cacheFilename != null && cacheFilename.length() > 0 &&
						key != null && key.length() > 0 &&
						filePath != null && filePath.length() > 0)
					{
						// save to audio cache
						Intent updateIntent = new Intent("com.zenrino.onlinemusdic2018.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						// Copies every original extra, such as AUTOPLAY and AUTOPLAY_INTENT, into
						// the request, then sets the cache file name, key and path explicitly.
						if (intent != null)
						{
							updateIntent.putExtras(intent.getExtras());
						}
						updateIntent.putExtra("com.zenrino.onlinemusdic2018.extra.AUDIO_CACHE_FILENAME", cacheFilename);
						updateIntent.putExtra("com.zenrino.onlinemusdic2018.extra.KEY", key);
						updateIntent.putExtra("com.zenrino.onlinemusdic2018.extra.PATH", filePath);

						// ContextCompat uses startForegroundService on Android O and later and
						// plain startService on older versions.
						ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
					}
				}

				return;
			}

			// handle download progress
			if ("com.zenrino.onlinemusdic2018.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI");
				if (uri == null || uri.length() == 0 ||
					(!isCurrentCache && !cache.contains(uri)))
				{
					return;
				}

				// Missing extras default to 0. The casts to int keep only the low 32 bits, so
				// counts above 2,147,483,647 bytes wrap.
				long soFarBytes = intent.getLongExtra("com.zenrino.onlinemusdic2018.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.zenrino.onlinemusdic2018.extra.TOTAL_BYTES", 0);
				String filePath = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.TO_PATH");

				// show only the file name
				String msgBody = "";
				if (filePath != null)
				{
					msgBody = filePath;
					int slashpos = filePath.lastIndexOf('/');
					if (slashpos < 0)
					{
						slashpos = filePath.lastIndexOf('\\');
					}
					if (slashpos >= 0)
					{
						msgBody = filePath.substring(slashpos + 1);
					}
				}

				// progress
				Notification note = getNotificationBuilder().setContentText(msgBody)
					.setProgress((int) totalBytes, (int) soFarBytes, false)
					.build();
				// Uses the same notification id as startForeground in download, so the foreground
				// notification is updated in place; the builder is shared and keeps the text set
				// last.
				notificationManager.notify(R.id.audio_download_notification, note);

				return;
			}

			// handle downloads canceled
			if ("com.zenrino.onlinemusdic2018.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI");
				if (uri == null || uri.length() == 0 ||
					(!isCurrentCache && !cache.contains(uri)))
				{
					return;
				}
				// Marks the entry CANCELLED, then releases its pending slot and its count.
				cache.setStatus(uri, CacheState.CANCELLED);

				// remove from pending (if any)
				if (isCurrentCache || isPending(uri))
				{
					// remove key from pending set (making sure
					// to set the set variable back to null if
					// nothing is left)
					if (pendingFiles != null)
					{
						pendingFiles.remove(uri);
						if (pendingFiles.isEmpty())
						{
							pendingFiles = null;
						}
					}

					// handle notification
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}

				return;
			}

			// handle download error
			if ("com.zenrino.onlinemusdic2018.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI");
				if (uri == null || uri.length() == 0 ||
					(!isCurrentCache && !cache.contains(uri)))
				{
					return;
				}
				// Marks the entry ERROR, then reports it and releases its slot like CANCELLED.
				cache.setStatus(uri, CacheState.ERROR);

				String message = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.ERROR_MESSAGE");
				// A non-empty message is sent in the FILE extra of the ERROR broadcast; otherwise
				// broadcastError sends FILE as "".
				if (message != null && message.length() > 0)
				{
					Intent error = new Intent();
					error.setAction("com.zenrino.onlinemusdic2018.AudioCache.broadcast.ERROR");
					error.addCategory(Intent.CATEGORY_DEFAULT);
					error.putExtra("com.zenrino.onlinemusdic2018.extra.FILE", message);
					broadcastManager.sendBroadcast(error);
				}
				else
				{
					broadcastError();
				}

				// remove from pending (if any)
				if (isCurrentCache || isPending(uri))
				{
					// remove key from pending set (making sure
					// to set the set variable back to null if
					// nothing is left)
					if (pendingFiles != null)
					{
						pendingFiles.remove(uri);
						if (pendingFiles.isEmpty())
						{
							pendingFiles = null;
						}
					}

					// handle notification
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}

				return;
			}
		}
	}

	// Receiver for results from the cache saver
	public class AudioCacheSaverReceiver
		extends BroadcastReceiver
	{
		/**
		 * Only results for savingFilename are acted on, so results for any other file are ignored.
		 * Clearing savingFilename lets startSaving accept the same name again.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// handle saved message
			if ("com.zenrino.onlinemusdic2018.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// The save time is stamped when the save completes, so every change stamped
					// earlier, including during the save, then counts as saved.
					lastSaveTime = System.currentTimeMillis();
					Intent saved = new Intent();
					saved.setAction("com.zenrino.onlinemusdic2018.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.zenrino.onlinemusdic2018.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(saved);
					savingFilename = "";

					// see if we're waiting to load a file
					if (nextFilename != null && nextFilename.length() > 0)
					{
						loadFile(nextFilename);
						nextFilename = "";
					}
				}

				return;
			}

			// handle cancelled message
			if ("com.zenrino.onlinemusdic2018.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// A cancelled save leaves lastSaveTime as it was, so the changes still count
					// as unsaved.
					broadcastCancelled(filename);
					savingFilename = "";

					// see if we're waiting to load a file
					if (nextFilename != null && nextFilename.length() > 0)
					{
						loadFile(nextFilename);
						nextFilename = "";
					}
				}

				return;
			}

			// handle error message
			if ("com.zenrino.onlinemusdic2018.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// A failed save likewise leaves changes unsaved and reports an ERROR with an
					// empty FILE.
					broadcastError();
					savingFilename = "";

					// see if we're waiting to load a file
					if (nextFilename != null && nextFilename.length() > 0)
					{
						loadFile(nextFilename);
						nextFilename = "";
					}
				}
			}
		}
	}
	private AudioCacheSaverReceiver saverReceiver;

	// Receiver for results from the cache loader
	public class AudioCacheLoaderReceiver
		extends BroadcastReceiver
	{
		/**
		 * Two kinds of load arrive here: plain loads from loadFile, which match currentFilename,
		 * and merge-and-delete loads from requestLoad for other files.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// handle loaded message
			if ("com.zenrino.onlinemusdic2018.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					// for merge and delete, the loaded cache is merged
					// with the current one and its file is deleted
					boolean mergeAndDelete = intent.getBooleanExtra("com.zenrino.onlinemusdic2018.extra.MERGE_AND_DELETE", false);
					// A merge-and-delete load looks up the map registered under the loaded name.
					// If none is registered, or the name is the current one, nothing happens and
					// no LOADED broadcast is sent.
					if (mergeAndDelete)
					{
						if (filename != null && filename.length() > 0 &&
							!filename.equals(currentFilename))
						{
							AudioCacheMap map = getCache(filename);
							if (map != null)
							{
								// map loaded -- merge it with the
								// existing cache
								if (map != null)
								{
									// The loaded map gets this service's callbacks, so its later
									// events reach this service once it becomes current.
									map.deleteCallback = cacheCallback;
									map.statusListener = statusListener;
									if (map != cache && cache != null)
									{
										// merge is called on the loaded map with the current map
										// as argument; the loaded map then becomes current and is
										// registered under currentFilename.
										map.merge(cache);
									}
									cache = map;
									registerCache(currentFilename, cache);
								}

								// delete
								File loadedFile = getFileStreamPath(filename);
								String loadedPath = loadedFile.getAbsolutePath();
								if (loadedFile.exists())
								{
									DeleteTask dt = new DeleteTask(new DeleteTask.DeleteTaskCallback() {
											@Override
											public final void onComplete(boolean deleted)
											{
												// nothing to do once the merged file is gone
											}
										});

									dt.execute(new String[] {loadedPath});
								}

								// so we don't re-load this file, put
								// it in the shared prefs
								markNotFound(AudioCacheService.this, filename);

								// drop the registered entry for the merged file
								if (filename != null && filename.length() > 0)
								{
									if (cacheMaps != null)
									{
										// Only the merged file's entry is dropped; the same map
										// object stays registered under currentFilename.
										cacheMaps.remove(filename);
									}
								}

								// broadcast loaded
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					}
					else if (filename.equals(currentFilename))
					{
						// Merges the in-memory map into the loaded one. If no map is registered
						// under this name, the loadFile call inside setCurrentCache is skipped,
						// because loadingFilename still holds this name until the line below
						// clears it.
						setCurrentCache(filename, true);

						// broadcast loaded
						if (filename.equals(nextFilename))
						{
							nextFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}

				return;
			}

			// handle cancelled message
			if ("com.zenrino.onlinemusdic2018.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				// A cancelled load is reported only if it is the one in flight; loadingFilename is
				// cleared so the file can be loaded again.
				String filename = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}

				return;
			}

			// handle file not found
			if ("com.zenrino.onlinemusdic2018.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				// A LOADED result for a non-current file without the merge flag is ignored above,
				// and loadingFilename is left as is.
				String filename = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.FILENAME");

				// if this was merge and delete, ignore the error
				// and record that the file was not found
				boolean mergeAndDelete = intent.getBooleanExtra("com.zenrino.onlinemusdic2018.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete)
				{
					// A missing merge source is not an error; marking it stops requestLoad from
					// asking for it again.
					markNotFound(AudioCacheService.this, filename);
					return;
				}

				// broadcast error if the filename matches the file
				// we are currently loading
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}

				return;
			}

			// handle error message
			if ("com.zenrino.onlinemusdic2018.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.FILENAME");

				// if this was merge and delete, ignore the error
				boolean mergeAndDelete = intent.getBooleanExtra("com.zenrino.onlinemusdic2018.extra.MERGE_AND_DELETE", false);
				// Merge-and-delete errors are dropped and the file is not marked, so a later
				// requestLoad tries it again.
				if (mergeAndDelete)
				{
					return;
				}

				// broadcast error if the filename matches the file
				// we are currently loading
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}

				return;
			}
		}
	}
	private AudioCacheLoaderReceiver loaderReceiver;

	// the updater
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Number of downloads tied to the foreground notification; raised in download and for
	 * DOWNLOADING broadcasts of URIs not yet pending, lowered as they end, and never left below
	 * zero.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	// keep track of whether the cache needs saving
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * Name of the save in flight, or "" when idle; startSaving refuses a second save of the same
	 * name.
	 */
	private String savingFilename;
	/**
	 * Name of the load in flight, or "" when idle; loadFile refuses to restart it and the loader
	 * receiver matches results against it.
	 */
	private String loadingFilename;

	/**
	 * URIs queued or downloading; null whenever empty.
	 */
	private Set<String> pendingFiles;

	/**
	 * Register a cache containing download status.
	 */
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		if (filename == null || filename.length() == 0)
		{
			return;
		}

		if (cacheMaps == null)
		{
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cacheMaps != null)
		{
			if (cache != null)
			{
				cacheMaps.put(filename, cache);
			}
			else
			{
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null if no cache is found with filename
	 */
	public static AudioCacheMap getCache(String filename)
	{
		if (filename == null || filename.length() == 0)
		{
			return null;
		}

		if (cacheMaps != null)
		{
			return cacheMaps.get(filename);
		}

		return null;
	}

	private boolean hasUnsavedChanges()
	{
		// Compares millisecond stamps, so a change counts as unsaved only when stamped after the
		// last completed save.
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Save only if unsaved changes.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			System.currentTimeMillis();
			startSaving(currentFilename, cache);
		}
	}

	// mark that it shouldn't be loaded by putting a notfound_<filename>
	// entry in the shared prefs
	private static void markNotFound(Context context, String filename)
	{
		if (filename == null || filename.length() == 0)
		{
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null)
		{
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null)
		{
			editor.putBoolean("notfound_" + filename, true);
			editor.apply();
		}
	}

	/**
	 * If a save of a different name starts while one runs, savingFilename is overwritten and the
	 * earlier save's result is then ignored by the saver receiver.
	 */
	private void startSaving(String filename, AudioCacheMap cache)
	{
		if (filename == null || filename.length() == 0 ||
			cache == null || filename.equals(savingFilename))
		{
			return;
		}

		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The map is registered under the name before the saver starts, since the intent carries
		// only that name.
		registerCache(filename, cache);
		intent.putExtra("com.zenrino.onlinemusdic2018.extra.FILENAME", filename);
		savingFilename = filename;

		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * With no registered map, an empty map is registered and the file's load starts; its LOADED
	 * result reaches the loader receiver, which calls back here with merging on. With a registered
	 * map, it is rewired and, if asked, merged with the current map.
	 */
	private void setCurrentCache(String filename, boolean mergeExistingCache)
	{
		AudioCacheMap map = getCache(filename);
		if (map == null)
		{
			cache = new AudioCacheMap(cacheCallback);
			cache.statusListener = statusListener;
			registerCache(filename, cache);
			loadFile(filename);
		}
		else
		{
			map.deleteCallback = cacheCallback;
			map.statusListener = statusListener;
			if (mergeExistingCache && cache != null && map != cache)
			{
				map.merge(cache);
			}
			cache = map;
		}

		// Set last, so the LOADED broadcast of the load started above matches currentFilename.
		currentFilename = filename;
	}

	final boolean isPending(String uri)
	{
		// Null-safe on both the set and the URI.
		return (pendingFiles != null && uri != null && pendingFiles.contains(uri));
	}

	/**
	 * Built once and reused. The channel id "audio_cache" matches the channel created in onCreate
	 * on Android O and later, and setOnlyAlertOnce keeps progress updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(),
											   "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Creates the set on first use, after pendingFiles was reset to null.
	 */
	private void addPendingFile(String uri)
	{
		if (pendingFiles == null)
		{
			pendingFiles = new ArraySet<String>();
		}
		pendingFiles.add(uri);
	}

	/**
	 * Clients get this instance through the binder and call its public methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		// This makes it so that we return the entire service (instance)
		// upon binding
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Returning true asks Android to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		// keep running; pending downloads are not stopped here
		return true;
	}

	/**
	 * The broadcast manager must exist before the receivers are registered below; NetworkState is
	 * initialized before download and deleteCachedFile query it.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkState.init(this);
		notificationManager =
			(NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O; IMPORTANCE_LOW shows the download
		// notification without sound.
		if (Build.VERSION.SDK_INT >=
			Build.VERSION_CODES.O)
		{
			// add the notification channel for Android O
			NotificationChannel channel =
				new NotificationChannel("audio_cache",
										getString(R.string.audio_manager_notification_channel),
										NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// replace a missing or shared default cache with a new one
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(cacheCallback);
		}
		// Attaching the listener makes status changes stamp lastChangeTime from the start.
		cache.statusListener = statusListener;

		// Register with local broadcast manager for file downloader
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zenrino.onlinemusdic2018.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.zenrino.onlinemusdic2018.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.zenrino.onlinemusdic2018.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.zenrino.onlinemusdic2018.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.zenrino.onlinemusdic2018.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// Register with local broadcast manager for saver
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zenrino.onlinemusdic2018.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.zenrino.onlinemusdic2018.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.zenrino.onlinemusdic2018.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}

		// Register with local broadcast manager for loader
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zenrino.onlinemusdic2018.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.zenrino.onlinemusdic2018.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.zenrino.onlinemusdic2018.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.zenrino.onlinemusdic2018.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		// Register with local broadcast manager for updater
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zenrino.onlinemusdic2018.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.zenrino.onlinemusdic2018.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.zenrino.onlinemusdic2018.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are unregistered first, so no result is handled during teardown.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Resetting savingFilename lets the saveIfChanged below pass startSaving's duplicate
			// check.
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// The save starts after the saver receiver is gone, so its result is not handled by this
		// instance.
		saveIfChanged();

		// break the references from the cache back to this service
		if (cache != null)
		{
			// The map may stay in the static registry, so its links back to this service are cut.
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * START and SET_ITEM do nothing beyond returning; START_NOT_STICKY means Android does not
	 * restart the service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.zenrino.onlinemusdic2018.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.zenrino.onlinemusdic2018.AudioCache.action.SAVE_CACHE"))
		{
			// With no name in the intent, the current file is used; if both are empty, startSaving
			// ignores the request.
			String filename = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				if (currentFilename != null && currentFilename.length() > 0)
				{
					// use current file
					filename = currentFilename;
				}
			}

			// save cache -- check for changes if requested
			boolean onlyIfChanged = intent.getBooleanExtra("com.zenrino.onlinemusdic2018.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED false forces a save even with no changes.
			if (onlyIfChanged == false || hasUnsavedChanges())
			{
				saveCache(filename);
			}

			return START_NOT_STICKY;
		}
		else if (action.equals("com.zenrino.onlinemusdic2018.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				if (currentFilename != null && currentFilename.length() > 0)
				{
					// use current file
					filename = currentFilename;
				}
			}

			// An empty name, after the fallback, makes loadFile do nothing.
			loadFile(filename);

			return START_NOT_STICKY;
		}
		else if (action.equals("com.zenrino.onlinemusdic2018.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.zenrino.onlinemusdic2018.AudioCache.action.DOWNLOAD"))
		{
			String uri = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.zenrino.onlinemusdic2018.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.zenrino.onlinemusdic2018.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenrino.onlinemusdic2018.extra.AUTOPLAY_INTENT");

			download(uri, overwrite, autoplay, autoplayIntent);

			return START_NOT_STICKY;
		}
		else if (action.equals("com.zenrino.onlinemusdic2018.AudioCache.action.DELETE"))
		{
			// The result of the delete is reported by broadcast, not by the return value.
			deleteCachedFile(intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI"));
		}

		return START_NOT_STICKY;
	}

	// saves the current cache under the given file name
	private void saveCache(String filename)
	{
		// Save the cache
		startSaving(filename, cache);
	}

	// starts loading the cache file unless it is already loading
	final void loadFile(String filename)
	{
		if (filename != null && filename.length() > 0 &&
			!filename.equals(loadingFilename))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.zenrino.onlinemusdic2018.extra.FILENAME", filename);

			loadingFilename = filename;
			startService(intent);

			if (filename.equals(nextFilename))
			{
				nextFilename = "";
			}
		}
	}

	//
	// MEDIA DOWNLOAD FUNCTIONS
	//
	@Override
	public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// already queued or downloading -- short-circuit
		if (isPending(uri))
		{
			return true;
		}

		if (cache != null && uri != null && uri.length() > 0)
		{
			// A cache entry whose file is gone falls through and is downloaded again; overwrite
			// true skips this check.
			if (!overwrite && cache.hasEntry(uri))
			{
				String path = cache.getPath(uri);
				if (new File(path).exists())
				{
					cache.setStatus(uri, CacheState.READY);
					Intent inCache = new Intent();
					inCache.setAction("com.zenrino.onlinemusdic2018.AudioCache.broadcast.ALREADY_IN_CACHE");
					inCache.addCategory(Intent.CATEGORY_DEFAULT);
					inCache.putExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI", uri);
					inCache.putExtra("com.zenrino.onlinemusdic2018.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(inCache);
					if (autoplay && autoplayIntent != null)
					{
						try
						{
							autoplayIntent.send();
						}
						catch (PendingIntent.CanceledException ce)
						{
						}
					}
					return true;
				}
			}

			if (NetworkState.isAvailable())
			{
				// show the download notification
				Notification note = getNotificationBuilder().setContentText("")
					.build();
				// Each started download raises the count; all share one notification id, so
				// startForeground keeps a single notification.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, note);

				// set the item as queued
				cache.setStatus(uri, CacheState.QUEUED);

				// create the audio cache dir if needed
				(new File(cache.getDirectory())).mkdirs();

				// Queue a download
				String path = cache.generatePath(uri);
				// The path is stored before the intent is built, and TO_PATH is read back from the
				// map.
				cache.setPath(uri, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI", uri);
				intent.putExtra("com.zenrino.onlinemusdic2018.extra.TO_PATH", cache.getPath(uri));
				intent.putExtra("com.zenrino.onlinemusdic2018.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.zenrino.onlinemusdic2018.extra.AUTOPLAY", autoplay);
				// This tag lets FileDownloaderReceiver tell whether the result belongs to the
				// current file. If the current file changes before the download ends, the result
				// is forwarded to AudioCacheUpdater instead.
				intent.putExtra("com.zenrino.onlinemusdic2018.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.zenrino.onlinemusdic2018.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
				{
					intent.putExtra("com.zenrino.onlinemusdic2018.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				intent.putExtra("com.zenrino.onlinemusdic2018.extra.OVERWRITE", false);

				// refuse HTML responses instead of saving them as audio
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.zenrino.onlinemusdic2018.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				startService(intent);
				// When called on the main thread, the downloader's local broadcasts are delivered
				// later through the main looper, so the DOWNLOADING handler finds the URI pending
				// and does not count it again.
				addPendingFile(uri);

				return true;
			}
		}

		return false;
	}

	@Override
	public final boolean queueDownload(String uri)
	{
		// A plain download: no overwrite and no autoplay.
		return download(uri, false, false, null);
	}

	@Override
	public final void cancelDownload(String uri)
	{
		// Only QUEUED or DOWNLOADING entries are cancelled; the state change itself comes with the
		// downloader's CANCELLED broadcast.
		if (cache != null && uri != null && uri.length() > 0)
		{
			CacheState state = cache.getStatus(uri);
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
			{
				Intent cancel = new Intent("com.zenrino.onlinemusdic2018.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
				cancel.putExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI", uri);
				cancel.putExtra("com.zenrino.onlinemusdic2018.extra.TIMESTAMP", System.currentTimeMillis());
				cancel.putExtra("com.zenrino.onlinemusdic2018.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(cancel);
			}
		}
	}

	@Override
	public final boolean deleteCachedFile(final String uri)
	{
		// Returns false with no map, an empty URI, no network or no entry. Otherwise returns true
		// even when the path is empty and nothing is done.
		if ((cache == null) || (uri == null) || uri.length() <= 0 ||
			!NetworkState.isAvailable() || !cache.hasEntry(uri))
		{
			return false;
		}

		final String path = cache.getPath(uri);
		if (path != null && path.length() > 0)
		{
			if (new File(path).exists())
			{
				// Delete, then update and broadcast
				DeleteTask dt = new DeleteTask(new DeleteTask.DeleteTaskCallback()
					{
						@Override
						public final void onComplete(boolean deleted)
						{
							// Runs when the DeleteTask finishes. On success the entry is kept but
							// marked not downloaded and READY.
							if (deleted)
							{
								// OK
								cache.setDownloaded(uri, false);
								cache.setStatus(uri, CacheState.READY);
								broadcastDeleted(uri, path);
							}
							else
							{
								// Unable to delete
								broadcastDeleteError(uri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});

				dt.execute(new String[] {path});
			}
			else
			{
				// If the file is already gone, the entry is reset without a DELETED broadcast.
				cache.setDownloaded(uri, false);
				cache.setStatus(uri, CacheState.READY);
			}
		}

		return true;
	}

	@Override
	public final CacheItem getCacheItem(String uri)
	{
		// With no map, each getter below returns a neutral value: an empty item, false or "".
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final boolean isAvailable(String uri)
	{
		return cache != null ? cache.contains(uri) : false;
	}

	@Override
	public final boolean hasEntry(String uri)
	{
		return cache != null ? cache.hasEntry(uri) : false;
	}

	@Override
	public final String getFilePath(String uri)
	{
		return cache != null ? cache.getPath(uri) : "";
	}

	//
	// SETTER FUNCTIONS. these encapsulate the logic for saving and
	// loading between current and non-current files
	//
	public final void selectFile(String filename)
	{
		// filename must be non-null. Example: from "" to "b", the in-memory map is merged into
		// b's. From "a" to "b", a is registered and saved, then b becomes current without merging.
		if (filename.length() > 0)
		{
			if (cache != null)
			{
				if (filename.equals(currentFilename))
				{
					return;
				}

				if (currentFilename == null || currentFilename.length() <= 0)
				{
					setCurrentCache(filename, true);
					return;
				}

				// Registering before saving keeps "a"'s map reachable by name after cache is
				// replaced.
				registerCache(currentFilename, cache);
				saveCache(currentFilename);
			}
			setCurrentCache(filename, false);
		}
	}

	public final void requestLoad(String filename)
	{
		// Skips files marked not found and the current file. The load runs as merge-and-delete, so
		// the loader receiver folds it into the current map and deletes it.
		if (filename.length() > 0)
		{
			// skip files already known to be missing
			boolean notFound = false;
			if (filename.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService",
												  MODE_PRIVATE);
				if (prefs != null)
				{
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if (notFound)
			{
				return;
			}
			if (filename.equals(currentFilename))
			{
				return;
			}
			// loadingFilename is not set here, so several merge loads can run at once, and their
			// results are not matched against it.
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.zenrino.onlinemusdic2018.extra.FILENAME", filename);
			intent.putExtra("com.zenrino.onlinemusdic2018.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	/**
	 * These setters change the current map only; with no map they do nothing.
	 */
	public final void updateStatus(String uri, CacheState state)
	{
		if (cache != null)
		{
			cache.setStatus(uri, state);
		}
	}

	public final void updateProgress(String uri, int percentDownloaded)
	{
		if (cache != null)
		{
			cache.setProgress(uri, percentDownloaded);
		}
	}

	public final void setPinned(String uri, boolean pinned)
	{
		if (cache != null)
		{
			// Pinning is stored as the entry's downloaded flag.
			cache.setDownloaded(uri, pinned);
		}
	}

	//
	// NOTIFICATIONS
	//

	final void broadcastDownloaded(String uri, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction("com.zenrino.onlinemusdic2018.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI", uri);
		intent.putExtra("com.zenrino.onlinemusdic2018.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String uri, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction("com.zenrino.onlinemusdic2018.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI", uri);
		intent.putExtra("com.zenrino.onlinemusdic2018.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleteError(String uri, String message)
	{
		Intent error = new Intent();
		error.setAction("com.zenrino.onlinemusdic2018.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.zenrino.onlinemusdic2018.extra.ERROR_MESSAGE", message);
		error.putExtra("com.zenrino.onlinemusdic2018.extra.FILE", uri);
		broadcastManager.sendBroadcast(error);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.zenrino.onlinemusdic2018.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenrino.onlinemusdic2018.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.zenrino.onlinemusdic2018.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenrino.onlinemusdic2018.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.zenrino.onlinemusdic2018.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenrino.onlinemusdic2018.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

}
