/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome as a local broadcast. onHandleIntent picks the work by intent action. LOAD reads a file
 * through Playlist.PlaylistFile. EXPAND builds a playlist from four string-array resources with
 * Playlist.PlaylistExpander. SAVE writes the static loadedPlaylist. Each step records a
 * PlaylistStatus both in the status field and in private shared preferences, so the static helpers
 * such as isLoading can read progress without an instance. Cancel intents are acted on in
 * onStartCommand on the main thread, and the worker checks the flags they set once its current
 * step returns.
 */
package com.zenrino.onlinemusdic2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio242705_PlaylistManager extends IntentService {

    private static final String ACTION_BASE = "com.zenrino.onlinemusdic2018.Radio242705.PlaylistManager.";

    /**
     * Extra keys use a different prefix from the action and broadcast names, without the
     * Radio242705 segment, so senders and receivers must use these exact constants.
     */
    private static final String EXTRA_BASE = "com.zenrino.onlinemusdic2018.PlaylistManager.";

    /**
     * Name of the private preferences file that holds the persisted status under PREF_STATUS.
     */
    private static final String PREFS_NAME = "com.zenrino.onlinemusdic2018.Radio242705.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            ACTION_BASE + "broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            EXTRA_BASE + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_BASE + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            EXTRA_BASE + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_BASE + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_BASE + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Shared by every instance of the service. EXPAND and SAVE both start from this playlist, so a
     * successful load, expand or setLoadedPlaylist must come first; otherwise they end in
     * ERROR_EXPANDING or ERROR_SAVING.
     */
    private static Playlist loadedPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The volatile fields below are written on the main thread by onStartCommand and onDestroy,
     * and read on the worker thread by onHandleIntent.
     */
    private volatile Playlist.PlaylistFile loader;

    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status;

    private volatile boolean cancelled;

    public Radio242705_PlaylistManager() {
        super("Radio242705_PlaylistManager");
        // UNKNOWN is held only in memory until the first setStatus call writes a value to
        // preferences.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an intent to load a playlist from a file.
     *
     * @param context
     *            the context.
     * @param fileName
     *            the name of the file to load.
     * @return the intent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio242705_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // An age of 0 turns off the freshness check in loadPlaylist. Without this extra,
        // onHandleIntent would apply its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file.
     *
     * @param fileName
     *            the name of the file to load.
     * @param maxAgeMillis
     *            the maximum allowed age in milliseconds.
     * @return the playlist, if it was loaded, otherwise null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field rather than a local so that a cancel arriving during the read can
        // mark this loader CANCELLED.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before the read starts. For example, with a one-day limit of
                // 86,400,000 ms, a file modified ten minutes earlier has an age of 600,000 and is
                // accepted. A lastModified in the future gives a negative age, which is STALE
                // unless the limit is 0 or less.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // When the loader is cancelled or failed, status stays LOADING as set by
                // onHandleIntent, and null is returned.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.lastModified;
                    if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        // The stored string is a constant name written by setStatus, and valueOf maps it back to
        // the enum.
        if ((prefs != null) && (prefs.contains(PREF_STATUS)))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Every action and broadcast name starts with this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status =  newStatus;
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn which failure occurred from the status name. The file name and playlist id
     * are attached only when they are known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expansion may end
     * with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left running. Otherwise a loader that is still
        // loading or saving is marked CANCELLED so its work stops when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60000);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked first, so a cancel wins even when loadPlaylist
                    // returned a playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        broadcastPlaylist(playlist,
                                BROADCAST_PLAYLIST_LOADED, fileName);
                    } else {
                        // Covers stale, not-found, I/O error, and a failed loader. The attached
                        // status name tells them apart.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken into a local so the whole expansion works on one playlist, even if
                // loadedPlaylist is replaced meanwhile.
                Playlist basePlaylist = loadedPlaylist;
                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;
                    // All four resource ids must be supplied. The default 0 is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off. A null name passes this test, but
                    // savePlaylist rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    Playlist playlist = null;
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(basePlaylist.id,
                                    basePlaylist.folder);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        res.getStringArray(trackTypesResId);
                                playlist = expander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel raised during addTracks discards the
                    // result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(basePlaylist);
                        // broadcastPlaylist stores the expanded playlist as loadedPlaylist before
                        // the optional save, so a later SAVE writes the expanded version.
                        broadcastPlaylist(playlist,
                                BROADCAST_PLAYLIST_EXPANDED, null);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = loadedPlaylist;
                // A null loadedPlaylist or a missing file name ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents reach onHandleIntent one at a time, so a cancel queued behind a long load
            // would only run after it. It is therefore acted on here, on arrival.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels a running expander.
                stopSelf();
            }
        }
        // The superclass queues every intent, including CANCEL, for onHandleIntent, where CANCEL
        // does nothing more.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylist(Playlist playlist, String action,
                                   String fileName) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static shared playlist is replaced on each successful load or expansion
            // broadcast.
            loadedPlaylist = playlist;
            if (fileName != null) {
                intent.putExtra(EXTRA_FILENAME, fileName);
            }
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Only a completed save broadcasts SAVED and returns. A null or empty argument, or an
     * IOException, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // A new file wrapper replaces the field, so a cancel from onStartCommand reaches the
            // file being written.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
}
