/*
 * Checks the two ways the app posts notifications: new-message notifications raised from the page
 * through the bridge, and push messages handled by MyFirebaseMessagingService. Notifications are
 * read back from the shadow NotificationManager by id, so posted returns null once a notification
 * has been cancelled. The new-message test uses the stored counter notification_message_received
 * to see which calls counted as new. The push test follows the notification's saved intent into a
 * fresh launch, then sends further intents to the running activity.
 */
package org.torlera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class NotificationTest extends AppTest {
    /**
     * Id under which the new-message notification is looked up; it must match the id the app posts
     * with.
     */
    private static final int NEW_MESSAGE = 21342314;
    private final NotificationManager notifications = (NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Returns null when nothing is posted under id.
     */
    Notification posted(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    @Test
    public void newMessageNotifiesWhenAChatCountChanges() throws Exception {
        launch();
        // The third argument is the chat count as a string. The first call posts a notification
        // titled after the sender and raises the received counter to 1.
        bridge.newMessage("Anna", "Hello", "1");
        assertEquals("New message from Anna", posted(NEW_MESSAGE).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", posted(NEW_MESSAGE).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, defaults.getInt("notification_message_received", 0));

        // After closing, a repeated count of 1 posts nothing, while a count of 2 counts again and
        // raises the counter to 2.
        bridge.closeNotification();
        assertNull(posted(NEW_MESSAGE));
        bridge.newMessage("Anna", "Hello", "1");
        assertNull(posted(NEW_MESSAGE));
        bridge.newMessage("Anna", "Hello", "2");
        assertEquals(2, defaults.getInt("notification_message_received", 0));

        // After noNewMessages and a close, the same count of 2 posts a notification again.
        bridge.noNewMessages();
        bridge.closeNotification();
        bridge.newMessage("Anna", "Hello", "2");
        assertEquals("Hello", posted(NEW_MESSAGE).extras.getString(Notification.EXTRA_TEXT));

        // Pausing and resuming the activity removes the new-message notification.
        controller.pause().resume();
        assertNull(posted(NEW_MESSAGE));
    }

    @Test
    public void pushMessageNotifiesAndOpensItsUrl() throws Exception {
        // a data-only message has nothing to show
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtra("url", "x")).create().startCommand(0, 1);
        // Push notifications are posted under id 0, so null here means nothing was shown.
        assertNull(posted(0));
        // two messages before the tap: the notification opens the last one's url
        for (String page : new String[]{"pass", "faq"}) {
            // The url keeps a %s placeholder, which is filled with the language code, en in these
            // tests, when the page is opened.
            Intent push = new Intent(RuntimeEnvironment.getApplication(), MyFirebaseMessagingService.class)
                    .putExtra("url", "http://localhost:8765/server1/APP/%s/" + page + ".html")
                    .putExtra("title", "News")
                    .putExtra("body", "Read the FAQ");
            Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        }
        // The content intent saved in the notification is the one a tap would send, and it targets
        // MainActivity.
        Notification notification = posted(0);
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Read the FAQ", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // Launching with that intent opens the last push's faq page in the visible own view and
        // records that the notification was opened.
        launch(open);
        assertEquals("http://localhost:8765/server1/APP/en/faq.html", loaded(own));
        assertEquals(View.VISIBLE, own.getVisibility());
        assertTrue(defaults.getBoolean("notification_notification_open", false));

        // A new intent to the running activity with a server2 url also loads, with the placeholder
        // filled in.
        controller.newIntent(new Intent().putExtra("url", "http://localhost:8765/server2/APP/%s/pass.html"));
        assertEquals("http://localhost:8765/server2/APP/en/pass.html", loaded(own));
        // a url from elsewhere does not reach the view with the bridge
        controller.newIntent(new Intent().putExtra("url", "https://example.org/"));
        assertEquals("http://localhost:8765/server2/APP/en/pass.html", loaded(own));
    }
}
