/*
 * Shows a radio playlist as a list and controls playback of it through a bound AudioService, with
 * an AudioCacheService bound alongside for the per-row cache states. The playlist is built from
 * resource arrays in onCreate, or, when those arrays need expanding, loaded, expanded and saved by
 * Radio242701_PlaylistManager, whose local broadcasts replace the playlist field, sync it into the
 * service and refresh the adapter. onStart binds both services and registers four local receivers,
 * and onStop saves, cancels the cache sync, unbinds and unregisters, so the service fields are
 * usable only between those calls. Context-menu actions share the pendingItem and
 * pendingPermission fields across dialogs, permission prompts and the system settings screen, and
 * results come back through onPrepareDialog, onActivityResult and onRequestPermissionsResult.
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
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Radio242701 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                                  PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One helper shared by every instance of this activity, used here only to answer
     * isParentReachable.
     */
    private static AndromoActivity.AppHelper sharedHelper = new AndromoActivity.AppHelper();

    // Context menu groups
    private static final int ITEM_GROUP_RINGTONE = 1;
    /**
     * Each group id is the groupId of a context-menu entry and selects the branch in
     * onContextItemSelected, while the entry's item id carries the row position. The ids must stay
     * distinct from each other.
     */
    private static final int ITEM_GROUP_NOTIFICATION = 2;
    private static final int ITEM_GROUP_ALARM = 3;
    private static final int ITEM_GROUP_SHARE = 4;
    private static final int ITEM_GROUP_INFO = 6;
    /**
     * The cache groups are handled in onContextItemSelected. onCreateItemContextMenu in this class
     * adds entries only from the ringtone, notification, alarm, share and info groups.
     */
    private static final int ITEM_GROUP_CACHE_ADD = 11;
    private static final int ITEM_GROUP_CACHE_DOWNLOAD = 12;
    private static final int ITEM_GROUP_CACHE_PAUSE = 13;
    private static final int ITEM_GROUP_CACHE_PLAY = 14;
    private static final int ITEM_GROUP_CACHE_RESUME = 15;
    private static final int ITEM_GROUP_CACHE_PAUSE_PLAY = 16;
    private static final int ITEM_GROUP_CACHE_STOP = 17;
    private static final int ITEM_GROUP_CACHE_RESET = 18;
    private static final int ITEM_GROUP_CACHE_REMOVE = 19;

    // Permission request codes
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    /**
     * These codes go to ActivityCompat.requestPermissions, come back in
     * onRequestPermissionsResult, and sit in pendingPermissionRequest while the write-settings
     * screen is open. onRequestPermissionsResult maps 1, 2 and 3 to the ringtone, notification and
     * alarm types.
     */
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;

    /**
     * Ids for the managed dialogs. The progress dialog is shown first and onPrepareDialog starts
     * the lookup for it; showTrackInfo later removes it and shows the track info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen started in requestWriteSettingsPermission
     * and matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 means not resolved yet. onCreate fills it once from DefaultTitleProvider, and both share
     * paths use it for the fallback message when no track text can be built.
     */
    int defaultTitleId = -1;

    /**
     * Launch-intent extra holding a track index to play. onCreate reads it only on a fresh start,
     * so a rotation does not start the track again.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before creating a
     * new one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Raw AsyncTask that walks the playlist on a background thread, reading the activity's
     * playlist and both service fields through the activity reference. The activity field must be
     * set before execute, as startCacheSync does. The Boolean result goes to onPostExecute, which
     * re-binds the rows when any cache entry was changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the task reads every field through this reference.
         */
        Radio242701 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Reconciles each cache entry with the files on disk and with the player, and returns TRUE
         * when any entry was changed. A cached flag is kept only while storage is mounted and
         * the file exists. A DOWNLOADED entry becomes cached if its file exists, and NONE if not.
         * The loop checks isCancelled before every item, so cancelling from onStop ends it between
         * items.
         */
        @Override
        protected final Object doInBackground(final Object[] args) {
            final Playlist playlist = activity.playlist;
            boolean changed = false;
            // Nothing can be reconciled without a playlist and a bound cache service, so in that
            // case no entry is touched and FALSE is returned.
            if (playlist != null && activity.audioCacheService != null) {
                // Storage and network state are read once per run, so every item in one pass is
                // judged against the same values.
                final boolean storageMounted = NetworkState.isStorageMounted();
                final boolean networkAvailable = NetworkState.isAvailable();
                // With the audio service bound, the pass also writes the player's live state into
                // the current item's entry. Without it, the else branch further down checks only
                // whether cached files exist.
                if (activity.audioService != null) {
                    // When the service holds another playlist, an empty item stands in, so
                    // currentItem is false for every row and any PLAYING or STREAMING entry in
                    // this list is set to STOPPED below.
                    final boolean matchingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem serviceItem;
                    if (matchingPlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        serviceItem = AudioItem.empty();
                    }
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String itemLocation = item.uri;
                        // True only for the row the service reports as its current item; used
                        // below to keep or replace PLAYING and STREAMING states.
                        final boolean currentItem = item.isSameAs(serviceItem);
                        if (activity.audioCacheService.isAvailable(itemLocation)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemLocation);
                            if (cacheItem.pinned) {
                                if (!(storageMounted && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setPinned(itemLocation, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(itemLocation, true);
                                }
                                else {
                                    activity.audioCacheService.updateStatus(itemLocation, CacheItem.CacheState.NONE);
                                }
                                // changed is set for a DOWNLOADED entry in both branches, since
                                // either outcome alters what the row shows.
                                changed = true;
                            }
                            // The state comes from the cacheItem fetched above, before the
                            // setPinned and updateStatus calls of this iteration.
                            final CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED entry starts downloading only while a network is available,
                            // and only for remote items that are not live streams. Without a
                            // network, the else branch below still runs for it.
                            if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && item.type.isLiveStream() == false) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else {
                                // Demotes a stale playing state. Example: the service moved from
                                // row 2 to row 3 while row 2's entry still says PLAYING; row 2
                                // becomes STOPPED here and row 3 receives the live state in the
                                // block below.
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (matchingPlaylist == false || currentItem == false)) {
                                    activity.audioCacheService.updateStatus(itemLocation, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // For the service's current item, playing and streaming give STREAMING,
                        // playing alone gives PLAYING, and paused gives PAUSED. In any other
                        // player state the entry is left alone and changed stays as it was,
                        // through the continue. This runs even when the item has no cache entry.
                        if (matchingPlaylist && currentItem) {
                            final CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                            }
                            activity.audioCacheService.updateStatus(itemLocation, state);
                            changed = true;
                        }
                    }
                }
                else {
                    // No player is bound, so only the file check runs: entries already in a
                    // consistent state hit continue and leave changed untouched.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String itemLocation = item.uri;
                        if (activity.audioCacheService.isAvailable(itemLocation)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemLocation);
                            if (cacheItem.pinned) {
                                if (storageMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setPinned(itemLocation, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(itemLocation, true);
                                }
                                else {
                                    activity.audioCacheService.updateStatus(itemLocation, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only after setPinned or updateStatus ran for this item,
                            // because the consistent cases left through continue.
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                final AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because the task is raw; onPostExecute casts it back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(final Object arg) {
            final Boolean changed = (Boolean) arg;
            // A cancelled task normally gets onCancelled instead of this call; the checks also
            // skip the refresh when nothing changed or the list view does not exist.
            // notifyDataSetChanged re-binds every row, so each row shows its new cache state.
            if (isCancelled() == false && changed && activity.recycler != null) {
                final RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Created in onCreate. The layout manager is also used by savePlaybackState and
     * refreshPlaylistAdapter to store and restore the first visible row.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private CacheHelper serviceLoader;

    /**
     * Set and cleared by cacheConnection and cleared in onStop; onStart binds the cache service
     * only while it is false.
     */
    private boolean cacheBound;

    /**
     * Obtained in onCreate. All four receivers below are registered through it in onStart and
     * unregistered in onStop, and each is registered only while its field is null, so a second
     * onStart does not register it twice.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The controls are looked up lazily by the helpers that use them. onStop clears seekBar and
     * trackTitleView so they are looked up again after a restart; only resetProgress assigns
     * seekBar.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * True while the track info dialog should be showing. onPrepareDialog fills the dialog only
     * when it is set, the OK button and cancel clear it, and it survives rotation through the
     * saved state.
     */
    boolean showingTrackInfo;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills its children and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the info dialog. It is captured when state is saved, restored after the
     * description is laid out, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * Values shown by the info dialog. fillTrackInfo writes them and the saved state carries them,
     * so the dialog can be refilled after a rotation without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Last text given to setTrackTitle, kept even when the label is missing so it can be saved and
     * restored. The receivers compare it with the no_track string to decide whether to blank the
     * label.
     */
    private String statusText;

    /**
     * Item whose info is being fetched. It is saved under "GettingTrackInfo", and when it comes
     * back onCreate loads the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * -1 in both fields means no permission flow is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;

    /**
     * Lookup task currently running. The progress dialog's cancel listener and onDestroy cancel
     * it, and showTrackInfo clears it.
     */
    MetadataTask currentTask;

    /**
     * Location of a stream whose status page could not be read; isNewHtml compares against it so
     * that stream is not looked up again. volatile makes a write from another thread visible to
     * the main thread.
     */
    volatile String lastBadHtml;

    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Playlist shared by the adapter, the audio service and the cache sync. It is replaced by the
     * service's copy on connect when both are the same playlist, and by the manager's playlist on
     * the LOADED and EXPANDED broadcasts.
     */
    private Playlist playlist;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding. The
     * playlist then goes through Radio242701_PlaylistManager for loading, saving and expanding
     * instead of being built in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * When set, track 0 is played as soon as both the playlist and the service are ready;
     * whichever of onServiceConnected and refreshPlaylistAdapter acts on it clears it.
     */
    private boolean autoPlayPending;

    private boolean retainedInstance;

    /**
     * Toolbar color received in onToolbarSwatchReady and used as the background of the music
     * controls.
     */
    private int toolbarColor;

    /**
     * One toast reused for every message, so quick toggles replace the text instead of queuing one
     * toast per tap.
     */
    private Toast toast = null;
    /**
     * The starting values stay in use until applyToolbarTheme assigns them.
     */
    private int themeColor = -536870913;
    private int tintColor = -536870913;

    /**
     * File name the manager loads, saves and expands into; every manager intent in this class and
     * the download-and-play load intent use it.
     */
    private static final String JSON_FILENAME = "Radio242701_playlist.json";

    /**
     * Null until onCreateOptionsMenu finds the refresh entry, and null when that entry is removed;
     * updateRefreshMenu defers the progress through progressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when a refresh starts before the menu exists; onCreateOptionsMenu then starts the
     * progress. It is saved in the instance state so a rotation mid-refresh keeps it.
     */
    private boolean progressWhenReady;

    /**
     * Whether onCreateOptionsMenu keeps the refresh entry; onCreate sets it only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;

    /**
     * audioServiceBound is set once the service connects and bindingAudioService when bindService
     * is called. Together they stop onStart from binding twice, and onStop unbinds when either is
     * set.
     */
    private boolean audioServiceBound = false;
    private boolean bindingAudioService = false;

    /**
     * Each flag gates both the menu entry and the handler in onContextItemSelected, so an action
     * is offered and carried out only while its flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;

    /**
     * Keeps the share action in the toolbar when true; false removes it from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Visibility phase of the blinking time label; each run of blinkRunnable flips it.
     */
    private boolean blinking = false;

    /**
     * Created with the activity on the main thread, so posted runnables run on that thread; lookup
     * results use it to change dialogs.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    private AudioService audioService;

    private AudioCacheService audioCacheService;

    /**
     * Track index from the launch intent, -1 for none. Whichever of onServiceConnected and
     * refreshPlaylistAdapter has both the playlist and the service first plays it and resets it to
     * -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference yields the service; the checks
            // below still allow audioService to be null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            updatePlaybackUi();
            // A paused track of this playlist blinks again after reconnecting, matching how the
            // Paused state broadcast is handled.
            if (audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty copy of this playlist, the activity
                // adopts that copy so both work on the same current index and player state. A
                // non-empty service playlist from another source is left in place, so this code
                // never replaces what the service holds.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                }
                // The launch-intent index wins over autoPlayPending, and the early return makes
                // sure only one track is started while both are cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy
            // clears it.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The cache service is pointed at its data file and asked to load this activity's file
            // before the sync starts. The sync is started only here and in refreshPlaylistAdapter,
            // because doInBackground reconciles nothing without audioCacheService.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio242701_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Clearing the flag lets the next onStart bind again.
            cacheBound = false;
            serviceLoader = null;
        }
    };

    /**
     * Each run flips the time label between visible and invisible, so repeated runs make it blink
     * while paused. stopBlinking stops the timer and forces the label visible.
     */
    private final BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinking) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinking = !blinking;
            }
        }
    });

    /**
     * Shows the player position every second. It reposts itself only while the service reports
     * playing, so pausing or stopping ends the loop without removing the callback; a position of
     * -1 is shown as 0:00.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        final String timeString = TimeFormatter.format(position);
                        setTimeText(timeString);
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        final String timeString = TimeFormatter.format(position);
                        setTimeText(timeString);
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, a device
     * without telephony, returns false. The result hides the ringtone entry and makes setAsAudio
     * refuse a ringtone.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public final void onItemClick(final int position) {
        // RecyclerView reports -1 for a row that has no position, so negative values are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry stores the row position as its item id, and its group
     * id selects the action. onContextItemSelected relies on both.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // An invalid position adds no entries. A valid position whose item is null gets the
        // generic header and the action entries, but no track info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(ITEM_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a ringtone also needs telephony, so the entry is hidden on devices without
            // it.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(ITEM_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(ITEM_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ITEM_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(ITEM_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio242701_activity_title);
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
        final Resources resources = getResources();
        // The parent activity classes come from a string array resource.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The user is back from the system write-settings screen. When writing is now allowed and
        // a request is pending, the saved request code and row resume in requestSaveAudio;
        // otherwise the pending pair is cleared so a later result cannot act on it.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                    requestSaveAudio(pendingPermissionRequest, pendingPermissionPosition);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        // Hands this playlist to the service and starts it with a play intent carrying the
        // playlist's current index, or 0 without a playlist. startService makes the service
        // started rather than only bound, so it keeps running after onStop unbinds.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zenrino.onlinemusdic2018.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }

        if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        // While the service holds this playlist, previous and next go to the service. Otherwise
        // only the activity's own index moves and the rows are re-bound; nothing starts playing.
        if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.TrackAdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        if (id == R.id.indicator_shuffle) {
            // Toggle: a stored or derived SEQUENTIAL switches to SHUFFLE with the "shuffle is on"
            // toast, and any other mode switches to SEQUENTIAL.
            final Playlist.PlaybackMode mode = getPlaylistMode();
            String text = "";
            if (mode == Playlist.PlaybackMode.SEQUENTIAL) {
                text = getString(R.string.audio_shuffle_is_on);
                setPlaylistMode(Playlist.PlaybackMode.SHUFFLE, text);
            }
            else {
                text = getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(Playlist.PlaybackMode.SEQUENTIAL, text);
            }
            return;
        }

        if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the stored value,
            // which defaults to OFF. The stored text must be a RepeatMode name, as setRepeatMode
            // writes it, because valueOf throws for any other value.
            final Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(
                    getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            switch (mode) {
                case OFF: {
                    final String text = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, text);
                    break;
                }
                case ONE_TRACK: {
                    final String text = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, text);
                    break;
                }
                case ALL_TRACKS: {
                    final String text = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, text);
                    break;
                }
                default: {
                    break;
                }
            }
            return;
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; -1 marks an entry that
        // did not come from that menu, so the base class handles it.
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int itemGroup = item.getGroupId();
        switch (itemGroup) {
            // The info lookup is started indirectly: pendingItem is stored and the progress dialog
            // shown, and onPrepareDialog for that dialog starts the task for the pending item.
            case ITEM_GROUP_INFO: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            }

            // When writing system settings is allowed, the flow goes straight to the storage
            // permission; otherwise the user is sent to the settings screen first and
            // onActivityResult resumes it. A disabled flag breaks out and still returns true
            // below.
            case ITEM_GROUP_RINGTONE: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSaveAudio(PERMISSION_REQUEST_SET_RINGTONE, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, itemId);
                    }
                    return true;
                }
                break;
            }

            case ITEM_GROUP_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSaveAudio(PERMISSION_REQUEST_SET_NOTIFICATION, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, itemId);
                    }
                    return true;
                }
                break;
            }

            case ITEM_GROUP_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSaveAudio(PERMISSION_REQUEST_SET_ALARM, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, itemId);
                    }
                    return true;
                }
                break;
            }

            // The message falls back to the default title when no track text can be built. A
            // missing item or playlist shows a toast instead, and only a built intent returns from
            // here.
            case ITEM_GROUP_SHARE: {
                if (shareAllowed) {
                    Intent sendIntent = null;
                    String messageText;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            messageText = buildNowPlayingText(audioItem);
                            if (messageText.length() == 0) {
                                final String message = DefaultTitleProvider.getTitle(this, defaultTitleId);
                                messageText = getString(R.string.listening_to, message);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            }

            // Downloads the track and plays it when the download finishes. The play intent is
            // wrapped in a PendingIntent the cache service can fire later, and it carries a second
            // PendingIntent that asks the playlist manager to load the saved playlist.
            case ITEM_GROUP_CACHE_ADD: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                        // PendingIntents are matched by request code and intent but not by extras,
                        // so each gets a fresh id from IdGenerator and a later download does not
                        // reuse an earlier play intent.
                        final int pendingIntentId = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent listenIntent = new Intent("com.zenrino.onlinemusdic2018.audio.action.PLAY", null,
                                this, AudioService.class);
                        listenIntent.putExtra("com.zenrino.onlinemusdic2018.extra.TRACK_INDEX", itemId);
                        listenIntent.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            listenIntent.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        listenIntent.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio242701_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            listenIntent.putExtra("com.zenrino.onlinemusdic2018.extra.TITLE", title);
                        }
                        final Intent loadPlaylistIntent = Radio242701_PlaylistManager.createLoadIntent(this, JSON_FILENAME);
                        PendingIntent loadPendingIntent = PendingIntent.getService(
                                this, IdGenerator.next(), loadPlaylistIntent, 0);
                        listenIntent.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        final PendingIntent listenPendingIntent = PendingIntent.getService(
                                this, pendingIntentId, listenIntent, 0);
                        if (listenPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download is started directly; otherwise
                        // a DOWNLOAD intent with the same location and play intent starts the
                        // service.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, listenPendingIntent);
                        }
                        else {
                            final Intent serviceIntent = new Intent("com.zenrino.onlinemusdic2018.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.zenrino.onlinemusdic2018.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.zenrino.onlinemusdic2018.extra.AUTOPLAY_INTENT", listenPendingIntent);
                            startService(serviceIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            }

            // Queues the download only, with autoplay off; streams and items that cannot be
            // downloaded are ignored.
            case ITEM_GROUP_CACHE_DOWNLOAD: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        final Intent serviceIntent = new Intent("com.zenrino.onlinemusdic2018.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.zenrino.onlinemusdic2018.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                        return true;
                    }
                }
                return true;
            }

            // Cancels the download for that location; without a bound cache service nothing
            // happens.
            case ITEM_GROUP_CACHE_PAUSE: {
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }

            // Play and resume share playTrack, which restarts the service at that row.
            case ITEM_GROUP_CACHE_PLAY:
            case ITEM_GROUP_CACHE_RESUME: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause and stop act only when the row is the service's current item in this same
            // playlist, so a menu opened on another row cannot pause unrelated playback.
            case ITEM_GROUP_CACHE_PAUSE_PLAY: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            }

            case ITEM_GROUP_CACHE_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            }

            // For the service's current row the player is reset and the cached progress set to 0.
            // For any other row only the progress is reset, which needs the cache service. The
            // rows are re-bound only when something changed.
            case ITEM_GROUP_CACHE_RESET: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getTrackUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getTrackUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent to that service.
            case ITEM_GROUP_CACHE_REMOVE: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        final Intent serviceIntent = new Intent("com.zenrino.onlinemusdic2018.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI", audioItem.uri);
                        startService(serviceIntent);
                        return true;
                    }
                }
                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio242701_activity_title);

        final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub is replaced by the radio controls layout. With NO_ID the inflated root
            // keeps the id from its own layout.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain this list, since the following calls dereference it.
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (defaultTitleId == -1) {
            defaultTitleId = DefaultTitleProvider.getDefaultTitleId(this);
        }

        // Set when a track-info lookup was in progress before the restart; together with
        // showingTrackInfo it selects a maximum age of 0 for the playlist load.
        boolean loadExistingPlaylist = false;
        if (savedInstanceState != null) {
            // The keys here must match onSaveInstanceState, including the "LastBad7Html" spelling.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                loadExistingPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the title label right away, before the service reconnects and supplies
                // fresh text.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        // Only a fresh launch reads the autoplay index; after a rotation the track is already
        // playing and must not restart.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is busy loading or expanding this playlist, its broadcast will supply
        // the result, so only the flags and the refresh progress are restored in the else branch.
        if (Radio242701_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio242701_track_types, R.array.Radio242701_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 0 when track info is shown or being fetched, otherwise one day (86,400,000 ms).
                // The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
                // expandPlaylist.
                final long maxAgeMillis = (showingTrackInfo || loadExistingPlaylist ? 0 : DateUtils.DAY_IN_MILLIS);
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A playlist that needs no expanding is built here from the four resource arrays
                // and the assets folder. Its id is the activity's class name, the same id
                // expandPlaylist uses, so both paths label the playlist the same way.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio242701/radio_playlist_827017_266856_242701";
                final Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio242701_track_files,
                        R.array.Radio242701_track_titles, R.array.Radio242701_track_descriptions,
                        R.array.Radio242701_track_types);
                tracks.type = Playlist.PlaylistType.AUTOMATIC;
                tracks.playbackMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            // On a restore the flags already came from the saved state, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio242701_track_types, R.array.Radio242701_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio242701_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adContainer);

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs are created once per id and kept until removeDialog, while
        // onPrepareDialog runs before every showing; the contents are therefore filled in
        // onPrepareDialog.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dlg, final int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }

            case DIALOG_PROGRESS: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Backing out of the progress dialog cancels the lookup and removes the
                        // dialog, so the next showDialog builds a fresh one. Nothing happens when
                        // no task is set.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            Radio242701.this.removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry is kept only for playlists that expand. If a refresh started before
        // the menu existed, the progress starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adContainer);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup and drops the item and service references.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // Stays false for the shuffle entries and for repeat entries without a playlist, so those
        // selections are also passed to the base class and its answer is returned.
        boolean consumed = false;

        switch (id) {
            case R.id.goto_current_track: {
                consumed = true;

                // This entry always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }

            case R.id.refresh: {
                consumed = true;

                // The list position is saved before expanding so refreshPlaylistAdapter can scroll
                // back to it.
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.PlaybackMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.PlaybackMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }

            case R.id.share: {
                consumed = true;

                String messageText = "";
                // With a current track in the service, the message is listening_to wrapped around
                // the now-playing text, unless that text is the no_track string, followed by a
                // space and the item's location when it has one. Example: text "Morning Show" and
                // location U give listening_to("Morning Show") + " " + U.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, title);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    messageText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (messageText.length() == 0) {
                    final String message = DefaultTitleProvider.getTitle(this, defaultTitleId);
                    messageText = getString(R.string.listening_to, message);
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(sendIntent);

                break;
            }

            case R.id.stop: {
                consumed = true;

                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default: {
                break;
            }
        }

        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // The list position, player state and current index are saved every time the activity
        // leaves the foreground.
        super.onPause();

        savePlaybackState();
        // Cleared here and set again in onRetainCustomNonConfigurationInstance.
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each field below shows or hides its heading, divider line and text together.
                // Only non-empty values are shown. fillTrackInfo always blanks artist, album and
                // year, so those three stay hidden after a stream lookup.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                // An empty title is replaced by the track_has_no_title string, so the title row is
                // never hidden.
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    else {
                        title = getString(R.string.track_has_no_title);
                    }
                    text.setText(title);
                }

                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied only when there is a description, and
                        // posted so it runs after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                return;
            }

            case DIALOG_PROGRESS: {
                final AudioItem pending = pendingItem;
                // No pending item, for example after the progress dialog was cancelled and then
                // re-shown on restore. The dialog is removed on the next pass of the main loop
                // rather than from inside the prepare callback, and the lookup is reported as
                // failed.
                if (pending == null) {
                    if (handler != null) {
                        handler.post(new Radio242701ErrorRunnable(this));
                    }
                    return;
                }

                // A stream is looked up only when its location has not failed before. A known
                // failure shows the info at once with empty stream data, so the progress dialog
                // does not wait on a page that cannot be read.
                if (pending.type.isLiveStream()) {
                    if (isNewHtml(pending.uri)) {
                        pendingItem = pending;

                        // The listener remembers a stream whose status page could not be read
                        final RemoteMetadataTask task = new RemoteMetadataTask(new Radio242701MetadataListener(this, pending));
                        currentTask = task;
                        task.execute(new String[] { pending.uri });
                    }
                    else {
                        showTrackInfo(pending, StreamInfo.empty());
                    }
                    return;
                }

                pendingItem = pending;

                // For assets and files the dialog shows the item's own title and description with
                // the tags the task reads.
                final TrackInfoCallback callback = new Radio242701TrackInfoCallback(this, pending);

                // Assets are opened relative to the playlist folder. Example: folder "F" and uri
                // "a.mp3" give "F/a.mp3"; an empty or missing folder leaves the uri unchanged.
                if (pending.isAsset()) {
                    final AssetInfoTask task = new AssetInfoTask(callback);
                    currentTask = task;
                    try {
                        String assetPath = pending.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                    }
                    catch (final IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio242701ShowDefaultInfoRunnable(this, pending));
                        }
                    }
                }
                else {
                    // Any other item is read by location through FileMetadataTask.
                    final FileMetadataTask task = new FileMetadataTask(callback);
                    currentTask = task;
                    task.execute(new String[] { pending.uri });
                }
                return;
            }

            default: {
                return;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 map to the three RingtoneManager types. grantResults is empty when the
     * request was interrupted, which counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
            case PERMISSION_REQUEST_SET_NOTIFICATION:
            case PERMISSION_REQUEST_SET_ALARM: {
                int ringtoneType;
                if (requestCode == PERMISSION_REQUEST_SET_RINGTONE) {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                }
                else if (requestCode == PERMISSION_REQUEST_SET_NOTIFICATION) {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                }
                else {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                }

                final boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

                // The permission result carries no row, so the position saved by requestSaveAudio
                // is used.
                if (granted) {
                    setAsAudio(pendingPermissionPosition, ringtoneType);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared for every request code, including ones passed to the base class, so a finished
        // flow never leaves a stale position behind.
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only playlists that expand are refreshed on return. An EXPANDED status runs the
        // expansion again, a SAVED status loads the file with a one-day maximum age, and any other
        // status leaves the playlist as it is.
        if (playlistExpandable) {
            AdLoader.refresh();

            final PlaylistStatus status = Radio242701_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a lookup is pending; its presence on restore makes onCreate
        // load the playlist with age 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise the key
        // is not written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and the player type value 3. Both flags are
        // checked so that a bind already under way is not repeated.
        if (audioServiceBound == false && bindingAudioService == false) {
            bindingAudioService = true;
            final Intent intent = new Intent("com.zenrino.onlinemusdic2018.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with a plain intent; cacheConnection loads the cache data and
        // starts the sync once it connects.
        if (cacheBound == false) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zenrino.onlinemusdic2018.broadcast.STATE_CHANGED");
            filter.addAction("com.zenrino.onlinemusdic2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenrino.onlinemusdic2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenrino.onlinemusdic2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenrino.onlinemusdic2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Each receiver is registered only while its field is null and is cleared again in
            // onStop, so starts and stops stay paired.
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zenrino.onlinemusdic2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenrino.onlinemusdic2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zenrino.onlinemusdic2018.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.zenrino.onlinemusdic2018.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.zenrino.onlinemusdic2018.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.zenrino.onlinemusdic2018.Radio242701.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenrino.onlinemusdic2018.Radio242701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenrino.onlinemusdic2018.Radio242701.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenrino.onlinemusdic2018.Radio242701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenrino.onlinemusdic2018.Radio242701.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // On the first start the service has not connected yet, so this does nothing;
        // onServiceConnected repeats it once the service is available.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A paused track blinks again once the service reconnects.
        blinkRunnable.stop();

        // Saving is skipped while the manager is already saving or expanding, so two writes of the
        // same file do not overlap.
        if (playlistExpandable && !Radio242701_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still under way counts too, because bindService was already called with this
        // connection.
        if (audioServiceBound || bindingAudioService) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindingAudioService = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Broadcasts sent while the activity is stopped are missed; onStart catches up through
        // updatePlaybackUi.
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

        // Cleared so the views are looked up again after a restart, which also makes
        // updatePlaybackUi refresh the title once.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarItemsColor, final int menuTextColor) {
        // -1 means no swatch color; in that case the controls keep their background and
        // applyToolbarTheme may fall back to the theme color when menuTextColor is also -1.
        if (toolbarItemsColor != -1) {
            toolbarColor = toolbarItemsColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(menuTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles player broadcasts only while the service holds this playlist, so events from another
     * playlist do not touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.zenrino.onlinemusdic2018.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.STATE");
                intent.getIntExtra("com.zenrino.onlinemusdic2018.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlayerState name. Preparing resets the time, Stopped
                // clears the progress and blanks the title, Playing refreshes the whole UI, and
                // Paused starts the blink. Every state change then re-binds the rows.
                switch (AudioService.PlayerState.valueOf(stateText)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();

                        updatePlayPause(false);

                        stopBlinking();

                        // The title is blanked on stop unless it already shows the no_track
                        // string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPause(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPause(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.zenrino.onlinemusdic2018.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent, which is shown through
                // TimeFormatter like any other position.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.zenrino.onlinemusdic2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    final String formattedPosition = TimeFormatter.format(position);
                    setTimeText(formattedPosition);
                }
                else {
                    final int position = intent.getIntExtra("com.zenrino.onlinemusdic2018.extra.SEEK_POSITION", 0);
                    final String formattedPosition = TimeFormatter.format(position);
                    setTimeText(formattedPosition);
                }
                return;
            }
            if ("com.zenrino.onlinemusdic2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the player is stopped, new
                // non-empty text is blanked unless the label already shows no_track. Example:
                // stopped, label "Song A", new text "Song B" gives an empty label.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
                return;
            }
            if ("com.zenrino.onlinemusdic2018.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.zenrino.onlinemusdic2018.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                final String errorMessage = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.zenrino.onlinemusdic2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.zenrino.onlinemusdic2018.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Receives the playlist manager's results and swaps the loaded or expanded playlist into this
     * activity and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.zenrino.onlinemusdic2018.Radio242701.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean startPlayer = false;
                // Decided before the playlist field is replaced, by comparing the service's
                // playlist with the old one; a service without a playlist also counts.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    startPlayer = true;
                }
                // The loaded playlist gets repeat OFF and the playback mode from getPlaylistMode,
                // whatever the saved file held.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlaybackMode playbackMode = getPlaylistMode();
                final Playlist current = Radio242701_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = playbackMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // The loaded playlist is saved back through the manager right after it is
                    // adopted.
                    savePlaylist();
                    if (startPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.zenrino.onlinemusdic2018.Radio242701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is expanded from the resource arrays;
                // its result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }
            // Same swap as PLAYLIST_LOADED without saving here, since expandPlaylist asks the
            // manager to save after expanding. The refresh progress stops whether or not a
            // playlist arrived.
            if ("com.zenrino.onlinemusdic2018.Radio242701.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restartPlayer = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    restartPlayer = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlaybackMode playbackMode = getPlaylistMode();
                final Playlist current = Radio242701_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = playbackMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if ("com.zenrino.onlinemusdic2018.Radio242701.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.zenrino.onlinemusdic2018.Radio242701.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.STATUS");
                if (statusName == null) {
                    return;
                }
                final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                // Only an expansion error stops the refresh progress; loading and saving errors
                // change nothing here.
                switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING: {
                        return;
                    }
                    case ERROR_EXPANDING: {
                        stopRefreshAnimation();
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Hands the playlist current to the service while keeping the service's place in it. If the
     * service holds a playlist that neither matches the playlist field nor is the same playlist as
     * current, the method returns without touching the service.
     */
    private void syncServicePlaylist(final Playlist current) {
        if (audioService != null && current != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(current)) {
                        return;
                    }
                    // The service playlist's own index is kept when it still points at the item
                    // the service reports as current. Only when it is -1 or points elsewhere is
                    // that item searched in current, by indexOf first and then by uri. Example:
                    // service index -1 with item uri U at position 5 of current gives index 5.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = current.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = current.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }
                    // A result that is not a valid index in current, such as -1, leaves current's
                    // own index unchanged.
                    if (current.isValidIndex(currentTrackIndex)) {
                        current.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The player state is copied so the new playlist reports what the service is
                // doing.
                current.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(current);
            audioService.playerType = 3;
        }
    }

    private void updatePlayPause(final boolean playing) {
        // Exactly one of play and pause is visible: pause only while playing and while the service
        // holds this playlist.
        final boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void stopBlinking() {
        // The timer may have stopped during the invisible phase, so the label is forced visible.
        if (blinkRunnable != null && timeCurrentView != null) {
            blinkRunnable.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Reconciles the cache states of the rows with the cache service in the background.
    private void startCacheSync() {
        // The older task is cancelled; a cancelled task gets onCancelled instead of onPostExecute,
        // so it does not re-bind the rows.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        // AsyncTask.execute runs tasks one at a time on a shared background thread.
        cacheSyncTask.execute();
    }

    private void startBlinking() {
        if (blinkRunnable != null) {
            blinkRunnable.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void applyToolbarTheme(int textColor) {
        // -1 means no color was given: the primary text color of the toolbar theme is used, and if
        // the theme attribute is absent themeColor keeps its previous value.
        if (textColor == -1) {
            final int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
                themeColor = textColor;
            }
        }
        else {
            themeColor = textColor;
        }
        tintColor = themeColor;

        final int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        // SRC_IN keeps the icon shapes and paints them in themeColor, so play, pause and stop
        // match the title and time text.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Worked example: title "T", album "A", artist "B" and no shoutcast give "T (A, B)". Only
     * artist "B" gives "T (B)". A shared link is appended after a space. Without a title the
     * location is used. A non-empty message is wrapped in listening_to.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String message = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                String about = "";

                final String trackAlbum = item.album;
                final String trackArtist = item.artist;
                final String trackShoutcast = item.shoutcast;

                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasShoutcast = (trackShoutcast != null && trackShoutcast.length() > 0);
                if (hasAlbum || hasArtist || hasShoutcast) {
                    about = title + " (";
                    if (hasAlbum) {
                        about += trackAlbum;
                        if (hasArtist) {
                            about += ", " + trackArtist;
                        }
                        if (hasShoutcast) {
                            about += ", " + trackShoutcast;
                        }
                    }
                    else {
                        if (hasArtist) {
                            about += trackArtist;
                            if (hasShoutcast) {
                                about += ", " + trackShoutcast;
                            }
                        }
                        else {
                            if (hasShoutcast) {
                                about += trackShoutcast;
                            }
                        }
                    }
                    about += ")";
                }
                else {
                    about = title;
                }

                if (item.hasUrl()) {
                    if (about.length() > 0) {
                        about += " ";
                    }
                    about += item.uri;
                }
                message = about;
            }
            else {
                if (item.uri != null && item.uri.length() > 0) {
                    message = item.uri;
                }
            }
        }

        // A null item, or one with neither title nor location, gives an empty string; both share
        // paths then fall back to the default title.
        return message.length() > 0 ? getString(R.string.listening_to, message) : message;
    }

    private SharedPreferences getPrefs() {
        // A named preference file for the repeat and playback modes, separate from the activity's
        // own getPreferences file that holds the list position.
        return getSharedPreferences("com.zenrino.onlinemusdic2018.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.PlaybackMode getPlaylistMode() {
        final String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // The stored mode wins. Without one, the playlist's mode is used, then the service's, then
        // SEQUENTIAL. Example: nothing stored, no playlist and no service give SEQUENTIAL.
        Playlist.PlaybackMode mode = savedMode != null ? Playlist.PlaybackMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.playbackMode;
            }
            if (audioService != null) {
                return audioService.getPlaybackMode();
            }
            mode = Playlist.PlaybackMode.SEQUENTIAL;
        }
        return mode;
    }

    private String getRingtoneTypeName(final int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }

            default: {
                // Only the three RingtoneManager types have names; the callers pass only those.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, as with an empty list or no fully visible
            // row, is stored as 0.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further into the background.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // True when the service holds this playlist, whether or not audio is actually playing.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isNewHtml(final String location) {
        // False for a null location or for the last location whose status page failed.
        return (location != null && location.equals(lastBadHtml) == false);
    }

    private boolean cachedFileExists(final String fileName) {
        // False when the cache service is unbound or the name is empty; otherwise the path comes
        // from the service and is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                // The title is set only when the label has not been looked up yet, which after
                // onStop or playTrack is every first call. It also requires the service to hold
                // this playlist.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Starts the one-second progress loop, which stops itself once the player
                    // stops playing.
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPause(audioService.isPlaying());
        }
    }

    private void setTimeText(final String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTrackTitle(final String text) {
        // statusText is kept even when the label is missing, so it can still be saved and
        // restored.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
        // passes.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(Radio242701.this) : true);
    }

    private void requestWriteSettingsPermission(final int permissionRequest, final int position) {
        // The request and row are stored before the prompt. OK opens this package's write-settings
        // screen and the flow resumes in onActivityResult; any other button or cancel clears the
        // pair.
        pendingPermissionRequest = permissionRequest;
        pendingPermissionPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.zenrino.onlinemusdic2018"));
                        startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        });
    }

    private void requestSaveAudio(final int permissionRequest, final int position) {
        // The pair is stored first because the permission result does not carry the row.
        pendingPermissionRequest = permissionRequest;
        pendingPermissionPosition = position;
        // Without storage permission the user is either shown an explanation first or asked
        // directly, and the flow resumes in onRequestPermissionsResult. With the permission
        // already granted the item is set at once and the pair cleared.
        if (ContextCompat.checkSelfPermission(Radio242701.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio242701.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio242701.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                            }

                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(Radio242701.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequest);
            }
            return;
        }
        switch (permissionRequest) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                setAsAudio(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case PERMISSION_REQUEST_SET_NOTIFICATION: {
                setAsAudio(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case PERMISSION_REQUEST_SET_ALARM: {
                setAsAudio(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    private void setAsAudio(final int position, final int ringtoneType) {
        final String externalStorageState = Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage; otherwise a toast names the sound type
        // that could not be set.
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(Radio242701.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
                // Live streams cannot be used as sounds. A ringtone also needs telephony, while
                // notification and alarm sounds do not.
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(Radio242701.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                }
                else {
                    if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The item, its assets folder and the sound type go to SetRingtoneService,
                        // whose results come back as SetRingtoneService broadcasts.
                        final Intent intent = new Intent(Radio242701.this, SetRingtoneService.class);
                        intent.putExtra("com.zenrino.onlinemusdic2018.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.zenrino.onlinemusdic2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zenrino.onlinemusdic2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(Radio242701.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                Toast.makeText(Radio242701.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio242701.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(final int track) {
        if (playlist != null) {
            // The index moves even when nothing can play, so the list still reflects the chosen
            // row.
            playlist.setCurrentIndex(track);
        }

        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            // The item comes from the adapter; without an adapter, an item or a bound service,
            // nothing starts.
            audioItem = (AudioItem) playlistAdapter.getItem(track);
        }

        if (audioItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;

        audioService.setCacheEnabled(false);
        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.zenrino.onlinemusdic2018.extra.TRACK_INDEX", track);

        startService(intent);
        // Cleared so the next updatePlaybackUi looks up the label and sets the new title.
        trackTitleView = null;

        // When the service is not bound yet, it is bound with the same play intent and
        // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
        if (audioServiceBound == false) {
            bindingAudioService = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updatePlaybackUi();
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        // The mode goes to the service, the playlist and the stored preference. The toast appears
        // only with text: the menu passes null, the repeat indicator passes a message.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setPlaylistMode(final Playlist.PlaybackMode playlistMode, final String toastText) {
        // The mode is written to both this playlist and the service's playlist, which may be
        // different objects, and then stored.
        if (playlist != null) {
            playlist.playbackMode = playlistMode;
        }

        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackMode = playlistMode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(final String text) {
        if (text == null || text.length() <= 0) {
            return;
        }

        if (toast == null) {
            // Created once with empty text; later calls only change the text and show it again.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast == null) {
            return;
        }

        toast.setText(text);
        toast.show();
    }

    private void showConfirmDialog(
            final String message, final DialogInterface.OnClickListener yesNoListener, final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, and the callers switch on which button was pressed.
        new AlertDialog.Builder(Radio242701.this).setMessage(message).setPositiveButton(android.R.string.ok, yesNoListener)
                .setNegativeButton(android.R.string.cancel, yesNoListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Binds the current playlist to the list: the adapter is created on the first call and given
     * the new playlist afterwards, then the cache sync restarts and the saved scroll position is
     * restored.
     */
    private void refreshPlaylistAdapter() {
        if (recycler == null) {
            return;
        }

        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio242701);
            recycler.setAdapter(adapter);
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay needs both the playlist and the service; otherwise autoPlayTrack is kept for
        // onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        // The launch track starts when the service is stopped, or paused on another playlist.
        // Example: autoPlayTrack 2 with the service stopped plays row 2. When the service is busy
        // the request is dropped, but autoPlayTrack and autoPlayPending are still cleared.
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrack(autoPlayTrack);
            }
            else if (audioService.isPaused() && !samePlaylist) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        }
        else {
            if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                }
                else if (audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private static String getEventName() {
        // Returns "radio_event".
        final String eventName = "Radio";
        return eventName.toLowerCase() + "_event";
    }

    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.zenrino.onlinemusdic2018.Radio242701.PlaylistManager.action.LOAD", null,
                this, Radio242701_PlaylistManager.class);
        intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILENAME", JSON_FILENAME);
        // The maximum age is passed through as given; onCreate uses 0 or one day and onRestart one
        // day.
        intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.zenrino.onlinemusdic2018.Radio242701.PlaylistManager.action.SAVE", null,
                this, Radio242701_PlaylistManager.class);
        intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILENAME", JSON_FILENAME);
        // The playlist reaches the manager through its static setter before the service starts,
        // because the intent carries only the file name.
        Radio242701_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        final Intent intent = new Intent("com.zenrino.onlinemusdic2018.Radio242701.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio242701_PlaylistManager.class);
        // The manager is seeded with a playlist built from the expander settings alone, with no
        // tracks added, and receives the four resource array ids to expand. The result is saved to
        // the JSON file and announced as PLAYLIST_EXPANDED.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio242701/radio_playlist_827017_266856_242701";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.playbackMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio242701_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILES_RES_ID", R.array.Radio242701_track_files);
        intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio242701_track_titles);
        intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio242701_track_descriptions);
        intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio242701_track_types);
        intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILENAME", JSON_FILENAME);
        intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the refresh progress now, or defers it until the menu exists.
        updateRefreshMenu();
    }

    // Starts the refresh progress now, or once the menu item exists
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // The progress is stopped and any deferred start cancelled, whether or not the menu
            // exists.
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    void showTrackInfo(final AudioItem mediaItem, final StreamInfo shoutcastData) {
        // Clears the task and item first, then moves the dialog work to the main thread through
        // the handler.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The order matters: the progress dialog goes first, the fields are filled and
                    // showingTrackInfo is set before showDialog, because onPrepareDialog fills the
                    // info dialog only while that flag is true.
                    Radio242701.this.removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(mediaItem, shoutcastData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio242701.this.showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(mediaItem.uri);
                }
            });
        }
    }

    /**
     * Static helpers that clear or reset the lookup state of the given instance.
     */
    static void clearCurrentTask(final Radio242701 radio) {
        radio.currentTask = null;
    }

    static void resetTrackInfoScroll(final Radio242701 radio) {
        radio.trackInfoScrollY = 0;
    }

    static void clearPendingItem(final Radio242701 radio) {
        radio.pendingItem = null;
    }

    private void fillTrackInfo(final AudioItem mediaItem, final StreamInfo shoutcastData) {
        String messageText;
        String shoutcastText;
        // Null or empty stream data shows only the item's title and leaves the stream status text
        // empty.
        if (shoutcastData == null || shoutcastData == StreamInfo.empty()) {
            messageText = mediaItem.title;
            shoutcastText = "";
        }
        else {
            final String nl = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, two line separators and
            // the song title. Example: "Station" and "Tune" give "Station", a blank line and
            // "Tune".
            if (shoutcastData.getSongTitle().length() > 0) {
                messageText = mediaItem.title + nl + nl + shoutcastData.getSongTitle();
            }
            else {
                messageText = mediaItem.title;
            }

            // Five lines: online when status is non-zero and offline otherwise, then current and
            // unique listeners, peak listeners, maximum listeners and bitrate, each formatted by
            // its string resource.
            shoutcastText = (getString(shoutcastData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + nl + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastData.currentListeners), Integer.valueOf(shoutcastData.uniqueListeners))
                    + nl + getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastData.peakListeners))
                    + nl + getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastData.maxListeners))
                    + nl + getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastData.bitrate)));
        }

        trackInfoTitle = messageText;
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the playlist item, never from the stream data.
        trackInfoDescription = mediaItem.description;
    }
}
