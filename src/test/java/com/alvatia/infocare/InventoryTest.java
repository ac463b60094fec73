package com.alvatia.infocare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

public class InventoryTest extends AppTestBase {
    @Test
    public void probe() throws Exception {
        Fragment f = openScreen("asha", "asha123", R.id.nav_pending_inventory);
        RecyclerView rv = f.getView().findViewById(R.id.recycler_view_pending_inventory);
        await(() -> rv.getAdapter() != null);
        System.out.println("PROBE children " + rv.getChildCount() + " items " + rv.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("PROBE children " + rv.getChildCount());
        Fragment g = openScreen("meena", "meena123", R.id.nav_AddConveyance);
        Spinner s = g.getView().findViewById(R.id.spn_type);
        s.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("PROBE ll_conv " + g.getView().findViewById(R.id.ll_conv_selected).getVisibility());
    }
}
