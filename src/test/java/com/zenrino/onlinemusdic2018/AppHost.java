/*
 * Runs the app's screens and its two services inside one Robolectric process, so a scenario can
 * drive the app as a user would and check the services' state directly. The constructor wires
 * bindService to the already-created service instances, sends AsyncTask work to one background
 * thread, and registers the station streams and files as playable media. Scenario helpers open
 * screens through the launcher and tap rows and controls. After each step they call run(), which
 * alternates looper idling, background draining and hand delivery of started-service intents until
 * nothing is pending. Every opened screen is tracked so close() can tear it down along with both
 * services, the static cache registry and the executor.
 */
package com.zenrino.onlinemusdic2018;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubs.StationServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part when the app runs under Robolectric: the services the app binds and starts are
 * the app's own, run in this process, and the station server's streams and files are media the
 * player can play.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both services are created once and reused for every bind and start, so state set through one
     * screen is seen by the next and by the scenario.
     */
    private final ServiceController<AudioService> audioController = Robolectric.buildService(AudioService.class).create();
    private final ServiceController<AudioCacheService> cacheController = Robolectric.buildService(AudioCacheService.class).create();
    /**
     * Screens opened so far, in order; close() destroys each, and leavePaused removes the one it
     * destroys itself.
     */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    final AudioService audio = audioController.get();
    final AudioCacheService cache = cacheController.get();
    /**
     * A single thread runs queued tasks in submission order, which run() relies on: once an empty
     * task has finished, every task queued before it has finished too.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    /**
     * Start ids handed to onStartCommand, raised by one per delivered intent and shared by both
     * services.
     */
    private int startId;

    AppHost(StationServer stations) {
        // Routes every AsyncTask to the background executor, so run() can wait for their work.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Reports external storage as mounted to any code that checks it.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ShadowApplication shadow = shadowOf(app);
        // bindService for AudioService now connects to the binder of the already-created instance,
        // so screens and the scenario share one player.
        shadow.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent("com.zenrino.onlinemusdic2018.audio.action.START", null, app, AudioService.class)));
        // The cache service is matched by its explicit intent and likewise hands back the shared
        // instance's binder.
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent(app, AudioCacheService.class)));
        // Stations 0 to 3 and the three tone files get media info the shadow player can prepare;
        // other addresses get none.
        for (int i = 0; i < 4; i++) {
            playable(stations.station(i).streamUrl());
        }
        for (String file : new String[]{"tone-a.wav", "tone-b.wav", "tone-c.wav"}) {
            playable(stations.fileUrl(file));
        }
    }

    /**
     * Gives the address a 30000 ms duration and no preparation delay.
     */
    static void playable(String uri) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    /**
     * Opens a screen from the launcher as a user does: taps the row with the screen's title.
     */
    <T extends Activity> T open(Class<T> screen, int titleId) throws Exception {
        // A fresh launcher is set up for every call and is not tracked in screens.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        // Every row whose text equals the title is clicked; the loop does not stop at the first
        // match.
        for (int i = 0; i < list.getCount(); i++) {
            if (app.getString(titleId).equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        // The click only records the started intent; the screen is built from that intent below,
        // so its extras reach the screen as the launcher set them.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // A null intent means no row matched the title.
        if (started == null || !screen.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("the launcher did not open " + screen.getSimpleName());
        }
        // Tracked so close() destroys it, then run() lets the screen's binds, tasks and started
        // services settle before it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        screens.add(controller);
        run();
        return controller.get();
    }

    /**
     * Closes the screens and stops the services, so nothing of this run is left registered for
     * the next.
     */
    void close() {
        // Screens are destroyed in the order they were opened, before the services they are bound
        // to.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        audioController.destroy();
        cacheController.destroy();
        // Clears the static index registered under this name, which would otherwise carry over
        // into the next run.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Interrupts any background task still running and refuses new ones.
        background.shutdownNow();
    }

    /**
     * Plays a screen's first row, pauses it and leaves the screen with Back; the paused track's
     * time display blinks no more after that.
     */
    void leavePaused(Activity screen) throws Exception {
        // list() lays the rows out first; without that getChildAt(0) would be null.
        list(screen).getChildAt(0).performClick();
        run();
        screen.findViewById(R.id.pause).performClick();
        run();
        // Looked up while the screen still exists.
        View time = screen.findViewById(R.id.time_current);
        for (ActivityController<?> controller : screens) {
            if (controller.get() == screen) {
                controller.pause().stop().destroy();
                // Removed so close() does not destroy it a second time; the break is needed
                // because the list has just been changed during iteration.
                screens.remove(controller);
                break;
            }
        }
        // The visibility right after destruction is the baseline; 600 ms of main-looper time must
        // leave it unchanged.
        int visibility = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(visibility, time.getVisibility());
    }

    /**
     * Plays a screen's first row, opens the screen again from the player's notification, plays
     * the second row there and turns the device; the second row goes on playing. Once stopped,
     * another turn leaves the player stopped.
     */
    void reopenFromNotificationAndTurn(Activity screen) throws Exception {
        list(screen).getChildAt(0).performClick();
        run();
        // The foreground notification's content intent is copied as a tap would deliver it, so the
        // reopened screen gets the extras the service put there.
        Intent tapped = new Intent(shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent());
        // A second instance of the same screen class, tracked alongside the first.
        ActivityController<? extends Activity> reopened = Robolectric.buildActivity(screen.getClass(), tapped).setup();
        screens.add(reopened);
        run();
        list(reopened.get()).getChildAt(1).performClick();
        run();
        // The uri the service reports after the second row was tapped.
        String playing = audio.getCurrentItem().uri;
        // recreate() destroys and rebuilds the screen as a device rotation does; the service's
        // current item must survive it.
        reopened.recreate();
        run();
        assertEquals(playing, audio.getCurrentItem().uri);
        // After Stop, a second recreate must not start playback again, although the rebuilt screen
        // comes from the same tapped intent.
        reopened.get().findViewById(R.id.stop).performClick();
        run();
        reopened.recreate();
        run();
        assertEquals(AudioService.PlayerState.Stopped, audio.getPlayerState());
    }

    /**
     * Lays a screen's list out as on a 480 x 800 display, so its rows exist, and returns it.
     */
    RecyclerView list(Activity screen) {
        // Exact 480 x 800 specs give the RecyclerView a size; measure and layout then make it bind
        // and attach rows for the visible positions.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Long-presses a row of a screen's list and picks the context-menu entry of the given group.
     */
    void contextMenu(Activity screen, int row, int group) throws Exception {
        // findViewHolderForAdapterPosition returns null for a row that was not laid out, so row
        // must fall within the 800-pixel height.
        View rowView = list(screen).findViewHolderForAdapterPosition(row).itemView;
        // performLongClick returns false when nothing handled the press, meaning no context menu
        // was offered.
        if (!rowView.performLongClick()) {
            throw new AssertionError("no context menu on row " + row);
        }
        // The menu is read as the latest AlertDialog, whose list items are the MenuItems; the
        // first item in the requested group is clicked.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getGroupId() == group) {
                shadowOf(items).performItemClick(i);
                run();
                return;
            }
        }
        throw new AssertionError("no group " + group + " on row " + row);
    }

    /**
     * Taps a screen's shuffle and repeat indicators; each tap moves the saved mode on by one.
     */
    void cycleModes(Activity screen) {
        // The preferences are read right after each tap with no looper idle, so a tap must have
        // written its mode before it returns.
        SharedPreferences modes = screen.getSharedPreferences("com.zenrino.onlinemusdic2018.AudioActivity", 0);
        // Shuffle alternates: starting from SEQUENTIAL, three taps give SHUFFLE, SEQUENTIAL,
        // SHUFFLE.
        for (String mode : new String[] {"SHUFFLE", "SEQUENTIAL", "SHUFFLE"}) {
            screen.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(mode, modes.getString("PLAYLIST_MODE", null));
        }
        // Repeat cycles through three values: four taps from OFF give ONE_TRACK, ALL_TRACKS, OFF
        // and ONE_TRACK again.
        for (String mode : new String[] {"ONE_TRACK", "ALL_TRACKS", "OFF", "ONE_TRACK"}) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, modes.getString("REPEAT_MODE", null));
        }
    }

    /**
     * Runs the main looper and the background tasks, and hands every intent the app started to
     * its service, until nothing is left to do.
     */
    void run() throws Exception {
        ShadowApplication shadow = shadowOf(app);
        // At most 100 rounds, each delivering one started intent; if intents keep coming, the
        // method returns after the last round without failing.
        for (int round = 0; round < 100; round++) {
            // Idling first runs main-thread work, which may queue tasks on the background thread.
            shadowOf(Looper.getMainLooper()).idle();
            // The empty task waits behind every task queued before it on the single thread, so
            // get() returns once they have all finished.
            background.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
            // Idling again delivers the results those tasks posted back to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            // One intent per round; an empty queue means everything has settled.
            Intent intent = shadow.getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                // Delivered to the shared instance rather than to a new one.
                audio.onStartCommand(intent, 0, ++startId);
            } else if (type == AudioCacheService.class) {
                // Robolectric also records binds here; the app starts the cache service only with
                // an action.
                if (intent.getAction() != null) {
                    cache.onStartCommand(intent, 0, ++startId);
                }
            } else {
                // Any other service is built fresh for each intent and its onHandleIntent is
                // called directly, on the calling thread.
                Object service = Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().get();
                // getDeclaredMethod finds the method only if the class itself declares it;
                // setAccessible lets a protected override be invoked.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        }
    }
}
