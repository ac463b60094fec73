/*
 * Checks how GPSTracker picks a position from the location providers, its dialog that leads to the
 * location settings, and GetLocationAsync's reverse-geocoding callback. Provider states and
 * last-known fixes are set on Robolectric's shadow LocationManager. A new GPSTracker is built
 * after each change, and that instance is the one read. The geocoding test blocks on the
 * background task, then runs the main looper so the callback fires before the collected parts are
 * checked.
 */
package com.alvatia.infocare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.alvatia.infocare.Service.GPSTracker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocationTest extends AppTestBase {

    /**
     * Only the provider and the coordinates are set; the other fields keep Location's defaults.
     */
    private static Location at(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void currentLocationIsTheLastKnownOfGpsElseNetworkAndNoneWithoutProviders() {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // With only the network provider enabled and holding a fix, the tracker reports that fix:
        // 19.1136, 72.8697.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, 19.1136, 72.8697));
        GPSTracker gps = new GPSTracker(app);
        assertTrue(gps.canGetLocation());
        assertEquals(19.1136, gps.getLatitude(), 0);
        assertEquals(72.8697, gps.getLongitude(), 0);

        // Once GPS also has a last-known fix, its 18.5308, 73.8475 wins over the network's fix.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LocationManager.GPS_PROVIDER, 18.5308, 73.8475));
        gps = new GPSTracker(app);
        assertEquals(18.5308, gps.getLatitude(), 0);
        assertEquals(73.8475, gps.getLongitude(), 0);

        // With both providers off, canGetLocation is false and the latitude stays at 0.0.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        gps = new GPSTracker(app);
        assertFalse(gps.canGetLocation());
        assertEquals(0.0, gps.getLatitude(), 0);
    }

    @Test
    public void settingsAlertOpensTheLocationSettings() {
        // The tracker is built on a real activity so the settings intent it starts can be read
        // from that activity's shadow.
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        new GPSTracker(activity).showSettingsAlert();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.str_gps_settings_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog button delivers its click through a main-looper message, so the looper must
        // run before the started intent is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void reverseGeocodingHandsOnTheServersPartsInOrderAndNothingForAnUnknownPlace() throws Exception {
        List<String> parts = new ArrayList<>();
        // Adds the seven callback arguments in the order they arrive, so the list records both the
        // values and their order.
        GetLocationAsync.AsyncResponse collect = (address, subLocality, state, city, country, countryCode, postalCode) ->
                parts.addAll(Arrays.asList(address, subLocality, state, city, country, countryCode, postalCode));

        // get() waits for the background work, but the callback runs on the main looper, which the
        // next line runs.
        new GetLocationAsync(18.5308, 73.8475, app, collect).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Jangli Maharaj Road, Shivajinagar, Pune, Maharashtra 411005, India",
                "Shivajinagar", "Maharashtra", "Pune", "India", "IN", "411005"), parts);

        parts.clear();
        // At 0, 0 the list stays empty, which means the callback is never called, since any call
        // would add seven entries even if each is null.
        new GetLocationAsync(0, 0, app, collect).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, parts.size());
    }
}
