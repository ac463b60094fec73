/*
 * Drives the Indent screen from the main drawer. open() first accepts a pending item on the
 * server, then waits until the part-number spinner has loaded. The first test steps the quantity
 * counter, fills the form and submits. It then checks that the form resets and that the server's
 * in-memory indent list holds one record with the entered fields. The second stops the server
 * before submitting, to check that a failed request still closes its progress dialog and shows a
 * toast.
 */
package com.alvatia.infocare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

public class IndentTest extends AppTestBase {

    @Test
    public void indentCarriesThePartAndQuantityAndResetsTheForm() throws Exception {
        View v = open();
        Spinner parts = v.findViewById(R.id.spnr_indent_partNumber);
        // Position 0 is the "Select" prompt; the two part numbers follow in the order the server
        // returns them.
        assertEquals("Select PN-1001 PN-2001", parts.getItemAtPosition(0) + " " + parts.getItemAtPosition(1) + " " + parts.getItemAtPosition(2));

        TextView quantity = v.findViewById(R.id.txt_item_number);
        View minus = v.findViewById(R.id.txt_item_minus), plus = v.findViewById(R.id.txt_item_plus);
        // Minus at zero leaves the count at 0; three plus and one minus then give 2.
        minus.performClick();
        assertEquals("0", quantity.getText().toString());
        plus.performClick();
        plus.performClick();
        plus.performClick();
        minus.performClick();
        assertEquals("2", quantity.getText().toString());

        EditText callNumber = v.findViewById(R.id.edt_indent_callnumber);
        callNumber.setText("CALL-5003");
        ((EditText) v.findViewById(R.id.edt_indent_customerName)).setText("City Pharma");
        ((EditText) v.findViewById(R.id.edt_indent_Faulty_spare_number)).setText("FS-17");
        // Picks the second part number and the second "against" option. The looper is idled so the
        // spinners' selection callbacks run before the submit.
        parts.setSelection(2);
        Spinner against = v.findViewById(R.id.spnr_indent_against);
        against.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        v.findViewById(R.id.btn_add_intent).performClick();
        // The quantity returning to 0 signals that the reply arrived and the form reset, so the
        // other fields are checked only after this.
        await(() -> quantity.getText().toString().equals("0"));
        assertEquals("", callNumber.getText().toString());
        assertEquals(0, parts.getSelectedItemPosition());
        assertEquals(0, against.getSelectedItemPosition());

        // The stub keeps indents in memory and has no call that lists them
        List<Map<String, Object>> indents = stored("indents");
        assertEquals(1, indents.size());
        Map<String, Object> indent = indents.get(0);
        // Every stored field is joined into one string, so a single assertion compares the whole
        // record.
        assertEquals("101 CALL-5003 City Pharma PN-2001 8 2 FS-17 Call", indent.get("eid") + " " + indent.get("call_number") + " "
                + indent.get("customer_name") + " " + indent.get("part_number") + " " + indent.get("assign_by") + " "
                + indent.get("quantity") + " " + indent.get("faulty_spare_number") + " " + indent.get("indent_against"));
    }

    @Test
    public void aFailedSubmitClosesItsProgressAndSaysSo() throws Exception {
        View v = open();
        // With the server stopped the submit's request fails. The progress dialog must be showing
        // right after the click and gone once the error toast appears.
        stub.stop();
        v.findViewById(R.id.btn_add_intent).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        int toasts = ShadowToast.shownToastCount();
        await(() -> ShadowToast.shownToastCount() > toasts);
        assertFalse(progress.isShowing());
    }

    /** Accepts one of asha's pending items, opens Indent and waits for her two active part numbers. */
    private View open() throws Exception {
        // Accepted directly on the server before the screen opens, so the part list the screen
        // loads reflects the change.
        ask("/infocare/ws2/accept_reject_items.php", "eid", "101", "item_id", "1", "status", "1");
        View v = openScreen("asha", "asha123", R.id.nav_indent).getView();
        Spinner parts = v.findViewById(R.id.spnr_indent_partNumber);
        // Three entries means the prompt plus two part numbers; waiting avoids reading the spinner
        // before the server's reply fills it.
        await(() -> parts.getCount() == 3);
        return v;
    }
}
