/*
 * Shows a form whose part-number spinner is filled from the active-items web service and whose
 * contents are posted to the add-intent web service. onCreateView wires the views and starts the
 * active-items request at once, while the add request starts only from the button. Both requests
 * report to the same onRequestCompleted, which tells them apart by whether the reply carries an
 * "active_items" array. The two ArrayLists hold parallel part-number and assign-by values indexed
 * by spinner position, and numberOfItems is the quantity mirrored in txt_item_number.
 */
package com.alvatia.infocare.Fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alvatia.infocare.HttpConnection.WebRequest;
import com.alvatia.infocare.HttpConnection.WebServicesURLs;
import com.alvatia.infocare.R;
import com.alvatia.infocare.data.ConstantData;
import com.alvatia.infocare.data.Pending_Inventory_Data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own views and as the listener for both of its WebRequest
 * calls.
 */
public class IndentFragment extends Fragment implements View.OnClickListener, WebRequest.WebRequestListener {

    private EditText edt_indent_callnumber, edt_indent_customerName, edt_indent_Faulty_spare_number;
    private Spinner spnr_indent_against, spnr_indent_partNumber;
    private TextView txt_item_number, txt_item_minus, txt_item_plus;
    private Button btn_add_intent;
    /**
     * Quantity to request; the minus handler keeps it at zero or above, and it is sent as the text
     * of txt_item_number.
     */
    private int numberOfItems = 0;
    /**
     * Created only by WsCall, so it stays null until the first add request; the completion and
     * error handlers check for null before cancelling it.
     */
    private ProgressDialog progressDialog;
    /**
     * Assign-by value for each part-number spinner row, at the same index as
     * view_Inventory_PartNumber; index 0 holds the select placeholder.
     */
    private ArrayList<String> view_Inventory_AssignBy = new ArrayList<>();
    /**
     * Part-number spinner entries: the select placeholder at index 0, then one entry per distinct
     * part number.
     */
    private ArrayList<String> view_Inventory_PartNumber = new ArrayList<>();
    private LinearLayout ll_main;

    public IndentFragment() {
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
        View view = inflater.inflate(R.layout.fragment_indent, container, false);

        txt_item_minus = (TextView) view.findViewById(R.id.txt_item_minus);
        txt_item_number = (TextView) view.findViewById(R.id.txt_item_number);
        txt_item_plus = (TextView) view.findViewById(R.id.txt_item_plus);
        edt_indent_callnumber = (EditText) view.findViewById(R.id.edt_indent_callnumber);
        edt_indent_customerName = (EditText) view.findViewById(R.id.edt_indent_customerName);
        edt_indent_Faulty_spare_number = (EditText) view.findViewById(R.id.edt_indent_Faulty_spare_number);
        btn_add_intent = (Button) view.findViewById(R.id.btn_add_intent);
        spnr_indent_against = (Spinner) view.findViewById(R.id.spnr_indent_against);
        spnr_indent_partNumber = (Spinner) view.findViewById(R.id.spnr_indent_partNumber);

        ll_main = (LinearLayout) view.findViewById(R.id.ll_main);

        txt_item_minus.setOnClickListener(this);
        txt_item_plus.setOnClickListener(this);
        btn_add_intent.setOnClickListener(this);

        // Shows the current quantity so the counter text and numberOfItems start equal.
        txt_item_number.setText("" + numberOfItems);
        // Schedules the fall-down animation for ll_main's children; it runs on the next layout
        // pass.
        runLayoutAnimation(ll_main);
        // Loads the spinner's part numbers; the reply arrives later through onRequestCompleted.
        WSCall_GetPart();
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_item_minus:
                // Floor at zero: pressing minus at 0 leaves 0, so the quantity sent is never
                // negative.
                if (numberOfItems > 0) {
                    numberOfItems--;
                    txt_item_number.setText("" + numberOfItems);
                }
                break;
            case R.id.txt_item_plus:
                numberOfItems++;
                txt_item_number.setText("" + numberOfItems);
                break;
            case R.id.btn_add_intent:
                WsCall();
                break;
        }
    }

    /**
     * Reads the form, turns the spinner selections into strings and posts them as form fields to
     * the add-intent URL, with the stored gps id as "eid".
     */
    public void WsCall() {
        String part_number = "", assign_by = "", against_call = "";
        // If any lookup here throws, the values keep their empty defaults and the request is still
        // sent.
        try {
            // Position 0 is the select placeholder and -1 means nothing is selected, so both
            // values are sent empty unless a real part is chosen.
            if (spnr_indent_partNumber.getSelectedItemPosition() <= 0) {
                part_number = "";
                assign_by = "";
            } else{
                // The same spinner position indexes both parallel lists; for example, spinner row
                // 2 sends view_Inventory_PartNumber[2] and view_Inventory_AssignBy[2].
                part_number = view_Inventory_PartNumber.get(spnr_indent_partNumber.getSelectedItemPosition());
                assign_by = view_Inventory_AssignBy.get(spnr_indent_partNumber.getSelectedItemPosition());
            }
            // Row 0 of the against spinner counts as no choice and sends an empty string; any
            // other row sends that row's text.
            against_call = spnr_indent_against.getSelectedItemPosition() == 0 ? "" : spnr_indent_against.getSelectedItem().toString();
        } catch (Exception e) {

        }
        if (WebRequest.isConnectionAvailable(getActivity())) {
            try {
                // The dialog is closed by onRequestCompleted or onRequestError, or by the catch
                // below if building the request throws.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle("Please Wait!");
                progressDialog.show();
                String gps_id = ConstantData.gps_sharedPreference.getString("gpsid");
                Bundle bundle = new Bundle();
                bundle.putString("eid", "" + gps_id);
                bundle.putString("call_number", "" + edt_indent_callnumber.getText().toString());
                bundle.putString("customer_name", "" + edt_indent_customerName.getText().toString());
                bundle.putString("part_number", "" + part_number);
                bundle.putString("assign_by", "" + assign_by);
                // Quantity is read back from the counter text, which onClick keeps equal to
                // numberOfItems.
                bundle.putString("quantity", "" + txt_item_number.getText().toString());
                bundle.putString("faulty_spare_number", "" + edt_indent_Faulty_spare_number.getText().toString());
                bundle.putString("indent_against", "" + against_call);
                // The listener is this fragment, so this reply lands in the same
                // onRequestCompleted as the active-items reply.
                new WebRequest(getActivity(), IndentFragment.this, "POST", WebServicesURLs.URL_ADD_INTENT, bundle, false).execute();
            } catch (Exception e) {
                progressDialog.cancel();
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.str_NoInternetAvailable), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests this user's active items to fill the part-number spinner; unlike WsCall it shows no
     * progress dialog.
     */
    private void WSCall_GetPart() {
        if (WebRequest.isConnectionAvailable(getActivity())) {
            String gps_id = ConstantData.gps_sharedPreference.getString("gpsid");
            Bundle bundle = new Bundle();
            bundle.putString("eid", "" + gps_id);
            new WebRequest(getActivity(), IndentFragment.this, "POST", WebServicesURLs.URL_GET_ACTIVE_ITEMS, bundle, false).execute();
        } else {
            Toast.makeText(getActivity(), getString(R.string.str_NoInternetAvailable), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles replies from both requests: status 0 shows the server's message; otherwise a reply
     * with "active_items" rebuilds the spinner, and one without it is taken as a successful add
     * and clears the form. A null result is ignored.
     */
    @Override
    public void onRequestCompleted(String result) {
        if (result != null) {
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            try {
                JSONObject jobj = new JSONObject(result);
                int status = jobj.getInt("status");
                if (status == 0) {
                    Toast.makeText(getActivity(), jobj.getString("message"), Toast.LENGTH_SHORT).show();
                } else {
                    Log.e("add Intent result", "" + result.toString());

                    if (jobj.has("active_items")) {
                        JSONArray jArray = jobj.getJSONArray("active_items");
                        Pending_Inventory_Data data;
                        // Both lists are cleared and restarted with the placeholder so their
                        // indices stay aligned with the spinner rows.
                        view_Inventory_AssignBy.clear();
                        view_Inventory_PartNumber.clear();
                        view_Inventory_AssignBy.add(getResources().getString(R.string.str_select));
                        view_Inventory_PartNumber.add(getResources().getString(R.string.str_select));
                        // An empty array leaves the spinner's existing adapter in place.
                        if (jArray.length() > 0) {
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

                                // De-duplicates by part number and keeps the first assign_by seen:
                                // items A/x, A/y, B/z give parts [select, A, B] and assign-by
                                // [select, x, z].
                                if (!view_Inventory_PartNumber.contains(data.getPart_number())) {
                                    view_Inventory_AssignBy.add(data.getAssign_by());
                                    view_Inventory_PartNumber.add(data.getPart_number());
                                }
                            }
                            // The adapter wraps view_Inventory_PartNumber itself, so spinner rows
                            // line up one-to-one with the list indices that WsCall reads.
                            ArrayAdapter<String> adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_activated_1, view_Inventory_PartNumber);
                            adapter.setDropDownViewResource(android.R.layout.simple_list_item_activated_1);
                            spnr_indent_partNumber.setAdapter(adapter);
                        }
                    } else {
                        // No active-items key means this is the add-indent reply, so the quantity,
                        // the text fields and both spinners are reset to their starting values.
                        numberOfItems = 0;
                        edt_indent_callnumber.setText("");
                        edt_indent_customerName.setText("");
                        edt_indent_Faulty_spare_number.setText("");
                        txt_item_number.setText("" + numberOfItems);
                        spnr_indent_partNumber.setSelection(0);
                        spnr_indent_against.setSelection(0);
                    }
                }
            } catch (Exception e) {
                // Any JSON or view error is logged and the screen is left as it was.
                Log.e("pending item  error", "" + e.toString());
            }
        }
    }

    /**
     * Network or server error from either request: closes the dialog if one was created and shows
     * the message.
     */
    @Override
    public void onRequestError(String ErrorMessage) {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        Toast.makeText(getActivity(), ErrorMessage, Toast.LENGTH_SHORT).show();
    }

    //layout down animation
    private void runLayoutAnimation(final LinearLayout list) {
        try {
            final Context context = list.getContext();
            // Loads the fall-down layout animation and schedules it so ll_main's children animate
            // on the next layout; a failure is only logged.
            final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down);
            list.setLayoutAnimation(controller);
            list.scheduleLayoutAnimation();
        } catch (Exception e) {
            Log.e("runLayoutAnimation", "" + e.toString());
        }
    }
}
