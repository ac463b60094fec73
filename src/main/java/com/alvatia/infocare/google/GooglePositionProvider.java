// Google Play services cannot run under this host, so positions come from the platform LocationManager.
package com.alvatia.infocare.google;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.alvatia.infocare.Position;
import com.alvatia.infocare.PositionProvider;

/**
 * Listens to the GPS and network providers on the main looper and hands each location on as a
 * Position carrying the device id of the default preference "id".
 */
public class GooglePositionProvider extends PositionProvider implements LocationListener {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private LocationManager locationManager;

    public GooglePositionProvider(Context context, PositionListener listener) {
        super(context, listener);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void startUpdates() {
        for (String provider : PROVIDERS) {
            try {
                locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
            } catch (RuntimeException e) {
                listener.onPositionError(e);
            }
        }
    }

    @Override
    public void stopUpdates() {
        try {
            locationManager.removeUpdates(this);
        } catch (RuntimeException e) {
            listener.onPositionError(e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        String deviceId = PreferenceManager.getDefaultSharedPreferences(context).getString("id", null);
        listener.onPositionUpdate(new Position(deviceId, location));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
