/*
 * Exercises AudioCacheService against a local station server: downloading into the cache,
 * cancelling a running download, deleting, saving and reloading the index, and merging a legacy
 * index. Each test binds a fresh service and runs its index load at once, then drives it through
 * its public methods or through start intents. AsyncTasks run inline. The loader, saver and
 * downloader services the cache starts are pulled from the started-service queue with next() and
 * run by hand. The cache's local broadcasts are all collected in order and judged by their action
 * suffix.
 */
package com.zenrino.onlinemusdic2018;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Executor;

import stubs.StationServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService bound as a screen's cacheConnection binds it, or sent the screens' DOWNLOAD and
 * DELETE intents. The services it starts are run here by hand, as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the cache's actions and extras.
     */
    private static final String P = "com.zenrino.onlinemusdic2018.";
    private StationServer stations;
    private Application app;
    /**
     * Every cache broadcast received during the test, in arrival order; never cleared.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private String uri;

    @Before
    public void setUp() throws Exception {
        // Started on port 8720 for each test and stopped in tearDown.
        stations = new StationServer(8720).start();
        app = RuntimeEnvironment.getApplication();
        // the registry is static and would carry the last test's index over
        AudioCacheService.registerCache("audio_cache.dat", null);
        // AsyncTasks run on the calling thread, so the cache's background work is done by the time
        // the call that queued it returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        uri = stations.fileUrl("tone-a.wav");
        // Binding last means the receiver already catches the LOADED broadcast of the first load.
        service = bind();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a static singleton: no receiver may outlive its test
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        stations.stop();
    }

    /** A new service, bound and pointed at the shared index as cacheConnection does. */
    private AudioCacheService bind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns a ServiceBinder, and the instance is taken from its reference as a
        // screen's connection would take it, rather than from the controller.
        AudioCacheService bound = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent(app, AudioCacheService.class))).serviceReference.get();
        // Selecting the index file queues an AudioCacheLoader start, which load() then runs.
        bound.selectFile("audio_cache.dat");
        load();
        return bound;
    }

    private void load() {
        // Builds a loader for the queued intent and runs its work synchronously, then idles so its
        // broadcasts arrive.
        Intent intent = next(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    /** The next started service of the class, or null. */
    private Intent next(Class<?> cls) {
        Intent intent;
        // Intents of other classes ahead of the match are taken off the queue and lost, so a later
        // next() for them finds nothing.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(cls.getName()));
        return intent;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void download(String uri) {
        assertTrue(service.queueDownload(uri));
        Intent task = next(FileDownloader.class);
        Robolectric.buildService(FileDownloader.class, task).create().get().onHandleIntent(task);
        idle();
    }

    private String lastAction() {
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        // Keeps the text after the last dot, e.g. an action ending AudioCache.broadcast.DOWNLOADED
        // gives DOWNLOADED; fails when nothing was received.
        return action.substring(action.lastIndexOf('.') + 1);
    }

    @Test
    public void downloadEndsDownloadedThenIsAlreadyInCache() throws Exception {
        download(uri);
        List<String> statuses = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Only status changes for this file count.
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(P + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        // Repeated statuses collapse in the LinkedHashSet, which keeps first-seen order: QUEUED,
        // DOWNLOADING, DOWNLOADING, DOWNLOADED becomes QUEUED, DOWNLOADING, DOWNLOADED.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), new ArrayList<String>(new LinkedHashSet<String>(statuses)));
        assertEquals("DOWNLOADED", lastAction());
        String path = service.getFilePath(uri);
        // The cached file must match the server's bytes exactly.
        assertArrayEquals(stations.file("tone-a.wav"), Files.readAllBytes(new File(path).toPath()));
        // the screens pass CacheItem.fileName
        assertEquals(path, service.getFilePath(service.getCacheItem(uri).fileName));
        // The service must have left the foreground once the download ended.
        assertTrue(shadowOf(service).isForegroundStopped());

        // a screen's "download and play" fallback
        PendingIntent play = PendingIntent.getService(app, 0, new Intent(app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        // Start id 2 follows the bind; the file is already cached, so the service answers
        // ALREADY_IN_CACHE and fires the autoplay intent instead of downloading.
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 2);
        idle();
        assertEquals("ALREADY_IN_CACHE", lastAction());
        // The fired play intent must be queued, and the null that follows shows no downloader was
        // queued behind it.
        assertNotNull(next(AudioService.class));
        assertNull(next(FileDownloader.class));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelEndsRunningDownloadWithoutFile() throws Exception {
        // A download that is still running a second after it starts.
        final String slow = stations.fileUrl("tone-c.wav");
        assertTrue(service.queueDownload(slow));
        final Intent task = next(FileDownloader.class);
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, task).create().get();
        // The download runs on its own thread so it can be cancelled midway.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                downloader.onHandleIntent(task);
            }
        });
        worker.start();
        // Gives the transfer time to begin; idling then delivers its status to the service.
        Thread.sleep(1000);
        idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getCacheItem(slow).state);
        // Cancelling queues another FileDownloader intent, which is delivered to the running
        // instance, not to a new one.
        service.cancelDownload(slow);
        downloader.onStartCommand(next(FileDownloader.class), 0, 2);
        // Waits up to ten seconds for the download to end.
        worker.join(10000);
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(slow).state);
        assertFalse(service.hasEntry(slow));
        // Neither the final file nor its .part companion may remain.
        assertFalse(new File(service.getFilePath(slow)).exists());
        assertFalse(new File(service.getFilePath(slow) + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFile() {
        download(uri);
        String path = service.getFilePath(uri);
        // A DELETE start intent as the screens send it, with start id 2 after the bind.
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 2);
        idle();
        assertEquals("DELETED", lastAction());
        assertFalse(new File(path).exists());
        assertFalse(service.hasEntry(uri));
    }

    @Test
    public void indexIsSavedAndReadBackByNewService() {
        download(uri);
        // The download also queued an AudioCacheSaver start, which is run by hand here.
        Intent save = next(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        idle();
        assertEquals("SAVED", lastAction());
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        String path = service.getFilePath(uri);

        // a new process: no service, no registered index
        controller.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService fresh = bind();
        // LOADED comes from the loader run inside bind().
        assertEquals("LOADED", lastAction());
        assertTrue(fresh.hasEntry(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getCacheItem(uri).state);
        assertEquals(path, fresh.getFilePath(uri));
    }

    @Test
    public void legacyIndexIsMergedThenDeleted() throws Exception {
        String old = stations.fileUrl("tone-b.wav");
        // An index written under the old per-screen file name, holding one downloaded entry.
        AudioCacheMap legacy = new AudioCacheMap(null);
        legacy.setPath(old, legacy.generatePath(old));
        legacy.setDownloaded(old, true);
        legacy.setStatus(old, CacheItem.CacheState.DOWNLOADED);
        legacy.save(app, "Radio242700_cache.dat");

        // Loading the old name merges its entries into the bound index and deletes the old file.
        service.requestLoad("Radio242700_cache.dat");
        load();
        assertEquals("LOADED", lastAction());
        assertTrue(service.hasEntry(old));
        assertFalse(app.getFileStreamPath("Radio242700_cache.dat").exists());
        // With that file gone, a second request starts no loader.
        service.requestLoad("Radio242700_cache.dat");
        assertNull(next(AudioCacheLoader.class));
    }

    @Test
    public void downloadIsRefusedWithoutNetwork() {
        // With no active network, queueDownload must refuse at once, start nothing and show no
        // foreground notification.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.queueDownload(uri));
        assertNull(next(FileDownloader.class));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
