/*
 * Checks Address_Update_Service against the local test server. Positions posted through /tracking
 * are read back as unaddressed, and get_location fills in their addresses from the shadowed
 * Geocoder or, when that reports absent, from the reverse geocoder. Each of those tests polls the
 * server's unaddressed list until it shrinks. A third test drives connectivity and GPS provider
 * changes through broadcasts and reads the service's gps_internet_data table directly, to check
 * that rows leave it only once an upload is accepted. PlaceGeocoder.present is static state that
 * tests flip and the @After method restores, and each test starts the service itself.
 */
package com.alvatia.infocare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alvatia.infocare.database.GPS_DBAdapter;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The shadow replaces Geocoder for every test in this class, so each getFromLocation answer comes
 * from PlaceGeocoder.
 */
@Config(shadows = AddressUpdateServiceTest.PlaceGeocoder.class)
public class AddressUpdateServiceTest extends AppTestBase {
    /**
     * Kept so stopService can destroy whichever service the test started; it stays null when a
     * test never calls startService.
     */
    private ServiceController<Address_Update_Service> controller;
    /**
     * Opened lazily by logged on first use and reused by its later calls within the same test.
     */
    private GPS_DBAdapter log;

    /** The host's Geocoder, if the phone has one: every point but 0,0 (open sea) lies on Jangli Maharaj Road. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Static, so a change made by one test would carry into the next; stopService sets it back
         * to true.
         */
        static boolean present = true;

        @Implementation
        protected static boolean isPresent() {
            return present;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Exact zero comparison: only the position posted as lat "0", lon "0" gets here, and
            // its empty list is the case the service must leave unaddressed.
            if (latitude == 0 && longitude == 0) {
                return Collections.emptyList();
            }
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "Jangli Maharaj Road, Shivajinagar, Pune");
            address.setLocality("Pune");
            return Collections.singletonList(address);
        }
    }

    private Address_Update_Service startService() {
        // create() runs only onCreate and sends no start command, so the test calls get_location
        // by hand.
        controller = Robolectric.buildService(Address_Update_Service.class).create();
        return controller.get();
    }

    @After
    public void stopService() {
        // Reset before destroy so the next test sees a Geocoder even if this one made it absent.
        PlaceGeocoder.present = true;
        if (controller != null) {
            controller.destroy();
        }
    }

    /** The positions the server still lacks an address for. */
    private static JSONArray unaddressed() {
        // Plain GET on the server's address-update endpoint; the body is a JSON array with one
        // entry per position still lacking an address.
        try (InputStream in = new URL(server + "/addressupdatejson/index.php").openStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any network or parse failure fails the test outright instead of turning into a wrong
            // count.
            throw new AssertionError(e);
        }
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Receivers run on the main looper, so idling it lets the service handle this action
        // before the caller changes the next piece of state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> logged() {
        if (log == null) {
            log = new GPS_DBAdapter(app).open();
        }
        List<String> rows = new ArrayList<>();
        // Ordering by id returns rows in insertion order, so the list matches the order of
        // changes. Each row becomes "logtype onoff", for example "GPS Off".
        try (Cursor cursor = log.execQuery("SELECT logtype, onoff FROM gps_internet_data ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " " + cursor.getString(1));
            }
        }
        return rows;
    }

    @Test
    public void theServersUnaddressedPositionsGetTheGeocodersAddress() throws Exception {
        // Signs in over HTTP only to obtain the device's uniqueId, which /tracking takes as its
        // id.
        String device = ask("/infocare/ws2/login.php", "uname", "meena", "upass", "meena123", "imei", IMEI).getString("uniqueId");
        ask("/tracking", "id", device, "lat", "18.5308", "lon", "73.8475");
        ask("/tracking", "id", device, "lat", "18.5913", "lon", "73.7389");
        ask("/tracking", "id", device, "lat", "0", "lon", "0");
        // Three posted positions with none addressed fixes the starting count that the await below
        // measures against.
        assertEquals(3, unaddressed().length());
        Address_Update_Service service = startService();

        // The service instance itself is passed as the Context argument.
        service.get_location(service);

        // The point the Geocoder knows nothing of stays unaddressed; the others are not lost with it
        await(() -> unaddressed().length() == 1);
    }

    @Test
    public void withoutAGeocoderThePositionsGetTheReverseGeocodersAddress() throws Exception {
        // With isPresent false the service must skip the Geocoder, so both positions need the
        // reverse geocoder and the await expects zero left.
        PlaceGeocoder.present = false;
        String device = ask("/infocare/ws2/login.php", "uname", "meena", "upass", "meena123", "imei", IMEI).getString("uniqueId");
        ask("/tracking", "id", device, "lat", "18.5308", "lon", "73.8475");
        ask("/tracking", "id", device, "lat", "19.1136", "lon", "72.8697");
        Address_Update_Service service = startService();

        service.get_location(service);

        await(() -> unaddressed().length() == 0);
    }

    @Test
    public void internetAndGpsChangesAreLoggedAndTheLogLeavesOnlyWhenTheServerTakesIt() throws Exception {
        startService();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Saved before it is nulled so the same network can be restored later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // Each change is followed by its own broadcast, so the service sees Internet off, GPS off,
        // then Internet on, which is the row order logged() is compared with.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        broadcast(LocationManager.PROVIDERS_CHANGED_ACTION);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        // Not signed in: the server refuses the upload and the log stays.
        await(() -> ShadowLog.getLogsForTag("WebRequest Result: ").stream()
                .anyMatch(log -> log.msg.contains("Invalid employee id")));
        // The refused upload leaves all three rows in place, in broadcast order.
        assertEquals(List.of("Internet Off", "GPS Off", "Internet On"), logged());

        // After a real sign-in the server accepts the next upload.
        signIn("meena", "meena123");
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Turning GPS back on adds a row and starts an upload; the Internet is then dropped while
        // that upload is under way.
        broadcast(LocationManager.PROVIDERS_CHANGED_ACTION);
        // The Internet goes while that upload is on its way: only the rows it carried leave
        shadowOf(connectivity).setActiveNetworkInfo(null);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        // Only the "Internet Off" row, written after the upload began, may remain; the rows that
        // upload carried are removed.
        await(() -> logged().equals(List.of("Internet Off")));
    }
}
