/*
 * Opens one screen under Robolectric with native graphics, prints the texts it shows and saves a
 * 480 x 800 PNG of it under target/screenshots. The -Dscreen property names an activity in this
 * package, which is opened through AppHost with its <screen>_activity_title string. When the
 * property is empty, MainActivity is launched instead. The station server runs for the whole run
 * and is stopped in finally.
 */
package com.zenrino.onlinemusdic2018;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.StationServer;

import static org.junit.Assert.assertTrue;

/**
 * The app's start under Robolectric: starts the station server and the launcher, opens the screen
 * named by -Dscreen (for example Radio242700) from it, prints the texts the screen shows and
 * writes target/screenshots/&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StationServer stations = new StationServer(StationServer.DEFAULT_PORT).start();
        try {
            AppHost host = new AppHost(stations);
            String screen = System.getProperty("screen", "");
            // Class.forName fails for an unknown name, and asSubclass fails for a class that is
            // not an Activity; getIdentifier gives 0 if the title string is not defined.
            Activity shown = screen.length() == 0 ? Robolectric.buildActivity(MainActivity.class).setup().get()
                    : host.open(Class.forName("com.zenrino.onlinemusdic2018." + screen).asSubclass(Activity.class),
                    host.app.getResources().getIdentifier(screen + "_activity_title", "string", host.app.getPackageName()));
            System.out.println("Screen: " + shown.getClass().getSimpleName() + " \"" + shown.getTitle() + "\"");
            View root = shown.getWindow().getDecorView();
            // The tree is measured and laid out by hand at exactly 480 x 800, the bitmap's size,
            // so draw fills the whole image.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            print(root);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screenshots/" + shown.getClass().getSimpleName() + ".png");
            png.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(png);
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screenshot: " + png.getAbsolutePath());
            assertTrue(png.length() > 0);
            host.close();
        } finally {
            stations.stop();
        }
    }

    private static void print(View view) {
        // A GONE or INVISIBLE view ends the walk, so its children are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
