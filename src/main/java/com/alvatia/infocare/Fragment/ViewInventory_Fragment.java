/*
 * Lists the user's active inventory items in a RecyclerView and lets each one be returned. WSCall
 * posts the stored gps id to the active-items endpoint; onRequestCompleted parses the reply into
 * Pending_Inventory_Data objects and installs a new CaseListAdapter. Each row's return text opens
 * a dialog of three return types, and the adapter posts the choice to the return-item endpoint.
 * The adapter's own completion handler then reloads the list through WSCall. The outer
 * progressDialog field is shared by the fragment and the adapter, so only one request's dialog is
 * held at a time.
 */
package com.alvatia.infocare.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewInventory_Fragment extends Fragment implements WebRequest.WebRequestListener {

    /**
     * Shared with CaseListAdapter; each request start replaces it with a new dialog that the
     * matching completion handler cancels.
     */
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    /**
     * Replaced by a new list on every non-empty reply, and that list is handed to a new adapter.
     */
    private ArrayList<Pending_Inventory_Data> view_Inventory_List = new ArrayList<>();
    /**
     * Made visible when the server returns an empty active-items array.
     */
    private TextView txt_item_notFound;


    public ViewInventory_Fragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_view_inventory_, container, false);
        txt_item_notFound = (TextView) view.findViewById(R.id.txt_item_notFound);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_inventory);
        // Added here in onCreateView rather than on each reply, so reloading the list does not add
        // more dividers.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        // Starts loading items as soon as the view exists; rows appear when onRequestCompleted
        // installs the adapter.
        WSCall();
        return view;
    }

    /**
     * Posts the stored gps id as "eid"; it is called on first display and again after every
     * completed return request.
     */
    private void WSCall() {
        if (WebRequest.isConnectionAvailable(getActivity())) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Please Wait!");
            progressDialog.show();
            String gps_id = ConstantData.gps_sharedPreference.getString("gpsid");
            Bundle bundle = new Bundle();
            bundle.putString("eid", "" + gps_id);
            new WebRequest(getActivity(), ViewInventory_Fragment.this, "POST", WebServicesURLs.URL_GET_ACTIVE_ITEMS, bundle, false).execute();
        } else {
            Toast.makeText(getActivity(), getString(R.string.str_NoInternetAvailable), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestCompleted(String result) {
        if (result != null) {
            // progressDialog was created by WSCall, the only request that reports to this handler.
            progressDialog.cancel();

            try {
                JSONObject jobj = new JSONObject(result);
                int status = jobj.getInt("status");
                if (status == 0) {
                    Toast.makeText(getActivity(), jobj.getString("message"), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    Log.e("Active item result", "" + result.toString());
                }

                try {
                    // A reply without "active_items" throws here and is caught below, leaving the
                    // displayed list unchanged.
                    JSONArray jArray = jobj.getJSONArray("active_items");
                    Pending_Inventory_Data data;
                    if (jArray.length() > 0) {
                        // A new list is built and given to a new adapter, so each reload fully
                        // replaces the displayed rows.
                        view_Inventory_List = new ArrayList<>();
                        for (int i = 0; i < jArray.length(); i++) {
                            data = new Pending_Inventory_Data();
                            data.setAssign_by(jArray.getJSONObject(i).getString("assign_by"));
                            data.setPart_number(jArray.getJSONObject(i).getString("part_number"));
                            data.setAgainst_call(jArray.getJSONObject(i).getString("against_call"));
                            data.setCustomer_name(jArray.getJSONObject(i).getString("customer_name"));
                            data.setCourier_name(jArray.getJSONObject(i).getString("courier_name"));
                            data.setTracking_number(jArray.getJSONObject(i).getString("tracking_number"));
                            data.setProduct_name(jArray.getJSONObject(i).getString("product_name"));
                            data.setDescription(jArray.getJSONObject(i).getString("description"));
                            data.setSerial_number(jArray.getJSONObject(i).getString("serial_number"));
                            data.setConditions(jArray.getJSONObject(i).getString("conditions"));
                            data.setItem_id(jArray.getJSONObject(i).getString("item_id"));

                            view_Inventory_List.add(data);
                        }

                        CaseListAdapter caseListAdapter = new CaseListAdapter(getActivity(), view_Inventory_List);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                        // The layout manager and adapter are set again on every reload.
                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.setAdapter(caseListAdapter);
                        //layout down animation
                        runLayoutAnimation(recyclerView);
                    } else {
                        // Empty array: the list is hidden and the not-found text is shown.
                        txt_item_notFound.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }

                } catch (Exception e) {

                }

            } catch (Exception e) {
                Log.e("pending item  error", "" + e.toString());
            }
        }
    }

    @Override
    public void onRequestError(String ErrorMessage) {

    }

    //layout down animation
    private void runLayoutAnimation(final RecyclerView recyclerView) {
        try {
            final Context context = recyclerView.getContext();
            // Sets the fall-down animation, rebinds all rows and schedules the animation so the
            // visible rows animate on the next layout; the adapter must already be set, which
            // onRequestCompleted does just before calling this.
            final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down);
            recyclerView.setLayoutAnimation(controller);
            recyclerView.getAdapter().notifyDataSetChanged();
            recyclerView.scheduleLayoutAnimation();
        } catch (Exception e) {
            Log.e("runLayoutAnimation", "" + e.toString());
        }
    }


    /**
     * Row adapter over the parsed items; it also listens for the return-item request that it
     * sends.
     */
    public class CaseListAdapter extends RecyclerView.Adapter<CaseListAdapter.MyViewHolder> implements WebRequest.WebRequestListener {

        /**
         * One listener shared by all holders; each bind replaces it, and the clicked holder
         * supplies the position at click time.
         */
        ItemClickListener clickListener;
        private String TAG = "CaseListAdapter";
        private ArrayList<Pending_Inventory_Data> view_inventory_Datas;
        private Activity activity;
        /**
         * Last holder bound; the click handler reads txt_edit's id from it, which matches every
         * row because all rows inflate the same layout.
         */
        private MyViewHolder holder;

        public CaseListAdapter(Activity activity, ArrayList<Pending_Inventory_Data> view_inventory_Datas) {
            this.view_inventory_Datas = view_inventory_Datas;
            this.activity = activity;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.inventory_list_row, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            this.holder = holder;
            Pending_Inventory_Data data = view_inventory_Datas.get(position);
            this.holder.txt_Product_Name.setText(data.getProduct_name());
            // Labelled values are shown as label:value, for example the serial-number label, then
            // ":", then the item's serial number.
            this.holder.txt_Sr_number.setText(getResources().getString(R.string.str_sr_number) + ":" + data.getSerial_number());
            this.holder.txt_Part_Number.setText(getResources().getString(R.string.str_part) + ":" + data.getPart_number());
            this.holder.setClickListener(new ItemClickListener() {
                @Override
                public void onClick(View view, int position, boolean isLongClick) {
                    // Only clicks on the return text open the dialog.
                    if (view.getId() == CaseListAdapter.this.holder.txt_edit.getId()) {
                        // Dialog choices appear in this order, and the chosen label text itself is
                        // sent as return_type.
                        final String[] retutrnType = {getResources().getString(R.string.str_cmrr), getResources().getString(R.string.str_same), getResources().getString(R.string.str_faulty)};
                        AlertDialog.Builder bulder = new AlertDialog.Builder(getActivity());
                        bulder.setTitle(getResources().getString(R.string.str_return_type));
                        bulder.setItems(retutrnType, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // position here is the listener's parameter, the clicked holder's
                                // position passed by MyViewHolder.onClick, which shadows the bind
                                // position.
                                WSCall_Return(position, retutrnType[which]);
                            }
                        });
                        bulder.show();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return view_inventory_Datas.size();
        }

        /**
         * Posts the item's id and assign_by with the chosen return type; position must still be a
         * valid index into view_inventory_Datas.
         */
        private void WSCall_Return(int position, String return_type) {
            if (WebRequest.isConnectionAvailable(getActivity())) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle("Please Wait!");
                progressDialog.show();
                String gps_id = ConstantData.gps_sharedPreference.getString("gpsid");
                Bundle bundle = new Bundle();
                bundle.putString("eid", "" + gps_id);
                bundle.putString("item_id", "" + view_inventory_Datas.get(position).getItem_id());
                bundle.putString("return_type", "" + return_type);
                bundle.putString("assign_by", "" + view_inventory_Datas.get(position).getAssign_by());
                // The adapter itself receives this reply, not the fragment.
                new WebRequest(getActivity(), CaseListAdapter.this, "POST", WebServicesURLs.URL_RETURN_ITEM, bundle, false).execute();
            } else {
                Toast.makeText(getActivity(), getString(R.string.str_NoInternetAvailable), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onRequestCompleted(String result) {
            // A non-null reply closes the dialog and reloads the list before parsing, so the list
            // refreshes even when the message cannot be read.
            if (result != null) {
                progressDialog.cancel();
                // WSCall opens its own dialog in the same shared field.
                WSCall();
                try {
                    JSONObject jobj = new JSONObject(result);
                    Toast.makeText(getActivity(), jobj.getString("message"), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {

                }
            }
        }

        @Override
        public void onRequestError(String ErrorMessage) {

        }

        ///////////////////////My View Holder/////////////////////////////////

        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView txt_Part_Number, txt_Product_Name, txt_Sr_number, txt_edit;
            public LinearLayout ll_cases;
            public ImageView img_icon;

            public MyViewHolder(View view) {
                super(view);
                ll_cases = (LinearLayout) view.findViewById(R.id.ll_cases);
                txt_Part_Number = (TextView) view.findViewById(R.id.txt_part_number);
                txt_Product_Name = (TextView) view.findViewById(R.id.txt_product_name);
                txt_Sr_number = (TextView) view.findViewById(R.id.txt_sr_number);
                txt_edit = (TextView) view.findViewById(R.id.txt_return);
                txt_edit.setOnClickListener(MyViewHolder.this);
            }

            @Override
            public void onClick(View v) {
                // Forwards to the shared listener with the holder's current position; this handler
                // always reports isLongClick as false.
                clickListener.onClick(v, getPosition(), false);
            }


            public void setClickListener(ItemClickListener itemClickListener) {
                // Writes the adapter-level field, so the most recent call from any holder decides
                // which listener runs.
                CaseListAdapter.this.clickListener = itemClickListener;
            }
        }
    }

}
