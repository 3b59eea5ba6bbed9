/*
 * Checks how purchases reported by the billing store change what the bridge answers and what both
 * preference stores hold. Cases: items owned at launch, subscriptions delivered later through a
 * new connection, the buy flow from openBilling to onActivityResult, and the rating and quit
 * actions.
 */
package org.torlera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.android.vending.billing.PlayStoreStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

public class BillingTest extends AppTest {

    static Intent purchase(String sku) {
        // Builds only the productId field, for example {"productId":"themes"}.
        return new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\"}");
    }

    @Test
    public void ownedAdFreeItemMakesTheAppAdFree() throws Exception {
        // Added before launch, so the billing query made during launch reports it.
        store.addOwned("inapp", "themes_adfree");
        launch();
        assertTrue(bridge.getPaymentStatus());
        assertTrue(bridge.getPaymentStatusThemes());
        assertTrue(defaults.getBoolean("notification_has_adfree", false));
        assertTrue(bridge.getRatingHidden());
        assertTrue(prefs.getBoolean("payment_done", false));
        // The default of true means a false result proves the app stored false.
        assertFalse(prefs.getBoolean("admob_start", true));
    }

    @Test
    public void ownedItemsAndSubscriptionsRules() throws Exception {
        store.addOwned("inapp", "themes");
        launch();
        assertTrue(bridge.getPaymentStatusThemes());
        assertFalse(bridge.getPaymentStatus());
        // The default of true again: owning "themes" alone must store false for payment_done.
        assertFalse(prefs.getBoolean("payment_done", true));

        PlayStoreStandIn subscribed = new PlayStoreStandIn(activity);
        subscribed.addOwned("subs", "abo_monthly");
        subscribed.addOwned("subs", "other");
        // Replays a connection to a new store that owns two subscriptions, one of them an unknown
        // sku.
        activity.mBillingServiceConn.onServiceConnected(null, subscribed);
        assertTrue(bridge.getPaymentStatus());
        assertTrue(defaults.getBoolean("notification_has_themes", false));
        // payment_done is stored off the main thread, so it is polled.
        Start.waitFor(() -> prefs.getBoolean("payment_done", false), false);
    }

    @Test
    public void buyFlowPriceAndRestart() throws Exception {
        launch();
        store.addProduct("adfree", "1,99 €");
        assertEquals("1,99 €", bridge.getBillingInformation("adfree"));
        assertEquals("", bridge.getBillingInformation("unknown"));
        assertEquals("0", bridge.getAdfreeDays());
        // EarningDate is in seconds, 36 h ahead (129600 s), and a day and a half is expected to
        // read as "2.0".
        defaults.edit().putLong("EarningDate", System.currentTimeMillis() / 1000 + 36 * 3600).commit();
        assertEquals("2.0", bridge.getAdfreeDays());

        bridge.openBilling("themes");
        // The buy flow uses request code 1001, which the results below reuse.
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        Intent buy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlayStoreStandIn.ACTION_PURCHASE, buy.getAction());
        assertEquals("themes", buy.getStringExtra("sku"));
        bridge.openBilling("adfree");
        assertEquals("adfree", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("sku"));

        // A cancelled result leaves themes unbought.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertFalse(bridge.getPaymentStatusThemes());
        activity.onActivityResult(1001, Activity.RESULT_OK, purchase("themes"));
        assertTrue(bridge.getPaymentStatusThemes());

        activity.onActivityResult(1001, Activity.RESULT_OK, purchase("adfree"));
        // After the ad-free purchase the app asks to exit only after 5000 ms: not within 4900 ms,
        // but after 100 ms more, and it also leaves an alarm set.
        assertFalse(exitsDuring(() -> idle(4900)));
        assertTrue(exitsDuring(() -> idle(100)));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void ratingAndQuitting() throws Exception {
        launch();
        assertFalse(bridge.getRatingClicked());
        bridge.ratingClicked();
        assertTrue(bridge.getRatingClicked());
        assertEquals("market://details?id=org.torlera",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        assertFalse(bridge.getRatingHidden());
        bridge.hideRating();
        assertTrue(bridge.getRatingHidden());

        bridge.jsQuitApp();
        // The process is killed at exactly 2000 ms: not at 1999 ms, but 1 ms later.
        idle(1999);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        idle(1);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
