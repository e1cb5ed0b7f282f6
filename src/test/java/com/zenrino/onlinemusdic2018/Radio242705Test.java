/*
 * Exercises the Radio242705 screen against a local StationServer. Its rows come from the
 * Radio242705_track_titles array rather than a fetched playlist. As the assertions show, row 0 is
 * station 1, row 1 is station 2 (Classic Hall) and row 2 is the file tone-b.wav. The tests cover
 * playback, the status page of a running and of a stopped station, the file's tags, and
 * downloading the file through host.cache and deleting it. Here dialogText returns the view
 * itself, so tests can check that a block is GONE.
 */
package com.zenrino.onlinemusdic2018;

import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

import stubs.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Radio242705 used from the app's start, as a user goes.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio242705Test {
    private StationServer stations = new StationServer(StationServer.DEFAULT_PORT);
    private AppHost host;
    private Radio242705 screen;

    @Before
    public void setUp() throws Exception {
        stations.start();
        host = new AppHost(stations);
        screen = host.open(Radio242705.class, R.string.Radio242705_activity_title);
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
        String[] titles = screen.getResources().getStringArray(R.array.Radio242705_track_titles);
        // There is one row per title in the array, so the list and the resource must stay the same
        // length.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertEquals(titles[1], ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText());

        list.getChildAt(1).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Playing, host.audio.getPlayerState());
        // Row 1 plays station 2 on port 8703, while the track title shows the array's title.
        assertEquals(stations.station(2).streamUrl(), host.audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(titles[1], ((TextView) screen.findViewById(R.id.track_title)).getText());

        screen.findViewById(R.id.stop).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Stopped, host.audio.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsStatusPage() throws Exception {
        // No listener is connected here, so only the configured maximum is checked: 50 for station
        // 1.
        host.contextMenu(screen, 0, 6);
        assertTrue(dialogText(R.id.title_text).getText().toString().contains(stations.station(1).currentSong()));
        String status = dialogText(R.id.shoutcast_text).getText().toString();
        assertTrue(status, status.contains("Max listeners: " + stations.station(1).maxListeners));
    }

    @Test
    public void trackInfoOfStationThatIsDownShowsNoStreamBlockAndRemembersIt() throws Exception {
        // Stopping every station makes the status fetch for row 1 fail while the row stays listed.
        stations.stop();
        host.contextMenu(screen, 1, 6);
        assertEquals("Classic Hall", dialogText(R.id.title_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
        assertEquals(stations.station(2).streamUrl(), screen.lastBadHtml);
    }

    @Test
    public void trackInfoOfFileShowsItsTags() throws Exception {
        String url = stations.fileUrl("tone-b.wav");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Station");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        host.contextMenu(screen, 2, 6);
        assertEquals("Tone B", dialogText(R.id.title_text).getText().toString());
        assertEquals("Station", dialogText(R.id.artist_text).getText().toString());
        assertEquals("2018", dialogText(R.id.year_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.album_text).getVisibility());
    }

    @Test
    public void downloadableRowDownloadsThroughCacheAndIsDeleted() throws Exception {
        String uri = stations.fileUrl("tone-b.wav");
        host.contextMenu(screen, 2, 12);
        // tone-b.wav is a 44-byte header plus 2 * 8000 samples, 16044 bytes. The server sends it
        // as 8192 and then 7852 bytes, with a 125 ms pause after each, and the length check
        // expects the whole file.
        File file = new File(host.cache.getFilePath(uri));
        assertEquals(stations.file("tone-b.wav").length, file.length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, host.cache.getCacheItem(uri).state);

        // After the second menu call the cached file must be gone from disk.
        host.contextMenu(screen, 2, 19);
        assertFalse(file.exists());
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
