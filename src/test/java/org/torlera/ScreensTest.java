/*
 * Drives the activity's screen changes the way the page and the user would: bridge calls from the
 * page, options menu items, the back key, configuration changes and taps. Each test checks which
 * of the splash, the own view and the WhatsApp view is visible, what the own view loads, the
 * action bar's title and whether it shows, and the state of the ad banner and interstitial.
 * launchToChat brings the app past the splash onto the chat screen, which most tests need first.
 * banner reads the banner's visibility.
 */
package org.torlera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.FutureTask;


public class ScreensTest extends AppTest {

    /**
     * The splash is still shown 999 ms after closeSplash, so 1100 ms pass before onChatScreen.
     */
    void launchToChat() throws Exception {
        launch();
        bridge.closeSplash();
        idle(1100);
        bridge.onChatScreen();
    }

    int banner() {
        return activity.findViewById(R.id.adView).getVisibility();
    }

    @Test
    public void splashClosesAndOpensFromThePage() throws Exception {
        launch();
        // Settings opened over the splash is the top visible view
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        // Only visibility decides here: the loop keeps the last visible child of main_layout and
        // treats it as the view on top.
        ViewGroup mainLayout = activity.findViewById(R.id.main_layout);
        View top = null;
        for (int i = 0; i < mainLayout.getChildCount(); i++) {
            top = mainLayout.getChildAt(i).getVisibility() == View.VISIBLE ? mainLayout.getChildAt(i) : top;
        }
        assertSame(own, top);
        bridge.closeSplash();
        // The splash is still shown 999 ms after closeSplash and is gone after another 1000 ms,
        // with the WhatsApp view visible by then.
        idle(999);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_splash).getVisibility());
        idle(1000);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_splash).getVisibility());
        assertEquals(View.VISIBLE, whatsapp.getVisibility());
        assertEquals(View.GONE, own.getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());

        // openSplash reloads splash.html into the own view, shows it over WhatsApp and hides the
        // action bar.
        bridge.openSplash();
        idle(1000);
        assertEquals("file:///android_asset/splash.html", loaded(own));
        assertEquals(View.VISIBLE, own.getVisibility());
        assertEquals(View.GONE, whatsapp.getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void ownPagesOpenAndCloseFromThePage() throws Exception {
        launchToChat();
        // openHome shows pass.html in the own view, turns the home button status on and hides the
        // banner; closePass reverses all three.
        bridge.openHome();
        assertMatches(SERVER + "APP/en/pass.html", loaded(own));
        assertTrue(bridge.getHomebuttonStatus());
        assertEquals(View.GONE, banner());
        bridge.closePass();
        assertFalse(bridge.getHomebuttonStatus());
        assertEquals(View.VISIBLE, whatsapp.getVisibility());
        assertEquals(View.GONE, own.getVisibility());
        assertEquals(View.VISIBLE, banner());

        // showAdFree sets the title to Support us, and closeBilling leaves the own view on
        // about:blank rather than on the billing page.
        bridge.showAdFree();
        assertMatches(SERVER + "APP/en/adfree.html", loaded(own));
        assertEquals("Support us", activity.getSupportActionBar().getTitle());
        bridge.closeBilling();
        assertEquals("about:blank", loaded(own));
        assertEquals(View.VISIBLE, whatsapp.getVisibility());

        // showSite fills the %s in the given url with the language code, en here.
        bridge.showSite("http://localhost:8765/server1/APP/%s/faq.html");
        assertEquals("http://localhost:8765/server1/APP/en/faq.html", loaded(own));
        assertEquals(View.VISIBLE, own.getVisibility());
    }

    @Test
    public void optionsMenuUpArrowAndBackKey() throws Exception {
        launchToChat();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The four items include the settings, faq, start and exit ids used below.
        assertEquals(4, menu.size());

        activity.onOptionsItemSelected(menu.findItem(R.id.menu_settings));
        assertMatches(SERVER + "APP/en/settings.html", loaded(own));
        assertEquals("Settings", activity.getSupportActionBar().getTitle());
        assertEquals(View.GONE, whatsapp.getVisibility());
        // Back with an own page open closes that page and restores the title Torlera.
        activity.onBackPressed();
        assertEquals(View.GONE, own.getVisibility());
        assertEquals("Torlera", activity.getSupportActionBar().getTitle());

        activity.onOptionsItemSelected(menu.findItem(R.id.menu_faq));
        assertMatches(SERVER + "APP/en/faq.html", loaded(own));
        // The up arrow closes the own page just as back does.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(View.GONE, own.getVisibility());

        activity.onOptionsItemSelected(menu.findItem(R.id.menu_settings));
        // menu_start returns to the WhatsApp view even while settings is open.
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_start));
        assertEquals(View.VISIBLE, whatsapp.getVisibility());

        // with no own page open, back closes the page's open boxes by script
        activity.onBackPressed();
        // The closing script reaches the WhatsApp view as a load, so the loaded url contains the
        // icon icon-x marker.
        assertTrue(loaded(whatsapp).contains("icon icon-x"));

        activity.onOptionsItemSelected(menu.findItem(R.id.menu_exit));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adsSplashBannerInterstitialAndHiding() throws Exception {
        launch();
        LinearLayout splash = activity.findViewById(R.id.ll_splash);
        // Child 5 of the splash layout is a native express ad that shows at launch, while the QR
        // area stays hidden behind the loading text.
        assertTrue(splash.getChildAt(5) instanceof NativeExpressAdView);
        assertEquals(View.VISIBLE, splash.getChildAt(5).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_qr).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_qr_loading).getVisibility());

        bridge.closeSplash();
        idle(1000);
        bridge.onChatScreen();
        // A short idle lets the banner and the full-screen interstitial load after onChatScreen.
        idle(10);
        assertEquals(View.VISIBLE, banner());
        assertTrue(ReflectionHelpers.<InterstitialAd>getField(activity, "oInterstitialAdFull").isLoaded());

        AdView portrait = activity.findViewById(R.id.adView);
        LinearLayout parent = (LinearLayout) portrait.getParent();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // On the first landscape change a new AdView takes child 0 of the same parent and the
        // portrait banner is detached. A second change with the same landscape configuration puts
        // the portrait banner back.
        controller.configurationChange(landscape);
        assertNotSame(portrait, parent.getChildAt(0));
        assertTrue(parent.getChildAt(0) instanceof AdView);
        assertEquals(null, portrait.getParent());
        controller.configurationChange(landscape);
        assertSame(portrait, parent.getChildAt(0));
    }

    /** A tap that the activity dispatches over main_layout. */
    void tap() {
        // Down and up at the same point, 50 ms apart, at 50,300 inside main_layout.
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 300, 0));
        // past the double-tap time
        idle(400);
    }

    @Test
    public void keyboardFocusAndSingleTapOnChatScreen() throws Exception {
        launchToChat();
        idle(10);
        // the page calls the bridge on its own thread
        FutureTask<Object> page = new FutureTask<>(bridge::showKeyboard, null);
        new Thread(page).start();
        page.get();
        idle(10);
        // Keyboard focus on the WhatsApp view hides the banner.
        assertTrue(whatsapp.isFocused());
        assertEquals(View.GONE, banner());
        tap();
        // the tap that gave the keyboard is ignored
        assertTrue(whatsapp.isFocused());
        assertEquals(View.GONE, banner());
        // Only the second tap clears the focus and brings the banner back.
        tap();
        assertFalse(whatsapp.hasFocus());
        assertEquals(View.VISIBLE, banner());
    }
}
