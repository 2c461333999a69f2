/*
 * Drives the app from launch for a fixed time and records each new screen. Each pass pumps the
 * host once, reads the top activity and any dialog text, and prints and saves a PNG only when
 * something new shows. The loop ends when the time runs out or the thread is interrupted.
 */
package com.meldarix.app.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (mvn -Pstart test): opens the app from the launcher, runs it until it settles
 * (-Dsettle.seconds, default 20), and prints each screen it reaches with its visible texts, saving a
 * PNG of it under target/screens, with the app's log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        // Sends the app's log output to the console, between the screen reports.
        ShadowLog.stream = System.out;
        File dir = new File("target/screens");
        dir.mkdirs();
        AppHost host = new AppHost().launch();
        // The setting is in seconds: -Dsettle.seconds=5 ends the loop about 5000 ms after launch.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("settle.seconds", 20);
        Activity shown = null;
        String dialog = null;
        int n = 0;
        while (System.currentTimeMillis() < end) {
            // The condition always holds, so this is one pump per pass, which cannot time out.
            host.until("a round", 1000, () -> true);
            Activity top = host.top();
            String nowDialog = AppHost.dialogText();
            // A report is made when the top activity changes or a new dialog text appears; a
            // dialog closing on the same activity triggers none.
            if (top != null && (top != shown || (nowDialog != null && !nowDialog.equals(dialog)))) {
                shown = top;
                dialog = nowDialog;
                View decor = top.getWindow().getDecorView();
                System.out.println("=== SCREEN " + (++n) + ": " + top.getClass().getSimpleName()
                        + " " + AppHost.texts(decor) + (dialog == null ? "" : " DIALOG " + dialog));
                // createBitmap rejects a zero width or height, so a view that has not been laid
                // out still gives a 1x1 image.
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                        Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                // The running number keeps files in screen order and stops a screen that is seen
                // again from overwriting its earlier PNG.
                File png = new File(dir, n + "-" + top.getClass().getSimpleName() + ".png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("    saved " + png);
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // An interrupt ends the run quietly, with no failure.
                return;
            }
        }
    }
}
