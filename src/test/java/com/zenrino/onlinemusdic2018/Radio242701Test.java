/*
 * Exercises the Radio242701 screen through AppHost. Its list is not read from resources; on first
 * start it is built by expanding the station server's remote playlist and saving the result. The
 * tests check playback from a tapped row, the five expanded rows, the saved playlist file and
 * status, and the track-info dialog for an expanded stream. StationServer runs on its default port
 * in each test and is started before the screen opens, so the expansion can reach it.
 */
package com.zenrino.onlinemusdic2018;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;

import stubs.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Radio242701 used from the app's start: its list is the station server's remote playlist,
 * expanded by its playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio242701Test {
    private StationServer stations = new StationServer(StationServer.DEFAULT_PORT);
    private AppHost host;
    private Radio242701 screen;

    @Before
    public void setUp() throws Exception {
        stations.start();
        host = new AppHost(stations);
        screen = host.open(Radio242701.class, R.string.Radio242701_activity_title);
    }

    @After
    public void tearDown() {
        host.close();
        stations.stop();
    }

    private String rowTitle(int row) {
        // Reads the title text of a row. Rows are children of the RecyclerView, so getChildAt only
        // finds a row that is laid out.
        return ((TextView) host.list(screen).getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void playsTappedStationThenStops() throws Exception {
        host.list(screen).getChildAt(1).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Playing, host.audio.getPlayerState());
        // Row 1 of the expanded list is station 1's stream, in the same order as the remote
        // playlist.
        assertEquals(stations.station(1).streamUrl(), host.audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.stop).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Stopped, host.audio.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void remotePlaylistIsExpandedIntoItsStreamsAndSaved() throws Exception {
        // No saved list on a first start: LOAD reports NOT_FOUND, and the screen has the
        // manager expand stations.pls, then save the result.
        assertEquals(5, host.list(screen).getAdapter().getItemCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(stations.station(i).name, rowTitle(i));
        }
        // The fifth row comes from the playlist's file entry, not from the remote stations.
        assertEquals("Tone B", rowTitle(4));
        assertTrue(screen.getFileStreamPath("Radio242701_playlist.json").isFile());
        // The file exists and the status reads SAVED as soon as the screen is open, with no extra
        // host.run().
        assertEquals(PlaylistStatus.SAVED, Radio242701_PlaylistManager.getStatus(screen));
    }

    @Test
    public void trackInfoShowsStatusPageOfExpandedStream() throws Exception {
        // One listener connects to station 2, which is row 2 of the expanded list, so its status
        // page reports one listener.
        InputStream listener = new URL(stations.station(2).streamUrl()).openStream();
        try {
            Thread.sleep(300);
            // The connection stays open until the menu returns, so the status is read while the
            // listener is counted.
            host.contextMenu(screen, 2, 6);
        } finally {
            listener.close();
        }
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertTrue(title.getText().toString().contains(stations.station(2).currentSong()));
        String status = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.contains("Listeners: 1 (1 unique)"));
        assertTrue(status, status.contains("Max listeners: " + stations.station(2).maxListeners));
    }

    @Test
    public void indicatorsCycleShuffleAndRepeatModes() throws Exception {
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
