/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued intent at a
 * time, and reports each step as a PlaylistStatus that is kept in a field, persisted to shared
 * preferences and sent in local broadcasts. A load reads a file through Playlist.PlaylistFile and
 * publishes the result as the static currentPlaylist. An expand builds a new playlist from
 * currentPlaylist plus four string-array resources through Playlist.PlaylistExpander, and can then
 * save it. A save writes currentPlaylist to a file. Cancel intents are caught in onStartCommand on
 * the main thread, which flips the volatile flags and states that the worker checks after each
 * step.
 */
package com.zenrino.onlinemusdic2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio242701_PlaylistManager extends IntentService
{
	/**
	 * Shared by all action and broadcast names; the extras use a different prefix, so both strings
	 * must be kept as they are for senders and receivers to match.
	 */
	private static final String ACTION_PREFIX = "com.zenrino.onlinemusdic2018.Radio242701.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILES_RES_ID = "com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zenrino.onlinemusdic2018.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.zenrino.onlinemusdic2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.zenrino.onlinemusdic2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.zenrino.onlinemusdic2018.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zenrino.onlinemusdic2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenrino.onlinemusdic2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.zenrino.onlinemusdic2018.PlaylistManager.extra.STATUS";

	/**
	 * Set in onCreate; every broadcast goes through it, so only receivers registered with
	 * LocalBroadcastManager in this process get them.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * These volatile fields are written on the worker thread in onHandleIntent and read or changed
	 * on the main thread by onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the latest status; setStatus also persists it so the static getters can
	 * read it without an instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and not cleared in the code shown, so later load and expand intents
	 * handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance and is shared through getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Radio242701_PlaylistManager()
	{
		super("Radio242701_PlaylistManager");
	}
	
	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist; an intent
	 * without this extra would get one day instead.
	 */
	static Intent createLoadIntent(Context aContext, String aFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, aContext, Radio242701_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, aFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the playlist, or null on cancel, failure, staleness or an exception. A cancelled or
     * failed loader returns null without setting a status, so the caller still sees LOADING unless
     * it detects the cancellation.
     */
    private Playlist loadPlaylist(String aFilename, long aMaxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		
		if (loader == null) return null;

		try {
		    // The clock is read before the file is loaded. The age is measured against the
		    // file's modification time.
		    long nowMillis = System.currentTimeMillis();
        
			loader.load(this, aFilename);
        
			if (loader.isCancelled() || loader.isFailed()) return null;

			// Calculate the age of the saved playlist and bail if it's too old.
			// (Age zero disables this test.)
            long ageMillis = nowMillis - loader.lastModified;

			// Example with a one-day limit of 86,400,000 ms: a file modified two days earlier
			// gives an age of 172,800,000 ms, which is more than the limit, so the status is
			// STALE. A negative age, meaning a modification time later than the clock, is also
			// treated as stale.
			if (aMaxAge > 0 && (ageMillis < 0 || ageMillis > aMaxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

            playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the new playlist before the caller sends
            // BROADCAST_PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e1) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
	}

    /**
     * Reads the status that setStatus persisted, so it works from any component and across service
     * instances; it returns UNKNOWN until a status has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper aContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This preference name and the "STATUS" key must match setStatus.
        SharedPreferences prefs = aContext.getSharedPreferences("com.zenrino.onlinemusdic2018.Radio242701.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
			final String defaultName = PlaylistStatus.UNKNOWN.name();
            String name = prefs.getString("STATUS", defaultName);
            status = PlaylistStatus.valueOf(name);
        }
        
        return status;
    }
    
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist aPlaylist)
	{
		currentPlaylist = aPlaylist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename, and treats an IOException the same way:
	 * both end in ERROR_SAVING and an error broadcast. Only a successful save broadcasts
	 * BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist aPlaylist, String aFilename)
	{
		Intent broadcastIntent;
		if (aPlaylist != null && aFilename != null && !"".equals(aFilename))
		{
	        setStatus(PlaylistStatus.SAVING);
	        // Replacing loader lets onStartCommand and onDestroy reach this save.
	        loader = new Playlist.PlaylistFile(aPlaylist);
	        
	        if (loader == null) return;
	        	        
	        try
	        {
	        	loader.save(this, aFilename);
	        	setStatus(PlaylistStatus.SAVED);
	
	        	broadcastIntent = new Intent();
	        	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra(EXTRA_FILENAME, aFilename);
		        broadcastManager.sendBroadcast(broadcastIntent);
		        return;
	        }
	        catch (IOException e1)
	        {
	        	e1.printStackTrace();
	        }
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(aFilename, null);
	}
	
    /**
     * The field is updated first; commit() then writes synchronously, so a getStatus call made
     * after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus aStatus)
    {
        status = aStatus;
        SharedPreferences prefs = getSharedPreferences("com.zenrino.onlinemusdic2018.Radio242701.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", aStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is included so receivers can tell which step failed, for example
     * ERROR_SAVING or CANCELLED_EXPANDING.
     */
    private void broadcastError(String aFilename, String aPlaylistId) {
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (aFilename != null) broadcastIntent.putExtra(EXTRA_FILENAME, aFilename);
        if (aPlaylistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
        
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
    }

    static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper aContext)
	{
		return getStatus(aContext) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper aContext)
	{
		PlaylistStatus status = getStatus(aContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper aContext)
	{
		PlaylistStatus status = getStatus(aContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    
        // Local broadcast manager used to send the status broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
	    // Stop the loader unless a save is in progress; a running expander is always stopped.
		if (status != PlaylistStatus.SAVING)
		{
			// Cancels by setting the loader's state directly.
			if (loader != null && (loader.isLoading() || loader.isSaving()))
			{
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
    @Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
	    final String  action = intent.getAction();
	    
	    if (ACTION_LOAD.equals(action)) {
	        setStatus(PlaylistStatus.LOADING);
	        
	        final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        // Defaults to one day when the intent carries no max age.
	        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

	        Playlist playlist = null;
	        
	        if (filename == null || "".equals(filename)) {
	            setStatus(PlaylistStatus.ERROR_LOADING);
	            broadcastError(filename, null);
	        }
	        else {
	            playlist = loadPlaylist(filename, maxAgeMillis);

	        	// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
	        	// even if a playlist was read. The expander check also picks up a cancellation
	        	// from an earlier expand.
	        	if (cancelled || (loader != null && loader.isCancelled()) || expander != null && expander.isCancelled()) {
	                setStatus(PlaylistStatus.CANCELLED_LOADING);
	                broadcastError(filename,  null);
	        	}
	        	else if (playlist != null) {
	        	    if (playlist != null) {
	        	        Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // currentPlaylist is assigned before the broadcast, so receivers that call
	                    // getCurrentPlaylist get the new playlist.
	                    currentPlaylist = playlist;
	                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

	                    broadcastManager.sendBroadcast(broadcastIntent);
	        	    }
	        	}
	        	else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // At this point the status is STALE, NOT_FOUND or ERROR_LOADING, or still
                    // LOADING if the loader was marked failed.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    
                    broadcastManager.sendBroadcast(broadcastIntent);
	        	}
	        }
	    }
	    else if (ACTION_EXPAND.equals(action)) {
	        setStatus(PlaylistStatus.EXPANDING);

	        // Work on a snapshot of the current playlist.
	        final Playlist sourcePlaylist = currentPlaylist;
	        if (sourcePlaylist == null) {
	            setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, null);
	            return;
	        }
	        final String playlistId = sourcePlaylist.id;
	        
	        Playlist playlist = null;
	        Resources res = null;
            String[] urls = null;
            String[] rawTitles = null;
            String[] rawDescriptions = null;
            String[] trackTypes = null;
            // Missing resource IDs default to 0, so callers must supply all four for
            // getStringArray to find the arrays.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        final String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
	        // A missing filename passes the empty-string test, so saving can still be requested;
	        // savePlaylist then rejects the null name with ERROR_SAVING.
	        final boolean saveAfterExpanding = !"".equals(savedPlaylistFilename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            }
            else {
                res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);

                    if (expander != null) {
                        urls = res.getStringArray(filesResId);
                        rawTitles = res.getStringArray(titlesResId);
                        rawDescriptions = res.getStringArray(descriptionsResId);
                        trackTypes = res.getStringArray(trackTypesResId);
                        // The description is copied so the expanded playlist keeps the source playlist's.
                        expander.description = sourcePlaylist.description;

                        // Expansion runs synchronously on this worker thread, so a cancel arriving
                        // meanwhile is only seen in the check below.
                        playlist = expander.addTracks(urls, rawTitles, rawDescriptions, trackTypes).build();
                    }
                }
            }

            // An expander cancelled mid-run counts as a cancellation even if build() produced a
            // result.
            if (expander != null && expander.isCancelled())  {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, playlistId);
            }
	        else if (playlist != null) {
	            setStatus(PlaylistStatus.EXPANDED);
	        	// AudioService gets the source playlist, not the expanded one, and is notified
	        	// before currentPlaylist is replaced.
	        	AudioService.onPlaylistExpanded(sourcePlaylist);

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(broadcastIntent);
				}

	            if (saveAfterExpanding)
	            {
	            	savePlaylist(playlist, savedPlaylistFilename);
	            }
	        }
	        else {
	            setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, playlistId);
	        }
	    }
	    else if (ACTION_SAVE.equals(action)) {
	        // SAVING is set even when savePlaylist then rejects the arguments and switches to
	        // ERROR_SAVING.
	        setStatus(PlaylistStatus.SAVING);
	        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	    }
	    else if (ACTION_CANCEL.equals(action)) {
	        // Cancellation is handled in onStartCommand.
	    }
	}
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // This runs on the main thread before the intent is queued, so it can cancel work still
	    // running in onHandleIntent. The cancel intent is still passed on to super, where
	    // onHandleIntent ignores it.
	    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	    	cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			if (expander != null) expander.cancel();
	        stopSelf();
	    }
	    
	    return super.onStartCommand(intent, flags, startId);
	}
	
}
