/*
 * Sends one HTTP GET to GEOCODER_URL with the point as "latlng" and reads the whole body as JSON.
 * doInBackground packs the first result into a seven-slot String array, or returns null.
 * onPostExecute, on the main thread, unpacks the array into the delegate's seven arguments. The
 * delegate is never called when the result is null.
 */
package com.alvatia.infocare;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alvatia.infocare.HttpConnection.WebServicesURLs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reverse-geocodes a point over HTTP where the phone has no Geocoder. Calls onProcessFinished only
 * when the geocoder answers status "OK" with a result.
 */
public class GetLocationAsync extends AsyncTask<Void, Void, String[]> {

    private static final String TAG = GetLocationAsync.class.getSimpleName();

    public interface AsyncResponse {
        void onProcessFinished(String address, String subLocality, String state, String city, String country, String countryCode, String postalCode);
    }

    private double latitude;
    private double longitude;
    private AsyncResponse delegate;

    public GetLocationAsync(double latitude, double longitude, Context context, AsyncResponse delegate) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.delegate = delegate;
    }

    @Override
    protected String[] doInBackground(Void... params) {
        HttpURLConnection urlConnection = null;
        try {
            // For example, latitude 12.5 and longitude 77.25 give "?latlng=12.5,77.25".
            URL url = new URL(WebServicesURLs.GEOCODER_URL + "?latlng=" + latitude + "," + longitude);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");

            StringBuilder sb = new StringBuilder();
            // The body is read line by line and joined without line breaks, which JSON parsing
            // does not need.
            BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                sb.append(line);
            }
            r.close();

            JSONObject object = new JSONObject(sb.toString());
            JSONArray results = object.optJSONArray("results");
            // A status other than "OK", a missing "results", or an empty "results" all return
            // null, so no callback is made.
            if (!"OK".equals(object.optString("status")) || results == null || results.length() == 0) {
                return null;
            }
            JSONObject result = results.getJSONObject(0);
            // address, sub-locality, state, city, country, country code, postal code
            String[] address = new String[7];
            address[0] = result.optString("formatted_address");

            JSONArray components = result.optJSONArray("address_components");
            // A slot stays null when no component carries its type. When two components share a
            // type, the later one overwrites the earlier. Without "address_components" only slot 0
            // is filled.
            for (int i = 0; components != null && i < components.length(); i++) {
                JSONObject component = components.getJSONObject(i);
                JSONArray types = component.getJSONArray("types");
                for (int j = 0; j < types.length(); j++) {
                    String type = types.getString(j);
                    if (type.equals("sublocality")) {
                        address[1] = component.getString("long_name");
                    } else if (type.equals("administrative_area_level_1")) {
                        address[2] = component.getString("long_name");
                    } else if (type.equals("locality")) {
                        address[3] = component.getString("long_name");
                    } else if (type.equals("country")) {
                        // A "country" component fills two slots, its long name and its short name.
                        address[4] = component.getString("long_name");
                        address[5] = component.getString("short_name");
                    } else if (type.equals("postal_code")) {
                        address[6] = component.getString("long_name");
                    }
                }
            }
            return address;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        } finally {
            // Disconnects on every path, including after an exception.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] address) {
        if (address != null) {
            delegate.onProcessFinished(address[0], address[1], address[2], address[3], address[4], address[5], address[6]);
        }
    }
}
