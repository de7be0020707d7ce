/*
 * Robolectric tests of the subscription offer screen, PaymentActivityInside, driven through the
 * billing stub's static store. Each test seeds products, owned purchases or a completing flow,
 * opens the activity, and checks its texts, the shared MainActivity.pay flag and whether it
 * finishes. Store and flag are both static, so setUp resets them before every test to keep results
 * independent of test order.
 */
package com.lorrotra.unlimited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityInsideTest {

    @Before
    public void setUp() {
        BillingClient.clearStore();
        MainActivity.pay = false;
    }

    /**
     * setup() drives the activity to resumed, and the billing stub answers synchronously, so the
     * store's replies have arrived by the time this returns.
     */
    private static PaymentActivityInside open() {
        return Robolectric.buildActivity(PaymentActivityInside.class).setup().get();
    }

    /**
     * Clicks the first view whose text contains the given string, ignoring case. get(0) throws
     * IndexOutOfBoundsException when nothing matches, which fails the test.
     */
    private static void click(PaymentActivityInside activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void offerShowsTheStorePrice() {
        BillingClient.addProduct("vip_access", "$4.99");
        PaymentActivityInside activity = open();

        assertEquals("Start your free trial, then $4.99 a week", activity.button.getText().toString());
        assertEquals("Start your free trial, then $4.99 a week", activity.buttonText.getText().toString());
        assertEquals("After the trial, $4.99 a week until you cancel.", activity.textView.getText().toString());
    }

    @Test
    public void withoutAProductTheButtonStartsNoFlow() {
        // With no product in the store, the screen is expected to fall back to a $29.99 price, and
        // clicking should start nothing.
        PaymentActivityInside activity = open();

        assertEquals("Start your free trial, then $29.99 a week", activity.buttonText.getText().toString());
        activity.button.performClick();
        assertFalse(activity.isFinishing());
        assertFalse(MainActivity.pay);
    }

    @Test
    public void subscribingSetsPayAndCloses() {
        BillingClient.addProduct("vip_access", "$29.99");
        PaymentActivityInside activity = open();

        // The stub cancels every flow until letNextFlowComplete, so this first click must leave
        // the offer open and pay false.
        activity.button.performClick();
        assertFalse("a cancelled flow keeps the offer open", activity.isFinishing());
        assertFalse(MainActivity.pay);

        BillingClient.letNextFlowComplete();
        activity.button.performClick();
        assertTrue(MainActivity.pay);
        assertTrue(activity.isFinishing());
        assertEquals("Payment successful", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subscriberIsLetThroughAtOnce() {
        // An owned vip_access purchase should make the screen set pay and finish during open,
        // before any click.
        BillingClient.addOwnedPurchase("vip_access");
        PaymentActivityInside activity = open();

        assertTrue(MainActivity.pay);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksOpenABrowserChooserAndCloseFinishes() {
        PaymentActivityInside activity = open();
        String[][] links = {{"Terms", "https://docs.example/terms"}, {"Privacy policy", "https://docs.example/privacy"},
                {"Manage subscriptions", "https://support.google.com/googleplay/answer/7018481"}};
        for (String[] link : links) {
            click(activity, link[0]);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent browser = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertTrue(browser.getDataString().startsWith(link[1]));
        }
        // Each link must start exactly one chooser, so nothing remains queued after the three are
        // drained.
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(activity, "Close");
        assertTrue(activity.isFinishing());
        // A fresh activity tests the back button, because the first one is already finishing.
        PaymentActivityInside other = open();
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }
}
