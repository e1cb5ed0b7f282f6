/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and binds to two
 * services: an audio service that plays tracks and a cache service that tracks downloaded files.
 * The playlist is built in place from resource arrays or loaded and expanded by the playlist
 * manager service, whose broadcasts hand the finished playlist to PlaylistManagerReceiver, then
 * syncServicePlaylist and refreshList. Playback changes come back as local broadcasts to
 * AudioServiceReceiver, which updates the title, elapsed time, buttons and the pause blink, while
 * progressTicker polls the position once a second during playback. Context menu actions start
 * services for system sounds, downloads and track info, the last through a progress dialog whose
 * metadata task ends in the track info dialog. Bindings and receivers are set up in onStart and
 * released in onStop, so service references are checked for null before each use.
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
 * Implements the row click and row context menu callbacks of PlaylistAdapter, so the adapter
 * created in refreshList reports taps and long presses back here along with the row index.
 */
public class Radio242700 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static helper shared by every instance; used here only by isParentReachable.
     */
    private static AndromoActivity.AppHelper helper = new AndromoActivity.AppHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, not when the
     * service is unbound or disconnects.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache binding connects; CacheSyncTask and the download, cancel and delete
     * actions use it when present and fall back to service intents or do nothing when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one reconciliation task is kept here; startCacheSync cancels the previous one before
     * replacing it, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    /**
     * The inflated content of the track info dialog; onPrepareDialog and onSaveInstanceState look
     * up its child views.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, captured on save while the dialog shows and reapplied
     * after the dialog is laid out.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The track whose info is being fetched; set before the progress dialog opens, saved as
     * GettingTrackInfo, and cleared once the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata lookup, kept so the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    MetadataTask currentTask;
    /**
     * URI of a status page that failed to load, compared by isNewHtml; volatile so a write made on
     * another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays must be expanded by the playlist manager; then the playlist
     * round-trips through Radio242700_playlist.json on start, restart and stop.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of the first track once both the playlist and the service are present;
     * cleared when consumed.
     */
    private boolean autoPlayPending;
    private boolean resumeFlag;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh menu item; set only when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open; restored from the saved state so the dialog comes
     * back after rotation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHelper pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate asks DefaultTitleProvider for the default title id, which supplies the
     * fallback share text.
     */
    int stationIndex = -1;
    /**
     * Sound type waiting on a permission flow: 1 ringtone, 2 notification, 3 alarm, -1 nothing
     * pending; it doubles as the permission request code.
     */
    private int pendingPermissionType = -1;
    /**
     * Row index of the track waiting to be set as a sound, or -1.
     */
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private int themeColor = -536870913;
    private int themeAccent = -536870913;
    /**
     * serviceBound is true after onServiceConnected; serviceStarting is true from the bindService
     * call until onStop, and together they keep a second bind from being issued.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The visibility the blink runnable applies on its next tick; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Built with no looper argument, so it uses the looper of the thread that creates the activity
     * and posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh start, -1 for none; onServiceConnected
     * or refreshList consumes it once.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect it adopts the service's playlist when it is the same as this one, so both share
     * one object, or gives its own playlist to a service that has none or an empty one, then runs
     * any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceReference is read through get(), so audioService may be null here. Every later use
            // checks it.
            Radio242700.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio242700.this.serviceBound = true;
            // Runs before the playlist reconciliation, so the controls reflect the service only
            // when it already holds this playlist.
            Radio242700.this.updatePlaybackUi();
            if (Radio242700.this.audioService != null && Radio242700.this.isPlayingThisPlaylist()
                    && Radio242700.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                Radio242700.this.startBlink();
            }
            if (Radio242700.this.playlist != null && Radio242700.this.audioService != null) {
                Playlist playlist = Radio242700.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // Taking the service's instance lets the rows show the current index and state
                    // that the service keeps updating.
                    if (Radio242700.this.playlist.isSamePlaylist(playlist)) {
                        Radio242700.this.playlist = playlist;
                        // Each setPlaylist call in this class is paired with setting playerType to
                        // 3.
                        Radio242700.this.audioService.playerType = 3;
                        Radio242700.this.audioService.setCacheEnabled(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio242700.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Radio242700.this.audioService.setPlaylist(Radio242700.this.playlist);
                    Radio242700.this.audioService.playerType = 3;
                    Radio242700.this.audioService.setCacheEnabled(false);
                }

                // A specific track wins over the generic first-track request and both flags are
                // cleared; for example AutoPlayTrack 2 plays row 2 and playTrackAt(0) is then
                // skipped.
                if (Radio242700.this.autoPlayTrack >= 0) {
                    Radio242700.this.playTrackAt(Radio242700.this.autoPlayTrack);
                    Radio242700.this.autoPlayTrack = -1;
                    Radio242700.this.autoPlayPending = false;
                    return;
                }
                if (Radio242700.this.autoPlayPending) {
                    Radio242700.this.playTrackAt(0);
                    Radio242700.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Radio242700.this.serviceBound = false;
        }
    };

    /**
     * Once the cache service connects it is told which data files to use and the rows are
     * reconciled, since CacheSyncTask does nothing while cacheService is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Radio242700.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio242700.this.cacheBound = true;
            Radio242700.this.cacheService.selectFile("audio_cache.dat");
            Radio242700.this.cacheService.requestLoad("Radio242700_cache.dat");
            // Started here as well as from refreshList, because a playlist may be shown before the
            // cache binding arrives.
            Radio242700.this.startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Radio242700.this.cacheBound = false;
            // Dropped along with the binding.
            Radio242700.this.pendingLoader = null;
        }
    };

    // Toggles the visibility of the elapsed time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Radio242700.this.currentTimeView != null) {
                TextView view;
                int visibility;
                // The view takes the state held in blinkVisible and the flag then flips, so
                // successive ticks alternate between shown and hidden.
                if (Radio242700.this.blinkVisible) {
                    view = Radio242700.this.currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = Radio242700.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Radio242700.this.blinkVisible = !Radio242700.this.blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself after 1000 ms only while the service reports playing, so it ends on its
     * own after a pause or stop; a position of -1 shows 0:00.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (Radio242700.this.audioService != null) {
                if (Radio242700.this.seekBar != null) {
                    int position = Radio242700.this.audioService.getPosition();
                    if (position != -1) {
                        Radio242700.this.seekBar.setProgress(position);
                        Radio242700.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio242700.this.seekBar.setProgress(position);
                        Radio242700.this.setCurrentTimeText("0:00");
                    }
                    if (Radio242700.this.audioService.isPlaying()) {
                        // Posted on the seek bar when it exists, otherwise on the time view found
                        // by setCurrentTimeText.
                        Radio242700.this.seekBar.postDelayed(Radio242700.this.progressTicker, 1000L);
                    }
                    return;
                }
                int position = Radio242700.this.audioService.getPosition();
                if (position != -1) {
                    Radio242700.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Radio242700.this.setCurrentTimeText("0:00");
                }
                if (Radio242700.this.audioService.isPlaying()) {
                    Radio242700.this.currentTimeView.postDelayed(Radio242700.this.progressTicker, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one track: the title with artist, album and year in brackets where
     * present, then the URI for items with a URL, all wrapped in the listening_to string; an empty
     * result stays empty so callers can fall back.
     */
    private String buildTrackTitle(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Examples: artist A and year 1999 give Song (A, 1999); album B alone gives Song
                // (B); year alone gives Song (1999); no details leave Song unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // An item with a URL gets its URI after a space.
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // With no title the URI alone is used, and an empty URI leaves the text empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
    }

    /**
     * Stores the request as pending, then needs storage write permission; without it the request
     * goes through a rationale dialog or straight to the system with the type as request code, so
     * onRequestPermissionsResult can finish it.
     */
    private void checkPermissionThenSet(int permissionType, int ringtoneIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = ringtoneIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and
                                // BUTTON_POSITIVE; Cancel and any other button drop the pending
                                // request.
                                switch (which) {
                                    case -2:
                                        Radio242700.this.pendingPermissionType = -1;
                                        Radio242700.this.pendingTrackIndex = -1;
                                        return;
                                    case -1:
                                        ActivityCompat.requestPermissions(Radio242700.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Radio242700.this.pendingPermissionType);
                                        return;
                                    default:
                                        Radio242700.this.pendingPermissionType = -1;
                                        Radio242700.this.pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio242700.this.pendingPermissionType = -1;
                                Radio242700.this.pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    permissionType);
            return;
        }
        // Permission is already held: types 1 to 3 map to the RingtoneManager ringtone,
        // notification and alarm types, other values do nothing, and the pending request is
        // cleared either way.
        switch (permissionType) {
            case 1:
                this.setAsRingtone(ringtoneIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsRingtone(ringtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsRingtone(ringtoneIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON no older than maxAgeMillis; it answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist. The usual
     * 86400000 ms is 24 hours.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.zenrino.onlinemusdic2018.Radio242700.PlaylistManager.action.LOAD",
                null, this, Radio242700_PlaylistManager.class);
        intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILENAME",
                "Radio242700_playlist.json");
        intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Ends a metadata lookup: the task and pending item are cleared at once, and on the UI thread
     * the progress dialog is removed, the info fields filled, the scroll reset and the info dialog
     * shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio242700.this.removeDialog(3);
                    Radio242700.this.fillTrackInfo(item, info);
                    Radio242700.this.trackInfoScrollY = 0;
                    Radio242700.this.showingTrackInfo = true;
                    Radio242700.this.showDialog(2);
                    Radio242700.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static entry points that let other classes of the package reach this activity's private
     * method and fields.
     */
    static void showTrackInfo(Radio242700 activity, AudioItem item, StreamInfo info) {
        activity.showTrackInfo(item, info);
    }

    static void clearCurrentTask(Radio242700 activity) {
        activity.currentTask = null;
    }

    static void resetTrackInfoScroll(Radio242700 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearPendingItem(Radio242700 activity) {
        activity.pendingItem = null;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be the same
     * object, and stores its name under PLAYLIST_MODE for getPlaylistMode; the toast shows only
     * for a non-empty message, and menu choices pass null.
     */
    private void setShuffleMode(Playlist.PlaybackMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.playbackMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackMode = mode;
        }
        SharedPreferences preferences = this.getPlaylistPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The service gets the repeat mode through its setter, this playlist directly, and the name is
     * stored under REPEAT_MODE, which the repeat indicator reads to pick the next mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = this.getPlaylistPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Fills the fields onPrepareDialog shows. With stream info the title gains the song after a
     * blank line, for example Radio X, two separators, then Tune, and the stream block gets five
     * lines; artist, album and year are blanked so their sections hide.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // StreamInfo.empty() is compared by reference, so the placeholder passed for a remembered
        // failed page counts as no info.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackTitle = item.title;
            shoutcast = "";
        }
        this.trackShoutcast = shoutcast;
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = item.description;
    }

    /**
     * One listener serves both buttons and tells them apart by the button argument; dismissing
     * with back goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing and the service holds this playlist; otherwise the
     * play button shows. Buttons are looked up lazily because the controls come from a view stub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when there is no cache service or no file name; otherwise checks the file at the path
     * the service gives. Runs on the background thread of CacheSyncTask.
     */
    private boolean cacheFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URI other than the remembered failed page; a null URI gives false.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * On OK opens the system screen for changing system settings for this app with request code
     * 50; onActivityResult resumes the pending request if the permission was granted. Cancel and
     * back drop it.
     */
    private void requestWriteSettingsPermission(int permissionType, int ringtoneIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = ringtoneIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Radio242700.this.pendingPermissionType = -1;
                                Radio242700.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.zenrino.onlinemusdic2018"));
                                Radio242700.this.startActivityForResult(intent, 50);
                                return;
                            default:
                                Radio242700.this.pendingPermissionType = -1;
                                Radio242700.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio242700.this.pendingPermissionType = -1;
                        Radio242700.this.pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the given playlist to the audio service, keeping the current track in sync.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                // The service's current index is carried over only when its playlist does not
                // match this one but is the same playlist as the new one; a different playlist
                // leaves the service untouched.
                Playlist.initialize();
                if (!current.matches(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted if it points at the item now
                    // playing; otherwise the playing item is searched in the new list by item,
                    // then by URI. For example, a stale index 4 with the playing item found at 6
                    // gives index 6.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes on the service's current player state before the hand-over.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * One Toast is made lazily and reused, each message replacing its text; null or empty messages
     * are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means none was given, so the primary text color of the toolbar theme is used;
     * if the theme attribute is missing the previous color stays. The result tints the play, pause
     * and stop icons and colors the title and time text.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                this.themeColor = color;
            }
        } else {
            this.themeColor = color;
        }
        // The accent starts as the main color and is replaced by the theme's secondary text color
        // when the theme is found.
        this.themeAccent = this.themeColor;
        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.themeAccent = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), this.themeColor);
        }
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.themeColor);
        }
        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.themeColor);
        }
        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Setting a sound needs mounted external storage, a playlist, a valid index and a non-live
     * item. A ringtone also needs a phone radio. The write happens in SetRingtoneService, which
     * receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        // mounted is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                // An out-of-range index yields no item and ends in the could-not-get-item toast.
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm sounds go
                    // ahead on such devices.
                    if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zenrino.onlinemusdic2018.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zenrino.onlinemusdic2018.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra("com.zenrino.onlinemusdic2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up on first use and cached until the field is cleared.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then, if the adapter has that row and the service is known, hands
     * the playlist over and starts the play action with the track index.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null) != null
                && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setCacheEnabled(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            intent.putExtra("com.zenrino.onlinemusdic2018.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi refill the title from
            // the service's now-playing text.
            this.titleView = null;
            // If the service is not bound, this binds with the play intent.
            // serviceStarting stops onStart from binding a second time before
            // onServiceConnected arrives.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Already bound, so the controls are refreshed now instead of waiting for a
            // connection.
            this.updatePlaybackUi();
        }
    }

    /**
     * The text is kept in statusText so it is saved as StatusText and restored in onCreate.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; anything else throws
     * IllegalArgumentException. Callers therefore map permission type 3 to TYPE_ALARM first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Returns radio_event.
     */
    private static String getEventKey() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Stores an empty skeleton playlist with folder, type, modes and the class name as id through
     * setLoadedPlaylist, then asks the manager to expand it from the four track resource arrays
     * and save it; PLAYLIST_EXPANDED or an expanding error stops the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zenrino.onlinemusdic2018.Radio242700.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio242700_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio242700/radio_playlist_827017_266856_242700";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.playbackMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is also the id used when onCreate builds the playlist in place.
        expander.id = this.getClass().getName();
        Radio242700_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio242700_track_files);
        intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio242700_track_titles);
        intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio242700_track_descriptions);
        intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio242700_track_types);
        intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILENAME",
                "Radio242700_playlist.json");
        intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, reconciles cache states,
     * scrolls to the row saved by savePlaybackState, then runs a pending auto-play if both the
     * playlist and the service exist.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_radio242700));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.startCacheSync();
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Precedence reads as stopped, or paused on another playlist; a service playing or
                // paused on this playlist is not interrupted, yet the request is still cleared.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    // No pending request: the flags are left as they are.
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A named preference file holding the shuffle and repeat modes, separate from the activity's
     * own preferences that keep the list position.
     */
    private SharedPreferences getPlaylistPrefs() {
        return this.getSharedPreferences("com.zenrino.onlinemusdic2018.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored mode wins, then this playlist's mode, then the service's, then SEQUENTIAL; a stored
     * name that is not a constant makes valueOf throw.
     */
    private Playlist.PlaybackMode getPlaylistMode() {
        String savedMode = this.getPlaylistPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlaybackMode mode = savedMode != null ? Playlist.PlaybackMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.playbackMode;
            }
            if (this.audioService != null) {
                return this.audioService.getPlaybackMode();
            }
            mode = Playlist.PlaybackMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the player state
     * and current track; it does nothing until the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only checks that the service holds the same playlist, not that it is playing; false without
     * a service or playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * After stopping the timer the time is made visible, so a stop between ticks cannot leave it
     * hidden.
     */
    private void stopBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 the permission is granted at install, so true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager counts as having a phone.
     */
    private boolean hasPhoneService() {
        // phone is the value of Context.TELEPHONY_SERVICE.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present its action view is expanded and the deferred flag cleared;
     * otherwise the flag is set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean animating;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            animating = false;
        } else {
            animating = true;
        }
        this.refreshAnimating = animating;
    }

    /**
     * Puts the seek bar and time text back to zero when the service stops.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Acts only when the service holds this playlist; the title is filled only when no title view
     * is cached, and the one-second ticker starts while playing.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.titleView == null) {
                    this.setTrackTitleText(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressTicker, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist over through the manager's static slot, then starts the save action; the
     * reply arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zenrino.onlinemusdic2018.Radio242700.PlaylistManager.action.SAVE",
                null, this, Radio242700_PlaylistManager.class);
        intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILENAME",
                "Radio242700_playlist.json");
        Radio242700_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    // Reconciles the cache states of the rows with the cache service in the background.
    private void startCacheSync() {
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        // The new task gets its activity reference before execute, since doInBackground reads this
        // activity's fields.
        this.cacheTask = new CacheSyncTask();
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * A negative index, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        this.playTrackAt(index);
        getEventKey();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id names the action and the item id carries the row index, which
     * onContextItemSelected decodes; sound and share entries appear only when their flags allow
     * it, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio242700_activity_title);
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
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the system settings screen; if writing settings is now
     * allowed the pending request moves on to the storage permission check, otherwise it is
     * dropped. super always sees the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.checkPermissionThenSet(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and resends the current index, or 0 with no
        // playlist.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());
                intent.putExtra("com.zenrino.onlinemusdic2018.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getEventKey();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this,
                        this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves the track; otherwise only the local
            // cursor moves and the rows are redrawn.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this,
                        this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this,
                        this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.TrackAdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            if (this.getPlaylistMode() == Playlist.PlaybackMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.PlaybackMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back, starting from the stored mode, which
            // defaults to OFF.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                    this.getPlaylistPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * itemId is the row index and groupId the action. An itemId of -1 goes straight to super.
     * Group 6 opens track info, 1 to 3 set a system sound, and 4 shares. Groups 11 to 19 handle
     * download, queue, cancel, play, pause, stop, stop-and-reset and delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean handled = false;
                // A break to this label leaves both switches and ends in return true; a plain
                // break inside the inner switch leads to the shared return true after the
                // analytics calls.
                groups:
                switch (groupId) {
                    case 1:
                        // The three sound types share one flow: write-settings permission first,
                        // then storage permission, then SetRingtoneService; a disabled type falls
                        // through to return true.
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.checkPermissionThenSet(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.checkPermissionThenSet(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.checkPermissionThenSet(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem track = this.playlist.getItem(itemId);
                                if (track != null) {
                                    String title = this.buildTrackTitle(track);
                                    // An empty title falls back to listening_to with the default
                                    // station title.
                                    String text = title.length() == 0
                                            ? this.getString(R.string.listening_to,
                                            DefaultTitleProvider.getTitle(this, this.stationIndex)) : title;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem track = this.playlist.getItem(itemId);
                                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                        // A fresh request code keeps this PendingIntent distinct
                                        // from earlier ones, since equal intents with the same
                                        // code and flags 0 return the existing PendingIntent.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = track.title;
                                        // The play intent carries the track index, player type,
                                        // playlist id, manager action prefix, optional title and a
                                        // pending load intent for the playlist file, to be fired
                                        // by the cache service when the download finishes.
                                        Intent playIntent = new Intent("com.zenrino.onlinemusdic2018.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.zenrino.onlinemusdic2018.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio242700_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.zenrino.onlinemusdic2018.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio242700_PlaylistManager.createLoadIntent(this,
                                                "Radio242700_playlist.json");
                                        playIntent.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            // A bound cache service takes the pending play intent
                                            // directly; otherwise a DOWNLOAD intent with autoplay
                                            // on starts the cache service.
                                            if (this.cacheService != null) {
                                                this.cacheService.download(track.uri, false, true, service);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.zenrino.onlinemusdic2018.AudioCache.action.DOWNLOAD",
                                                    null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI",
                                                    track.uri);
                                            downloadIntent.putExtra("com.zenrino.onlinemusdic2018.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.zenrino.onlinemusdic2018.extra.AUTOPLAY_INTENT",
                                                    service);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            case 12:
                                // Queues a download without autoplay, through the bound service or
                                // a DOWNLOAD intent; live streams and non-downloadable items are
                                // skipped.
                                if (this.playlist != null) {
                                    AudioItem track = this.playlist.getItem(itemId);
                                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.queueDownload(track.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.zenrino.onlinemusdic2018.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI",
                                                track.uri);
                                        downloadIntent.putExtra("com.zenrino.onlinemusdic2018.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                // Cancelling needs a bound cache service; without one nothing
                                // happens.
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem track = this.playlist.getItem(itemId);
                                    if (track != null) {
                                        this.cacheService.cancelDownload(track.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                this.playTrackAt(itemId);
                                break;
                            case 16:
                                // Pause and stop apply only when the row is the service's current
                                // track on this playlist.
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setCacheEnabled(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this,
                                            this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setCacheEnabled(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                                            this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setCacheEnabled(false);
                                        // The current track is stopped in place, and its progress
                                        // is also reset when the cache service is bound.
                                        this.audioService.resetPlayback();
                                        if (this.cacheService != null) {
                                            this.cacheService.updateProgress(this.playlist.getTrackUri(itemId), 0);
                                        }
                                        handled = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.updateProgress(this.playlist.getTrackUri(itemId), 0);
                                        handled = true;
                                    }
                                    if (handled) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19:
                                // Deletion goes through the bound service or a DELETE intent.
                                if (this.playlist != null) {
                                    AudioItem track = this.playlist.getItem(itemId);
                                    if (track != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteCachedFile(track.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.zenrino.onlinemusdic2018.AudioCache.action.DELETE",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI",
                                                track.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        getEventKey();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                // Track info: the item is remembered and the progress dialog opened, whose prepare
                // step starts the lookup.
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLiveStream();
                    this.pendingItem = track;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controls come from a view stub, so they are inflated before the buttons are looked
        // up.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio242700_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout root.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The recycler view and its layout manager must exist before refreshList runs below.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationIndex == -1) {
            this.stationIndex = DefaultTitleProvider.getDefaultTitleId(this);
        }
        boolean restoringTrackInfo;
        // Restores the track info fields, title text and refresh flags; a pending item means a
        // lookup was interrupted and also counts as restoring track info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        // Read only on a fresh start, so a rotation does not replay the auto-play request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is not already loading, an expandable playlist is loaded through it
        // with a 24-hour limit, or with 0 while track info is shown or restored; otherwise the
        // playlist is built in place and shown at once.
        if (!Radio242700_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio242700_track_types,
                    R.array.Radio242700_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                this.startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio242700/radio_playlist_827017_266856_242700";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio242700_track_files,
                        R.array.Radio242700_track_titles,
                        R.array.Radio242700_track_descriptions,
                        R.array.Radio242700_track_types);
                loaded.type = Playlist.PlaylistType.AUTOMATIC;
                loaded.playbackMode = this.getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshList();
            }
        } else {
            // The manager is busy and its broadcast will deliver the playlist; flags are
            // recomputed only on a fresh start, and a running expansion shows the refresh
            // animation.
            if (savedInstanceState == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio242700_track_types, R.array.Radio242700_track_files);
            }
            if (Radio242700_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys adjust music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // window is the value of Context.WINDOW_SERVICE.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 uses theme colors until onToolbarSwatchReady supplies real ones.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are managed: each id is created once and onPrepareDialog runs before every show.
        // Id 2 is the info dialog, id 3 the progress dialog.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later rotation does not
                                // reopen a closed dialog.
                                Radio242700.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio242700.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next show
                        // builds a new one.
                        if (Radio242700.this.currentTask != null) {
                            Radio242700.this.currentTask.cancel(true);
                            Radio242700.this.currentTask = null;
                            Radio242700.this.pendingItem = null;
                            Radio242700.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is forced into the toolbar. The refresh item is
     * kept only when needRefresh is set, and a deferred refresh animation starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending lookup and drops the service reference before the activity goes
        // away.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This entry shows only the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventKey();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries need a playlist; without one the item goes to super.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // Share text is the now-playing text unless it is the no_track string, plus the
                // current URL for items with one; without a current service track the playlist's
                // current row is used, and the station title is the last fallback.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildTrackTitle(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, DefaultTitleProvider.getTitle(this, this.stationIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list position, player state and current track.
        this.savePlaybackState();
        this.resumeFlag = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the five sections of the info dialog; each heading, divider and text is hidden
        // when its value is empty, and the title falls back to track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle
                            : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio242700.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Live streams query their status page unless it failed before, in which case empty
            // info is shown; other items read file metadata from assets or from the URI.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        // A failed status page is remembered in lastBadHtml by the listener, so
                        // reopening the dialog does not refetch it. It survives rotation as
                        // LastBad7Html.
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(new Radio242700StreamInfoListener(this, item));
                        this.currentTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoCallback fileCallback = new Radio242700TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                    this.currentTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets are opened relative to the playlist folder: folder F and uri
                        // a.mp3 give F/a.mp3, and an empty folder leaves the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened ends the lookup and shows default info
                        // through the handler.
                        e.printStackTrace();
                        this.currentTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio242700DefaultInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                FileMetadataTask fileTask = new FileMetadataTask(fileCallback);
                this.currentTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item (for instance after a cancel), the progress dialog is removed
            // on the next loop pass rather than inside its own prepare call, and the lookup is
            // reported as failed.
            if (this.handler != null) {
                this.handler.post(new Radio242700ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the permission type from checkPermissionThenSet. An empty grantResults
     * counts as denied. The pending values are cleared for every
     * code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists react: an EXPANDED status expands again, SAVED reloads with
        // the 24-hour limit, and other states do nothing.
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio242700_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.resumeFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only when a lookup is running.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the dialog only while it shows; otherwise the key is absent and
        // onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is reread on each start.
        this.streamType = PodcastPreferences.getPlayerType(this);
        // Binds only if neither bound nor binding; START with player type 3 creates the service if
        // needed.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.zenrino.onlinemusdic2018.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start; onStop unregisters and nulls it so the next
        // start registers again.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenrino.onlinemusdic2018.broadcast.STATE_CHANGED");
            filter.addAction("com.zenrino.onlinemusdic2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenrino.onlinemusdic2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenrino.onlinemusdic2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenrino.onlinemusdic2018.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenrino.onlinemusdic2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenrino.onlinemusdic2018.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenrino.onlinemusdic2018.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.zenrino.onlinemusdic2018.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.zenrino.onlinemusdic2018.AudioCache.broadcast.DELETED");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenrino.onlinemusdic2018.Radio242700.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenrino.onlinemusdic2018.Radio242700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenrino.onlinemusdic2018.Radio242700.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenrino.onlinemusdic2018.Radio242700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenrino.onlinemusdic2018.Radio242700.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Refreshes the controls when the service was already connected.
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A paused track blinks again once the service reconnects.
        this.blinker.stop();
        // An expandable playlist is saved unless the manager is already saving.
        if (this.playlistExpandable && !Radio242700_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // serviceStarting also covers a bind whose connection has not arrived yet, so that binding
        // is released too.
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are cleared so the next start looks them up again.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background color; the text color goes to applyThemeColors, where -1 falls
        // back to the theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zenrino.onlinemusdic2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zenrino.onlinemusdic2018.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: loaded and expanded playlists replace this one with repeat
     * OFF and the stored shuffle mode, a missing saved playlist triggers expansion, and an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.zenrino.onlinemusdic2018.Radio242700.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean attachToService = false;
            // attachToService is decided before the playlist is replaced, against the previous
            // playlist: true when the service has none or holds the same one.
            if (loaded) {
                if (Radio242700.this.audioService != null
                        && (Radio242700.this.audioService.getPlaylist() == null
                        || Radio242700.this.audioService.getPlaylist().isSamePlaylist(Radio242700.this.playlist))) {
                    attachToService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackMode mode = Radio242700.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio242700_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio242700.this.playlist = loadedPlaylist;
                    Radio242700.this.playlist.repeatMode = repeatMode;
                    Radio242700.this.playlist.playbackMode = mode;
                    Radio242700.this.syncServicePlaylist(Radio242700.this.playlist);
                    Radio242700.this.refreshList();
                    // A freshly loaded playlist is saved back, then the controls and pause blink
                    // follow the service.
                    Radio242700.this.savePlaylist();
                    if (attachToService) {
                        Radio242700.this.audioService.setPlaylist(Radio242700.this.playlist);
                        Radio242700.this.audioService.playerType = 3;
                    }
                    Radio242700.this.updatePlaybackUi();
                    if (Radio242700.this.audioService != null && Radio242700.this.isPlayingThisPlaylist()
                            && Radio242700.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Radio242700.this.startBlink();
                    }
                }
                return;
            }
            if ("com.zenrino.onlinemusdic2018.Radio242700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Radio242700.this.expandPlaylist();
                return;
            }
            if ("com.zenrino.onlinemusdic2018.Radio242700.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Radio242700.this.audioService != null
                        && (Radio242700.this.audioService.getPlaylist() == null
                        || Radio242700.this.audioService.getPlaylist().isSamePlaylist(Radio242700.this.playlist))) {
                    attachToService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackMode mode = Radio242700.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio242700_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio242700.this.playlist = loadedPlaylist;
                    Radio242700.this.playlist.repeatMode = repeatMode;
                    Radio242700.this.playlist.playbackMode = mode;
                    Radio242700.this.syncServicePlaylist(Radio242700.this.playlist);
                    Radio242700.this.refreshList();
                    if (attachToService) {
                        Radio242700.this.audioService.setPlaylist(Radio242700.this.playlist);
                        Radio242700.this.audioService.playerType = 3;
                    }
                }
                Radio242700.this.stopRefreshAnimation();
                return;
            }
            if (!"com.zenrino.onlinemusdic2018.Radio242700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zenrino.onlinemusdic2018.Radio242700.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio242700.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts in the controls, ignoring all of them while the service holds
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio242700.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.zenrino.onlinemusdic2018.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.STATE");
                intent.getIntExtra("com.zenrino.onlinemusdic2018.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and zeroes the time;
                    // Stopped resets progress and clears the title unless it already shows
                    // no_track; Paused starts the blink.
                    case Preparing:
                        if (Radio242700.this.audioService != null) {
                            Radio242700.this.setTrackTitleText(Radio242700.this.audioService.getNowPlayingText());
                        }
                        Radio242700.this.updatePlayPauseButtons(true);
                        Radio242700.this.stopBlink();
                        if (Radio242700.this.seekBar != null) {
                            Radio242700.this.seekBar.setProgress(0);
                        }
                        Radio242700.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Radio242700.this.resetProgress();
                        Radio242700.this.updatePlayPauseButtons(false);
                        Radio242700.this.stopBlink();
                        if (Radio242700.this.statusText != null
                                && !Radio242700.this.statusText.equals(Radio242700.this.getString(R.string.no_track))) {
                            Radio242700.this.setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        Radio242700.this.updatePlaybackUi();
                        Radio242700.this.updatePlayPauseButtons(true);
                        Radio242700.this.stopBlink();
                        break;
                    case Paused:
                        Radio242700.this.updatePlayPauseButtons(false);
                        Radio242700.this.startBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so their icons follow the service.
                RecyclerView.Adapter adapter = Radio242700.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.zenrino.onlinemusdic2018.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio242700.this.seekBar != null) {
                    int position = intent.getIntExtra("com.zenrino.onlinemusdic2018.extra.SEEK_POSITION", 0);
                    Radio242700.this.seekBar.setProgress(position);
                    Radio242700.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.zenrino.onlinemusdic2018.extra.SEEK_POSITION", 0);
                Radio242700.this.setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.zenrino.onlinemusdic2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a real text while stopped is blanked unless the
                // title already shows no_track.
                if (text != null && text.length() != 0) {
                    if (Radio242700.this.audioService != null
                            && Radio242700.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && Radio242700.this.statusText != null
                            && !Radio242700.this.statusText.equals(Radio242700.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio242700.this.getString(R.string.no_track);
                }
                Radio242700.this.setTrackTitleText(text);
                return;
            }
            if (!"com.zenrino.onlinemusdic2018.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zenrino.onlinemusdic2018.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio242700.this.setTrackTitleText(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache service's state for every track of the playlist.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; doInBackground reads this activity's fields from
         * the background thread.
         */
        Radio242700 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean storageReady = NetworkState.isStorageMounted();
                boolean online = NetworkState.isAvailable();
                if (this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(
                            this.activity.audioService.getPlaylist());
                    // For another playlist an empty item stands in, so no row counts as current.
                    AudioItem currentItem = playingThisPlaylist
                            ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (this.activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A pinned entry stays pinned only while storage is mounted and
                                // its file exists; an unpinned DOWNLOADED entry is pinned if its
                                // file exists and reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(storageReady && this.activity.cacheFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are re-queued when online; a PLAYING or
                                // STREAMING row that is not the current track becomes STOPPED.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    this.activity.cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and is left alone otherwise.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.updateStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pinned and downloaded states are reconciled.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (this.activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageReady && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            // Tells onPostExecute whether any entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only for a finished, uncancelled run that changed something.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
