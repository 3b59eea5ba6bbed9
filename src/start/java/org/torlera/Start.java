package org.torlera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreStandIn;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/**
 * The start: does the host's part under Robolectric, as Android would from the launcher. It starts
 * the content-server stand-in, registers the billing stand-in for the app's billing bind, launches
 * MainActivity from its launcher intent, waits until the remote config has been stored and prints
 * what the screen shows. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final long WAIT_MILLIS = 20000;

    /** Registers a billing stand-in that answers the app's billing bind; it owns nothing. */
    public static PlayStoreStandIn registerStore() {
        Application app = RuntimeEnvironment.getApplication();
        PlayStoreStandIn store = new PlayStoreStandIn(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", PlayStoreStandIn.class.getName()), store);
        return store;
    }

    public static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("org.torlera");
    }

    /**
     * Launches MainActivity with the content server running. The config that the app loads before
     * it knows of any purchase is stored before the billing answer is delivered (the two downloads
     * would otherwise race); then the app's downloads are waited for.
     */
    public static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        ContentServer.start();
        int mark = ContentServer.requests().size();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        SharedPreferences preferences = controller.get().getPreferences(Context.MODE_PRIVATE);
        boolean online = Utils.isNetworkAvailable(controller.get());
        if (online) {
            waitFor(() -> preferences.contains("payment_done"), false);
        }
        controller.start().postCreate(null).resume().visible();
        awaitDownloads(mark, online ? 4 : 2);
        return controller;
    }

    /**
     * Waits until the content server has had this many config fetches since the mark and no
     * download of the app runs any more, running the main looper meanwhile.
     */
    public static void awaitDownloads(int mark, int configFetches) throws InterruptedException {
        waitFor(() -> configFetchesSince(mark) >= configFetches && !downloading(), true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long configFetchesSince(int mark) {
        List<String> requests = ContentServer.requests();
        return requests.subList(mark, requests.size()).stream().filter(r -> r.contains("config.json")).count();
    }

    private static boolean downloading() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(UrlDownloader.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits for the app's background work, running the main looper meanwhile if asked. */
    public static void waitFor(BooleanSupplier condition, boolean idleMainLooper) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(10);
            if (idleMainLooper) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test
    public void start() throws Exception {
        registerStore();
        MainActivity activity = launch(launcherIntent()).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("Action bar: \"" + activity.getSupportActionBar().getTitle() + "\", "
                + (activity.getSupportActionBar().isShowing() ? "showing" : "hidden"));
        System.out.println("Splash screen:");
        printTexts(activity.findViewById(R.id.ll_splash), "  ");
        printWebView("Own-content view", activity.findViewById(R.id.splash_view));
        ViewGroup mainLayout = activity.findViewById(R.id.main_layout);
        printWebView("WhatsApp view", mainLayout.getChildAt(mainLayout.getChildCount() - 1));
        System.out.println("Stored config:");
        Map<String, ?> config = new TreeMap<>(activity.getPreferences(Context.MODE_PRIVATE).getAll());
        for (Map.Entry<String, ?> entry : config.entrySet()) {
            System.out.println("  " + entry.getKey() + " = " + entry.getValue());
        }
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(indent + ((TextView) view).getText().toString().replace("\n", "\n" + indent));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static void printWebView(String name, View view) {
        ShadowWebView webView = shadowOf((android.webkit.WebView) view);
        String url = webView.getLastLoadedUrl();
        if (webView.getLastLoadDataWithBaseURL() != null) {
            url = webView.getLastLoadDataWithBaseURL().baseUrl;
        }
        System.out.println(name + ": " + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden") + ", loaded " + url);
    }
}
