/*
 * Exercises the Radio242706 screen and its three rows against a local StationServer. It checks
 * playback of Pop Hits, the status page with one live listener, and the dialogs of a stopped
 * station and of the file. It also checks how a remembered failed URL is saved and honoured. That
 * URL lives in the screen's lastBadHtml and is written to the saved state under LastBad7Html, so
 * it outlasts a recreation of the screen.
 */
package com.zenrino.onlinemusdic2018;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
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
 * Radio242706 used from the app's start, as a user goes. Its rows: Pop Hits (station 3), Radio
 * One (station 0) and the file tone-c.wav.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio242706Test {
    private StationServer stations = new StationServer(StationServer.DEFAULT_PORT);
    private AppHost host;
    private Radio242706 screen;

    @Before
    public void setUp() throws Exception {
        stations.start();
        host = new AppHost(stations);
        screen = host.open(Radio242706.class, R.string.Radio242706_activity_title);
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
        String[] titles = screen.getResources().getStringArray(R.array.Radio242706_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        // Row 2 holds the file tone-c.wav, whose title comes from the same array as the other
        // rows.
        assertEquals(titles[2], ((TextView) list.getChildAt(2).findViewById(R.id.row_title)).getText());

        // Row 0 is Pop Hits, station 3, whose stream is on port 8704.
        list.getChildAt(0).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Playing, host.audio.getPlayerState());
        assertEquals(stations.station(3).streamUrl(), host.audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(titles[0], ((TextView) screen.findViewById(R.id.track_title)).getText());

        screen.findViewById(R.id.stop).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Stopped, host.audio.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsStatusPage() throws Exception {
        // The open stream counts as one listener of station 3; the 300 ms pause lets the server
        // register it before the menu asks for the page.
        InputStream listener = new URL(stations.station(3).streamUrl()).openStream();
        try {
            Thread.sleep(300);
            host.contextMenu(screen, 0, 6);
        } finally {
            listener.close();
        }
        assertTrue(dialogText(R.id.title_text).getText().toString().contains(stations.station(3).currentSong()));
        String status = dialogText(R.id.shoutcast_text).getText().toString();
        assertTrue(status, status.contains("Listeners: 1 (1 unique)"));
        // 500 is the maximum configured for Pop Hits.
        assertTrue(status, status.contains("Max listeners: 500"));
    }

    @Test
    public void trackInfoOfStationThatIsDownIsShownEmptyAndRemembered() throws Exception {
        // With the server stopped, the status request for Radio One fails.
        stations.stop();
        host.contextMenu(screen, 1, 6);
        assertEquals("Radio One", dialogText(R.id.title_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
        Bundle state = new Bundle();
        // Calling onSaveInstanceState directly shows what the screen keeps across a restart.
        screen.onSaveInstanceState(state);
        assertEquals(stations.station(0).streamUrl(), state.getString("LastBad7Html"));
    }

    @Test
    public void trackInfoOfFileShowsTitleAndDescription() throws Exception {
        host.contextMenu(screen, 2, 6);
        assertEquals("Tone C", dialogText(R.id.title_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
        // tone-c.wav is 30 seconds of tone, 240044 bytes, but only its title and description are
        // shown.
        assertEquals("A thirty-second tone to download.", dialogText(R.id.description_text).getText().toString());
    }

    @Test
    public void stationWhosePageFailedBeforeIsNotAskedAgain() throws Exception {
        // The uri remembered from an earlier failure, as restored from LastBad7Html.
        screen.lastBadHtml = stations.station(3).streamUrl();
        // The server is running, so the hidden status block here comes from the remembered URL and
        // not from a failed request.
        host.contextMenu(screen, 0, 6);
        assertEquals("Pop Hits", dialogText(R.id.title_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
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
