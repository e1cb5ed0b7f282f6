/*
 * Checks AudioService's playback through the intents a radio screen sends: starting, pausing and
 * resuming, moving past the last track, completing under each repeat mode, failing sources, and
 * loading a playlist it does not hold. The station addresses are only registered as shadow media
 * lasting 1000 ms; the server object is never started. Each step calls onStartCommand directly and
 * idles the main looper. The service's local broadcasts are collected so events() can return them
 * as a trace of names and states since the previous call.
 */
package com.zenrino.onlinemusdic2018;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService driven with the intents the radio screens send; the station addresses are the
 * host's media, each one second long.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.zenrino.onlinemusdic2018.";
    private static final String SCREEN = P + "Radio242700";
    /**
     * Never started; only its addresses are used as data sources.
     */
    private final StationServer stations = new StationServer(8710);
    /**
     * Positions matter: indexes 0 and 1 are streams and 2 is a file, titled by playlist() in that
     * order.
     */
    private final String[] urls = {stations.station(0).streamUrl(), stations.station(1).streamUrl(),
            stations.fileUrl("tone-a.wav")};
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Context context;
    private AudioService service;
    private Playlist playlist;
    /**
     * The shadow of the most recently created MediaPlayer, kept by the create listener so errors
     * can be injected into it.
     */
    private ShadowMediaPlayer lastPlayer;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        for (String url : urls) {
            // 1000 ms duration with no preparation delay; the completion test idles 1500 ms to
            // pass the end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Created and bound once per test with a START intent; setup never hands it the playlist,
        // which the last test relies on.
        Intent start = new Intent(P + "audio.action.START", null, context, AudioService.class);
        start.putExtra(P + "extra.PLAYER_TYPE", 3);
        service = Robolectric.buildService(AudioService.class, start).create().bind().get();
        playlist = playlist(urls);
    }

    private Playlist playlist(String... uris) {
        String[] titles = {"Radio One", "Jazz Corner", "Tone A"};
        // Titles, the third column and the kinds line up with the uris by position: urls[0] is
        // Radio One, urls[1] Jazz Corner, urls[2] Tone A.
        return new Playlist.PlaylistExpander(SCREEN, "Radio242700").addTracks(uris, titles,
                new String[]{"", "", ""}, new String[]{"stream", "stream", "file"}).build();
    }

    /** What a screen's playTrackAt and play button do. */
    private void play(int index) {
        // The playlist is set again before every play, as a screen does.
        service.setPlaylist(playlist);
        send(service.getPlayAction(), index);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, service.getClass());
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        // startId is always 1, and idling afterwards runs what the service posted.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setRepeatMode(Playlist.RepeatMode mode) {
        // Written with commit() to the screens' preference file, so the value is stored before the
        // next play.
        context.getSharedPreferences(P + "AudioActivity", 0).edit().putString("REPEAT_MODE", mode.name()).commit();
    }

    /** The broadcasts since the last call, STATE_CHANGED with its state. */
    private List<String> events() {
        // Idles first so pending local broadcasts are delivered before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> events = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String state = intent.getStringExtra(P + "extra.STATE");
            // A STATE_CHANGED with state Playing reads STATE_CHANGED:Playing; other actions keep
            // only their last segment.
            events.add(state != null ? name + ":" + state : name);
        }
        // Cleared so the next call sees only newer broadcasts.
        broadcasts.clear();
        return events;
    }

    @Test
    public void playStartsTrackAndNotificationOpensScreen() {
        play(1);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals("Jazz Corner", service.getNowPlayingText());
        // The exact order a start produces: track and text first, then Preparing, Playing and a
        // position update.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing", "POSITION_CHANGED"), events());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification reopens the screen at the playing index and marks that it came from the
        // notification.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("AutoPlayTrack", -1));
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseThenPlayResumesTrack() {
        play(1);
        // Plays 400 ms on the looper clock; events() then discards the start's broadcasts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        events();
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        play(1);
        assertEquals(Arrays.asList("STATE_CHANGED:Paused", "STATE_CHANGED:Playing", "POSITION_CHANGED"), events());
        // Resuming continues from 400 ms rather than restarting at 0.
        assertEquals(400, service.getPosition());
    }

    @Test
    public void nextAtLastTrackWrapsOnlyWhenAllRepeat() {
        play(2);
        // Index 2 is the last of three, so with ALL_TRACKS next wraps to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        play(2);
        // With OFF, next past the end stops the player and the text falls back to the no_track
        // string.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getNextAction(), -1);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void completionRepeatsOneTrackAndStopsAfterLastTrack() {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(0);
        events();
        // 1500 ms passes the 1000 ms duration once, so the completion handling has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertSame(playlist.getItem(0), service.getCurrentItem());
        // Replaying the same item still announces a track change.
        assertTrue(events().containsAll(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED:Playing")));
        setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        // After the last track completes under OFF, the playlist has no current index.
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void unplayableSourcesReportErrorAndStop() {
        // setDataSource for urls[0] throws, so play(0) stops at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(urls[0]), new IOException("refused"));
        String silent = stations.station(2).streamUrl();
        // A -1 preparation delay keeps this source preparing, so the failure is injected through
        // the last created player instead.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(silent), new ShadowMediaPlayer.MediaInfo(1000, -1));
        playlist = playlist(urls[0], silent);
        play(0);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        play(1);
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        List<String> errors = new ArrayList<String>();
        // broadcasts was not cleared here, so both failures are seen in order, each naming its
        // title.
        for (Intent intent : broadcasts) {
            if (intent.hasExtra(P + "extra.ERROR_MESSAGE")) {
                errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }
        assertEquals(Arrays.asList("Unable to play Radio One", "Unable to play Jazz Corner"), errors);
    }

    @Test
    public void playOfUnheldPlaylistLoadsItThroughItsManager() throws Exception {
        // The playlist file the manager will read back.
        new Playlist.PlaylistFile(playlist).save(context, "Radio242700_playlist.json");
        Intent load = Radio242700_PlaylistManager.createLoadIntent(context, "Radio242700_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", SCREEN);
        // The service holds no playlist, so it fires the load PendingIntent and stays Stopped.
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Radio242700_PlaylistManager.getActionPrefix());
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        Intent fired = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // filterEquals compares action, data, type, component and categories, not extras.
        assertTrue(load.filterEquals(fired));
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        // Running the manager's work hands the loaded playlist to the service, which then plays
        // the requested index.
        Robolectric.buildService(Radio242700_PlaylistManager.class, fired).create().get().onHandleIntent(fired);
        shadowOf(Looper.getMainLooper()).idle();
        // A new instance read from the file, known by the same id.
        assertNotSame(playlist, service.getPlaylist());
        assertEquals(SCREEN, service.getPlaylist().id);
        assertEquals(urls[1], service.getCurrentItem().uri);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    }
}
