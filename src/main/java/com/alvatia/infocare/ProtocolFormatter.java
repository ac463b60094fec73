package com.alvatia.infocare;

import android.net.Uri;

/**
 * Builds the tracking server's request for one position: the server URL with id, timestamp
 * (seconds), lat and lon as query parameters.
 */
public class ProtocolFormatter {

    public static String formatRequest(String url, Position position) {
        Uri.Builder builder = Uri.parse(url).buildUpon()
                .appendQueryParameter("id", position.getDeviceId())
                .appendQueryParameter("timestamp", String.valueOf(position.getTime().getTime() / 1000))
                .appendQueryParameter("lat", String.valueOf(position.getLatitude()))
                .appendQueryParameter("lon", String.valueOf(position.getLongitude()));
        return builder.build().toString();
    }
}
