/*
 * Runs a floating window through the StandOut library that can host an XWalkView taken over from
 * another layout. createAndAttachView inflates R.layout.simple into the window frame. A bound
 * client then gets a MyBinder and passes an XWalkView to setView, which moves it into that layout.
 * The window's ongoing notification reopens MainActivity as the launcher would.
 */
package org.torlera;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.xwalk.core.XWalkView;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public class TorleraService extends StandOutWindow {

    private View view;
    private XWalkView mXWalkView;

    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder(this);

    }

    @Override
    public String getAppName() {
        return "TorleraService";
    }
    @Override
    public int getAppIcon() {
        return R.mipmap.ic_floating;
    }
    /**
     * Needs createAndAttachView to have run so that view is set, the XWalkView's context to be a
     * MutableContextWrapper, and its parent to be a TouchInterceptView. Rebasing the wrapper makes
     * this service the view's context in place of its previous base. A view can have only one
     * parent, so it is removed from the old one before addView, which would otherwise throw;
     * onShow then resumes it.
     */
    public void setCrosswalk(XWalkView oXwalkView) {
        mXWalkView = oXwalkView;

        ((MutableContextWrapper)mXWalkView.getContext()).setBaseContext(this);
        TouchInterceptView ll = (TouchInterceptView) view.findViewById(R.id.main_layout_simple);
        ((TouchInterceptView)mXWalkView.getParent()).removeView(mXWalkView);
        ll.addView(mXWalkView);

        mXWalkView.onShow();

    }
    public XWalkView getCrosswalk() {
        return mXWalkView;
    }
    @Override
    public void createAndAttachView(int id, FrameLayout frame) {
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = mInflater.inflate(R.layout.simple, frame, true);

    }
    @Override
    public StandOutLayoutParams getParams(int id, Window window) {
        // Arguments are the window id, a width and height of 1, x 0 and y Integer.MAX_VALUE.
        return new StandOutWindow.StandOutLayoutParams(id, 1, 1, 0, Integer.MAX_VALUE);
    }
    @Override
    public int getFlags(int id) {
        // Keeps the library's default flags and adds dragging by the window body and a window that
        // does not take input focus.
        return super.getFlags(id)
                | StandOutFlags.FLAG_BODY_MOVE_ENABLE
                | StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE;
    }

    @Override
    public String getPersistentNotificationMessage(int id) {
        return getString(R.string.floating_message);
    }

    @Override
    public String getPersistentNotificationTitle(int id) {
        return getString(R.string.floating_title);
    }

    @Override
    public Intent getPersistentNotificationIntent(int id) {
        return StandOutWindow.getShowIntent(this, TorleraService.class, id);
    }
    @Override
    public Notification getPersistentNotification(int id) {
        int icon = getAppIcon();
        long when = System.currentTimeMillis();
        Context c = getApplicationContext();
        String contentTitle = getPersistentNotificationTitle(id);
        String contentText = getPersistentNotificationMessage(id);
        String tickerText = String.format("%s: %s", contentTitle, contentText);

        // ACTION_MAIN with CATEGORY_LAUNCHER makes a tap open MainActivity the way the launcher
        // icon does.
        Intent notificationIntent = new Intent(c, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PendingIntent contentIntent = PendingIntent.getActivity(c, 0,
                notificationIntent, 0);

        NotificationCompat.Builder noBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent);

        return noBuilder.getNotification();
    }

    /**
     * getView and setView go through the enclosing service, so a bound client can read or move the
     * service's XWalkView.
     */
    public class MyBinder extends Binder {
        public MyBinder(TorleraService service) {
            this.service = service;
        }

        private TorleraService service;
        public MyBinder(){

        }
        public void setService(TorleraService service){
            this.service = service;
        }
        public TorleraService getService(){
            return service;
        }

        private XWalkView view;
        public XWalkView getView(){
            return service.getCrosswalk();
        }
        public void setView(XWalkView view){
            service.setCrosswalk(view);
        }
    }
}
