/*
 * Feeds push messages and token updates straight to GcmServiceListener. It then checks what the
 * shadowed NotificationManager, the sent broadcasts and the app's private preferences hold.
 * deliver builds the Bundle a RemoteMessage is made from: the gcm.n.* keys carry a notification
 * part, "extra" and "body" add a data part, and a null title leaves a data-only message. The token
 * test checks that a token is saved before anyone signs in and, once someone is signed in, is also
 * sent to the server.
 */
package com.alvatia.infocare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.alvatia.infocare.Service.GcmServiceListener;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class GcmServiceListenerTest extends AppTestBase {

    /** Delivers a push message as Firebase would (the host's part) and returns the notifications shown. */
    private List<Notification> deliver(String title, String body, String extra) {
        // The gcm.n.* keys are how Firebase carries a notification's title and body inside the
        // message bundle.
        Bundle message = new Bundle();
        if (title != null) {
            message.putString("gcm.n.e", "1");
            message.putString("gcm.n.title", title);
            message.putString("gcm.n.body", body);
        }
        if (extra != null) {
            message.putString("extra", extra);
            message.putString("body", body);
        }
        // The returned list holds every notification shown in the test so far, so one delivery per
        // test should give exactly one.
        Robolectric.setupService(GcmServiceListener.class).onMessageReceived(new RemoteMessage(message));
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private SharedPreferences session() {
        // The preference file the app keeps its session in; the listener's flags and token are
        // read back from here.
        return app.getSharedPreferences("GPSLAB_SharedPreference", Context.MODE_PRIVATE);
    }

    @Test
    public void gpsLabMessageNotifiesAndAsksForAnAttendanceRefresh() {
        // With no extra this is a plain notification message, whose body must become the content
        // text.
        List<Notification> shown = deliver("GPSLab", "You were punched out at 23:59", null);
        assertEquals(1, shown.size());
        assertEquals("You were punched out at 23:59", shadowOf(shown.get(0)).getContentText().toString());
        // The listener must also broadcast "send_punch_out" so an open home screen can refresh its
        // attendance.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "send_punch_out".equals(i.getAction())));
    }

    @Test
    public void extraMessageNotifiesAndItsTapOpensPendingInventory() {
        List<Notification> shown = deliver("Inventory", "Items assigned",
                "{\"notification\":{\"title\":\"Inventory\",\"body\":\"2 items wait for you\",\"sound\":\"default\"}}");
        assertEquals(1, shown.size());
        assertEquals("2 items wait for you", shadowOf(shown.get(0)).getContentText().toString());
        // Tapping must open the main screen, and the listener must mark the session as coming from
        // a notification so that screen can act on it.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainNavigationActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(session().getBoolean("GPS_sharedPreference_ISFROM_NOTIFICATION", false));
    }

    @Test
    public void dataOnlyMessageIsHandledToo() {
        // A null title means no gcm.n.* keys, so the message is data only and must still produce a
        // notification from extra.
        List<Notification> shown = deliver(null, "Items assigned",
                "{\"notification\":{\"title\":\"Inventory\",\"body\":\"1 item waits for you\",\"sound\":\"default\"}}");
        assertEquals(1, shown.size());
        assertEquals("1 item waits for you", shadowOf(shown.get(0)).getContentText().toString());
    }

    @Test
    public void newTokenIsStoredAndSentToTheServer() throws Exception {
        // A token may come before any screen has run (a fresh process, nobody signed in yet)
        Robolectric.setupService(GcmServiceListener.class).onNewToken("token-1");
        assertEquals("token-1", session().getString("Device_FCM_Token", null));

        signIn("asha", "asha123");
        // Counted before the token change, so the await waits for a toast caused by this upload
        // rather than one left from sign-in.
        int toasts = ShadowToast.shownToastCount();
        Robolectric.setupService(GcmServiceListener.class).onNewToken("token-2");
        assertEquals("token-2", session().getString("Device_FCM_Token", null));
        await(() -> ShadowToast.shownToastCount() > toasts);
        // Sending the same token to the endpoint directly returns the server's reply text, which
        // must match the toast the app showed.
        assertEquals(ask("/infocare/ws2/update_device_token.php", "eid", "101", "device_token", "token-2").getString("message"),
                ShadowToast.getTextOfLatestToast());
    }
}
