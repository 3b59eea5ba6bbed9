/*
 * Checks the settings the page reads and writes through the bridge: font size, wallpaper, theme,
 * on/off switches and notification info. The wallpaper path is stored only after the storage
 * permission has been answered and the image downloaded. A theme is accepted only after a themes
 * purchase has been recorded, and storing it then makes the app exit.
 */
package org.torlera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

public class SettingsTest extends AppTest {

    @Test
    public void settingsFromThePageAreStoredAndDownloaded() throws Exception {
        launch();
        // The font size is applied as the WebView's text zoom and read back as the same string.
        bridge.setAndroidSettings("fontsize", "150");
        assertEquals(150, whatsapp.getSettings().getTextZoom());
        assertEquals("150", bridge.getAndroidSettings("fontsize"));

        // Mounted external storage is needed before a wallpaper can be saved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bridge.setAndroidSettings("wallpaper", "wallpaper1.png");
        // asked for storage first: the path is stored once the answer came and the download ended
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once granted, the image is downloaded to Torlera/Torlera Wallpaper and stored as a file
        // uri.
        answer(PackageManager.PERMISSION_GRANTED);
        File wallpaper = new File(Environment.getExternalStorageDirectory(), "Torlera/Torlera Wallpaper/wallpaper1.png");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/content/APP/background/wallpaper1.png")),
                Files.readAllBytes(wallpaper.toPath()));
        assertEquals(Uri.fromFile(wallpaper).toString(), bridge.getAndroidSettings("wallpaper"));

        // a theme only when the themes were bought; storing one restarts the app
        bridge.setAndroidSettings("theme", "dark");
        // Without a purchase the app shows a toast and the theme stays none.
        assertEquals("Buy the themes to use them", ShadowToast.getTextOfLatestToast());
        assertEquals("none", bridge.getAndroidSettings("theme"));
        // The purchase is recorded through an activity result carrying BillingTest's purchase
        // intent, and exitsDuring checks that storing the theme exits.
        activity.onActivityResult(1001, Activity.RESULT_OK, BillingTest.purchase("themes"));
        assertTrue(exitsDuring(() -> bridge.setAndroidSettings("theme", "dark")));
        // The stored theme is the trimmed CSS text of dark.css, not the theme's name.
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/content/APP/theme/dark.css"))).trim(),
                bridge.getAndroidSettings("theme"));
    }

    @Test
    public void switchesFlagsAndNotificationInfo() throws Exception {
        launch();
        // Line break starts switched on; turning it off shows a toast.
        assertTrue(bridge.getLinebreakStatus());
        bridge.deactivateLinebreakStatus();
        assertFalse(bridge.getLinebreakStatus());
        assertEquals("Line break deactivated", ShadowToast.getTextOfLatestToast());
        bridge.activateLinebreakStatus();
        assertTrue(bridge.getLinebreakStatus());

        bridge.deactivateNotificationStatus();
        assertFalse(bridge.getNotificationStatus());
        assertEquals("Setting deactivated", ShadowToast.getTextOfLatestToast());
        bridge.activateNotificationStatus();
        assertTrue(bridge.getNotificationStatus());

        // setDynamicValue2 takes the string true and leaves DynamicValue1 false.
        bridge.setDynamicValue2("true");
        assertTrue(bridge.getDynamicValue2());
        assertFalse(bridge.getDynamicValue1());

        assertEquals("false", bridge.getNotificationInfo("notification_has_adfree"));
        assertEquals(Locale.getDefault().getCountry(), bridge.getNotificationInfo("notification_country_code"));
        // notification_open_first is in seconds since the epoch and was set within the last
        // minute, at launch.
        long firstOpen = Long.parseLong(bridge.getNotificationInfo("notification_open_first"));
        assertTrue(System.currentTimeMillis() / 1000 - firstOpen < 60);

        // Chat close starts true and setChatClose turns it false; share open, orientation and
        // keyboard focus are read as they stand.
        assertTrue(bridge.getChatClose());
        bridge.setChatClose();
        assertFalse(bridge.getChatClose());
        bridge.setShareOpen();
        assertTrue(bridge.getShareOpen());
        assertTrue(bridge.getOrientation());
        assertFalse(bridge.getKeyboardFocus());
    }
}
