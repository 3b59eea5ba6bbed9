package org.torlera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareTest extends AppTest {
    /**
     * One entry per answer the app gives, null when the chooser was cancelled.
     */
    private final List<Uri> received = new ArrayList<>();

    /** The device's media store: hands out the shared picture and takes in new files. */
    public static class Gallery extends ContentProvider {
        /**
         * Path returned in the DATA column by every query. It is static because Robolectric
         * creates the provider instance itself.
         */
        static String sPath;

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // Ignores its arguments and always answers with media id 9.
            Bundle result = new Bundle();
            result.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/9"));
            return result;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Any uri yields one row holding sPath, so a media uri resolves to the temp file.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{sPath});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUpGallery() {
        Robolectric.setupContentProvider(Gallery.class, "media");
    }

    /** The page asks for a file as WebView hands it on. */
    void requestFile(boolean capture, String... acceptTypes) {
        // Only the first uri of each answer is kept, or null when there is none.
        shadowOf(whatsapp).getWebChromeClient().onShowFileChooser(whatsapp,
                uris -> received.add(uris == null ? null : uris[0]), new WebChromeClient.FileChooserParams() {
                    // Single file open mode.
                    public int getMode() {
                        return MODE_OPEN;
                    }

                    public String[] getAcceptTypes() {
                        return acceptTypes;
                    }

                    public boolean isCaptureEnabled() {
                        return capture;
                    }

                    public CharSequence getTitle() {
                        return null;
                    }

                    public String getFilenameHint() {
                        return null;
                    }

                    public Intent createIntent() {
                        return null;
                    }
                });
    }

    @Test
    public void sharedPictureIsTurnedUprightAndHandedToTheChosenContact() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A 40 by 20 JPEG tagged as rotated 90 degrees. The saved copy must be 20 wide and 40
        // high, which shows the rotation was applied to the pixels.
        File picture = File.createTempFile("shared", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(picture.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Set before launch, because the share intent's uri is resolved through Gallery during
        // launch.
        Gallery.sPath = picture.getPath();

        launch(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/7")));
        // Exactly one file is saved for the share.
        File[] sent = new File(Environment.getExternalStorageDirectory(), "Torlera/Torlera Send").listFiles();
        assertEquals(1, sent.length);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sent[0].getPath(), bounds);
        assertEquals(20, bounds.outWidth);
        assertEquals(40, bounds.outHeight);

        // On the chat screen the page gets the hint to choose a contact, and the share open flag
        // is set.
        bridge.onChatScreen();
        assertTrue(loaded(whatsapp).contains("Choose a contact to send the picture to"));
        assertTrue(bridge.getShareOpen());

        bridge.removeSharingHint();
        bridge.unsetShareOpen();
        assertTrue(loaded(whatsapp).contains("shareHint.parentNode.removeChild(shareHint)"));
        assertFalse(bridge.getShareOpen());
        // startFileUpload clicks the clip icon after about a second and the arrow-up image after
        // another second.
        bridge.startFileUpload();
        idle(1000);
        assertTrue(loaded(whatsapp).contains("icon icon-clip"));
        idle(1000);
        assertTrue(loaded(whatsapp).contains("file:///android_asset/arrow-up.png"));

        // the page's next file request gets the picture, and only that one
        requestFile(false, "image/*");
        // The first file request gets the saved copy's file uri; the second falls back to the
        // chooser and adds nothing to received.
        assertEquals(Arrays.asList(Uri.fromFile(sent[0])), received);
        requestFile(false, "image/*");
        assertEquals(1, received.size());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void fileRequestOpensTheChooserAndReturnsTheResultOnce() throws Exception {
        launch();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        requestFile(false, "image/*");
        // The chooser wraps a GET_CONTENT intent with the accept type and offers the camera as an
        // initial intent.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/3");
        // The same result is delivered twice but answered once, so the callback is used up after
        // its first answer.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Arrays.asList(picked), received);

        // the camera straight away; a result without data is the camera's file
        requestFile(true, "image/*");
        ShadowActivity.IntentForResult photo = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.intent.getAction());
        // A camera result with no data is answered with the camera's file under Torlera/Torlera
        // Images.
        shadowOf(activity).receiveResult(photo.intent, Activity.RESULT_OK, null);
        assertTrue(received.get(1).getPath().startsWith(
                new File(Environment.getExternalStorageDirectory(), "Torlera/Torlera Images/").getPath()));

        // any type when none is given, no camera; cancelling answers null
        requestFile(false);
        ShadowActivity.IntentForResult any = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("*/*", ((Intent) any.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        assertFalse(any.intent.hasExtra(Intent.EXTRA_INITIAL_INTENTS));
        shadowOf(activity).receiveResult(any.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(picked, received.get(1), null), received);
    }
}
