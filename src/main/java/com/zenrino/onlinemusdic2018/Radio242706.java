/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a second bound AudioCacheService tracking downloaded files. The playlist is either built in
 * onCreate straight from resource arrays or loaded and expanded by Radio242706_PlaylistManager,
 * which hands the result back through a static shared slot and a local broadcast. onStart binds
 * both services and registers four local broadcast receivers; onStop saves the playlist when
 * needed, unbinds and unregisters, so the service reference and receivers are only live between
 * those calls. Row taps and context-menu entries turn into service intents, permission flows for
 * ringtone-type sounds, share intents, cache commands and a track-info dialog. The track-info
 * dialog uses the framework's managed dialogs, whose prepare step starts the metadata task.
 */
package com.zenrino.onlinemusdic2018;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the row click and context-menu
 * listener of PlaylistAdapter. Most state lives in fields shared by the service connections, the
 * receivers and the lifecycle callbacks. Those run on the main thread, except
 * CacheSyncTask.doInBackground, which reads the playlist and both service references from a worker
 * thread.
 */
@SuppressWarnings("unused")
public class Radio242706 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on them
     * to build and fill the two dialogs.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    /**
     * The progress dialog shown while metadata is fetched; preparing it is what starts the fetch
     * task.
     */
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.AppHelper parentChecker = new AndromoActivity.AppHelper();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Data members related to theming and colors
    // ----------------------------------------------------------------------------------------------------------------
    int defaultTitleId = -1;

    // ----------------------------------------------------------------------------------------------------------------
    // Data members related to pending actions
    // ----------------------------------------------------------------------------------------------------------------
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, remembers which sound type (1 ringtone, 2 notification, 3
     * alarm) and which list row a save was requested for. The pair survives the permission dialog,
     * the system settings screen and the permission result. -1 in either means nothing is pending,
     * and every path that finishes or abandons the request resets both.
     */
    private int pendingTrackIndex = -1;

    /**
     * onStart replaces this with the stored preference each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused, so a new message replaces the text of the toast already on screen
     * instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Default foreground colour, replaced in applyTheme by the explicit toolbar foreground or the
     * theme's primary text colour.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Starts as the text colour and becomes the theme's secondary text colour when a toolbar theme
     * attribute resolves.
     */
    private int filterColor = 0xDFFFFFFF;
    /**
     * Set when a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then starts it. Kept in the saved instance state so a pending spinner
     * outlives recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist
     * comes from the playlist manager and can be re-expanded.
     */
    private boolean needRefreshAction;
    /**
     * Set only in onServiceConnected and cleared on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call that is still waiting for its connection, so onStart does not bind
     * a second time. onStop unbinds when either this flag or serviceBound is set.
     */
    private boolean serviceBindRequested = false;
    // Index of a track to start playing once the player service and the playlist are available.
    private int autoPlayTrack = -1;
    /**
     * When set, track 0 starts once both the service and the playlist exist. Whichever of
     * onServiceConnected and refreshList sees both first consumes it.
     */
    private boolean autoPlayPending;
    // ----------------------------------------------------------------------------------------------------------------
    // Data members for displaying now-playing information and time
    // ----------------------------------------------------------------------------------------------------------------
    private String statusText;
    /**
     * Looked up lazily by setTimeText; the blink timer and progressUpdater only touch it once it
     * is non-null.
     */
    private TextView currentTimeView;
    /**
     * Only ever assigned in the Stopped broadcast case and cleared in onStop, so the progress code
     * also has a branch that updates just the time text.
     */
    private SeekBar seekBar;
    /**
     * Besides caching the view, a null value tells refreshPlaybackUi to rewrite the title.
     * playTrack and onStop clear it so the next refresh shows the new now-playing text.
     */
    private TextView trackTitleView;
    // relevant only if service is bound
    private AudioService audioService;
    /**
     * Null when the menu has no refresh action or has not been created yet; the spinner helpers
     * check for that.
     */
    private MenuItem refreshMenuItem;
    /**
     * The list the activity displays. It is replaced when the manager broadcasts a loaded or
     * expanded playlist, and may become the very object the service holds when onServiceConnected
     * adopts the service's copy.
     */
    private Playlist playlist;
    /**
     * True when the track resources describe a playlist that must be expanded by the playlist
     * manager rather than built in place. It gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Display rotation captured at creation.
     */
    private int lastRotation = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created with the activity on the main thread, so runnables posted here run on the UI thread;
     * the track-info results are delivered through it.
     */
    private final Handler handler = new Handler();
    /**
     * These three flags are false, so the ringtone, notification and alarm entries are left out of
     * the context menu and their handlers fall through.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Controls the Share entry in the row context menu.
     */
    private boolean shareEnabled = true;
    /**
     * Controls whether the Share action stays in the options menu.
     */
    private boolean shareMenuEnabled = true;
    // Items for broadcast receivers.
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field. That pairing keeps one registration per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Background colour from the toolbar swatch, applied to the controls bar.
     */
    private int toolbarColor;
    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads the
     * scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved across recreation and restored with a posted
     * scrollTo once the description is visible.
     */
    int trackInfoScrollY;
    /**
     * These strings are what the info dialog displays. They are saved and restored with the
     * instance state so a recreated activity can show the same dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as a parcelable, so after recreation
     * onCreate knows a fetch was in progress and loads the playlist with no age limit.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataTask trackInfoTask;
    /**
     * Volatile so a write from a worker thread is seen by the main thread. hasNewHtml compares a
     * stream's uri to it to decide between querying the stream and showing empty info at once.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible; both dismiss paths clear it. It is saved
     * so the dialog can be rebuilt.
     */
    boolean showingTrackInfo;
    /**
     * True from onRetainCustomNonConfigurationInstance, which runs during a configuration change,
     * until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHelper pendingCacheLoad;
    /**
     * At most one sync runs at a time; startCacheSync cancels the previous one, and onStop cancels
     * and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    // relevant only if service is bound
    private AudioCacheService audioCacheService;
    /**
     * Set on connection and cleared on disconnect or in onStop, which unbinds only when it is set.
     */
    private boolean cacheBound;
    // ----------------------------------------------------------------------------------------------------------------
    // Data members for displaying the list
    // ----------------------------------------------------------------------------------------------------------------
    protected RecyclerView audioList;
    /**
     * Used by refreshList to restore the saved scroll position and by savePlaybackState to record
     * it.
     */
    protected LinearLayoutManager audioListLayoutManager;
    /**
     * Next visibility the blink tick applies to the time view.
     */
    private boolean blinkVisible = false;
    // ----------------------------------------------------------------------------------------------------------------
    // Bound service player connection
    // ----------------------------------------------------------------------------------------------------------------
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, which can come back null; later steps
            // check audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Shows the current title, time and play or pause state before any playlist change.
            refreshPlaybackUi();
            // A paused track of this playlist makes the time blink, which onStop stopped when the
            // activity was hidden.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Hands the playlist over in one of three ways. An empty service receives ours. A
            // service holding the same playlist keeps its object, which the activity and adapter
            // then share so index and state stay in step. A service holding a different playlist
            // is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) audioList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track index from the launch intent wins over the pending play-from-start flag;
                // both are cleared so the connection does not replay them after a later rebind.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With serviceBound false, a later playTrack binds again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Nothing is loaded until the cache service is bound, so the sync runs only after both
            // requests below.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Selects the cache file and asks for this activity's cache data before the rows are
            // reconciled.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio242706_cache.dat");
            // Refreshes the cached, pinned and playing markers now that the cache service can
            // answer.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A queued cache load is dropped together with the connection.
            pendingCacheLoad = null;
        }
    };
    // Toggles the time display while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time view. blinkVisible starts false, so the first tick hides the
        // time and the next shows it again. The view is left untouched until it has been looked
        // up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second and stops posting itself as soon as the service is no longer
     * playing. The Playing state broadcast or refreshPlaybackUi posts it again. A position of -1
     * means none is known and is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int trackTime = audioService.getPosition();
                    if (trackTime != -1) {
                        seekBar.setProgress(trackTime);
                        setTimeText(TimeFormatter.format(trackTime));
                    } else {
                        seekBar.setProgress(trackTime);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting to the seek bar's queue ties the next update to that view's
                        // lifetime.
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int trackTime = audioService.getPosition();
                    if (trackTime != -1) {
                        setTimeText(TimeFormatter.format(trackTime));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The saved repeat mode, OFF when none is saved.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
        // constant.
        return Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * One preferences file named after AudioActivity holds the repeat and playlist modes, so these
     * settings are shared with any code that opens the same name. The list position uses
     * getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.zenrino.onlinemusdic2018.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved mode, else the playlist's, else the service's, else SEQUENTIAL.
     */
    private Playlist.PlaybackMode getPlaybackOrder() {
        // Example: with no saved value, a loaded playlist in SHUFFLE yields SHUFFLE. With neither
        // a saved value nor a playlist, the bound service's mode is used. A saved "SEQUENTIAL"
        // wins over both.
        String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.PlaybackMode playbackMode = savedMode != null ? Playlist.PlaybackMode.valueOf(savedMode) : null;
        if (playbackMode == null) {
            if (this.playlist != null) {
                return this.playlist.playbackMode;
            }
            if (audioService != null) {
                return audioService.getPlaybackMode();
            }
            playbackMode = Playlist.PlaybackMode.SEQUENTIAL;
        }
        return playbackMode;
    }

    /**
     * Applies the mode to the activity's playlist and the service's playlist, which may be the
     * same object, then persists it. The persisted value then overrides file data whenever a
     * playlist is loaded or expanded.
     */
    private void setShuffleMode(Playlist.PlaybackMode shuffleMode, String toastMessage) {
        Playlist activePlaylist = this.playlist;
        if (activePlaylist != null) {
            playlist.playbackMode = shuffleMode;
        }
        // The service may be playing a different playlist; it still gets the new mode.
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        } else {
            activePlaylist = null;
        }
        if (activePlaylist != null) {
            activePlaylist.playbackMode = shuffleMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on the main thread, so the value is on disk before
                // the toast shows.
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setShuffleMode: the service, the activity playlist and the shared
     * preferences all receive the mode. An empty or null message suppresses the toast, which is
     * how the options-menu path sets the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("REPEAT_MODE", repeatMode.name());
                settingsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Null or empty messages are ignored. The toast is created with empty text once and then only
     * retargeted.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.zenrino.onlinemusdic2018.R.string.Radio242706_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds the lower-case event key "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private boolean isRingtoneEnabled() {
        return ringtoneEnabled;
    }

    private boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    private boolean isAlarmEnabled() {
        return alarmEnabled;
    }

    private boolean isContextShareEnabled() {
        return shareEnabled;
    }

    private boolean isMenuShareEnabled() {
        return shareMenuEnabled;
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist. It then
     * restarts the cache sync, scrolls back to the saved row and, if requested, starts auto-play.
     * Without the list view nothing happens, including auto-play.
     */
    private void refreshList() {
        if (audioList == null) {
            return;
        }
        if (audioList.getAdapter() == null) {
            audioList.setAdapter(
                    new PlaylistAdapter(
                            this, this, this, playlist,
                            R.layout.audio_list_row_radio242706));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) audioList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        // The row index saved by savePlaybackState; 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int indexInList = prefs.getInt("listIndex", 0);
            if (audioListLayoutManager != null) {
                audioListLayoutManager.scrollToPosition(indexInList);
            }
        }
        // Auto-play only starts when the service is stopped, or paused on another playlist. That
        // way returning to the activity never restarts a track this playlist is already playing or
        // holding in pause.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceHoldsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHoldsPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when playback was left alone, so a later
                // refresh will not start it.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean serviceHoldsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHoldsPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Without any auto-play request there is nothing to clear, so the flag reset below
                // is skipped.
                return;
            }
            autoPlayPending = false;
        }
    }

    // Reconciles the cache states of the rows with the cache service in the background.
    private void startCacheSync() {
        // A running sync would report against an outdated playlist, so it is cancelled before a
        // fresh one starts.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads all its state through owner, so this must be set before execute.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * The playlist travels through the manager's static shared slot, not the intent, so the slot
     * must be set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zenrino.onlinemusdic2018.Radio242706.PlaylistManager.action.SAVE", null,
                this, Radio242706_PlaylistManager.class);
        intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILENAME", "Radio242706_playlist.json");
        Radio242706_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, and when a playlist exists its player state name and
     * current index, in the activity's private preferences. refreshList reads "listIndex" back.
     */
    private void savePlaybackState() {
        if (audioListLayoutManager != null) {
            // Save list position and player state.
            int indexInList = audioListLayoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list; 0 is stored instead.
            if (indexInList == -1) {
                indexInList = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", indexInList);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        ed.putInt("currentTrack", trackIndex);
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Builds an empty automatic playlist with the current playback order and repeat off, then
     * sends it together with the ids of the four track resource arrays for the manager to expand.
     * The manager saves the result to the JSON file and broadcasts PLAYLIST_EXPANDED. The refresh
     * spinner runs until that broadcast or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zenrino.onlinemusdic2018.Radio242706.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio242706_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio242706/radio_playlist_827017_266856_242706";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.playbackMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist id, which is how isSamePlaylist comparisons recognise
        // this activity's list.
        expander.id = this.getClass().getName();
        Radio242706_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra(
                "com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILES_RES_ID",
                com.zenrino.onlinemusdic2018.R.array.Radio242706_track_files);
        intent.putExtra(
                "com.zenrino.onlinemusdic2018.PlaylistManager.extra.TITLES_RES_ID",
                com.zenrino.onlinemusdic2018.R.array.Radio242706_track_titles);
        intent.putExtra(
                "com.zenrino.onlinemusdic2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.zenrino.onlinemusdic2018.R.array.Radio242706_track_descriptions);
        intent.putExtra(
                "com.zenrino.onlinemusdic2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.zenrino.onlinemusdic2018.R.array.Radio242706_track_types);
        intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILENAME", "Radio242706_playlist.json");
        intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The manager reloads the JSON file and broadcasts PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED
     * when it cannot, which leads to expansion. The age is in milliseconds; onCreate passes 0
     * while restoring track info and 24 * 60 * 60 * 1000 = 86,400,000 (one day) otherwise.
     */
    private void loadPlaylist(long expirationTime) {
        Intent intent = new Intent("com.zenrino.onlinemusdic2018.Radio242706.PlaylistManager.action.LOAD", null,
                this, Radio242706_PlaylistManager.class);
        intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILENAME", "Radio242706_playlist.json");
        intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the player service, keeping the current track position where possible.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new playlist exist. If the service holds
        // a playlist that neither matches the old one nor is the same playlist as the new one, the
        // service keeps playing its own list untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing. Otherwise the current item is located in the new list,
                    // first by item, then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // Example: the service plays a track whose entry was rebuilt by
                                // the expansion; indexOf misses it, but the matching uri at row 4
                                // makes 4 the new current index.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index the new list cannot hold, including -1, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state keeps the rows' playing or paused marks correct after
                // the swap.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Does nothing unless the service is playing this activity's playlist. The title is only
     * written when trackTitleView is null, after playTrack or onStop cleared it, so a newer
     * broadcast title is not overwritten.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int timeOffset = audioService.getPosition();
                if (timeOffset != -1) {
                    setTimeText(TimeFormatter.format(timeOffset));
                } else {
                    setTimeText("0:00");
                }
                // Starts the once-a-second progress updates.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * True only when the service is bound and its playlist is this activity's playlist by
     * isSamePlaylist, whether or not audio is playing.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void setContentView() {
        setContentView(com.zenrino.onlinemusdic2018.R.layout.audio_main);
    }

    /**
     * Pause shows only when the service is playing this activity's playlist. Example: the service
     * plays another playlist, so isPlaying true and isPlayingPlaylist false give isPlayerPaused
     * true, and Play is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayerPaused = !(isPlaying && isPlayingPlaylist());
        boolean isPlayerPlaying = !isPlayerPaused;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayerPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayerPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Play track from ItemClickListener.
     *
     * @param position - the list position
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fill the context menu for a list item.
     *
     * @param position - the list position
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids encode the action and the item id carries the row, which onContextItemSelected
        // decodes. Positions outside the playlist get no menu at all.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 opens the track-info dialog.
            menu.add(6, position, 0, com.zenrino.onlinemusdic2018.R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(com.zenrino.onlinemusdic2018.R.string.audio_context_menu_title);
        }
        if (isRingtoneEnabled()) {
            // Ringtones are offered only on devices with a phone radio.
            if (isPhoneDevice()) {
                menu.add(1, position, 0, com.zenrino.onlinemusdic2018.R.string.audio_context_menu_ringtone);
            }
        }
        if (isNotificationEnabled()) {
            menu.add(2, position, 0, com.zenrino.onlinemusdic2018.R.string.audio_context_menu_notification_sound);
        }
        if (isAlarmEnabled()) {
            menu.add(3, position, 0, com.zenrino.onlinemusdic2018.R.string.audio_context_menu_alarm_sound);
        }
        if (isContextShareEnabled()) {
            menu.add(4, position, 0, com.zenrino.onlinemusdic2018.R.string.audio_context_menu_share);
        }
    }

    /**
     * Set as Sound (parameterized), called by context item selected.
     *
     * @param position  - desired position in the audio
     * @param soundType - desired sound type
     */
    private void setAsSound(int position, int soundType) {
        // Shows an error toast when external storage is not mounted, the item cannot be read, it
        // is a live stream, or a ringtone is chosen on a device without a phone radio. Otherwise
        // it hands the item, its folder and the sound type to SetRingtoneService. soundType is a
        // RingtoneManager type constant, so getSoundTypeName can name it in the messages.
        String externalStorage = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorage)) {
            Toast.makeText(
                    this, getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(
                            this, getString(
                                    R.string.unable_to_set_live_stream,
                                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else if (!isPhoneDevice() && soundType == 1) {
                    Toast.makeText(this, com.zenrino.onlinemusdic2018.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zenrino.onlinemusdic2018.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zenrino.onlinemusdic2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zenrino.onlinemusdic2018.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Save file with permission check, called by context item selected.
     *
     * @param requestCode - sound type identifier
     * @param listIndex   - desired position in the audio
     */
    private void requestStorageAndSave(int requestCode, int listIndex) {
        // The request is stored first because permission answers arrive later through the dialog,
        // onRequestPermissionsResult or onActivityResult. With the storage permission already
        // granted the save runs at once. Otherwise either the rationale dialog or the system
        // prompt is shown, using the request code so the result can be routed.
        pendingRequestCode = requestCode;
        pendingTrackIndex = listIndex;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code, not the argument, is used because the
                                        // listener runs later; onRequestPermissionsResult maps it
                                        // back to a sound type.
                                        ActivityCompat.requestPermissions(
                                                Radio242706.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel or any other button abandons the pending save.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps codes 1, 2 and 3 to ringtone, notification and alarm; any other code saves
            // nothing and only clears the pending state.
            switch (requestCode) {
                case 1:
                    setAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // Runs the save for the stored row only when the first result is a grant. The pending pair
        // is cleared whatever the outcome, so a denied request leaves nothing behind.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same listener serves both buttons and tells them apart by the button id; backing out of
     * the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Play track from ItemClickListener or the context menu.
     *
     * @param position - the list position
     */
    private void playTrack(int position) {
        // The index is moved before anything else, so the highlighted row changes even when no
        // service is bound, though playback starts only if one is. The item comes from the
        // adapter, so the position must be valid there.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) audioList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The service is given this playlist before the play intent so TRACK_INDEX refers to
            // these rows.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setCacheEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zenrino.onlinemusdic2018.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces the next UI refresh to show the new track title.
            trackTitleView = null;
            // Reached with a service reference but no live binding, for example after a
            // disconnect; binding again reconnects through playerConnection.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Show the status or now-playing text.
     *
     * @param title - the text to show
     */
    private void setTrackTitle(String title) {
        // The text is kept in statusText, which goes into the saved state and is compared against
        // the no-track text by the Stopped handling.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * -1 means no explicit foreground colour, so the theme's primary text colour is taken instead,
     * if the toolbar theme attribute resolves. The play, pause and stop icons are tinted with
     * SRC_IN, which keeps only their shape. The title and time text take the same colour.
     */
    private void applyTheme(int foregroundColor) {
        if (foregroundColor == -1) {
            int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        } else {
            textColor = foregroundColor;
        }
        // Colors.
        this.filterColor = textColor;
        // A second lookup of the same attribute supplies the secondary colour for filterColor.
        int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            this.filterColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeAttr), textColor);
        }
        ImageView im = (ImageView) findViewById(R.id.play);
        if (im != null) {
            im.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        im = (ImageView) findViewById(R.id.pause);
        if (im != null) {
            im.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        im = (ImageView) findViewById(R.id.stop);
        if (im != null) {
            im.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row, and -1 marks a menu item that did not come from a row. The group
        // id selects the action. Cases that do nothing fall out of the switch and still report the
        // item as handled.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Writing a system sound needs the write-settings permission first, then storage.
                // Either way the request is pending and the selection is consumed.
                if (isRingtoneEnabled()) {
                    if (canWriteSettings()) {
                        requestStorageAndSave(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (isNotificationEnabled()) {
                    if (canWriteSettings()) {
                        requestStorageAndSave(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (isAlarmEnabled()) {
                    if (canWriteSettings()) {
                        requestStorageAndSave(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            case 4:
                if (isContextShareEnabled()) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            // describeItem returns an empty string only when the item has neither
                            // title nor uri; the share then falls back to the app's default title.
                            String title = describeItem(playlistItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, DefaultTitleProvider.getTitle(this, defaultTitleId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        // The item is kept for onPrepareDialog, which picks the fetch method by
                        // item type once the progress dialog is shown.
                        playlistItem.type.isLiveStream();
                        pendingTrackItem = playlistItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
                break;
            case 11:
                // Download the track and play it once cached.
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    // Only downloadable, non-live items can be cached.
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        // Fresh request codes keep this PendingIntent and the nested load intent
                        // from being merged with earlier ones that have equal intents. A reused
                        // code would make the system hand back the older intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentList = playlist;
                        String title = playlistItem.title;
                        Intent startIntent = new Intent("com.zenrino.onlinemusdic2018.audio.action.PLAY", null,
                                this, AudioService.class);
                        startIntent.putExtra("com.zenrino.onlinemusdic2018.extra.TRACK_INDEX", position);
                        startIntent.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYER_TYPE", 3);
                        if (currentList != null) {
                            startIntent.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYLIST_ID", currentList.id);
                        }
                        // The prefix and the nested load intent let the service find and reload
                        // the playlist when it is not running this activity's list at download
                        // time.
                        startIntent.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio242706_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.zenrino.onlinemusdic2018.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio242706_PlaylistManager.createLoadIntent(
                                this,
                                "Radio242706_playlist.json");
                        startIntent.putExtra(
                                "com.zenrino.onlinemusdic2018.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        Radio242706.this, IdGenerator.next(), loadIntent, 0));
                        // The download completes later, possibly after the activity is gone, and
                        // this PendingIntent starts playback then.
                        PendingIntent pendingIntent = PendingIntent.getService(Radio242706.this, requestCode, startIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts it with autoplay and the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        playlistItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.zenrino.onlinemusdic2018.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.zenrino.onlinemusdic2018.extra.AUTOPLAY", true);
                                intent.putExtra("com.zenrino.onlinemusdic2018.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.zenrino.onlinemusdic2018.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download without playing.
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        // Queues the download without autoplay; the unbound path sends autoplay
                        // false.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(playlistItem.uri);
                        } else {
                            Intent intent = new Intent("com.zenrino.onlinemusdic2018.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.zenrino.onlinemusdic2018.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound service; there is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the row the service is currently playing from this
                // playlist; other rows are ignored.
                if (audioService != null && playlist != null
                        && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    // For the row being played, the player is also reset. For other rows only the
                    // progress is reset, and only when the cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getTrackUri(position), 0);
                        }
                        needRefresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getTrackUri(position), 0);
                            needRefresh = true;
                        }
                    }
                    // Rows are redrawn so the reset progress shows.
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = audioList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Removes the cached copy directly when bound, or through a DELETE intent that
                // starts the cache service.
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(playlistItem.uri);
                        } else {
                            Intent intent = new Intent("com.zenrino.onlinemusdic2018.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI", playlistItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Explains the need and, on OK, opens the system screen for write-settings access for this
     * package with request code 50. onActivityResult then re-checks and continues with the storage
     * step.
     */
    private void requestSettingsPermission(int requestCode, int listIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = listIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zenrino.onlinemusdic2018"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23, write-settings access is granted at install, so no check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return (Settings.System.canWrite(this));
        } else {
            return true;
        }
    }

    /**
     * Share is forced into the action bar when enabled and removed otherwise. The refresh item is
     * kept only when needRefreshAction is set, and a spinner requested earlier is started now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if they are present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (isMenuShareEnabled()) {
            MenuItem item = menu.findItem(com.zenrino.onlinemusdic2018.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(com.zenrino.onlinemusdic2018.R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(com.zenrino.onlinemusdic2018.R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.zenrino.onlinemusdic2018.R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.zenrino.onlinemusdic2018.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle entries change the mode and then report unhandled, so the base class also sees them.
     * Repeat entries need a playlist and are passed on without one. Anything unhandled goes to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        switch (id) {
            case com.zenrino.onlinemusdic2018.R.id.goto_current_track:
                Toast.makeText(this, com.zenrino.onlinemusdic2018.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case com.zenrino.onlinemusdic2018.R.id.share:
                // Builds the text from the service's now-playing title and the item's url. Without
                // a service track it uses the playlist's current item. If neither gives text, it
                // falls back to the default title.
                String summary = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no-track placeholder is not worth sharing, so it is skipped.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        summary = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (summary.length() > 0) {
                            summary += " ";
                        }
                        summary += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    summary = describeItem(currentItem);
                }
                if (summary.length() == 0) {
                    summary = getString(R.string.listening_to, DefaultTitleProvider.getTitle(this, defaultTitleId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, summary);
                startActivity(intent);
                break;
            case com.zenrino.onlinemusdic2018.R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case com.zenrino.onlinemusdic2018.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
                handled = false;
                break;
            case com.zenrino.onlinemusdic2018.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.zenrino.onlinemusdic2018.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case com.zenrino.onlinemusdic2018.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case com.zenrino.onlinemusdic2018.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
        }
        if (handled) {
            return true;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Only code 50, the write-settings screen, is handled here. If access is now granted the
     * storage step resumes for the stored row; if not, the request is dropped. Other codes go only
     * to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSave(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts its current index, or 0 without a
     * playlist. Prev and next go through the service only while it plays this playlist; otherwise
     * they just move the local index and redraw. The two indicators cycle the shuffle and repeat
     * modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A playlist with no current index sends -1, and the service decides what that
                    // means.
                    playIntent.putExtra("com.zenrino.onlinemusdic2018.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = audioList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.TrackAdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = audioList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffled, so the toggle turns it back
                // to SEQUENTIAL.
                if (getPlaybackOrder() == Playlist.PlaybackMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {
                    setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The player is bound with a START action and player type 3, and the cache service is bound
     * separately. Each receiver is registered only if the previous stop removed it.
     * localBroadcastManager is set in onCreate, which runs before the first onStart.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Skips binding while a previous bind is connected or still waiting.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.zenrino.onlinemusdic2018.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenrino.onlinemusdic2018.broadcast.STATE_CHANGED");
            filter.addAction("com.zenrino.onlinemusdic2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenrino.onlinemusdic2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenrino.onlinemusdic2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenrino.onlinemusdic2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenrino.onlinemusdic2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenrino.onlinemusdic2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenrino.onlinemusdic2018.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.zenrino.onlinemusdic2018.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.zenrino.onlinemusdic2018.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenrino.onlinemusdic2018.Radio242706.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenrino.onlinemusdic2018.Radio242706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenrino.onlinemusdic2018.Radio242706.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenrino.onlinemusdic2018.Radio242706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenrino.onlinemusdic2018.Radio242706.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the service's state immediately if the connection already exists.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart in reverse: services are unbound, receivers unregistered, view caches cleared
     * and the spinner collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A paused track blinks again once the service reconnects.
        blinkTimer.stop();
        // The playlist is saved unless the manager is already saving or expanding, since that work
        // ends in a save of its own.
        if (playlistExpandable && !Radio242706_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Stops the worker from touching services that are about to be unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            // unbindService is called even while the bind is still pending, so the pending
            // connection is dropped too.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing the cached views makes the next onStart look them up again and lets
        // refreshPlaybackUi rewrite the title.
        if (trackTitleView != null) {
            trackTitleView = null;
        }
        if (seekBar != null) {
            seekBar = null;
        }
        stopRefreshSpinner();
    }

    /**
     * Cancels the metadata task and drops the service reference, which onServiceDisconnected
     * leaves in place.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stores everything onCreate needs to resume a track-info fetch or dialog, the spinner and
     * refresh flags and the status text. The keys must match those read in onCreate exactly,
     * including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is shown; otherwise the
        // field keeps its last value.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saving here, not in onStop, records the list position and player state whenever the activity
     * loses the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Store both the list position and the playing/stopped state.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On returning from the background, an expandable playlist is refreshed. One last left
     * expanded is expanded again, and one last saved is reloaded if the file is at most one day
     * (86,400,000 ms) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Radio242706_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 means no swatch colour, so the controls bar keeps its background. applyTheme handles a -1
     * foreground by falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Clears the pending flag even when there is no menu item to collapse.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    // Shows progress on the refresh action, or remembers to do so once the action exists.
    private void startRefreshSpinner() {
        // The spinner is shown by expanding the refresh item's action view. Without the item the
        // request is remembered and replayed by onCreateOptionsMenu.
        boolean progressWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
        this.progressWhenReady = progressWhenReady;
    }

    /**
     * A missing telephony service counts as a phone; only an explicit PHONE_TYPE_NONE marks a
     * device without a radio.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean phoneDevice = telMgr == null ||
                telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return phoneDevice;
    }

    /**
     * Example: title "Song", artist "A", year "", genre "Pop" gives "Song (A, Pop)", followed by "
     * " and the uri for web items. Without a title, the uri alone is used. A non-empty result is
     * wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            title = item.title;
            String artist = item.artist;
            String year = item.year;
            String genre = item.genre;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            boolean haveGenre = genre != null && genre.length() > 0;
            if (haveArtist || haveYear || haveGenre) {
                title += " (";
                if (haveArtist) {
                    title += artist;
                    if (haveYear) {
                        title += ", " + year;
                    }
                    if (haveGenre) {
                        title += ", " + genre;
                    }
                } else if (haveYear) {
                    title += year;
                    if (haveGenre) {
                        title += ", " + genre;
                    }
                } else if (haveGenre) {
                    title += genre;
                }
                title += ")";
            }
            if (item.hasUrl()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            title = item.uri;
        }
        // The empty string is returned unwrapped so callers can detect it by length and substitute
        // a default.
        return title.length() > 0 ? getString(com.zenrino.onlinemusdic2018.R.string.listening_to, title) : title;
    }

    /**
     * Accepts only the three RingtoneManager types that setAsSound receives and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Order matters here. The broadcast manager must exist before onStart registers receivers. The
     * controls stub must be inflated before the play, pause and stop buttons can be found. Saved
     * state is restored before the playlist decision, because a restored fetch forces a load with
     * no age limit. The playlist is then either requested from the manager or built from the
     * resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.zenrino.onlinemusdic2018.R.string.Radio242706_activity_title);
        // Inject the style-specific controls layout.
        ViewStub controlsViewStub = (ViewStub) findViewById(com.zenrino.onlinemusdic2018.R.id.music_controls);
        if (controlsViewStub != null) {
            // The stub is replaced by the radio controls layout. NO_ID keeps the stub's own id on
            // the result, so the music_controls lookup in onToolbarSwatchReady finds the inflated
            // bar.
            controlsViewStub.setLayoutResource(com.zenrino.onlinemusdic2018.R.layout.radio_controls);
            controlsViewStub.setInflatedId(View.NO_ID);
            View controlsView = controlsViewStub.inflate();
            if (controlsView == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        audioList = (RecyclerView) findViewById(R.id.recycler);
        audioList.setHasFixedSize(true);
        audioListLayoutManager = new LinearLayoutManager(this);
        audioList.setLayoutManager(audioListLayoutManager);
        if (defaultTitleId == -1) {
            defaultTitleId = DefaultTitleProvider.getDefaultTitleId(this);
        }
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was visible counts as track info to restore.
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved status text at once, before any broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Get the track index passed into the activity.
        Intent intent = getIntent();
        // The launch extra is read only on a fresh start, so recreation does not auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. Only on a fresh start are the flags recomputed, and the
        // spinner resumes if an expansion is running.
        if (!Radio242706_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, com.zenrino.onlinemusdic2018.R.array.Radio242706_track_types, com.zenrino.onlinemusdic2018.R.array.Radio242706_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An age of 0 is passed while restoring track info, otherwise a day in
                // milliseconds.
                long expirationTime = showingTrackInfo || restoringTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(expirationTime);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio242706/radio_playlist_827017_266856_242706";
                expander = expander.addTracks(
                        this, R.array.Radio242706_track_files, R.array.Radio242706_track_titles,
                        R.array.Radio242706_track_descriptions, R.array.Radio242706_track_types);
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.playbackMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                // The built playlist is shown immediately; auto-play waits for the service
                // connection.
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio242706_track_types, R.array.Radio242706_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio242706_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the current rotation of the default display.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }
        // Themes the controls from the toolbar theme until a swatch colour arrives.
        applyTheme(-1);
    }


// ----------------------------------------------------------------------------------------------------------------
// Receivers for broadcasts from players
// ----------------------------------------------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Each state resets the time view, seek bar and buttons to match. Any state change redraws
         * the rows so they show the current playing mark.
         */
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            // Only react while the service plays this activity's playlist.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.zenrino.onlinemusdic2018.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = receivedIntent.getStringExtra("com.zenrino.onlinemusdic2018.extra.STATE");
                int playerType = receivedIntent.getIntExtra("com.zenrino.onlinemusdic2018.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or not a PlayerState name.
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // On stop, a real title is cleared; the no-track placeholder is left as it
                        // is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            // Pausing starts the blink, and Preparing, Stopped and Playing stop it
                            // and make the time visible again.
                            blinkTimer.start();
                        }
                        break;
                    default:
                        // Remaining cases do not require action.
                }
                RecyclerView.Adapter adapter = audioList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenrino.onlinemusdic2018.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar exists only after a Stopped broadcast looked it up, so until then
                // only the time text moves.
                if (seekBar != null) {
                    int pos = receivedIntent.getIntExtra("com.zenrino.onlinemusdic2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = receivedIntent.getIntExtra("com.zenrino.onlinemusdic2018.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.zenrino.onlinemusdic2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = receivedIntent.getStringExtra("com.zenrino.onlinemusdic2018.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no-track placeholder. A non-empty title sent while
                // the service is stopped blanks a real status text.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.zenrino.onlinemusdic2018.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zenrino.onlinemusdic2018.broadcast.ERROR".equals(action)) {
                // Errors replace the title line; a missing message leaves it unchanged.
                String errorMessage = receivedIntent.getStringExtra("com.zenrino.onlinemusdic2018.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    } // AudioServiceReceiver

    /**
     * Drops the finished task and pending item, then builds the dialog text on the main thread.
     * With stream info the title gets the stream's song title two line breaks below, and the
     * status lines hold online state, listener counts and bitrate. Artist, album and year are
     * reset to empty, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    // A status of 0 is shown as offline and any other value as online.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(streamInfo.status != 0 ? com.zenrino.onlinemusdic2018.R.string.metadata_status_online : com.zenrino.onlinemusdic2018.R.string.metadata_status_offline) + newline +
                                getString(com.zenrino.onlinemusdic2018.R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline +
                                getString(com.zenrino.onlinemusdic2018.R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline +
                                getString(com.zenrino.onlinemusdic2018.R.string.metadata_max_listeners, streamInfo.maxListeners) + newline +
                                getString(com.zenrino.onlinemusdic2018.R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which copies these fields into the dialog
                    // views.
                    showDialog(DIALOG_TRACK_INFO_ID);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null uri other than the one stored in lastBadHtml; that remembered uri is
     * answered with empty info without a query.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * These package-level helpers let the metadata callbacks reset activity state.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearPendingTrackItem() {
        pendingTrackItem = null;
    }

// ----------------------------------------------------------------------------------------------------------------
// Receivers for broadcasts from the ringtone service
// ----------------------------------------------------------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            if ("com.zenrino.onlinemusdic2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zenrino.onlinemusdic2018.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    } // SetRingtoneReceiver

    /**
     * Applies playlists delivered by the manager. LOADED and EXPANDED replace the playlist,
     * reapply the saved repeat and playback modes, sync the service and redraw. A load failure
     * triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            if ("com.zenrino.onlinemusdic2018.Radio242706.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old one. The service then gets the new list only if it had none or was
                // playing this activity's list.
                boolean playlistCompatible = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Radio242706.this.getRepeatMode();
                Playlist.PlaybackMode playbackMode = getPlaybackOrder();
                Playlist newPlaylist = Radio242706_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    // The saved repeat and playback modes override whatever the file stored.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = playbackMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    // Saving after a load refreshes the file with the modes just applied.
                    savePlaylist();
                    if (playlistCompatible) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.zenrino.onlinemusdic2018.Radio242706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.zenrino.onlinemusdic2018.Radio242706.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistCompatible = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Radio242706.this.getRepeatMode();
                Playlist.PlaybackMode playbackMode = getPlaybackOrder();
                Playlist newPlaylist = Radio242706_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = playbackMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (playlistCompatible) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Ends the spinner that expandPlaylist started, whether or not a playlist arrived.
                stopRefreshSpinner();
            } else if ("com.zenrino.onlinemusdic2018.Radio242706.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            } else if ("com.zenrino.onlinemusdic2018.Radio242706.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = receivedIntent.getStringExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(statusString);
                    switch (statusCode) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    } // PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
    } // AudioCacheServiceReceiver

    /**
     * Builds the two managed dialogs once; later showDialog calls reuse them until removeDialog
     * discards one. Cancelling the progress dialog cancels the fetch only when a task is running.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO_ID:
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = LayoutInflater.from(this).inflate(com.zenrino.onlinemusdic2018.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.zenrino.onlinemusdic2018.R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both dismiss paths clear the flag, so onSaveInstanceState stops
                                // recording the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        int sectionVisibility;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // Skips filling when the dialog is being restored without content to show.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView titleView = (TextView) trackInfoView.findViewById(com.zenrino.onlinemusdic2018.R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.zenrino.onlinemusdic2018.R.string.track_has_no_title));
                }
                String text = trackInfoArtist;
                View artistHeader = trackInfoView.findViewById(com.zenrino.onlinemusdic2018.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.zenrino.onlinemusdic2018.R.id.artist_line);
                // Each optional section shows its heading, divider and text only when its string
                // is non-empty; otherwise all three are GONE.
                sectionVisibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
                TextView artistView = (TextView) trackInfoView.findViewById(com.zenrino.onlinemusdic2018.R.id.artist_text);
                if (artistHeader != null) {
                    artistHeader.setVisibility(sectionVisibility);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(sectionVisibility);
                }
                if (artistView != null) {
                    artistView.setText(text);
                    artistView.setVisibility(sectionVisibility);
                }
                text = trackInfoAlbum;
                View albumHeading = trackInfoView.findViewById(com.zenrino.onlinemusdic2018.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.zenrino.onlinemusdic2018.R.id.album_line);
                sectionVisibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
                TextView albumView = (TextView) trackInfoView.findViewById(com.zenrino.onlinemusdic2018.R.id.album_text);
                if (albumHeading != null) {
                    albumHeading.setVisibility(sectionVisibility);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(sectionVisibility);
                }
                if (albumView != null) {
                    albumView.setText(text);
                    albumView.setVisibility(sectionVisibility);
                }
                text = trackInfoYear;
                View yearHeading = trackInfoView.findViewById(com.zenrino.onlinemusdic2018.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.zenrino.onlinemusdic2018.R.id.year_line);
                sectionVisibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
                TextView yearView = (TextView) trackInfoView.findViewById(com.zenrino.onlinemusdic2018.R.id.year_text);
                if (yearHeading != null) {
                    yearHeading.setVisibility(sectionVisibility);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(sectionVisibility);
                }
                if (yearView != null) {
                    yearView.setText(text);
                    yearView.setVisibility(sectionVisibility);
                }
                text = trackInfoShoutcast;
                View shoutcastHeading = trackInfoView.findViewById(com.zenrino.onlinemusdic2018.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.zenrino.onlinemusdic2018.R.id.shoutcast_line);
                sectionVisibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
                TextView shoutcastView = (TextView) trackInfoView.findViewById(com.zenrino.onlinemusdic2018.R.id.shoutcast_text);
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(sectionVisibility);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(sectionVisibility);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(text);
                    shoutcastView.setVisibility(sectionVisibility);
                }
                text = trackInfoDescription;
                View descriptionHeading = trackInfoView.findViewById(com.zenrino.onlinemusdic2018.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.zenrino.onlinemusdic2018.R.id.description_line);
                sectionVisibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
                TextView descriptionView = (TextView) trackInfoView.findViewById(com.zenrino.onlinemusdic2018.R.id.description_text);
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(sectionVisibility);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(sectionVisibility);
                }
                if (descriptionView != null) {
                    descriptionView.setText(text);
                    descriptionView.setVisibility(sectionVisibility);
                    if (sectionVisibility == View.VISIBLE) {
                        // Restore the saved scroll position of the dialog.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(com.zenrino.onlinemusdic2018.R.id.scrollview);
                        if (scrollview != null) {
                            // Posting waits for the new text to be laid out, so the offset can be
                            // reached.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                // A live stream is queried through RemoteMetadataTask unless its uri equals
                // lastBadHtml, in which case empty info is shown at once. Assets are read through
                // AssetInfoTask and other items through FileMetadataTask.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (hasNewHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            // SHOUTcast.
                            RemoteMetadataTask streamInfoTask = new RemoteMetadataTask(new StreamInfoListener(this, trackItem));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{trackItem.uri});
                        } else {
                            // A stream already known to give no info is answered on the next
                            // main-thread turn without a query.
                            handler.post(new ShowTrackInfoTask(this, trackItem));
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        TrackInfoCallback listener = new TrackInfoResultCallback(this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String uri = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset items are opened relative to the playlist folder. Example:
                                // folder "a" and uri "b.mp3" open "a/b.mp3", and an empty or
                                // missing folder opens "b.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // An asset that cannot be opened drops the fetch and posts an
                                // error toast; the progress dialog stays up until the user cancels
                                // it.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorToast(this));
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after restoring a finished fetch, the
                    // progress dialog is swapped for the info dialog built from the saved fields.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                showDialog(DIALOG_TRACK_INFO_ID);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Brings the cache states of the playlist items in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; every check and update goes through it.
         */
        Radio242706 owner;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Reports no change when either the playlist or the cache service is missing.
            if (!(owner.playlist == null || owner.audioCacheService == null)) {
                boolean changed = false;
                boolean storageMounted = NetworkState.isStorageMounted();
                boolean networkAvailable = NetworkState.isAvailable();
                // Without the player only the downloaded and pinned flags are reconciled. An
                // unpinned DOWNLOADED entry is pinned if its file exists on mounted storage and
                // reset to NONE if not, and a pinned entry whose file is gone is unpinned.
                if (owner.audioService == null) {

                    int size = owner.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isAvailable(uri)) {

                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (!cacheItem.pinned) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasCachedFile =
                                                storageMounted &&
                                                        owner.audioCacheService != null &&
                                                        cacheItem.fileName != null &&
                                                        cacheItem.fileName.length() > 0 &&
                                                        new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (hasCachedFile) {
                                            owner.audioCacheService.setPinned(uri, true);
                                        } else {
                                            owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                } else {

                                    boolean hasCachedFile =
                                            storageMounted &&
                                                    owner.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!hasCachedFile) {
                                        owner.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Playlist servicePlaylist = owner.audioService.getPlaylist();
                    boolean serviceMatch = owner.playlist.isSamePlaylist(servicePlaylist);
                    AudioItem currentItem;
                    if (!serviceMatch) {
                        // An empty item matches no row, so every playing or streaming mark on a
                        // foreign playlist is turned to STOPPED.
                        currentItem = AudioItem.empty();
                    } else {
                        currentItem = owner.audioService.getCurrentItem();
                    }
                    int size = owner.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean equalItems = item.isSameAs(currentItem);
                            boolean downloaded = false;
                            if (owner.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (!cacheItem.pinned) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        downloaded = storageMounted &&
                                                owner.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (downloaded) {
                                            owner.audioCacheService.setPinned(uri, true);
                                        } else {
                                            owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                } else {
                                    downloaded =
                                            storageMounted &&
                                                    owner.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!downloaded) {
                                        owner.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                // The state is read from the cache item fetched before the pin
                                // updates above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads restart only while the network is available, and
                                // never for live streams.
                                if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Restart queued downloads.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!serviceMatch || !equalItems) {
                                        owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The row the service is on gets STREAMING or PLAYING while playing,
                            // or PAUSED. A stopped service leaves the row's status as it is and
                            // skips to the next row.
                            if (serviceMatch && equalItems) {
                                CacheItem.CacheState cacheState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                owner.audioCacheService.updateStatus(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                // The result tells onPostExecute whether the rows need redrawing.
                return new Boolean(changed);
            }
            return new Boolean(false);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled sync leaves the rows alone, even if it changed entries before it
            // stopped.
            if (!isCancelled() && changed && owner.audioList != null) {
                RecyclerView.Adapter adapter = owner.audioList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    } /* CacheSyncTask */
}
