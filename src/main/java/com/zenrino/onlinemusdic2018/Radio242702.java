/*
 * Shows a fixed radio playlist in a list with play, pause and stop controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks downloads. The playlist
 * comes straight from resource arrays or, when those arrays need expanding, from
 * Radio242702_PlaylistManager. That manager loads, expands and saves a JSON copy and answers with
 * local broadcasts, which PlaylistManagerReceiver turns into the new playlist. onStart binds both
 * services and registers four receivers, and onStop releases them all, so service fields and
 * cached views may be null outside that window. Context menus, the options menu and permission
 * callbacks share pendingRingtoneType, pendingTrackIndex and pendingItem to carry one request
 * across dialogs, settings screens and background lookups.
 */
package com.zenrino.onlinemusdic2018;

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
 * Acts as its own button, row-click and row-context-menu listener, so the adapter created in
 * refreshPlaylistView and the control buttons all call back into this instance. Most fields are
 * touched on the main thread; CacheSyncTask is the part that reads playlist, audioService and
 * cacheService from a background thread.
 */
public class Radio242702 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One helper shared by every instance of this screen; in the code shown it is used only by
     * isParentReachable.
     */
    private static AndromoActivity.AppHelper activityHelper = new AndromoActivity.AppHelper();
    /**
     * -1 means not yet resolved; onCreate resolves it once through DefaultTitleProvider, and the
     * share actions use that title when no track text can be built.
     */
    int defaultTitleId = -1;
    private LocalBroadcastManager broadcastManager;
    private BlinkTimer blinkHelper;
    /**
     * True from the moment bindService is called until onStop, so that onStart and playTrack do
     * not bind a second time while a connection is still in flight. onStop unbinds when either
     * this or serviceBound is set.
     */
    private boolean serviceBinding;
    /**
     * Set when the framework asks for a retained non-configuration instance and cleared again in
     * onPause.
     */
    private boolean configRetained;
    private AudioService audioService;
    /**
     * On connect, this takes the AudioService from the binder, marks it bound, refreshes the
     * progress UI and then reconciles playlists. If the service holds no tracks, it gets this
     * screen's playlist. If it already holds the same playlist, this screen adopts the service's
     * instance so that both share the current index and state. Any pending auto-play is started
     * last, after the service has the right playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the binder is a ServiceBinder; the reference it holds may yield
            // null, which is why the checks below test audioService before using it.
            Radio242702.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Radio242702.this.serviceBound = true;
            Radio242702.this.updateProgressUi();
            // The time text blinks while the service is paused on this playlist, for example after
            // the screen is stopped and started again during a pause.
            if(Radio242702.this.audioService != null && Radio242702.this.isCurrentPlaylistPlaying() && Radio242702.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                Radio242702.this.startBlinking();
            }

            if(Radio242702.this.playlist != null && Radio242702.this.audioService != null) {
                Playlist servicePlaylist = Radio242702.this.audioService.getPlaylist();
                // Example: the service was just created and reports size 0, so this screen's
                // playlist is installed, the player type is set to 3 and caching is turned off.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio242702.this.audioService.setPlaylist(Radio242702.this.playlist);
                    Radio242702.this.audioService.playerType = 3;
                    Radio242702.this.audioService.setCacheEnabled(false);
                } else if(Radio242702.this.playlist.isSamePlaylist(servicePlaylist)) {
                    // From here on, track changes made by the service show up in this screen's
                    // playlist without any copying, and the adapter is pointed at the same object.
                    Radio242702.this.playlist = servicePlaylist;
                    Radio242702.this.audioService.playerType = 3;
                    Radio242702.this.audioService.setCacheEnabled(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)Radio242702.this.trackList.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit index from the AutoPlayTrack extra wins over autoPlayPending, which
                // starts track 0. Both are cleared at once so that a later reconnect does not
                // replay. When the playlist is still null, nothing happens here and
                // refreshPlaylistView performs the auto-play once the playlist arrives.
                if(Radio242702.this.autoPlayTrack >= 0) {
                    Radio242702.this.playTrack(Radio242702.this.autoPlayTrack);
                    Radio242702.this.autoPlayTrack = -1;
                    Radio242702.this.autoPlayPending = false;
                } else if(Radio242702.this.autoPlayPending) {
                    Radio242702.this.playTrack(0);
                    Radio242702.this.autoPlayPending = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps the last reference until onDestroy
            // nulls it.
            Radio242702.this.serviceBound = false;
        }
    };
    /**
     * On connect, this stores the cache service, points it at its data file, asks it to load this
     * screen's cache file and then starts a sync of row cache states. The sync is started only
     * after the load request has been made.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio242702.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Radio242702.this.cacheBound = true;
            Radio242702.this.cacheService.selectFile("audio_cache.dat");
            Radio242702.this.cacheService.requestLoad("Radio242702_cache.dat");
            Radio242702.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // On disconnect the bound flag drops, so onStop does not unbind again, and cacheHelper
            // is released.
            Radio242702.this.cacheBound = false;
            Radio242702.this.cacheHelper = null;
        }
    };
    /**
     * Reused by showToast, so a new message replaces the text of the toast on screen instead of
     * queuing another toast.
     */
    private Toast toast;
    /**
     * Both colours start at the same constant and are replaced by applyToolbarTheme once onCreate
     * or the toolbar swatch callback runs.
     */
    private int themeColor;
    private int tintColor;
    private boolean serviceBound;
    private Radio242702.AudioServiceReceiver audioReceiver;
    private Radio242702.SetRingtoneReceiver ringtoneReceiver;
    private Radio242702.AudioCacheServiceReceiver cacheReceiver;
    private Radio242702.PlaylistManagerReceiver playlistReceiver;
    /**
     * These four flags gate both the context menu entries and their handlers. Only shareAllowed is
     * set to true in the constructor, and the others are never set elsewhere in this class, so
     * rows offer share and track info but not ringtone, notification or alarm.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * While true, onCreateOptionsMenu pins the share item to the toolbar; when false, the item is
     * removed.
     */
    private boolean showShareAction;
    private Playlist playlist;
    /**
     * When true and no explicit autoPlayTrack is set, track 0 is started once both the service and
     * the playlist are available.
     */
    private boolean autoPlayPending;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Flipped on every blink tick; the next tick shows the time text when it is true and hides it
     * when it is false.
     */
    private boolean blinkVisible;
    private TextView timeCurrentView;
    private MenuItem refreshItem;
    /**
     * Decides whether the options menu keeps its refresh item; it follows playlistExpandable and
     * is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Holds the requested sound type (1 ringtone, 2 notification, 3 alarm) while permission
     * dialogs or the settings screen are up; -1 means no request is pending. The same 1 to 3
     * values double as permission request codes.
     */
    private int pendingRingtoneType;
    private AudioCacheService cacheService;
    private CacheHelper cacheHelper;
    private boolean cacheBound;
    /**
     * At most one sync runs at a time; startCacheSync cancels the previous task, and onStop
     * cancels and drops the current one.
     */
    private Radio242702.CacheSyncTask cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Mirrors the text last written to the title view, even when that view is missing, and is
     * saved and restored so the title survives recreation.
     */
    private String statusText;
    private PlayerType playerType;
    /**
     * Created by onCreateDialog for dialog 2 and then reused by onPrepareDialog and
     * onSaveInstanceState to reach its fields and its scroll view.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is on screen; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info text, saved on rotation and reapplied after the
     * description is laid out; showTrackInfo resets it to 0 for a new dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is parcelled into the saved state so a lookup can
     * restart after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, if any; cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    MetadataTask infoTask;
    /**
     * A uri equal to this string makes hasNewHtml return false, so no remote lookup is made for
     * it. The field is volatile so that writes from another thread are seen here.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays say the playlist must be expanded by the playlist manager. It
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private int pendingTrackIndex;
    private int toolbarColor;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu applies it once the item is found.
     */
    private boolean progressPending;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; track info
     * results are posted here so that dialog work runs there.
     */
    private final Handler handler;
    private int displayRotation;
    private static boolean enabled = true;
    private int autoPlayTrack;
    /**
     * Rebuilt in the constructor; it reposts itself every 1000 ms only while the service reports
     * playing, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater;

    /**
     * Sets the starting values that the lifecycle code relies on: nothing bound, no pending
     * ringtone request (-1), no auto-play index (-1), a stream player type and only sharing
     * allowed.
     */
    public Radio242702() {
        this.blinkHelper = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if(Radio242702.this.timeCurrentView != null) {
                    // The first tick hides the text because blinkVisible starts false, the next
                    // one shows it, and so on, until stopBlinking forces it visible.
                    Radio242702.this.timeCurrentView.setVisibility(Radio242702.this.blinkVisible?TextView.VISIBLE:TextView.INVISIBLE);
                    Radio242702.this.blinkVisible = !Radio242702.this.blinkVisible;
                }

            }
        });
        this.toast = null;
        this.themeColor = -536870913;
        this.tintColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
        this.cacheBound = false;
        this.playerType = PlayerType.STREAM;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Radio242702.this.audioService != null) {
                    if(Radio242702.this.seekBar != null) {
                        int seekPosition = Radio242702.this.audioService.getPosition();
                        // A position of -1 means the service has no position, and the time shows
                        // 0:00 instead of a formatted value.
                        if(seekPosition != -1) {
                            Radio242702.this.seekBar.setProgress(seekPosition);
                            Radio242702.this.setTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            Radio242702.this.seekBar.setProgress(seekPosition);
                            Radio242702.this.setTimeText("0:00");
                        }

                        // The updater is rescheduled on the seek bar's own queue while playing;
                        // once the service stops playing, no new post is made.
                        if(Radio242702.this.audioService.isPlaying()) {
                            Radio242702.this.seekBar.postDelayed(Radio242702.this.progressUpdater, 1000L);
                        }
                    } else {
                        // Without a seek bar, only the time text is updated, and the next tick is
                        // posted through the time view, which setTimeText has just looked up.
                        int position = Radio242702.this.audioService.getPosition();
                        if(position != -1) {
                            Radio242702.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio242702.this.setTimeText("0:00");
                        }

                        if(Radio242702.this.audioService.isPlaying()) {
                            Radio242702.this.timeCurrentView.postDelayed(Radio242702.this.progressUpdater, 1000L);
                        }
                    }
                }

            }
        };
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio242702_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared helper with the "material"
        // key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen candidates come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The steps run in this order: inflate the controls, wire the buttons and list, restore saved
     * fields, read the auto-play extra, and then either build, load or wait for the playlist. The
     * receivers that deliver a loaded playlist are registered only in onStart, which runs after
     * this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio242702_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated layout keep its own root id.
            viewStub.setInflatedId(View.NO_ID);
            // If the stub produces no view, it is hidden so that no empty space is left for the
            // controls.
            View controls = viewStub.inflate();
            if(controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not yet cached, and each is wired only if found, so
        // a layout without one of them still works.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The list is expected in the content layout; its adapter is created later by
        // refreshPlaylistView.
        this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        if(this.defaultTitleId == -1) {
            this.defaultTitleId = DefaultTitleProvider.getDefaultTitleId(this);
        }

        boolean hasTrackInfo;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key names here must match those written in onSaveInstanceState; a mismatch would
            // silently restore null or false.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored screen that was showing info, or still fetching it, counts as having
            // track info; this forces a fresh playlist load below.
            hasTrackInfo = this.showingTrackInfo || this.pendingItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitleText also caches the title view.
            if(this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasTrackInfo = false;
        }

        Intent startIntent = this.getIntent();
        // The extra is read only on a fresh start; after recreation, savedInstanceState is
        // non-null, so a rotation does not start the track again.
        if(startIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is off on every create; only an explicit AutoPlayTrack index can
        // start playback.
        this.autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved JSON, and a
        // plain one is built here from the resource arrays. When the manager is already busy, the
        // screen waits for its broadcast and only shows the spinner if an expansion is running.
        if(!Radio242702_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio242702_track_types, R.array.Radio242702_track_files);
            long maxAgeMillis;
            if(this.playlistExpandable) {
                this.refreshNeeded = true;
                // Example: a fresh start with no info dialog passes 86400000 ms, one day, as the
                // maximum age of the saved copy; a restored screen that was showing track info
                // passes 0.
                if(!this.showingTrackInfo && !hasTrackInfo) {
                    maxAgeMillis = 86400000L;
                } else {
                    maxAgeMillis = 0L;
                }

                this.loadPlaylist(maxAgeMillis);
            } else {
                // The same folder, automatic type, repeat OFF and class-name id are used by
                // expandPlaylist, so both paths describe the same playlist identity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio242702/radio_playlist_827017_266856_242702";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio242702_track_files, R.array.Radio242702_track_titles, R.array.Radio242702_track_descriptions, R.array.Radio242702_track_types);
                tracks.type = Playlist.PlaylistType.AUTOMATIC;
                // The playback mode comes from preferences, falling back to the existing playlist,
                // the service or sequential.
                tracks.playbackMode = this.getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshPlaylistView();
            }
        } else {
            if(savedInstanceState == null) {
                // Only on a fresh start; after recreation, playlistExpandable and refreshNeeded
                // were restored from the saved state.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio242702_track_types, R.array.Radio242702_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if(Radio242702_PlaylistManager.isExpanding(this)) {
                this.updateRefreshProgress();
            }
        }

        // The volume keys change music volume while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is the window service name; the rotation is read only when a default display
        // exists.
        WindowManager wm = (WindowManager)this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme derive the colour from the toolbar theme attribute.
        this.applyToolbarTheme(-1);
    }

    /**
     * Reads the player type preference, binds the audio service with a START intent and player
     * type 3, binds the cache service, and registers the four local receivers. Each step is
     * skipped when it is already done, and onStop undoes each of them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so that a bind still waiting for onServiceConnected is not
        // repeated.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.zenrino.onlinemusdic2018.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not already running.
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so registration stays one to one.
        if(this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.zenrino.onlinemusdic2018.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.zenrino.onlinemusdic2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.zenrino.onlinemusdic2018.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.zenrino.onlinemusdic2018.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.zenrino.onlinemusdic2018.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new Radio242702.AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.zenrino.onlinemusdic2018.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zenrino.onlinemusdic2018.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Radio242702.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if(this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.zenrino.onlinemusdic2018.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.zenrino.onlinemusdic2018.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.zenrino.onlinemusdic2018.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new Radio242702.AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }

        if(this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.zenrino.onlinemusdic2018.Radio242702.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zenrino.onlinemusdic2018.Radio242702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zenrino.onlinemusdic2018.Radio242702.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zenrino.onlinemusdic2018.Radio242702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zenrino.onlinemusdic2018.Radio242702.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Radio242702.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // Refreshes the controls at once in case the service was already connected from an earlier
        // start.
        this.updateProgressUi();
    }

    /**
     * Releases in this order: blink, playlist save, cache sync, both service bindings, the four
     * receivers, the cached views and the spinner. The title view and seek bar are dropped so they
     * are found again in the next visible cycle.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A paused track blinks again once the service reconnects.
        this.blinkHelper.stop();
        // The save is skipped while the manager is saving or expanding; an expansion started by
        // expandPlaylist already saves its own result.
        if(this.playlistExpandable && !Radio242702_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in flight, so a connection requested in onStart is
        // always released.
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * Runs only for expandable playlists, after refreshing the ad. If the manager last expanded,
     * the playlist is expanded again; if it last saved, it is reloaded with a one-day maximum age.
     * Other statuses leave it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio242702_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll, the player state and the current index on every pause, so
        // refreshPlaylistView can restore the scroll position on the next create.
        this.savePlaybackState();
        this.configRetained = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before delegating; onPause clears it again.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the same keys that onCreate reads. The info scroll offset is captured only while the
     * dialog and its scroll view exist; otherwise the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollview != null) {
                this.trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Each menu entry encodes its action in the group id and the track position in the item id,
     * and onContextItemSelected decodes both. Track info (group 6) is added only for a non-null
     * item; the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if(track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneAllowed && this.hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Item id -1 and unknown groups go to the base class. A known group whose condition fails
     * breaks out of the switch and still returns true, so the item counts as handled. Example:
     * group 1 with ringtoneAllowed false returns true without doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if(trackIndex == -1) {
            return super.onContextItemSelected(item);
        } else {
            int groupId = item.getGroupId();
            String eventName;
            String actionName;
            switch(groupId) {
                case 1:
                    if(this.ringtoneAllowed) {
                        // Write-settings access is checked first. If it is missing, the system
                        // settings screen is opened and onActivityResult resumes the request; the
                        // storage permission is checked afterwards inside
                        // setRingtoneWithPermission.
                        if(this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, trackIndex);
                        } else {
                            this.requestWriteSettings(1, trackIndex);
                        }

                        return true;
                    }
                    break;
                case 2:
                    if(this.notificationAllowed) {
                        if(this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, trackIndex);
                        } else {
                            this.requestWriteSettings(2, trackIndex);
                        }

                        return true;
                    }
                    break;
                case 3:
                    if(this.alarmAllowed) {
                        if(this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, trackIndex);
                        } else {
                            this.requestWriteSettings(3, trackIndex);
                        }

                        return true;
                    }
                    break;
                case 4:
                    if(this.shareAllowed) {
                        Intent shareIntent = null;
                        if(this.playlist != null) {
                            AudioItem track = this.playlist.getItem(trackIndex);
                            if(track != null) {
                                // The share text comes from nowPlayingText; when that is empty,
                                // the listening-to text built from the default title is used
                                // instead.
                                String shareText = this.nowPlayingText(track);
                                if(shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, new Object[]{DefaultTitleProvider.getTitle(this, this.defaultTitleId)});
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // Only a built intent is started; on a missing item or playlist the toast
                        // was shown and the switch falls through to return true.
                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        if(track != null) {
                            track.type.isLiveStream();
                            // Storing the item and showing dialog 3 starts the lookup, because
                            // onPrepareDialog for that dialog launches the background task.
                            this.pendingItem = track;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        // Download-and-play applies only to downloadable items that are not live
                        // streams.
                        if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            PendingIntent loadPendingIntent = null;
                            // Two separate request codes from IdGenerator keep the play and load
                            // pending intents distinct; PendingIntent matches existing intents by
                            // request code and intent, so sharing one code could reuse the other's
                            // intent.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("com.zenrino.onlinemusdic2018.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.zenrino.onlinemusdic2018.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYER_TYPE", 3);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYLIST_MANAGER_PREFIX", Radio242702_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.zenrino.onlinemusdic2018.extra.TITLE", title);
                            }

                            // The load intent travels inside the play intent, so the player can
                            // reload the saved JSON playlist when it starts from the download.
                            Intent loadIntent = Radio242702_PlaylistManager.createLoadIntent(this, "Radio242702_playlist.json");
                            loadPendingIntent =
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(playPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // With a bound cache service, the download is asked for directly;
                            // otherwise an AUTOPLAY DOWNLOAD intent starts the service with the
                            // same pending play intent.
                            if(this.cacheService != null) {
                                this.cacheService.download(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.zenrino.onlinemusdic2018.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.zenrino.onlinemusdic2018.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.zenrino.onlinemusdic2018.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(cacheIntent);
                            }

                            eventName = getEventName();
                            actionName = this.getActivityTitleForAnalytics();

                            return true;
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        // Queues a download with no playback, under the same downloadable and
                        // not-live rules.
                        if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.queueDownload(track.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.zenrino.onlinemusdic2018.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.zenrino.onlinemusdic2018.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }

                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancelling works only through a bound cache service; without one the switch
                    // breaks and the item still counts as handled.
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        if(track != null) {
                            this.cacheService.cancelDownload(track.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the chosen row through playTrack.
                    this.playTrack(trackIndex);
                    eventName = getEventName();
                    actionName = this.getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause applies only when the row is the service's current track in this same
                    // playlist; other rows fall through to return true.
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setCacheEnabled(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass());
                        this.startService(pauseIntent);
                        return true;
                    }
                    break;
                case 17:
                    // Stop has the same guard as pause: it is sent only for the current track of
                    // this playlist in the service.
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setCacheEnabled(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass());
                        this.startService(stopIntent);
                        return true;
                    }
                    break;
                case 18:
                    // Rewinds saved progress to 0. For the service's current track the player is
                    // reset as well; for any other row only the cache service's progress is
                    // cleared. The rows are redrawn so the change shows at once.
                    if(this.audioService != null && this.playlist != null) {
                        boolean updated = false;
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.playerType = 3;
                            this.audioService.setCacheEnabled(false);
                            this.audioService.resetPlayback();
                            if(this.cacheService != null) {
                                this.cacheService.updateProgress(this.playlist.getTrackUri(trackIndex), 0);
                            }

                            updated = true;
                        } else if(this.cacheService != null) {
                            this.cacheService.updateProgress(this.playlist.getTrackUri(trackIndex), 0);
                            updated = true;
                        }

                        if(updated) {
                            RecyclerView.Adapter adapter = this.trackList.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file through the bound service, or with a DELETE intent
                    // when the service is not bound.
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        if(track != null) {
                            if(this.cacheService != null) {
                                this.cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.zenrino.onlinemusdic2018.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI", track.uri);
                                this.startService(cacheIntent);
                            }

                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int statusBarColor) {
        // -1 means there is no title colour; otherwise the controls bar takes that colour as its
        // background before the icons are tinted.
        if(titleTextColor != -1) {
            this.toolbarColor = titleTextColor;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(statusBarColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The share item is pinned to the toolbar while showShareAction is true. The refresh item is
     * kept only when refreshNeeded is true, and a spinner requested earlier is applied to it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.progressPending) {
                this.updateRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and a false flag through its own overload, not the
        // standard one.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled cases set retval and return true; the shuffle cases leave retval false, so those
     * items also reach the base class after the mode is changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;
        Playlist.RepeatMode mode;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                // The current-track item always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retval = true;
                break;
            case R.id.refresh:
                // The scroll and state are saved before the expansion replaces the playlist.
                this.savePlaybackState();
                this.expandPlaylist();
                String eventName = getEventName();
                String actionName = this.getActivityTitleForAnalytics();
                retval = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(mode, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(mode, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(mode, null);
                    retval = true;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.PlaybackMode mode1 = Playlist.PlaybackMode.SEQUENTIAL;
                this.setPlaylistMode(mode1, null);
                break;
            case R.id.shuffle_mode_on:
                mode1 = Playlist.PlaybackMode.SHUFFLE;
                this.setPlaylistMode(mode1, null);
                break;
            case R.id.share:
                String shareText = "";
                String title;
                // The service's text is preferred, unless it is the no-track text. Example:
                // now-playing "Song" with item uri U gives the listening-to text for "Song"
                // followed by a space and U.
                if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                    title = this.audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{title});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasUrl()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.nowPlayingText(this.playlist.getCurrentItem());
                }

                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{DefaultTitleProvider.getTitle(this, this.defaultTitleId)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                retval = true;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    this.startService(stopIntent);
                }

                retval = true;
        }

        if(!retval) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the collected track info and dialog 3 is the wait spinner shown during a
        // lookup; any other id goes to the base class.
        switch(id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio242702.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        Radio242702.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup, forgets the item and removes the dialog, so
                        // the next showDialog(3) builds it and prepares it again.
                        if(Radio242702.this.infoTask != null) {
                            Radio242702.this.infoTask.cancel(true);
                            Radio242702.this.infoTask = null;
                            Radio242702.this.pendingItem = null;
                            Radio242702.this.removeDialog(3);
                        }

                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View v;
        // For dialog 3 this starts a background lookup, and for dialog 2 it copies the stored
        // strings into the view; other ids only get the base preparation.
        if(id != 2) {
            if(id == 3) {
                // Dialog 3 starts a lookup each time it is prepared. With no pending item, it is
                // dismissed with the error toast.
                final AudioItem item = this.pendingItem;
                if(item != null) {
                    // For live streams, a remote metadata request is made only when the uri
                    // differs from lastBadHtml; otherwise the info is shown at once with empty
                    // stream info.
                    if(item.type.isLiveStream()) {
                        if(this.hasNewHtml(item.uri)) {
                            this.pendingItem = item;
                            RemoteMetadataTask task = new RemoteMetadataTask(new RemoteMetadataListener(this, item));
                            this.infoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }

                        this.showTrackInfo(item, StreamInfo.empty());
                        return;
                    }

                    this.pendingItem = item;
                    // Receives tags read from a local or asset file
                    TrackInfoCallback listener = new TrackInfoCallbackImpl(this, item);
                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.infoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Assets sit under the playlist's folder when one is set. For
                            // example, folder "audio" and uri "a.mp3" give "audio/a.mp3". A null
                            // or empty folder uses the uri as it is.
                            String pathname = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(pathname)});
                            return;
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared and a
                            // runnable is posted to show what is known about the item.
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if(this.handler != null) {
                                this.handler.post(new TrackInfoLoadRunnable(this, item));
                            }
                            return;
                        }
                    }

                    FileMetadataTask fileTask = new FileMetadataTask(listener);
                    this.infoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                    return;
                }

                // Reached only with no pending item; the posted runnable handles the error
                // display.
                if(this.handler != null) {
                    this.handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        } else if(this.showingTrackInfo && this.trackInfoView != null) {
            // Each section below follows one rule: the heading, the divider line and the text are
            // shown when the string is non-empty, and all three are hidden otherwise. The title is
            // the exception and falls back to the no-title text.
            textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(textView != null) {
                textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
            }

            v = this.trackInfoView.findViewById(R.id.artist_heading);
            View sv = this.trackInfoView.findViewById(R.id.artist_line);
            TextView view = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if(v != null) {
                    v.setVisibility(View.VISIBLE);
                }

                if(sv != null) {
                    sv.setVisibility(View.VISIBLE);
                }

                if(view != null) {
                    view.setText(this.trackInfoArtist);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if(v != null) {
                    v.setVisibility(View.GONE);
                }

                if(sv != null) {
                    sv.setVisibility(View.GONE);
                }

                if(view != null) {
                    view.setVisibility(View.GONE);
                }
            }

            v = this.trackInfoView.findViewById(R.id.album_heading);
            sv = this.trackInfoView.findViewById(R.id.album_line);
            view = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if(v != null) {
                    v.setVisibility(View.VISIBLE);
                }

                if(sv != null) {
                    sv.setVisibility(View.VISIBLE);
                }

                if(view != null) {
                    view.setText(this.trackInfoAlbum);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if(v != null) {
                    v.setVisibility(View.GONE);
                }

                if(sv != null) {
                    sv.setVisibility(View.GONE);
                }

                if(view != null) {
                    view.setVisibility(View.GONE);
                }
            }

            v = this.trackInfoView.findViewById(R.id.year_heading);
            sv = this.trackInfoView.findViewById(R.id.year_line);
            view = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if(v != null) {
                    v.setVisibility(View.VISIBLE);
                }

                if(sv != null) {
                    sv.setVisibility(View.VISIBLE);
                }

                if(view != null) {
                    view.setText(this.trackInfoYear);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if(v != null) {
                    v.setVisibility(View.GONE);
                }

                if(sv != null) {
                    sv.setVisibility(View.GONE);
                }

                if(view != null) {
                    view.setVisibility(View.GONE);
                }
            }

            v = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            sv = this.trackInfoView.findViewById(R.id.shoutcast_line);
            view = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if(v != null) {
                    v.setVisibility(View.VISIBLE);
                }

                if(sv != null) {
                    sv.setVisibility(View.VISIBLE);
                }

                if(view != null) {
                    view.setText(this.trackInfoShoutcast);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if(v != null) {
                    v.setVisibility(View.GONE);
                }

                if(sv != null) {
                    sv.setVisibility(View.GONE);
                }

                if(view != null) {
                    view.setVisibility(View.GONE);
                }
            }

            v = this.trackInfoView.findViewById(R.id.description_heading);
            sv = this.trackInfoView.findViewById(R.id.description_line);
            view = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if(v != null) {
                    v.setVisibility(View.VISIBLE);
                }

                if(sv != null) {
                    sv.setVisibility(View.VISIBLE);
                }

                if(view != null) {
                    view.setText(this.trackInfoDescription);
                    view.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        // Posted so it runs after the new description is laid out; it reapplies
                        // the saved offset, which is 0 for a freshly opened dialog.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio242702.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(v != null) {
                    v.setVisibility(View.GONE);
                }

                if(sv != null) {
                    sv.setVisibility(View.GONE);
                }

                if(view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Play hands the playlist to the service and sends PLAY with the current index, or 0 without a
     * playlist. Prev and next go to the service when it holds this playlist and otherwise only
     * move the local cursor. The shuffle and repeat indicators toggle and cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            String actionName;
            String eventName;
            Intent intent;
            int id1 = view.getId();
            if(id1 == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent1 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent1.putExtra("com.zenrino.onlinemusdic2018.extra.TRACK_INDEX", trackIndex);
                    intent1.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYER_TYPE", 3);
                    this.startService(intent1);
                    eventName = getEventName();
                    actionName = this.getActivityTitleForAnalytics();
                }
            } else if(id1 == R.id.pause) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

            } else if(id1 == R.id.stop) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

            } else if(id1 == R.id.prev) {
                // This test is also true when the service is paused or stopped on this playlist,
                // so prev and next go to the service in those states too.
                if(this.isCurrentPlaylistPlaying()) {
                    Intent intent1 = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent1);
                    return;
                }

                // Without service control, only the local current index moves, and the rows are
                // redrawn to show it.
                if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if(id1 == R.id.next) {
                if(this.isCurrentPlaylistPlaying()) {
                    Intent intent1 = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent1);
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.TrackAdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if(id1 == R.id.indicator_shuffle) {
                if(this.getPlaylistMode() == Playlist.PlaybackMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.PlaybackMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.PlaybackMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }

            } else {
                if(id1 == R.id.indicator_repeat) {
                    // The stored name is read back with valueOf and defaults to OFF; each tap
                    // moves to the next mode: OFF, then one track, then all tracks, then OFF.
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                            this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                    switch(repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }

                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if(position >= 0) {
            this.playTrack(position);
            String eventName = getEventName();
            String actionName = this.getActivityTitleForAnalytics();
        }
    }

    /**
     * The request is stored first so the permission callbacks can finish it. Without the storage
     * permission, a rationale dialog or a direct request follows, using ringtoneType as the
     * request code. With the permission, the type (1, 2 or 3) is mapped to the matching
     * RingtoneManager type and the pending request is cleared.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // Only the positive button goes on to the permission request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio242702.this.pendingRingtoneType = -1;
                                Radio242702.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored type, so
                                // onRequestPermissionsResult can tell which sound to set.
                                ActivityCompat.requestPermissions(Radio242702.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio242702.this.pendingRingtoneType);
                                break;
                            default:
                                Radio242702.this.pendingRingtoneType = -1;
                                Radio242702.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio242702.this.pendingRingtoneType = -1;
                        Radio242702.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            switch(ringtoneType) {
                case 1:
                    this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings check, so it is treated as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    /**
     * Stores the request and asks through a dialog. The positive button opens the system
     * write-settings page for this package with request code 50, and onActivityResult picks the
     * request up from there; the negative button, any other button and cancel all clear it.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio242702.this.pendingRingtoneType = -1;
                        Radio242702.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zenrino.onlinemusdic2018"));
                        Radio242702.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio242702.this.pendingRingtoneType = -1;
                        Radio242702.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio242702.this.pendingRingtoneType = -1;
                Radio242702.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which value;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the user returns from the settings page with access granted, the stored request is
        // retried, which moves on to the storage permission check. If access is still missing, the
        // request is dropped.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound types used as request codes, and only the first grant result
        // is checked. The pending request is cleared afterwards on every path, including denial
        // and unrelated codes.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams are refused. The
     * ringtone type also needs a phone radio, while notification and alarm sounds do not. The work
     * itself is passed to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if(!"mounted".equals(externalStorageState)) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if(this.playlist != null) {
            AudioItem item = null;
            if(this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }

            if(item != null) {
                if(item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if(this.hasCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zenrino.onlinemusdic2018.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zenrino.onlinemusdic2018.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.zenrino.onlinemusdic2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    private String ringtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types used in this class are mapped; any other value
        // throws.
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; otherwise the single cached toast is updated and
        // shown again.
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Stores a base playlist with the same folder, id and modes in the manager without adding
     * tracks here, then starts the EXPAND action. That action carries the resource ids of the four
     * track arrays, the JSON file name and a request to save afterwards. The result comes back as
     * a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.zenrino.onlinemusdic2018.Radio242702.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
                Radio242702_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio242702/radio_playlist_827017_266856_242702";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.playbackMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio242702_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio242702_track_files);
        expandIntent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio242702_track_titles);
        expandIntent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio242702_track_descriptions);
        expandIntent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio242702_track_types);
        expandIntent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILENAME",
                "Radio242702_playlist.json");
        expandIntent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(expandIntent);
        this.updateRefreshProgress();
    }

    private void refreshPlaylistView() {
        // The method has no effect until onCreate has found the list.
        if(this.trackList == null) {
            return;
        }

        // The adapter is created once and later only given the new playlist, so scroll position
        // and listeners stay in place.
        if(this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio242702));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.startCacheSync();
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            // The saved "listIndex" written by savePlaybackState is restored; 0 when absent.
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if(this.playlist != null && this.audioService != null) {
            // Auto-play needs both the playlist and the service. Because && binds tighter than ||,
            // it starts only when the service is stopped, or is paused on another playlist.
            // Example: the service is paused on this same playlist, so nothing plays, but the
            // index is still cleared.
            if(this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // With no explicit index and nothing pending, the method returns here and leaves
                // autoPlayPending as it is.
                if(!this.autoPlayPending) {
                    return;
                }

                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    private void updateRefreshProgress() {
        // Without the menu item yet, the request is remembered in progressPending and applied by
        // onCreateOptionsMenu.
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }

    }

    private void stopRefreshProgress() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        // The pending flag is cleared even when no item exists, so a later menu creation does not
        // show a stale spinner.
        this.progressPending = false;
    }

    /**
     * Asks the manager to load the saved JSON no older than maxAgeMillis; the answer arrives as
     * PLAYLIST_LOADED or as PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.zenrino.onlinemusdic2018.Radio242702.PlaylistManager.action.LOAD", null, this,
                Radio242702_PlaylistManager.class);
        loadIntent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILENAME",
                "Radio242702_playlist.json");
        loadIntent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.zenrino.onlinemusdic2018.Radio242702.PlaylistManager.action.SAVE", null, this,
                Radio242702_PlaylistManager.class);
        saveIntent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILENAME",
                "Radio242702_playlist.json");
        // The intent carries only the file name, so the playlist to save is handed over through
        // the manager's current playlist before the service starts.
        Radio242702_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    private SharedPreferences getPrefs() {
        // This named preference file holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
        // activity's own preferences, where the scroll and track state are kept.
        return this.getSharedPreferences("com.zenrino.onlinemusdic2018.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved mode name wins; otherwise the playlist's mode, then the service's mode, then
     * sequential is used. An unknown saved name makes valueOf throw.
     */
    private Playlist.PlaybackMode getPlaylistMode() {
        String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlaybackMode mode = savedMode != null ? Playlist.PlaybackMode.valueOf(savedMode) : null;
        if(mode == null) {
            if(this.playlist != null) {
                return this.playlist.playbackMode;
            }

            if(this.audioService != null) {
                return this.audioService.getPlaybackMode();
            }
            mode = Playlist.PlaybackMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * The mode is set on both this playlist and the service's, which may be the same object, and
     * is written with commit so it is on disk before the toast appears.
     */
    private void setPlaylistMode(Playlist.PlaybackMode mode, String toastText) {
        if(this.playlist != null) {
            this.playlist.playbackMode = mode;
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.playbackMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Same pattern as setPlaylistMode, but the service is updated through its own setRepeatMode
     * and not by writing its playlist directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * With -1, the colour is the primary text colour of the toolbar theme attribute; if that
     * attribute is missing, the previous colour stays. tintColor is derived from themeColor as the
     * theme's secondary text colour. The play, pause and stop icons and both texts take
     * themeColor.
     */
    private void applyToolbarTheme(int statusBarColor) {
        if(statusBarColor == -1) {
            int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if(themeRes != 0) {
                statusBarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeRes));
                this.themeColor = statusBarColor;
            }
        } else {
            this.themeColor = statusBarColor;
        }

        this.tintColor = this.themeColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
        }

        ImageView view = (ImageView)this.findViewById(R.id.play);
        if(view != null) {
            view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)this.findViewById(R.id.pause);
        if(view != null) {
            view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.themeColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.themeColor);
        }

        view = (ImageView)this.findViewById(R.id.stop);
        if(view != null) {
            view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    private void setTrackTitleText(String text) {
        // The text is stored even when the view is missing, so it can be saved and shown later.
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    private void setTimeText(String text) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }

    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing and while the service holds this playlist;
        // otherwise play shows. Example: another screen's playlist is playing, so this screen
        // still shows play.
        boolean playUi = playing && this.isCurrentPlaylistPlaying();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playUi) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playUi) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void updateProgressUi() {
        // Nothing is updated unless the service holds this playlist. The title is written only
        // when the title view is not yet cached; playTrack and onStop drop that cache, so the next
        // call writes the new title. The 1000 ms updater starts only while playing.
        if(this.audioService != null && this.isCurrentPlaylistPlaying()) {
            if(this.audioService.hasCurrentTrack()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitleText(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if(position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                } else {
                    this.setTimeText("0:00");
                }

                if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    private void savePlaybackState() {
        if(this.layoutManager != null) {
            // The first fully visible row is saved, or 0 when none is fully visible, together with
            // the player state name and the current index, written with commit.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if(ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        ed.putString("playerState", this.playlist.playerState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }

    }

    private void playTrack(int trackIndex) {
        // The local index is set even when nothing can play. Playback starts only when the adapter
        // has an item at that index and the service is present.
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
        if((adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setCacheEnabled(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.zenrino.onlinemusdic2018.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            // Dropping the cached title view makes updateProgressUi write the new track's title.
            this.trackTitleView = null;
            // If the service is not bound, the same play intent is used to bind, and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateProgressUi();
            }

        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist this one, whether playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean hasCellularPhone() {
        // "phone" is the telephony service name; a phone type other than none counts as a phone
        // radio.
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A missing TelephonyManager counts as having a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean hasNewHtml(String url) {
        // A null uri never counts as new; any uri other than the last one that failed does.
        return url != null && !url.equals(this.lastBadHtml);
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Needs a bound cache service and a non-empty name, and then checks that the path the
        // service reports exists on disk.
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    // Reconciles the cache states of the rows with the cache service in the background.
    private void startCacheSync() {
        // The previous task is cancelled, so only the most recent sync redraws the rows.
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }

        this.cacheSyncTask = new Radio242702.CacheSyncTask(this);
        this.cacheSyncTask.execute();
    }

    private void startBlinking() {
        if(this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    private void stopBlinking() {
        // Only acts when the time view is known; it then forces the text visible, since a stopped
        // blink may have left it hidden.
        if(this.blinkHelper != null && this.timeCurrentView != null) {
            this.blinkHelper.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up lazily and set to 0, and the time shows 0:00 whether or not
        // the seek bar exists.
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    // Hands a freshly loaded playlist to the service, carrying over the position and state of the track it plays
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service holds no playlist,
        // the new one is still handed over, with no index or state carried across.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.initialize();
                // The index and state are carried over only when the service's playlist differs
                // from this screen's current one but is the same playlist as the new one; a
                // different playlist leaves the service untouched.
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item equals the service's current
                    // item; otherwise the current item is searched in the new list, first as an
                    // item and then by uri. Example: index -1, current uri U at position 2 of the
                    // new list, giving index 2.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if(current != null) {
                            index = newPlaylist.indexOf(current);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied whenever the service has a playlist, so rows show the
                // service's state.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }

            // The service always gets the new playlist last, with player type 3.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Builds "title (album, genre, year)" from whichever parts are non-empty, appends a space and
     * the uri when the item has a url, falls back to the bare uri when there is no title, and
     * wraps the result in the listening-to text. Example: title T, album A, year Y and no genre
     * give "T (A, Y)". A null item gives an empty string.
     */
    private String nowPlayingText(AudioItem item) {
        boolean hasYear = false;
        boolean hasGenre = false;
        boolean hasAlbum = false;
        String albumInfo1 = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String albumInfo = item.album;
                String genreInfo = item.genre;
                String yearInfo = item.year;
                if(albumInfo != null && albumInfo.length() > 0) {
                    hasAlbum = true;
                }

                if(genreInfo != null && genreInfo.length() > 0) {
                    hasGenre = true;
                }

                if(yearInfo != null && yearInfo.length() > 0) {
                    hasYear = true;
                }

                if(hasAlbum || hasGenre || hasYear) {
                    albumInfo1 = title + " (";
                    String prefix;
                    if(hasAlbum) {
                        albumInfo1 = albumInfo1 + albumInfo;
                        if(hasGenre) {
                            albumInfo1 = albumInfo1 + ", " + genreInfo;
                        }

                        if(hasYear) {
                            prefix = albumInfo1;
                            StringBuilder builder = new StringBuilder();
                            builder.append(prefix);
                            builder.append(", ");
                            albumInfo1 = builder.append(yearInfo).toString();
                        }
                    } else if(hasGenre) {
                        albumInfo1 = albumInfo1 + genreInfo;
                        if(hasYear) {
                            prefix = albumInfo1;
                            StringBuilder builder = new StringBuilder();
                            builder.append(prefix);
                            builder.append(", ");
                            albumInfo1 = builder.append(yearInfo).toString();
                        }
                    } else if(hasYear) {
                        // With only a year, no comma is added: "T (Y)".
                        prefix = albumInfo1;
                        StringBuilder builder = new StringBuilder();
                        albumInfo1 = builder.append(prefix).append(yearInfo).toString();
                    }

                    albumInfo1 = albumInfo1 + ")";
                } else {
                    albumInfo1 = title;
                }

                if(item.hasUrl()) {
                    if(albumInfo1.length() > 0) {
                        albumInfo1 = albumInfo1 + " ";
                    }

                    albumInfo1 = albumInfo1 + item.uri;
                }
            } else {
                String title1 = item.uri;
                if(title1 != null && title1.length() > 0) {
                    albumInfo1 = item.uri;
                }
            }
        }

        // An empty result stays empty, which lets callers substitute their own fallback text.
        return albumInfo1.length() > 0 ? this.getString(R.string.listening_to, new Object[]{albumInfo1}) : albumInfo1;
    }

    private void fillTrackInfo(AudioItem item, StreamInfo metadata) {
        String shoutcast;
        // The empty StreamInfo is compared by identity, so only real metadata adds the song title
        // and the stream statistics block.
        if(metadata != null && metadata != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if(metadata.getSongTitle().length() > 0) {
                // Example: item "Radio One" and song "Tune" give "Radio One", a blank line, then
                // "Tune".
                this.trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            // A non-zero status reads as online. The block lists current and unique listeners,
            // peak, maximum and bitrate, one per line.
            shoutcast = this.getString(metadata.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + newline + this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newline + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newline + this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newline + this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }

        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are emptied so that their sections are hidden in dialog 2, while
        // the description comes from the item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        // The lookup state is cleared at once; the dialog switch is posted to the handler so it
        // runs on the handler's thread.
        this.infoTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The spinner is removed before the info dialog is shown; the scroll is reset
                    // so a new dialog opens at the top.
                    Radio242702.this.removeDialog(3);
                    Radio242702.this.fillTrackInfo(item, metadata);
                    Radio242702.this.trackInfoScrollY = 0;
                    Radio242702.this.showingTrackInfo = true;
                    Radio242702.this.showDialog(2);
                    Radio242702.this.hasNewHtml(item.uri);
                }
            });
        }

    }

    void clearInfoTask() {
        this.infoTask = null;
    }

    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    void clearPendingItem() {
        this.pendingItem = null;
    }

    /**
     * Walks the playlist in the background, brings each cache entry in line with the files on disk
     * and the player's state, and returns whether anything changed. The posted result then redraws
     * the rows. The loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio242702 radio;

        CacheSyncTask(Radio242702 radioactivity) {
            this.radio = radioactivity;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean synced = false;
            // Without a playlist or a bound cache service there is nothing to sync, and false is
            // returned.
            if(this.radio.playlist != null && this.radio.cacheService != null) {
                boolean storageMounted = NetworkState.isStorageMounted();
                boolean networkAvailable = NetworkState.isAvailable();
                if(this.radio.audioService != null) {
                    boolean currentList = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
                    // The current item is taken from the service only when it plays this playlist;
                    // otherwise AudioItem.empty() is used for the comparisons.
                    AudioItem current = currentList ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.radio.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.radio.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(current);
                            if(this.radio.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = this.radio.cacheService.getCacheItem(uri);
                                // A pinned entry whose file is gone, or whose storage is
                                // unmounted, is unpinned. A downloaded entry that is not pinned is
                                // pinned when its file exists and reset to NONE otherwise.
                                // Example: DOWNLOADED, unpinned, file present, so it is pinned and
                                // marked as changed.
                                if(cacheItem.pinned) {
                                    boolean onSD = storageMounted && this.radio.isCachedFileAvailable(cacheItem.fileName);
                                    if(!onSD) {
                                        this.radio.cacheService.setPinned(uri, false);
                                        synced = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean onSD = storageMounted && this.radio.isCachedFileAvailable(cacheItem.fileName);
                                    if(onSD) {
                                        this.radio.cacheService.setPinned(uri, true);
                                    } else {
                                        this.radio.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    synced = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are queued again only while the network is
                                // available.
                                if(networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.radio.cacheService.queueDownload(item.uri);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!currentList || !isCurrentTrack)) {
                                    this.radio.cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                    synced = true;
                                }
                            }

                            // The current track's entry follows the player: streaming or playing
                            // while it plays, and paused while paused. A stopped player leaves the
                            // entry as it is.
                            if(currentList && isCurrentTrack) {
                                if(this.radio.audioService.isPlaying()) {
                                    if(this.radio.audioService.isStreaming()) {
                                        this.radio.cacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.radio.cacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    synced = true;
                                } else if(this.radio.audioService.isPaused()) {
                                    this.radio.cacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                                    synced = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the pin and downloaded-file checks run.
                    int count = this.radio.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.radio.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.radio.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = this.radio.cacheService.getCacheItem(uri);
                                boolean onSD;
                                if(cacheItem.pinned) {
                                    onSD = storageMounted && this.radio.isCachedFileAvailable(cacheItem.fileName);
                                    if(!onSD) {
                                        this.radio.cacheService.setPinned(uri, false);
                                        synced = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    onSD = storageMounted && this.radio.isCachedFileAvailable(cacheItem.fileName);
                                    if(onSD) {
                                        this.radio.cacheService.setPinned(uri, true);
                                    } else {
                                        this.radio.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    synced = true;
                                }
                            }
                        }
                    }
                }
            } else if(this.radio.playlist != null) {
                AudioCacheService service = this.radio.cacheService;
            }

            return new Boolean(synced);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object synced) {
            Boolean result = (Boolean)synced;
            // Rows are redrawn only for a sync that was not cancelled and that changed something.
            if(!this.isCancelled() && result.booleanValue() && this.radio.trackList != null) {
                RecyclerView.Adapter adapter = this.radio.trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.zenrino.onlinemusdic2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zenrino.onlinemusdic2018.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this playlist, so another
            // screen's playback does not touch these controls.
            if(Radio242702.this.isCurrentPlaylistPlaying()) {
                if("com.zenrino.onlinemusdic2018.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.STATE");
                    intent.getIntExtra("com.zenrino.onlinemusdic2018.extra.PLAYER_TYPE", 0);
                    // The state extra is parsed by name. Preparing resets the progress and shows
                    // the new title, Paused shows play and blinks, Playing restarts the progress
                    // loop, and Stopped clears the progress and the title. The rows are redrawn
                    // after any state.
                    switch(AudioService.PlayerState.valueOf(state)) {
                        case Preparing:
                            if(Radio242702.this.audioService != null) {
                                Radio242702.this.setTrackTitleText(Radio242702.this.audioService.getNowPlayingText());
                            }

                            Radio242702.this.updatePlayPauseButtons(true);
                            Radio242702.this.stopBlinking();
                            if(Radio242702.this.seekBar != null) {
                                Radio242702.this.seekBar.setProgress(0);
                            }

                            Radio242702.this.setTimeText("0:00");
                            break;
                        case Paused:
                            Radio242702.this.updatePlayPauseButtons(false);
                            Radio242702.this.startBlinking();
                            break;
                        case Playing:
                            Radio242702.this.updateProgressUi();
                            Radio242702.this.updatePlayPauseButtons(true);
                            Radio242702.this.stopBlinking();
                            break;
                        case Stopped:
                            Radio242702.this.resetProgress();
                            Radio242702.this.updatePlayPauseButtons(false);
                            Radio242702.this.stopBlinking();
                            // The title is cleared on stop unless it already shows the no-track
                            // text.
                            if(Radio242702.this.statusText != null && !Radio242702.this.statusText.equals(Radio242702.this.getString(R.string.no_track))) {
                                Radio242702.this.setTrackTitleText("");
                            }
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = Radio242702.this.trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if("com.zenrino.onlinemusdic2018.broadcast.POSITION_CHANGED".equals(action)) {
                    int position;
                    if(Radio242702.this.seekBar != null) {
                        // The position extra defaults to 0 and is applied to the seek bar when
                        // there is one, and always to the time text.
                        position = intent.getIntExtra("com.zenrino.onlinemusdic2018.extra.SEEK_POSITION", 0);
                        Radio242702.this.seekBar.setProgress(position);
                        Radio242702.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.zenrino.onlinemusdic2018.extra.SEEK_POSITION", 0);
                        Radio242702.this.setTimeText(TimeFormatter.format(position));
                    }

                } else if("com.zenrino.onlinemusdic2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track text. Non-empty text is blanked while the
                    // service is stopped, unless the title shows no-track.
                    if(nowPlaying != null && nowPlaying.length() != 0) {
                        if(Radio242702.this.audioService != null && Radio242702.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Radio242702.this.statusText != null && !Radio242702.this.statusText.equals(Radio242702.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Radio242702.this.getString(R.string.no_track);
                    }

                    Radio242702.this.setTrackTitleText(nowPlaying);
                } else if(!"com.zenrino.onlinemusdic2018.broadcast.TRACK_CHANGED".equals(action) && "com.zenrino.onlinemusdic2018.broadcast.ERROR".equals(action)) {
                    // Only an ERROR broadcast with a message changes the title; TRACK_CHANGED is
                    // ignored.
                    String errorMessage = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Radio242702.this.setTrackTitleText(errorMessage);
                    }
                }

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Set to 1 when the service has no playlist or holds the current one. It is computed
            // before the playlist is replaced, so it compares against the old playlist.
            byte xferType = 0;
            // A loaded playlist replaces the current one with repeat set to OFF and the preferred
            // playback mode. It is then synced to the service, shown, saved again and given to the
            // service when xferType allows. Finally the controls are refreshed, and the time
            // blinks if the service is paused on it.
            if("com.zenrino.onlinemusdic2018.Radio242702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if(Radio242702.this.audioService != null && (Radio242702.this.audioService.getPlaylist() == null || Radio242702.this.audioService.getPlaylist().isSamePlaylist(Radio242702.this.playlist))) {
                    xferType = 1;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackMode playbackMode = Radio242702.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio242702_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Radio242702.this.playlist = loadedPlaylist;
                    Radio242702.this.playlist.repeatMode = repeatMode;
                    Radio242702.this.playlist.playbackMode = playbackMode;
                    Radio242702.this.syncServicePlaylist(Radio242702.this.playlist);
                    Radio242702.this.refreshPlaylistView();
                    Radio242702.this.savePlaylist();
                    if(xferType != 0) {
                        Radio242702.this.audioService.setPlaylist(Radio242702.this.playlist);
                        Radio242702.this.audioService.playerType = 3;
                    }

                    Radio242702.this.updateProgressUi();
                    if(Radio242702.this.audioService != null && Radio242702.this.isCurrentPlaylistPlaying() && Radio242702.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Radio242702.this.startBlinking();
                    }
                }

            } else if("com.zenrino.onlinemusdic2018.Radio242702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt through an expansion.
                Radio242702.this.expandPlaylist();
            } else if("com.zenrino.onlinemusdic2018.Radio242702.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(Radio242702.this.audioService != null && (Radio242702.this.audioService.getPlaylist() == null || Radio242702.this.audioService.getPlaylist().isSamePlaylist(Radio242702.this.playlist))) {
                    xferType = 1;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackMode playbackMode = Radio242702.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio242702_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    Radio242702.this.playlist = expandedPlaylist;
                    Radio242702.this.playlist.repeatMode = repeatMode;
                    Radio242702.this.playlist.playbackMode = playbackMode;
                    Radio242702.this.syncServicePlaylist(Radio242702.this.playlist);
                    Radio242702.this.refreshPlaylistView();
                    if(xferType != 0) {
                        Radio242702.this.audioService.setPlaylist(Radio242702.this.playlist);
                        Radio242702.this.audioService.playerType = 3;
                    }
                }

                Radio242702.this.stopRefreshProgress();
            } else if("com.zenrino.onlinemusdic2018.Radio242702.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if("com.zenrino.onlinemusdic2018.Radio242702.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner; errors while saving or loading, and an
                // absent status, leave the screen unchanged.
                String status = intent.getStringExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.STATUS");
                if(status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio242702.this.stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }

        }
    }
}
