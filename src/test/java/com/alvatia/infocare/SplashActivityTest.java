/*
 * Launches Splash_Activity under different stored sessions and checks where it sends the user.
 * With no session it goes to sign-in, a stored session goes to the main screen, a set logout flag
 * goes back to sign-in, and a session with only the employee id fetches the device's unique id
 * first. Two more tests cover a refused fetch, which shows the server's message, and the offline
 * case, which shows the no-internet text. Each launch waits for the splash screen's delayed start
 * and returns the intent it produced.
 */
package com.alvatia.infocare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SplashActivityTest extends AppTestBase {

    /** Launches the splash screen as the launcher would, waits out its 2 s timer and returns what it started. */
    private Intent launch(Intent intent) throws InterruptedException {
        Activity splash = Robolectric.buildActivity(Splash_Activity.class, intent).setup().get();
        // peek leaves the intent in place, so the next line still gets it.
        await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    private Intent launch() throws InterruptedException {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private SharedPreferences session() {
        return app.getSharedPreferences("GPSLAB_SharedPreference", Context.MODE_PRIVATE);
    }

    @Test
    public void routesByTheStoredSession() throws Exception {
        // An empty session sends the user to sign-in.
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());

        // signed in, and opened from a push message's data in the system tray
        session().edit().putString("gpsid", "101").putString("uniqueId", "100001").commit();
        // An "extra" holding a JSON object with a "notification" key marks a launch from the tray,
        // which sets the flag MainNavigationActivityTest uses to open the pending inventory.
        Intent fromTray = new Intent(Intent.ACTION_MAIN).putExtra("extra", "{\"notification\":{}}");
        assertEquals(MainNavigationActivity.class.getName(), launch(fromTray).getComponent().getClassName());
        assertTrue(session().getBoolean("GPS_sharedPreference_ISFROM_NOTIFICATION", false));

        // The logout flag wins over the stored ids and sends the user back to sign-in.
        session().edit().putBoolean("logout", true).commit();
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());

        // A stored employee id without the device's unique id: the splash screen fetches it first.
        String uniqueId = ask("/infocare/ws2/login.php", "uname", "asha", "upass", "asha123", "imei", IMEI)
                .getString("uniqueId");
        // clear() also removes logout and uniqueId, leaving only gpsid, so the splash screen must
        // fetch the unique id itself.
        session().edit().clear().putString("gpsid", "101").commit();
        assertEquals(MainNavigationActivity.class.getName(), launch().getComponent().getClassName());
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        // The fetched id lands under "id" in the default preferences, and tracking is switched on.
        assertEquals(uniqueId, settings.getString("id", null));
        assertTrue(settings.getBoolean("status", false));
    }

    @Test
    public void refusedUniqueIdShowsTheServersMessage() throws Exception {
        // For employee 102 the unique-id request is refused; the expected toast is whatever
        // message the server returns for it.
        session().edit().clear().putString("gpsid", "102").commit();
        Activity splash = Robolectric.buildActivity(Splash_Activity.class).setup().get();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(ask("/infocare/ws2/get_uniqueid.php", "eid", "102").getString("message"),
                ShadowToast.getTextOfLatestToast());
        // After a refusal the splash screen stays where it is.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void offlineWithoutTheUniqueIdSaysSo() throws Exception {
        session().edit().clear().putString("gpsid", "101").commit();
        // A null active network makes the device look offline to the app.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(Splash_Activity.class).setup();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.str_NoInternetAvailable), ShadowToast.getTextOfLatestToast());
    }
}
