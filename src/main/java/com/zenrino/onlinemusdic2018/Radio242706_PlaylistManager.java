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
 *
 * This class implements an intent service for loading, expanding, saving and canceling the loading/expanding/saving
 * of a playlist.<br/><br/>
 * 
 * When a playlist is to be loaded, the calling activity creates an intent using the 'createLoadIntent' method and
 * sends it to this service. If there is no 'max age', or the stored version of the playlist is not older than the
 * 'max age', the playlist is loaded, made the shared playlist and the calling activity is notified by sending
 * an intent using the local broadcast manager. If not, no playlist is loaded.<br/><br/>
 * 
 * When a playlist is to be expanded, the service uses the shared playlist and the string array resources passed
 * in the intent to create a new expanded playlist. This new expanded playlist is made the new shared playlist
 * and, when requested, saved to a local file. The service notifies the calling activity by sending an
 * intent using the local broadcast manager.<br/><br/>
 * 
 * When the shared playlist is to be saved, the service saves it to a local file and notifies the calling
 * activity by sending an intent using the local broadcast manager.<br/><br/>
 * 
 * A cancel intent cancels the loading or expanding.<br/><br/>
 * 
 * The status of the playlist loading/expanding/saving can be queried using the 'readStatus' method.<br/><br/>
 *
 */
public class Radio242706_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread but read by onStartCommand and onDestroy on the main thread,
	 * hence volatile. Those two use them to cancel the running load, save or expansion.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by a cancel intent in onStartCommand. It is checked after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value persisted by setStatus. broadcastError and the not-loaded broadcast read
	 * it, so set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private	LocalBroadcastManager broadcastManager;

	/**
	 * The status sits in its own preferences file, so readStatus works from any context without a
	 * running service.
	 */
	private static final String SHARED_PREFS_NAME = "com.zenrino.onlinemusdic2018.Radio242706.PlaylistManager";
	private static final String STATUS_SHAREDPREF = "STATUS";

	private static final String ACTION_LOAD = "com.zenrino.onlinemusdic2018.Radio242706.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.zenrino.onlinemusdic2018.Radio242706.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.zenrino.onlinemusdic2018.Radio242706.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.zenrino.onlinemusdic2018.Radio242706.PlaylistManager.action.CANCEL";

	private final static String BROADCAST_PLAYLIST_LOADED = "com.zenrino.onlinemusdic2018.Radio242706.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = "com.zenrino.onlinemusdic2018.Radio242706.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private final static String BROADCAST_PLAYLIST_EXPANDED = "com.zenrino.onlinemusdic2018.Radio242706.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.zenrino.onlinemusdic2018.Radio242706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_ERROR = "com.zenrino.onlinemusdic2018.Radio242706.PlaylistManager.broadcast.ERROR";

	private final static String EXTRA_FILENAME = "com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.zenrino.onlinemusdic2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_STATUS = "com.zenrino.onlinemusdic2018.PlaylistManager.extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID = "com.zenrino.onlinemusdic2018.PlaylistManager.extra.PLAYLIST_ID";

	private final static String EXTRA_FILES_RES_ID = "com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.zenrino.onlinemusdic2018.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.zenrino.onlinemusdic2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.zenrino.onlinemusdic2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.zenrino.onlinemusdic2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// one day
	private final static long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Helper which creates a new load intent
	 * 
	 * @param context any context
	 * @param filename name of the file to load the playlist from
	 * @return intent the created load intent
	 */

	static Intent createLoadIntent( final Context context, final String filename ) {
		final Intent intent = new Intent( ACTION_LOAD, null, context, Radio242706_PlaylistManager.class );
		
		intent.putExtra( EXTRA_FILENAME, filename );
		// A max age of 0 switches off the age check in loadPlaylist, so this intent loads the file
		// however old it is. The one-day default applies only when the extra is absent.
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, (long)0 );
		
		return( intent );
	}

	/**
	 * Loads the playlist from file
	 * 
	 * @return the loaded shared playlist
	 */
	private Playlist loadPlaylist( final String filename, final long maxAgeMilliSecs ) {
		// Returns null when the file is stale, missing, unreadable, cancelled or failed. The
		// status tells which, except that a cancelled or failed PlaylistFile leaves it unchanged.
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();
		
		if ( playlistFile != null ) {
			try {
				// Taken before loading, so the time spent reading the file does not count towards
				// its age.
				final long now = System.currentTimeMillis();
				
				playlistFile.load( this, filename );

				if ( !playlistFile.isCancelled() && !playlistFile.isFailed() ) {
					// For example, with a max age of 86400000 (one day) and a file last modified
					// 25 hours ago, the age of 90000000 exceeds it, so the status is STALE.
					final long age = now - playlistFile.lastModified;
					
					if ( maxAgeMilliSecs > 0 && ( age < 0 || age > maxAgeMilliSecs ) ) {
						// there is a max age
						// and the last modified is either in the future (keep in mind that the system date could be
						// wrong, or even fixed, for whatever reason) or older then the maximum age,
						// so don't load the playlist file
						setStatus( PlaylistStatus.STALE );
					}
					else {
						// there is no max age
						// or the last modified is younger then the maximum age,
						// so load the playlist file
						playlist = playlistFile.readPlaylist( this );

						setStatus( PlaylistStatus.FRESH );
						
						AudioService.onPlaylistLoaded( playlist );
					}
				}
			}
			catch ( final FileNotFoundException e ) {
				// A missing file gets its own status rather than ERROR_LOADING.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( final IOException e ) {
				e.printStackTrace();
				
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return( playlist );
	}

	/**
	 * 
	 * @param contextWrapper any context wrapper
	 * @return the current PlaylistStatus
	 */
	static PlaylistStatus readStatus( final ContextWrapper contextWrapper ) {
		// Returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences( SHARED_PREFS_NAME , MODE_PRIVATE );
		if ( ( sharedPrefs != null ) && ( sharedPrefs.contains( STATUS_SHAREDPREF ) ) ) {
			// The stored string must be a PlaylistStatus name. Any other value makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf( sharedPrefs.getString( STATUS_SHAREDPREF, PlaylistStatus.UNKNOWN.name() ) );
		}

		return( status );
	}

	/**
	 * Getter for the action prefix
	 * 
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		// Matches the shared start of the action and broadcast names. The extras use a different
		// prefix without Radio242706.
		return( "com.zenrino.onlinemusdic2018.Radio242706.PlaylistManager." );
	}

	/**
	 * Static, so it outlives the service instance. Each successful load or expansion replaces it,
	 * and callers read it through getSharedPlaylist.
	 */
	private static Playlist sharedPlaylist; 

	/**
	 * Setter for the sharedPlaylist
	 * 
	 * @param playlist the playlist to set as the static/shared playlist
	 */
	static void setSharedPlaylist( final Playlist playlist )
	{
		sharedPlaylist = playlist;
	}

	/**
	 * Saves a playlist to file
	 * 
	 * @param playlist Playlist to save
	 */
	private void savePlaylist( final Playlist playlist, final String filename ) {
		Intent intent;

		// A null playlist or an empty name fails before any file is touched, and ERROR_SAVING is
		// broadcast without a playlist id.
		if ( ( playlist == null ) || ( filename == null ) || ( "".equals( filename ) ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			
			broadcastError( filename, null );
			
			return;
		}
			
		setStatus( PlaylistStatus.SAVING );

		// save the playlist to file ...

		playlistFile = new Playlist.PlaylistFile( playlist );
		
		if ( playlistFile != null ) {
			try {
				playlistFile.save( this, filename );

				setStatus( PlaylistStatus.SAVED );
				
				intent = new Intent();

				intent.setAction( BROADCAST_PLAYLIST_SAVED );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				
				intent.putExtra( EXTRA_FILENAME, filename );

				broadcastManager.sendBroadcast( intent );
			}
			catch ( final IOException e ) {
				e.printStackTrace();

				setStatus( PlaylistStatus.ERROR_SAVING );

				broadcastError( filename, null );
			}
		}
	}

	/**
	 * Setter for the status, saves the status to the shared preferences
	 * 
	 * @param status the status to set
	 */
	private void setStatus( final PlaylistStatus status ) {
		// commit writes synchronously, so the persisted status is current before any broadcast
		// that follows a call here.
		this.status = status;

		final SharedPreferences sharedPrefs = getSharedPreferences( SHARED_PREFS_NAME , MODE_PRIVATE );
		if ( sharedPrefs != null ) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if ( editor != null ) {
				editor.putString( STATUS_SHAREDPREF, status.name() );
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error with the current status using the broadcast manager
	 */
	private void broadcastError( final String filename, final String playlistId ) {
		Intent intent = new Intent();
		
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );

		// Receivers learn the reason from this status, so callers must call setStatus before
		// broadcastError.
		intent.putExtra( EXTRA_STATUS, status.name() );

		if ( filename != null ) {
			intent.putExtra( EXTRA_FILENAME, filename );
		}

		if ( playlistId != null ) {
	    	intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
	    }

		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Get the static/shared playlist
	 * 
	 * @return the sharedPlaylist
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Check whether a playlist is being expanded
	 * 
	 * @return true if the playlist is being expanded, otherwise false
	 */
	static boolean isExpanding( final ContextWrapper contextWrapper ) {
		return( readStatus( contextWrapper ) == PlaylistStatus.EXPANDING );
	}

	/**
	 * Check whether a playlist is being loaded or expanded
	 * 
	 * @return true if the playlist is being loaded or expanded, otherwise false
	 */
	static boolean isLoadingOrExpanding( final ContextWrapper contextWrapper ) {
		PlaylistStatus playlistStatus = readStatus( contextWrapper );
		return( ( playlistStatus == PlaylistStatus.LOADING ) || ( playlistStatus == PlaylistStatus.EXPANDING ) );
	}

	/**
	 * Check whether a playlist is being saved or expanded
	 * 
	 * @return true if the playlist is being saved or expanded, otherwise false
	 */
	static boolean isSavingOrExpanding( final ContextWrapper contextWrapper ) {
		PlaylistStatus playlistStatus = readStatus( contextWrapper );
		return( ( playlistStatus == PlaylistStatus.SAVING ) || ( playlistStatus == PlaylistStatus.EXPANDING ) );
	}

	
	/**
	 * Creates an IntentService
	 */
	public Radio242706_PlaylistManager() {
		super( "Radio242706_PlaylistManager" );
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {
		// don't cancel when saving
		if ( ( status != PlaylistStatus.SAVING ) && ( playlistFile != null ) && ( playlistFile.isLoading() || playlistFile.isSaving() ) ) {
			// currently loading or saving: cancel the loading/saving task
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		
		if ( ( playlistExpander != null ) && ( playlistExpander.isRunning() || playlistExpander.isPending() ) ) {
			// expansion still in progress: cancel it
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( final Intent intent ) {
		Playlist playlistExpanded = null;
		Intent broadcastIntent;

		if ( intent != null ) {
			final String action = intent.getAction();
			
			if ( ACTION_LOAD.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				
				final String fileName = intent.getStringExtra( EXTRA_FILENAME );
				final long maxAgeMilliSecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );

				if ( ( fileName == null ) || ( "".equals( fileName ) ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );

					broadcastError( fileName, null );

					return;
				}

				final Playlist playlist = loadPlaylist( fileName, maxAgeMilliSecs );

				// A cancel may arrive from onStartCommand on the main thread while this runs on
				// the worker thread, so all three flags are checked. A cancel wins even when a
				// playlist was read.
				if ( cancelled || ( playlistFile != null && playlistFile.isCancelled() )
					|| ( playlistExpander != null && playlistExpander.isCancelled() ) ) {
					// when cancelled: broadcast an error instead of success
					setStatus( PlaylistStatus.CANCELLED_LOADING );

					broadcastError( fileName, null );
				}
				else if ( playlist != null ) {
					if ( playlist != null ) {
						broadcastIntent = new Intent();
						
						broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

						// Set before broadcasting, so receivers calling getSharedPlaylist already
						// see the loaded playlist.
						setSharedPlaylist( playlist );
						
						broadcastIntent.putExtra( EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

						broadcastManager.sendBroadcast( broadcastIntent );
					}
				}
				else {
					broadcastIntent = new Intent();

					broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

					// Carries the reason loadPlaylist left, such as STALE or NOT_FOUND.
					broadcastIntent.putExtra( EXTRA_STATUS, status.name() );

					broadcastIntent.putExtra( EXTRA_FILENAME, fileName );

					broadcastManager.sendBroadcast( broadcastIntent );
				}
			}
			else if ( ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );

				final Resources resources = getResources();

				// Expansion always starts from the current shared playlist. Without one it fails
				// with ERROR_EXPANDING and no playlist id.
				final Playlist playlist = getSharedPlaylist();
				if ( playlist != null ) {
					final String sharedPlaylistId = playlist.id;
					
					// All four array ids must be supplied. The default 0 is not a valid resource
					// id, and getStringArray throws for it.
					final int arr_filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int arr_titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int arr_descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int arr_trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String saveFileName = intent.getStringExtra( EXTRA_FILENAME );
					// An empty file name turns saving off even if it was requested. A null name
					// does not, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpansion = ( ( "".equals( saveFileName ) ) ? false : intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );

					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );

						broadcastError( null, playlist.id );

						return;
					}
					else if ( ( playlist != null ) && ( resources != null ) ) {
						playlistExpander = new Playlist.PlaylistExpander( playlist.id, playlist.folder );
						
						if ( playlistExpander != null ) {
	            			final String[] arr_trackFiles = resources.getStringArray( arr_filesResId );
							final String[] arr_trackTitles = resources.getStringArray( arr_titlesResId );
							final String[] arr_trackDescriptions = resources.getStringArray( arr_descriptionsResId );
							final String[] arr_trackTypes = resources.getStringArray( arr_trackTypesResId );

						    playlistExpanded = playlistExpander.addTracks( arr_trackFiles, arr_trackTitles, arr_trackDescriptions, arr_trackTypes ).build();
						}
					}

					if ( ( playlistExpander != null ) && ( playlistExpander.isCancelled() )) {
						// when cancelled: broadcast an error instead of success
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );

						broadcastError( null, sharedPlaylistId );
					}
					else if ( playlistExpanded != null ) {
						setStatus( PlaylistStatus.EXPANDED );

						AudioService.onPlaylistExpanded( playlist );
						
						if ( playlistExpanded != null ) {
							broadcastIntent = new Intent();

							broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

							// Replaced before the broadcast, so receivers see the expanded
							// playlist.
							setSharedPlaylist( playlistExpanded );

							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistExpanded.id );

							broadcastManager.sendBroadcast( broadcastIntent );
						}

						// Runs after the EXPANDED broadcast, so the persisted status ends as SAVED
						// or ERROR_SAVING rather than EXPANDED.
						if ( saveAfterExpansion ) {
							savePlaylist( playlistExpanded, saveFileName );
						}
					}
					else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );

						broadcastError( null, sharedPlaylistId );
					}
				}
				else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );

					broadcastError( null, null );
				}
			}
			else if ( ACTION_SAVE.equals( action ) ) {
				// Set here as well as in savePlaylist. While the status is SAVING, onDestroy
				// leaves the file task running.
				setStatus( PlaylistStatus.SAVING );
	
				final String fileName = intent.getStringExtra( EXTRA_FILENAME );
	
				savePlaylist( sharedPlaylist, fileName );
			}
			else if ( ACTION_CANCEL.equals( action ) ) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId ) {
		if ( intent != null ) {
			final String action = intent.getAction();

			if ( ACTION_CANCEL.equals( action ) ) {
				// Runs on the main thread while onHandleIntent may still be busy on the worker
				// thread. Cancelling therefore works through flags and state rather than by
				// queueing behind the current intent.
				cancelled = true;
				
				if ( playlistFile != null ) {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}

				if ( playlistExpander != null ) {
					playlistExpander.cancel();
				}

				// the following will actually _trigger_ onDestroy
				stopSelf();
			}
		}

		// Intents other than cancel are queued here for onHandleIntent.
		return super.onStartCommand( intent, flags, startId );
	}
}
