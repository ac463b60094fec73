/*
 * Takes location updates from a position provider, stores each one in a local database queue while
 * tracking is allowed, and drains that queue to the URL from preferences. A drain step reads one
 * stored position; if its device id matches the "id" preference it is sent and deleted after the
 * send succeeds, otherwise it is deleted unsent, and each successful delete reads the next row. A
 * failed select, delete or send posts a new read after RETRY_DELAY through the handler. When the
 * queue is empty or tracking is not allowed the controller marks itself waiting, and a later
 * successful write or a change from offline to online starts reading again. isTrackingAllowed
 * gates both writing and reading using the office-hour window, the punch state, or neither,
 * depending on a stored mode.
 */
package com.alvatia.infocare;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alvatia.infocare.data.ConstantData;
import com.alvatia.infocare.data.GPSLAB_SharedPreference;
import com.alvatia.infocare.google.PositionProviderFactory;

import java.util.Calendar;

public class TrackingController implements PositionProvider.PositionListener, NetworkManager.NetworkHandler {

    public TrackingController(Context context) {
        this.context = context;
        // Handler() binds to the Looper of the calling thread, so the controller must be built on
        // a Looper thread; retry callbacks run there.
        handler = new Handler();

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        positionProvider = PositionProviderFactory.create(context, this);
        databaseHelper = new DatabaseHelper(context);
        networkManager = new NetworkManager(context, this);
        // The starting network state decides whether start() reads at once.
        isOnline = networkManager.isOnline();

        // isTrackingAllowed() reads this shared preference, so it has to be set before any position or
        // network callback can arrive.
        ConstantData.gps_sharedPreference = new GPSLAB_SharedPreference(context);
        // The URL is read only here, so a later change to the preference reaches only a new
        // controller.
        url = preferences.getString("url", context.getString(R.string.settings_url_default_value));

    }

    public void start() {
        Log.e("Controller isOnline ", isOnline + "");
        // When offline at start, the offline-to-online change in onNetworkUpdate begins the drain
        // instead.
        if (isOnline) {
            read();
        }
        try {
            // A SecurityException is logged rather than thrown, so the network manager below still
            // starts.
            positionProvider.startUpdates();
        } catch (SecurityException e) {
            Log.w(TAG, e);
        }
        networkManager.start();
    }

    public void stop() {
        networkManager.stop();
        try {
            positionProvider.stopUpdates();
        } catch (SecurityException e) {
            Log.w(TAG, e);
        }
        // Passing null removes every pending retry, so no read runs after stop.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPositionUpdate(Position position) {

        // Positions that arrive outside the allowed time are dropped instead of queued.
        if (isTrackingAllowed()) {
            StatusActivity.addMessage(context.getString(R.string.status_location_update));
            if (position != null) {
                write(position);
            }
        }
    }

    @Override
    public void onPositionError(Throwable error) {
    }

    @Override
    public void onNetworkUpdate(boolean isOnline) {
        int status = isOnline ? R.string.status_network_online : R.string.status_network_offline;
        StatusActivity.addMessage(context.getString(status));
        // Only the change from offline to online starts a read, so repeated online notices do not
        // start extra drains.
        if (!this.isOnline && isOnline) {
            read();
        }
        // Updated after the check so the comparison above sees the earlier state.
        this.isOnline = isOnline;
    }

    private Context context;
    private PositionProvider positionProvider;
    private DatabaseHelper databaseHelper;
    private NetworkManager networkManager;
    private SharedPreferences preferences;
    private String url;
    private boolean isOnline;
    /**
     * True when the last read found nothing to do, either an empty queue or a time when tracking
     * is not allowed.
     */
    private boolean isWaiting;
    private Handler handler;

    private static final String TAG = TrackingController.class.getSimpleName();
    /**
     * 30 seconds, in milliseconds, between a failure and the next read.
     */
    private static final int RETRY_DELAY = 30 * 1000;
    private static final int WAKE_LOCK_TIMEOUT = 120 * 1000;


    private void log(String action, Position position) {
        if (position != null) {
            // The time is logged in whole seconds; 1,500,000,000,123 ms is logged as 1500000000.
            action += " (id:" + position.getId() + " time:" + (position.getTime().getTime() / 1000) + " lat:" + position.getLatitude() + " lon:" + position.getLongitude() + ")";
        }
        Log.d(TAG, action);

    }

    private void write(Position position) {
        log("write", position);
        databaseHelper.insertPositionAsync(position, new DatabaseHelper.DatabaseHandler<Void>() {
            @Override
            public void onComplete(boolean success, Void result) {
                // A failed insert loses the position; nothing retries it.
                if (success) {
                    // isWaiting is set only when read() found the queue empty or ran outside the
                    // window. A new row restarts the drain only then, so a chain already in
                    // progress is not doubled.
                    if (isOnline && isWaiting) {
                        read();
                        isWaiting = false;
                    }
                }
            }
        });
    }

    private void read() {
        // Outside the tracking window nothing is read, and the controller is left waiting, so the
        // next row written (only inside the window) starts the drain.
        if (isTrackingAllowed()) {
            log("read", null);
            databaseHelper.selectPositionAsync(new DatabaseHelper.DatabaseHandler<Position>() {
                @Override
                public void onComplete(boolean success, Position result) {
                    if (success) {
                        if (result != null) {
                            // A stored row from another device id is deleted without being sent,
                            // which keeps the drain moving.
                            if (result.getDeviceId().equals(preferences.getString("id", null))) {
                                send(result);
                            } else {
                                delete(result);
                            }
                        } else {
                            isWaiting = true;
                        }
                    } else {
                        // A failed select does not stop the drain; the same read is tried again
                        // after RETRY_DELAY.
                        retry();
                    }
                }
            });
        } else {
            isWaiting = true;
        }

    }

    private void delete(Position position) {

        log("delete", position);
        databaseHelper.deletePositionAsync(position.getId(), new DatabaseHelper.DatabaseHandler<Void>() {
            @Override
            public void onComplete(boolean success, Void result) {
                if (success) {
                    // A successful delete reads the next row, which repeats until the queue is
                    // empty.
                    read();
                } else {
                    retry();
                }
            }
        });
    }

    private void send(final Position position) {

        log("send", position);
        RequestManager.sendRequestAsync(ProtocolFormatter.formatRequest(url, position), new RequestManager.RequestHandler() {
            @Override
            public void onComplete(boolean success) {
                if (success) {
                    // The row is deleted only after the server accepts it, so a failed send keeps
                    // it in the queue for the retry.
                    delete(position);
                } else {
                    StatusActivity.addMessage(context.getString(R.string.status_send_fail));

                    retry();
                }
            }
        });
    }

    private void retry() {
        log("retry", null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // An offline retry does nothing; the next offline-to-online change resumes the
                // drain.
                if (isOnline) {
                    read();
                }
            }
        }, RETRY_DELAY);
    }



    /**
     * With mode "office_hour" it compares the current minute with today's start and end times;
     * with "attendance_timing" it depends on the stored punch type; any other or missing mode
     * allows tracking.
     */
    public boolean isTrackingAllowed(){

        try {
            String end = ConstantData.gps_sharedPreference.getString("office_hour_end");
            String start = ConstantData.gps_sharedPreference.getString("office_hour_start ");
            String Track = ConstantData.gps_sharedPreference.getString("tracking_timing");

            if (Track != null && Track.equalsIgnoreCase("office_hour")) {

                long milstart = getTime(start,0);
                long milEnd= getTime(end,1);

                Calendar dateTime = Calendar.getInstance();
                // Seconds and milliseconds are cleared to match getTime; with the end at 18:30,
                // the time 18:30:45 counts as 18:30 and is still allowed, but 18:31 is not.
                dateTime.set(Calendar.SECOND, 0);
                dateTime.set(Calendar.MILLISECOND, 0);
                long now = dateTime.getTime().getTime();

                if(now<milstart || now>milEnd)
                    return false;
                else
                    return true;
            }else if(Track != null &&  Track.equalsIgnoreCase("attendance_timing")) {

                // A punch type of 0 blocks tracking; any other value allows it.
                if (ConstantData.gps_sharedPreference.getInt("punch_inout_type") == 0)
                    return false;
                else
                    return true;
            }
            else
                return true;
        } catch (Exception e) {
            // Any failure while reading the preferences allows tracking.
            return true;
        }
    }
    /**
     * Turns an "H:mm" string into epoch milliseconds for that clock time on the current day; a
     * null, colon-less or non-numeric value returns 0, and as an end time 0 makes every moment
     * count as after the end.
     */
    public long getTime(String time,int type){
        long valuesInMilli = 0;
        try{
            Calendar calendar = Calendar.getInstance();
            // For "9:05", hours is "9" and minute is "05", which parse to 9 and 5.
            String hours = time.substring(0, time.indexOf(":"));
            String minute = time.substring(time.indexOf(":") + 1);
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hours));
            calendar.set(Calendar.MINUTE, Integer.parseInt(minute));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            valuesInMilli =  calendar.getTimeInMillis();

        }catch (Exception e){
            Log.e("Exception is ",e.toString());
        }

        return valuesInMilli;
    }
}
