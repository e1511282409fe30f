/*
 * Launches the splash activity, then keeps following the newest activity the current screen
 * starts, stopping once no start appears for QUIET_MS of real time; the last screen is then drawn
 * and saved as a PNG. print and collect walk each screen's views depth-first to report its visible
 * text.
 */
package com.solbedor.gtdsmaacoandroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solbedor.gtdsmaacoandroid.activities.startupactivities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, with Robolectric as the phone: launches the launcher, follows each screen it
 * opens while the network answers, prints each screen's activity and visible texts, and saves a
 * picture of the last one as target/start-last-screen.png. Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    /**
     * Wall-clock milliseconds; the clock restarts at each new screen, so a run lasts at least this
     * long after the last one opens.
     */
    private static final long QUIET_MS = 40000;

    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print(screen);
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < QUIET_MS) {
            // Runs the main-looper tasks queued so far, such as callbacks posted by background
            // network work, which may start the next activity.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // Takes and removes the oldest start recorded on this screen, so each Intent is
            // handled once.
            Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(50);
                continue;
            }
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            print(screen);
            quietSince = System.currentTimeMillis();
        }
        View root = screen.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so a decor view that was never laid out
        // still gives a 1x1 picture.
        Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        FileOutputStream out = new FileOutputStream("target/start-last-screen.png");
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("saved target/start-last-screen.png");
    }

    private static void print(Activity screen) {
        List<String> texts = new ArrayList<String>();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("screen: " + screen.getClass().getSimpleName() + " " + texts);
    }

    private static void collect(View view, List<String> texts) {
        // A GONE or INVISIBLE view ends the walk of its whole subtree, so text inside a hidden
        // container is never reported.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
