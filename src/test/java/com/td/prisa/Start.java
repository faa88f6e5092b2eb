/*
 * Runs the app once to look at it rather than check it. It launches EntryPointActivity and waits
 * until the active widget shows or runUntil gives up, then prints the loaded widget's class and
 * every shown text. Last, it draws the decor view into an ARGB_8888 bitmap and saves it as a PNG,
 * which needs native graphics mode to produce real pixels.
 */
package com.td.prisa;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.td.prisa.rockandpop.EntryPointActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test suite): starts the stand-in server and
 * EntryPointActivity under Robolectric, runs until loading ends, prints the texts the screen shows
 * and writes a screenshot to the path in system property app.screenshot (default start.png in the
 * build folder).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        EntryPointActivity activity = AppHost.launch(null).get();
        // If loading does not finish in time, loaded is false and the screen is still printed and
        // captured as it stands.
        boolean loaded = AppHost.runUntil(StartTest.widgetShown(activity));

        View screen = activity.getWindow().getDecorView();
        System.out.println("---- " + (loaded ? "loaded: " + activity.getActiveWidgetBundle().getString("Class") : "still loading"));
        System.out.print(AppHost.shownTexts(screen));
        System.out.println("----");

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative default path is resolved against the working directory the test runs in.
        File file = new File(System.getProperty("app.screenshot", "target/start.png"));
        OutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
