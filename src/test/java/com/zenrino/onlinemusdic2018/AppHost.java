package com.zenrino.onlinemusdic2018;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;

import stubs.StationServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part when the app runs under Robolectric: the services the app binds and starts are
 * the app's own, run in this process, and the station server's streams and files are media the
 * player can play.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    private int startId;

    AppHost(StationServer stations) {
        ShadowApplication shadow = shadowOf(app);
        shadow.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent("com.zenrino.onlinemusdic2018.audio.action.START", null, app, AudioService.class)));
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent(app, AudioCacheService.class)));
        for (int i = 0; i < 4; i++) {
            playable(stations.station(i).streamUrl());
        }
        for (String file : new String[]{"tone-a.wav", "tone-b.wav", "tone-c.wav"}) {
            playable(stations.fileUrl(file));
        }
    }

    static void playable(String uri) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    /**
     * Runs the main looper and hands every intent the app started to its service, until none is
     * left.
     */
    void run() throws Exception {
        ShadowApplication shadow = shadowOf(app);
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadow.getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                audio.onStartCommand(intent, 0, ++startId);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, ++startId);
            } else {
                Object service = Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        }
    }
}
