/*
 * Runs the app for watching by hand: the loop advances the main looper 100 ms at a time and builds
 * a one-line summary of code, status, network line and pairing visibility. When the summary
 * changes, it prints it and redraws the window into a PNG. A shutdown hook sets interrupted and
 * waits on the latch, so that after Ctrl-C the loop can still stop the activity and free its ports
 * before the JVM exits.
 */
package com.velvitor.tv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app in Robolectric, Android's host here, and keeps it running until Ctrl-C or until
 * -Dlauncher.seconds pass. Prints the screen on each change and writes it to target/screen.png.
 * Its name keeps it out of the test run; README: mvn test -Dtest=Launcher ...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    private static final String PNG = "target/screen.png";
    /**
     * Set by the shutdown hook's thread and read by the loop, hence volatile.
     */
    private volatile boolean interrupted;

    @Test
    public void run() throws Exception {
        Tv tv = new Tv();
        tv.createSurface();

        long seconds = Long.getLong("launcher.seconds", 0);
        // With 0 or no property the run ends only on interruption. For example, 30 gives an end
        // 30000 ms from now.
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            interrupted = true;
            // The wait is bounded at 5 s, so a loop that never reaches countDown cannot hold up
            // exit for longer.
            try { stopped.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
        }));

        String shown = "";
        while (!interrupted && System.currentTimeMillis() < end) {
            tv.idle(100);
            String screen = "code " + tv.code() + " | status: " + tv.text(R.id.status)
                    + " | ip line: '" + tv.text(R.id.netinfo) + "' | pairing "
                    + (tv.pairingVisible() ? "shown" : "hidden");
            // The PNG is written only when the summary text changes, not on every pass.
            if (!screen.equals(shown)) {
                shown = screen;
                System.out.println("[screen] " + screen);
                writePng(tv.activity.getWindow().getDecorView());
            }
            Thread.sleep(100);
        }
        tv.controller.pause().stop();
        System.out.println("[launcher] activity stopped, ports freed");
        stopped.countDown();
    }

    private static void writePng(View window) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(PNG)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
