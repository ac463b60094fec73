/*
 * Robolectric tests of the conveyance-view screen against the test server. Each test seeds
 * conveyances by posting the same multipart form as the web client, logs in as asha and opens the
 * screen with helpers inherited from AppTestBase, fills the start and end fields through the app's
 * date pickers, taps Go, then waits for either the list adapter or a toast. Values the server
 * generates, such as the photo link and the empty-range message, are fetched from the server with
 * ask rather than written into the test.
 */
package com.alvatia.infocare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ViewConveyanceTest extends AppTestBase {

    @Test
    public void rangeListsAHeaderRowThenTheConveyancesWithTheirAttachmentLink() throws Exception {
        addConveyance("2024-03-05", "CALL-7001", false);
        addConveyance("2024-03-20", "CALL-7002", true);
        addConveyance("2024-04-02", "CALL-7003", false);
        View v = openScreen("asha", "asha123", R.id.nav_ViewConveyance).getView();
        // Picker months count from 0, so (2024, 2, 1) is 1 March 2024, which the next assertion
        // checks as "2024-03-01".
        pickDate(v, R.id.txt_starttime_viewConveyance, 2024, 2, 1);
        pickDate(v, R.id.txt_finishtime_viewConveyance, 2024, 2, 31);
        assertEquals("2024-03-01", ((TextView) v.findViewById(R.id.txt_starttime_viewConveyance)).getText().toString());
        v.findViewById(R.id.btn_go_viewConveyance).performClick();
        ListView list = v.findViewById(R.id.mListView);
        await(() -> list.getAdapter() != null);
        ListAdapter rows = list.getAdapter();
        // The count is a header row plus the two March conveyances; the one dated 2024-04-02 lies
        // after the end date 2024-03-31 and is left out.
        assertEquals(3, rows.getCount());

        View header = rows.getView(0, null, list);
        assertEquals("S.No.|Date|CallNumber|Point|Attachment", cells(header, R.id.tvName0, R.id.tvName1, R.id.tvName3, R.id.tvName10, R.id.tvName17));
        assertEquals(Typeface.BOLD, ((TextView) header.findViewById(R.id.tvName0)).getTypeface().getStyle());
        View first = rows.getView(1, null, list);
        // The trailing empty cell is the attachment column, because this conveyance was posted
        // without a photo.
        assertEquals("1|2024-03-05|CALL-7001|Bus|1.5|120.0|", cells(first, R.id.tvName0, R.id.tvName1, R.id.tvName3, R.id.tvName9,
                R.id.tvName10, R.id.tvName12, R.id.tvName17));
        View second = rows.getView(2, null, list);
        TextView link = second.findViewById(R.id.tvName17);
        assertEquals("2|2024-03-20|CALL-7002|View", cells(second, R.id.tvName0, R.id.tvName1, R.id.tvName3, R.id.tvName17));
        // The photo link is built by the server, so the test reads it from a one-day query for
        // 2024-03-20 and compares it with the row's URLSpan.
        String document = ask("/infocare/ws2/get_conveyance.php", "eid", "101", "sdate", "2024-03-20", "edate", "2024-03-20")
                .getJSONArray("conveyance_list").getJSONObject(0).getString("document_upload");
        assertEquals(document, ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].getURL());
        // A recycled row keeps no link of the row it showed before
        assertEquals("", ((TextView) rows.getView(1, second, list).findViewById(R.id.tvName17)).getText().toString());
    }

    @Test
    public void rangeWithoutConveyanceShowsTheServersMessage() throws Exception {
        // No conveyance is added here, so the January range matches nothing on the server.
        View v = openScreen("asha", "asha123", R.id.nav_ViewConveyance).getView();
        pickDate(v, R.id.txt_starttime_viewConveyance, 2024, 0, 1);
        pickDate(v, R.id.txt_finishtime_viewConveyance, 2024, 0, 31);
        v.findViewById(R.id.btn_go_viewConveyance).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(ask("/infocare/ws2/get_conveyance.php", "eid", "101", "sdate", "2024-01-01", "edate", "2024-01-31")
                .getString("message"), ShadowToast.getTextOfLatestToast());
        // The adapter is still null, so a failed query leaves the list unset rather than showing
        // only a header.
        assertNull(((ListView) v.findViewById(R.id.mListView)).getAdapter());
    }

    /** Another client (the web form) adds a conveyance of asha, with a photo if asked. */
    private static void addConveyance(String date, String callNumber, boolean photo) throws Exception {
        MultipartEntity form = new MultipartEntity();
        String[] fields = {"eid", "101", "entry_date", date, "call_no", callNumber, "customer_name", "Sunrise Clinic",
                "convtypeid", "1", "stime", "10:00", "ftime", "11:00", "mode", "1", "points", "1.5", "distance", "0",
                "camt", "120", "call_type", "2", "supporting", photo ? "Yes" : "No", "remarks", "Visited site"};
        // The array holds name-value pairs, so i steps by 2: fields[i] is the part name and
        // fields[i + 1] its value.
        for (int i = 0; i < fields.length; i += 2) {
            form.addPart(fields[i], new StringBody(fields[i + 1]));
        }
        if (photo) {
            // A small non-empty body is enough for the server to store a photo and return a
            // document link.
            form.addPart("imgupload", new ByteArrayBody(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}, "photo.jpg"));
        }
        HttpPost post = new HttpPost(server + "/infocare/ws2/add_conveyance.php");
        post.setEntity(form);
        // Only the side effect is needed; consumeContent reads the response to its end and does
        // not check it.
        new DefaultHttpClient().execute(post).getEntity().consumeContent();
    }

    /** Taps the date field and sets the date in the picker the app shows (month from 0). */
    private static void pickDate(View v, int field, int year, int month, int day) {
        v.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the date-set callback so the field's text is updated before
        // the caller reads it or opens the next picker.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins the text of the given views in order with "|", with no separator before the first; a
     * view with empty text still adds its separator.
     */
    private static String cells(View row, int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            text.append(text.length() == 0 ? "" : "|").append(((TextView) row.findViewById(id)).getText());
        }
        return text.toString();
    }
}
