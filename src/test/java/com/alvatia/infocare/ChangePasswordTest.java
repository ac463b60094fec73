/*
 * Drives the change-password screen, opened from the main drawer after a real sign-in, and checks
 * the outcome both on screen and through the server's login endpoint. A successful change must
 * clear both fields, make the old password fail and make the new one sign in. Bad input must stop
 * at field errors and leave the old password working.
 */
package com.alvatia.infocare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChangePasswordTest extends AppTestBase {

    @Test
    public void newPasswordIsNeededForTheNextSignIn() throws Exception {
        // openScreen signs in, picks the drawer item and returns the fragment, whose view holds
        // the form.
        View v = openScreen("meena", "meena123", R.id.nav_ChangePassword).getView();
        EditText password = v.findViewById(R.id.edt_newpassword);
        EditText confirm = v.findViewById(R.id.edt_confirmpassword);
        password.setText("meena456");
        confirm.setText("meena456");
        v.findViewById(R.id.btn_submit).performClick();
        // Awaited rather than asserted, because the change goes to the server off the main thread
        // and the toast appears only after the reply.
        await(() -> app.getString(R.string.str_SuccessChangePassword).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", password.getText().toString());
        assertEquals("", confirm.getText().toString());

        // Login status 0 for the old password shows the server stored the change; the next line
        // proves the new password reaches the main screen.
        assertEquals(0, ask("/infocare/ws2/login.php", "uname", "meena", "upass", "meena123", "imei", IMEI).getInt("status"));
        assertEquals(MainNavigationActivity.class.getName(), signIn("meena", "meena456").getComponent().getClassName());
    }

    @Test
    public void emptyAndMismatchedPasswordsShowErrorsAndSendNothing() throws Exception {
        View v = openScreen("meena", "meena123", R.id.nav_ChangePassword).getView();
        EditText password = v.findViewById(R.id.edt_newpassword);
        EditText confirm = v.findViewById(R.id.edt_confirmpassword);
        View submit = v.findViewById(R.id.btn_submit);
        // Each click fills one more field, so each error checked is the first rule still failing:
        // empty new password, empty confirmation, then mismatch.
        submit.performClick();
        assertEquals(app.getString(R.string.str_Empty_Password), password.getError().toString());

        password.setText("meena456");
        submit.performClick();
        assertEquals(app.getString(R.string.str_Empty_Password), confirm.getError().toString());

        confirm.setText("meena457");
        submit.performClick();
        assertEquals(app.getString(R.string.str_PasswordNotMatch), confirm.getError().toString());

        // Cancel must clear the text and the errors; status 1 for the old password then shows no
        // request changed it.
        v.findViewById(R.id.btn_cancel).performClick();
        assertEquals("", password.getText().toString());
        assertNull(confirm.getError());
        assertEquals(1, ask("/infocare/ws2/login.php", "uname", "meena", "upass", "meena123", "imei", IMEI).getInt("status"));
    }
}
