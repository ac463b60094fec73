/*
 * Exercises the home screen of MainNavigationActivity after a real sign-in: punching in and out,
 * where a punch's address comes from, hearing a punch-out broadcast, the attendance city rule and
 * a refused punch. standIn sets the GPS provider, a last known position and the HostGeocoder
 * answer the screen reads. Tests then compare the button and time text with what the server
 * reports through its login endpoint or keeps in its attendance list. HostGeocoder keeps its
 * answer and present flag in static fields so every Geocoder the app creates shares them, and each
 * test sets both through standIn before opening the screen.
 */
package com.alvatia.infocare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvatia.infocare.data.ConstantData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Every Geocoder the app creates in this class's tests is backed by HostGeocoder.
 */
@Config(shadows = HomeFragmentTest.HostGeocoder.class)
public class HomeFragmentTest extends AppTestBase {

    /** The phone's Geocoder (host's part): Robolectric's own keeps answers per instance, the app makes a new one each time. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * Static and returned by reference, so editing an Address in this list changes what the
         * next lookup returns.
         */
        static List<Address> answer;
        /**
         * Not reset between tests; each test sets it through standIn and may then turn it off.
         */
        static boolean present;

        @Implementation
        protected static boolean isPresent() {
            return present;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return answer;
        }
    }

    /** The host's part: the phone stands at Shivajinagar, Pune, and its Geocoder names the given city. */
    private void standIn(String city) {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The screen reads the last known GPS position, so the provider is enabled and a fixed
        // point is set before any screen opens.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(18.5308);
        here.setLongitude(73.8475);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "Jangli Maharaj Road, Shivajinagar, " + city);
        address.setLocality(city);
        // A one-address answer whose locality is the given city; the city-rule test passes
        // "Mumbai" to place the phone outside the attendance city.
        HostGeocoder.answer = Collections.singletonList(address);
        HostGeocoder.present = true;
    }

    private ActivityController<MainNavigationActivity> openHome(String user, String password) throws Exception {
        // signIn returns the Intent that LoginActivity started, so the home screen gets the same
        // extras a real sign-in passes.
        return Robolectric.buildActivity(MainNavigationActivity.class, signIn(user, password)).setup();
    }

    private static JSONObject attendanceOfAsha() throws Exception {
        // Signing in again as the same account returns its attendance state: punchtype and the
        // punch times.
        return ask("/infocare/ws2/login.php", "uname", "asha", "upass", "asha123", "imei", IMEI);
    }

    @Test
    public void punchInAndOutWithTheAddressAndTrackingStarted() throws Exception {
        standIn("Pune");
        MainNavigationActivity main = openHome("asha", "asha123").get();
        Button button = main.findViewById(R.id.btn_punch_in_out);
        TextView time = main.findViewById(R.id.txt_punch_in_out_time);
        // With tracking on, opening home must start TrackingService; startedServices drains the
        // record of started services.
        assertTrue(startedServices().contains(TrackingService.class.getName()));
        assertEquals(main.getString(R.string.str_PunchIn), button.getText().toString());
        assertTrue(button.isEnabled());

        // She has walked on since the screen opened: the punch carries where she stands now
        HostGeocoder.answer.get(0).setAddressLine(0, "Ganeshkhind Road, Shivajinagar, Pune");
        button.performClick();
        // Punch-in has succeeded once the button reads punch out; the server must then report
        // punchtype 1, and the shown time must end with its punch-in time.
        await(() -> main.getString(R.string.str_PunchOut).equals(button.getText().toString()));
        JSONObject attendance = attendanceOfAsha();
        assertEquals(1, attendance.getInt("punchtype"));
        assertTrue(time.getText().toString().endsWith(attendance.getString("punchin")));
        assertEquals("Ganeshkhind Road, Shivajinagar, Pune", stored("attendance").get(0).get("in_address"));

        button.performClick();
        // Punch-out is awaited through the stored punch_out value, which must equal the server's
        // punchout with punchtype back to 0.
        await(() -> !ConstantData.gps_sharedPreference.getString("punch_out").isEmpty());
        attendance = attendanceOfAsha();
        assertEquals(0, attendance.getInt("punchtype"));
        assertEquals(attendance.getString("punchout"), ConstantData.gps_sharedPreference.getString("punch_out"));
    }

    @Test
    public void withoutAGeocoderTheAddressComesFromTheReverseGeocoderAndThePunchCarriesIt() throws Exception {
        standIn("Pune");
        // With no Geocoder the screen must take the reverse geocoder's full address into
        // str_Address, and the punch must carry that same string.
        HostGeocoder.present = false;
        MainNavigationActivity main = openHome("meena", "meena123").get();
        String address = "Jangli Maharaj Road, Shivajinagar, Pune, Maharashtra 411005, India";
        await(() -> address.equals(ConstantData.str_Address));

        main.findViewById(R.id.btn_punch_in_out).performClick();
        await(() -> main.getString(R.string.str_PunchOut).equals(((Button) main.findViewById(R.id.btn_punch_in_out)).getText().toString()));
        assertEquals(address, stored("attendance").get(0).get("in_address"));
    }

    @Test
    public void aPausedAndResumedScreenStillHearsOfAPunchOut() throws Exception {
        standIn("Pune");
        ActivityController<MainNavigationActivity> home = openHome("asha", "asha123");
        // Waits for the screen's own session refresh so its reply cannot land after the broadcast
        // and overwrite the time being checked.
        await(() -> !ShadowLog.getLogsForTag("result").isEmpty()); // the screen's own session refresh is in
        // After a pause and resume the screen must still react to send_punch_out by showing the
        // punch_out time written just before.
        home.pause().resume();
        app.getSharedPreferences("GPSLAB_SharedPreference", Context.MODE_PRIVATE).edit()
                .putString("punch_in", "09:00:00").putString("punch_out", "23:59:00").commit();
        app.sendBroadcast(new Intent("send_punch_out"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) home.get().findViewById(R.id.txt_punch_in_out_time)).getText().toString().endsWith("23:59:00"));
    }

    @Test
    public void cityRuleGreysTheButtonOnlyOutsideTheAttendanceCity() throws Exception {
        standIn("Mumbai");
        ActivityController<MainNavigationActivity> asha = openHome("asha", "asha123");
        Button button = asha.get().findViewById(R.id.btn_punch_in_out);
        // Standing in a city other than this account's attendance city must grey the button and
        // show the out-of-location notice.
        assertFalse(button.isEnabled());
        assertEquals(View.VISIBLE, asha.get().findViewById(R.id.txt_outof_Loaction).getVisibility());
        asha.pause().stop().destroy();

        // meena has no city rule; with tracking switched off the screen starts no tracking either
        startedServices();
        Intent next = signIn("meena", "meena123");
        // Written after sign-in but before the screen is built, so the screen starts with tracking
        // switched off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("status", false).commit();
        MainNavigationActivity meena = Robolectric.buildActivity(MainNavigationActivity.class, next).setup().get();
        assertTrue(meena.findViewById(R.id.btn_punch_in_out).isEnabled());
        assertEquals(View.GONE, meena.findViewById(R.id.txt_outof_Loaction).getVisibility());
        assertFalse(startedServices().contains(TrackingService.class.getName()));
    }

    @Test
    public void refusedPunchShowsTheServersMessage() throws Exception {
        // Two full punches go straight to the server first; a third, also direct, returns the
        // refusal text that the app's toast must match.
        for (int i = 0; i < 2; i++) {
            ask("/infocare/ws2/punch_in_out.php", "eid", "101", "in_address", "x", "out_address", "x");
        }
        String refused = ask("/infocare/ws2/punch_in_out.php", "eid", "101").getString("message");
        standIn("Pune");
        MainNavigationActivity main = openHome("asha", "asha123").get();
        int shown = ShadowToast.shownToastCount();
        main.findViewById(R.id.btn_punch_in_out).performClick();
        await(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
    }
}
