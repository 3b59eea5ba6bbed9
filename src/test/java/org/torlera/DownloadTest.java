/*
 * Checks how files are saved. A page download is passed to a script that reads it and calls back
 * saveDownload, which asks for storage permission and writes under the Torlera folder.
 * saveFileWithPermission picks a folder by MIME type, and downloadFileFromUrl refuses missing
 * files and names that climb out of their folder. DangerousAction asks only for the permissions
 * still missing, reports a denial after its dialog, and delivers each result once.
 */
package org.torlera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DownloadTest extends AppTest {
    private static final byte[] DATA = "some file".getBytes();
    /**
     * NO_WRAP keeps the encoding on one line, so it can sit inside a data URL.
     */
    private static final String BASE64 = Base64.encodeToString(DATA, Base64.NO_WRAP);

    static File torlera(String path) {
        // The folder under external storage where the app saves files.
        return new File(Environment.getExternalStorageDirectory(), "Torlera/" + path);
    }

    static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title is read from the appcompat alert's title view.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void pageDownloadIsFetchedByScriptAndSavedWithPermission() throws Exception {
        launch();
        // Lets image/png map to the png extension for the saved name.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        // Storage must be mounted, or saving fails as the next test shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String link = "blob:https://web.whatsapp.com/4f2a";
        // Calls the download listener directly, as the web view would for a blob link.
        shadowOf(whatsapp).getDownloadListener().onDownloadStart(link, "agent", "", "image/png", DATA.length);
        // The link is embedded as a quoted JavaScript string in the script the app loads.
        assertTrue(loaded(whatsapp).contains("var link =" + JSONObject.quote(link) + ";"));
        assertTrue(loaded(whatsapp).contains("NativeInterface.saveDownload(reader.result,link)"));

        // The name comes from the link's last segment plus the type's extension: 4f2a becomes
        // Torlera Images/4f2a.png.
        bridge.saveDownload("data:image/png;base64," + BASE64, link);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Nothing is written before permission is granted.
        assertFalse(torlera("Torlera Images/4f2a.png").exists());
        answer(PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(DATA, Files.readAllBytes(torlera("Torlera Images/4f2a.png").toPath()));
        assertEquals("File saved", dialogTitle());
    }

    @Test
    public void saveFileChoosesTheFolderByTypeAndNeedsStorage() throws Exception {
        launch();
        MimeTypeMap types = MimeTypeMap.getSingleton();
        shadowOf(types).addExtensionMimeTypeMapping("mp4", "video/mp4");
        shadowOf(types).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        shadowOf(types).addExtensionMimeTypeMapping("pdf", "application/pdf");

        // With storage unmounted it returns false and shows a dialog.
        assertFalse(Utils.saveFileWithPermission(activity, BASE64, "video/mp4", "https://host/clip"));
        assertEquals("Storage not available", dialogTitle());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(Utils.saveFileWithPermission(activity, BASE64, "video/mp4", "https://host/clip"));
        assertTrue(Utils.saveFileWithPermission(activity, BASE64, "audio/mpeg", "https://host/song"));
        // A bare name with no path is also accepted: "paper" becomes paper.pdf.
        assertTrue(Utils.saveFileWithPermission(activity, BASE64, "application/pdf", "paper"));
        assertTrue(torlera("Torlera Videos/clip.mp4").exists());
        assertTrue(torlera("Torlera Audio/song.mp3").exists());
        assertTrue(torlera("Torlera Documents/paper.pdf").exists());
    }

    @Test
    public void downloadFromUrlRefusesMissingFilesAndNamesOutsideTheFolder() throws Exception {
        launch();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String server = "http://localhost:8765/server1/APP/theme/";
        // A missing file gives an empty result.
        assertEquals("", Utils.downloadFileFromUrl(server + "missing.css", "missing.css", "theme"));
        // "../dark.css" is refused, and no file appears one level up.
        assertEquals("", Utils.downloadFileFromUrl(server + "dark.css", "../dark.css", "theme"));
        assertFalse(torlera("dark.css").exists());
    }

    @Test
    public void deniedPermissionShowsTheDialog() throws Exception {
        launch();
        bridge.useCamera();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // One denied permission out of two is enough for the dialog.
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permission denied", shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.camera_denied_message), shadowOf(dialog).getMessage());
    }

    @Test
    public void permissionRules() throws Exception {
        launch();
        List<String> results = new ArrayList<>();
        // Records each callback in order, so the lists below show both order and count.
        PermissionActivity.DangerousAction action = activity.new DangerousAction(
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                R.string.permission_denied_title, R.string.microphone_denied_message) {
            @Override
            public void onPermissionGranted() {
                results.add("granted");
            }

            @Override
            public void onPermissionDenied() {
                results.add("denied");
            }
        };

        // only the missing permission is asked for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        action.run();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // The denial is not reported until the dialog is confirmed and the looper runs.
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(Arrays.asList(), results);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(Arrays.asList("denied"), results);

        // a result comes once: the same request code again is unknown
        ShadowDialog.reset();
        // The same request code answered again finds no pending request: no dialog and no
        // callback.
        answer(PackageManager.PERMISSION_GRANTED);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, results.size());

        // an empty result counts as denied
        action.run();
        // An answer with no results shows the denial dialog.
        answer();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        action.run();
        answer(PackageManager.PERMISSION_GRANTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With both permissions held, run reports granted without a new request.
        action.run();
        assertEquals(Arrays.asList("denied", "granted", "granted"), results);

        // a recreated activity does not run the destroyed one's action
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        action.run();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The answer goes to the recreated activity, so no callback runs.
        controller.recreate().get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(3, results.size());
    }
}
