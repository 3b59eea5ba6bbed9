/*
 * Stand-in for the StandOut floating-window library (wei.mark.standout), a small working replacement:
 * a service that shows its windows on top of other apps through the WindowManager while it runs in
 * the foreground, and closes them all on request.
 */
package wei.mark.standout;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public abstract class StandOutWindow extends Service {
    public static final String ACTION_SHOW = "wei.mark.standout.SHOW";
    public static final String ACTION_CLOSE_ALL = "wei.mark.standout.CLOSE_ALL";
    public static final String EXTRA_ID = "id";

    private final List<Window> mWindows = new ArrayList<>();

    public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
        context.startService(getShowIntent(context, cls, id));
    }

    public static Intent getShowIntent(Context context, Class<? extends StandOutWindow> cls, int id) {
        return new Intent(context, cls).setAction(ACTION_SHOW).putExtra(EXTRA_ID, id);
    }

    public static void closeAll(Context context, Class<? extends StandOutWindow> cls) {
        context.startService(new Intent(context, cls).setAction(ACTION_CLOSE_ALL));
    }

    public abstract String getAppName();

    public abstract int getAppIcon();

    public abstract void createAndAttachView(int id, FrameLayout frame);

    public abstract StandOutLayoutParams getParams(int id, Window window);

    public int getFlags(int id) {
        return 0;
    }

    public String getPersistentNotificationTitle(int id) {
        return getAppName();
    }

    public String getPersistentNotificationMessage(int id) {
        return "";
    }

    public Intent getPersistentNotificationIntent(int id) {
        return null;
    }

    public Notification getPersistentNotification(int id) {
        // No content intent is set, since getPersistentNotificationIntent is never called here,
        // unlike the library, whose notification opens the intent it returns.
        return new Notification.Builder(this)
                .setSmallIcon(getAppIcon())
                .setContentTitle(getPersistentNotificationTitle(id))
                .setContentText(getPersistentNotificationMessage(id))
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // Only show and close-all are handled; any other action, such as the library's close or
        // hide of a single window, does nothing here.
        if (ACTION_SHOW.equals(action)) {
            int id = intent.getIntExtra(EXTRA_ID, 0);
            showWindow(id);
            startForeground(id, getPersistentNotification(id));
        } else if (ACTION_CLOSE_ALL.equals(action)) {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            for (Window window : mWindows) {
                windowManager.removeView(window);
            }
            mWindows.clear();
            stopForeground(true);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void showWindow(int id) {
        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Window window = new Window(this, id);
        createAndAttachView(id, window);
        final StandOutLayoutParams params = getParams(id, window);
        // Only two of the library's window flags take effect in this stub; any other flag bit is
        // ignored.
        int windowFlags = getFlags(id);
        if ((windowFlags & StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE) != 0) {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        if ((windowFlags & StandOutFlags.FLAG_BODY_MOVE_ENABLE) != 0) {
            window.setOnTouchListener(new View.OnTouchListener() {
                private float mLastX;
                private float mLastY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        params.x += (int) (event.getRawX() - mLastX);
                        params.y += (int) (event.getRawY() - mLastY);
                        windowManager.updateViewLayout(window, params);
                    }
                    mLastX = event.getRawX();
                    mLastY = event.getRawY();
                    return true;
                }
            });
        }
        windowManager.addView(window, params);
        mWindows.add(window);
    }

    /** Layout of a floating window of the given size and position, kept on the display. */
    public class StandOutLayoutParams extends WindowManager.LayoutParams {
        public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos) {
            super(w, h, TYPE_PHONE, 0, PixelFormat.TRANSLUCENT);
            Point size = new Point();
            ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
            gravity = Gravity.TOP | Gravity.LEFT;
            x = Math.max(0, Math.min(xpos, size.x - w));
            y = Math.max(0, Math.min(ypos, size.y - h));
        }
    }
}
