package com.alvatia.infocare;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.alvatia.infocare.data.ConstantData;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.InfoCareStub;

/**
 * Runs each test against a fresh stub web server on this machine and does the host's part that Android would:
 * FirebaseInitProvider's FirebaseApp, the phone's IMEI and the granted permissions.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String IMEI = "356938035643809";
    static InfoCareStub stub;
    static String server;
    protected Application app;

    @Before
    public void startHostAndServer() throws Exception {
        // One port per sandbox: WebServicesURLs reads the setting once, so each test's fresh stub reuses it.
        stub = InfoCareStub.start(stub == null ? 0 : stub.port());
        server = "http://127.0.0.1:" + stub.port();
        System.setProperty("infocare.server", server);
        app = RuntimeEnvironment.getApplication();
        ConstantData.gps_sharedPreference = null;
        ConstantData.dbAdapter = null;
        ConstantData.str_Address = null;
        ConstantData.str_City = null;
        ConstantData.Device_FCM_Token = null;
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("url", server + "/tracking").commit();
    }

    @After
    public void stopServer() throws Exception {
        // The app's web calls still on their way end first: a call cut off by the stop (and the restart on the same
        // port) may wait for ever, and with it every later call, as AsyncTask runs them one at a time.
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get(30, TimeUnit.SECONDS);
        stub.stop();
    }

    /** Runs the main looper until the condition holds, while web calls finish on their own threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Signs in through LoginActivity as a user would; returns the activity it starts. */
    Intent signIn(String user, String password) throws InterruptedException {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_username)).setText(user);
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Signs in, opens the main screen the sign-in starts and picks the drawer item; returns the screen's fragment. */
    androidx.fragment.app.Fragment openScreen(String user, String password, int navItem) throws InterruptedException {
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class, signIn(user, password)).setup().get();
        main.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().findItem(navItem));
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container_mainNavigation);
    }

    /** The class names of the services started since the last call, in order (the host's record of them). */
    List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    /** What the stub server keeps in that field (indents, attendance), for what it has no call to list. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> stored(String field) throws Exception {
        Field kept = InfoCareStub.class.getDeclaredField(field);
        kept.setAccessible(true);
        return (List<Map<String, Object>>) kept.get(stub);
    }

    /** Asks the stub server directly, as another client would, to see what the app stored there. */
    static JSONObject ask(String path, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection con = (HttpURLConnection) new URL(server + path).openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = con.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }
}
