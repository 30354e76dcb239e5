/*
 * Runs the app without a device. main runs this class as a JUnit test, so Robolectric sets up the
 * application from the manifest. start then finds the launcher activity whose class name ends in
 * "." plus the start property and runs it for about six seconds of looper and real time. It prints
 * the last toast and renders the decor view into a PNG. NATIVE graphics mode makes draw produce
 * real pixels. The exit code is 0 only when the run succeeded, so an unmatched name or a failed
 * save ends with 1.
 */
package com.peltarix.orostart;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric plays the Android host. Starts the activity that the manifest's launcher entry
 * named by -Dstart names, keeps the main looper running for some seconds, prints the last toast and saves
 * the screen as target/&lt;activity&gt;.png. No test: it runs only from the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @org.junit.Test
    public void start() throws Exception {
        // Restricting the query to this package leaves only the app's own launcher activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = null;
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            // Matching ".Name" at the end means -Dstart=MainActivity selects the fully qualified
            // MainActivity; if several match, the last one wins.
            if (entry.activityInfo.name.endsWith("." + System.getProperty("start"))) {
                name = entry.activityInfo.name;
            }
        }
        // Also reached when -Dstart is unset, since the suffix then becomes ".null".
        if (name == null) {
            throw new IllegalArgumentException("no launcher entry " + System.getProperty("start"));
        }
        // The launcher intent, now naming the class, is the one the activity is started with.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                launcher.setClassName(RuntimeEnvironment.getApplication(), name)).setup().get();
        // 60 steps of 100 ms looper time plus 100 ms sleep, so posted callbacks and background
        // threads both get about six seconds.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        View screen = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; a width or height of zero would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // folder does not exist.
        String file = "target/" + System.getProperty("start") + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved as " + file);
    }
}
