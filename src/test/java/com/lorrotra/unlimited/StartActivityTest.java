/*
 * Robolectric tests of the start screen's downloads and routing. Each test fills a temporary
 * folder, which the Firebase Storage stub uses as its bucket, and may seed the billing stub. It
 * then launches StartActivity and runs the main looper until the screen finishes. The tests check
 * the next screen it starts, the cache files, the progress bars and the toasts, both without a
 * network and after a failed download.
 */
package com.lorrotra.unlimited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * With only categories in the bucket, failedDownloadIsTriedAgain expects nameOfObject to be
     * mods, the name that follows it here.
     */
    private static final String[] OBJECTS = {"categories", "mods", "maps", "skins"};

    @Rule
    public TemporaryFolder bucket = new TemporaryFolder();

    @Before
    public void setUp() {
        BillingClient.clearStore();
        // The TemporaryFolder rule has already created its root when @Before runs. The storage
        // stub reads this property on every getFile call.
        System.setProperty("storage.bucket", bucket.getRoot().getPath());
    }

    /**
     * Each object becomes an empty file at name/name.json. A name that is already present makes
     * newFolder throw.
     */
    private void putObjects(String... names) throws IOException {
        for (String name : names) {
            bucket.newFolder(name);
            bucket.newFile(name + "/" + name + ".json");
        }
    }

    /**
     * Alternates running the main looper's queued tasks with 10 ms sleeps, so callbacks posted
     * from the storage stub's copy threads get delivered. The final assert fails the test if the
     * deadline passes first.
     */
    private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Waits up to 15 s for the screen to finish, then returns the first intent it started, or null
     * if it started none.
     */
    private static Intent nextScreen(StartActivity activity) throws InterruptedException {
        waitFor(activity::isFinishing, 15000);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void unpaidUserDownloadsAllListsThenGetsTheOffer() throws Exception {
        putObjects(OBJECTS);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        Intent next = nextScreen(activity);

        assertEquals(PaymentActivityInside.class.getName(), next.getComponent().getClassName());
        assertEquals(120, activity.progressBarLine.getProgress());
        for (String name : OBJECTS) {
            assertTrue(name, new File(activity.getCacheDir(), name + ".json").exists());
        }
    }

    @Test
    public void subscriberGoesToTheMainScreen() throws Exception {
        putObjects(OBJECTS);
        BillingClient.addOwnedPurchase("vip_access");
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        assertEquals(MainActivity.class.getName(), nextScreen(activity).getComponent().getClassName());
    }

    @Test
    public void withoutNetworkWaitsWithTheRoundBarThenDownloads() throws Exception {
        putObjects(OBJECTS);
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        assertEquals(View.INVISIBLE, activity.progressBarLine.getVisibility());
        assertEquals(View.INVISIBLE, activity.progressBarRound.getVisibility());
        assertEquals(activity.getString(R.string.conserver), ShadowToast.getTextOfLatestToast());
        // Both bars start invisible, and the round bar is expected to appear within 4 s.
        waitFor(() -> activity.progressBarRound.getVisibility() == View.VISIBLE, 4000);

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Once Wi-Fi connects, the line bar should replace the round one within 12 s.
        waitFor(() -> activity.progressBarLine.getVisibility() == View.VISIBLE, 12000);
        assertEquals(View.INVISIBLE, activity.progressBarRound.getVisibility());
        nextScreen(activity);
    }

    @Test
    public void failedDownloadIsTriedAgain() throws Exception {
        putObjects("categories");
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Real elapsed time is measured so that the failure toast can be required within 3 s.
        long started = System.currentTimeMillis();

        waitFor(() -> activity.getString(R.string.failcon).equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue("the screen waited out the retry", System.currentTimeMillis() - started < 3000);
        assertEquals("mods", activity.nameOfObject);
        putObjects("mods", "maps", "skins");
        // Advances the looper clock by 3 s and runs the delayed tasks that fall due, such as a
        // scheduled retry, without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(PaymentActivityInside.class.getName(), nextScreen(activity).getComponent().getClassName());
    }
}
