/*
 * Shows the items assigned to the employee that are still pending. On view creation it makes sure
 * the shared ConstantData.dbAdapter is open, then posts the employee's gpsid as "eid" to the
 * pending-items URL. onRequestCompleted rewrites the pending_items table from the answer and
 * showPendingItems rebuilds the list from that table. Tapping accept or reject in a row posts that
 * item to the accept/reject URL; the answer's message is toasted and WSCall refetches the whole
 * list. Failures are only logged, and onRequestError does nothing, so a failed request leaves the
 * screen as it was.
 */
package com.alvatia.infocare.Fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvatia.infocare.HttpConnection.WebRequest;
import com.alvatia.infocare.HttpConnection.WebServicesURLs;
import com.alvatia.infocare.R;
import com.alvatia.infocare.data.ConstantData;
import com.alvatia.infocare.data.Pending_Inventory_Data;
import com.alvatia.infocare.database.GPS_DBAdapter;
import com.alvatia.infocare.database.GPS_DatabaseHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Items assigned to the employee and not yet accepted; each can be accepted or rejected.
 * The fetched items replace the rows of the pending_items table, and the list shows that table.
 */
public class PendinInventory_Fragment extends Fragment implements WebRequest.WebRequestListener {

    // The answer's keys and the table's columns are spelled alike
    private static final String[] COLUMNS = {ConstantData.DB_ASSIGN_BY, ConstantData.DB_PART_NUMBER, ConstantData.DB_AGAINST_CALL,
            ConstantData.DB_CUSTOMER_NAME, ConstantData.DB_COURIER_NAME, ConstantData.DB_TRACKING_NUMBER, ConstantData.DB_PRODUCT_NAME,
            ConstantData.DB_DESCRIPTION, ConstantData.DB_SERIAL_NUMBER, ConstantData.DB_CONDITIONS, ConstantData.DB_ITEM_ID};
    private RecyclerView recyclerView;
    private TextView txt_item_notFound;

    public PendinInventory_Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pending_inventory, container, false);
        txt_item_notFound = (TextView) view.findViewById(R.id.txt_item_notFound);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_pending_inventory);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        // The adapter is a static field shared with other code. It is created and opened here only
        // when no one has done so yet.
        if (ConstantData.dbAdapter == null) {
            ConstantData.dbAdapter = new GPS_DBAdapter(getActivity());
            ConstantData.dbAdapter.open();
        }
        WSCall();
        return view;
    }

    private void WSCall() {
        if (WebRequest.isConnectionAvailable(getActivity())) {
            Bundle bundle = new Bundle();
            // Concatenating with "" turns whatever the preference holds into a String; a null
            // reference would become the text "null".
            bundle.putString("eid", "" + ConstantData.gps_sharedPreference.getString("gpsid"));
            new WebRequest(getActivity(), PendinInventory_Fragment.this, "POST", WebServicesURLs.URL_GET_PENDING_ITEMS, bundle, true).execute();
        } else {
            Toast.makeText(getActivity(), getString(R.string.str_NoInternetAvailable), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestCompleted(String result) {
        try {
            JSONObject jobj = new JSONObject(result);
            // The table is cleared before the status is checked. A status 0 answer therefore
            // empties the list and toasts its message. A body that is not valid JSON throws before
            // this line and keeps the old rows.
            ConstantData.dbAdapter.deleteTableData(GPS_DatabaseHelper.TABLE_NAME_PENDING_ITEMS);
            if (jobj.getInt("status") == 0) {
                Toast.makeText(getActivity(), jobj.getString("message"), Toast.LENGTH_SHORT).show();
            } else {
                JSONArray jArray = jobj.getJSONArray("pending_items");
                for (int i = 0; i < jArray.length(); i++) {
                    ContentValues values = new ContentValues();
                    for (String column : COLUMNS) {
                        // getString throws when an item lacks one of the COLUMNS keys. The catch
                        // below then drops that item and all later ones, while earlier items stay
                        // inserted.
                        values.put(column, jArray.getJSONObject(i).getString(column));
                    }
                    ConstantData.dbAdapter.insertTableData(GPS_DatabaseHelper.TABLE_NAME_PENDING_ITEMS, values);
                }
            }
        } catch (Exception e) {
            Log.e("pending item error", "" + e.toString());
        }
        // Runs even after an exception, so the list always shows whatever the table holds at this
        // point.
        showPendingItems();
    }

    @Override
    public void onRequestError(String ErrorMessage) {

    }

    private void showPendingItems() {
        ArrayList<Pending_Inventory_Data> pending_Inventory_List = new ArrayList<>();
        Cursor cursor = ConstantData.dbAdapter.fetchAllData(GPS_DatabaseHelper.TABLE_NAME_PENDING_ITEMS, ConstantData.DB_ID);
        while (cursor.moveToNext()) {
            Pending_Inventory_Data data = new Pending_Inventory_Data();
            data.setAssign_by(GPS_DBAdapter.getDataFromColumn(cursor, ConstantData.DB_ASSIGN_BY));
            data.setPart_number(GPS_DBAdapter.getDataFromColumn(cursor, ConstantData.DB_PART_NUMBER));
            data.setProduct_name(GPS_DBAdapter.getDataFromColumn(cursor, ConstantData.DB_PRODUCT_NAME));
            data.setSerial_number(GPS_DBAdapter.getDataFromColumn(cursor, ConstantData.DB_SERIAL_NUMBER));
            data.setItem_id(GPS_DBAdapter.getDataFromColumn(cursor, ConstantData.DB_ITEM_ID));
            pending_Inventory_List.add(data);
        }
        cursor.close();
        // A new adapter is built on every refresh. With no rows, the "not found" text is shown and
        // the list is hidden, and the reverse when there are rows.
        recyclerView.setAdapter(new CaseListAdapter(pending_Inventory_List));
        txt_item_notFound.setVisibility(pending_Inventory_List.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(pending_Inventory_List.isEmpty() ? View.GONE : View.VISIBLE);
    }


    public class CaseListAdapter extends RecyclerView.Adapter<CaseListAdapter.MyViewHolder> implements ItemClickListener, WebRequest.WebRequestListener {

        private ArrayList<Pending_Inventory_Data> pending_inventory_Datas;

        public CaseListAdapter(ArrayList<Pending_Inventory_Data> pending_inventory_Datas) {
            this.pending_inventory_Datas = pending_inventory_Datas;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pending_inventory_list_row, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            Pending_Inventory_Data data = pending_inventory_Datas.get(position);
            holder.txt_Product_Name.setText(data.getProduct_name());
            // Each line shows a label from resources, a colon, and the value.
            holder.txt_Sr_number.setText(getResources().getString(R.string.str_sr_number) + ":" + data.getSerial_number());
            holder.txt_Part_Number.setText(getResources().getString(R.string.str_part) + ":" + data.getPart_number());
        }

        @Override
        public int getItemCount() {
            return pending_inventory_Datas.size();
        }

        // Accept ("1") or reject ("2") the item of that row
        @Override
        public void onClick(View view, int position, boolean isLongClick) {
            if (WebRequest.isConnectionAvailable(getActivity())) {
                Bundle bundle = new Bundle();
                bundle.putString("eid", "" + ConstantData.gps_sharedPreference.getString("gpsid"));
                bundle.putString("item_id", "" + pending_inventory_Datas.get(position).getItem_id());
                bundle.putString("assign_by", "" + pending_inventory_Datas.get(position).getAssign_by());
                // Only txt_accept and txt_reject get the holder's listener, so any id other than
                // txt_accept means reject.
                bundle.putString("status", view.getId() == R.id.txt_accept ? "1" : "2");
                new WebRequest(getActivity(), CaseListAdapter.this, "POST", WebServicesURLs.URL_ACCEPT_REJECT_ITEMS, bundle, true).execute();
            } else {
                Toast.makeText(getActivity(), getString(R.string.str_NoInternetAvailable), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onRequestCompleted(String result) {
            try {
                JSONObject jobj = new JSONObject(result);
                Toast.makeText(getActivity(), jobj.getString("message"), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.e("accept reject error", "" + e.toString());
            }
            // Refetches whether or not the answer parsed, so the list follows the server's current
            // state.
            WSCall();
        }

        @Override
        public void onRequestError(String ErrorMessage) {

        }

        ///////////////////////My View Holder/////////////////////////////////

        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView txt_Part_Number, txt_Product_Name, txt_Sr_number, txt_accept, txt_reject;

            public MyViewHolder(View view) {
                super(view);
                txt_Part_Number = (TextView) view.findViewById(R.id.txt_part_number);
                txt_Product_Name = (TextView) view.findViewById(R.id.txt_product_name);
                txt_Sr_number = (TextView) view.findViewById(R.id.txt_sr_number);
                txt_accept = (TextView) view.findViewById(R.id.txt_accept);
                txt_reject = (TextView) view.findViewById(R.id.txt_reject);
                // Both buttons share one listener; which one was pressed is told apart later by
                // view id in CaseListAdapter.onClick.
                txt_accept.setOnClickListener(MyViewHolder.this);
                txt_reject.setOnClickListener(MyViewHolder.this);
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition gives the row's current position in the adapter, not the
                // position it had when it was bound.
                CaseListAdapter.this.onClick(v, getAdapterPosition(), false);
            }
        }
    }

}
