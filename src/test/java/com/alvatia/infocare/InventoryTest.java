/*
 * Drives the pending-inventory and inventory screens through their rows' accept, reject and return
 * links, and after each step checks the list rows, the latest toast, the local pending_items table
 * and the server's active items for employee 101. The three helpers read a row's product name,
 * pick an entry in the return dialog and join the table's ids. The data traces through both tests:
 * item 1 (Thermal Printer) and item 2 (UPS 1 kVA) start pending, and item 3 (Barcode Scanner) is
 * already active. So accepting item 1 and rejecting item 2 leaves items 1 and 3 active.
 */
package com.alvatia.infocare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvatia.infocare.data.ConstantData;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class InventoryTest extends AppTestBase {

    @Test
    public void pendingItemsAreKeptInTheTableAndAcceptedOrRejected() throws Exception {
        View v = openScreen("asha", "asha123", R.id.nav_pending_inventory).getView();
        RecyclerView list = v.findViewById(R.id.recycler_view_pending_inventory);
        // Both pending rows must be bound before any row is read by child index.
        await(() -> list.getChildCount() == 2);
        assertEquals("Thermal Printer", product(list, 0));
        assertEquals("UPS 1 kVA", product(list, 1));
        // pendingTable orders by the table's id column, so "1 2" means both items are stored
        // locally in the same order the list shows them.
        assertEquals("1 2", pendingTable());

        // Accepting row 0 must drop it from both the list and the table, leaving only item 2.
        list.getChildAt(0).findViewById(R.id.txt_accept).performClick();
        await(() -> "Item accepted".equals(ShadowToast.getTextOfLatestToast()) && list.getChildCount() == 1);
        assertEquals("UPS 1 kVA", product(list, 0));
        assertEquals("2", pendingTable());

        list.getChildAt(0).findViewById(R.id.txt_reject).performClick();
        // Rejecting the last row empties the table, and the screen then swaps the hidden list for
        // the not-found text.
        await(() -> "Item rejected".equals(ShadowToast.getTextOfLatestToast()) && pendingTable().isEmpty());
        assertEquals(View.VISIBLE, v.findViewById(R.id.txt_item_notFound).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // The server now lists the accepted item 1 and the already active item 3; the rejected
        // item 2 is absent.
        JSONArray active = ask("/infocare/ws2/get_active_items.php", "eid", "101").getJSONArray("active_items");
        assertEquals(2, active.length());
        assertEquals("1", active.getJSONObject(0).getString("item_id"));
        assertEquals("3", active.getJSONObject(1).getString("item_id"));
    }

    @Test
    public void returnedItemsLeaveTheInventoryUntilNoneIsFound() throws Exception {
        // Accepts item 1 on the server with status 1 before the screen opens, so the inventory
        // lists it beside item 3.
        ask("/infocare/ws2/accept_reject_items.php", "eid", "101", "item_id", "1", "status", "1");
        View v = openScreen("asha", "asha123", R.id.nav_inventory).getView();
        RecyclerView list = v.findViewById(R.id.recycler_view_inventory);
        await(() -> list.getChildCount() == 2);
        assertEquals("Thermal Printer", product(list, 0));
        assertEquals("Barcode Scanner", product(list, 1));

        // Row 1 is the Barcode Scanner (item 3); returning it leaves only item 1 active on the
        // server.
        returnItem(list, 1, 1);
        await(() -> "Item returned".equals(ShadowToast.getTextOfLatestToast()) && list.getChildCount() == 1);
        assertEquals("Thermal Printer", product(list, 0));
        JSONArray active = ask("/infocare/ws2/get_active_items.php", "eid", "101").getJSONArray("active_items");
        assertEquals(1, active.length());
        assertEquals("1", active.getJSONObject(0).getString("item_id"));

        // Clears the first "Item returned" toast so the next wait can only be met by the second
        // return's toast.
        ShadowToast.reset();
        returnItem(list, 0, 2);
        await(() -> "Item returned".equals(ShadowToast.getTextOfLatestToast())
                && v.findViewById(R.id.txt_item_notFound).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
    }

    /** Taps the row's return link and picks the return type in the dialog the app shows. */
    private static void returnItem(RecyclerView list, int row, int returnType) {
        // The tap opens a dialog, and the most recent dialog is the one picked from; returnType is
        // a zero-based position in that dialog's list.
        list.getChildAt(row).findViewById(R.id.txt_return).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(returnType);
    }

    private static String product(RecyclerView list, int row) {
        // Rows are addressed by child index, so this reads only rows the RecyclerView has laid
        // out.
        return ((TextView) list.getChildAt(row).findViewById(R.id.txt_product_name)).getText().toString();
    }

    /** The item ids kept in the pending_items table. */
    private static String pendingTable() {
        StringBuilder ids = new StringBuilder();
        // Reads the app's own open database through ConstantData.dbAdapter; try-with-resources
        // closes the cursor even if a read fails.
        try (Cursor c = ConstantData.dbAdapter.database.rawQuery("SELECT item_id FROM pending_items ORDER BY id", null)) {
            while (c.moveToNext()) {
                // A space goes only between ids, so an empty table gives "" and one row gives just
                // its id, such as "2".
                ids.append(ids.length() == 0 ? "" : " ").append(c.getString(0));
            }
        }
        return ids.toString();
    }
}
