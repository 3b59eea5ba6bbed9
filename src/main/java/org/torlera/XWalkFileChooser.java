/*
 * Starts a file picker or the camera for a page's file request and turns the activity result into
 * one Uri for the page's callback. showFileChooser stores the callback and, for image types, a new
 * camera target file; onActivityResult must follow with the same request code. It prefers the Uri
 * returned in the intent, falls back to the camera file, and reports null on cancel. The callback
 * is cleared after one answer, so a later result is ignored.
 */
package org.torlera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import java.io.File;

/**
 * Answers a page's file request: lets the user pick a file of the accepted type or, for images,
 * take a photo, and hands the result to the page's callback once.
 */
public class XWalkFileChooser {
    /**
     * Lets onActivityResult tell this chooser's results from other activity results.
     */
    private static final int FILE_CHOOSER_REQUEST = 2001;
    private Activity mActivity;
    /**
     * The page's pending callback; null while no request is waiting.
     */
    private ValueCallback<Uri> mUploadFile;
    /**
     * Reset on each request, so a request that is not for images never reports an older photo.
     */
    private File mCameraFile;

    public XWalkFileChooser(Activity activity) {
        mActivity = activity;
    }

    public void showFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        mUploadFile = uploadFile;
        mCameraFile = null;
        String sType = (acceptType == null || acceptType.isEmpty()) ? "*/*" : acceptType;

        Intent cameraIntent = null;
        if (sType.contains("image")) {
            mCameraFile = new File(Utils.getStorageDir("Torlera Images"), System.currentTimeMillis() + ".jpg");
            cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraFile));
            // Any non-empty capture value skips the picker and opens the camera directly.
            if (capture != null && !capture.isEmpty()) {
                mActivity.startActivityForResult(cameraIntent, FILE_CHOOSER_REQUEST);
                return;
            }
        }

        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickIntent.setType(sType);
        Intent chooser = Intent.createChooser(pickIntent, null);
        if (cameraIntent != null) {
            // The camera is offered as an extra entry beside the picker apps.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        }
        mActivity.startActivityForResult(chooser, FILE_CHOOSER_REQUEST);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILE_CHOOSER_REQUEST || mUploadFile == null) {
            return;
        }
        Uri result = null;
        // A camera result that carries no data falls back to the prepared file.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {
                result = data.getData();
            } else if (mCameraFile != null) {
                result = Uri.fromFile(mCameraFile);
            }
        }
        // On cancel the page still gets an answer, which is null.
        mUploadFile.onReceiveValue(result);
        mUploadFile = null;
    }
}
