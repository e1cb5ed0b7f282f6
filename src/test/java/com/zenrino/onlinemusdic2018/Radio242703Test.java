/*
 * Exercises the Radio242703 screen against a local StationServer on port 8700. Its .m3u lists the
 * four stations in order, so list row i is station i, streaming on port 8701 + i. setUp starts the
 * server before building AppHost and opening the screen. Each test then acts through the host's
 * list, context menu and player, and checks rows, dialog texts, the player state and the screen's
 * lastBadHtml. Dialog checks read Robolectric's latest dialog, so they hold only right after the
 * call that shows one.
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
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

import stubs.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Radio242703 used from the app's start. Its list names the station server's .m3u, which the
 * screen's playlist manager expands into the stations' streams.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio242703Test {
    private StationServer stations = new StationServer(StationServer.DEFAULT_PORT);
    private AppHost host;
    private Radio242703 screen;

    @Before
    public void setUp() throws Exception {
        // The server must answer before the screen opens, because the rows are expanded from its
        // .m3u at start and the playlist test counts them straight after setUp.
        stations.start();
        host = new AppHost(stations);
        screen = host.open(Radio242703.class, R.string.Radio242703_activity_title);
    }

    @After
    public void tearDown() {
        // The host is closed before the server stops; a second stop after a test that already
        // stopped the server finds nothing left to close.
        host.close();
        stations.stop();
    }

    private String rowTitle(int row) {
        // getChildAt indexes the attached row views, not adapter positions, and gives null past
        // the last one.
        return ((TextView) host.list(screen).getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    private String dialogText(int id) {
        TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden text and an empty one both read as "".
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    @Test
    public void playsTappedStationThenStops() throws Exception {
        // Row 2 is Classic Hall, the third .m3u entry, which streams on port 8703.
        host.list(screen).getChildAt(2).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Playing, host.audio.getPlayerState());
        assertEquals(stations.station(2).streamUrl(), host.audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Classic Hall", ((TextView) screen.findViewById(R.id.track_title)).getText());

        screen.findViewById(R.id.stop).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Stopped, host.audio.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void remotePlaylistIsExpandedSavedAndLoadedOnTheNextStart() throws Exception {
        // not found, so expanded: the four streams of stations.m3u, then the station of the arrays
        assertEquals(5, host.list(screen).getAdapter().getItemCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(stations.station(i).name, rowTitle(i));
        }
        assertEquals("Radio One", rowTitle(4));
        assertTrue(screen.getFileStreamPath("Radio242703_playlist.json").isFile());

        // With the server down, the second open can only get its five rows from the saved
        // Radio242703_playlist.json.
        stations.stop();
        screen = host.open(Radio242703.class, R.string.Radio242703_activity_title);
        assertEquals(5, host.list(screen).getAdapter().getItemCount());
        assertEquals(stations.station(3).name, rowTitle(3));
    }

    @Test
    public void trackInfoShowsStatusPage() throws Exception {
        // Opening the stream makes this test a listener of station 1. The pause lets the server
        // count it, and the finally block disconnects it even if the menu call throws.
        InputStream listener = new URL(stations.station(1).streamUrl()).openStream();
        try {
            Thread.sleep(300);
            host.contextMenu(screen, 1, 6);
        } finally {
            listener.close();
        }
        assertTrue(dialogText(R.id.title_text).endsWith(stations.station(1).currentSong()));
        String status = dialogText(R.id.shoutcast_text);
        // One loopback connection counts as 1 listener and 1 unique address; the bitrate is 8000 *
        // 8 / 1000 = 64.
        assertTrue(status, status.contains("Listeners: 1 (1 unique)"));
        assertTrue(status, status.contains("Bitrate: " + stations.station(1).bitrate + " kbps"));
    }

    @Test
    public void failedStatusPageShowsItemInfoAndIsRemembered() throws Exception {
        // Row 0 stays listed from setUp, but its status page can no longer be fetched, so its
        // stream URL is expected in lastBadHtml.
        stations.stop();
        host.contextMenu(screen, 0, 6);
        assertEquals("Radio One", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
        assertEquals("The stations of the server, from its M3U list.", dialogText(R.id.description_text));
        assertEquals(stations.station(0).streamUrl(), screen.lastBadHtml);
    }

    @Test
    public void progressDialogWithNothingPendingEndsInErrorToast() throws Exception {
        screen.showDialog(3);
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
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
