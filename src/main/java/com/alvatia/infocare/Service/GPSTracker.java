/*
 * Takes one reading when it is constructed. getLocation checks which of the GPS and network
 * providers are enabled, takes the GPS provider's last known fix and falls back to the network
 * provider's, then stores the coordinates. The getters return that snapshot; getLocation is
 * private and called only from the constructor, so nothing refreshes it. canGetLocation can be
 * true while the coordinates stay at their defaults, when no enabled provider has a cached fix.
 */
package com.alvatia.infocare.Service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import com.alvatia.infocare.R;

/**
 * The device's current location: the last known location of the GPS provider, else of the
 * network provider. Latitude and longitude are 0.0 when there is none.
 */
public class GPSTracker {

    private static final String TAG = GPSTracker.class.getSimpleName();

    private Context mContext;
    private boolean canGetLocation = false;
    private double latitude = 0.0;
    private double longitude = 0.0;

    public GPSTracker(Context context) {
        this.mContext = context;
        getLocation();
    }

    private void getLocation() {
        try {
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Set before any fix is read, so it reflects enabled providers even if reading the fix
            // fails below.
            canGetLocation = isGPSEnabled || isNetworkEnabled;

            Location location = null;
            if (isGPSEnabled) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (location == null && isNetworkEnabled) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        } catch (SecurityException e) {
            Log.e(TAG, e.toString());
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Asks the user to turn location on; Settings opens the location settings. */
    public void showSettingsAlert() {
        // The builder needs a context that can show a dialog, so this works only when the tracker
        // was built with an activity.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle(R.string.str_gps_settings_title);
        alertDialog.setMessage(R.string.str_gps_settings_message);
        alertDialog.setPositiveButton(R.string.str_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }
}
