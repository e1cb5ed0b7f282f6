/*
 * Downloads one file per request intent on the IntentService worker thread and reports each stage
 * to local broadcast listeners. onHandleIntent reads the extras and calls downloadFile, then
 * broadcasts DOWNLOADED or CANCELLED; failures are broadcast as ERROR through sendError.
 * downloadFile broadcasts DOWNLOADING and installs a ProgressTracker that broadcasts PROGRESS.
 * Cancels arrive through onStartCommand on the main thread, and onDestroy does the same work: both
 * set the shared volatile cancelled flag and the current tracker's stopped flag. Each broadcast
 * copies the request intent's extras when there is one, and broadcastManager must be set in
 * onCreate before any broadcast is sent.
 */
package com.zenrino.onlinemusdic2018;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * A cancel intent with this action stops the current download when its EXTRA_FROM_URI is
     * absent, or when it equals the current source and passes the timestamp check in
     * onStartCommand.
     */
    public static final String ACTION_CANCEL = "com.zenrino.onlinemusdic2018.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.zenrino.onlinemusdic2018.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.zenrino.onlinemusdic2018.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.zenrino.onlinemusdic2018.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.zenrino.onlinemusdic2018.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.zenrino.onlinemusdic2018.FileDownloader.broadcast.CANCELLED";

    public static final String EXTRA_FROM_URI = "com.zenrino.onlinemusdic2018.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.zenrino.onlinemusdic2018.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.zenrino.onlinemusdic2018.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zenrino.onlinemusdic2018.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.zenrino.onlinemusdic2018.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.zenrino.onlinemusdic2018.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.zenrino.onlinemusdic2018.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.zenrino.onlinemusdic2018.extra.TOTAL_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.zenrino.onlinemusdic2018.extra.TIMESTAMP";

    /**
     * sourceUri and timestamp record the request now running; they are written on the worker
     * thread and read by onStartCommand on the main thread, hence volatile.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Replaced for each download so that cancels from another thread can reach the transfer in
     * progress.
     */
    volatile ProgressTracker progressTracker;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file, or null when an argument is null or an IOException occurs, in
     * which case an ERROR broadcast has already been sent. The IllegalArgumentException for an
     * unguessable filename is not caught here.
     */
    private File downloadFile(String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent taskIntent) {
        if (fromUri == null || toPath == null)
            return null;

        // check for existing file
        File destFile = new File(toPath);
        // A directory destination gets a filename that URLUtil guesses from the URL.
        if (destFile.isDirectory()) {
            // determine the destination filename
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } // if
            destFile = new File(destFile, filename);
        } // if
        // With overwrite off, an existing file is returned without any network access, and the
        // caller then reports it as DOWNLOADED.
        if (! overwrite && destFile.exists()) {
            return destFile;
        } // if

        // acquire wifi lock
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block undoes the
                // acquire.
                wifiLock.setReferenceCounted(false);
                try {
                    // Some devices throw here; the exception is swallowed so the download goes
                    // ahead without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            } // if

            // notify listeners of download start
            Intent downloadingBroadcast = new Intent();
            downloadingBroadcast.setAction(BROADCAST_DOWNLOADING);
            downloadingBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Copied extras come first, so the EXTRA_FROM_URI and EXTRA_TO_PATH values put next
            // replace them with the resolved absolute path.
            if (null != taskIntent)
                downloadingBroadcast.putExtras(taskIntent.getExtras());
            downloadingBroadcast.putExtra(EXTRA_FROM_URI, fromUri);
            downloadingBroadcast.putExtra(EXTRA_TO_PATH, destFile.getAbsolutePath());
            broadcastManager.sendBroadcast(downloadingBroadcast);

            // start the download
            progressTracker = new ProgressTracker(fromUri, new Intent(taskIntent));
            // The local copy keeps this download's tracker even if the field is later reassigned.
            ProgressTracker tracker = progressTracker;
            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection connection = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            // A null connection skips the transfer but still returns destFile as the result.
            if (connection != null) {
                if (unacceptableMimeTypes != null && HttpHelper.hasContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    // FileNotFoundException is an IOException, so the catch below turns it into an
                    // ERROR broadcast.
                    throw new FileNotFoundException("Unacceptable content-type.");
                } // if
                HttpHelper.downloadToFile(connection, destFile, tracker);
            } // if
            // Also returned when the tracker was stopped; onHandleIntent checks cancelled before
            // reporting success.
            return destFile;
        } catch (IOException ex) {
            ex.printStackTrace();
            sendError(fromUri, ex.getMessage(), taskIntent);
            return null;
        } finally {
            // Guarded by isHeld because acquire may have thrown.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
    }

    private void sendCancelled(final String sourceUri, final Intent taskIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != taskIntent)
            cancelledIntent.putExtras(taskIntent.getExtras());
        cancelledIntent.putExtra(EXTRA_FROM_URI, sourceUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void sendError(final String sourceUri, final String errorMessage, final Intent taskIntent) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != taskIntent)
            errorBroadcast.putExtras(taskIntent.getExtras());
        errorBroadcast.putExtra(EXTRA_FROM_URI, sourceUri);
        errorBroadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Flags the running transfer as stopped so that its next progress report tells HttpHelper to
     * stop.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressTracker != null)
            progressTracker.stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel was handled in onStartCommand; it is queued here only so the service stops.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Stored before the download starts so that a cancel handled in onStartCommand can match
        // it.
        this.sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (sourceUri == null || toPath == null) {
            sendError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File destFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked after the download returns, so a cancelled request ends with CANCELLED instead
        // of DOWNLOADED, even when a file came back.
        if (cancelled) {
            sendCancelled(sourceUri, intent);
            return;
        }

        if (destFile != null) {
            // send ping to listeners
            Intent downloadedBroadcast = new Intent();
            downloadedBroadcast.setAction(BROADCAST_DOWNLOADED);
            downloadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (null != intent)
                downloadedBroadcast.putExtras(intent.getExtras());
            downloadedBroadcast.putExtra(EXTRA_FROM_URI, sourceUri);
            downloadedBroadcast.putExtra(EXTRA_TO_PATH, destFile.getAbsolutePath());
            broadcastManager.sendBroadcast(downloadedBroadcast);
        } // if
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect at once instead of
     * waiting in the queue behind the running download.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel stamped earlier than the running request is ignored: a cancel at 100
                // against a request at 200 gives false, so a stale cancel cannot stop a newer
                // download of the same URI. A zero on either side skips the check.
                boolean goodDate = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                // A null URI cancels whatever is running; otherwise the URI must be non-empty and
                // equal the current source.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && goodDate)) {
                    cancelled = true;
                    if (progressTracker != null)
                        progressTracker.stopped = true;
                    sendCancelled(sourceUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, including a cancel, is passed on to be queued; onHandleIntent then ignores
        // the cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges HttpHelper's progress callbacks to PROGRESS broadcasts and carries the stop flag
     * that cancellation sets.
     */
    private final class ProgressTracker implements HttpHelper.ProgressListener {

        private String sourceUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean stopped;

        ProgressTracker(final String sourceUri, final Intent originalIntent) {
            this.sourceUri = sourceUri;
            this.originalIntent = originalIntent;
        }

        /**
         * For 100 MB (104857600 bytes), 5% is 5242880, so 5 MB is returned; for 10 MB, 5% is
         * 524288, so 2097152 is returned; with totalBytes still 0, it is 2097152.
         */
        @Override
        public final int getBufferSize() {
            // 5% of the total size, but at least 2 MB
            return Math.max((int) (totalBytes * 0.05), 2048 * 1024);
        }

        @Override
        public final boolean reportProgress(final long progressBytes) {
            // No PROGRESS broadcast is sent once stopped; the stopped flag itself is returned to
            // HttpHelper.
            if (! stopped) {
                Intent progressBroadcast = new Intent();
                progressBroadcast.setAction(BROADCAST_PROGRESS);
                progressBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (null != originalIntent)
                    progressBroadcast.putExtras(originalIntent.getExtras());
                progressBroadcast.putExtra(EXTRA_FROM_URI, sourceUri);
                progressBroadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                progressBroadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(progressBroadcast);
            }
            return stopped;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            // Stays 0 until HttpHelper calls this; it feeds both getBufferSize and the
            // EXTRA_TOTAL_BYTES of each progress broadcast.
            this.totalBytes = totalBytes;
        }
    }

}
