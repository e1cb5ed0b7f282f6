/*
 * An IntentService. onHandleIntent reads the item, its asset folder and the ringtone type from the
 * extras and builds the MediaStore values. saveAudio stores the audio and inserts the row, with
 * openAudio choosing where the bytes come from. Only when a row uri comes back is it made the
 * default through RingtoneManager and RINGTONE_SET broadcast. Every failure ends in a single ERROR
 * broadcast. broadcastManager is set in onCreate, which runs before any intent is handled.
 */
package com.zenrino.onlinemusdic2018;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and makes it the default sound of that type. The outcome goes out as a local
 * RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.zenrino.onlinemusdic2018.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.zenrino.onlinemusdic2018.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.zenrino.onlinemusdic2018.SetRingtoneService.RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = "com.zenrino.onlinemusdic2018.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.zenrino.onlinemusdic2018.SetRingtoneService.ERROR";

    LocalBroadcastManager broadcastManager;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * An asset is read from the playlist folder, a track downloaded to the audio cache from its
     * file there, another http(s) uri is fetched, and any other uri is a local file path.
     */
    private InputStream openAudio(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "songs" and uri "a.mp3" give the asset path "songs/a.mp3". A
            // null or empty folder uses the uri alone.
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // A cached copy is used only when the cache lists the uri and the path it gives is an
        // existing regular file. Otherwise the item falls through to the network or to a plain
        // file path.
        final String cachedPath = cache != null && cache.hasEntry(item.uri) ? cache.getPath(item.uri) : "";
        if (new File(cachedPath).isFile())
            return new FileInputStream(cachedPath);
        if (item.hasUrl()) {
            final HttpURLConnection connection = HttpHelper.openConnection(item.uri, "audio/*", null, 30000, 60000);
            // The caller closes the returned stream in saveAudio's finally block.
            return connection.getInputStream();
        }
        // A missing file throws FileNotFoundException, which is an IOException, so onHandleIntent
        // reports it as ERROR.
        return new FileInputStream(item.uri);
    }

    /**
     * Closes only the output stream, even when reading or writing fails. The input stays open for
     * the caller to close.
     */
    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            out.close();
        }
    }

    /**
     * Before Android 10 the audio is copied into the shared folder and the new MediaStore row names
     * its path; from Android 10 the MediaStore places the file in that folder and the audio is
     * written through the row. An item that cannot be opened leaves no file and no row.
     */
    private Uri saveAudio(final AudioItem item, final String folder, final String directory, final ContentValues values) throws IOException {
        // The file name is the uri's last path segment, for example song.mp3 from a path ending in
        // /music/song.mp3. Its extension picks the MIME type, and an unknown extension puts a null
        // type into the values.
        final String fileName = Uri.parse(item.uri).getLastPathSegment();
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
        final InputStream in = openAudio(item, folder);
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                final File destDir = Environment.getExternalStoragePublicDirectory(directory);
                // If the folder cannot be made, the FileOutputStream below throws an IOException
                // that ends as ERROR.
                destDir.mkdirs();
                final File destFile = new File(destDir, fileName);
                // FileOutputStream truncates any existing file of the same name in that folder.
                copy(in, new FileOutputStream(destFile));
                values.put(MediaStore.MediaColumns.DATA, destFile.getAbsolutePath());
                // insert can return null, and onHandleIntent turns that into ERROR.
                return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            // RELATIVE_PATH takes the bare Environment folder name, for example the Ringtones
            // directory constant, which the MediaStore resolves under shared storage.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            final Uri ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null row uri skips the copy and is returned unchanged, leading to ERROR in
            // onHandleIntent.
            if (ringtoneUri != null) {
                try {
                    copy(in, getContentResolver().openOutputStream(ringtoneUri));
                } catch (IOException ex) {
                    // A row whose audio could not be written is taken out again.
                    getContentResolver().delete(ringtoneUri, null, null);
                    throw ex;
                }
            }
            return ringtoneUri;
        } finally {
            in.close();
        }
    }

    private void sendResult(final String action) {
        Intent broadcast = new Intent(action);
        // An IntentFilter matches only if it lists every category the intent carries, so receivers
        // must include CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The type is one of RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM
     * (4). It picks the shared folder, the MediaStore flag and the default that is replaced.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Falls back to TYPE_RINGTONE when the extra is absent.
        final int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // A missing item or unmounted storage ends with ERROR before any file, row or connection
        // is made.
        if (item == null || !NetworkState.isStorageMounted()) {
            sendResult(BROADCAST_ERROR);
            return;
        }

        final String directory;
        // Any value other than TYPE_NOTIFICATION or TYPE_ALARM, including unknown ones, uses the
        // Ringtones folder.
        if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION)
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        else if (ringtoneType == RingtoneManager.TYPE_ALARM)
            directory = Environment.DIRECTORY_ALARMS;
        else
            directory = Environment.DIRECTORY_RINGTONES;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // For the three known types exactly one flag is true. For example, type 2 sets
        // IS_NOTIFICATION and leaves the other two false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        final Uri ringtoneUri;
        try {
            ringtoneUri = saveAudio(item, folder, directory, values);
        } catch (IOException ex) {
            ex.printStackTrace();
            sendResult(BROADCAST_ERROR);
            return;
        }
        if (ringtoneUri == null) {
            sendResult(BROADCAST_ERROR);
            return;
        }

        // Reached only with a non-null row uri. From here on, the default for ringtoneType points
        // at the new MediaStore row.
        RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, ringtoneUri);
        sendResult(BROADCAST_RINGTONE_SET);
    }

}
