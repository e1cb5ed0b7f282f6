/*
 * Exercises the Radio242704 screen against a local StationServer whose .pls names the four
 * stations as File1 to File4, giving rows 0 to 3 in station order. The downloadable tone-a.wav
 * from the screen's arrays follows them. The server starts before the host and the screen. The
 * tests check playback, the saved and reloaded list, the status-page dialog of a station with a
 * listener and the tag dialog of the file. Dialog texts come from the latest dialog, and hidden
 * views read as empty.
 */
package com.zenrino.onlinemusdic2018;

import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.InputStream;
import java.net.URL;

import stubs.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Radio242704 used from the app's start. Its list names the station server's .pls, which the
 * screen's playlist manager expands into the stations' streams, and a file to download.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio242704Test {
    private StationServer stations = new StationServer(StationServer.DEFAULT_PORT);
    private AppHost host;
    private Radio242704 screen;

    @Before
    public void setUp() throws Exception {
        // Started first because the screen expands the .pls while it opens.
        stations.start();
        host = new AppHost(stations);
        screen = host.open(Radio242704.class, R.string.Radio242704_activity_title);
    }

    @After
    public void tearDown() {
        host.close();
        stations.stop();
    }

    private String rowTitle(int row) {
        return ((TextView) host.list(screen).getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    private String dialogText(int id) {
        TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    @Test
    public void playsTappedStationThenStops() throws Exception {
        // Row 1 is Jazz Corner, File2 of the .pls, on port 8702.
        host.list(screen).getChildAt(1).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Playing, host.audio.getPlayerState());
        assertEquals(stations.station(1).streamUrl(), host.audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Jazz Corner", ((TextView) screen.findViewById(R.id.track_title)).getText());

        screen.findViewById(R.id.stop).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Stopped, host.audio.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void remotePlaylistIsExpandedSavedAndLoadedOnTheNextStart() throws Exception {
        // not found, so expanded: the four streams of stations.pls, then the file of the arrays
        assertEquals(5, host.list(screen).getAdapter().getItemCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(stations.station(i).name, rowTitle(i));
        }
        assertEquals("Tone A", rowTitle(4));
        // The playlist file lies in the app's private files directory, where getFileStreamPath
        // looks.
        assertTrue(screen.getFileStreamPath("Radio242704_playlist.json").isFile());

        // Reopening with the server stopped shows that the five rows come from
        // Radio242704_playlist.json.
        stations.stop();
        screen = host.open(Radio242704.class, R.string.Radio242704_activity_title);
        assertEquals(5, host.list(screen).getAdapter().getItemCount());
        assertEquals(stations.station(3).name, rowTitle(3));
    }

    @Test
    public void trackInfoShowsStatusPage() throws Exception {
        // A live connection to station 2 makes its listener count 1; the sleep gives the server's
        // handler time to record it before the page is read.
        InputStream listener = new URL(stations.station(2).streamUrl()).openStream();
        try {
            Thread.sleep(300);
            host.contextMenu(screen, 2, 6);
        } finally {
            listener.close();
        }
        assertTrue(dialogText(R.id.title_text).endsWith(stations.station(2).currentSong()));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.contains("Listeners: 1 (1 unique)"));
        // Classic Hall is configured with a maximum of 250 listeners.
        assertTrue(status, status.contains("Max listeners: " + stations.station(2).maxListeners));
    }

    @Test
    public void trackInfoOfFileShowsItsTags() throws Exception {
        String url = stations.fileUrl("tone-a.wav");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Station");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        host.contextMenu(screen, 4, 6);
        assertEquals("Tone A", dialogText(R.id.title_text));
        assertEquals("Station", dialogText(R.id.artist_text));
        assertEquals("2018", dialogText(R.id.year_text));
        // No album tag was added, so the album line must be hidden or blank, and a file shows no
        // status block.
        assertEquals("", dialogText(R.id.album_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
        assertEquals("A three-second tone to download.", dialogText(R.id.description_text));
    }

    @Test
    public void indicatorsCycleShuffleAndRepeatModes() throws Exception {
        // These three scenarios are shared by every screen and live in AppHost.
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
