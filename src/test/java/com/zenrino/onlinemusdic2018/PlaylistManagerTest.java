/*
 * Drives the two playlist manager services by calling onHandleIntent directly, with the action
 * intents a screen would send, and reads back the local broadcasts they send. setUp registers one
 * receiver for every broadcast name of both managers. results() flushes the main looper, cuts each
 * action down to its last segment plus STATUS, and clears the list, so each assertion sees only
 * what followed the previous call. Expansion reads the station server's remote playlist on its
 * default port, but the cancel test puts a slow server on that port instead. Each manager's
 * current playlist is a static slot: the tests set it before EXPAND and clear it before LOAD.
 */
package com.zenrino.onlinemusdic2018;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import stubs.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist managers driven with the intents the screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.zenrino.onlinemusdic2018.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private StationServer stations;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String manager : new String[]{"Radio242701", "Radio242699"}) {
            // Each of the two managers gets five broadcast names, ten actions in all, e.g.
            // "...Radio242701.PlaylistManager.broadcast.PLAYLIST_SAVED".
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(P + manager + ".PlaylistManager.broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (stations != null) {
            stations.stop();
        }
    }

    private Intent intent(String manager, String action) {
        Intent intent = new Intent(P + manager + ".PlaylistManager.action." + action);
        // Every action names the same per-manager file, e.g. "Radio242701_playlist.json", which
        // the LOAD steps later read back.
        intent.putExtra(EXTRA + "FILENAME", manager + "_playlist.json");
        return intent;
    }

    private Intent expandIntent(String manager) {
        Intent intent = intent(manager, "EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio242701_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio242701_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio242701_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio242701_track_types);
        // With this flag an EXPAND sends PLAYLIST_SAVED right after PLAYLIST_EXPANDED, which is
        // the pair the tests expect.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** The settings-only playlist a screen puts in the manager's slot before EXPAND. */
    private Playlist shortPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.folder = "Radio242701/radio_playlist_827017_266856_242701";
        expander.id = "com.zenrino.onlinemusdic2018.Radio242701";
        return expander.build();
    }

    /** Broadcast names with the STATUS extra where there is one, e.g. "PLAYLIST_NOT_LOADED NOT_FOUND". */
    private List<String> results() {
        // LocalBroadcastManager delivers through the main looper, so idling it first makes every
        // broadcast sent so far reach the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> results = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        // Clearing the list means the next call reports only broadcasts sent after this one.
        broadcasts.clear();
        return results;
    }

    private <T extends IntentService> T manager(Class<T> type) {
        // create() runs onCreate. The tests then call onHandleIntent themselves, so each intent is
        // handled at once on the calling thread instead of being queued.
        return Robolectric.buildService(type).create().get();
    }

    @Test
    public void expandFetchesRemotePlaylistThenSaveAndLoadFreshOrStale() throws Exception {
        stations = new StationServer(StationServer.DEFAULT_PORT).start();
        Radio242701_PlaylistManager.setCurrentPlaylist(shortPlaylist());
        manager(Radio242701_PlaylistManager.class).onHandleIntent(expandIntent("Radio242701"));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", results().toString());
        Playlist expanded = Radio242701_PlaylistManager.getCurrentPlaylist();
        // the four streams of stations.pls, then the file entry
        assertEquals(5, expanded.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(stations.station(i).streamUrl(), expanded.getItem(i).uri);
            assertEquals(stations.station(i).name, expanded.getItem(i).title);
            assertTrue(expanded.getItem(i).type.isLiveStream());
        }
        assertTrue(expanded.getItem(4).isDownloadable());

        // a screen saves what it shows: SAVE writes the playlist in the manager's slot
        manager(Radio242701_PlaylistManager.class).onHandleIntent(intent("Radio242701", "SAVE"));
        assertEquals("[PLAYLIST_SAVED]", results().toString());
        // With the slot emptied, the playlist checked below can only have come from the saved
        // file.
        Radio242701_PlaylistManager.setCurrentPlaylist(null);
        Intent load = intent("Radio242701", "LOAD");
        manager(Radio242701_PlaylistManager.class).onHandleIntent(load);
        assertEquals("[PLAYLIST_LOADED]", results().toString());
        Playlist loaded = Radio242701_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.id, loaded.id);
        assertEquals(expanded.folder, loaded.folder);
        for (int i = 0; i < expanded.size(); i++) {
            // The loaded playlist is a new object read from the file, so its items are matched
            // with isSameAs and by title.
            assertTrue(expanded.getItem(i).isSameAs(loaded.getItem(i)));
            assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
        }

        // This sets the saved file's age to 90,000,000 ms, which is 25 hours, and the plain LOAD
        // intent rejects that as STALE.
        context.getFileStreamPath("Radio242701_playlist.json").setLastModified(System.currentTimeMillis() - 90000000L);
        manager(Radio242701_PlaylistManager.class).onHandleIntent(load);
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", results().toString());
        // the intent the service's autoplay path fires accepts any age
        manager(Radio242701_PlaylistManager.class).onHandleIntent(Radio242701_PlaylistManager.createLoadIntent(context, "Radio242701_playlist.json"));
        assertEquals("[PLAYLIST_LOADED]", results().toString());
    }

    @Test
    public void cancelDuringExpansion() throws Exception {
        // A server on the station server's port that sends the playlist one slow line at a time.
        final ServerSocket stalling = new ServerSocket(StationServer.DEFAULT_PORT, 5, InetAddress.getLoopbackAddress());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket socket = stalling.accept();
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/x-scpls\r\nConnection: close\r\n\r\n[playlist]\n".getBytes("UTF-8"));
                    // Lines File1 to File99 at 200 ms each take about 20 seconds, far longer than
                    // the one-second wait before CANCEL, so the expansion is still reading when
                    // CANCEL arrives.
                    for (int i = 1; i < 100; i++) {
                        out.write(("File" + i + "=http://localhost:8701/stream\n").getBytes("UTF-8"));
                        out.flush();
                        Thread.sleep(200);
                    }
                    socket.close();
                } catch (Exception e) {
                    // closed by the test
                }
            }
        }).start();
        try {
            Radio242701_PlaylistManager.setCurrentPlaylist(shortPlaylist());
            final Radio242701_PlaylistManager manager = manager(Radio242701_PlaylistManager.class);
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    manager.onHandleIntent(expandIntent("Radio242701"));
                }
            });
            worker.start();
            Thread.sleep(1000);
            // CANCEL is sent through onStartCommand on the test thread, while onHandleIntent is
            // still busy with EXPAND on the worker thread.
            manager.onStartCommand(intent("Radio242701", "CANCEL"), 0, 2);
            // The join is bounded at ten seconds, about half the slow playlist's length, so a
            // cancel that is ignored shows up as a wrong broadcast list rather than a long wait.
            worker.join(10000);
            // Only the error is expected: neither PLAYLIST_EXPANDED nor PLAYLIST_SAVED may follow
            // a cancelled expansion.
            assertEquals("[ERROR CANCELLED_EXPANDING]", results().toString());
        } finally {
            // Closing the server socket makes the feeding thread's accept or write throw; its
            // catch ignores that, and the thread ends.
            stalling.close();
        }
    }

    @Test
    public void managerWithoutScreenExpandsSavesAndLoads() throws Exception {
        stations = new StationServer(StationServer.DEFAULT_PORT).start();
        // This manager gets the same settings-only playlist as the other one; only the action
        // prefix and the file name differ.
        Radio242699_PlaylistManager.setCurrentPlaylist(shortPlaylist());
        manager(Radio242699_PlaylistManager.class).onHandleIntent(expandIntent("Radio242699"));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", results().toString());
        assertEquals(5, Radio242699_PlaylistManager.getCurrentPlaylist().size());
        manager(Radio242699_PlaylistManager.class).onHandleIntent(intent("Radio242699", "LOAD"));
        assertEquals("[PLAYLIST_LOADED]", results().toString());
        assertEquals(5, Radio242699_PlaylistManager.getCurrentPlaylist().size());
    }
}
