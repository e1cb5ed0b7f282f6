/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action in onHandleIntent. Each step records its PlaylistStatus
 * in two places: the volatile status field, and a private SharedPreferences entry under the key
 * STATUS, which the static getStatus and is... helpers read back through any context. A loaded or
 * expanded playlist is kept in the static currentPlaylist, and EXPAND and SAVE work on it, so a
 * LOAD or a setCurrentPlaylist call must come first. Results go out as local broadcasts carrying
 * the filename, playlist id or status name. A CANCEL intent is acted on in onStartCommand on the
 * main thread, where it flags the running file or expander and stops the service.
 */
package com.zenrino.onlinemusdic2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the
 * outcome through local broadcasts.
 */
public class Radio242702_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives each service instance. A successful LOAD or EXPAND sets it, and
	 * EXPAND, SAVE and getCurrentPlaylist read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * With its trailing dot removed, this prefix also names the SharedPreferences file, so
	 * getStatus and setStatus must keep deriving that name the same way.
	 */
	private static final String ACTION_PREFIX =
			"com.zenrino.onlinemusdic2018.Radio242702.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX =
			ACTION_PREFIX + "broadcast.";

	private static final String PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ERROR =
			BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX =
			"com.zenrino.onlinemusdic2018.PlaylistManager.";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Set in onCreate, and the load, save and error paths all send through it, so none of them may
	 * run before the service is created.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy read and flag these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a CANCEL arrives it stays set for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;

	public Radio242702_PlaylistManager() {

		super("Radio242702_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which loadPlaylist treats as no age limit; a LOAD intent without this
	 * extra gets one day (86400000 ms) instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Radio242702_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns the parsed playlist and sets FRESH, or returns null. Null comes with STALE when the
	 * file is too old or dated in the future, and with NOT_FOUND or ERROR_LOADING on exceptions.
	 * When the file reports itself cancelled or failed, the status is not changed and the caller's
	 * LOADING stays.
	 */
	private Playlist loadPlaylist(String filename,
								  long maxAgeMillis) {

		playlistFile = new Playlist.PlaylistFile();

		PlaylistStatus resultStatus = null;
		Playlist playlist = null;

		if (playlistFile != null) {
			try {

				// Captured before load, so the age is measured from when the request began rather
				// than after reading.
				long now = System.currentTimeMillis();

				playlistFile.load(this, filename);

				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					return null;
				}

				// Example: with maxAgeMillis 86400000 and a file modified 90000000 ms ago,
				// ageMillis exceeds the limit and the result is STALE. A negative age, meaning a
				// timestamp ahead of now, is also stale, and maxAgeMillis 0 skips the check.
				long ageMillis = now - playlistFile.lastModified;

				if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {

					setStatus(PlaylistStatus.STALE);

					return null;
				}

				playlist = playlistFile.readPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);

				return playlist;

			} catch (FileNotFoundException e) {

				resultStatus = PlaylistStatus.NOT_FOUND;

			} catch (IOException e) {

				e.printStackTrace();

				resultStatus = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(resultStatus);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
				Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains("STATUS")) {

			resultStatus = PlaylistStatus.valueOf(preferences.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return resultStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets callers supply the playlist that EXPAND and SAVE will use, without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. If either is missing, or save throws
	 * IOException, status becomes ERROR_SAVING and an ERROR broadcast carries the filename. On
	 * success, status becomes SAVED and PLAYLIST_SAVED is broadcast.
	 */
	private void savePlaylist(Playlist playlist,
							  String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Kept in the field so a CANCEL handled in onStartCommand can mark this file while it
			// is saving.
			playlistFile = new Playlist.PlaylistFile(playlist);

			if (playlistFile == null) {
				return;
			}

			try {
				playlistFile.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(intent);

				return;

			} catch (IOException e) {

				e.printStackTrace();
			}

		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/**
	 * Updates the field and persists the name with commit, which writes synchronously, so a
	 * getStatus call right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
				Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {

				editor.putString("STATUS", status.name());

				editor.commit();
			}
		}
	}

	/**
	 * The status extra is taken from the current field, so callers set the status first. The
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted value, so they reflect the latest setStatus from any
	 * component holding a context.
	 */
	static boolean isExpanding(ContextWrapper context) {

		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus playlistStatus = getStatus(context);

		return (playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus playlistStatus = getStatus(context);

		return (playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {

		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	/**
	 * A file is left alone while status is SAVING. Otherwise a file still loading or saving is
	 * marked CANCELLED, and a pending or running expander is cancelled, so work on the worker
	 * thread can stop early.
	 */
	@Override
	public void onDestroy() {

		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isLoading() || playlistFile.isSaving()) {

				// Cancel the file operation that is still in progress
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}

		if (playlistExpander != null) {

			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * CANCEL intents also reach this method but do nothing here, because onStartCommand has
	 * already acted on them.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			// LOAD
			if (ACTION_LOAD.equals(action)) {

				// LOADING is persisted before the filename is checked, so an empty or null
				// filename goes straight from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; 0, as set by createLoadIntent,
				// turns the age check off.
				long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Check for cancellation
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {

						// Cancellation takes priority over the result, so even a fully loaded
						// playlist is dropped and reported as an ERROR broadcast with
						// CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							Intent intent1 = new Intent();
							intent1.setAction(PLAYLIST_LOADED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);

							// Only a successful load replaces currentPlaylist; a stale, missing or
							// failed load keeps the previous one.
							currentPlaylist = playlist;

							intent1.putExtra(EXTRA_FILENAME, filename);
							intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(intent1);
						}

					} else {

						Intent intent1 = new Intent();
						intent1.setAction(PLAYLIST_NOT_LOADED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
						// still LOADING when the file reported a failure.
						intent1.putExtra(EXTRA_STATUS, status.name());
						intent1.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(intent1);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else
				// EXPAND
				if (ACTION_EXPAND.equals(action)) {

					// Expansion works on the static currentPlaylist, so it ends in ERROR_EXPANDING
					// with no id when nothing has been loaded or set.
					setStatus(PlaylistStatus.EXPANDING);

					Playlist playlistObj = currentPlaylist;

					Playlist playlist = null;

					String playlistId = null;

					if (playlistObj != null) {

						playlistId = playlistObj.id;

						// Each of these four extras must be a string-array resource id, because
						// getStringArray below is called on every one, and the default of 0 is not
						// a valid resource.
						int files = intent.getIntExtra(
								EXTRA_FILES_RES_ID,
								0);
						int titles = intent.getIntExtra(
								EXTRA_TITLES_RES_ID,
								0);
						int descriptions = intent.getIntExtra(
								EXTRA_DESCRIPTIONS_RES_ID,
								0);
						int trackTypes = intent.getIntExtra(
								EXTRA_TRACK_TYPES_RES_ID,
								0);

						String filename =
								intent.getStringExtra(EXTRA_FILENAME);
						// Saving afterwards needs the flag and a filename that is not the empty
						// string. A null filename passes this test and is then turned down by
						// savePlaylist with ERROR_SAVING.
						boolean saveAfterExpanding =
								(!"".equals(filename)
										&& intent.getBooleanExtra(
										EXTRA_SAVE_AFTER_EXPANDING,
										false));

						// A CANCEL that arrived earlier stops expansion before any resources are
						// read.
						if (cancelled) {

							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistObj.id);
							return;

						} else if (playlistObj != null) {

							Resources resources = getResources();

							if (resources != null) {

								// Assigned to the field before building so onStartCommand or
								// onDestroy can cancel it while addTracks or build is running.
								playlistExpander =
										new Playlist.PlaylistExpander(
												playlistObj.id,
												playlistObj.folder);

								if (playlistExpander != null) {

									String[] filesList = resources
											.getStringArray(files);
									String[] titlesList = resources
											.getStringArray(titles);
									String[] descriptionsList = resources
											.getStringArray(descriptions);
									String[] trackTypesList = resources
											.getStringArray(trackTypes);

									// The description of the current playlist is carried over to
									// the playlist the expander builds.
									playlistExpander.description = playlistObj.description;

									playlist = playlistExpander
											.addTracks(
													filesList,
													titlesList,
													descriptionsList,
													trackTypesList)
											.build();

								}
							}
						}

						// Check for cancellation
						if (playlistExpander != null
								&& playlistExpander.isCancelled()) {

							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);

							return;
						}

						if (playlist != null) {

							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives playlistObj, the playlist held before
							// expansion; currentPlaylist is replaced by the expanded playlist just
							// below.
							AudioService.onPlaylistExpanded(playlistObj);

							if (playlist != null) {
								Intent intent1 = new Intent();
								intent1.setAction(PLAYLIST_EXPANDED);
								intent1.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;

								intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(intent1);
							}

							// Runs after PLAYLIST_EXPANDED is sent, so receivers may then see
							// PLAYLIST_SAVED, or an ERROR broadcast with ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}

						} else {

							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}

					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}

				} else

					// SAVE
					if (ACTION_SAVE.equals(action)) {

						// Saves whatever currentPlaylist holds. savePlaylist sets SAVING again and
						// reports ERROR_SAVING when the playlist is null or the filename is empty.
						setStatus(PlaylistStatus.SAVING);

						Playlist playlist = currentPlaylist;

						String filename =
								intent.getStringExtra(EXTRA_FILENAME);

						savePlaylist(playlist, filename);

					} else

						// CANCEL
						if (ACTION_CANCEL.equals(action)) {

							// Handled in onStartCommand

						}
		}
	}

	/**
	 * Runs on the main thread for each intent before IntentService queues it. This lets CANCEL
	 * interrupt work already running in onHandleIntent. The intent is still passed to super.
	 */
	@Override
	public int onStartCommand(Intent intent,
							  int flags,
							  int startId) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				// Let in progress operation know they need to stop ASAP
				// These flags will be checked and cause processes to cancel if appropriate
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Stopping the service leads to onDestroy, which repeats the file and expander
				// cancellation checks.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
