/*
 * Works in a fixed order: servers, then address settings, then the activity, so MainActivity and
 * syncAll read the local addresses. Waiting for one known headline ties the output to a finished
 * sync rather than to a timer. Native graphics mode is what lets draw() put real pixels into the
 * PNG.
 */
package com.appyet.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import android.content.Context;
import android.content.SharedPreferences;

import com.appyet.TestSupport;
import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModuleFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import stub.feed.FeedServer;

/**
 * The README's start command (not part of the test run): serves the feeds of stubs/feeds and
 * starts the stand-in forum on this machine, points the app's addresses at them, starts
 * MainActivity under Robolectric, syncs, prints the texts its screen shows and writes the
 * screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestSupport.startForum().addUser("demo", "demo");
        ApplicationContext appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
        FeedServer feeds = new FeedServer();
        // Each file is served at "/" plus its name. listFiles gives null when stubs/feeds is
        // absent, which ends the run with NullPointerException, so the working directory must be
        // the project root.
        for (File file : new File("stubs/feeds").listFiles()) {
            feeds.put("/" + file.getName(), Files.readAllBytes(file.toPath()));
        }
        int port = feeds.start(0);
        SharedPreferences.Editor settings = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        for (MetadataModuleFeed feed : appContext.metadata.MetadataModuleFeeds) {
            // replaceFirst swaps the first "//host" part, including any port, for localhost and
            // the local port, and keeps the path. A link therefore resolves only when its path is
            // exactly "/" plus a file name in stubs/feeds.
            settings.putString("FeedUrl" + feed.Id, feed.Link.replaceFirst("//[^/]+", "//localhost:" + port));
        }
        settings.commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        appContext.syncManager.syncAll(true);
        // Fails after about 15 s if that title never appears on screen.
        TestSupport.waitFor(() -> TestSupport.findText(activity.getWindow().getDecorView(), "Town opens a new library") != null);
        View root = activity.getWindow().getDecorView();
        // Measured and laid out at exactly 1080x1920, the size of the bitmaps below, so the drawn
        // views fill them.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        for (String text : TestSupport.texts(root)) {
            if (!text.isEmpty()) System.out.println(text);
        }
        // Images fade in over the draws of 300 ms: a first draw starts the fade, the one kept comes after it.
        root.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
        // 500 ms of real time covers the 300 ms fade with margin. waitFor is used rather than a
        // sleep so the main looper keeps running in the meantime.
        long fadeEnd = System.currentTimeMillis() + 500;
        TestSupport.waitFor(() -> System.currentTimeMillis() > fadeEnd);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }
}
