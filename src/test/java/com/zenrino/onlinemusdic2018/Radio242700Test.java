/*
 * Exercises the Radio242700 screen end to end through AppHost. The tests tap rows to play and
 * stop, use the shuffle, repeat and share menu items, open the track-info dialog fed by the
 * station server's status pages, and download and delete a file through the cache. A fresh
 * StationServer on its default port is started before each test and stopped after it, around an
 * AppHost that opens the screen and is closed first. The last three tests hand the screen to
 * AppHost checks shared with the other station screens.
 */
package com.zenrino.onlinemusdic2018;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import stubs.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Radio242700 used from the app's start, as a user goes.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio242700Test {
    /**
     * The server is created with each test instance and started in setUp. The station-is-down test
     * also stops it early, before tearDown stops it again.
     */
    private StationServer stations = new StationServer(StationServer.DEFAULT_PORT);
    private AppHost host;
    private Radio242700 screen;

    @Before
    public void setUp() throws Exception {
        stations.start();
        host = new AppHost(stations);
        screen = host.open(Radio242700.class, R.string.Radio242700_activity_title);
    }

    @After
    public void tearDown() {
        host.close();
        stations.stop();
    }

    private TextView dialogText(int id) {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void playsTappedStationThenStops() throws Exception {
        // The main screen's list is checked first and must show seven entries.
        assertEquals(7, Robolectric.buildActivity(MainActivity.class).setup().get().getListView().getCount());
        RecyclerView list = host.list(screen);
        String[] titles = screen.getResources().getStringArray(R.array.Radio242700_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        // Row 1 shows the second entry of the screen's title array and plays station 1's stream.
        assertEquals(titles[1], ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText());

        list.getChildAt(1).performClick();
        // Player state and button visibility are read only after host.run(), so each click's
        // effects must be complete by then.
        host.run();
        assertEquals(AudioService.PlayerState.Playing, host.audio.getPlayerState());
        assertEquals(stations.station(1).streamUrl(), host.audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // While playing, pause is shown and play is hidden; after stop, play is visible again.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(titles[1], ((TextView) screen.findViewById(R.id.track_title)).getText());

        screen.findViewById(R.id.stop).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Stopped, host.audio.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatMenuItemsSetModesAndPreferences() throws Exception {
        // A row is played first so that host.audio holds the playlist whose modes the menu items
        // change.
        host.list(screen).getChildAt(0).performClick();
        host.run();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        Playlist playing = host.audio.getPlaylist();
        assertEquals(Playlist.PlaybackMode.SHUFFLE, playing.playbackMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        // The modes are stored as their enum names in the preferences file named after
        // AudioActivity, opened with mode 0 (private).
        SharedPreferences preferences = screen.getSharedPreferences("com.zenrino.onlinemusdic2018.AudioActivity", 0);
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, playing.repeatMode);
        assertEquals("OFF", preferences.getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoShowsStatusPage() throws Exception {
        // An open stream connection makes the server count one listener, and the 300 ms sleep
        // gives it time to do so before the lookup.
        InputStream listener = new URL(stations.station(0).streamUrl()).openStream();
        try {
            Thread.sleep(300);
            host.contextMenu(screen, 0, 6);
        } finally {
            // The connection is closed only after the context menu returns, so the dialog is built
            // while the listener is still counted.
            listener.close();
        }
        assertTrue(dialogText(R.id.title_text).getText().toString().contains(stations.station(0).currentSong()));
        String status = dialogText(R.id.shoutcast_text).getText().toString();
        assertTrue(status, status.contains("Listeners: 1 (1 unique)"));
        assertTrue(status, status.contains("Max listeners: " + stations.station(0).maxListeners));

    }

    @Test
    public void trackInfoOfStationThatIsDownShowsNoStreamBlock() throws Exception {
        // With the server down the lookup fails, so the dialog shows the row's own title and
        // description and hides the status block.
        stations.stop();
        host.contextMenu(screen, 1, 6);
        assertEquals("Jazz Corner", dialogText(R.id.title_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
        assertEquals("Jazz around the clock.", dialogText(R.id.description_text).getText().toString());
    }

    @Test
    public void shareSendsListeningToText() throws Exception {
        host.list(screen).getChildAt(0).performClick();
        host.run();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Radio One " + stations.station(0).streamUrl(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadableRowDownloadsThroughCacheAndIsDeleted() throws Exception {
        String uri = stations.fileUrl("tone-a.wav");
        // Menu item 12 on row 2 leaves the file at the cache's path, with the served byte count
        // and the DOWNLOADED state. Item 19 on the same row removes it.
        host.contextMenu(screen, 2, 12);
        File file = new File(host.cache.getFilePath(uri));
        assertTrue(file.isFile());
        assertEquals(stations.file("tone-a.wav").length, file.length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, host.cache.getCacheItem(uri).state);

        host.contextMenu(screen, 2, 19);
        assertFalse(file.exists());
    }

    @Test
    public void indicatorsCycleShuffleAndRepeatModes() throws Exception {
        // This is the same shared check that the other station screens run through AppHost.
        host.cycleModes(screen);
    }

    @Test
    public void pausedTrackStopsBlinkingOnceTheScreenIsLeft() throws Exception {
        host.leavePaused(screen);
    }

    @Test
    public void screenOpenedFromNotificationKeepsPlayingWhenTurned() throws Exception {
        host.reopenFromNotificationAndTurn(screen);
    }
}
