/*
 * Base for the app tests. A billing store is registered before each test, and launch then runs
 * Start.launch and keeps the activity, both web views, the "NativeInterface" bridge and both
 * preference stores in fields for subclasses. Helpers deliver permission answers, advance the main
 * looper's clock, catch System.exit and match loaded URLs.
 */
package org.torlera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.android.vending.billing.PlayStoreStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.xwalk.core.XWalkView;

import java.security.Permission;
import java.time.Duration;

/** Launches the app as the start does; the page's side is played through the bridge it added. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * A regex, not a URL: "server[12]" accepts either content server, so matches it against a
     * whole loaded URL.
     */
    static final String SERVER = "http://localhost:8765/server[12]/";
    PlayStoreStandIn store;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    MainActivity.JsInterface bridge;
    XWalkView whatsapp;
    XWalkView own;
    SharedPreferences prefs;
    /**
     * The app-wide default preferences, kept apart from prefs, which are the activity's private
     * preferences.
     */
    SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void registerStore() {
        // Runs before each test's launch, so the app's billing bind finds this store.
        store = Start.registerStore();
    }

    void launch() throws Exception {
        launch(Start.launcherIntent());
    }

    void launch(Intent intent) throws Exception {
        controller = Start.launch(intent);
        activity = controller.get();
        own = activity.findViewById(R.id.splash_view);
        ViewGroup mainLayout = activity.findViewById(R.id.main_layout);
        // The WhatsApp view is taken as the last child of main_layout, as Start does.
        whatsapp = (XWalkView) mainLayout.getChildAt(mainLayout.getChildCount() - 1);
        // Tests call this object's methods in the same way the page's script would.
        bridge = (MainActivity.JsInterface) shadowOf(whatsapp).getJavascriptInterface("NativeInterface");
        prefs = activity.getPreferences(Context.MODE_PRIVATE);
    }

    /** Delivers the user's answer to the last request, as Android does. */
    void answer(int... results) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Activity refuses a new permission request while this flag is set, and Android clears it
        // when it delivers a result, so it is cleared here as well.
        ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    static void idle(long millis) {
        // Moves the looper clock forward, running each task that falls due within millis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the action with System.exit stopped; returns whether the app asked to exit. */
    static boolean exitsDuring(Runnable action) {
        // checkExit turns System.exit into a SecurityException, and the empty checkPermission
        // allows everything else, including the reset in the finally block.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            action.run();
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            System.setSecurityManager(null);
        }
    }

    static String loaded(XWalkView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    static void assertMatches(String regex, String actual) {
        // A null value fails, and String.matches must match the whole string.
        assertTrue(actual, actual != null && actual.matches(regex));
    }
}
