/*
 * Checks the background track-info lookups against local servers: a StationServer gives real
 * status pages, and a small HTTP server on port 8738 gives a plain web page after a delay. Every
 * AsyncTask runs on one worker thread installed in setUp. finish() waits for that worker and then
 * idles the main looper so the callbacks run. Each callback appends to results, which the tests
 * compare with an exact list.
 */
package com.zenrino.onlinemusdic2018;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import stubs.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The track-info lookups as the screens start them, against the station server.
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataTasksTest {
    /**
     * The page server below serves this url, so a task given it gets an ordinary HTML page instead
     * of a status page.
     */
    private static final String WEB_PAGE_STREAM = "http://localhost:8738/stream";
    private StationServer stations;
    private HttpServer pages;
    /**
     * The page server releases this latch when it first gets a request. The cancel test waits on
     * it so that cancel(true) lands while the handler is still sleeping.
     */
    private final CountDownLatch pageRequested = new CountDownLatch(1);
    private ExecutorService worker;
    private final List<Object> results = new ArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        stations = new StationServer(8730).start();
        // A web page that is not a status page, answered after a short delay.
        pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8738), 0);
        pages.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                pageRequested.countDown();
                try {
                    // The 300 ms delay keeps the request open long enough for the cancel test to
                    // act before any body is sent.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // answer at once
                }
                byte[] body = "<html><body>a web page</body></html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        pages.start();
        worker = Executors.newSingleThreadExecutor();
        // A single-thread executor runs the tasks one after another in the order execute was
        // called, which lets the tests assert an exact order of results.
        ShadowPausedAsyncTask.overrideExecutor(worker);
    }

    @After
    public void tearDown() {
        stations.stop();
        pages.stop(0);
        worker.shutdownNow();
    }

    /** Waits for the background work, then runs what it posted to the main thread. */
    private void finish() throws InterruptedException {
        // shutdown lets queued tasks finish but takes no new ones, so finish() can run once per
        // test and every task must be started before it.
        worker.shutdown();
        assertTrue(worker.awaitTermination(30, TimeUnit.SECONDS));
        // Results reach the listeners through posts to the main looper, so idling must come after
        // the background work has ended; idling first would deliver nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private final RemoteMetadataTask.Listener listener = new RemoteMetadataTask.Listener() {
        @Override
        public void onStreamInfo(StreamInfo info) {
            // The empty result is matched by reference against StreamInfo.empty() and recorded as
            // "empty", so it can sit in one list beside the error strings.
            results.add(info == StreamInfo.empty() ? "empty" : info);
        }

        @Override
        public void onError(String html, int code) {
            results.add(html + " " + code);
        }
    };

    @Test
    public void statusPageGivesListenersAndSongTitle() throws Exception {
        StationServer.Station station = stations.station(1);
        // Two listeners, kept connected until the server stops.
        for (int i = 0; i < 2; i++) {
            assertEquals(200, ((HttpURLConnection) new URL(station.streamUrl()).openConnection()).getResponseCode());
        }
        new RemoteMetadataTask(listener).execute(new String[]{station.streamUrl()});
        finish();
        assertEquals(1, results.size());
        StreamInfo info = (StreamInfo) results.get(0);
        // The six fields are compared as one list so a failure shows them all at once. The two
        // open connections give a current and peak of 2, while unique stays 1.
        assertEquals(Arrays.asList(1, 2, 2, 1, station.maxListeners, station.bitrate),
                Arrays.asList(info.status, info.currentListeners, info.peakListeners, info.uniqueListeners,
                        info.maxListeners, info.bitrate));
        assertEquals(station.currentSong(), info.getSongTitle());
    }

    @Test
    public void badPageOrFailedRequestGivesErrorThenResult() throws Exception {
        String unreachable = "http://localhost:8739/stream";
        new RemoteMetadataTask(listener).execute(new String[]{WEB_PAGE_STREAM});
        new RemoteMetadataTask(listener).execute(new String[]{unreachable});
        finish();
        // Each bad lookup adds two entries, the error and then the empty info. The page that is
        // not a status page gives -1, and the request that cannot connect gives -3.
        assertEquals(Arrays.<Object>asList(WEB_PAGE_STREAM + " -1", "empty", unreachable + " -3", "empty"), results);
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        RemoteMetadataTask task = new RemoteMetadataTask(listener);
        task.execute(new String[]{WEB_PAGE_STREAM});
        assertTrue(pageRequested.await(10, TimeUnit.SECONDS));
        // cancel(true) interrupts the worker. The assertion below requires that a cancelled task
        // calls neither onError nor onStreamInfo.
        task.cancel(true);
        finish();
        assertEquals(0, results.size());
    }

    @Test
    public void fileAndAssetTagsReachTrackInfoCallback() throws Exception {
        TrackInfoCallback tags = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                results.add(info == null ? null : info.title + "/" + info.artist + "/" + info.album + "/" + info.year);
            }
        };
        String url = stations.fileUrl("tone-a.wav");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Station");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tone-b.wav");
        java.nio.file.Files.write(file.toPath(), stations.file("tone-b.wav"));
        // The descriptor skips the first 44 bytes of the copied file. The shadow metadata below is
        // keyed by a data source with the same offset and length, so the two must match for the
        // album to be found.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 44, file.length() - 44);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), 44, file.length() - 44),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        new FileMetadataTask(tags).execute(new String[]{url});
        new AssetInfoTask(tags).execute(new AssetFileDescriptor[]{asset});
        // No metadata is registered for this path, so the task reports a null TrackInfo, which is
        // recorded as a null entry.
        new FileMetadataTask(tags).execute(new String[]{file.getPath()});
        finish();
        // Missing tags print as "null" through string concatenation: the url has a title, an
        // artist and a year but no album, and the asset has only an album.
        assertEquals(Arrays.<Object>asList("Tone A/Station/null/2018", "null/null/Tones/null", null), results);
    }
}
