/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. It also writes its progress as a status name into private
 * shared preferences, so other components can poll it through readStatus and the is* helpers.
 * onStartCommand runs on the main thread before an intent is queued, so a cancel request can set
 * the volatile cancelled flag and cancel the current loader or expander while onHandleIntent is
 * still busy. The most recent playlist lives in a static field: a load stores it, an expand reads
 * and replaces it, and a save writes it to a file.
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

public class Radio242700_PlaylistManager extends IntentService {
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a readable file is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio242700_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns the parsed playlist, or null when the file is cancelled, failed, stale, missing or
	 * unreadable. A cancelled or failed load leaves the status at LOADING, as set by the caller.
	 * The loader is kept in a field so onStartCommand and onDestroy can mark it cancelled.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		Playlist playlist = null; 
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Age is measured from before the load, so time spent loading does not count
				// toward it.
				final long timeBeforeLoading = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				if (loader.isCancelled() || loader.isFailed()) {
					;
				} else {
					// Check in case playlist is old. 
					final long playlistAgeMillis = timeBeforeLoading - loader.lastModified;
					// With a positive limit, a negative age (lastModified in the future) is also
					// stale. For example, a limit of 86400000 and a file modified 90000000 ms
					// before loading gives STALE, while a limit of 0 skips both tests.
					if (maxAgeMillis > 0L && (playlistAgeMillis < 0L || playlistAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND and, unlike other IO errors, is not
				// logged.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus and falls back to UNKNOWN when none is stored. A
	 * stored name that matches no PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE); 
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String ACTION_PREFIX = "com.zenrino.onlinemusdic2018.Radio242700.PlaylistManager.";
	
	// Actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	// Extras
	private static final String EXTRA_PREFIX = "com.zenrino.onlinemusdic2018.PlaylistManager."; 
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist loadedPlaylist = null;
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper); 
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving both return true
	 * during an expand.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper); 
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper); 
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// Other constants
	private static final String PREFERENCES_NAME = "com.zenrino.onlinemusdic2018.Radio242700.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager = null;

	public Radio242700_PlaylistManager() {
		super("Radio242700_PlaylistManager");
	}

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Terminate any load or save in progress, unless the status is SAVING.  
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		// Terminate any expand that is in progress.  
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs before the intent is queued, so the operation currently running is cancelled.
			// The cancel intent is still passed to super and later reaches onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms applies only when the extra is absent;
				// createLoadIntent always supplies 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty name skips loading and reports ERROR_LOADING through an error
				// broadcast.
				if (playlistFileName != null && !"".equals(playlistFileName)) {
					final Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxAgeMillis);
					// If we were cancelled, report it and exit: 
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// A cancel wins even over a playlist that loaded successfully.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					}
					// If we loaded a playlist, send it as a broadcast message: 
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers that call
							// getLoadedPlaylist see it.
							setLoadedPlaylist(loadedPlaylist);
							resultIntent.putExtra(EXTRA_FILENAME, playlistFileName);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
					}
					// Otherwise send a broadcast message that no playlist could be loaded: 
					else {
						final Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING if the loader reported failure.
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, playlistFileName); 
						broadcastManager.sendBroadcast(resultIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			} else
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// Expand the most recently loaded playlist:
					final Playlist shortPlaylist = getLoadedPlaylist();
					if (shortPlaylist != null) {
						boolean save = false;
						String playlistFileName = null;
						final String unexpandedPlaylistId = shortPlaylist.id;
						Playlist expandedPlaylist = null;
						// Attempt to expand the playlist using arrays of data supplied as resources: 
						final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
						// Saving needs both the flag and a name that is not empty. A null name
						// passes this test, but savePlaylist then rejects it with ERROR_SAVING.
						save = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						// If we were cancelled, report it: 
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, shortPlaylist.id);
							return;
						} else if (shortPlaylist != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								// The expander is kept in a field so a cancel can reach it. It
								// starts from the short playlist's id and folder, and its
								// description is copied in before tracks are added.
								expander = new Playlist.PlaylistExpander(shortPlaylist.id, shortPlaylist.folder);
								if (expander != null) {
									// Attempt to expand the playlist using arrays of data supplied as resources
									// (filesResId, titlesResId, descriptionsResId, and trackTypesResId): 
									{
										final String[] fileNames = resources.getStringArray(filesResId);
										final String[] trackTitles = resources.getStringArray(titlesResId);
										final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
										final String[] trackTypeNames = resources.getStringArray(trackTypesResId);
										// Supply identifying information from the unexpanded playlist: 
										expander.description = shortPlaylist.description;
										expandedPlaylist = expander.addTracks(fileNames, trackTitles, trackDescriptions, trackTypeNames).build();
									}
								}
							}
						}
						// An expander cancel takes priority over a playlist that was built.
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, unexpandedPlaylistId);
						}
						else if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the short, unexpanded playlist, before the
							// static field is replaced by the expanded one.
							AudioService.onPlaylistExpanded(shortPlaylist);
							if (expandedPlaylist != null) {
								final Intent resultIntent = new Intent();
								resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setLoadedPlaylist(expandedPlaylist);
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(resultIntent);
							}
							if (save) {
								// The save runs after the expanded broadcast, so the status moves
								// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, playlistFileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, unexpandedPlaylistId);
						}
					} else {
						// With no loaded playlist, the error broadcast carries neither a filename
						// nor an id.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else 
					if (ACTION_SAVE.equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						// Saves whatever playlist the last load or expand left; a null playlist
						// gives ERROR_SAVING.
						savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
					} else 
						if (ACTION_CANCEL.equals(action)) {
							// Nothing to do as the operation was cancelled in onStartCommand (called before this).  
							;
						}
		}
	}

	/**
	 * Checks its inputs, writes the file through a new PlaylistFile held in loader, then
	 * broadcasts PLAYLIST_SAVED or an error. Because the status is SAVING while it writes,
	 * onDestroy leaves this loader running.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if (playlist == null 
				|| playlistFileName == null 
				|| "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		if (loader != null) {
			try {
				loader.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				final Intent resultIntent = new Intent();
				resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(EXTRA_FILENAME, playlistFileName);
				broadcastManager.sendBroadcast(resultIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFileName, null);
			}
		}
	}

	/**
	 * Updates the in-memory status and persists it with the synchronous commit, so readStatus in
	 * another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Each error broadcast carries the current status name. The filename and id are added only
	 * when not null: load and save errors pass a filename, and expand errors pass an id.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			resultIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(resultIntent);
	}
}
