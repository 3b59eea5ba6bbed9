/*
 * Base activity that runs an action only once its runtime permissions are held. A subclass builds
 * a DangerousAction and calls run(), which goes to performDangerousAction. If every permission is
 * already granted, the action runs at once; otherwise the missing ones are requested under a fresh
 * request code kept in mRequestCodes. onRequestPermissionsResult takes the action back out by that
 * code and either runs it or shows a dialog whose OK button calls onPermissionDenied.
 */
package org.torlera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PermissionActivity extends AppCompatActivity {
    private static final String TAG = "PermissionActivity";
    /**
     * Per instance: a pending action belongs to the activity that made it and goes with it, so a
     * recreated activity does not run the actions of the destroyed one.
     */
    private Map<Integer, DangerousAction> mRequestCodes = new HashMap<Integer, DangerousAction>();
    /**
     * Shared by all instances and wrapped into 0..255: starting at 2 it goes 2, 3, ..., 255, then
     * 0, 1, 2 again, so after 256 requests a code is reused.
     */
    private static int nextRequestCode = 2;

    public void performDangerousAction(DangerousAction action) {
        int result;

        ArrayList<String> permissionsToAsk = new ArrayList<>();
        // Only permissions not yet granted are collected, so the system prompt asks just for
        // those.
        for (String permission : action.mPermissions) {
            result = ActivityCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionsToAsk.add(permission);
            }
        }

        if (permissionsToAsk.size() == 0) {
            action.onPermissionGranted();
        } else {
            Log.w(TAG, "Not all permissions granted. Requesting missing Permissions.");

            int requestCode = nextRequestCode;
            mRequestCodes.put(requestCode, action);
            nextRequestCode = (nextRequestCode + 1) % 256;

            ActivityCompat.requestPermissions(this, permissionsToAsk.toArray(new String[permissionsToAsk.size()]), requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Removing the entry at once means each stored action is matched to one result; a second
        // result with the same code finds null.
        final DangerousAction action = mRequestCodes.get(requestCode);
        mRequestCodes.remove(requestCode);

        // Codes this instance did not store are passed to the superclass unchanged.
        if (action == null) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        Log.d(TAG, "onRequestPermissionsResult permissions: "+ permissions);
        Log.d(TAG, "onRequestPermissionsResul grantResults: "+ grantResults);

        boolean granted = false;
        // Granted only when the array is non-empty and every entry is PERMISSION_GRANTED; an empty
        // array, which Android gives when the request is cancelled, counts as denied. With results
        // {GRANTED, DENIED}, count is 1 of 2, so granted stays false.
        if (grantResults.length != 0) {
            int count = 0;
            for (int res : grantResults) {
                if (res == PackageManager.PERMISSION_GRANTED) {
                    count++;
                }
            }
            if (count == grantResults.length) {
                granted = true;
            }
        }

        if (granted) {
            action.onPermissionGranted();
        } else {
            // At least one permission was denied: tell the user, then let the action decide what to do.
            Log.e(TAG, "Permission not granted: results len = " + grantResults.length
                    + " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    action.onPermissionDenied();
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(action.mNoPermissionTitle)
                    .setMessage(action.mNoPermissionMessage)
                    .setPositiveButton(R.string.ok, listener)
                    .show();
        }
    }

    /**
     * Inner class, so each action is tied to an enclosing PermissionActivity. Its int constructors
     * resolve string resource ids through that activity's resources, and the default denial
     * handler finishes it. The single-permission forms wrap the name in a one-element array.
     */
    protected abstract class DangerousAction {
        public DangerousAction(String permission, int noPermissionTitle,
                               int noPermissionMessage) {
            this(permission,
                    PermissionActivity.this.getResources().getString(noPermissionTitle),
                    PermissionActivity.this.getResources().getString(noPermissionMessage));
        }

        private DangerousAction(String permission, String noPermissionTitle,
                                String noPermissionMessage) {
            mPermissions = new String[]{permission};
            mNoPermissionTitle = noPermissionTitle;
            mNoPermissionMessage = noPermissionMessage;
        }

        public DangerousAction(String[] permissions, int noPermissionTitle, int noPermissionMessage) {
            this(permissions,
                    PermissionActivity.this.getResources().getString(noPermissionTitle),
                    PermissionActivity.this.getResources().getString(noPermissionMessage));
        }

        private DangerousAction(String[] permissions, String noPermissionTitle, String noPermissionMessage) {
            mPermissions = permissions;
            mNoPermissionTitle = noPermissionTitle;
            mNoPermissionMessage = noPermissionMessage;
        }

        public abstract void onPermissionGranted();

        /**
         * Default reaction once the denial dialog's OK is pressed; subclasses override it to stay
         * on the activity.
         */
        public void onPermissionDenied() {
            PermissionActivity.this.finish();
        }

        public void run() {
            performDangerousAction(this);
        }

        private String[] mPermissions;
        private String mNoPermissionTitle;
        private String mNoPermissionMessage;
    }
}
