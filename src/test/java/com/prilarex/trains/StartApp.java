/*
 * Starts StandInServer on the port from the app's server_uri with a random token, builds
 * MainActivity, lets the main looper run for about two seconds, prints the visible views as text
 * and draws the window's decor view into a PNG. The server is stopped in finally, so a failure
 * while printing or drawing still frees the port. NATIVE graphics mode lets the draw produce real
 * pixels.
 */
package com.prilarex.trains;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The README's start command: the server stand-in on this machine, then TrainsApplication and
 * MainActivity under Robolectric as Android starts them. It prints what the main screen shows
 * and saves a screenshot to target/main-screen.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        int port = URI.create(TrainsApplication.get().getString(R.string.server_uri)).getPort();
        // A random token each run, unlike the fixed TOKEN the tests use.
        StandInServer server = new StandInServer(port, new File("stubs/standin/timetable.txt"), UUID.randomUUID().toString());
        server.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Gives the licence check on start its time with the server.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            View screen = activity.getWindow().getDecorView();
            System.out.println("Main screen of " + activity.getTitle() + ":");
            print(screen);
            System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());

            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png");
            // try-with-resources closes the file; quality 100 makes no difference to PNG, which is
            // lossless.
            try (OutputStream os = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with text prints its id, if it has one, and its text; any other leaf view
        // with an id, an empty TextView included, prints its id and class. ViewGroups print
        // nothing themselves and only recurse.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
            System.out.println("  " + id + ((TextView) view).getText());
        } else if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + " (" + view.getClass().getSimpleName() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
