/*
 * Runs the attendance home screen, where the user punches in and out and which starts background
 * location tracking. Creating the view sends a sign-in request through CallAPI, and clicking the
 * button sends a punch request with the current address. Both answers reach onRequestCompleted,
 * which stores them in GPSLAB_SharedPreference and then repaints through onStart or signs in
 * again. onStart looks up the location, turns it into an address and a city in the static
 * ConstantData fields, reloads the saved punch state into the button, and enables the button only
 * when the city rule allows it. ConstantData.gps_sharedPreference must be bound before any of
 * these run; onCreate binds it first.
 */
package com.alvatia.infocare.NavigationFragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.iid.FirebaseInstanceId;
import com.alvatia.infocare.Address_Update_Service;
import com.alvatia.infocare.AutostartReceiver;
import com.alvatia.infocare.GetLocationAsync;
import com.alvatia.infocare.HttpConnection.WebRequest;
import com.alvatia.infocare.HttpConnection.WebServicesURLs;
import com.alvatia.infocare.LoginActivity;
import com.alvatia.infocare.R;
import com.alvatia.infocare.Service.GPSTracker;
import com.alvatia.infocare.TrackingService;
import com.alvatia.infocare.data.ConstantData;
import com.alvatia.infocare.data.GPSLAB_SharedPreference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both requests report back to this fragment as the listener. onRequestCompleted tells a sign-in
 * answer from a punch answer only by whether it carries a "uniqueId" key.
 */
public class HomeFragment extends Fragment implements View.OnClickListener, WebRequest.WebRequestListener {

    private Button btn_punch_in_out;
    private TextView txt_outof_Loaction;
    private TextView txt_punch_in_out_time;
    private GPSTracker gps;
    private String punch_InTime;
    private String punchOutTime;
    /**
     * Copied from "punch_inout_type". Zero makes the next punch send "in_address"; any other value
     * makes it send "out_address".
     */
    private int inOut_Value;
    String currentDate;
    private SharedPreferences sharedPreferences;
    /**
     * Read from the stored "imei" value. A null or empty value sends the user to LoginActivity
     * through logout, either in onCreate (below M) or in CallAPI.
     */
    String str_IMEI = "", str_Model, str_Make;
    public static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 999;
    private static final int PERMISSIONS_REQUEST_LOCATION = 2;
    /**
     * Used as both the first trigger and the repeat period of the tracking alarm, in milliseconds.
     * With ELAPSED_REALTIME_WAKEUP the first trigger counts from boot, so 15000 is normally
     * already past and the first alarm is due at once.
     */
    private static final int ALARM_MANAGER_INTERVAL = 15000;
    /**
     * The location pair that onStart and locationPermission check together with hasPermissions.
     */
    private final String[] LOCATION_requiredPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;

    double latitude, longitude;
    private boolean requestingLocationUpdates = false;
    /**
     * address holds the last Geocoder line. add holds the last result written by the
     * GetLocationAsync callback.
     */
    String address = null, add = null;
    private String refreshedToken;

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be bound before the "imei" read below and before CallAPI reads the stored user name
        // and password.
        ConstantData.gps_sharedPreference = new GPSLAB_SharedPreference(getActivity());
        str_IMEI = ConstantData.gps_sharedPreference.getString("imei");
        str_Model = Build.MODEL;
        str_Make = Build.BRAND;

        // From M onward, a missing phone-state permission alone forces logout. Below M, an empty
        // stored IMEI does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermission(android.Manifest.permission.READ_PHONE_STATE)) {
                logout();
            }
        } else if (str_IMEI == null || TextUtils.isEmpty(str_IMEI)) {
            Toast.makeText(getActivity(), "you have to allow permission for Login!", Toast.LENGTH_SHORT).show();
            logout();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // The default preferences hold the "status" flag that saveSession sets to true and
        // startTrackingService clears.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        btn_punch_in_out = view.findViewById(R.id.btn_punch_in_out);
        txt_punch_in_out_time = view.findViewById(R.id.txt_punch_in_out_time);
        txt_outof_Loaction = view.findViewById(R.id.txt_outof_Loaction);

        btn_punch_in_out.setOnClickListener(this);
        alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // Alarm target for the repeating tracking alarm, built with request code 0 and no flags.
        alarmIntent = PendingIntent.getBroadcast(getActivity(), 0, new Intent(getActivity(), AutostartReceiver.class), 0);
        // If an earlier sign-in left "status" true, tracking restarts. If a location permission is
        // still missing, startTrackingService only requests it, and onRequestPermissionsResult
        // finishes the start.
        if (sharedPreferences.getBoolean("status", false))
            startTrackingService(true, false);

        // Signs in again each time the view is built. The answer later runs saveSession and
        // onStart through onRequestCompleted.
        CallAPI();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the "send_punch_out" broadcast is handled only
        // while the fragment is resumed.
        getActivity().registerReceiver(mChangeListener, new IntentFilter("send_punch_out"));
    }

    /**
     * Returns false in one case only: the IMEI is non-empty, the stored "city" setting equals
     * "city" ignoring case, and the stored attendance_city is non-empty and differs from
     * ConstantData.str_City. Example: attendance_city "X" with str_City "x" gives true, str_City
     * "Y" gives false, and attendance_city "" gives true. A null str_City also gives false when
     * attendance_city is non-empty.
     */
    private boolean isLocationFlag_ON() {
        if (str_IMEI != null && !str_IMEI.equalsIgnoreCase("")) {

            if (ConstantData.gps_sharedPreference.getString("city").equalsIgnoreCase("city")) {
                Log.e("ATTENDANCE_CITY", "" + ConstantData.gps_sharedPreference.getString("attendance_city"));
                if (ConstantData.gps_sharedPreference.getString("attendance_city").equalsIgnoreCase(ConstantData.str_City))
                    return true;
                else if (ConstantData.gps_sharedPreference.getString("attendance_city").equalsIgnoreCase(""))
                    return true;
                else
                    return false;
            } else
                return true;
        } else
            return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Exceptions are swallowed so that pausing without a registered receiver does not crash.
        try {
            if (mChangeListener != null)
                getActivity().unregisterReceiver(mChangeListener);
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the normal lifecycle, and is also called directly by mChangeListener and after a
     * sign-in answer to repaint from the stored state.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without both location permissions, a request is made and the location lookup is
            // skipped this time. A grant arrives at onRequestPermissionsResult, which starts
            // tracking and runs getLocation.
            if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) && !hasPermissions(getActivity(), LOCATION_requiredPermissions)) {
                locationPermission();
            } else {
                if (WebRequest.isConnectionAvailable(getActivity())) {
                    gps = new GPSTracker(getActivity());
                    if (gps.canGetLocation()) {
                        // A reading of exactly 0.0 for both coordinates counts as no fix.
                        // getAddress is skipped, so ConstantData.str_Address keeps its earlier
                        // value.
                        if (gps.getLatitude() != 0.0 && gps.getLongitude() != 0.0) {
                            getAddress(gps.getLatitude(), gps.getLongitude());
                        }
                    } else {
                        gps.showSettingsAlert();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.str_NoInternetAvailable), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            if (WebRequest.isConnectionAvailable(getActivity())) {
                gps = new GPSTracker(getActivity());
                if (gps.canGetLocation()) {
                    if (gps.getLatitude() != 0.0 && gps.getLongitude() != 0.0) {
                        getAddress(gps.getLatitude(), gps.getLongitude());
                    }
                } else {
                    gps.showSettingsAlert();
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.str_NoInternetAvailable), Toast.LENGTH_SHORT).show();
            }
        }

        // Re-bound because this method also runs outside the lifecycle, and the saved punch state
        // below must be read from the current activity's store.
        ConstantData.gps_sharedPreference = new GPSLAB_SharedPreference(getActivity());
        inOut_Value = ConstantData.gps_sharedPreference.getInt("punch_inout_type");
        punch_InTime = ConstantData.gps_sharedPreference.getString("punch_in");
        punchOutTime = ConstantData.gps_sharedPreference.getString("punch_out");
        currentDate = ConstantData.gps_sharedPreference.getString("punch_inout_date");

        // An empty punch-in time means the next action is Punch In. Otherwise the label reads
        // Punch Out, and the time line shows the punch-out time if one exists, else the punch-in
        // time. Example: date "d", punch in "09:00" and punch out "" give " d  -  09:00".
        if (punch_InTime.equalsIgnoreCase("")) {
            btn_punch_in_out.setText(getResources().getString(R.string.str_PunchIn));
        } else {
            btn_punch_in_out.setText(getResources().getString(R.string.str_PunchOut));
            if (TextUtils.isEmpty(punchOutTime)) {
                txt_punch_in_out_time.setText(" " + currentDate + "  -  " + punch_InTime);
            } else {
                txt_punch_in_out_time.setText(" " + currentDate + "  -  " + punchOutTime);
            }

        }

        // The city rule decides whether the button can be used. When it cannot, the button is
        // dimmed to half opacity and the out-of-location notice is shown.
        if (isLocationFlag_ON()) {
            txt_outof_Loaction.setVisibility(View.GONE);
            btn_punch_in_out.setAlpha(1.0f);
            btn_punch_in_out.setEnabled(true);
        } else {
            txt_outof_Loaction.setVisibility(View.VISIBLE);
            btn_punch_in_out.setAlpha(0.5f);
            btn_punch_in_out.setEnabled(false);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_punch_in_out:
                // Only a placeholder. It is read again after getAddress, and with a zero fix
                // nothing is sent at all.
                String str_Address = ConstantData.str_Address;
                if (WebRequest.isConnectionAvailable(getActivity())) {
                    gps = new GPSTracker(getActivity());
                    if (gps.canGetLocation()) {
                        if (gps.getLatitude() != 0.0 && gps.getLongitude() != 0.0) {
                            // With a Geocoder, getAddress finishes before returning, so the next
                            // read sees this fix's address. A geocoding failure leaves the address
                            // empty, because getAddress clears it first. Without a Geocoder, the
                            // value comes from whatever GetLocationAsync last produced.
                            getAddress(gps.getLatitude(), gps.getLongitude());
                            str_Address = ConstantData.str_Address;
                            // An empty address opens the location settings prompt instead of
                            // sending the punch.
                            if (!TextUtils.isEmpty(str_Address) && str_Address != null && !str_Address.equalsIgnoreCase("")) {

                                String gpsId = "" + ConstantData.gps_sharedPreference.getString("gpsid");
                                String centerCode = "" + ConstantData.gps_sharedPreference.getString("center_code_sharedPreference");

                                if (WebRequest.isConnectionAvailable(getActivity())) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("eid", "" + gpsId);
                                    bundle.putString("center_code", "" + centerCode);
                                    bundle.putString("devicetoken", "" + ConstantData.gps_sharedPreference.getString("Device_FCM_Token"));
                                    Log.e("punch_in_out_Address", "" + ConstantData.str_Address);

                                    // Sends the address under "in_address" or "out_address",
                                    // depending on the stored punch type loaded in onStart.
                                    if (inOut_Value == 0) {
                                        bundle.putString("in_address", "" + str_Address);
                                    } else {
                                        bundle.putString("out_address", "" + str_Address);
                                    }
                                    // The answer has no "uniqueId", so onRequestCompleted handles
                                    // it as a punch answer.
                                    new WebRequest(getActivity(), HomeFragment.this, "POST", WebServicesURLs.URL_PUNCH_INOUT, bundle, true).execute();
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.str_NoInternetAvailable), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                gps.showSettingsAlert();
                            }
                        }

                    } else {
                        gps.showSettingsAlert();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.str_NoInternetAvailable), Toast.LENGTH_SHORT).show();
                }

                break;
        }

    }

    /**
     * Refreshes the screen when a "send_punch_out" broadcast arrives, by rerunning onStart. Any
     * exception from that call is swallowed.
     */
    BroadcastReceiver mChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case "send_punch_out":
                    try {
                        onStart();
                    } catch (Exception e) {
                    }
                    break;
            }

        }
    };


    /**
     * Stores the coordinates and resolves them into an address. The address is kept in
     * this.address and ConstantData.str_Address, and the city in ConstantData.str_City.
     */
    private void getAddress(double latitude, double longitude) {
        try {
            this.latitude = latitude;
            this.longitude = longitude;
            String city, state, country, pincode;
            if (Geocoder.isPresent()) {
                Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());

                // Cleared before the lookup, so a failed lookup leaves an empty address rather
                // than the previous one.
                ConstantData.str_Address = "";
                // Asks for at most one result and uses the first. An empty list throws
                // IndexOutOfBoundsException, which is caught below after only logging.
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                address = addresses.get(0).getAddressLine(0);
                city = addresses.get(0).getLocality();
                state = addresses.get(0).getAdminArea();
                country = addresses.get(0).getCountryName();
                pincode = addresses.get(0).getPostalCode();

                // Only this branch sets the city directly. Without a Geocoder, the city comes
                // later from the GetLocationAsync callback.
                ConstantData.str_City = city;
            } else {
                address = getGeocoderWithoutAddress(latitude, longitude);
                city = null;
                state = null;
                country = null;
                pincode = null;
            }

            // Turns a null line into "" so ConstantData.str_Address is never null on this path.
            if (address == null)
                address = "";
            ConstantData.str_Address = address;
            Log.e("Geocoder", address + "," + city + "," + state + "," + country + "," + pincode);
        } catch (IOException e) {
            Log.e("Geocoder", "" + e.toString());
        } catch (Exception e) {
            Log.e("Geocoder Exception", "" + e.toString());
        }
    }

    /**
     * Returns whatever add holds when execute() returns. If the callback has not run by then, that
     * value is from an earlier lookup, or null if none has finished. The callback overwrites add,
     * ConstantData.str_City and ConstantData.str_Address whenever it completes.
     */
    public String getGeocoderWithoutAddress(double lat, double lng) {
        new GetLocationAsync(lat, lng, getActivity(), new GetLocationAsync.AsyncResponse() {
            @Override
            public void onProcessFinished(String localAdd, String subLocality, String state, String city, String country, String countryCode, String postalCode) {
                ConstantData.str_City = city;
                add = localAdd;
                ConstantData.str_Address = localAdd;
            }
        }).execute();
        return add;
    }

    /**
     * Failures of both the sign-in and the punch request end here and are not shown to the user.
     */
    @Override
    public void onRequestError(String error) {

    }

    @Override
    public void onRequestCompleted(String result) {
        if (result != null) {
            try {
                Log.e("result", "" + result.toString());
                JSONObject object = new JSONObject(result);

                // A status of 0 shows the server message as a toast, except for the message that
                // begins "Please contact your admin", which is suppressed.
                if (object.getInt("status") == 0) {

                    if (!object.getString("message").equalsIgnoreCase("Please contact your admin as you are login in a new phone")) {
                        Toast.makeText(getActivity(), object.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    ConstantData.gps_sharedPreference = new GPSLAB_SharedPreference(getActivity());
                    // A "uniqueId" marks a sign-in answer. It is saved as the session, and onStart
                    // then repaints the button and time from the new values.
                    if (object.has("uniqueId")) {
                        saveSession(getActivity(), object);
                        onStart();
                    } else {
                        Toast.makeText(getActivity(), object.getString("message"), Toast.LENGTH_SHORT).show();
                        // A punch answer stores the new date and times, then signs in again. That
                        // later answer rewrites "punch_inout_type" through saveSession, and its
                        // onStart reloads inOut_Value.
                        ConstantData.gps_sharedPreference.putString("punch_inout_date", "" + object.getString("date"));
                        ConstantData.gps_sharedPreference.putString("punch_in", object.getString("punchin"));
                        ConstantData.gps_sharedPreference.putString("punch_out", object.getString("punchout"));
                        CallAPI();
                        inOut_Value = ConstantData.gps_sharedPreference.getInt("punch_inout_type");
                    }
                }
            } catch (Exception e) {
                // Any JSON error is only logged. Preference writes made before the error stay in
                // place.
                Log.e("Punch InOut error", "" + e.toString());
            }
        }
    }

    /**
     * Stores the session of a successful sign-in answer (login.php); LoginActivity and CallAPI's answer share it.
     */
    public static void saveSession(Context context, JSONObject object) throws JSONException {
        // ConstantData.gps_sharedPreference must already be bound. Each getString here throws
        // JSONException when its key is missing, which leaves earlier writes in place and skips
        // the later ones.
        ConstantData.gps_sharedPreference.putString("gpsid", "" + object.getString("eid"));
        ConstantData.gps_sharedPreference.putString("center_code_sharedPreference", "" + object.getString("center_code"));
        ConstantData.gps_sharedPreference.putInt("punch_inout_type", object.getInt("punchtype"));
        ConstantData.gps_sharedPreference.putString("punch_inout_date", "" + object.getString("date"));
        ConstantData.gps_sharedPreference.putString("punch_in", object.getString("punchin"));
        ConstantData.gps_sharedPreference.putString("punch_out", object.getString("punchout"));
        ConstantData.gps_sharedPreference.putString("uniqueId", "" + object.getString("uniqueId"));

        // Writes "status" true, which makes onCreateView restart tracking the next time the view
        // is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("id", object.getString("uniqueId")).apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("status", true).apply();
        ConstantData.gps_sharedPreference.putBoolean("logout", false);

        // isNull is true for a missing key or a JSON null, and both store "". isLocationFlag_ON
        // compares the stored "city" value with the word "city".
        if (!object.isNull("attendance_settings")) {
            JSONObject jsonObject1 = object.getJSONObject("attendance_settings");
            ConstantData.gps_sharedPreference.putString("city", "" + jsonObject1.getString("setting"));
        } else
            ConstantData.gps_sharedPreference.putString("city", "");

        // An empty attendance_city makes isLocationFlag_ON return true, whatever the current city.
        if (!object.isNull("attendance_city")) {
            ConstantData.gps_sharedPreference.putString("attendance_city", "" + object.getString("attendance_city"));
        } else
            ConstantData.gps_sharedPreference.putString("attendance_city", "");

        if (!object.isNull("timing")) {
            JSONObject jsonObject2 = object.getJSONObject("timing");
            ConstantData.gps_sharedPreference.putString("tracking_timing", "" + jsonObject2.getString("tracking_timing"));

            // Office hours are kept only when tracking_timing equals "office_hour" ignoring case.
            // Otherwise both bounds are stored as "". The start key includes a trailing space, and
            // readers must use the same key.
            if (jsonObject2.getString("tracking_timing").equalsIgnoreCase("office_hour")) {
                ConstantData.gps_sharedPreference.putString("office_hour_end", "" + jsonObject2.getString("office_hour_end"));
                ConstantData.gps_sharedPreference.putString("office_hour_start ", "" + jsonObject2.getString("office_hour_start"));
            } else {
                ConstantData.gps_sharedPreference.putString("office_hour_end", "");
                ConstantData.gps_sharedPreference.putString("office_hour_start ", "");
            }
        } else {
            ConstantData.gps_sharedPreference.putString("tracking_timing", "");
            ConstantData.gps_sharedPreference.putString("office_hour_end", "");
            ConstantData.gps_sharedPreference.putString("office_hour_start ", "");
        }
    }

    /**
     * With isFromActivity true, the passed value is ignored. If any location permission is
     * missing, it is requested and the method returns without starting anything. If none is
     * missing, tracking starts. With isFromActivity false, value decides alone.
     */
    private void startTrackingService(boolean isFromActivity, boolean value) {
        if (isFromActivity) {
            HashSet<String> permissions = new HashSet<>();
            if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (!permissions.isEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    requestPermissions(permissions.toArray(new String[permissions.size()]), HomeFragment.PERMISSIONS_REQUEST_LOCATION);
                return;
            } else
                value = true;
        }
        if (value) {
            // Starts TrackingService as a foreground service and sets the repeating wakeup alarm
            // that broadcasts to AutostartReceiver.
            ContextCompat.startForegroundService(getActivity(), new Intent(getActivity(), TrackingService.class));
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    ALARM_MANAGER_INTERVAL,
                    ALARM_MANAGER_INTERVAL, alarmIntent);
        } else
            sharedPreferences.edit().putBoolean("status", false).apply();
    }

    private boolean hasPermission(String permission) {
        // Runtime permissions exist only from M, so at LOLLIPOP_MR1 and below every permission
        // counts as held.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
            return true;
        return ActivityCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A null context, a null array or an empty array each return true. Otherwise the result is
     * false as soon as one permission is not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Requests whichever location permissions are missing with PERMISSIONS_REQUEST_LOCATION. Both
     * request calls send the same list with the same code, so the grant handling in
     * onRequestPermissionsResult is identical either way.
     */
    private void locationPermission() {

        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) && !hasPermissions(getActivity(), LOCATION_requiredPermissions)) {
            List<String> permissionsNeeded = new ArrayList<String>();

            final List<String> permissionsList = new ArrayList<String>();
            if (!addPermission(permissionsList, android.Manifest.permission.ACCESS_FINE_LOCATION, getActivity()))
                permissionsNeeded.add("ACCESS_FINE_LOCATION");
            if (!addPermission(permissionsList, Manifest.permission.ACCESS_COARSE_LOCATION, getActivity()))
                permissionsNeeded.add("ACCESS_COARSE_LOCATION");
            if (permissionsList.size() > 0) {
                if (permissionsNeeded.size() > 0) {
                    // Need Rationale
                    requestPermissions(
                            permissionsList.toArray(new String[permissionsList.size()]),
                            PERMISSIONS_REQUEST_LOCATION);
                    return;
                }
                requestPermissions(
                        permissionsList.toArray(new String[permissionsList.size()]),
                        PERMISSIONS_REQUEST_LOCATION);
                return;
            }
        } else {
            // Reached only when both location permissions are already held.
            requestingLocationUpdates = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_LOCATION:

                // An empty result array, which comes from a cancelled request, does nothing.
                if (grantResults.length > 0) {
                    // Initialize the permissions HashMap
                    Map<String, Integer> perms = new HashMap<>();
                    // Both permissions start as granted, so one that was not in this request
                    // counts as held. Example: if only fine location was asked for and granted,
                    // coarse stays granted in the map and tracking proceeds.
                    perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
                    perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                    for (int i = 0; i < permissions.length; i++) {
                        // Save permission name and its grant result in the
                        // permission HashMap
                        perms.put(permissions[i], grantResults[i]);
                    }
                    if (perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        boolean noPermissionDenied = true;
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                noPermissionDenied = false;
                                break;
                            }
                        }
                        // Every result must be granted to start TrackingService and the alarm.
                        // Otherwise "status" is cleared. This also runs for grants asked for by
                        // onStart, so those start tracking too.
                        startTrackingService(false, noPermissionDenied);
                        if (noPermissionDenied) {
                            getLocation();
                        }
                    } else
                        Log.e("PermissionsResult", " Permission Denied ");
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Repeats onStart's lookup after permissions are granted: it needs a connection and a non-zero
     * fix, and otherwise shows the settings prompt or a no-internet toast.
     */
    private void getLocation() {
        if (WebRequest.isConnectionAvailable(getActivity())) {
            gps = new GPSTracker(getActivity());
            if (gps.canGetLocation()) {
                if (gps.getLatitude() != 0.0 && gps.getLongitude() != 0.0) {
                    getAddress(gps.getLatitude(), gps.getLongitude());
                }
            } else {
                gps.showSettingsAlert();
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.str_NoInternetAvailable), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a sign-in request built from the stored IMEI, user name and password, plus device
     * make, model, push token and app version. The answer reaches onRequestCompleted, where its
     * "uniqueId" routes it to saveSession.
     */
    public void CallAPI() {
        if (WebRequest.isConnectionAvailable(getActivity())) {
            // The push token can be null. Through the string concatenation below, it is then sent
            // as the text "null".
            refreshedToken = FirebaseInstanceId.getInstance().getToken();
            Log.e("refreshedToken", "" + refreshedToken);

            String str_current_version = ConstantData.getCurrentVersion(getActivity());
            Log.e("str_current_version", "" + str_current_version);

            if (str_IMEI != null && !TextUtils.isEmpty(str_IMEI)) {
                Log.e("str_IMEI ", "" + str_IMEI);
                str_Model = Build.MODEL;
                str_Make = Build.BRAND;
                Bundle bundle = new Bundle();
                bundle.putString("imei", "" + str_IMEI);
                bundle.putString("model", "" + str_Model);
                bundle.putString("make", "" + str_Make);
                bundle.putString("uname", "" + ConstantData.gps_sharedPreference.getString("uname_store"));
                bundle.putString("upass", "" + ConstantData.gps_sharedPreference.getString("upass_store"));

                bundle.putString("device_token", "" + refreshedToken);
                bundle.putString("device_type", "Android");
                bundle.putString("app_version", "" + str_current_version);
                new WebRequest(getActivity(), HomeFragment.this, "POST", WebServicesURLs.URL_LOGIN, bundle, false).execute();
            } else {
                Toast.makeText(getActivity(), "you have to allow permission for Login!", Toast.LENGTH_SHORT).show();
                logout();
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.str_NoInternetAvailable), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets the stored "logout" flag, stops Address_Update_Service (a failure there is only
     * logged), then opens LoginActivity and finishes the host activity.
     */
    private void logout() {
        ConstantData.gps_sharedPreference.putBoolean("logout", true);
        try {
            Intent serviceIntent = new Intent(getActivity(), Address_Update_Service.class);
            getActivity().stopService(serviceIntent);
        } catch (Exception e) {
            Log.e("Address_Update_Service", e.toString());
        }

        startActivity(new Intent(getActivity(), LoginActivity.class));
        getActivity().finish();
    }

    /**
     * Adds the permission to the list when it is not granted. Returns false only when it is not
     * granted and no rationale should be shown; a granted permission, or one that needs a
     * rationale, returns true. The activity is used only for the grant check, and the rationale
     * check goes through this fragment.
     */
    public boolean addPermission(List<String> permissionsList, String permission, Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!shouldShowRequestPermissionRationale(permission))
                return false;
        }
        return true;
    }

}
