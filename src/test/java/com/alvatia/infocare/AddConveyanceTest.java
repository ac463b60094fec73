/*
 * Runs the Add Conveyance screen end to end on Robolectric against the test server, using the
 * helpers ask, await and openScreen and the fields app and IMEI inherited from AppTestBase. Each
 * test logs a user in, fills and submits the form as a user would, and then asks the server what
 * it stored. Steps wait with await or by idling the main looper, because the fragment fills
 * spinners, times and points from server replies. open punches the user in first so the screen has
 * today as an entry date; the date-less test skips that step.
 */
package com.alvatia.infocare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.LocalDate;

public class AddConveyanceTest extends AppTestBase {
    /**
     * ISO form yyyy-MM-dd, which the entry-date spinner and the server's entry_date are expected
     * to match.
     */
    private final String today = LocalDate.now().toString();

    @Test
    public void conveyanceWithPhotoIsPostedAndListedByTheServer() throws Exception {
        Fragment screen = open();
        View v = screen.getView();
        // The punch-in made by open gives the screen exactly this one date.
        assertEquals(today, ((Spinner) v.findViewById(R.id.spn_entrydate)).getSelectedItem());
        fill(v);
        // The server gives a start hour; the screen shows it as the start and the next hour as the
        // finish. For example, 9 becomes "09:00" and "10:00".
        int hour = Integer.parseInt(ask("/infocare/ws2/get_start_end_time.php", "eid", "101", "date", today).getString("start_end_time"));
        assertEquals(String.format("%02d:00", hour), text(v, R.id.txt_starttime));
        assertEquals(String.format("%02d:00", hour + 1), text(v, R.id.txt_finishtime));
        assertEquals("1.5", text(v, R.id.edt_points));

        // The camera app's part: it saves a photo where the app asked and returns
        Intent camera = openCamera(screen);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app chose where the photo goes; the test writes a 40x30 JPEG to that path, standing
        // in for the camera app.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivering RESULT_OK to the activity lets the fragment pick up the photo file.
        shadowOf(screen.requireActivity()).receiveResult(camera, Activity.RESULT_OK, null);

        v.findViewById(R.id.btn_submit_add_conv).performClick();
        // Submission is asynchronous; the success toast marks its end.
        await(() -> "Conveyance added successfully".equals(ShadowToast.getTextOfLatestToast()));
        // After success the call number and points are cleared for the next entry.
        assertEquals("", text(v, R.id.edt_CallNumber));
        assertEquals("", text(v, R.id.edt_points));

        // Reads back the first conveyance of today for employee 101.
        JSONObject c = ask("/infocare/ws2/get_conveyance.php", "eid", "101", "sdate", today, "edate", today)
                .getJSONArray("conveyance_list").getJSONObject(0);
        // Fields are joined with "|" on both sides so a mismatch shows every value in one failure
        // message; the expected values are the choices made in fill, as the server names them.
        assertEquals(String.join("|", today, "Conveyance", "CALL-7001", "Sunrise Clinic", String.format("%02d:00", hour),
                        String.format("%02d:00", hour + 1), "Bus", "1.5", "120", "Breakdown", "Yes", "Visited site"),
                String.join("|", c.getString("entry_date"), c.getString("type_name"), c.getString("call_number"),
                        c.getString("customer_name"), c.getString("start_time"), c.getString("end_time"), c.getString("mode_name"),
                        c.getString("point"), c.getString("camt"), c.getString("rtype"), c.getString("supporting"), c.getString("remarks")));
        // The stored upload name shows the photo reached the server as a JPEG.
        assertTrue(c.getString("document_upload").endsWith(".jpg"));

        // The next claim with supporting "Yes" needs a photo of its own
        fill(v);
        v.findViewById(R.id.btn_submit_add_conv).performClick();
        assertEquals(app.getString(R.string.str_required_field_attachment), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void submitNeedsTheTypeTheFieldsAndAPhotoWhenSupporting() throws Exception {
        Fragment screen = open();
        View v = screen.getView();
        View submit = v.findViewById(R.id.btn_submit_add_conv);
        // Validation runs in order: type first, then the fields, then the photo.
        submit.performClick();
        assertEquals(app.getString(R.string.str_required_field_type), ShadowToast.getTextOfLatestToast());

        select(v, R.id.spn_type, 3);
        submit.performClick();
        assertEquals(app.getString(R.string.str_required_field), ShadowToast.getTextOfLatestToast());

        fill(v);
        // the camera was opened, and left without a photo
        Intent camera = openCamera(screen);
        // A cancelled camera result leaves no photo, so the attachment check fails.
        shadowOf(screen.requireActivity()).receiveResult(camera, Activity.RESULT_CANCELED, null);
        submit.performClick();
        assertEquals(app.getString(R.string.str_required_field_attachment), ShadowToast.getTextOfLatestToast());
        // Idling lets any pending request finish; status 0 for today's list then shows nothing was
        // stored.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ask("/infocare/ws2/get_conveyance.php", "eid", "101", "sdate", today, "edate", today).getInt("status"));
    }

    @Test
    public void withoutAttendanceDatesNothingIsAskedForADateAndTheSubmitWantsOne() throws Exception {
        View v = openScreen("asha", "asha123", R.id.nav_AddConveyance).getView();
        await(() -> !ShadowLog.getLogsForTag("result").isEmpty()); // the server has no attendance of hers
        // The type is set to 3 and a mode is chosen, then the type is switched back to 1, so the
        // form ends as a type-1 entry filled after a type-3 choice.
        select(v, R.id.spn_type, 3);
        select(v, R.id.spn_mode, 6);
        select(v, R.id.spn_type, 1);
        ((EditText) v.findViewById(R.id.edt_CallNumber)).setText("CALL-7002");
        ((EditText) v.findViewById(R.id.edt_CustomerName)).setText("Sunrise Clinic");
        select(v, R.id.spn_location, 1);
        select(v, R.id.spn_CallType, 2);
        select(v, R.id.spn_CallStatus, 2);
        await(() -> !text(v, R.id.edt_points).isEmpty());
        ((EditText) v.findViewById(R.id.edt_clm_amt)).setText("80");
        v.findViewById(R.id.btn_submit_add_conv).performClick();
        // With no entry date the submit stops at the required-field message.
        assertEquals(app.getString(R.string.str_required_field), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAGeocoderTheFromPlaceComesFromTheReverseGeocoder() throws Exception {
        // With no platform Geocoder the app must find the From place another way; the test posts a
        // tracked position for this user's device id from the login reply, so there is a point to
        // look up.
        ShadowGeocoder.setIsPresent(false);
        String device = ask("/infocare/ws2/login.php", "uname", "asha", "upass", "asha123", "imei", IMEI).getString("uniqueId");
        ask("/tracking", "id", device, "lat", "18.5308", "lon", "73.8475");
        View v = open().getView();
        select(v, R.id.spn_type, 3);
        await(() -> !text(v, R.id.txt_starttime).isEmpty());
        // Confirming the start-time picker is the step after which the From place gets filled.
        v.findViewById(R.id.txt_starttime).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> text(v, R.id.txt_LocationFrom).startsWith("Jangli Maharaj Road, Shivajinagar, Pune"));
    }

    /** Picks the camera in the photo dialog as a user would; returns what the app asked the camera app for. */
    private Intent openCamera(Fragment screen) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.getView().findViewById(R.id.img_attachment).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The intent of the next activity started for a result, which here is the camera request.
        return shadowOf(screen.requireActivity()).getNextStartedActivityForResult().intent;
    }

    /** Punches asha in today (as the server records it), then opens Add Conveyance once its entry dates are in. */
    private Fragment open() throws Exception {
        // The punch-in for employee 101 gives today an attendance date for the entry-date spinner.
        ask("/infocare/ws2/punch_in_out.php", "eid", "101", "in_address", "Jangli Maharaj Road, Shivajinagar, Pune");
        Fragment screen = openScreen("asha", "asha123", R.id.nav_AddConveyance);
        Spinner dates = screen.getView().findViewById(R.id.spn_entrydate);
        // Waits until exactly one entry date has loaded.
        await(() -> dates.getCount() == 1);
        return screen;
    }

    /** Fills a conveyance (type position 3) as a user would, waiting for the times and points the server gives. */
    private static void fill(View v) throws Exception {
        // The type comes first because the times and points depend on it; each wait covers a
        // server reply.
        select(v, R.id.spn_type, 3);
        await(() -> !text(v, R.id.txt_starttime).isEmpty());
        ((EditText) v.findViewById(R.id.edt_CallNumber)).setText("CALL-7001");
        ((EditText) v.findViewById(R.id.edt_CustomerName)).setText("Sunrise Clinic");
        select(v, R.id.spn_location, 1);
        select(v, R.id.spn_CallType, 2);
        select(v, R.id.spn_CallStatus, 2);
        await(() -> !text(v, R.id.edt_points).isEmpty());
        select(v, R.id.spn_mode, 1);
        ((EditText) v.findViewById(R.id.edt_clm_amt)).setText("120");
        ((EditText) v.findViewById(R.id.edt_remark)).setText("Visited site");
    }

    private static void select(View v, int spinner, int position) {
        ((Spinner) v.findViewById(spinner)).setSelection(position);
        // Idling runs the selection listener and any work it posted before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
