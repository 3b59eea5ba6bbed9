/*
 * Checks the send counter kept as "send_count" in the activity preferences, as reached through the
 * bridge. Covered: counting, the ad-free page shown in the own-content view at payment thresholds,
 * the interstitial pop-up, and the "sent with" line added to messages. Counts and switches are
 * written straight into prefs to reach each threshold.
 */
package org.torlera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class CountingTest extends AppTest {
    /**
     * The exact script run when a message is sent without the extra line.
     */
    private static final String CLICK = "document.getElementById(\"own_button\").parentElement.click();";

    int sends() {
        return prefs.getInt("send_count", 0);
    }

    String lastScript() {
        // The last script run in the WhatsApp view.
        return shadowOf(whatsapp).getLastEvaluatedJavascript();
    }

    @Test
    public void sendsAreCountedUntilTheAdFreePage() throws Exception {
        launch();
        // The chat screen is reached after the splash closes and a second has passed.
        bridge.closeSplash();
        idle(1000);
        bridge.onChatScreen();
        prefs.edit().putInt("send_count", 48).commit();
        bridge.sendCountUp();
        bridge.showCountKeyboard();
        // Both calls count: 48 + 1 + 1 = 50.
        assertEquals(50, sends());
        assertTrue(whatsapp.isFocused());
        assertEquals(49, defaults.getInt("notification_click_count", 0));

        // payment_first_count is 50 in the served config
        bridge.uploadImage();
        // At 50 the upload opens the ad-free page instead of counting.
        assertTrue(loaded(own).matches(SERVER + "APP/en/adfree.html"));
        assertEquals(50, sends());

        bridge.sendMessage();
        assertTrue(lastScript().contains("<br>sent with torlera.org/en"));
        bridge.notificationMessageSend();
        assertEquals(1, defaults.getInt("notification_message_send", 0));
    }

    @Test
    public void promptRules() throws Exception {
        launch();
        // pop_chat is off, so the pop-up does not mix into the payment steps.
        prefs.edit().putBoolean("pop_chat", false).putInt("send_count", 74).commit();
        bridge.sendCountUp();
        assertEquals(75, sends());
        // then every payment_next_count (25) sends, once for each count
        bridge.sendCountUp();
        // 75 = 50 + 25: the page is shown and the counter stays at 75.
        assertTrue(loaded(own).matches(SERVER + "APP/en/adfree.html"));
        assertEquals(75, sends());
        own.loadUrl("about:blank");
        // The second call at 75 counts again without showing the page.
        bridge.sendCountUp();
        assertEquals("about:blank", loaded(own));
        assertEquals(76, sends());
        // forced: at every count from the first on
        prefs.edit().putBoolean("payment_forced", true).commit();
        bridge.sendCountUp();
        bridge.sendCountUp();
        // Forced, each call at 76 shows the page and none counts.
        assertEquals(76, sends());

        // the pop-up every pop_count (20) sends, once for each count
        prefs.edit().putBoolean("payment_enabled", false).putBoolean("pop_chat", true).putInt("send_count", 40).commit();
        assertNull(ReflectionHelpers.getField(activity, "oInterstitialAdFull"));
        // At 40, a multiple of 20, the first call creates the interstitial and holds the count.
        bridge.sendCountUp();
        assertEquals(40, sends());
        assertNotNull(ReflectionHelpers.getField(activity, "oInterstitialAdFull"));
        bridge.sendCountUp();
        assertEquals(41, sends());

        // the "send by" line every send_by_count sends, above 5 only
        prefs.edit().putInt("send_by_count", 5).putInt("send_count", 5).commit();
        // At exactly 5 no line is added.
        bridge.sendMessage();
        assertEquals(CLICK, lastScript());
        prefs.edit().putInt("send_count", 10).commit();
        bridge.sendMessage();
        assertTrue(lastScript().contains("<br>sent with"));
        bridge.sendMessage();
        // A repeated send right after gives no line.
        assertEquals(CLICK, lastScript());
    }
}
