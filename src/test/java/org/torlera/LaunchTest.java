/*
 * Checks what happens when the main activity starts: the splash screen, the two web views and what
 * each loads, the offline error pages and their recovery after a connectivity broadcast, and the
 * remote config with its rules for stored preferences. Each test starts the activity through
 * launch and reads the results back from the views, the Robolectric shadows and the stored
 * preferences. Loads and downloads finish later, so the tests wait with idle or the Start helpers
 * before checking. ContentServer.requests() is one growing log for every test, so a test takes its
 * size as a mark first and only searches the entries after that mark.
 */
package org.torlera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import contentserver.ContentServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

public class LaunchTest extends AppTest {

    @Test
    public void launchShowsSplashAndLoadsBothViews() throws Exception {
        // The font size is stored as a string before launch, and it must come back as a WebView
        // text zoom of 120.
        defaults.edit().putString("fontsize", "120").commit();
        launch();
        // Runs a second of delayed work so the views have their pages and settings before the
        // checks.
        idle(1000);

        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_splash).getVisibility());
        assertEquals("Torlera", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(activity.getString(R.string.splash_qr_how_scan_list),
                ((TextView) activity.findViewById(R.id.tv_qr_how_scan_list)).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.iv_qr_how_scan)).getDrawable());

        // Both views are given their urls at launch but stay hidden while the splash is shown.
        assertEquals("file:///android_asset/splash.html", loaded(own));
        assertEquals(View.GONE, own.getVisibility());
        assertEquals("https://web.whatsapp.com/", loaded(whatsapp));
        assertEquals(View.GONE, whatsapp.getVisibility());
        assertEquals(activity.getString(R.string.user_agent), whatsapp.getSettings().getUserAgentString());
        assertEquals(120, whatsapp.getSettings().getTextZoom());
        // The own view offers the bridge to its page under the name NativeInterface, and the
        // WhatsApp view has a client of its own for page events.
        assertNotNull(shadowOf(own).getJavascriptInterface("NativeInterface"));
        assertTrue(shadowOf(whatsapp).getWebViewClient() != null);
    }

    @Test
    public void offlineStartShowsErrorPagesAndLoadsWhenConnected() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, both views get the local error page instead of their real pages.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch();
        assertEquals("file:///android_asset/error.html", loaded(own));
        assertEquals("file:///android_asset/error.html", loaded(whatsapp));

        // A connected wifi network together with the connectivity broadcast must bring the real
        // pages back into both views.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Only requests after this mark count, so awaitDownloads waits for two new ones past it.
        int mark = ContentServer.requests().size();
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        Start.awaitDownloads(mark, 2);
        assertEquals("file:///android_asset/splash.html", loaded(own));
        assertEquals("https://web.whatsapp.com/", loaded(whatsapp));
    }

    @Test
    public void remoteConfigIsRequestedWithDeviceIdAndStored() throws Exception {
        // The mark is taken before launch so that only requests made by this launch are searched.
        int mark = ContentServer.requests().size();
        launch();
        String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The config can come from server1 or server2, hence server[12] in the pattern, and the
        // device's ANDROID_ID goes in the id query.
        assertTrue(ContentServer.requests().subList(mark, ContentServer.requests().size())
                .stream().anyMatch(r -> r.matches("/server[12]/APP/config.json\\?id=" + deviceId)));
        // Each default is the opposite of the expected value, so a key that was never stored fails
        // its check.
        assertFalse(prefs.getBoolean("payment_done", true));
        assertTrue(prefs.getBoolean("admob_start", false));
        assertEquals(20, prefs.getInt("pop_count", 0));
        assertEquals("admob", prefs.getString("pop_mode", ""));
        assertEquals(50, prefs.getInt("payment_first_count", 0));
        // afterConfig took the banner, since payment was checked for a non-paying user
        assertSame(activity.findViewById(R.id.adView), ReflectionHelpers.getField(activity, "oAdView"));
    }

    @Test
    public void loadConfigRules() throws Exception {
        launch();
        // The config file holds only two keys and is served from a local file url, so the rules
        // for missing keys become visible.
        File partial = File.createTempFile("config", ".json");
        Files.write(partial.toPath(), "{\"pop_chat\": true, \"send_by_text\": \"via\"}".getBytes());
        String url = partial.toURI().toString();

        // a non-paying user: server flags, missing keys false/0/"", local defaults for the rest
        SharedPreferences unpaid = activity.getSharedPreferences("unpaid", Context.MODE_PRIVATE);
        // Set to false so that the last wait can see afterConfig turn it back to true.
        ReflectionHelpers.setField(activity, "AdsInitialize", false);
        Utils.loadConfig(activity, activity, url, unpaid, false, false);
        // loadConfig finishes later, and the wait ends once payment_done has been written.
        Start.waitFor(() -> unpaid.contains("payment_done"), false);
        assertTrue(unpaid.getBoolean("pop_chat", false));
        // admob_start, pop_count and pop_mode are missing from the file, so they come out as
        // false, 0 and the empty string.
        assertFalse(unpaid.getBoolean("admob_start", true));
        assertEquals(0, unpaid.getInt("pop_count", -1));
        assertEquals("", unpaid.getString("pop_mode", null));
        assertEquals("via", unpaid.getString("send_by_text", null));
        // wp_URL and the two payment counts are also missing, but they get local defaults: the
        // WhatsApp url, 100 and 10.
        assertEquals("https://web.whatsapp.com/", unpaid.getString("wp_URL", null));
        assertEquals(100, unpaid.getInt("payment_first_count", 0));
        assertEquals(10, unpaid.getInt("payment_next_count", 0));

        // a paying user: fixed values whatever the server says, and no afterConfig
        SharedPreferences paid = activity.getSharedPreferences("paid", Context.MODE_PRIVATE);
        // With the same file for a paying user, payment_done is true and pop_chat is forced to
        // false even though the file says true; send_by_text still comes from the file.
        Utils.loadConfig(activity, activity, url, paid, true, true);
        Start.waitFor(() -> paid.contains("payment_done"), false);
        assertTrue(paid.getBoolean("payment_done", false));
        assertFalse(paid.getBoolean("pop_chat", true));
        assertEquals("via", paid.getString("send_by_text", null));
        // Nothing signals that afterConfig did not run, so the test sleeps briefly and then checks
        // that AdsInitialize stayed false.
        Thread.sleep(200);
        assertFalse(ReflectionHelpers.<Boolean>getField(activity, "AdsInitialize"));

        // payment checked for a non-paying user: afterConfig runs, even when the config is no JSON
        Utils.loadConfig(activity, activity, new File("pom.xml").toURI().toString(), paid, false, true);
        // pom.xml does not parse as JSON, yet afterConfig still sets AdsInitialize to true for
        // this unpaid user whose payment was checked.
        Start.waitFor(() -> ReflectionHelpers.<Boolean>getField(activity, "AdsInitialize"), true);
    }
}
