/*
 * Runs FileDownloader's onHandleIntent directly against two local servers: the station server for
 * audio files and a loopback HttpServer that answers every path with an HTML page. Each intent is
 * built as the cache service builds it, accepting audio and listing text/html as unacceptable. The
 * downloader's local broadcasts are recorded so actions() can list their suffixes in arrival
 * order.
 */
package com.zenrino.onlinemusdic2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StationServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * FileDownloader started with the intent AudioCacheService sends.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private StationServer stations;
    private HttpServer pages;
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private FileDownloader downloader;
    private File dest;

    @Before
    public void setUp() throws Exception {
        stations = new StationServer(8790).start();
        // Port 8799 on the loopback address answers any path with a 200 HTML page, a response the
        // downloader must reject.
        pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8799), 0);
        pages.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = "<html><body>a web page</body></html>".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        pages.start();
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Lies in the app's cache directory and carries the station file's name, so the directory
        // case lands on the same path.
        dest = new File(context.getCacheDir(), "tone-a.wav");
    }

    @After
    public void tearDown() {
        stations.stop();
        pages.stop(0);
    }

    /** The intent AudioCacheService.download sends. */
    private Intent downloadIntent(String uri) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, dest.getPath());
        intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
        // Overwrite is off and only text/html is listed as unacceptable.
        intent.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<String>(Arrays.asList("text/html")));
        return intent;
    }

    /**
     * Not cleared between calls, so it returns every action since setup.
     */
    private List<String> actions() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    @Test
    public void downloadsFileAndReportsProgress() throws Exception {
        downloader.onHandleIntent(downloadIntent(stations.fileUrl("tone-a.wav")));
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        assertArrayEquals(stations.file("tone-a.wav"), java.nio.file.Files.readAllBytes(dest.toPath()));
        // The DOWNLOADED broadcast, third in the list, carries the absolute destination path.
        assertEquals(dest.getAbsolutePath(), broadcasts.get(2).getStringExtra(FileDownloader.EXTRA_TO_PATH));
    }

    @Test
    public void htmlAnswerAndMissingUriEndInError() {
        // The HTML answer starts a download and is then rejected: DOWNLOADING, then ERROR.
        downloader.onHandleIntent(downloadIntent("http://localhost:8799/page"));
        Intent noUri = downloadIntent(null);
        // A null uri fails before any DOWNLOADING broadcast, adding only ERROR.
        downloader.onHandleIntent(noUri);
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "ERROR"), actions());
        // Neither failure leaves a file at the destination.
        assertFalse(dest.exists());
    }

    @Test
    public void directoryDestinationTakesNameFromUri() {
        // Given the cache directory itself, the file takes the uri's last segment, tone-a.wav, and
        // so lands at dest.
        downloader.onHandleIntent(downloadIntent(stations.fileUrl("tone-a.wav")).putExtra(FileDownloader.EXTRA_TO_PATH, dest.getParent()));
        assertEquals(stations.file("tone-a.wav").length, dest.length());
    }
}
