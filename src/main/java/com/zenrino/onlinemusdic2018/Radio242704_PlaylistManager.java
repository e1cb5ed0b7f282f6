/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in
 * a field and in private SharedPreferences, so the static status helpers can answer from any
 * Context without reaching the service. The last loaded or expanded playlist sits in a static
 * field that outlives the service instance; EXPAND builds on it and SAVE writes it, so both fail
 * with an error status unless a LOAD or setLoadedPlaylist call came first. A CANCEL intent is
 * caught in onStartCommand on the main thread, which flags the loader and expander that the worker
 * checks once loading or expanding returns.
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

public class Radio242704_PlaylistManager extends IntentService
{
    /**
     * Assigned in onCreate, so nothing here can broadcast before the service is created; receivers
     * must be in this process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it survives service destruction and is shared with getLoadedPlaylist and
     * setLoadedPlaylist callers.
     */
    private static Playlist loadedPlaylist;
    /**
     * These fields are written on the main thread (onStartCommand, onDestroy) and read on the
     * worker thread, hence volatile.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read it, so it must be set before either runs.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio242704_PlaylistManager() {
        super("Radio242704_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any existing file loads
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.zenrino.onlinemusdic2018.Radio242704.PlaylistManager.action.LOAD", null, context, Radio242704_PlaylistManager.class);
        intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist, or null when the file is stale, missing, unreadable, failed or
     * cancelled. If the loader fails or is cancelled without throwing, null comes back and the
     * stored status stays as the caller left it (LOADING from onHandleIntent).
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null)
        {
            // Local variable that shadows the status field; it is only assigned in the catch
            // blocks and then passed to setStatus.
            PlaylistStatus status;
            try
            {
                // Taken before the load, so time spent reading the file does not count towards its
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isFailed() && !loader.isCancelled())
                {
                    long age_millisecs = now - loader.lastModified;
                    // Example: a max age of 86,400,000 ms and a file modified 90,000,000 ms ago
                    // gives STALE and null. A negative age, meaning a modification time in the
                    // future, is also treated as stale.
                    if (max_age_millisecs > 0 && (age_millisecs < 0 || age_millisecs > max_age_millisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the new playlist before onHandleIntent sends its
                    // PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that setStatus writes.
        SharedPreferences prefs = context.getSharedPreferences("com.zenrino.onlinemusdic2018.Radio242704.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     * Prefix of the action and broadcast strings; the extra keys use a shorter prefix and cannot
     * be built from this one.
     */
    public static String getActionPrefix()
    {
        return "com.zenrino.onlinemusdic2018.Radio242704.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
       // Rejects input before any file work. Because broadcastError only adds non-null extras, a
       // null filename leaves FILENAME out of the error broadcast.
       if (playlist == null || filename == null || "".equals(filename))
       {
           setStatus(PlaylistStatus.ERROR_SAVING);
           broadcastError(filename,  null);
           return;
       }

       setStatus(PlaylistStatus.SAVING);
       loader = new Playlist.PlaylistFile(playlist);
       if (loader != null)
       {
           try
           {
               // Only after save returns without throwing do the status become SAVED and
               // PLAYLIST_SAVED go out.
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);

               Intent intent = new Intent();
               intent.setAction("com.zenrino.onlinemusdic2018.Radio242704.PlaylistManager.broadcast.PLAYLIST_SAVED");
               intent.addCategory("android.intent.category.DEFAULT");
               intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILENAME", filename);
               broadcaster.sendBroadcast(intent);
           }
           catch (IOException e)
           {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
           }
       }
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns already sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.zenrino.onlinemusdic2018.Radio242704.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlist_id)
    {
        Intent intent = new Intent();
        intent.setAction("com.zenrino.onlinemusdic2018.Radio242704.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        
        // Carries whatever status was set last, so callers set the error status before calling
        // this.
        intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.STATUS", status.name());
              
        if (filename != null)
        {
            intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (playlist_id != null)
        {
            intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they work without a reference to
     * the running service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The broadcaster must exist before onHandleIntent runs, which the IntentService lifecycle
     * ensures by calling onCreate first.
     */
    @Override
    public void onCreate() 
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * A running load is marked cancelled, but not while the status is SAVING, so a save in
     * progress is left to finish.
     */
    @Override
    public void onDestroy()
    {
        if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
        {
            loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles LOAD, EXPAND and SAVE on the worker thread; CANCEL reaches here too but has already
     * been acted on in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.zenrino.onlinemusdic2018.Radio242704.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILENAME");
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always sends 0.
                final long max_age_millisecs = intent.getLongExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                // Covers a CANCEL that arrived during the load, whether seen through the flag, the
                // loader's state or an expander left by an earlier EXPAND.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.zenrino.onlinemusdic2018.Radio242704.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast so receivers calling getLoadedPlaylist see
                        // the new playlist.
                        loadedPlaylist = playlist;
                        broadcast.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zenrino.onlinemusdic2018.Radio242704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                    // the loader failed or was cancelled without throwing.
                    broadcast.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
            else if ("com.zenrino.onlinemusdic2018.Radio242704.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // EXPAND builds on whatever LOAD or setLoadedPlaylist stored; with nothing stored
                // it ends as ERROR_EXPANDING.
                Playlist playlist_stub = loadedPlaylist;

                if (playlist_stub == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept so the error broadcasts below name the playlist being expanded.
                String original_id = playlist_stub.id;

                int files_res_id = intent.getIntExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILES_RES_ID", 0);
                int titles_res_id = intent.getIntExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptions_res_id = intent.getIntExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int track_types_res_id = intent.getIntExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILENAME");
                boolean should_save_file = false;
                // A null filename passes this check, so with the save flag set savePlaylist then
                // rejects it and reports ERROR_SAVING.
                if (!"".equals(filename))
                {
                    should_save_file = intent.getBooleanExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_stub.id);
                    return;
                }
                else
                {
                    Resources resources = this.getResources();
                    if (resources != null)
                    {
                        expander = new Playlist.PlaylistExpander(playlist_stub.id, playlist_stub.folder);
                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(files_res_id);
                            String[] titles = resources.getStringArray(titles_res_id);
                            String[] descriptions = resources.getStringArray(descriptions_res_id);
                            String[] track_types = resources.getStringArray(track_types_res_id);


                            playlist = expander.addTracks(files, titles, descriptions, track_types).build();
                        }
                    }
                }
                // Checked before the result so a cancel during addTracks or build wins over a
                // non-null playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original_id);
                    return;
                }
                else if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist_stub);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, original_id);
                    return;
                }
                                    
                if (playlist != null)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zenrino.onlinemusdic2018.Radio242704.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // Replaces the stub with the expanded playlist before receivers are told, so a
                    // later SAVE writes the expanded version.
                    loadedPlaylist = playlist;
                    broadcast.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }

                if (should_save_file)
                {
                    savePlaylist(playlist, filename);
                }
            }
            else if ("com.zenrino.onlinemusdic2018.Radio242704.PlaylistManager.action.SAVE".equals(action))
            {
                // Setting SAVING before the save keeps onDestroy from cancelling the loader while
                // the file is written.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.zenrino.onlinemusdic2018.Radio242704.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so CANCEL takes effect even while the worker
     * is busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Once set, the flag stays true for the rest of this service instance, so later intents it
        // handles see it.
        if (intent != null && "com.zenrino.onlinemusdic2018.Radio242704.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // Stops the service, which also runs onDestroy and its own cancellation checks.
            stopSelf();
        }

        // Every intent, CANCEL included, is still queued for onHandleIntent by the superclass.
        return super.onStartCommand(intent, flags, startId);
    }
}
