/*
 * Runs SetRingtoneService in-process on the intents a screen's setAsRingtone sends, then checks
 * the MediaStore, the default ringtone settings and the local broadcasts. setUp starts a
 * StationServer, marks shared storage mounted, registers a receiver that records each broadcast's
 * action without the prefix P, and creates the service. set then calls onHandleIntent directly and
 * drains the main looper. A success must leave a MediaStore row flagged for only the chosen type,
 * with its file in the matching shared folder holding the source's bytes. A failure must broadcast
 * ERROR and add nothing.
 */
package com.zenrino.onlinemusdic2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.StationServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SetRingtoneService started with the intent the screens' setAsRingtone sends.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * This is the prefix of the service's action and extra names; the receiver strips it, so tests
     * compare bare names such as RINGTONE_SET.
     */
    private static final String P = "com.zenrino.onlinemusdic2018.SetRingtoneService.";
    /**
     * This is the asset folder sent as the AUDIO_FOLDER extra; the asset test reads
     * ringtone-tone.wav from it to compare bytes.
     */
    private static final String FOLDER = "Radio242700/radio_playlist_827017_266856_242700";
    private StationServer stations;
    private final List<String> actions = new ArrayList<String>();
    private Context context;
    private SetRingtoneService service;

    @Before
    public void setUp() throws Exception {
        // Base port 8740 puts the directory with its /files/ on 8740 and the stations on 8741 to
        // 8744.
        stations = new StationServer(8740).start();
        // The host's part: a device whose shared storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        service = Robolectric.buildService(SetRingtoneService.class).create().get();
    }

    @After
    public void tearDown() {
        stations.stop();
    }

    /** Runs the service on the intent Radio242700.setAsRingtone sends; returns the broadcasts. */
    private List<String> set(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // The call runs on the test thread, so the work is done when it returns rather than on an
        // IntentService worker.
        service.onHandleIntent(intent);
        // LocalBroadcastManager.sendBroadcast delivers through a main-looper handler, so without
        // idling no action would be recorded yet.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The list is shared, so after several calls it holds the broadcasts of all of them in
        // order.
        return actions;
    }

    /**
     * The default sound of the type: its MediaStore row is flagged for that type only and its file
     * lies in the shared folder; returns the file's bytes.
     */
    private byte[] defaultSound(int type, String sharedFolder) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        Cursor row = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null);
        assertTrue(row.moveToFirst());
        for (int i = 1; i <= 3; i++) {
            // Column i must be 1 exactly when type has bit i - 1. For example, TYPE_ALARM is 4 = 1
            // << 2, so IS_ALARM (i = 3) must be 1 and IS_RINGTONE and IS_NOTIFICATION must be 0.
            assertEquals(type == 1 << (i - 1) ? 1 : 0, row.getInt(i));
        }
        File file = new File(row.getString(0));
        row.close();
        assertEquals(new File(Environment.getExternalStorageDirectory(), sharedFolder), file.getParentFile());
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void assetSetAsAlarmBecomesDefaultAlarm() throws Exception {
        AudioItem item = new AudioItem("ringtone-tone.wav", "Tone", "", AudioItem.ItemType.ASSET);
        assertEquals(Collections.singletonList("RINGTONE_SET"), set(item, RingtoneManager.TYPE_ALARM));
        byte[] asset = new byte[4044];
        // readFully throws if the asset is shorter than 4044 bytes, and a longer asset leaves the
        // arrays of different lengths, so the asset must be exactly that size.
        new DataInputStream(context.getAssets().open(FOLDER + "/ringtone-tone.wav")).readFully(asset);
        assertArrayEquals(asset, defaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void remoteAndDownloadedFilesBecomeNotificationAndRingtone() throws Exception {
        set(new AudioItem(stations.fileUrl("tone-b.wav"), "B", "", AudioItem.ItemType.FILE), RingtoneManager.TYPE_NOTIFICATION);
        // The second item is a local path in the cache directory holding tone-a.wav's 24044 bytes.
        File downloaded = new File(context.getCacheDir(), "tone-a.wav");
        Files.write(downloaded.toPath(), stations.file("tone-a.wav"));
        set(new AudioItem(downloaded.getPath(), "A", "", AudioItem.ItemType.FILE), RingtoneManager.TYPE_RINGTONE);
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET"), actions);
        assertArrayEquals(stations.file("tone-b.wav"), defaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS));
        assertArrayEquals(stations.file("tone-a.wav"), defaultSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES));
    }

    @Test
    public void unmountedStorageOrUnreadableItemSendsErrorAndKeepsDefault() {
        // Each failure is tried alone: unmounted storage with an ASSET item, then a local path
        // that does not exist, then a URL the server answers with 404.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        set(new AudioItem("ringtone-tone.wav", "Tone", "", AudioItem.ItemType.ASSET), RingtoneManager.TYPE_ALARM);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        set(new AudioItem("/no/such/tone.wav", "None", "", AudioItem.ItemType.FILE), RingtoneManager.TYPE_ALARM);
        set(new AudioItem(stations.fileUrl("missing.wav"), "None", "", AudioItem.ItemType.FILE), RingtoneManager.TYPE_ALARM);
        assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR"), actions);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        Cursor rows = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        // No failed attempt may leave a row in the external audio table.
        assertEquals(0, rows.getCount());
        rows.close();
    }
}
