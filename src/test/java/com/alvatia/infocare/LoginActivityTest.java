/*
 * Covers the sign-in screen. A good sign-in must store the session in the GPSLAB preferences and
 * the default preferences, then start MainNavigationActivity. Empty fields must show errors on the
 * fields, and a wrong password must show the server's message without leaving the screen. Errors
 * are checked one at a time: the username first, then the password, then the server's refusal.
 */
package com.alvatia.infocare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.alvatia.infocare.data.ConstantData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void signInStoresTheSessionAndOpensTheMainScreen() throws Exception {
        // signIn returns the intent that the sign-in started, and the rest of this test checks it
        // and the stored values.
        Intent next = signIn("asha", "asha123");

        assertEquals(MainNavigationActivity.class.getName(), next.getComponent().getClassName());
        // gpsid holds the employee id (101 here), which the other tests send as eid.
        assertEquals("101", ConstantData.gps_sharedPreference.getString("gpsid"));
        assertEquals(IMEI, ConstantData.gps_sharedPreference.getString("imei"));
        assertEquals("asha", ConstantData.gps_sharedPreference.getString("uname_store"));
        assertEquals("", ConstantData.gps_sharedPreference.getString("punch_in"));
        assertEquals("city", ConstantData.gps_sharedPreference.getString("city"));
        // The device id also goes to the default preferences under "id", the key the settings
        // screen shows, and "status" switches tracking on.
        String id = PreferenceManager.getDefaultSharedPreferences(app).getString("id", null);
        assertEquals(ConstantData.gps_sharedPreference.getString("uniqueId"), id);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("status", false));
    }

    @Test
    public void emptyFieldsShowAnErrorAndWrongPasswordTheServersMessage() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText user = login.findViewById(R.id.edt_username);
        EditText password = login.findViewById(R.id.edt_password);
        // With both fields empty, only the username error is checked; the password check comes
        // once a username is present.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(app.getString(R.string.str_enter_username), user.getError().toString());

        user.setText("asha");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(app.getString(R.string.str_enter_password), password.getError().toString());

        password.setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        // The toast appears only after the server answers, so the test waits for it instead of
        // reading it right away.
        await(() -> ShadowToast.getLatestToast() != null);
        // The expected text is asked from the server with the same credentials and IMEI, so the
        // test keeps no copy of the message.
        assertEquals(ask("/infocare/ws2/login.php", "uname", "asha", "upass", "wrong", "imei", IMEI)
                .getString("message"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
