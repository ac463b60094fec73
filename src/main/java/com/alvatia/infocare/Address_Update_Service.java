/*
 * Runs as a started background service that, after a 5 second delay and then every 30 seconds,
 * fetches coordinate records from the web service, turns each into a street address with the
 * Geocoder (or a GetLocationAsync fallback) and posts the results back, but only while
 * isTrackingAllowed permits. The same timer tick sends an automatic punch-out during the last
 * minute before midnight if the stored punch state still says punched in. A broadcast receiver
 * records each change of network and GPS state as a row in the local gps_internet_data table and,
 * when online, uploads the whole table, deleting the uploaded rows once the server answers with a
 * nonzero status. Every request reports to onRequestCompleted or onRequestError, which tell
 * replies apart by their JSON shape and by the shared ws_call field. State is shared through the
 * static ConstantData.gps_sharedPreference and ConstantData.dbAdapter.
 */
package com.alvatia.infocare;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.alvatia.infocare.HttpConnection.WebRequest;
import com.alvatia.infocare.HttpConnection.WebServicesURLs;
import com.alvatia.infocare.data.AddressData;
import com.alvatia.infocare.data.ConstantData;
import com.alvatia.infocare.data.GPSLAB_SharedPreference;
import com.alvatia.infocare.database.GPS_DBAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Each WebRequest created in this class passes this instance as its listener, so every reply,
 * whichever request sent it, arrives at onRequestCompleted or onRequestError here.
 */
public class Address_Update_Service extends Service implements WebRequest.WebRequestListener {
    public static String state;
    JSONArray jsonArray_location;
    InternetConnectionBroadcast mReceiver;
    private String TAG = Address_Update_Service.class.getSimpleName();
    private Timer timer;
    private TimerTask timerTask;
    private Intent notificationIntent;
    private int inOut_Value;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private Notification myNotication;
    private String punch_Date;
    private String punchOutTime;
    private String punch_InTime;
    private boolean isTomorrow;
    private int notifyID;


    /**
     * Filled together by getDB: jsonLogCollection holds the rows to upload and arrayListIDS their
     * table ids, in the same order, so the ids can be deleted after a successful upload.
     */
    private JSONArray jsonLogCollection;
    private ArrayList<String> arrayListIDS;
    private ConnectivityManager cm;
    private static final String LOG_INTERNET = "About Network";
    private static final String LOG_GPS = "About GPS";
    private static final String DB_INTERNET = "Internet";
    private static final String DB_GPS = "GPS";
    private static final String DB_ON = "On";
    private static final String DB_OFF = "Off";
    /**
     * Last recorded network and GPS states, either null, DB_ON or DB_OFF; a new row is written
     * only when the observed state differs from these.
     */
    private String lastStatusInternet;
    private String lastStatusGPS;
    /**
     * Set while a log upload triggered by a GPS change is in flight, so further GPS changes only
     * add rows; cleared by the log-result branch of onRequestCompleted and by onRequestError.
     */
    private boolean isAPICalled;


    /**
     * Starting both last statuses at null means the first network and GPS states seen after
     * creation are always written to the table, since neither DB_ON nor DB_OFF equals null.
     */
    public Address_Update_Service() {
        isTomorrow = false;
        notifyID = 956;
        lastStatusInternet = null;
        lastStatusGPS = null;
        isAPICalled = false;
    }

    /**
     * Returns true only from 23:59:00 to 23:59:59 local time: Calendar.HOUR is the 12-hour field,
     * so hour 11 together with AM_PM equal to PM means 23. With a 30 second tick one or two ticks
     * fall into that minute, for example ticks at 23:59:10 and 23:59:40 both get true.
     */
    private static boolean isNearTomorrow() {
        try {
            Calendar mcurrentTime = Calendar.getInstance();
            int hour = mcurrentTime.get(Calendar.HOUR);
            int minute = mcurrentTime.get(Calendar.MINUTE);
            int am_pm=mcurrentTime.get(Calendar.AM_PM);
            if (hour == 11 && minute == 59 && am_pm==Calendar.PM) {
                return true;
            }else {
                return false;
            }
        } catch (Exception e) {
            Log.e("Exception", "" + e.toString());
            return false;
        }
    }

    /******************************************** Service Life cycle **************************************************/
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service works only when started.
        return null;
    }

    /**
     * Sets up the repeating timer and registers the network and GPS receiver; onDestroy undoes
     * both, cancelling the timer and unregistering the receiver.
     */
    @Override
    public void onCreate() {
        Log.e(TAG, "service create");
        StatusActivity.addMessage(getString(R.string.status_service_create));
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        try {
            // Cancels any earlier timer before a new one is created, so only one set of ticks
            // runs.
            if (timer != null) {
                timer.cancel();
            }
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own background thread; get_location only sends an
                    // asynchronous request, and its reply is handled later in onRequestCompleted,
                    // so the punch values read below do not depend on it.
                    get_location(Address_Update_Service.this);
                    // The preferences object is rebuilt on each tick and stored in the shared
                    // static that isTrackingAllowed and the reply handlers also read, then the
                    // punch type, date and times are read from it.
                    ConstantData.gps_sharedPreference = new GPSLAB_SharedPreference(Address_Update_Service.this);
                    inOut_Value = ConstantData.gps_sharedPreference.getInt("punch_inout_type");
                    punch_Date = ConstantData.gps_sharedPreference.getString("punch_inout_date");
                    punchOutTime = ConstantData.gps_sharedPreference.getString("punch_out");
                    punch_InTime = ConstantData.gps_sharedPreference.getString("punch_in");
                    // Nothing is checked for the midnight punch until a punch date has been
                    // stored, which happens when a punch reply is handled in onRequestCompleted.
                    if (!TextUtils.isEmpty(punch_Date)) {
                        try {
                            isTomorrow = isNearTomorrow();
                            if (isTomorrow) {
                                // Automatic punch out shortly before midnight when still punched in
                                if (TextUtils.isEmpty(punchOutTime) && inOut_Value == 1) {
                                    // Uses the last address held in ConstantData.str_Address; no
                                    // new lookup is made for the punch-out.
                                    String str_Address = ConstantData.str_Address;
                                    if (WebRequest.isConnectionAvailable(Address_Update_Service.this)) {
                                        String gpsId = ConstantData.gps_sharedPreference.getString("gpsid");
                                        String centerCode = ConstantData.gps_sharedPreference.getString("center_code_sharedPreference");
                                        if (WebRequest.isConnectionAvailable(Address_Update_Service.this)) {
                                            Bundle args = new Bundle();
                                            // The empty-string prefix turns a null id or center
                                            // code into the text "null" instead of leaving the
                                            // bundle value null.
                                            args.putString("eid", "" + gpsId);
                                            args.putString("center_code", "" + centerCode);
                                            if (inOut_Value == 0) {
                                                args.putString("in_address", "" + str_Address);
                                            } else {
                                                // Because the enclosing check requires inOut_Value
                                                // to be 1, the address is sent under out_address
                                                // here.
                                                args.putString("out_address", "" + str_Address);
                                            }
                                            // The reply carries punchout, date and punchin and is
                                            // stored by the punch branch of onRequestCompleted,
                                            // which also resets the punch type to 0.
                                            new WebRequest(Address_Update_Service.this, Address_Update_Service.this, "POST", WebServicesURLs.URL_PUNCH_INOUT, args, false).execute();
                                        } else {
                                            Log.e("Service ", "" + getString(R.string.str_NoInternetAvailable));
                                        }
                                    } else {
                                        Log.e("Service ", "" + getString(R.string.str_NoInternetAvailable));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any failure during the midnight check is only logged, so the timer
                            // keeps running and the next tick tries again.
                            Log.e("Exception ", "" + e.toString());
                        }
                    }
                }
            };
            timer = new Timer();
            // Timer.schedule with a period uses fixed-delay execution: each run starts 30 seconds
            // after the previous one started, shifted later if a run is delayed.
            timer.schedule(timerTask, first_time_start, repeat_time_start);
            ConstantData.gps_sharedPreference = new GPSLAB_SharedPreference(this);

            // The ConnectivityManager is kept in a field because internetCheck and the receiver
            // both query the active network through it.
            cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            // Bind
            mReceiver = new InternetConnectionBroadcast();
            // Registered without a handler, so onReceive runs on the main thread; it listens for
            // both connectivity changes and location provider changes.
            this.registerReceiver(mReceiver, intentFilter);
        } catch (Exception e) {
            Log.e(TAG, "get_location " + e.toString());
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and such a restart
     * can deliver a null intent, which is why the intent is checked before it is passed on.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            AutostartReceiver.completeWakefulIntent(intent);
        }
        return START_STICKY;
    }

    /**
     * Unregisters the receiver registered in onCreate and stops the timer so no further ticks send
     * requests.
     */
    @Override
    public void onDestroy() {
        Log.e(TAG, "service destroy");
        unregisterReceiver(mReceiver);
        if (timer != null) {
            timer.cancel();
        }
    }


    private ArrayList<AddressData> addressDataArrayList;
    /**
     * These field initialisers run during construction, before onCreate reads them for the timer
     * schedule: first tick after 5000 ms, then every 30000 ms.
     */
    private long first_time_start = 5000;
    private long repeat_time_start = 30000;
    /**
     * Shared marker telling an array reply in onRequestCompleted which request it answers; it
     * holds the value set by whichever of get_location or set_address_location ran last.
     */
    private int ws_call = 0;
    private int ws_call_get_location = 1;
    private int ws_call_update_location = 2;


    /**
     * Asks the server for the coordinate records to resolve; does nothing outside the tracking
     * window and only logs when there is no connection.
     */
    public void get_location(final Context context) {
        if (WebRequest.isConnectionAvailable(Address_Update_Service.this)) {
            if (isTrackingAllowed()) {
                ws_call = ws_call_get_location;
                Bundle args = new Bundle();
                new WebRequest(context, this, "GET", WebServicesURLs.ADDRESSUPDATEJSON_INDEX, args, false).execute();
            }
        } else {
            Log.e("out of office ", "hours!");
        }
    }

    /**
     * Sends the address payload built in onRequestCompleted as the data parameter; the caller
     * checks isTrackingAllowed first, and when offline the payload is dropped without a retry.
     */
    public void set_address_location(Context context, String data) {
        if (WebRequest.isConnectionAvailable(Address_Update_Service.this)) {
            ws_call = ws_call_update_location;
            Bundle args = new Bundle();
            try {
                args.putString("data", data);
                new WebRequest(context, this, "GET", WebServicesURLs.ADDRESSUPDATEJSON_UPDATE, args, false).execute();
            } catch (Exception e) {
                Log.e("set_address_location:", e.toString());
            }
        }
    }


    /**
     * Reply handling is split by JSON shape: an object is either a punch reply, recognised by its
     * punchout key, or a log-upload reply; an array is either the coordinate list or the update
     * reply, told apart by ws_call.
     */
    @Override
    public void onRequestCompleted(String result) {
        if (result != null && !TextUtils.isEmpty(result)) {
            try {
                // nextValue reads the first JSON value so the reply kind can be chosen; a reply
                // that is neither an object nor an array, such as plain text, falls through both
                // branches and is ignored.
                Object json = new JSONTokener(result).nextValue();
                if (json instanceof JSONObject) {
                    JSONObject jObj = new JSONObject(result);
                    if (jObj.has("punchout")) {
                        String date = jObj.getString("date");
                        String punchin = jObj.getString("punchin");
                        String punchout = jObj.getString("punchout");

                        ConstantData.gps_sharedPreference.putString("punch_inout_date", date);
                        ConstantData.gps_sharedPreference.putString("punch_in", punchin);
                        ConstantData.gps_sharedPreference.putString("punch_out", punchout);
                        // Type 0 marks the user as punched out, which stops further midnight
                        // punch-outs since that path requires 1, and makes isTrackingAllowed
                        // return false under attendance_timing.
                        ConstantData.gps_sharedPreference.putInt("punch_inout_type", 0);

                    }else// Log Result
                    {
                        try {
                            // getInt throws when status is missing or not numeric; the catch below
                            // then only logs, so no rows are deleted and they are sent again with
                            // the next upload.
                            String status = jObj.getInt("status") + "";
                            if (status.equals("0")) {
                                Log.e("Log result", jObj.getString("message"));
                            } else {
                                Log.e("strIDS", TextUtils.join(",", arrayListIDS));
                                // Deletes only the ids read by the latest getDB call, so rows
                                // inserted after that read stay in the table for the next upload.
                                for (String id : arrayListIDS) {
                                    ConstantData.dbAdapter.delete("gps_internet_data", "id = ?", new String[]{id});
                                }
                            }
                        }catch (Exception ex){
                            Log.e("Log result", "Exception" + ex.toString());
                        }

                        // Cleared for every object reply that is not a punch reply, so a later GPS
                        // change can start another upload.
                        isAPICalled = false;
                    }
                } else if (json instanceof JSONArray) {
                    if (ws_call == ws_call_get_location) {
                        if (result != null) {
                            try {
                                final JSONArray jsonArray_location = new JSONArray(result);
                                final ArrayList<AddressData> addressDataArrayList = new ArrayList<>();
                                // Geocoding can block on the network for each record, so the work
                                // runs on AsyncTask's default serial background executor instead
                                // of the thread delivering the reply.
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        Geocoder geocoder = new Geocoder(Address_Update_Service.this, Locale.getDefault());
                                        try {
                                            if (jsonArray_location != null) {
                                                if (jsonArray_location.length() > 0) {
                                                    // One AddressData per array element; a missing
                                                    // latitude, longitude or id key leaves that field
                                                    // unset.
                                                    for (int k = 0; k < jsonArray_location.length(); k++) {
                                                        AddressData addressData = new AddressData();
                                                        JSONObject jsonObject_son = jsonArray_location.getJSONObject(k);
                                                        if (jsonObject_son.has("latitude")) {
                                                            addressData.setLatitude(jsonObject_son.getString("latitude"));
                                                        }
                                                        if (jsonObject_son.has("longitude")) {
                                                            addressData.setLongitude(jsonObject_son.getString("longitude"));
                                                        }
                                                        if (jsonObject_son.has("id")) {
                                                            addressData.setId(jsonObject_son.getString("id"));
                                                        }
                                                        addressDataArrayList.add(addressData);
                                                    }
                                                }
                                            }
                                        } catch (Exception ex) {
                                            Log.e("jsonArray_location:", ex.toString());
                                        }
                                        try {
                                            if (addressDataArrayList.size() > 0) {
                                                for (int i = 0; i < addressDataArrayList.size(); i++) {
                                                    AddressData addressData = addressDataArrayList.get(i);
                                                    String str_lat = addressData.getLatitude();
                                                    String str_long = addressData.getLongitude();
                                                    // A record without coordinates makes parseDouble
                                                    // throw, which jumps to the catch at the end of this
                                                    // block and skips the remaining records and the
                                                    // upload for this batch.
                                                    double latitude = Double.parseDouble(str_lat);
                                                    double longitude = Double.parseDouble(str_long);
                                                    List<Address> addresses = null;
                                                    // Without a Geocoder backend the fallback lookup is
                                                    // used, which can block this worker for up to 30
                                                    // seconds per record.
                                                    if (Geocoder.isPresent()) {
                                                        addresses = geocoder.getFromLocation(latitude, longitude, 1);
                                                    } else {
                                                        addresses = getGeocoderWithoutAddress(latitude, longitude);
                                                    }
                                                    if (addresses == null || addresses.isEmpty()) {
                                                        // Removing shifts later records down one place, so
                                                        // the index is stepped back to visit the record that
                                                        // moved into this slot; for example removing index 2
                                                        // of 5 leaves 4 records, and i becomes 1 and then 2
                                                        // again.
                                                        addressDataArrayList.remove(i--);
                                                        continue;
                                                    }
                                                    // Only the first result matters because at most one
                                                    // address was requested.
                                                    String str_street = addresses.get(0).getAddressLine(0);
                                                    String str_neighborhood = addresses.get(0).getSubLocality();
                                                    String str_city = addresses.get(0).getLocality();
                                                    String str_area = addresses.get(0).getAdminArea();
                                                    String str_country = addresses.get(0).getCountryName();
                                                    String str_country_code = addresses.get(0).getCountryCode();
                                                    String str_zipCode = addresses.get(0).getPostalCode();
                                                    // Each missing part becomes an empty string so the
                                                    // stored data and the street comparison further down
                                                    // never deal with null.
                                                    if (str_street == null) {
                                                        str_street = "";
                                                    }
                                                    if (str_neighborhood == null) {
                                                        str_neighborhood = "";
                                                    }
                                                    if (str_city == null) {
                                                        str_city = "";
                                                    }
                                                    if (str_area == null) {
                                                        str_area = "";
                                                    }
                                                    if (str_country == null) {
                                                        str_country = "";
                                                    }
                                                    if (str_country_code == null) {
                                                        str_country_code = "";
                                                    }
                                                    if (str_zipCode == null) {
                                                        str_zipCode = "";
                                                    }

                                                    addressData.setStreet1(str_street);
                                                    addressData.setArea(str_neighborhood);
                                                    addressData.setCity(str_city);
                                                    addressData.setState(str_area);
                                                    addressData.setCountry(str_country);
                                                    addressData.setCountry_code(str_country_code);
                                                    addressData.setZipcode(str_zipCode);
                                                    addressDataArrayList.set(i, addressData);

                                                }
                                            }
                                            // Builds the payload
                                            // {"likes":[{"id":...,"address":...}, ...]}; of the
                                            // resolved parts only the street line is sent.
                                            JSONArray userArray = new JSONArray();

                                            if (addressDataArrayList.size() > 0) {
                                                for (int i = 0; i < addressDataArrayList.size(); i++) {
                                                    try {
                                                        AddressData addressData = addressDataArrayList.get(i);
                                                        String id = addressData.getId();
                                                        String lat = addressData.getLatitude();
                                                        String lng = addressData.getLongitude();
                                                        String streetAddress = addressData.getStreet1();
                                                        String area = addressData.getArea();
                                                        String city = addressData.getCity();
                                                        String state = addressData.getState();
                                                        String country = addressData.getCountry_code();
                                                        String countryName = addressData.getCountry();
                                                        String zip = addressData.getZipcode();

                                                        // A street that is empty or exactly one space is
                                                        // sent as an empty string; any other value is sent
                                                        // unchanged.
                                                        if (streetAddress.equalsIgnoreCase("") || streetAddress.equalsIgnoreCase(" ")) {
                                                            streetAddress = "";
                                                        } else {
                                                            streetAddress = streetAddress + "";
                                                        }
                                                        JSONObject userObj = new JSONObject();
                                                        userObj.put("id", id);
                                                        userObj.put("address", streetAddress);
                                                        userArray.put(userObj);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                            // When every record was dropped or the list was empty,
                                            // no update request is sent.
                                            if (userArray.length() > 0) {
                                                JSONObject json = new JSONObject();
                                                json.put("likes", userArray);
                                                String str_address_location = json.toString();
                                                Log.e("str_address_location:", str_address_location);
                                                if (str_address_location != null) {
                                                    // Tracking is checked again because geocoding a
                                                    // batch can take a long time and the allowed window
                                                    // may have closed meanwhile.
                                                    boolean trackingAllowed=isTrackingAllowed();
                                                    if (trackingAllowed) {
                                                        set_address_location(Address_Update_Service.this, str_address_location);
                                                    } else {
                                                        Log.e("out of office ", "hours!");
                                                    }
                                                }
                                            }
                                        } catch (Exception ex) {
                                            Log.e("addressDataArrayList:", ex.toString());
                                        }
                                    }
                                };
                                AsyncTask.execute(runnable);
                            } catch (Exception ex) {
                                Log.e("onRequestCompleted:", ex.toString());
                            }
                        }
                    } else if (ws_call == ws_call_update_location) {
                        if (result != null) {
                            Log.e("update_location result:", result);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("Log error", "" + e.toString());
            }
        }
    }

    @Override
    public void onRequestError(String result) {
        // Only the flag is cleared; the logged rows stay in the table, so they are sent again with
        // the next upload.
        isAPICalled = false;
    }


    /**
     * Writes a row only when the network state changes. A CONNECTED network after any other
     * recorded state writes On and uploads the log; no active network after any other state writes
     * Off. An active network in another state, such as connecting, records nothing.
     */
    public void internetCheck(Context context) {
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                if (lastStatusInternet != DB_ON) {
                    lastStatusInternet = DB_ON;
                    saveDB(DB_INTERNET, DB_ON);
                    wsCall();
                    Log.e(LOG_INTERNET, "" + activeNetwork.getState());
                }
            }

        } else
        {
            if (lastStatusInternet != DB_OFF) {
                lastStatusInternet = DB_OFF;
                saveDB(DB_INTERNET, DB_OFF);
                Log.e(LOG_INTERNET, "DISCONNECTED");
            }
        }
    }

    /**
     * Reads every stored log row and posts them as one JSON array with the employee id; an empty
     * table sends nothing. The ids read here are used by onRequestCompleted to delete the rows
     * once the server accepts them.
     */
    private void wsCall() {
        getDB();
        Log.e(LOG_GPS, "wsCall " + lastStatusGPS);
        Log.e(LOG_GPS, "Size " + jsonLogCollection.length());
        Log.e(LOG_GPS, "Size " + jsonLogCollection.toString());
        if (jsonLogCollection.length() > 0) {
            String eid = ConstantData.gps_sharedPreference.getString("gpsid");
            if (WebRequest.isConnectionAvailable(Address_Update_Service.this)) {
                Bundle args = new Bundle();
                args.putString("eid", "" + eid);
                args.putString("logdata", "" + jsonLogCollection.toString());
                new WebRequest(Address_Update_Service.this, Address_Update_Service.this, "POST", WebServicesURLs.URL_LOGDATA, args, false).execute();
            } else {
                Log.e("Service:", "" + getString(R.string.str_NoInternetAvailable));
            }
        }
    }

    /**
     * Appends one log row with the current local time formatted as yyyy-MM-dd HH:mm:ss in the US
     * locale, the log type (Internet or GPS) and On or Off. The shared database adapter is created
     * and opened on first use.
     */
    public void saveDB(String type, String status) {
        if (ConstantData.dbAdapter == null) {
            ConstantData.dbAdapter = new GPS_DBAdapter(this);
            ConstantData.dbAdapter.open();
        }
        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String currentDate = dateFmt.format(System.currentTimeMillis());

        try {
            // The parsed value is only logged and a ParseException is ignored, so this step never
            // affects the row inserted below.
            long currentTimeMillis = dateFmt.parse(currentDate).getTime();
            Log.e("currentTimeMillis", "" + currentTimeMillis);
        } catch (ParseException e) {

        }
        ContentValues values = new ContentValues();
        values.put("timedate", currentDate);
        values.put("logtype", type);
        values.put("onoff", status);
        ConstantData.dbAdapter.insertTableData("gps_internet_data", values);
    }

    /**
     * Rebuilds both collections from scratch on each call, so an upload always carries the table's
     * full content at the moment of reading.
     */
    private void getDB() {
        if (ConstantData.dbAdapter == null) {
            ConstantData.dbAdapter = new GPS_DBAdapter(this);
            ConstantData.dbAdapter.open();
        }
        arrayListIDS = new ArrayList<>();
        Cursor cursor = ConstantData.dbAdapter.execQuery("SELECT * from gps_internet_data", null);
        jsonLogCollection = new JSONArray();
        // A null or empty cursor leaves both collections empty, which makes wsCall skip the
        // upload.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    try {
                        arrayListIDS.add("" + cursor.getInt(cursor.getColumnIndex("id")));
                        String str_created_at = cursor.getString(cursor.getColumnIndex("timedate"));
                        // The space between date and time becomes an underscore, so created_at is
                        // sent as yyyy-MM-dd_HH:mm:ss.
                        str_created_at = str_created_at.replace(" ", "_");
                        JSONObject userObj = new JSONObject();
                        userObj.put("created_at", str_created_at);
                        userObj.put("logtype", cursor.getString(cursor.getColumnIndex("logtype")));
                        userObj.put("logtypestatus", cursor.getString(cursor.getColumnIndex("onoff")));
                        jsonLogCollection.put(userObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            cursor.close();
        }
    }

    /************ Internet Check BroadCast */


    public class InternetConnectionBroadcast extends BroadcastReceiver {
        /**
         * Connectivity changes go to internetCheck; provider changes record the GPS state, read
         * from whether the GPS provider is enabled, as On or Off.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                internetCheck(context);
            } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                try {
                    final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    String activeNetwork = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? DB_ON : DB_OFF;
                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        // While online, a changed GPS state is recorded and an upload starts
                        // unless one is already in flight; the new row then waits for the next
                        // upload.
                        if (activeNetwork != lastStatusGPS) {
                            Log.e(LOG_GPS, "activeNetwork" + activeNetwork);
                            Log.e(LOG_GPS, "lastStatusGPS " + lastStatusGPS);
                            lastStatusGPS = activeNetwork;
                            saveDB(DB_GPS, activeNetwork);
                            if (!isAPICalled) {
                                isAPICalled = true;
                                wsCall();
                            }
                        }
                    } else if (activeNetwork != lastStatusGPS) {
                        Log.e(LOG_GPS, "OFFNetwork " + activeNetwork);
                        lastStatusGPS = activeNetwork;
                        saveDB(DB_GPS, activeNetwork);
                    }

                } catch (SecurityException e) {
                    Log.e(LOG_GPS, e.toString());
                }
            }
        }
    }

    /**
     * When the app's task is removed, an alarm is set to start this service again 500 ms later
     * through a PendingIntent with request code 1000; any failure is ignored.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        try {
            Intent restartService = new Intent(this,
                    Address_Update_Service.class);
            PendingIntent restartServicePI = PendingIntent.getService(
                    this, 1000, restartService,
                    0);
            AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmService.set(AlarmManager.RTC, System.currentTimeMillis()
                    + 500, restartServicePI);
        } catch (Exception e) {

        }
    }
    /*********************** Callback **************************/

    List<Address> addresses = null;

    /**
     * Blocks the calling thread until GetLocationAsync reports or 30 seconds pass, and returns the
     * shared addresses list: one Address built from the reported parts, or an empty list on
     * timeout, which makes the caller drop that record.
     */
    public List<Address> getGeocoderWithoutAddress(double latitude, double longitude) {
        // Runs on a worker thread: waits for the lookup's answer, which comes on the main thread.
        final CountDownLatch answered = new CountDownLatch(1);
        // The shared list is replaced before each lookup, and the callback below appends to
        // whatever list the field holds when it runs.
        addresses = new ArrayList<>();
        new GetLocationAsync(latitude, longitude, this, new GetLocationAsync.AsyncResponse() {
            // Copies the reported parts into a new Address at index 0 and releases the waiting
            // thread by counting the latch down.
            @Override
            public void onProcessFinished(String street, String neighborhood, String state, String city, String country, String country_code, String zip) {
                addresses.add(new Address(Locale.getDefault()));
                addresses.get(0).setAddressLine(0,street);
                addresses.get(0).setSubLocality(neighborhood);
                addresses.get(0).setLocality(city);
                addresses.get(0).setAdminArea(state);
                addresses.get(0).setCountryName(country);
                addresses.get(0).setCountryCode(country_code);
                addresses.get(0).setPostalCode(zip);
                answered.countDown();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        try {
            // The await result is not checked; a timeout or interrupt simply returns the list as
            // it is, usually still empty.
            answered.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, e.toString());
        }
        return addresses;

    }

    /**
     * Three modes come from the tracking_timing preference. office_hour allows tracking between
     * today's start and end times, both inclusive; attendance_timing allows it while the punch
     * type is not 0; a null or any other value allows it always.
     */
    public boolean isTrackingAllowed() {
        // tracking is allowed as per office hrs and punch in /out in the SharedPreference
        String tracking_time = "";
        String officeHourStart = "";
        String officeHourEnd = "";
        officeHourStart = ConstantData.gps_sharedPreference.getString("office_hour_start ");
        officeHourEnd = ConstantData.gps_sharedPreference.getString("office_hour_end");
        tracking_time = ConstantData.gps_sharedPreference.getString("tracking_timing");
        if (tracking_time != null) {
            if (tracking_time.equalsIgnoreCase("office_hour")) {
                long oHStart = getTime(officeHourStart, 0);
                long oHEnd = getTime(officeHourEnd, 1);
                Calendar mcurrentTime = Calendar.getInstance(); // current time
                mcurrentTime.set(Calendar.SECOND, 0);
                mcurrentTime.set(Calendar.MILLISECOND, 0);
                long currentTimeTime = mcurrentTime.getTime().getTime();
                // The current time has seconds and milliseconds cleared, so the end minute counts
                // fully: with start 09:00 and end 18:00, 18:00:30 becomes 18:00 and is allowed,
                // 18:01 is not. An unparsable start gives 0, so any time passes the lower bound;
                // an unparsable end gives 0, so this returns false.
                if (currentTimeTime >= oHStart && currentTimeTime <= oHEnd) {
                    return true;
                }
                return false;
            } else if (tracking_time.equalsIgnoreCase("attendance_timing")) {
                int inOut_Value = ConstantData.gps_sharedPreference.getInt("punch_inout_type");
                if (inOut_Value != 0) //punch in ..
                {
                    return true;
                } else //punch out
                {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
    }


    //get time
    public long getTime(String strTime, int type) {
        // Turns an HH:mm text into today's date at that time in epoch milliseconds, using the text
        // before the first colon as the hour and the rest as minutes; for example "9:30" gives
        // today at 09:30:00.000. Null or malformed text is logged and yields 0.
        try {
            String hours = strTime.substring(0, strTime.indexOf(":"));
            String min = strTime.substring(strTime.indexOf(":") + 1);
            Calendar mcurrentTime = Calendar.getInstance(); // current time
            mcurrentTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hours));
            mcurrentTime.set(Calendar.MINUTE, Integer.parseInt(min));
            mcurrentTime.set(Calendar.SECOND, 0);
            mcurrentTime.set(Calendar.MILLISECOND, 0);
            return mcurrentTime.getTimeInMillis();
        } catch (Exception e) {
            Log.e("Exception is ", "" + e.toString());
            return 0;
        }

    }


    /**
     * A separate service that stops itself as soon as it is started and offers no binding.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public static class HideNotificationService extends Service {

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // stopSelfResult stops the service only if startId belongs to the most recent start
            // request, so a newer pending start keeps it alive until that start is handled too.
            stopSelfResult(startId);

            return START_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onCreate() {
        }
    }
}
