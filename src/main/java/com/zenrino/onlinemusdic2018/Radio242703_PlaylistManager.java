/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each result to the app through local broadcasts. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so the static query methods can read progress
 * from any context without binding to the service. A loaded or expanded playlist is kept in a
 * static field that the expand and save actions then read, so a load or setCurrentPlaylist must
 * come before them. Cancel requests skip the queue in onStartCommand and flag the running loader
 * or expander.
 */
package com.zenrino.onlinemusdic2018;

import android.app.IntentService;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio242703_PlaylistManager extends IntentService {
    /**
     * Obtained in onCreate. Every broadcast goes through it, so it must be set before any intent
     * is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives a single service instance and is shared with callers
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the last status. broadcastError and the not-loaded broadcast read it,
     * while other components read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel request and never cleared, so every later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistFile loader;

    public Radio242703_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Radio242703_PlaylistManager");
    }





    /**
     * Builds a load request whose age limit is 0, which turns off the staleness check in
     * loadPlaylist.
     */
    static android.content.Intent createLoadIntent(android.content.Context context, String filename) {
        android.content.Intent loadIntent = new android.content.Intent(ACTION_LOAD, null, context,
                Radio242703_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, relaxedPlaylistMaxAge);


        return loadIntent;
    }


    /**
     * Zero disables staleness, because loadPlaylist only compares ages when maxAge is positive.
     */
    private static final long relaxedPlaylistMaxAge = 0L;

    /**
     * Returns the read playlist, or null when the file is missing, stale, unreadable, cancelled or
     * failed. Each null case except cancel or failure leaves its own status for onHandleIntent to
     * broadcast.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // Taken before loading, so the time spent loading is not counted in the age.
                long now = System.currentTimeMillis();

                loader.load(this, playlistFilename);

                // A cancelled or failed load returns null without setting a new status, so the
                // status stays LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }

                long age = now - loader.lastModified;

                // A negative age means the file has a future timestamp, and it is treated as stale
                // too. For example, maxAge 86400000 and a file modified two days ago give age
                // 172800000, so the status becomes STALE and no playlist is returned.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // Notified before onHandleIntent publishes currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {


                // FileNotFoundException must be caught before the broader IOException, which would
                // otherwise make this clause unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }



    /**
     * Reads the persisted status, so it works from any component while the service runs or after
     * it has stopped. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(android.content.ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS_KEY)) {
            // valueOf reverses the name() written by setStatus. A stored string that is not a
            // constant name would throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    private static final String PREFS_NAME = "com.zenrino.onlinemusdic2018.Radio242703.PlaylistManager";

    private static final String PREF_STATUS_KEY = "STATUS";


    /**
     * Exposes the prefix shared by all action and broadcast names, so receivers can build or match
     * them.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_PREFIX = "com.zenrino.onlinemusdic2018.Radio242703.PlaylistManager.";



    /**
     * Lets other code supply the playlist that expand and save operate on, without a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio242703_PlaylistManager.currentPlaylist = playlist;
    }



    /**
     * Rejects a null playlist and a null or empty filename up front with ERROR_SAVING. Otherwise
     * it writes the file and broadcasts PLAYLIST_SAVED with the filename, or sets ERROR_SAVING on
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Kept in the field so onStartCommand and onDestroy can reach the save in progress.
        loader = new Playlist.PlaylistFile(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, playlistFilename);

            setStatus(PlaylistStatus.SAVED);

            android.content.Intent playlistSaved = new android.content.Intent();
            playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
            playlistSaved.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistSaved.putExtra(EXTRA_FILENAME, playlistFilename);

            broadcastManager.sendBroadcast(playlistSaved);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * commit writes synchronously, so once it returns, a getStatus call from another component
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        android.content.SharedPreferences prefs = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);

        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS_KEY, status.name());

                editor.commit();
            }
        }
    }

    /**
     * Puts the current status in the broadcast, so callers must call setStatus first. A null
     * filename or id is left out.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        android.content.Intent playlistError = new android.content.Intent();
        playlistError.setAction(BROADCAST_ERROR);
        playlistError.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        playlistError.putExtra(EXTRA_STATUS, status.name());

        if (playlistFilename != null) {
            playlistError.putExtra(EXTRA_FILENAME, playlistFilename);
        }

        if (playlistId != null) {
            playlistError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(playlistError);
    }



    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status, not the field, so they reflect the service's last reported
     * step even from outside it.
     */
    static boolean isExpanding(android.content.ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }



    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any intent reaches onHandleIntent, since every result is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone, so a save in progress is not marked cancelled. A
        // loader that is loading, and an expander that is pending or running, are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(android.content.Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                // The one-day default below applies only when the extra is absent, because
                // createLoadIntent always sends 0.
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(playlistFilename, maxAge);

                // Cancellation outranks the result: a playlist that finished loading is dropped
                // and reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        android.content.Intent playlistLoaded = new android.content.Intent();
                        playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoaded.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                        // Published before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;

                        playlistLoaded.putExtra(EXTRA_FILENAME, playlistFilename);
                        playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(playlistLoaded);
                    }
                } else {
                    android.content.Intent playlistNotLoaded = new android.content.Intent();
                    playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoaded.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    // The status here gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or
                    // still LOADING when the loader failed.
                    playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoaded.putExtra(EXTRA_FILENAME, playlistFilename);

                    broadcastManager.sendBroadcast(playlistNotLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static field, so the whole expansion uses one playlist even if
                // setCurrentPlaylist runs meanwhile.
                Playlist thisPlaylist = currentPlaylist;

                Playlist playlist = null;

                String playlistId = null;

                if (thisPlaylist != null) {
                    playlistId = thisPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Callers must send all four array resource IDs. A missing one defaults to 0, and
                // getStringArray throws Resources.NotFoundException for that ID.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

                boolean savePlaylist = false;

                // A null filename passes this test, so the save flag is read and savePlaylist then
                // reports ERROR_SAVING. Only an empty string skips saving.
                if (!"".equals(playlistFilename)) {
                    savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, thisPlaylist.id);
                    return;
                } else if (thisPlaylist != null) {
                    android.content.res.Resources resources = getResources();

                    if (resources != null) {
                        // The expanded playlist keeps the original id and folder and copies its
                        // description.
                        expander = new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.folder);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.description = thisPlaylist.description;

                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after build because a cancel from the main thread can arrive during
                // expansion.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the pre-expansion playlist, before currentPlaylist is replaced
                    // below.
                    AudioService.onPlaylistExpanded(thisPlaylist);

                    if (playlist != null) {
                        android.content.Intent playlistExpanded = new android.content.Intent();
                        playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpanded.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(playlistExpanded);
                    }

                    // Saving runs after the expanded broadcast, so receivers get EXPANDED before
                    // SAVED or the error.
                    if (savePlaylist) {
                        savePlaylist(playlist, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds, and a null playlist gives ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it joins the worker queue, which is
     * why a cancel can reach work already running.
     */
    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The cancel intent is still passed to super afterwards, and onHandleIntent
                // ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Actions this service accepts, followed by the broadcasts it sends. All of them share
     * ACTION_PREFIX.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use their own prefix, separate from the action names.
     */
    private static final String EXTRA_FILENAME = "com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zenrino.onlinemusdic2018.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "com.zenrino.onlinemusdic2018.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.zenrino.onlinemusdic2018.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = "com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.zenrino.onlinemusdic2018.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenrino.onlinemusdic2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenrino.onlinemusdic2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenrino.onlinemusdic2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";



}
