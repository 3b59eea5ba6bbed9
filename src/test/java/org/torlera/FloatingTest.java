/*
 * Checks that leaving the app on the chat screen moves the WhatsApp view into a floating StandOut
 * window run by TorleraService, and that resuming or reaching the QR screen moves it back and
 * closes the window. The test plays Android's part: it builds the service, answers binds with it,
 * and delivers the service starts the app asked for.
 */
package org.torlera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.ui.Window;

public class FloatingTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<TorleraService> service;

    /** The next service start (or bind) with this action that the app asked Android for. */
    Intent nextStarted(String action) {
        Intent started = shadowOf(app).getNextStartedService();
        // Started services are taken in order, and those with other actions are dropped.
        while (!action.equals(started.getAction())) {
            started = shadowOf(app).getNextStartedService();
        }
        return started;
    }

    /** Leaves the app; Android runs the service that it starts and binds, a new one each time. */
    Window leaveApp() {
        service = Robolectric.buildService(TorleraService.class).create();
        // Binds to TorleraService are answered with this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TorleraService.class), service.get().onBind(null));
        // Pausing makes the app request ACTION_SHOW, which the next line delivers.
        controller.pause();
        service.withIntent(nextStarted(StandOutWindow.ACTION_SHOW)).startCommand(0, 1);
        idle(10);
        // The floating window is the view's grandparent.
        return (Window) whatsapp.getParent().getParent();
    }

    @Test
    public void leavingTheChatMovesTheViewIntoTheFloatingWindow() throws Exception {
        launch();
        bridge.closeSplash();
        idle(1000);
        bridge.onChatScreen();

        Window window = leaveApp();
        assertEquals(R.id.main_layout_simple, ((View) whatsapp.getParent()).getId());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        // The window cannot take focus, is 1 pixel wide, and runs with a foreground notification
        // titled Torlera.
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        assertEquals(1, params.width);
        assertEquals("Torlera", shadowOf(service.get()).getLastForegroundNotification()
                .extras.getString("android.title"));

        controller.resume();
        // Resuming puts the view back into main_layout and requests closing the windows.
        assertSame(activity.findViewById(R.id.main_layout), whatsapp.getParent());
        service.withIntent(nextStarted(StandOutWindow.ACTION_CLOSE_ALL)).startCommand(0, 2);
        idle(10);
        assertNull(window.getParent());
        // Once all windows are closed, the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // the QR screen closes the window too
        leaveApp();
        // Reaching the QR screen also moves the view back and requests closing.
        bridge.onQrScreen();
        assertSame(activity.findViewById(R.id.main_layout), whatsapp.getParent());
        assertTrue(nextStarted(StandOutWindow.ACTION_CLOSE_ALL) != null);
    }
}
