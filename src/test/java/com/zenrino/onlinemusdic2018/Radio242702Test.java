/*
 * Exercises the Radio242702 screen through AppHost. Its rows come from its resource arrays and
 * point at StationServer streams and files out of row order. Row 0 is station 2's stream, row 1 is
 * station 3's, and row 2 is a downloadable file, so each test checks that mapping as well as the
 * feature. The track-info tests cover a live status page, a station that is down and a plain file;
 * the rest cover playback, the cache and checks shared with the other screens.
 */
package com.zenrino.onlinemusdic2018;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import stubs.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Radio242702 used from the app's start: its list is built from its arrays, and its track-info
 * flow runs through RemoteMetadataListener and TrackInfoCallbackImpl.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio242702Test {
    private StationServer stations = new StationServer(StationServer.DEFAULT_PORT);
    private AppHost host;
    private Radio242702 screen;

    @Before
    public void setUp() throws Exception {
        stations.start();
        host = new AppHost(stations);
        screen = host.open(Radio242702.class, R.string.Radio242702_activity_title);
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
        RecyclerView list = host.list(screen);
        String[] titles = screen.getResources().getStringArray(R.array.Radio242702_track_titles);
        // The adapter shows exactly one row per entry of the title array.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertEquals(titles[1], ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText());

        list.getChildAt(1).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Playing, host.audio.getPlayerState());
        // Row 1 maps to station 3, not station 1, so this checks the uri array and not the row
        // index.
        assertEquals(stations.station(3).streamUrl(), host.audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.stop).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Stopped, host.audio.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsStatusPage() throws Exception {
        InputStream listener = new URL(stations.station(2).streamUrl()).openStream();
        try {
            // Row 0's stream belongs to station 2, where the listener opened above is counted
            // after the 300 ms pause.
            Thread.sleep(300);
            host.contextMenu(screen, 0, 6);
        } finally {
            listener.close();
        }
        assertTrue(dialogText(R.id.title_text).getText().toString().contains(stations.station(2).currentSong()));
        String status = dialogText(R.id.shoutcast_text).getText().toString();
        assertTrue(status, status.contains("Listeners: 1 (1 unique)"));
        assertTrue(status, status.contains("Max listeners: " + stations.station(2).maxListeners));
    }

    @Test
    public void trackInfoOfStationThatIsDownIsShownBareAndRemembered() throws Exception {
        // Stopping the server first makes the lookup for row 1 fail, so only the title and
        // description from the arrays are shown.
        stations.stop();
        host.contextMenu(screen, 1, 6);
        assertEquals("Pop Hits", dialogText(R.id.title_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
        assertEquals("The hits of the week.", dialogText(R.id.description_text).getText().toString());
        // The failed uri is what the next lookup is skipped for.
        assertEquals(stations.station(3).streamUrl(), screen.lastBadHtml);
    }

    @Test
    public void trackInfoOfFileShowsItsTitleAndDescription() throws Exception {
        host.contextMenu(screen, 2, 6);
        // The file row's dialog shows its title and description while the artist line stays
        // hidden.
        assertEquals("Tone C", dialogText(R.id.title_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.artist_text).getVisibility());
        assertEquals("A thirty-second tone to download.", dialogText(R.id.description_text).getText().toString());
    }

    @Test
    public void downloadedFileIsDeletedFromTheCache() throws Exception {
        String uri = stations.fileUrl("tone-c.wav");
        // Item 12 fetches tone-c.wav into the cache at the size the server holds, and item 19 on
        // the same row removes it.
        host.contextMenu(screen, 2, 12);
        File file = new File(host.cache.getFilePath(uri));
        assertEquals(stations.file("tone-c.wav").length, file.length());

        host.contextMenu(screen, 2, 19);
        assertFalse(file.exists());
    }

    @Test
    public void indicatorsCycleShuffleAndRepeatModes() throws Exception {
        // This is the same shared AppHost check that the other station screens run.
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
