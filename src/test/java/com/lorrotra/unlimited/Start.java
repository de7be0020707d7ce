/*
 * Launches StartActivity under Robolectric and polls for up to two minutes. On each pass it runs
 * the main looper's queued tasks, prints each new toast and each new file in the cache directory,
 * then sleeps 10 ms. As soon as StartActivity starts another screen, it builds that activity from
 * the same intent, prints its visible texts and returns. Otherwise it reports that the start
 * screen was never left.
 */
package com.lorrotra.unlimited;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

// Starts the app as its host would: mvn -q test -Dtest=Start -Dstorage.bucket=stubs/bucket (not a test).
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        StartActivity startScreen = Robolectric.buildActivity(StartActivity.class).setup().get();
        System.out.println("Screen: StartActivity");
        Set<String> downloaded = new HashSet<>();
        // Toasts are compared by identity, so a repeated text is printed again only when it comes
        // from a new toast.
        Toast lastToast = null;
        long deadline = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < deadline) {
            // Runs tasks posted to the main thread, such as listeners posted from the storage
            // stub's copy threads. Without it, those callbacks would never run.
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.getLatestToast() != lastToast) {
                lastToast = ShadowToast.getLatestToast();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            for (File file : startScreen.getCacheDir().listFiles()) {
                // add returns false for a name already seen, so each file is printed once.
                if (downloaded.add(file.getName())) {
                    System.out.println("Downloaded: " + file.getName());
                }
            }
            Intent next = shadowOf(startScreen).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // Passing the started intent keeps its extras for the next screen.
                Activity activity = Robolectric.buildActivity(screen, next).setup().get();
                System.out.println("Screen: " + screen.getSimpleName());
                printTexts(activity.getWindow().getDecorView());
                return;
            }
            Thread.sleep(10);
        }
        System.out.println("Still on the start screen after two minutes");
    }

    private static void printTexts(View view) {
        // Recurses depth first. A shown TextView is printed and not descended, and views that are
        // not shown are skipped.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
