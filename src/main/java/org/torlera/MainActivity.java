/*
 * Hosts a chat web page in one XWalkView (mWhatsappView) and the app's own pages (splash,
 * settings, FAQ, payment and pass screen) in a second one (mOwnContentView), and switches
 * visibility between them as screens open and close. Both views expose an inner JsInterface as
 * NativeInterface, so page scripts drive most of the control flow: they report screen changes,
 * counted sends and settings, and the activity answers by injecting JavaScript or swapping views.
 * When the chat screen is active and the activity pauses, the chat view is handed to
 * TorleraService through a bound floating window. It is taken back on resume or when the QR screen
 * appears. A Play billing binding decides ad-free and theme status, which gates banner, native and
 * interstitial ads and is saved under notification_* keys, while send counters in the activity's
 * own preferences trigger payment, pop-up and send-by prompts.
 */
package org.torlera;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.MutableContextWrapper;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkDownloadListener;
import org.xwalk.core.XWalkView;

import wei.mark.standout.StandOutWindow;

/**
 * Two preference stores are in use: mSharedPreferences (getPreferences, private to this activity)
 * holds send counters, rating flags and server config keys such as admob_start and pop_mode, while
 * spdef (default preferences) holds notification_* statistics and user settings such as fontsize,
 * wallpaper and theme. A key must be read from the same store it was written to.
 */
public class MainActivity extends PermissionActivity {

    /* constants */
    private static final String TAG = "MainActivity";
    /**
     * A single id is used for every new-message notification, so each notify replaces the previous
     * one, and onResume and closeNotification cancel it by this id.
     */
    private static final int NOTIFICATION_ID = 21342314;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Static, so it reflects the last resumed or paused MainActivity in the whole process;
     * onResume and onPause set it through the two static methods below.
     */
    private static boolean activityVisible;
    /**
     * Request code given to startIntentSenderForResult in openBilling; onActivityResult uses it to
     * tell purchase results apart from file chooser results.
     */
    private static final int BILLING_REQUEST = 1001;
    /* view variables */
    private XWalkView mWhatsappView;
    /**
     * Inflated from the layout (splash_view); onBackPressed and most screen logic treat its
     * visibility as the sign that an own-content page is showing over the chat.
     */
    private XWalkView mOwnContentView;
    private VideoController mVideoController;
    /**
     * Same view as the main_layout the chat view is added to; its descendant focusability is
     * blocked by the tap handler and re-allowed before any web view should take keyboard focus.
     */
    private TouchInterceptView mMainLayout;
    private LinearLayout mSplashLinLay;
    private ActionBar mActionBar;
    private SharedPreferences mSharedPreferences;
    /* helper classes */
    private XWalkFileChooser mFileChooser;
    /**
     * Created only in loadWebViews, so it stays null while the device is offline until
     * connectivity returns; checkJsAndConfigRefresh and onResume check for null before using it.
     */
    private WhatsappResourceClient whatsappResourceClient;
    private WhatsappUIClient mWhatsappUIClient;
    /**
     * oAdView is the layout banner looked up in afterConfig; oAdView2 is a second smart banner
     * built lazily by onConfigurationChanged, and the two are swapped at index 0 of their parent
     * on each configuration change.
     */
    private AdView oAdView;
    private AdView oAdView2;
    private AdRequest oAdRequest;
    private AdRequest oAdRequest2;
    private AdRequest oAdRequestFull;
    InterstitialAd oInterstitialAd;
    private NativeExpressAdView oAdViewSplash;
    /**
     * Replaced by a fresh instance on every loadFullScreenAds call; its own load listener is what
     * calls displayInterstitial.
     */
    InterstitialAd oInterstitialAdFull;
    /**
     * Non-null only while initWebViews waits for connectivity; the receiver clears it after
     * loading, and onDestroy unregisters it if it is still set.
     */
    private BroadcastReceiver mBroadcastReceiver;
    private FirebaseAnalytics oFirebaseAnalytics;
    /**
     * spdefEditor is one editor shared by many methods, so puts made in different places are
     * batched together until the next apply on it.
     */
    SharedPreferences spdef;
    SharedPreferences.Editor spdefEditor;
    /**
     * Starts true and is only ever cleared, by setChatClose; page scripts read it through
     * getChatClose.
     */
    private boolean bChatClose = true;
    /**
     * True while the share hint is expected: set by onChatScreen when a shared item is waiting or
     * by setShareOpen, and cleared by unsetShareOpen.
     */
    private boolean bShareOpen = false;
    /**
     * Set by openHome; while true, back on an own-content page calls closePassScreen instead of
     * closeOwnContent.
     */
    private boolean bHomebuttonPressed = false;
    /**
     * Set by showKeyboard and cleared by the tap handler when the banner is shown again on the
     * chat screen.
     */
    private boolean bKeyboardFocus = false;
    /**
     * Tracks whether mServerConn is bound, so closeFloating unbinds only once and onQrScreen knows
     * the chat view may still sit in the floating window.
     */
    private boolean bFloatingServiceBind = false;
    /**
     * When true, the next onPause skips opening the floating window and the next onResume skips
     * pulling the view back, then resets the flag.
     */
    private boolean bIgnoreFloating = false;
    /**
     * Starts at the current epoch second and grows by one on each openFloating, so every floating
     * window is shown under a new id.
     */
    private int iWindowId = (int) (System.currentTimeMillis() / 1000);
    /**
     * URI from the last ACTION_SEND intent; for images it is replaced by a file URI of the
     * re-saved upright copy. mShareWaiting holds the share until onChatScreen starts the hint.
     */
    private Uri mShareUri;
    private boolean mShareWaiting;
    /**
     * Last unread count seen per chat title; newMessage notifies only when a title's count differs
     * from the stored one, and noNewMessages empties it.
     */
    private Map<String, Integer> mNewMessageCounts;
    private GoogleApiClient client;
    IInAppBillingService mBillingService;
    /**
     * Bound by openFloating to the floating TorleraService; it makes sure one chat view is shared
     * between this activity and the floating window instead of two page instances.
     */
    protected ServiceConnection mServerConn = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            bFloatingServiceBind = false;
        }

        // If the service already holds a view, the activity adopts it and calls onShow so the same
        // running page continues; otherwise the service is given the activity's own mWhatsappView.
        public void onServiceConnected(ComponentName name, IBinder service) {
            TorleraService.MyBinder binder = ((TorleraService.MyBinder) service);
            if (binder.getView() != null) {
                mWhatsappView = binder.getView();
                mWhatsappView.onShow();
            } else {
                binder.setView(mWhatsappView);
            }
            bFloatingServiceBind = true;
        }
    };
    /**
     * Send counts at which the payment screen, the pop-up ad and the send-by text last fired;
     * starting at -1 lets the first matching count fire, and later calls at the same count are
     * skipped.
     */
    private int mLastPaymentShown = -1;
    private int mLastPopUpShown = -1;
    private int mLastSendByShown = -1;
    /**
     * Local path returned by the last wallpaper or theme download in setAndroidSettings;
     * storeSetting saves it as the preference value.
     */
    private String sSettingFilePath = "";
    /**
     * Checked in closeSplash; while true, one closeSplash call is consumed without closing
     * anything.
     */
    private boolean bSkipFirstSplash = false;
    /**
     * Set by the first counted closeSplash; before that, closeOwnContent reloads the web splash
     * instead of showing the chat.
     */
    private boolean bSplashScreenFinish = false;
    /**
     * mOnQrScreen and mOnChatScreen are set opposite to each other by onQrScreen and onChatScreen;
     * mOnChatScreen decides whether onPause opens the floating window.
     */
    private boolean mOnQrScreen = false;
    private boolean mOnChatScreen = false;
    /**
     * Set by showKeyboard and showCountKeyboard so the tap handler skips exactly one pending focus
     * reset.
     */
    private boolean mIgnoreNextTap = false;
    /**
     * Set at the end of afterConfig; banner code in onConfigurationChanged, onChatScreen and
     * onQrScreen waits for it so oAdView has been looked up first.
     */
    private boolean AdsInitialize = false;
    /**
     * Starts true, so banner and interstitial paths stay off until the billing connection finds no
     * ad-free purchase and sets it false.
     */
    private boolean bHasAdFree = true;
    /**
     * False until the billing connection has queried purchases; it is passed to Utils.loadConfig
     * together with bHasAdFree.
     */
    private boolean mCheckPayment = false;
    /**
     * Filled from the billing queries and from onActivityResult; setAndroidSettings only downloads
     * and saves a theme while bThemesBuyed is true.
     */
    private boolean bThemesBuyed = false;
    private boolean bAdFreeBuyed = false;
    /**
     * True while the web splash is shown; closeSplash only schedules closing when it is set, and
     * openSplash only reloads the splash when it is clear.
     */
    private boolean mSplashScreenActive = true;

    private AdView oAdViewFull;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * Runs an hour after each call on the Handler of the calling thread (the UI thread from
     * onCreate) and compares today's day of the month with saved_day. On a new day it saves the
     * day, reloads the server config and points the resource client at fresh script downloaders
     * before refreshing them. Every run reschedules itself, except that in the new-day branch the
     * next run is posted only when whatsappResourceClient exists.
     */
    private void checkJsAndConfigRefresh() {
        final Handler handler1 = new Handler();
        handler1.postDelayed(new Runnable() {
            @Override
            public void run() {
                Calendar now = Calendar.getInstance();
                int iCurrentDay = now.get(Calendar.DATE);
                int iSavedDay = mSharedPreferences.getInt("saved_day", 0);
                // Example: saved_day 14 and today 15 takes the refresh branch and stores 15; a
                // check later on the 15th just reschedules.
                if (iCurrentDay != iSavedDay) {
                    // do javascript refresh
                    mSharedPreferences.edit().putInt("saved_day", iCurrentDay).apply();
                    Utils.loadConfig(MainActivity.this, MainActivity.this, Utils.getServerURL(MainActivity.this) + getString(R.string.URL_CFG), mSharedPreferences,bHasAdFree,mCheckPayment);
                    if (whatsappResourceClient != null) {
                        whatsappResourceClient.setDownloader(
                                new UrlDownloader(Utils.getServerURL(MainActivity.this) + Utils.formatURL(MainActivity.this, R.string.URL_JS)),
                                new UrlDownloader(Utils.getServerURL(MainActivity.this) + Utils.formatURL(MainActivity.this, R.string.URL_JS_ES))
                        );
                        whatsappResourceClient.refreshJS();
                        checkJsAndConfigRefresh();
                    }
                } else {
                    checkJsAndConfigRefresh();
                }
            }
        }, DateUtils.HOUR_IN_MILLIS);
    }

    /**
     * Schedules a fresh launch of this activity 100 ms ahead through AlarmManager, then ends the
     * process, so all in-memory state such as billing flags and the chosen theme is rebuilt from
     * scratch. FLAG_CANCEL_CURRENT replaces any pending restart that uses the same request code.
     */
    private void restartApp() {
        Intent mStartActivity = new Intent(this, MainActivity.class);
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }

    /**
     * Kills the own process at once; onPause and onDestroy do not run, so nothing is unbound or
     * unregistered first.
     */
    private void quitApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Order matters: the layout must be set before any findViewById, and preferences must be
     * fetched before the refresh loop and the first-start check read them. The chat view is built
     * in code around a MutableContextWrapper, so onResume and onQrScreen can later swap its base
     * context when it moves between the floating window and this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mWhatsappView is still null here, so only the floating part runs: a window left from an
        // earlier run is closed and its service stopped.
        closeFloating();

        setContentView(R.layout.activity_main);

        oFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mSharedPreferences = getPreferences(Context.MODE_PRIVATE);

        spdef = PreferenceManager.getDefaultSharedPreferences(this);
        spdefEditor = spdef.edit();

        // check js refresh every hour
        Calendar now = Calendar.getInstance();
        // Writing today as saved_day before the hourly check starts means the first script refresh
        // only happens once the day of the month changes.
        int iCurrentDay = now.get(Calendar.DATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("saved_day", iCurrentDay);
        editor.apply();


        checkJsAndConfigRefresh();

        // firststart is written only once, in seconds; the same value is copied to
        // notification_open_first as an int, like the other notification timestamps.
        Long lFirststart = mSharedPreferences.getLong("firststart", 0);
        Long lTimestamp = System.currentTimeMillis() / 1000;

        if (lFirststart == 0) {
            editor.putLong("firststart", lTimestamp);
            editor.apply();
            spdefEditor.putInt("notification_open_first", lTimestamp.intValue());
            spdefEditor.apply();
        }

        // Uses the ad-free flag saved by an earlier billing check, because the billing connection
        // has not answered yet at this point.
        boolean bHasAdfreeForNative = spdef.getBoolean("notification_has_adfree", false);
        if (!bHasAdfreeForNative) {
            loadNativeAd();
        }


        // Not applied here; it is saved by the apply after the version lookup, because every put
        // goes through the shared spdefEditor.
        spdefEditor.putInt("notification_open_last", lTimestamp.intValue());

        String sNotification_country_code = Locale.getDefault().getCountry();
        spdefEditor.putString("notification_country_code", sNotification_country_code);
        Integer iVersion_code = 0;
        // If the package lookup fails, the version is stored as 0.
        try {
            iVersion_code = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
            spdefEditor.putInt("notification_version", iVersion_code);
        } catch (PackageManager.NameNotFoundException ee) {
            spdefEditor.putInt("notification_version", iVersion_code);
        }

        spdefEditor.apply();


        Log.d(TAG, "send_count: " + mSharedPreferences.getInt("send_count", 0));

        // bind the in-app billing service
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limiting the implicit billing intent to the Play Store package lets bindService accept
        // it; the connection result arrives in mBillingServiceConn.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mBillingServiceConn, Context.BIND_AUTO_CREATE);

        /** init action bar **/
        mActionBar = getSupportActionBar();

        /** init all webviews **/

        // whatsapp webview
        mWhatsappView = new XWalkView(new MutableContextWrapper(getBaseContext()));
        // Kept hidden until the splash closes; it is added to main_layout in code, not by the
        // layout file.
        mWhatsappView.setVisibility(View.GONE);
        TouchInterceptView oTIView = (TouchInterceptView) findViewById(R.id.main_layout);
        oTIView.addView(mWhatsappView);
        // own content webview

        mOwnContentView = (XWalkView) findViewById(R.id.splash_view);
        mSplashLinLay = (LinearLayout) findViewById(R.id.ll_splash);

        mMainLayout = (TouchInterceptView) findViewById(R.id.main_layout);

        // A splash_view that starts GONE means the native splash (ll_splash) is used, so the
        // action bar shows and the splash texts are filled in; otherwise the web splash covers the
        // screen and the bar stays hidden.
        if (mOwnContentView.getVisibility() == View.GONE) {
            mActionBar.show();

            prepareFakeSplash();
        } else {
            mActionBar.hide();
        }
        mNewMessageCounts = new HashMap<>();
        initWebViews();
        // Both handlers run on the launch intent here; onNewIntent repeats them for intents
        // delivered while the activity exists.
        handleShareIntent(getIntent());
        handleNotificationIntent(getIntent());

        // App Indexing API client
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        // Runs after initWebViews so the saved font size is applied to the chat view.
        loadPreferences();

    }

    /**
     * Fills the native splash texts from string resources and loads the QR help image from the
     * assets; if the asset cannot be opened the bitmap stays null and the image view is cleared.
     */
    public void prepareFakeSplash() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.splash_title));
        TextView tvTitleSub = (TextView) findViewById(R.id.tv_title_sub);
        tvTitleSub.setText(getString(R.string.splash_title_sub));
        TextView tvQrDescripton = (TextView) findViewById(R.id.tv_qr_descripton);
        tvQrDescripton.setText(getString(R.string.splash_qr_descripton));
        TextView tvQrHint = (TextView) findViewById(R.id.tv_qr_hint);
        tvQrHint.setText(getString(R.string.splash_qr_hint));
        TextView tvQrLoading = (TextView) findViewById(R.id.tv_qr_loading);
        tvQrLoading.setText(getString(R.string.splash_qr_loading));
        TextView tvQrHowScan = (TextView) findViewById(R.id.tv_qr_how_scan);
        tvQrHowScan.setText(getString(R.string.splash_qr_how_scan));
        TextView tvQrHowScanList = (TextView) findViewById(R.id.tv_qr_how_scan_list);
        tvQrHowScanList.setText(getString(R.string.splash_qr_how_scan_list));

        AssetManager am = getAssets();
        Bitmap bitmap = null;
        try (InputStream is = am.open("qr-code-scannen.png")) {
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }

        ImageView ivQrImage = (ImageView) findViewById(R.id.iv_qr_how_scan);
        ivQrImage.setImageBitmap(bitmap);

    }


    /* floating functions */
    public void closeFloating() {
        // The chat view is shown again only when both it and the native splash are GONE, so an
        // open splash stays on top.
        if (mWhatsappView != null && (mWhatsappView.getVisibility() == View.GONE && mSplashLinLay.getVisibility() == View.GONE)) {
            mWhatsappView.setVisibility(View.VISIBLE);
        }
        // closeAll and stopService both target TorleraService; the unbind in between is guarded
        // because unbinding a connection that is not bound throws IllegalArgumentException.
        StandOutWindow.closeAll(this, TorleraService.class);
        Intent i = StandOutWindow.getShowIntent(this, TorleraService.class, iWindowId);
        if (bFloatingServiceBind) {
            try {
                unbindService(mServerConn);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            bFloatingServiceBind = false;
        }
        stopService(i);
    }

    /**
     * Hides the chat view, shows a StandOut window under the current id and binds to it, after
     * which mServerConn hands the chat view to the service. The id is bumped afterwards so the
     * next window gets a new one.
     */
    public void openFloating() {
        if (mWhatsappView != null) {
            mWhatsappView.setVisibility(View.GONE);
        }

        StandOutWindow.show(this, TorleraService.class, iWindowId);
        Intent i = StandOutWindow.getShowIntent(this, TorleraService.class, iWindowId);
        bindService(i, mServerConn, Context.BIND_AUTO_CREATE);
        iWindowId++;
    }

    /* backbutton */
    @Override
    public void onBackPressed() {
        // On an own-content page, back leaves the pass screen or the page. On the chat page it
        // sends close clicks for the image viewer, share drawer, profile drawer and contact panel,
        // each a no-op when that element is absent; the activity itself is not finished here.
        if (mOwnContentView.getVisibility() == View.VISIBLE) {
            if (bHomebuttonPressed) {
                closePassScreen();
            } else {
                closeOwnContent();
            }
        } else {
            closeImageBox();
            closeShareBox();
            closeProfilBox();
            closeContactBox();
        }
    }

    /* load WhatsApp Settings from AndroidSettings Menu */
    private void loadPreferences() {
        // fontsize is stored as a string percentage, default "100" for 100 percent; a stored value
        // that is not an integer makes parseInt throw NumberFormatException.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int iFontZoom = Integer.parseInt(sharedPreferences.getString("fontsize", "100"));
        mWhatsappView.getSettings().setTextZoom(iFontZoom);
    }

    /* changes for landscape mode */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Acts only once banners are set up, ads are not disabled and the config allows banners.
        // If oAdView is attached, it is replaced at index 0 by oAdView2, which the first time is
        // created with the same layout params and loaded; otherwise oAdView2 is attached and
        // oAdView goes back. Each configuration change thus alternates the two banners. A
        // NullPointerException from a missing view is caught and logged.
        super.onConfigurationChanged(newConfig);
        if (AdsInitialize && !bHasAdFree && mSharedPreferences.getBoolean("admob_start", false)) {
            try {
                if (oAdView.getParent() != null) {
                    LinearLayout parentLayout = (LinearLayout) oAdView.getParent();
                    if (oAdView2 != null) {
                        parentLayout.removeView(oAdView);
                        parentLayout.addView(oAdView2, 0);
                    } else {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) oAdView.getLayoutParams();

                        parentLayout.removeView(oAdView);

                        oAdView2 = new AdView(this);
                        oAdView2.setAdSize(AdSize.SMART_BANNER);
                        oAdView2.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                        oAdView2.setId(R.id.adView);
                        oAdView2.setLayoutParams(lp);
                        oAdView2.setBackgroundColor(getResources().getColor(R.color.adsBackground));
                        parentLayout.addView(oAdView2, 0);


                        oAdRequest2 = new AdRequest.Builder().build();
                        oAdView2.loadAd(oAdRequest2);
                    }
                } else {
                    LinearLayout parentLayout = (LinearLayout) oAdView2.getParent();
                    parentLayout.removeView(oAdView2);

                    parentLayout.addView(oAdView, 0);

                }

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

    }

    /* on pause, open floating window */
    @Override
    protected void onPause() {
        // The floating window opens only when the chat screen is shown; bIgnoreFloating lets the
        // exit menu item and callers of setIgnoreFloating leave without it.
        activityPaused();
        if (!bIgnoreFloating && mOnChatScreen) {
            openFloating();
        }
        super.onPause();
    }

    /* on resume, close floating window, get whatsapp webview out of floating window*/
    @Override
    protected void onResume() {
        // Page scripts are refreshed first, then the message notification is cleared. Unless the
        // pause was marked to be ignored, the floating window is closed and the chat view moves
        // back: its base context becomes this activity, it is removed from whichever
        // TouchInterceptView holds it and added to main_layout again. The GONE and VISIBLE toggle
        // re-shows an open own-content page above the chat and gives it focus.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (whatsappResourceClient != null) {
                    whatsappResourceClient.refreshJS();
                }
            }
        });
        activityResumed();
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(NOTIFICATION_ID);
        if (!bIgnoreFloating) {
            closeFloating();
            ((MutableContextWrapper) mWhatsappView.getContext()).setBaseContext(this);
            TouchInterceptView oTIView = (TouchInterceptView) findViewById(R.id.main_layout);
            ((TouchInterceptView) mWhatsappView.getParent()).removeView(mWhatsappView);
            oTIView.addView(mWhatsappView);

            if (mOwnContentView.getVisibility() == View.VISIBLE) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        mOwnContentView.setVisibility(View.GONE);
                        mOwnContentView.setVisibility(View.VISIBLE);
                        mWhatsappView.setVisibility(View.GONE);
                        mOwnContentView.requestFocus();
                    }
                });
            }
        } else {
            // An ignored pause is consumed here, so the next pause and resume behave normally
            // again.
            bIgnoreFloating = false;
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // mBillingService is non-null only between connect and disconnect of mBillingServiceConn,
        // so the billing unbind runs only while connected; the receiver is still set only if
        // connectivity never returned.
        if (mBillingService != null) {
            unbindService(mBillingServiceConn);
        }
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        super.onDestroy();
    }

    /* default functions */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Injects a hint panel next to the second pane-two element and hides that pane. Tapping the
     * side pane removes the hint, clears the share state and starts uploading mShareUri; the
     * cancel heading only removes the hint and clears the state. The share_hint id check keeps a
     * second call from adding a second panel.
     */
    private void shareTo() {
        Log.d(TAG, "shareTo");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWhatsappView.load("javascript:(function() { " +
                        "if(!document.getElementById('share_hint')) {" +
                        "var pane = document.getElementsByClassName('pane pane-two')[1];" +
                        "var shareHint = document.createElement('div');" +
                        "shareHint.id='share_hint';" +
                        "shareHint.className = 'pane pane-two';" +
                        "shareHint.innerHTML='" +
                        "<div class=\"intro pane-body\"><div class=\"intro-body\">" +
                        "<h1 class=\"intro-title\">" + getString(R.string.choose_contact) + "</h1>" +
                        "<br><br><h1 class=\"intro-title\" id=\"cancel_button\">" + getString(R.string.choose_contact_skip) + "</h1>" +
                        "</div></div>';" +
                        "pane.parentElement.appendChild(shareHint);" +
                        "document.getElementById('cancel_button').onclick=function(){NativeInterface.removeSharingHint();NativeInterface.unsetShareOpen();};" +
                        "pane.style.display='none';" +
                        "document.getElementById('pane-side').onclick=function(){NativeInterface.removeSharingHint();NativeInterface.unsetShareOpen();NativeInterface.startFileUpload();};" +
                        "}})()", null);
            }
        });
    }

    /**
     * Prepares a Looper on the calling thread, which throws if that thread already has one, then
     * posts banner loading to the UI thread when admob_start is set. AdsInitialize is set straight
     * away, before the posted banner work has run.
     */
    public void afterConfig() {
        Looper.prepare();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // hide or display ads
                if (mSharedPreferences.getBoolean("admob_start", false)) {
                    oAdView = (AdView) findViewById(R.id.adView);
                    oAdRequest = new AdRequest.Builder().build();
                    oAdView.loadAd(oAdRequest);
                }
            }
        });


        AdsInitialize = true;

    }

    /**
     * Builds a native express ad for the splash, hidden until it loads. Its width is the screen
     * width in dp minus 10, kept between 290 and 1190, and its height is 300 dp. Example: 360 dp
     * gives 350; 1250 dp gives 1240, capped to 1190; 280 dp gives 270, raised to 290. The view is
     * inserted at index 5 of ll_splash, so that layout needs at least five children already.
     */
    public void loadNativeAd() {

        oAdViewSplash = new NativeExpressAdView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 0);
        oAdViewSplash.setLayoutParams(lp);
        oAdViewSplash.setVisibility(View.GONE);

        oAdViewSplash.setAdUnitId(getString(R.string.AD_ID_NATIVE));


        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpHeight = outMetrics.heightPixels / density;
        float dpWidth = outMetrics.widthPixels / density;

        int iWidth = (int) dpWidth - 10;
        if (iWidth > 1200) {
            iWidth = 1190;
        } else if (iWidth < 280) {
            iWidth = 290;
        }
        oAdViewSplash.setAdSize(new AdSize(iWidth, 300));

        // init video controller an options
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();
        // Video ads start muted; the controller only logs whether the content has video and when
        // playback ends.
        oAdViewSplash.setVideoOptions(videoOptions);
        mVideoController = oAdViewSplash.getVideoController();
        mVideoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {

            /**
             * Calls when the video ends.
             */
            @Override
            public void onVideoEnd() {
                Log.d(TAG, "Video has Finished");
                super.onVideoEnd();
            }
        });


        // When the ad arrives it takes the place of the QR block, and the loading text and
        // progress bar are shown along with it.
        oAdViewSplash.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                oAdViewSplash.setVisibility(View.VISIBLE);
                LinearLayout llQr = (LinearLayout) findViewById(R.id.ll_qr);
                llQr.setVisibility(View.GONE);
                TextView tvQrLoading = (TextView) findViewById(R.id.tv_qr_loading);
                tvQrLoading.setVisibility(View.VISIBLE);
                ProgressBar pbQrLoading = (ProgressBar) findViewById(R.id.pb_qr_loading);
                pbQrLoading.setVisibility(View.VISIBLE);
                if (mVideoController.hasVideoContent()) {
                    Log.d(TAG, "Ad with Video");
                } else {
                    Log.d(TAG, "Ad with no Video");
                }
                super.onAdLoaded();


            }
        });
        oAdRequest = new AdRequest.Builder().build();
        oAdViewSplash.loadAd(oAdRequest);

        LinearLayout llSplash = (LinearLayout) findViewById(R.id.ll_splash);
        llSplash.addView(oAdViewSplash, 5);

    }

    /**
     * Shows the full-screen ad only once it has loaded; loadFullScreenAds calls this from that
     * ad's onAdLoaded listener.
     */
    public void displayInterstitial() {

        if (oInterstitialAdFull.isLoaded()) {
            oInterstitialAdFull.show();
        }
    }

    /**
     * Reads the file path from the MediaStore DATA column of the first row for the URI; the cursor
     * is closed in every case, including when reading throws.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A matching URL opens in mOwnContentView over the chat with banners hidden and an up arrow,
     * the splash is marked inactive, and notification_notification_open is recorded in default
     * preferences. URL_RAND_SERVER is a format string filled with 1 and then 2 for the prefix
     * test.
     */
    private void handleNotificationIntent(Intent intent) {
        String sUrl = intent.getStringExtra("url");
        // Only pages of the app's own content servers (1 and 2) get the view with the bridge.
        String sServer = getString(R.string.URL_RAND_SERVER);
        if (sUrl != null && !sUrl.isEmpty()
                && (sUrl.startsWith(String.format(sServer, "1")) || sUrl.startsWith(String.format(sServer, "2")))) {
            mActionBar.show();
            mSplashScreenActive = false;
            mOwnContentView.load(Utils.formatURL(MainActivity.this, sUrl), null);
            mWhatsappView.setVisibility(View.GONE);
            unsetBannerVisibility();
            mOwnContentView.setVisibility(View.VISIBLE);
            if (mActionBar != null) {
                mActionBar.setDisplayHomeAsUpEnabled(true);
            }
            spdefEditor.putBoolean("notification_notification_open", true);
            spdefEditor.apply();
        }
    }

    /**
     * Only ACTION_SEND with a MIME type is handled. For images the file is re-encoded upright: the
     * EXIF orientation picks 0, 90, 180 or 270 degrees, the decoded bitmap is rotated about its
     * centre and saved as a JPEG named by the current epoch second in the "Torlera Send" storage
     * folder, and mShareUri then points at that file. Example: EXIF ROTATE_90 on a 4000x3000 photo
     * gives rotate 90 and a 3000x4000 JPEG. Any failure is logged and the original URI is kept.
     * mShareWaiting is set in every handled case.
     */
    private void handleShareIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            mShareUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (type.startsWith("image/")) {
                try {
                    ContentResolver cr = this.getContentResolver();
                    cr.notifyChange(mShareUri, null /* observer */);

                    File imageFile = new File(getRealPathFromURI(this, mShareUri));

                    ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    int rotate = 0;
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotate = 270;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotate = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotate = 90;
                            break;
                    }
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    // The first pass decodes only the header to fill outWidth and outHeight; the
                    // second pass decodes the pixels.
                    bounds.inJustDecodeBounds = true;
                    Bitmap bm = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bounds);
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    bm = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opts);


                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate, (float) bm.getWidth() / 2, (float) bm.getHeight() / 2);
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bounds.outWidth, bounds.outHeight, matrix, true);

                    File dir = Utils.getStorageDir("Torlera Send");
                    Long lTs = System.currentTimeMillis() / 1000;
                    String sTimestamp = lTs.toString();
                    File oFile = new File(dir, sTimestamp + ".jpg");
                    try (FileOutputStream fos = new FileOutputStream(oFile)) {
                        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                    }

                    mShareUri = Uri.fromFile(oFile);

                    Log.i("RotateImage", "Exif orientation: " + orientation);
                    Log.i("RotateImage", "Rotate value: " + rotate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mShareWaiting = true;
        }
    }

    /**
     * getIntent is not replaced here, so code that reads getIntent later still sees the launch
     * intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        handleShareIntent(intent);
        handleNotificationIntent(intent);
    }
    /* options menu behaviour (located in menu folder) */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings and FAQ load a server page into mOwnContentView, hide chat and banners, title
        // the bar with the item and allow focus again so the page can take keyboard input; focus
        // is requested in a posted runnable after the view is visible. Exit marks the pause as
        // ignored so finish does not open a floating window. Start and the up arrow both go
        // through closeOwnContent.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_start:
                // open start screen
                closeOwnContent();
                break;
            case R.id.menu_settings:
                // open android settings
                mOwnContentView.load(Utils.getServerURL(this) + Utils.formatURL(MainActivity.this, R.string.URL_SETTINGS), null);
                mWhatsappView.setVisibility(View.GONE);
                unsetBannerVisibility();
                mOwnContentView.setVisibility(View.VISIBLE);
                if (mActionBar != null) {
                    mActionBar.setDisplayHomeAsUpEnabled(true);
                    mActionBar.setTitle(item.getTitle());
                }
                mMainLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                runOnUiThread(new Runnable() {
                    public void run() {
                        mOwnContentView.requestFocus();
                    }
                });

                break;
            case R.id.menu_faq:
                // open faq
                mOwnContentView.load(Utils.getServerURL(this) + Utils.formatURL(MainActivity.this, R.string.URL_FAQ), null);
                mWhatsappView.setVisibility(View.GONE);
                unsetBannerVisibility();
                mOwnContentView.setVisibility(View.VISIBLE);
                if (mActionBar != null) {
                    mActionBar.setDisplayHomeAsUpEnabled(true);
                    mActionBar.setTitle(item.getTitle());
                }
                mMainLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                runOnUiThread(new Runnable() {
                    public void run() {
                        mOwnContentView.requestFocus();
                    }
                });
                break;
            case R.id.menu_exit:
                // stop app completely
                bIgnoreFloating = true;
                finish();
                break;
            case android.R.id.home:
                // here you decide what happens if you are in the oncontent screen
                closeOwnContent();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Called once a network is available, from initWebViews or the connectivity receiver. It
     * starts the config download, loads the splash and the chat page (wp_URL from the config, else
     * the resource default), then creates the resource client with two script downloaders.
     */
    private void loadWebViews() {
        // download server config json and load data
        Utils.loadConfig(this, this, Utils.getServerURL(this) + getString(R.string.URL_CFG), mSharedPreferences, bHasAdFree,mCheckPayment);

        // load content into webviews
        mOwnContentView.load(Utils.formatURL(MainActivity.this, R.string.URL_SPLASHSCREEN), null);
        mWhatsappView.load(Utils.formatURL(MainActivity.this, mSharedPreferences.getString("wp_URL", getString(R.string.URL_WP))), null);

        whatsappResourceClient = new WhatsappResourceClient(mWhatsappView, this);
        mWhatsappView.setResourceClient(whatsappResourceClient);
        whatsappResourceClient.setDownloader(
                new UrlDownloader(Utils.getServerURL(this) + Utils.formatURL(this, R.string.URL_JS)),
                new UrlDownloader(Utils.getServerURL(this) + Utils.formatURL(this, R.string.URL_JS_ES))
        );
    }

    /**
     * Gives each web view its own JsInterface under the name NativeInterface, sets the user agent
     * on the chat view, installs the tap interception and the download listener, and then loads
     * content now or once the network returns.
     */
    private void initWebViews() {
        mWhatsappUIClient = new WhatsappUIClient(mWhatsappView, this);
        mWhatsappView.setUIClient(mWhatsappUIClient);
        mWhatsappView.addJavascriptInterface(new JsInterface(this), "NativeInterface");
        mWhatsappView.setUserAgentString(getString(R.string.user_agent));
        mOwnContentView.addJavascriptInterface(new JsInterface(this), "NativeInterface");
        mMainLayout.setOnInterceptTouchListener(new View.OnTouchListener() {
            // A single tap schedules a focus reset 100 ms later: focus is blocked for every child
            // of main_layout and taken from the chat view, and on the visible chat screen the
            // banner comes back. If showKeyboard or showCountKeyboard set mIgnoreNextTap
            // meanwhile, that reset is skipped once, so the tap that opened the keyboard does not
            // close it again.
            private GestureDetectorCompat mDetector = new GestureDetectorCompat(MainActivity.this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Intercept simple tap to remove focus
                    // and hide KeyboardView.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mIgnoreNextTap) {
                                mIgnoreNextTap = false;
                            } else {
                                mMainLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                                mWhatsappView.clearFocus();
                                if (mOnChatScreen && mWhatsappView.getVisibility() == View.VISIBLE) {
                                    setBannerVisibility();
                                    bKeyboardFocus = false;
                                }
                            }
                        }
                    }, 100);
                    return false;
                }
            });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mDetector.onTouchEvent(event);
                return false; // We must return false, otherwise a native touch dispatcher will be blocked.
            }
        });
        // The URL is not downloaded natively; the page fetches it with XMLHttpRequest as a blob,
        // turns it into a data URL and hands it to saveDownload together with the link.
        // JSONObject.quote turns the URL into a valid JavaScript string literal. A response other
        // than 200 ends without a call.
        mWhatsappView.setDownloadListener(new XWalkDownloadListener(this) {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                mWhatsappView.load("javascript:(function() { var link =" + JSONObject.quote(url) + ";NativeInterface.debug(link);" +
                        "var reader = new window.FileReader();reader.onload = function() {NativeInterface.saveDownload(reader.result,link);};" +
                        "var xhr = new XMLHttpRequest();xhr.open('GET', link, true);xhr.responseType = 'blob';" +
                        "xhr.onload = function(e) {if (this.status == 200) {var myBlob = this.response;reader.readAsDataURL(myBlob); }};xhr.send();})()", null);
            }
        });

        if (Utils.isNetworkAvailable(this)) {
            loadWebViews();
        } else {
            // While offline both views show local error pages and a connectivity receiver waits;
            // the first broadcast that finds a network loads everything once and unregisters the
            // receiver.
            mOwnContentView.load(getString(R.string.URL_ERROR_OWN_CONTENT), null);
            mWhatsappView.load(getString(R.string.URL_ERROR_WHATSAPP), null);

            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Utils.isNetworkAvailable(MainActivity.this)) {
                        loadWebViews();
                        unregisterReceiver(mBroadcastReceiver);
                        mBroadcastReceiver = null;
                    }
                }
            };
            registerReceiver(mBroadcastReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
    }

    /**
     * Stored in the activity preferences and read back by getRatingHidden.
     */
    public void hideRating() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("RATING_HIDDEN", true);
        editor.apply();
    }

    /**
     * Requires pop_chat. Fires when send_count is a positive multiple of pop_count (default 30)
     * that has not fired yet: with 30, counts 30, 60 and 90 fire once each, while 0 and 45 do not.
     * A pop_count of 0 makes the modulo throw ArithmeticException. Returns true to tell the caller
     * not to count the send.
     */
    private boolean showPopUp() {
        boolean preventInput = false;
        if (mSharedPreferences.getBoolean("pop_chat", false)) {
            int iSendCount = mSharedPreferences.getInt("send_count", 0);
            int iNextAskCount = mSharedPreferences.getInt("pop_count", 30);

            if (mLastPopUpShown != iSendCount && iSendCount % iNextAskCount == 0 && iSendCount > 0) {
                mLastPopUpShown = iSendCount;
                loadFullScreenAds();
                preventInput = true;
            }
        }
        return preventInput;
    }

    /**
     * Called on each switch to the chat screen when pop_start is set.
     */
    private void showPopUpStart() {
        if (mSharedPreferences.getBoolean("pop_start", false)) {
            loadFullScreenAds();
        }
    }

    /**
     * Only the admob pop_mode does anything: a new interstitial is built and loaded on the UI
     * thread each time and shown by its listener as soon as it has loaded. Any other mode value
     * does nothing.
     */
    private void loadFullScreenAds() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSharedPreferences.getString("pop_mode", "").equals("admob")) {
                    oInterstitialAdFull = new InterstitialAd(MainActivity.this);
                    oInterstitialAdFull.setAdUnitId(getString(R.string.AD_ID_INTERSTITIAL));
                    oAdRequestFull = new AdRequest.Builder().build();
                    oInterstitialAdFull.loadAd(oAdRequestFull);
                    oInterstitialAdFull.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            displayInterstitial();
                        }
                    });
                }
            }
        });
    }

    /**
     * Lets callers suppress the floating window for the next pause and resume pair.
     */
    public void setIgnoreFloating() {
        bIgnoreFloating = true;
    }

    /**
     * Requires payment_enabled and at least payment_first_count sends (default 100). From there it
     * fires every payment_next_count sends (default 10): at 100, 110 and 120, but not at 105.
     * Firing loads the ad-free page over the chat and returns true so the caller skips counting.
     */
    private boolean showPayment() {
        boolean preventInput = false;

        if (mSharedPreferences.getBoolean("payment_enabled", false)) {

            int iSendCount = mSharedPreferences.getInt("send_count", 0);
            int iFirstAskCount = mSharedPreferences.getInt("payment_first_count", 100);
            int iNextAskCount = mSharedPreferences.getInt("payment_next_count", 10);
            boolean bForcePayment = mSharedPreferences.getBoolean("payment_forced", false);

            if (iSendCount >= iFirstAskCount) {
                // && binds tighter than ||, so payment_forced alone fires on every call past the
                // threshold, even at a count already shown; without it, a payment_next_count of 0
                // makes the modulo throw ArithmeticException.
                if (bForcePayment || mLastPaymentShown != iSendCount && (iSendCount - iFirstAskCount) % iNextAskCount == 0) {
                    mLastPaymentShown = iSendCount;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mOwnContentView.load(Utils.getServerURL(MainActivity.this) + Utils.formatURL(MainActivity.this, R.string.URL_ADFREE), null);
                            mWhatsappView.setVisibility(View.GONE);
                            unsetBannerVisibility();
                            mOwnContentView.setVisibility(View.VISIBLE);
                            if (mActionBar != null) {
                                mActionBar.setDisplayHomeAsUpEnabled(true);
                                mActionBar.setTitle(getString(R.string.support));
                            }
                        }
                    });
                    preventInput = true;
                }
            }
        }

        return preventInput;
    }

    /**
     * Builds the App Indexing action for the main page.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Main Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    /**
     * The App Indexing client connects in onStart and disconnects in onStop, each paired with
     * start and end of the same view action.
     */
    @Override
    public void onStart() {
        super.onStart();

        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }

    /**
     * Acts only while the own-content view or the native splash is visible. After the splash has
     * finished, it blanks the own-content page, shows the chat, and restores the bar title and,
     * when ads are allowed, the banner. Before that point it reloads the web splash instead and
     * hides the action bar.
     */
    private void closeOwnContent() {
        if (mOwnContentView.getVisibility() == View.VISIBLE || mSplashLinLay.getVisibility() == View.VISIBLE) {
            if (bSplashScreenFinish) {
                if (mActionBar != null) {
                    mActionBar.setDisplayHomeAsUpEnabled(false);
                    mActionBar.setTitle(getString(R.string.app_name));
                }
                mOwnContentView.load(getString(R.string.URL_EMPTY), null);
                mWhatsappView.setVisibility(View.VISIBLE);
                mOwnContentView.setVisibility(View.GONE);
                mSplashLinLay.setVisibility(View.GONE);

                if (!bHasAdFree && mSharedPreferences.getBoolean("admob_start", false)) {
                    setBannerVisibility();
                }
            } else {
                mOwnContentView.load(Utils.formatURL(MainActivity.this, R.string.URL_SPLASHSCREEN), null);
                mWhatsappView.setVisibility(View.GONE);
                mOwnContentView.setVisibility(View.VISIBLE);
                mActionBar.hide();
                mSplashScreenActive = true;


            }
        }
    }

    /**
     * Leaves the pass screen without reloading anything and clears the home flag so back behaves
     * normally again; the banner is not shown on the QR screen.
     */
    private void closePassScreen() {
        bHomebuttonPressed = false;
        mActionBar.show();
        mWhatsappView.setVisibility(View.VISIBLE);
        mOwnContentView.setVisibility(View.GONE);
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setTitle(getString(R.string.app_name));
        }
        if (!bHasAdFree && mSharedPreferences.getBoolean("admob_start", false) && !mOnQrScreen) {
            setBannerVisibility();
        }

    }


    /**
     * Each of these four methods dispatches a synthetic bubbling click on the first element with
     * the given icon classes, if there is one, so calling them when nothing is open changes
     * nothing.
     */
    private void closeImageBox() {
        mWhatsappView.load("javascript:(function() { var clickEvent = document.createEvent('MouseEvents');" +
                "clickEvent.initEvent(\"click\", true, true);" +
                "if(document.getElementsByClassName(\"icon icon-x-viewer\")[0])" +
                "{document.getElementsByClassName(\"icon icon-x-viewer\")[0].dispatchEvent(clickEvent);}})()", null);
    }

    private void closeShareBox() {
        mWhatsappView.load("javascript:(function() { var clickEvent = document.createEvent('MouseEvents');" +
                "clickEvent.initEvent(\"click\", true, true);" +
                "if(document.getElementsByClassName(\"icon btn-close-drawer icon-x-light\")[0])" +
                "{document.getElementsByClassName(\"icon btn-close-drawer icon-x-light\")[0].dispatchEvent(clickEvent);}})()", null);
    }

    private void closeProfilBox() {
        mWhatsappView.load("javascript:(function() { var clickEvent = document.createEvent('MouseEvents');" +
                "clickEvent.initEvent(\"click\", true, true);" +
                "if(document.getElementsByClassName(\"icon btn-close-drawer icon-back-light\")[0])" +
                "{document.getElementsByClassName(\"icon btn-close-drawer icon-back-light\")[0].dispatchEvent(clickEvent);}})()", null);
    }

    private void closeContactBox() {
        mWhatsappView.load("javascript:(function() { var clickEvent = document.createEvent('MouseEvents');" +
                "clickEvent.initEvent(\"click\", true, true);" +
                "if(document.getElementsByClassName(\"icon icon-x\")[0])" +
                "{document.getElementsByClassName(\"icon icon-x\")[0].dispatchEvent(clickEvent);}})()", null);
    }

    /**
     * Purchase results arrive under BILLING_REQUEST: a successful themes purchase only sets the
     * flag, while any other product restarts the app after 5 seconds so the startup billing query
     * rebuilds the ad-free state. Cancelled purchases are ignored, and bad purchase JSON is
     * logged. Every other request code goes to the chat UI client's file chooser, if it has one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BILLING_REQUEST) {
            if (resultCode == RESULT_OK) {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    if (sku.equals("themes")) {
                        bThemesBuyed = true;
                    } else {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                restartApp();
                            }
                        }, 5000);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            mFileChooser = mWhatsappUIClient.getFileChooser();
            if (mFileChooser != null) {
                mFileChooser.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Either banner may not exist yet, so each one is checked for null before it is shown.
     */
    private void setBannerVisibility() {
        if (oAdView != null) {
            if (oAdView.getVisibility() != View.VISIBLE)
            {
                oAdView.setVisibility(View.VISIBLE);
            }
        }
        if (oAdView2 != null) {
            if (oAdView2.getVisibility() != View.VISIBLE)
            {
                oAdView2.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Mirrors setBannerVisibility: hides whichever of the two banners exists.
     */
    private void unsetBannerVisibility() {
        if (oAdView != null)
        {
            if (oAdView.getVisibility() != View.GONE)
            {
                oAdView.setVisibility(View.GONE);

            }
        }

        if (oAdView2 != null)
        {
            if (oAdView2.getVisibility() != View.GONE)
            {
                oAdView2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Queries owned in-app items and then subscriptions with billing API version 3; a
     * RESPONSE_CODE of 0 means success, and the subscription query runs only after the in-app
     * query succeeds.
     */
    ServiceConnection mBillingServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBillingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Boolean bAdFree = false;
            mBillingService = IInAppBillingService.Stub.asInterface(service);
            try {
                Bundle ownedItems = mBillingService.getPurchases(3, getPackageName(), "inapp", null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    // The exact sku themes unlocks themes only, a sku containing themes_adfree in
                    // any case unlocks both, and any other in-app sku counts as ad-free. Example:
                    // owning themes and adfree_month sets both flags.
                    for (int i = 0; i < ownedSkus.size(); ++i) {
                        String sku = ownedSkus.get(i);
                        if (sku.equals("themes")) {
                            bThemesBuyed = true;
                        } else if (sku.toLowerCase().contains("themes_adfree")) {
                            bThemesBuyed = true;
                            bAdFreeBuyed = true;
                            bAdFree = true;
                        } else {
                            bAdFreeBuyed = true;
                            bAdFree = true;
                        }
                    }

                    // now check the subscriptions
                    ownedItems = mBillingService.getPurchases(3, getPackageName(), "subs", null);
                    response = ownedItems.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        for (int i = 0; i < ownedSkus.size(); ++i) {
                            String sku = ownedSkus.get(i);
                            // Any subscription whose lowercased id contains abo unlocks both
                            // themes and ad-free.
                            if (sku.toLowerCase().contains("abo")) {
                                bThemesBuyed = true;
                                bAdFreeBuyed = true;
                                bAdFree = true;
                            }
                        }
                    }

                    // The flags are saved so the next onCreate can skip the native ad before
                    // billing answers; the config is then reloaded with the final ad-free result
                    // and mCheckPayment set.
                    spdefEditor.putBoolean("notification_has_adfree", bAdFreeBuyed);
                    spdefEditor.putBoolean("notification_has_themes", bThemesBuyed);
                    spdefEditor.apply();

                    if (bAdFree) {
                        bHasAdFree = true;
                        mCheckPayment = true;
                        // The rating prompt is hidden for ad-free users.
                        hideRating();
                        Utils.loadConfig(MainActivity.this, MainActivity.this, Utils.getServerURL(MainActivity.this) + getString(R.string.URL_CFG), mSharedPreferences,bHasAdFree,mCheckPayment);

                    } else {
                        bHasAdFree = false;
                        mCheckPayment = true;
                        Utils.loadConfig(MainActivity.this, MainActivity.this, Utils.getServerURL(MainActivity.this) + getString(R.string.URL_CFG), mSharedPreferences,bHasAdFree,mCheckPayment);
                    }
                }
            } catch (android.os.RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Bridge object added to both web views under the name NativeInterface; every annotated method
     * can be called by page scripts. Most view changes are posted with runOnUiThread, while
     * preference and flag access happens directly in the calling thread.
     */
    public class JsInterface {
        Context mContext;
        private String mMessageListName = "";
        private int mMessageListLength = 0;

        public JsInterface(Context context) {
            mContext = context;
        }

        /**
         * Does nothing while billing is not connected. Otherwise it asks the billing service for a
         * purchase intent for the given in-app product and starts it under BILLING_REQUEST, so the
         * result comes back to onActivityResult.
         */
        @JavascriptInterface
        public void openBilling(final String product) {
            Log.d(TAG, "openBilling: " + product);
            try {
                if (mBillingService != null) {
                    Bundle buyIntentBundle = mBillingService.getBuyIntent(3, getPackageName(), product, "inapp", null);
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    startIntentSenderForResult(pendingIntent.getIntentSender(), BILLING_REQUEST, new Intent(), 0, 0, 0);
                }
            } catch (RemoteException | IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the price string from the sku details of the given in-app product, or an empty
         * string when the query fails or no detail parses; with several detail entries the last
         * one that parses wins.
         */
        @JavascriptInterface
        public String getBillingInformation(final String product) {
            String sResult = "";
            try {
                ArrayList<String> skuList = new ArrayList<String>();
                skuList.add(product);
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                Bundle skuDetails = mBillingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> responseList
                            = skuDetails.getStringArrayList("DETAILS_LIST");

                    for (int i = 0; i < responseList.size(); ++i) {
                        String thisResponse = responseList.get(i);
                        JSONObject object = null;
                        try {
                            object = new JSONObject(thisResponse);
                            String sPrice = object.getString("price");
                            sResult = sPrice;
                        } catch (JSONException e) {
                        }
                    }
                }
            } catch (RemoteException e) {
            }
            return sResult;
        }

        /**
         * EarningDate is an epoch second in default preferences. The remaining time is rounded up
         * to whole days and returned in Double form: 90000 seconds left gives 1.04, ceil 2.0,
         * returned as "2.0". A past or missing date gives "0".
         */
        @JavascriptInterface
        public String getAdfreeDays() {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            Long lTimestamp = System.currentTimeMillis() / 1000;
            Long lSharedTimestamp = sharedPreferences.getLong("EarningDate", 0);
            String days = "0";
            if (lSharedTimestamp > lTimestamp) {
                Double lDiff = Double.valueOf(lSharedTimestamp - lTimestamp);
                Double lTempResult = lDiff / 86400; // 60*60*24 = 86400 seconds = 24 hours / one day
                days = String.valueOf(Math.ceil(lTempResult));
            }
            return days;
        }

        @JavascriptInterface
        public void closeBilling() {
            Log.d(TAG, "closeBilling");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeOwnContent();
                }
            });
        }

        @JavascriptInterface
        public void isPayedTheme() {
        }

        /* js chat screen bridge */
        @JavascriptInterface
        public boolean getHomebuttonStatus() {
            return bHomebuttonPressed;
        }

        @JavascriptInterface
        public void closePass() {
            runOnUiThread(new Runnable() {
                public void run() {
                    closePassScreen();
                }
            });
        }

        @JavascriptInterface
        public boolean getKeyboardFocus() {
            return bKeyboardFocus;
        }

        /**
         * True in portrait, false in landscape or when the orientation is undefined.
         */
        @JavascriptInterface
        public boolean getOrientation() {
            return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        }

        /**
         * Boolean.valueOf is true only for "true" ignoring case; any other text, null included,
         * stores false. The same holds for the two setters below.
         */
        @JavascriptInterface
        public void setDynamicValue1(String bValue) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean("bDynamicValue1", Boolean.valueOf(bValue));
            editor.apply();
        }

        @JavascriptInterface
        public boolean getDynamicValue1() {
            return mSharedPreferences.getBoolean("bDynamicValue1", false);
        }

        @JavascriptInterface
        public void setDynamicValue2(String bValue) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean("bDynamicValue2", Boolean.valueOf(bValue));
            editor.apply();
        }

        @JavascriptInterface
        public boolean getDynamicValue2() {
            return mSharedPreferences.getBoolean("bDynamicValue2", false);
        }

        @JavascriptInterface
        public void setDynamicValue3(String bValue) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean("bDynamicValue3", Boolean.valueOf(bValue));
            editor.apply();
        }

        @JavascriptInterface
        public boolean getDynamicValue3() {
            return mSharedPreferences.getBoolean("bDynamicValue3", false);
        }

        @JavascriptInterface
        public boolean getChatClose() {
            return bChatClose;
        }

        /**
         * This class has no way to set the flag back to true, so once cleared it stays false for
         * this activity instance.
         */
        @JavascriptInterface
        public void setChatClose() {
            bChatClose = false;
        }

        @JavascriptInterface
        public boolean getShareOpen() {
            return bShareOpen;
        }

        @JavascriptInterface
        public void setShareOpen() {
            bShareOpen = true;
        }

        /**
         * Also clears the action on getIntent, so running handleShareIntent on that intent again
         * no longer matches ACTION_SEND.
         */
        @JavascriptInterface
        public void unsetShareOpen() {
            bShareOpen = false;
            MainActivity.this.getIntent().setAction(null);
        }

        /**
         * Opens the same ad-free page as showPayment, but on request from the page and without
         * touching the send counters.
         */
        @JavascriptInterface
        public void showAdFree() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mOwnContentView.load(Utils.getServerURL(MainActivity.this) + Utils.formatURL(MainActivity.this, R.string.URL_ADFREE), null);
                    mWhatsappView.setVisibility(View.GONE);
                    unsetBannerVisibility();
                    mOwnContentView.setVisibility(View.VISIBLE);
                    if (mActionBar != null) {
                        mActionBar.setDisplayHomeAsUpEnabled(true);
                        mActionBar.setTitle(getString(R.string.support));
                    }
                }
            });
        }

        /**
         * Any URL from the page is passed through Utils.formatURL and opened in mOwnContentView,
         * titled with the app name.
         */
        @JavascriptInterface
        public void showSite(final String sUrl) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mOwnContentView.load(Utils.formatURL(MainActivity.this, sUrl), null);
                    mWhatsappView.setVisibility(View.GONE);
                    unsetBannerVisibility();
                    mOwnContentView.setVisibility(View.VISIBLE);
                    if (mActionBar != null) {
                        mActionBar.setDisplayHomeAsUpEnabled(true);
                        mActionBar.setTitle(getString(R.string.app_name));
                    }
                }
            });
        }

        @JavascriptInterface
        public boolean getPaymentStatus() {
            return bAdFreeBuyed;
        }

        @JavascriptInterface
        public boolean getPaymentStatusThemes() {
            return bThemesBuyed;
        }

        /**
         * Keeps the last reported list name and length; after every call the stored pair equals
         * the latest arguments.
         */
        @JavascriptInterface
        public void messageListLength(String name, int len) {
            Log.d(TAG, "messageListLength: " + name + " " + len);
            if (!name.equals(mMessageListName)) {
                mMessageListName = name;
                mMessageListLength = len;
            } else {
                if (len != mMessageListLength) {
                    mMessageListName = name;
                    mMessageListLength = len;
                }
            }
        }

        /**
         * Counts every send reported by the page in default preferences, separate from send_count,
         * which drives the prompts.
         */
        @JavascriptInterface
        public void notificationMessageSend() {
            /* count message send */
            int sendCount = spdef.getInt("notification_message_send", 0);
            sendCount++;
            spdefEditor.putInt("notification_message_send", sendCount);
            spdefEditor.apply();
        }

        /**
         * When send_by_enabled is set and send_count is a multiple of send_by_count (default 30)
         * above 5 that has not fired yet, send_by_text and the formatted URL (with a %1$s
         * placeholder appended before formatting) are added to the input field. A space and a
         * delete are then typed through Instrumentation on a new thread, because its synchronous
         * key methods cannot run on the UI thread, and the own_button click follows on the UI
         * thread. Otherwise the click happens at once. Example: with 30, counts 30 and 60 append
         * once each.
         */
        @JavascriptInterface
        public void sendMessage() {
            int iSendCount = mSharedPreferences.getInt("send_count", 0);
            int iNextAskCount = mSharedPreferences.getInt("send_by_count", 30);

            if (mSharedPreferences.getBoolean("send_by_enabled", false) && mLastSendByShown != iSendCount && iSendCount % iNextAskCount == 0 && iSendCount > 5) {
                mLastSendByShown = iSendCount;
                runOnUiThread(new Runnable() {
                    public void run() {
                        mWhatsappView.evaluateJavascript("document.getElementsByClassName(\"input-emoji\")[0].childNodes[1].innerHTML += \"<br>" + mSharedPreferences.getString("send_by_text", "send by") + " " + Utils.formatURL(MainActivity.this, mSharedPreferences.getString("send_by_URL", "torlera.org") + "%1$s") + "\";", null);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Instrumentation inst = new Instrumentation();
                                    inst.sendKeyDownUpSync(KeyEvent.KEYCODE_SPACE);
                                    inst.sendKeyDownUpSync(KeyEvent.KEYCODE_DEL);
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            mWhatsappView.evaluateJavascript("document.getElementById(\"own_button\").parentElement.click();", null);
                                        }
                                    });

                                } catch (Exception e) {

                                }
                            }
                        }).start();
                    }
                });

            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        mWhatsappView.evaluateJavascript("document.getElementById(\"own_button\").parentElement.click();", null);
                    }
                });
            }


        }

        @JavascriptInterface
        public void ratingClicked() {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean("RATING_CLICKED", true);

            Log.d(TAG, "ratingClicked");

            editor.commit();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=org.torlera"));
            startActivity(intent);
        }

        @JavascriptInterface
        public boolean getRatingClicked() {
            boolean clicked = mSharedPreferences.getBoolean("RATING_CLICKED", false);
            Log.d(TAG, "getRatingClicked: " + clicked);
            return clicked;
        }

        /**
         * Because of short-circuit evaluation, showPopUp is not called when the payment screen
         * fires. A send is counted only when no prompt fired, and the new send_count is mirrored
         * into notification_click_count. Example with defaults and payments enabled: at 99 no
         * prompt fires and the count becomes 100; the next call shows payment and leaves it at
         * 100; the call after that counts again, giving 101.
         */
        @JavascriptInterface
        public void sendCountUp() {
            /* show payment screen */
            if (!(showPayment() || showPopUp())) {
                /* count message click */
                int sendCount = mSharedPreferences.getInt("send_count", 0);
                sendCount++;

                spdefEditor.putInt("notification_click_count", sendCount);
                spdefEditor.apply();

                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putInt("send_count", sendCount);
                editor.apply();
            }
        }


        @JavascriptInterface
        public void hideRating() {
            MainActivity.this.hideRating();
        }

        /**
         * The log lines only report state; the return value is the RATING_HIDDEN flag alone.
         */
        @JavascriptInterface
        public boolean getRatingHidden() {
            Log.d(TAG, "getRatingHidden: " + mSharedPreferences.getBoolean("RATING_HIDDEN", false));
            Log.d(TAG, "mPaymentDone: " + bHasAdFree);
            Log.d(TAG, "getRatingClicked: " + mSharedPreferences.getBoolean("RATING_CLICKED", false));
            Log.d(TAG, "send_count: " + mSharedPreferences.getInt("send_count", 0));

            return mSharedPreferences.getBoolean("RATING_HIDDEN", false);
        }

        // close the splash screen one second after the web app reports it is ready
        @JavascriptInterface
        public void closeSplash() {
            Log.d(TAG, "closeSplash");
            // A call with bSkipFirstSplash set only clears that flag. Otherwise the splash counts
            // as finished even when it is not active, so a later closeOwnContent goes to the chat,
            // and only an active splash gets the delayed close, which runs on the UI thread.
            if (!bSkipFirstSplash) {
                bSplashScreenFinish = true;
                if (mSplashScreenActive) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    mActionBar.show();
                                    mSplashScreenActive = false;
                                    closeOwnContent();
                                }
                            });
                        }
                    }, 1000);
                }
            } else {
                bSkipFirstSplash = false;
            }
        }

        /**
         * Only the first call after leaving the chat screen shows the banner, if ads are ready and
         * allowed, and triggers the start pop-up; repeat calls just clear mOnQrScreen. A share
         * left waiting by handleShareIntent starts its hint here, once.
         */
        @JavascriptInterface
        public void onChatScreen() {
            Log.d(TAG, "onChatScreen");
            if (!mOnChatScreen) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (AdsInitialize && !bHasAdFree) {
                            if (mSharedPreferences.getBoolean("admob_start", false)) {
                                setBannerVisibility();
                            }
                        }
                    }
                });
                showPopUpStart();
                mOnChatScreen = true;
                mOnQrScreen = false;
            }
            mOnQrScreen = false;


            /* used for share popup */
            if (mShareWaiting) {
                mShareWaiting = false;
                bShareOpen = true;
                shareTo();
            }
        }

        /**
         * On the first call after leaving the QR screen, the chat view is pulled back from the
         * floating window if the service is bound, the same way onResume does it, and an open
         * own-content page keeps its place on top. bFloatingServiceBind is cleared in the posted
         * runnable whether or not it was bound.
         */
        @JavascriptInterface
        public void onQrScreen() {
            Log.d(TAG, "onQrScreen");
            if (!mOnQrScreen) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // hide or display ads
                        if (AdsInitialize && !bHasAdFree) {
                            if (mSharedPreferences.getBoolean("admob_start", false)) {
                                setBannerVisibility();
                            }
                        }
                    }
                });
                mOnQrScreen = true;
                mOnChatScreen = false;
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (bFloatingServiceBind) {
                            closeFloating();
                            ((MutableContextWrapper) mWhatsappView.getContext()).setBaseContext(MainActivity.this);
                            TouchInterceptView oTIView = (TouchInterceptView) findViewById(R.id.main_layout);
                            ((TouchInterceptView) mWhatsappView.getParent()).removeView(mWhatsappView);
                            oTIView.addView(mWhatsappView);

                            if (mOwnContentView.getVisibility() == View.VISIBLE) {
                                mOwnContentView.setVisibility(View.GONE);
                                mOwnContentView.setVisibility(View.VISIBLE);
                                mWhatsappView.setVisibility(View.GONE);
                                mOwnContentView.requestFocus();
                            }
                        }
                        bFloatingServiceBind = false;
                    }
                });
            }
        }


        /**
         * Skipped while the splash is already active, so repeated calls do not reload it.
         */
        @JavascriptInterface
        public void openSplash() {
            Log.d(TAG, "openSplash");
            if (!mSplashScreenActive) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        mOwnContentView.load(Utils.formatURL(MainActivity.this, R.string.URL_SPLASHSCREEN), null);
                        mWhatsappView.setVisibility(View.GONE);
                        mOwnContentView.setVisibility(View.VISIBLE);
                        mActionBar.hide();
                        mSplashScreenActive = true;
                    }
                });

            }
        }

        /**
         * Sets bHomebuttonPressed so back and closePass both return straight to the chat through
         * closePassScreen.
         */
        @JavascriptInterface
        public void openHome() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bHomebuttonPressed = true;
                    mOwnContentView.load(Utils.getServerURL(MainActivity.this) + Utils.formatURL(MainActivity.this, R.string.URL_PASSSCREEN), null);
                    mWhatsappView.setVisibility(View.GONE);
                    unsetBannerVisibility();
                    mOwnContentView.setVisibility(View.VISIBLE);
                    if (mActionBar != null) {
                        mActionBar.setDisplayHomeAsUpEnabled(true);
                    }
                    mMainLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    mOwnContentView.requestFocus();
                }
            });
        }

        // just refresh local javascripts from server
        @JavascriptInterface
        public void refreshJS() {
            // Uses whatsappResourceClient without a null check, so it relies on loadWebViews
            // having run.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    whatsappResourceClient.refreshJS();
                }
            });
        }

        @JavascriptInterface
        public void stopJsLoop() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    whatsappResourceClient.stopJsLoop();
                }
            });
        }

        // quit the app after a short delay
        @JavascriptInterface
        public void jsQuitApp() {
            // The delay is posted on the UI thread's handler; after 2 seconds the process is
            // killed through quitApp.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            quitApp();
                        }
                    }, 2000);
                }
            });
        }

        // set linebreak status
        @JavascriptInterface
        public void activateLinebreakStatus() {

            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean("linebreakstatus", true);
            editor.apply();
            Toast.makeText(getBaseContext(), R.string.linebreak_activated, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void deactivateLinebreakStatus() {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean("linebreakstatus", false);
            editor.apply();
            Toast.makeText(getBaseContext(), R.string.linebreak_deactivated, Toast.LENGTH_LONG).show();
        }

        /**
         * Defaults to true when the flag was never set, the same as the activated state.
         */
        @JavascriptInterface
        public boolean getLinebreakStatus() {
            return mSharedPreferences.getBoolean("linebreakstatus", true);
        }

        // set notification status
        @JavascriptInterface
        public void activateNotificationStatus() {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            SharedPreferences.Editor spEditor = sharedPreferences.edit();
            spEditor.putBoolean("notificationstatus", true);
            spEditor.apply();
            Toast.makeText(getBaseContext(), R.string.setting_activated, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void deactivateNotificationStatus() {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            SharedPreferences.Editor spEditor = sharedPreferences.edit();
            spEditor.putBoolean("notificationstatus", false);
            spEditor.apply();
            Toast.makeText(getBaseContext(), R.string.setting_deactivated, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public boolean getNotificationStatus() {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            return sharedPreferences.getBoolean("notificationstatus", true);
        }

        /**
         * Returns a notification_* statistic as text: the three boolean keys as "true" or "false",
         * the country code as stored, and every other field read as an int with 0 as default. A
         * key stored with another type makes the getter throw ClassCastException.
         */
        @JavascriptInterface
        public String getNotificationInfo(String sField) {
            String sResult = "";
            if (sField.equals("notification_has_adfree") || sField.equals("notification_has_themes") || sField.equals("notification_notification_open")) {
                sResult = String.valueOf(spdef.getBoolean(sField, false));
            } else if (sField.equals("notification_country_code")) {
                sResult = spdef.getString(sField, "");
            } else {
                sResult = String.valueOf(spdef.getInt(sField, 0));
            }
            return sResult;
        }

        /**
         * Hands the shared URI to Utils.uploadFile together with the chat view and its UI client.
         */
        @JavascriptInterface
        public void startFileUpload() {
            runOnUiThread(new Runnable() {
                public void run() {
                    Utils.uploadFile(mShareUri, mWhatsappView, mWhatsappUIClient);
                }
            });
        }

        /**
         * Undoes shareTo: clears the side pane click handler, removes the hint panel and shows the
         * hidden pane again.
         */
        @JavascriptInterface
        public void removeSharingHint() {
            Log.d(TAG, "removeSharingHint");
            runOnUiThread(new Runnable() {
                public void run() {
                    mWhatsappView.load("javascript:(function() { document.getElementById(\"pane-side\").onclick=null;" +
                            "shareHint = document.getElementById(\"share_hint\");" +
                            "shareHint.parentNode.removeChild(shareHint);" +
                            "document.getElementsByClassName('pane-two')[1].style.display='';})()", null);
                }
            });
        }

        @JavascriptInterface
        public void debug(String msg) {
            Log.d(TAG, "NativeInterface debug: " + msg);
        }

        /**
         * Expects a data URL like the ones the download listener builds. The MIME type is the text
         * between the first colon and the next semicolon, and the payload is kept from the comma
         * on, comma included: "data:image/png;base64,AAAA" gives image/png and ",AAAA". Saving
         * waits for write permission, and a refusal does nothing. Input without a colon or
         * semicolon makes substring throw.
         */
        @JavascriptInterface
        public void saveDownload(final String base64, final String link) {
            // get mime type from base64
            String sCut = base64.substring(base64.indexOf(':') + 1);
            final String sMimeType = sCut.substring(0, sCut.indexOf(";"));
            // get base64
            final String sBase64 = base64.substring(base64.indexOf(","));

            performDangerousAction(new DangerousAction(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_denied_title, R.string.write_external_denied_message) {
                @Override
                public void onPermissionGranted() {
                    Utils.saveFileWithPermission(MainActivity.this, sBase64, sMimeType, link);
                }

                @Override
                public void onPermissionDenied() {
                }
            });
        }


        /**
         * Only requests camera and storage permission; neither outcome runs further code here.
         */
        @JavascriptInterface
        public void useCamera() {
            Log.d(TAG, "useCamera");
            performDangerousAction(new DangerousAction(new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, R.string.permission_denied_title, R.string.camera_denied_message) {
                @Override
                public void onPermissionGranted() {
                }

                @Override
                public void onPermissionDenied() {
                }
            });
        }

        /**
         * Counts as a send attempt for the prompts: if the payment screen or a pop-up fires, no
         * permission is requested.
         */
        @JavascriptInterface
        public void uploadImage() {
            boolean preventInput = showPayment() || showPopUp();
            if (!preventInput) {
                performDangerousAction(new DangerousAction(new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, R.string.permission_denied_title, R.string.write_external_denied_message) {
                    @Override
                    public void onPermissionGranted() {
                    }

                    @Override
                    public void onPermissionDenied() {
                    }
                });
            }
        }

        @JavascriptInterface
        public void useMicrophone() {
            performDangerousAction(new DangerousAction(Manifest.permission.RECORD_AUDIO, R.string.permission_denied_title, R.string.microphone_denied_message) {
                @Override
                public void onPermissionGranted() {
                }

                @Override
                public void onPermissionDenied() {
                }
            });
        }

        /**
         * Marks the next tap as ignored so the pending focus reset does not take focus straight
         * back, re-allows focus, hides the banners and focuses the chat view.
         */
        @JavascriptInterface
        public void showKeyboard() {
            mIgnoreNextTap = true;
            mMainLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            runOnUiThread(new Runnable() {
                public void run() {
                    unsetBannerVisibility();
                    mWhatsappView.requestFocus();
                }
            });
            bKeyboardFocus = true;
        }

        /**
         * Like showKeyboard, but the UI thread checks the prompts first; only when none fires and
         * the chat view does not yet hold focus is send_count increased and focus requested, so
         * repeated calls while the view keeps focus count once.
         */
        @JavascriptInterface
        public void showCountKeyboard() {
            mIgnoreNextTap = true;
            mMainLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            runOnUiThread(new Runnable() {
                public void run() {
                    unsetBannerVisibility();
                    if (!showPayment() && !showPopUp() && !mWhatsappView.hasFocus()) {
                        int iSendCount = mSharedPreferences.getInt("send_count", 0);
                        iSendCount++;

                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        editor.putInt("send_count", iSendCount);
                        editor.apply();

                        mWhatsappView.requestFocus();
                    }
                }
            });
        }

        /**
         * count must be a decimal integer or parseInt throws. The map put returns the previous
         * count for the title; a new title or a changed count bumps notification_message_received
         * and posts the notification under NOTIFICATION_ID, replacing any earlier one. Example:
         * counts 2 then 2 for one title notify once, 2 then 3 notify twice. Tapping the
         * notification relaunches MainActivity as a launcher start.
         */
        @JavascriptInterface
        public void newMessage(String title, String status, String count) {
            Log.d(TAG, "NEW MESSAGE START");

            int numCount = Integer.parseInt(count);
            Integer oldCount = mNewMessageCounts.put(title, numCount);

            if (oldCount == null || oldCount != numCount) {
                int iMessagereceived = spdef.getInt("notification_message_received", 0);
                iMessagereceived++;
                spdefEditor.putInt("notification_message_received", iMessagereceived);
                spdefEditor.apply();
            }


            Log.d(TAG, "NEW MESSAGE isActivityVisible");
            if (oldCount == null || !(oldCount == numCount)) {
                Log.d(TAG, "NEW MESSAGE oldCount");
                Log.d(TAG, "newMessages(" + count + "): " + title + " -> " + status);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(mContext)
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setSmallIcon(R.drawable.ic_notification)
                                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                        R.mipmap.ic_launcher))
                                .setContentTitle(getString(R.string.new_message) + title)
                                .setContentText(status);
                // Creates an explicit intent for an Activity in your app
                Intent intent = new Intent(MainActivity.this, MainActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);

                PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.this, 0, intent, 0);
                mBuilder.setContentIntent(pendingIntent);

                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            }
        }

        /**
         * After clearing, the next report for any title notifies again, even with an unchanged
         * count.
         */
        @JavascriptInterface
        public void noNewMessages() {
            mNewMessageCounts.clear();
        }

        @JavascriptInterface
        public void closeNotification() {
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotifyMgr.cancel(NOTIFICATION_ID);
        }

        /**
         * wallpaper and theme values name a server file that is downloaded once write permission
         * is granted, and storeSetting then saves the returned local path. Other keys store
         * webValue directly. A theme request without bought themes skips the download and reaches
         * storeSetting, which only shows the buy-themes toast. Wallpaper and plain keys reload the
         * font zoom, refresh page scripts and close the own-content page; a saved theme restarts
         * the app.
         */
        @JavascriptInterface
        public void setAndroidSettings(final String webKey, final String webValue) {

            // set settings in sharedpreferences; a download stores its path once it has finished
            final Runnable storeSetting = new Runnable() {
                public void run() {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    if (webKey.equals("wallpaper")) {
                        editor.putString(webKey, sSettingFilePath);
                        editor.commit();
                        loadPreferences();
                        whatsappResourceClient.refreshJS();
                        closeOwnContent();
                    } else if (webKey.equals("theme")) {
                        if (bThemesBuyed) {
                            editor.putString(webKey, sSettingFilePath);
                            editor.commit();
                            restartApp();
                        } else {
                            Toast.makeText(getBaseContext(), R.string.toast_buy_themes, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        editor.putString(webKey, webValue);
                        editor.commit();
                        loadPreferences();
                        whatsappResourceClient.refreshJS();
                        closeOwnContent();
                    }
                }
            };

            if (webKey.equals("wallpaper")) {
                performDangerousAction(new DangerousAction(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_denied_title, R.string.write_external_denied_message) {
                    @Override
                    public void onPermissionGranted() {
                        // Posting through the main Looper lets the toast appear whichever thread
                        // runs this callback.
                        Handler handlerDownload = new Handler(Looper.getMainLooper());
                        handlerDownload.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getBaseContext(), R.string.download_has_started, Toast.LENGTH_LONG).show();
                            }
                        });
                        // Example: wallpaper value forest.jpg is fetched from the server URL plus
                        // APP/background/forest.jpg, and theme value dark from APP/theme/dark.css.
                        String sDownloadPath = Utils.getServerURL(MainActivity.this) + "APP/background/" + webValue;
                        sSettingFilePath = Utils.downloadFileFromUrl(sDownloadPath, webValue, webKey);
                        runOnUiThread(storeSetting);
                    }

                    @Override
                    public void onPermissionDenied() {
                    }
                });

            } else if (webKey.equals("theme") && bThemesBuyed) {
                // download theme css
                performDangerousAction(new DangerousAction(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_denied_title, R.string.write_external_denied_message) {
                    @Override
                    public void onPermissionGranted() {
                        Handler handlerDownload = new Handler(Looper.getMainLooper());
                        handlerDownload.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getBaseContext(), R.string.download_has_started, Toast.LENGTH_LONG).show();
                            }
                        });
                        String sDownloadPath = Utils.getServerURL(MainActivity.this) + "APP/theme/" + webValue + ".css";
                        sSettingFilePath = Utils.downloadFileFromUrl(sDownloadPath, webValue + ".css", webKey);
                        runOnUiThread(storeSetting);
                    }

                    @Override
                    public void onPermissionDenied() {
                    }
                });
            } else {
                runOnUiThread(storeSetting);
            }
        }

        /**
         * wallpaper returns the stored path or "none"; theme returns the stylesheet text read from
         * the stored path, or "none" when no theme is set; any other key returns its stored string
         * or an empty string.
         */
        @JavascriptInterface
        public String getAndroidSettings(String webKey) {
            String sReturn = "";
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

            if (webKey.equals("wallpaper")) {
                sReturn = sharedPreferences.getString("wallpaper", "none");
            } else if (webKey.equals("theme")) {
                // load data into webview
                String sTheme = sharedPreferences.getString("theme", "none");
                if (!sTheme.equals("none")) {
                    sReturn = Utils.loadFileFromDisk(sTheme);
                } else {
                    sReturn = sTheme;
                }
            } else {
                sReturn = sharedPreferences.getString(webKey, "");
            }

            return sReturn;
        }

    }
}
