/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static readStatus helpers can query
 * progress from any component. The static currentPlaylist links the requests: a successful load or
 * expand replaces it, and expand and save read it, so an expand only succeeds after a playlist is
 * present. CANCEL is handled in onStartCommand on the main thread, which flags the running loader
 * or expander while a queued request is still in progress.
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

public class Radio242699_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.zenrino.onlinemusdic2018.Radio242699.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";
	private static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	// Extras use a prefix without the "Radio242699." part
	private static final String EXTRA_PREFIX = "com.zenrino.onlinemusdic2018.PlaylistManager.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	/**
	 * Preferences file and key under which setStatus stores the status by enum name.
	 */
	private static final String SHARED_PREFERENCES = "com.zenrino.onlinemusdic2018.Radio242699.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * 86,400,000 ms; the maximum age used when a load intent carries no max-age extra.
	 */
	private static final long DAY_MILLISECS = 1000 * 60 * 60 * 24;
	/**
	 * Static, so it outlives a single service instance and is shared with other classes through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The main thread (onStartCommand, onDestroy) and the worker thread (onHandleIntent) both
	 * touch these fields, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, this stays true for the life of the service instance, so later load and expand
	 * intents in the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio242699_PlaylistManager() {
		super("Radio242699_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the staleness check in loadPlaylist off, so the file is read however
	 * old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio242699_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistFile();

		if (loader == null) {
			return null;
		}

		try {
			// The time is taken before loading, so the age is measured from when the request
			// started rather than from when loading finished.
			long now = System.currentTimeMillis();

			loader.load(this, filename);

			// A cancelled or failed load returns null without setting a status, so status stays at
			// whatever the caller set, normally LOADING.
			if (loader.isCancelled() || loader.isFailed()) {
				return null;
			}

			// Example: with the 86,400,000 ms default, a file modified 25 hours ago has age
			// 90,000,000 and is STALE; a modification time in the future gives a negative age and
			// also counts as stale.
			long age = now - loader.lastModified;
			boolean tooOld = maxAgeMillis > 0
					&& (age < 0 || age > maxAgeMillis);

			if (tooOld) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			Playlist playlist = loader.readPlaylist(this);

			setStatus(PlaylistStatus.FRESH);

			// AudioService is told about the new playlist before the caller broadcasts it and
			// stores it as currentPlaylist.
			AudioService.onPlaylistLoaded(playlist);

			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return null;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(
				SHARED_PREFERENCES, Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(PREF_STATUS)) {
			String savedStatus = preferences.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(savedStatus);
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Null or empty arguments end in ERROR_SAVING plus an error broadcast without touching any
	 * file; on success SAVED is set and the filename is broadcast.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		if (currentPlaylist == null || filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Assigning the saving file to loader lets onDestroy and a CANCEL see it, although
		// onDestroy leaves it alone while status is SAVING.
		loader = new Playlist.PlaylistFile(currentPlaylist);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			Intent broadcast = new Intent();

			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);

			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this one already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(
				SHARED_PREFERENCES, Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers must call setStatus before this to
	 * report the right reason.
	 */
	private void broadcastError(String filename, String currentPlaylistId) {
		Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (currentPlaylistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish, so only a load, or a save started while status was
		// something else, gets cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before any checks, so isLoadingOrExpanding is true for the whole
			// request.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means a one-day limit; createLoadIntent passes 0, which disables the
			// limit.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DAY_MILLISECS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Cancellation is checked first, so a cancelled request reports CANCELLED_LOADING even
			// when a playlist was returned.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();

						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist replaces the shared current playlist before
						// listeners receive the broadcast.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);

						broadcastManager.sendBroadcast(broadcast);
					}

				} else {
					Intent broadcast = new Intent();

					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is the one loadPlaylist left behind: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING after a failed read.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			Playlist currentPlaylist = null;
			Resources resources = null;
			String filename = null;

			boolean saveAfterExpanding = false;

			// Expansion works on the shared current playlist, so a load or setCurrentPlaylist call
			// must come first; without one the request ends with ERROR_EXPANDING.
			if ((currentPlaylist = Radio242699_PlaylistManager
					.getCurrentPlaylist()) == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String currentPlaylistId = currentPlaylist.id;

			// All four ids must name string-array resources; a missing extra defaults to 0, which
			// is not a valid resource id.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent
					.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);

			// A null filename still passes this test, so saving may be requested and savePlaylist
			// then reports ERROR_SAVING; an empty filename disables saving.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			} else if (currentPlaylist != null
					&& (resources = getResources()) != null) {
				// The expander is created from the current playlist's id and folder, and the four
				// arrays are passed to addTracks before build produces the new playlist.
				expander = new Playlist.PlaylistExpander(currentPlaylist.id,
						currentPlaylist.folder);

				if (expander != null) {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources
							.getStringArray(descriptionsResId);
					String[] trackTypes = resources
							.getStringArray(trackTypesResId);

					playlist = expander.addTracks(files, titles,
							descriptions, trackTypes).build();
				} else {
					playlist = null;
				}
			}

			// A cancel arriving while the tracks were being added takes priority over a built
			// playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(currentPlaylist);

				if (playlist != null) {
					Intent broadcast = new Intent();

					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Qualified with the class name because the local currentPlaylist hides the
					// static field.
					Radio242699_PlaylistManager.currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(broadcast);
				}

				// Saving runs after the expanded broadcast, so listeners see EXPANDED before
				// SAVING, SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(getCurrentPlaylist(), filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so these
				// flags reach a load or expand that is already running on the worker thread.
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// stopSelf leads to onDestroy, which cancels whatever is still running.
				stopSelf();
			}
		}

		// The cancel intent is still queued to the worker, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
