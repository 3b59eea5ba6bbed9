/*
 * Answers the web page's file-upload requests in an XWalkView, either with the usual chooser or
 * with one file set in advance. setNextFile arms a single bypass: the next openFileChooser passes
 * that Uri straight to the page. The flag then resets, so the request after that shows the chooser
 * again.
 */
package org.torlera;

import android.net.Uri;
import android.webkit.ValueCallback;

import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class WhatsappUIClient extends XWalkUIClient {
    private XWalkFileChooser mFileChooser;
    private Uri mNextFileUri;
    private boolean mShowChooser = true;
    private MainActivity mActivity;

    public WhatsappUIClient(XWalkView view, MainActivity oMainActivity) {
        super(view);
        mActivity = oMainActivity;
    }

    @Override
    public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile,
                                String acceptType, String capture) {

        // The chooser is created on first use, and setIgnoreFloating is called on the activity
        // before it opens.
        if(mShowChooser) {
            if (mFileChooser == null)
                mFileChooser = new XWalkFileChooser(mActivity);
            mActivity.setIgnoreFloating();
            mFileChooser.showFileChooser(uploadFile, acceptType, capture);
        }
        else {
            uploadFile.onReceiveValue(mNextFileUri);
        }
        mShowChooser = true;
    }

    public XWalkFileChooser getFileChooser() {
        return mFileChooser;
    }

    public void setNextFile(Uri fileUri) {
        mNextFileUri = fileUri;
        mShowChooser = false;
    }
}
