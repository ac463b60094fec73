/*
 * Shows a splash layout for two seconds, then sends the user to login, to the main screen, or to a
 * server call that fetches a unique ID first. onCreate colours the status bar and records whether
 * the launch intent carried an "extra" string, which means it came from a notification. It then
 * schedules a TimerTask that picks the route from the "logout", "gpsid" and "uniqueId"
 * preferences. The unique-ID request goes through WebRequest and returns in onRequestCompleted,
 * where a non-zero status stores the ID and opens MainNavigationActivity.
 */
package com.alvatia.infocare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alvatia.infocare.HttpConnection.WebRequest;
import com.alvatia.infocare.HttpConnection.WebServicesURLs;
import com.alvatia.infocare.data.ConstantData;
import com.alvatia.infocare.data.GPSLAB_SharedPreference;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Splash_Activity extends AppCompatActivity implements WebRequest.WebRequestListener {
    private Timer timer;
    private TimerTask timerTask;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        ConstantData.gps_sharedPreference = new GPSLAB_SharedPreference(Splash_Activity.this);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Splash_Activity.this);

        // Status bar colours exist from API 21; translucency must be cleared and system-bar
        // backgrounds enabled for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {// set these flags only above kitkat
            Window w = this.getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // custom statusBar.
            w.setStatusBarColor(ContextCompat.getColor(this, R.color.primary_dark));
        }

        // Reset on every launch so a stale true from an earlier notification is not reused; it is
        // set back to true just below only when the intent carries "extra".
        ConstantData.gps_sharedPreference.putBoolean("GPS_sharedPreference_ISFROM_NOTIFICATION", false);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                Log.e("extras", "" + extras);
                String data = extras.getString("extra");
                if (data != null) {
                    ConstantData.gps_sharedPreference = new GPSLAB_SharedPreference(Splash_Activity.this);
                    // MainNavigationActivity reads this flag to open the pending inventory screen
                    // instead of home, then clears it.
                    ConstantData.gps_sharedPreference.putBoolean("GPS_sharedPreference_ISFROM_NOTIFICATION", true);
                    Log.e("data", "" + data);
                }
            }
            String keyName = intent.getStringExtra("data");
            if (keyName != null) {
                Log.e("data", "" + keyName);
            }

        }
        Log.e("getIntent", "" + getIntent().getData());

        if (timer != null) {
            timer.cancel();
        }

        timerTask = new TimerTask() {
            public void run() {
                // The task is scheduled to repeat every 100 ms, but cancelling the timer on its
                // first run, two seconds in, makes it run once. The timer field is assigned before
                // schedule(), so it is non-null here.
                if (timer != null) {
                    timer.cancel();
                }
                ConstantData.gps_sharedPreference = new GPSLAB_SharedPreference(Splash_Activity.this);
                // Order matters: a set logout flag or an empty "gpsid" both lead to login before
                // the "uniqueId" check is reached.
                if (ConstantData.gps_sharedPreference.getBoolean("logout")) {
                    Intent intent = new Intent(Splash_Activity.this,
                            LoginActivity.class);
                    startActivity(intent);
                } else if (TextUtils.isEmpty(ConstantData.gps_sharedPreference.getString("gpsid"))) {
                    Intent intent = new Intent(Splash_Activity.this,
                            LoginActivity.class);
                    startActivity(intent);
                } else if ((ConstantData.gps_sharedPreference.getString("uniqueId")) == null) {
                    // The timer's thread has no looper: the call and its message run on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callApi();
                        }
                    });
                } else {
                    Intent intent = new Intent(Splash_Activity.this,
                            MainNavigationActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        };

        timer = new Timer();
        // 2000 ms delay before the first run and a 100 ms period, cut off by the cancel inside
        // run().
        timer.schedule(timerTask, 2000, 100); // Here is 2 seconds
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Asks the runtime for a collection before detaching the layout's drawables.
        System.gc();
        Runtime.getRuntime().gc();
        try {
            unbindDrawables(findViewById(R.id.llspashscreen));
        } catch (Exception e) {
            Log.e("splash scren Error in onDestroy", e.toString());
        }
    }

    /**
     * Walks the view tree depth-first, clearing each background's callback so the drawable stops
     * referring to its view. Children are visited before removeAllViews, which would otherwise
     * drop the child count to 0 and skip them.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancelling stops the pending two-second task from opening another screen after the user
        // has left the splash.
        if (timer != null) {
            timer.cancel();
        }
        finish();
    }

    private boolean hasPermission(String permission) {
        // Runtime permissions start above API 22; on older versions permissions are granted at
        // install, so the method returns true.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            return (ActivityCompat.checkSelfPermission(this, permission)
                    == PackageManager.PERMISSION_GRANTED);
        }
        return true;
    }

    // for getting uniqueId
    private void callApi() {
        if (WebRequest.isConnectionAvailable(Splash_Activity.this)) {
            Bundle bundle = new Bundle();
            // String concatenation turns a null "gpsid" into the text "null" rather than leaving
            // the value absent.
            bundle.putString("eid", "" + ConstantData.gps_sharedPreference.getString("gpsid"));
            new WebRequest(Splash_Activity.this, this, "POST", WebServicesURLs.URL_GET_UNIQUE_ID, bundle, false).execute();
        } else {
            Toast.makeText(Splash_Activity.this, getString(R.string.str_NoInternetAvailable), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestCompleted(String response) {
        // A null response is ignored. Missing "status", "message" or "uniqueId" keys, or a body
        // that is not JSON, throw and are only logged.
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                int status = json.getInt("status");
                // Status 0 means the server refused; its message is shown. Any other status value
                // is treated as success.
                if (status == 0) {
                    Toast.makeText(Splash_Activity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                } else {
                    // The ID goes into the default SharedPreferences under "id", with "status" set
                    // to true, through two separate apply() calls.
                    sharedPreferences.edit().putString("id", json.getString("uniqueId")).apply();
                    sharedPreferences.edit().putBoolean("status", true).apply();
                    Intent intent = new Intent(Splash_Activity.this, MainNavigationActivity.class);
                    Splash_Activity.this.startActivity(intent);
                }

            } catch (Exception e) {
                Log.e("Login error", "" + e.toString());
            }
        }
    }

    @Override
    public void onRequestError(String error) {

    }
}
