/*
 * Static helpers that build server URLs from string resources, save or download files into folders
 * under Torlera on external storage, fetch a remote JSON configuration into SharedPreferences, and
 * script the page in an XWalkView to attach a file. File writes go through getStorageDir for the
 * target folder and isInsideDir to keep the resolved path within it. loadConfig and uploadFile
 * hand their work to a worker thread or delayed callbacks, so their effects land after they
 * return.
 */
package org.torlera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkView;

class Utils {
    private static final String TAG = "Utils";

    static String formatURL(Context context, String sRawURL) {
        String sLang = context.getResources().getString(R.string.language);
        // The language string fills the %s: a raw URL "host/%s/page" with language "en" gives
        // "host/en/page".
        String formattedString = String.format(sRawURL, sLang);
        return formattedString;
    }
    static String formatURL(Context context, int iRawURL) {
        return formatURL(context, context.getString(iRawURL));
    }
    static String getServerURL(Context context) {
        Random random = new Random();
        int iRandom = random.nextInt(2)+1; //Random number between 1 and 2
        // The chosen digit, as text, fills the %s of R.string.URL_RAND_SERVER, so each call yields
        // one of two URLs with about equal chance.
        String formattedString = String.format(context.getString(R.string.URL_RAND_SERVER),String.valueOf(iRandom));
        return formattedString;
    }


    public static File getStorageDir(String subDir) {
        // Sub directory of "Torlera" in the external storage root.
        File inDir = Environment.getExternalStorageDirectory();
        File tmp=new File(inDir.getAbsolutePath()+ "/Torlera/" + subDir);
        // The File is returned whether or not mkdirs made it; mkdirs also returns false when the
        // folder already exists.
        if(!tmp.mkdirs()) {
            Log.e(TAG, "Directory not created: "+tmp.getAbsolutePath());
        }
        return tmp;
    }


    private static boolean isInsideDir(File dir, File file) throws IOException {
        // The trailing separator stops a sibling such as "Torlera Images2" from matching the
        // prefix "Torlera Images".
        String base = dir.getCanonicalPath() + File.separator;
        // Canonical paths resolve ".." and links: with dir ".../Torlera Images", a name "/../x"
        // resolves to ".../Torlera/x" and is rejected.
        return file.getCanonicalPath().startsWith(base);
    }

    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only or absent storage gives false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False both when there is no active network and when one exists but is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static void uploadFile(Uri fileUri, final XWalkView webView,final  WhatsappUIClient uiClient) {

        // Arms the client so the page's next file request gets fileUri directly instead of opening
        // the chooser.
        uiClient.setNextFile(fileUri);

        // Must be called on a thread with a Looper, such as the main thread, because new Handler()
        // binds to the calling thread's looper.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                String sStartMainForm = "javascript:(function() { var clickEvent = document.createEvent('MouseEvents');" +
                        "clickEvent.initEvent(\"mousedown\", true, true);" +
                        "document.getElementsByClassName(\"icon icon-clip\")[0].dispatchEvent(clickEvent);" +
                        "})()";
                // After one second, dispatches a bubbling mousedown on the first element carrying
                // the classes icon and icon-clip.
                webView.load(sStartMainForm, null);
            }
        }, 1000);

        Handler handler2 = new Handler();
        // Both delays count from this call, so this runs about one second after the click. It
        // replaces the content of the menu item at index 1 with the bundled arrow-up.png, then
        // removes index 2 twice. The collection is looked up again each time, so with items 0 to 4
        // the original items 2 and 3 are removed.
        handler2.postDelayed(new Runnable() {
            public void run() {
                String sStartMainForm =
                        "javascript:(function() { "+
                                "document.getElementsByClassName(\"dropdown-item menu-shortcut dropdown-item-icon\")[1].innerHTML ='<img src=\"file:///android_asset/arrow-up.png\">';" +
                                "document.getElementsByClassName(\"dropdown-item menu-shortcut dropdown-item-icon\")[2].remove();" +
                                "document.getElementsByClassName(\"dropdown-item menu-shortcut dropdown-item-icon\")[2].remove();" +
                        "})()";
                webView.load(sStartMainForm, null);
            }
        }, 2000);
    }

    static void loadConfig(final MainActivity oMain, final Context context, final String url, final SharedPreferences preferences, final boolean paymentDone, final boolean checkPayment) {


        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                                                    Settings.Secure.ANDROID_ID);
        // Appends the device's ANDROID_ID as the id query parameter, so the given url must not
        // already carry a query string.
        String s = url + "?id="+deviceId;

        // Constructing the downloader starts the fetch, so the object needs no further use. The
        // override runs on the downloader's worker thread once the text arrives, and not at all if
        // the fetch throws.
        UrlDownloader downloader = new UrlDownloader( s)
       {
           @Override
            public void onDownLoadFinished(String sUrlText)
            {
                try {
                    // A parse failure throws before the editor is made, so no preference changes;
                    // afterConfig below is still called when its condition holds.
                    JSONObject json = new JSONObject(sUrlText);
                    SharedPreferences.Editor editor = preferences.edit();

                    // After payment, fixed values turn off the payment, send-by, ad and pop
                    // features and zero their counts, ignoring the server's values for those keys.
                    if(paymentDone) {
                        editor.putBoolean("send_by_enabled", false);
                        editor.putBoolean("payment_enabled", false);
                        editor.putBoolean("payment_forced", false);
                        editor.putBoolean("payment_done", true);
                        editor.putBoolean("admob_start", false);
                        editor.putBoolean("pop_start", false);
                        editor.putBoolean("pop_chat", false);
                        editor.putInt("pop_count", 0);
                        editor.putInt("send_by_count", 0);
                        editor.putString("pop_mode", "");
                    }
                    else {
                        // The opt getters give false, 0 or "" for a missing key, so a field absent
                        // from the JSON switches that feature off.
                        editor.putBoolean("send_by_enabled", json.optBoolean("send_by_enabled"));
                        editor.putBoolean("payment_enabled", json.optBoolean("payment_enabled"));
                        editor.putBoolean("payment_forced", json.optBoolean("payment_forced"));
                        editor.putBoolean("payment_done", false);
                        editor.putBoolean("admob_start", json.optBoolean("admob_start"));
                        editor.putBoolean("pop_start", json.optBoolean("pop_start"));
                        editor.putBoolean("pop_chat", json.optBoolean("pop_chat"));
                        editor.putInt("pop_count", json.optInt("pop_count"));
                        editor.putInt("send_by_count", json.optInt("send_by_count"));
                        editor.putString("pop_mode", json.optString("pop_mode"));
                    }
                    // These keys are written in both branches, taking the server's value or the
                    // default given here, e.g. 100 for payment_first_count.
                    editor.putString("payment_URL", json.optString("payment_URL",""));
                    editor.putString("wp_URL", json.optString("wp_URL",oMain.getResources().getString(R.string.URL_WP)));
                    editor.putString("send_by_text", json.optString("send_by_text","send by"));
                    editor.putString("send_by_URL", json.optString("send_by_URL","sender.example"));
                    editor.putInt("payment_first_count", json.optInt("payment_first_count",100));
                    editor.putInt("payment_next_count", json.optInt("payment_next_count",10));

                    // apply updates the in-memory preferences at once and writes them to disk in
                    // the background.
                    editor.apply();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
               // Called only when a payment check was asked for and payment is not done, and from
               // the downloader's thread rather than the main thread.
               if(checkPayment && !paymentDone)
                    oMain.afterConfig();
           }
        };
    }

    static boolean saveFileWithPermission(final Context context, String sBase64, String sMimeType,  String link) {

        MimeTypeMap oMime = MimeTypeMap.getSingleton();
        // MimeTypeMap gives the extension without a dot, e.g. "jpg" for "image/jpeg", so the dot
        // is added here.
        String sExtension = "." + oMime.getExtensionFromMimeType(sMimeType);
        String sDir;
        // The lower-cased MIME type picks the folder by substring: "image/png" goes to Torlera
        // Images, and a type matching none of image, video or audio goes to Torlera Documents.
        if (sMimeType.toLowerCase().contains("image")) {

            sDir = "Torlera Images";
        } else if (sMimeType.toLowerCase().contains("video")) {
            sDir = "Torlera Videos";
        } else if (sMimeType.toLowerCase().contains("audio")) {
            sDir = "Torlera Audio";
        } else {
            sDir = "Torlera Documents";
        }

        // Checked before decoding, so nothing is written when storage is not mounted; the user
        // sees an error dialog and false is returned.
        if (!isExternalStorageWritable()) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.error_storage)
                    .setMessage(R.string.error_storage_message)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return false;
        }

        final byte[] decodedByte = Base64.decode(sBase64, Base64.DEFAULT);
        File dir = getStorageDir(sDir);

        // Keeps the last slash and what follows it, or the whole link when it has none.
        // "a/b/photo" gives "/photo", which File places inside dir as photo plus the extension.
        String filename = link.substring(Math.max(link.lastIndexOf("/"), 0));

        filename = filename  + sExtension;
        final File file = new File(dir, filename);
        try {
            // A name that resolves outside dir is refused before any byte is written.
            if (!isInsideDir(dir, file)) {
                Log.e(TAG, "File outside storage directory: " + filename);
                return false;
            }
            try (OutputStream imageOut = new FileOutputStream(file.toString())) {
                imageOut.write(decodedByte);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // Asks the media scanner to index the new file so it appears in the media store.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);

        new AlertDialog.Builder(context, R.style.ImageDialogTheme)
                .setTitle(R.string.image_saved)
                .setMessage(R.string.images_saved_message)
                .setNeutralButton(R.string.images_saved_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file), sMimeType);
                        // A chooser lets the user pick which app opens the saved file, matched by
                        // its MIME type.
                        context.startActivity(Intent.createChooser(intent, "Open with"));
                    }
                })
                .setPositiveButton(R.string.ok, null)
                .show();
        return true;
    }

    static String downloadFileFromUrl(String DownloadUrl,String fileName, String sSettingsType) {
        try {
            String sDir;
            // Any type other than exactly "wallpaper" goes to Torlera Themes.
            if(sSettingsType.equals("wallpaper"))
                sDir = "Torlera Wallpaper";
            else
                sDir = "Torlera Themes";
            URL url = new URL(DownloadUrl);
            File dir = getStorageDir(sDir);

            File file = new File(dir, fileName);
            if (!isInsideDir(dir, file)) {
                Log.d("DownloadManager", "Error: file outside storage directory: " + fileName);
                return "";
            }

            long startTime = System.currentTimeMillis();
            Log.d("DownloadManager", "download begining");
            Log.d("DownloadManager", "download url:" + url);
            Log.d("DownloadManager", "downloaded file name:" + fileName);
            /* Open a connection to that URL. */
            URLConnection ucon = url.openConnection();

            /*
             * Define InputStreams to read from the URLConnection.
             */
            try (InputStream is = ucon.getInputStream();
                 BufferedInputStream bis = new BufferedInputStream(is);
                 FileOutputStream fos = new FileOutputStream(file)) {
                /*
                 * Copy bytes to the file until there is nothing more to read(-1).
                 */
                int current = 0;
                // Copies one byte per read and write; the buffered stream keeps each read from
                // going straight to the connection.
                while ((current = bis.read()) != -1) {
                    fos.write(current);
                }
            }
            Log.d("DownloadManager", "download ready in"
                    + ((System.currentTimeMillis() - startTime) / 1000)
                    + " sec");
            if(sSettingsType.equals("wallpaper"))
                return Uri.fromFile(file).toString();
            else
                return file.toString();

        } catch (IOException e) {
            Log.d("DownloadManager", "Error: " + e);
            return "";
        }

    }

    /**
     * Reads with the platform's default charset and joins lines without line breaks; a missing or
     * unreadable file gives "".
     */
    static String loadFileFromDisk(String sFileName) {
        try {
            File f = new File(sFileName);

            try (InputStream inputStream = new FileInputStream(f);
                 BufferedReader r = new BufferedReader(new InputStreamReader(inputStream))) {
                StringBuilder total = new StringBuilder();
                for (String line; (line = r.readLine()) != null; ) {
                    total.append(line);
                }
                return total.toString();
            }
        } catch (IOException e) {
            return "";
        }
    }
}
