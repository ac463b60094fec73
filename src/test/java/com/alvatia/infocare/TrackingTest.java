/*
 * Checks location tracking against the server. Positions fed to the shadow LocationManager must be
 * sent by TrackingService to the tracking server for the signed-in device. When offline or when a
 * send fails, they must wait in the local "position" table and leave later. When a position was
 * recorded under another device id, it must be deleted without being sent. Other tests cover
 * TrackingController's tracking window, its parsing of office hours and the boot receiver. Every
 * fix is stamped today at noon, so tracked() can find it by today's date and "12:00".
 */
package com.alvatia.infocare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.alvatia.infocare.data.ConstantData;
import com.alvatia.infocare.data.GPSLAB_SharedPreference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;

import stubs.InfoCareStub;

public class TrackingTest extends AppTestBase {
    /**
     * Epoch milliseconds of 12:00 today in the host's time zone, worked out once when the class
     * loads.
     */
    private static final long NOON = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    /**
     * Opened on first use by queued() and reused after that.
     */
    private DatabaseHelper queue;

    /** The host's GPS reports a position taken today at noon. */
    private void locate(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(NOON);
        // The shadow passes the fix to registered listeners, and running the main looper lets
        // their callbacks run.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The employee's position the tracking server holds for today, or null while it has none. */
    private static JSONObject tracked(String eid) {
        try {
            JSONObject answer = ask("/infocare/ws2/get_fromlocation.php", "eid", eid,
                    "date", LocalDate.now().toString(), "date_val", "12:00");
            // Status 1 carries a position; any other answer gives null, so await(() ->
            // tracked(...) != null) polls until the position arrives.
            return answer.getInt("status") == 1 ? answer : null;
        } catch (Exception e) {
            // Checked exceptions are rethrown unchecked because this is called inside await
            // lambdas.
            throw new AssertionError(e);
        }
    }

    private long queued() {
        if (queue == null) {
            queue = new DatabaseHelper(app);
        }
        // Counts the rows of "position", the queue of fixes that have not been sent yet.
        return DatabaseUtils.queryNumEntries(queue.getReadableDatabase(), "position");
    }

    @Test
    public void aPositionOfTheHostArrivesAtTheTrackingServerForTheSignedInDevice() throws Exception {
        signIn("meena", "meena123");
        Robolectric.setupService(TrackingService.class);

        locate(18.5913, 73.7389);

        // Employee 103 is the employee signed in here; the position must reach the server, and
        // after that the queue must be empty.
        await(() -> tracked("103") != null);
        assertEquals(18.5913, tracked("103").getDouble("fromlat"), 1e-9);
        assertEquals(73.7389, tracked("103").getDouble("fromlong"), 1e-9);
        await(() -> queued() == 0);
    }

    @Test
    public void aPositionAfterPunchInGoesOutWhenTrackingStartedBeforeIt() throws Exception {
        Intent main = signIn("asha", "asha123");
        Robolectric.setupService(TrackingService.class);

        // Punches in on the server directly, after the service has already started.
        ask("/infocare/ws2/punch_in_out.php", "eid", "101", "in_address", "Shivajinagar, Pune");
        // the Attendance screen refreshes the session: punched in, so the tracking window opens
        Robolectric.buildActivity(MainNavigationActivity.class, main).setup();
        await(() -> ConstantData.gps_sharedPreference.getInt("punch_inout_type") == 1);
        locate(18.5362, 73.8940);

        await(() -> tracked("101") != null);
        assertEquals(18.5362, tracked("101").getDouble("fromlat"), 1e-9);
    }

    @Test
    public void trackingWindowFollowsOfficeHoursOrAttendanceAndIsOpenWithoutASetting() {
        TrackingController controller = new TrackingController(app);
        GPSLAB_SharedPreference session = ConstantData.gps_sharedPreference;
        // Two hours ahead, on the hour, wrapping past midnight; at 22:30 it gives "0:00", so the
        // window from later to later never contains now.
        String later = (LocalTime.now().getHour() + 2) % 24 + ":00";

        session.putString("tracking_timing", "office_hour");
        session.putString("office_hour_start ", "0:00");
        // From 0:00 to 23:59 covers the whole day except its last minute.
        session.putString("office_hour_end", "23:59");
        assertTrue(controller.isTrackingAllowed());
        session.putString("office_hour_start ", later);
        session.putString("office_hour_end", later);
        assertFalse(controller.isTrackingAllowed());

        session.putString("tracking_timing", "attendance_timing");
        // With attendance timing, a punched-in state (1) allows tracking and a punched-out state
        // (0) does not.
        session.putInt("punch_inout_type", 1);
        assertTrue(controller.isTrackingAllowed());
        session.putInt("punch_inout_type", 0);
        assertFalse(controller.isTrackingAllowed());

        // An empty timing setting leaves tracking allowed.
        session.putString("tracking_timing", "");
        assertTrue(controller.isTrackingAllowed());
    }

    @Test
    public void officeHourIsTodayAtThatMinuteAndABadValueGivesZero() {
        TrackingController controller = new TrackingController(app);
        Calendar nineOFive = Calendar.getInstance();
        nineOFive.set(Calendar.HOUR_OF_DAY, 9);
        nineOFive.set(Calendar.MINUTE, 5);
        nineOFive.set(Calendar.SECOND, 0);
        nineOFive.set(Calendar.MILLISECOND, 0);

        // "9:05" becomes today at 09:05:00.000 in local time; null, text without a colon, and
        // "09:05:00" with 1 as the second argument each give 0.
        assertEquals(nineOFive.getTimeInMillis(), controller.getTime("9:05", 0));
        assertEquals(0, controller.getTime(null, 0));
        assertEquals(0, controller.getTime("0905", 0));
        assertEquals(0, controller.getTime("09:05:00", 1));
    }

    @Test
    public void offlineRowsStayQueuedAndGoOutWhenOnlineWhileAnotherDevicesRowsAreDeletedUnsent() throws Exception {
        signIn("meena", "meena123");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        String device = settings.getString("id", null);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored later, and going offline before the
        // service starts keeps every fix in the queue.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.setupService(TrackingService.class);

        // The first fix is taken under another device id and the second under this device's id, so
        // two rows are queued and nothing reaches the server.
        settings.edit().putString("id", "another-device").commit();
        locate(18.5308, 73.8475);
        settings.edit().putString("id", device).commit();
        locate(18.5913, 73.7389);
        await(() -> queued() == 2);
        assertNull(tracked("103"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The connectivity broadcast sends the queue out; only the second fix, 18.5913, reaches
        // the server, and the other device's row is deleted without being sent.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> queued() == 0);
        assertEquals(18.5913, tracked("103").getDouble("fromlat"), 1e-9);
    }

    @Test
    public void aFailedSendIsRetriedAfterTheRetryDelay() throws Exception {
        signIn("meena", "meena123");
        Robolectric.setupService(TrackingService.class);
        // The port is kept so the server can be restarted at the same address.
        int port = stub.port();
        stub.stop();

        locate(18.5913, 73.7389);
        // The controller logs "retry" under its tag once the send has failed.
        await(() -> ShadowLog.getLogsForTag("TrackingController").stream().anyMatch(log -> log.msg.equals("retry")));
        stub = InfoCareStub.start(port);
        // Employee 103 signs in again on the restarted server before the retry is due.
        ask("/infocare/ws2/login.php", "uname", "meena", "upass", "meena123", "imei", IMEI);
        // After 29 s nothing has been sent; one more second reaches 30 s, and the retry then
        // delivers the fix and empties the queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNull(tracked("103"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> tracked("103") != null);
        await(() -> queued() == 0);
    }

    @Test
    public void bootStartsTrackingOnlyWhenTrackingIsOn() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        // With status false the boot broadcast starts no service; with true it starts
        // TrackingService.
        settings.edit().putBoolean("status", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        settings.edit().putBoolean("status", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
