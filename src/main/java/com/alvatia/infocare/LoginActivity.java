/*
 * Signs the user in and opens the main screen. onCreate binds the form, creates the shared
 * preference store in ConstantData and asks for ConstantData.PERMISSIONS if any is missing.
 * onClick checks the fields, reads the IMEI and posts the login fields with device details through
 * WebRequest. onRequestCompleted parses the JSON reply; on success it stores the credentials,
 * saves the session through HomeFragment.saveSession and moves to MainNavigationActivity. onCreate
 * must run before the other two, because both write through the store it creates.
 */
package com.alvatia.infocare;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.alvatia.infocare.HttpConnection.WebRequest;
import com.alvatia.infocare.HttpConnection.WebServicesURLs;
import com.alvatia.infocare.NavigationFragment.HomeFragment;
import com.alvatia.infocare.data.ConstantData;
import com.alvatia.infocare.data.GPSLAB_SharedPreference;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, WebRequest.WebRequestListener {

    /**
     * Request code used by both permission requests in this activity.
     */
    private static final int PERMISSIONS_REQUEST = 1;
    private EditText edt_username, edt_password;
    private Button btn_login;
    /**
     * Set in onClick and read again in onRequestCompleted, so the stored credentials are the ones
     * that were submitted.
     */
    private String str_username, str_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ConstantData.gps_sharedPreference = new GPSLAB_SharedPreference(LoginActivity.this);
        edt_username = findViewById(R.id.edt_username);
        edt_password = findViewById(R.id.edt_password);
        btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);

        // Asked up front so that reading the IMEI in onClick can succeed; if the user refuses,
        // onClick asks again.
        if (!HomeFragment.hasPermissions(this, ConstantData.PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, ConstantData.PERMISSIONS, PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onClick(View v) {
        str_username = edt_username.getText().toString();
        str_password = edt_password.getText().toString();
        // Fields are checked in order and only the first empty one is flagged; with both empty,
        // only the username shows an error.
        if (TextUtils.isEmpty(str_username)) {
            edt_username.setError(getString(R.string.str_enter_username));
            return;
        }
        if (TextUtils.isEmpty(str_password)) {
            edt_password.setError(getString(R.string.str_enter_password));
            return;
        }

        // Stays null without READ_PHONE_STATE; TextUtils.isEmpty treats null and "" alike, so
        // either case ends in the toast and a new permission request instead of a login.
        String str_IMEI = null;
        if (HomeFragment.hasPermissions(this, Manifest.permission.READ_PHONE_STATE)) {
            str_IMEI = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        }
        if (TextUtils.isEmpty(str_IMEI)) {
            Toast.makeText(LoginActivity.this, "you have to allow permission for Login!", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this, ConstantData.PERMISSIONS, PERMISSIONS_REQUEST);
            return;
        }
        // Saved before the connection check, so the IMEI is kept even when the device is offline.
        ConstantData.gps_sharedPreference.putString("imei", str_IMEI);

        if (WebRequest.isConnectionAvailable(LoginActivity.this)) {
            Bundle bundle = new Bundle();
            // The "" + prefix turns a null into the text "null"; for example, a null device token
            // is sent as "null".
            bundle.putString("imei", "" + str_IMEI);
            bundle.putString("model", "" + Build.MODEL);
            bundle.putString("make", "" + Build.BRAND);
            bundle.putString("uname", "" + str_username);
            bundle.putString("upass", "" + str_password);
            bundle.putString("device_token", "" + FirebaseInstanceId.getInstance().getToken());
            bundle.putString("device_type", "Android");
            bundle.putString("app_version", "" + ConstantData.getCurrentVersion(LoginActivity.this));
            // The reply comes back to onRequestCompleted because this activity is passed as the
            // listener.
            new WebRequest(LoginActivity.this, this, "POST", WebServicesURLs.URL_LOGIN, bundle, true).execute();
        } else {
            Toast.makeText(LoginActivity.this, getString(R.string.str_NoInternetAvailable), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestCompleted(String result) {
        try {
            JSONObject object = new JSONObject(result);
            // Status 0 shows the server's message and keeps the user here; any other status counts
            // as success. A reply that is not JSON or has no status goes to the catch below and is
            // only logged.
            if (object.getInt("status") == 0) {
                Toast.makeText(LoginActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
            } else {
                ConstantData.gps_sharedPreference.putString("uname_store", str_username);
                ConstantData.gps_sharedPreference.putString("upass_store", str_password);
                HomeFragment.saveSession(LoginActivity.this, object);
                startActivity(new Intent(LoginActivity.this, MainNavigationActivity.class));
                // Finishing removes this screen from the back stack, so Back from the main screen
                // does not return to the login form.
                finish();
            }
        } catch (Exception e) {
            Log.e("Login error", "" + e.toString());
        }
    }

    @Override
    public void onRequestError(String error) {

    }
}
