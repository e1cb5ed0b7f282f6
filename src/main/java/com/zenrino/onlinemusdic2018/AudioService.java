/*
 * Plays a Playlist's tracks through one MediaPlayer at a time and reports each change as a local
 * broadcast: state, position once a second while playing, track, now-playing text and errors.
 * Screens send PLAY, PAUSE, STOP, PREVIOUS and NEXT intents through onStartCommand and bind to the
 * service for queries. A PLAY for a playlist it does not hold fires the request's load intent,
 * waits for the manager's PLAYLIST_LOADED broadcast, then adopts the playlist the manager handed
 * over through onPlaylistLoaded. playTrack is the single way into playback, and every stop goes
 * through resetPlayback.
 */
package com.zenrino.onlinemusdic2018;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the screens' playlists.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; isPlaying counts it as playing.
     */
    public enum PlayerState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PREFIX = "com.zenrino.onlinemusdic2018.";

    /**
     * Actions the screens put into their intents; the getters at the end hand them out.
     */
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /**
     * All of these go out through broadcast(), which adds CATEGORY_DEFAULT, so a receiver's filter
     * must list that category to match.
     */
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    // Written by the screens' shuffle and repeat menus.
    private static final String AUDIO_PREFERENCES = PREFIX + "AudioActivity";

    /**
     * The channel is created in onCreate on Android O and later, before any notification uses it.
     */
    private static final String CHANNEL_ID = "playback";
    /**
     * The same id is used for every startForeground call, so a new track replaces the notification
     * rather than adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The playlist a manager loaded last, kept for the service to adopt.
     */
    private static volatile Playlist loadedPlaylist;

    /**
     * Called by the playlist managers on their worker thread after a fresh load.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        // Overwrites any earlier hand-over; the load receiver takes it only when its id matches
        // the pending PLAY.
        loadedPlaylist = playlist;
    }

    /**
     * Called by the playlist managers with the playlist as it was before its expansion; a loaded
     * copy of it is out of date from now on.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        // Read once into a local so the check and the clear see the same value; a different
        // playlist stays in place.
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.isSamePlaylist(playlist)) {
            loadedPlaylist = null;
        }
    }

    /**
     * Set by the screens to 3 and sent back with every state change.
     */
    public int playerType;

    private final IBinder binder = new ServiceBinder<AudioService>(this);
    /**
     * On the main looper, so positionTicker runs there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    // The track in the player; null while stopped.
    private AudioItem currentItem;
    private boolean cacheEnabled;
    /**
     * Set by playTrack for non-asset items: true when no cached file exists and the remote uri is
     * played.
     */
    private boolean streaming;
    // A PLAY for a playlist the service does not hold waits here for its manager's load.
    private String pendingPlaylistId;
    /**
     * -1 when the PLAY named no track; it is passed on to the playlist as it is.
     */
    private int pendingTrackIndex;
    /**
     * At most one is registered; a new wait replaces it, and onDestroy unregisters it.
     */
    private BroadcastReceiver loadReceiver;

    /**
     * Reposts itself every 1000 ms only while Playing, so a pause, stop or error ends the loop on
     * its next run.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
                broadcast(intent);
                handler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from Android O; older versions show the notification without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Keeps the previous value when the binding intent carries no player type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Every start command may update playerType, even one without a known action.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                resetPlayback();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // Moves the playlist's index first and then plays whatever is there; playTrack
                // stops playback when no track is found.
                if (playlist != null) {
                    playlist.previous();
                    playTrack(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    playlist.next(Playlist.TrackAdvanceReason.MANUAL);
                    playTrack(playlist.getCurrentIndex());
                }
            }
        }
        // The service is not recreated after the system kills it; playback resumes only on a new
        // command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player and any pending load receiver, so neither outlives the service.
        releasePlayer();
        if (loadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loadReceiver);
        }
        super.onDestroy();
    }

    /**
     * A PLAY naming a playlist the service does not hold fires the intent that loads it, and
     * plays the track once the manager has loaded it. A paused track is resumed, and the track
     * already in the player is not started again.
     */
    private void play(Intent intent) {
        // -1 means no track was named; the playlist's current track is used further down.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY naming another playlist never plays the held one, even when the load cannot be
        // started.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            if (loadIntent != null && managerPrefix != null) {
                // The receiver is registered before the load intent is sent, so a fast load
                // broadcast is not missed.
                waitForPlaylist(playlistId, index, managerPrefix);
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            // In both cases playback waits; the load receiver starts it later.
            return;
        }
        if (playlist == null) {
            return;
        }
        // Modes are re-read on every PLAY, so changes made in the screens' menus take effect.
        readModes(playlist);
        if (index < 0) {
            // With no current track (-1) this starts at track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // For example, PLAY with index 2 while track 2 is paused resumes it; while it is Preparing
        // nothing happens, because onPrepared will start it.
        if (state != PlayerState.Stopped && index == playlist.getCurrentIndex()
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (state == PlayerState.Paused) {
                player.start();
                startPlaying();
            }
            return;
        }
        // The track played is the index the playlist reports after the set, not the raw argument.
        playlist.setCurrentIndex(index);
        playTrack(playlist.getCurrentIndex());
    }

    private void waitForPlaylist(String playlistId, int index, String managerPrefix) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // An earlier wait is dropped, so only the latest PLAY for an unloaded playlist is served.
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Playlist loaded = loadedPlaylist;
                // Loads of other playlists are ignored and the receiver stays registered.
                if (loaded != null && pendingPlaylistId.equals(loaded.id)) {
                    LocalBroadcastManager.getInstance(AudioService.this).unregisterReceiver(this);
                    loadReceiver = null;
                    // setPlaylist also applies the stored modes before the track starts.
                    setPlaylist(loaded);
                    loaded.setCurrentIndex(pendingTrackIndex);
                    playTrack(loaded.getCurrentIndex());
                }
            }
        };
        // With a manager prefix p, the action is p + "broadcast.PLAYLIST_LOADED".
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadReceiver, filter);
    }

    /**
     * Starts the playlist's track at index, or stops when there is none (-1).
     */
    private void playTrack(int index) {
        // Callers check that playlist is set before calling this.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            resetPlayback();
            return;
        }
        // The old player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Track and text broadcasts go out before the source is opened, so screens show the new
        // title even when opening fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(text);
        try {
            if (item.isAsset()) {
                // Assets are looked up under the playlist's folder, as folder/uri.
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The descriptor can be closed once setDataSource has returned.
                descriptor.close();
            } else {
                // A copy downloaded to the audio cache is played in place of the remote file.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // "" when no cache is registered under audio_cache.dat or the item has no
                // downloaded entry there.
                String path = cache != null && cache.hasEntry(item.uri) ? cache.getPath(item.uri) : "";
                // new File("").isFile() is false, so with no cache entry, or with a listed file
                // that has since been deleted, the remote uri is streamed.
                streaming = !new File(path).isFile();
                player.setDataSource(streaming ? item.uri : path);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Failures go through onError, which stops playback and broadcasts the message;
            // returning here skips prepareAsync.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        // The state is set before prepareAsync, so isPlaying is already true while the source
        // loads.
        setState(PlayerState.Preparing);
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        startPlaying();
    }

    /**
     * The playlist decides what follows: the same track when one repeats, none (-1) at the end.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        playlist.next(Playlist.TrackAdvanceReason.COMPLETED);
        // The playlist moves its index first, and playTrack stops when it reports none.
        playTrack(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The message is built before resetPlayback, which clears currentItem and would turn the
        // text into no_track.
        String message = getString(R.string.unable_to_play, getNowPlayingText());
        resetPlayback();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    private void startPlaying() {
        setState(PlayerState.Playing);
        // Rebuilding the notification on each start keeps its title and tap target on the current
        // track.
        startForeground(NOTIFICATION_ID, buildNotification());
        // Removing before posting keeps exactly one ticker loop running.
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE during Preparing or Stopped is ignored.
        if (state == PlayerState.Playing) {
            player.pause();
            handler.removeCallbacks(positionTicker);
            // false keeps the notification showing while the service leaves the foreground.
            stopForeground(false);
            setState(PlayerState.Paused);
        }
    }

    /**
     * Stops and releases the current track; the playlist keeps its current index.
     */
    public void resetPlayback() {
        releasePlayer();
        currentItem = null;
        // true removes the notification along with the foreground state.
        stopForeground(true);
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        // The ticker is removed first, so it never asks a released player for its position.
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Tapping it opens the playing screen, whose class name is the playlist id, on the track.
     */
    private Notification buildNotification() {
        Intent intent = new Intent();
        // Needs a playlist, which startPlaying always has through playTrack.
        intent.setClassName(this, playlist.id);
        intent.putExtra("AutoPlayTrack", playlist.getCurrentIndex());
        intent.putExtra("fromNotification", true);
        // Needed because a service, not an activity, starts the screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent whose extras follow the
        // latest track.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so screens that hold it can read the state without a
            // broadcast.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every outgoing broadcast carries CATEGORY_DEFAULT, so receivers must list it in their
        // filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * A mode the screens have not stored yet leaves the playlist's own.
     */
    private void readModes(Playlist target) {
        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
        // valueOf throws on a stored name the enum lacks; a missing key keeps the playlist's
        // current mode.
        target.playbackMode = Playlist.PlaybackMode.valueOf(
                preferences.getString("PLAYLIST_MODE", target.playbackMode.name()));
        target.repeatMode = Playlist.RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE", target.repeatMode.name()));
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A null playlist is accepted; PLAY then does nothing until a playlist is set.
        if (playlist != null) {
            readModes(playlist);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Changes only the held playlist; the next PLAY re-reads the stored mode through
        // readModes.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaybackMode getPlaybackMode() {
        return playlist != null ? playlist.playbackMode : Playlist.PlaybackMode.SEQUENTIAL;
    }

    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    /**
     * In milliseconds; -1 while no track is playing or paused.
     */
    public int getPosition() {
        return state == PlayerState.Playing || state == PlayerState.Paused ? player.getCurrentPosition() : -1;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing || state == PlayerState.Preparing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True while the current item plays from the network rather than from the app or the cache.
     */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset() && streaming;
    }

    /**
     * These let bound screens build intents without copying the action strings.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
