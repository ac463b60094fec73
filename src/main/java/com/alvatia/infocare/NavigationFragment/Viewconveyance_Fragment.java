/*
 * Lets the user pick a start and end date, posts them with the stored user id to the conveyance
 * view endpoint, and fills a list with the returned records beneath a header row. onCreateView
 * wires the two date fields and the Go button to onClick. Tapping a date field opens a picker
 * whose result is written back as yyyy-MM-dd text, and Go sends both texts as they stand.
 * WebRequest calls back onRequestCompleted, which parses the JSON into ViewconveyanceData rows and
 * hands them to a CustomBaseAdapter. The ConstantData preference holder must be set in
 * onCreateView before Go reads the user id through it.
 */
package com.alvatia.infocare.NavigationFragment;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alvatia.infocare.Adapters.CustomBaseAdapter;
import com.alvatia.infocare.HttpConnection.WebRequest;
import com.alvatia.infocare.HttpConnection.WebServicesURLs;
import com.alvatia.infocare.R;
import com.alvatia.infocare.data.ConstantData;
import com.alvatia.infocare.data.GPSLAB_SharedPreference;
import com.alvatia.infocare.data.ViewconveyanceData;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class Viewconveyance_Fragment extends Fragment implements View.OnClickListener, WebRequest.WebRequestListener {
    /**
     * txt_SelectedDate holds whichever of the two date fields opened the picker most recently, so
     * the shared picker callback knows where to write.
     */
    private TextView txt_starttime_viewConveyance, txt_finishtime_viewConveyance,txt_SelectedDate;
    private Button btn_go;
    /**
     * Today's date, captured once when the view is created; every date picker opens on it rather
     * than on the last chosen date.
     */
    private int year, month, day;
    private String str_Fromdate, str_Todate;
    private LinearLayout ll_perent_mListView;
    /**
     * Rows for the list: after a successful response, index 0 is the header from addTitle,
     * followed by one entry per server record.
     */
    private ArrayList<ViewconveyanceData> arrayListViewconveyanceDatas;
    private ListView mListView;
    private CustomBaseAdapter arrayAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_viewconveyance, container, false);
        // Replaces the shared preference holder in ConstantData with one bound to this activity;
        // onClick later reads the user id through it.
        ConstantData.gps_sharedPreference = new GPSLAB_SharedPreference(getActivity());

        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        txt_starttime_viewConveyance = (TextView) view.findViewById(R.id.txt_starttime_viewConveyance);
        txt_finishtime_viewConveyance = (TextView) view.findViewById(R.id.txt_finishtime_viewConveyance);
        btn_go = (Button) view.findViewById(R.id.btn_go_viewConveyance);

        mListView = (ListView) view.findViewById(R.id.mListView);
        ll_perent_mListView = (LinearLayout) view.findViewById(R.id.ll_perent_mListView);
        // Schedules the fall-down animation on the list's parent container when the view is first
        // created; a failure to load the animation is only logged.
        runLayoutAnimation(ll_perent_mListView);
        btn_go.setOnClickListener(this);
        txt_starttime_viewConveyance.setOnClickListener(this);
        txt_finishtime_viewConveyance.setOnClickListener(this);
        return view;
    }

    private void runLayoutAnimation(final LinearLayout ll_perent_mListView) {
        try {
            final Context context = ll_perent_mListView.getContext();
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down);

            ll_perent_mListView.setLayoutAnimation(controller);
            ll_perent_mListView.scheduleLayoutAnimation();
        } catch (Exception e) {
            Log.e("runLayoutAnimation", "" + e.toString());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txt_starttime_viewConveyance:
                select_Date(txt_starttime_viewConveyance);
                break;
            case R.id.txt_finishtime_viewConveyance:
                select_Date(txt_finishtime_viewConveyance);
                break;
            case R.id.btn_go_viewConveyance:
                // The dates are taken as the text currently in each field, which the picker writes
                // in yyyy-MM-dd form.
                str_Fromdate = txt_starttime_viewConveyance.getText().toString();
                str_Todate = txt_finishtime_viewConveyance.getText().toString();
                String userId = ConstantData.gps_sharedPreference.getString("gpsid");
                Log.e("userId", "" + userId);
                // Offline, only a toast is shown and no request is made. Online, the POST result
                // arrives in onRequestCompleted because this fragment is passed as the listener.
                if (WebRequest.isConnectionAvailable(getActivity())) {
                    Bundle bundle = new Bundle();
                    bundle.putString("eid", "" + userId);
                    bundle.putString("sdate", "" + str_Fromdate);
                    bundle.putString("edate", "" + str_Todate);
                    new WebRequest(getActivity(), this, "POST", WebServicesURLs.URL_VIEW, bundle, true).execute();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.str_NoInternetAvailable), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void select_Date(final TextView txt_SelectedDate) {
        // Storing the target view in a field lets one listener serve both date views; the last
        // tapped field wins.
        this.txt_SelectedDate = txt_SelectedDate;
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // DatePicker months are zero-based, hence month + 1; picking the fifth day of the
                // third month writes text ending in -03-05, with %02d supplying the leading zeros.
                Viewconveyance_Fragment.this.txt_SelectedDate.setText(String.format("%04d-%02d-%02d", year, month + 1, day));
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    @Override
    public void onRequestCompleted(String result) {
        // i is incremented before setId, so the first record gets id 1 while the header keeps
        // S.No.; two records give the rows header, 1, 2.
        int i = 0;
        if (result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int status = jsonObject.getInt("status");
                // A status of 0 shows the server's message and leaves the current list in place;
                // any other status rebuilds the list.
                if (status == 0) {
                    Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                } else {
                    // A fresh list is created for each response; when an adapter from an earlier
                    // search exists, the list view is told to refresh before the new adapter
                    // replaces it below.
                    arrayListViewconveyanceDatas = new ArrayList<>();
                    if (arrayAdapter != null) {
                        arrayListViewconveyanceDatas.clear();
                        arrayAdapter.notifyDataSetChanged();
                        mListView.invalidateViews();
                    }
                    JSONArray jsonArray = jsonObject.getJSONArray("conveyance_list");
                    // The header row is added before the loop so it sits at index 0.
                    addTitle();
                    while (i < jsonArray.length()) {
                        ViewconveyanceData viewconveyanceData = new ViewconveyanceData();
                        JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                        i++;
                        viewconveyanceData.setId("" + i);
                        viewconveyanceData.setEntry_Date(jsonObject2.getString("entry_date"));
                        viewconveyanceData.setCall_Type(jsonObject2.getString("type_name"));
                        viewconveyanceData.setCall_Number(jsonObject2.getString("call_number"));
                        viewconveyanceData.setCustomer_Name(jsonObject2.getString("customer_name"));
                        viewconveyanceData.setStartTime(jsonObject2.getString("start_time"));
                        viewconveyanceData.setFinishTime(jsonObject2.getString("end_time"));
                        viewconveyanceData.setLocationFrom(jsonObject2.getString("location_from"));
                        viewconveyanceData.setLocationTO(jsonObject2.getString("location_to"));
                        viewconveyanceData.setMode(jsonObject2.getString("mode_name"));
                        // point, distance and camt arrive as strings and are parsed to double. A
                        // missing key or a non-numeric value throws, the catch below logs it, and
                        // no new adapter is set, so the screen keeps its previous rows.
                        viewconveyanceData.setPoin(Double.parseDouble(jsonObject2.getString("point")));
                        viewconveyanceData.setDistance(Double.parseDouble(jsonObject2.getString("distance")));
                        viewconveyanceData.setClAmount(Double.parseDouble(jsonObject2.getString("camt")));
                        viewconveyanceData.setType(jsonObject2.getString("rtype"));
                        viewconveyanceData.setComments(jsonObject2.getString("commenst"));
                        viewconveyanceData.setSupporting(jsonObject2.getString("supporting"));
                        viewconveyanceData.setRemark(jsonObject2.getString("remarks"));
                        viewconveyanceData.setAttachment(jsonObject2.getString("document_upload"));
                        arrayListViewconveyanceDatas.add(viewconveyanceData);

                    }
                    // A new adapter is made for each response and attached to the list view.
                    arrayAdapter = new CustomBaseAdapter(getActivity(), arrayListViewconveyanceDatas);
                    mListView.setAdapter(arrayAdapter);
                }

            } catch (Exception e) {
                Log.e("View conv error", "" + e.toString());
            }
        }
    }

    @Override
    public void onRequestError(String error) {

    }

    /**
     * Builds the header row that the adapter shows first, reusing the record type with column
     * labels as its text. Numeric setters receive 11.0, and no attachment is set. It must run
     * after arrayListViewconveyanceDatas has been created.
     */
    private void addTitle() {
        ViewconveyanceData viewconveyanceData = new ViewconveyanceData();
        viewconveyanceData.setId("S.No.");
        viewconveyanceData.setEntry_Date("Date");
        viewconveyanceData.setCall_Type("Type");
        viewconveyanceData.setCall_Number("CallNumber");
        viewconveyanceData.setCustomer_Name("Customer Name");
        viewconveyanceData.setStartTime("Start Time");
        viewconveyanceData.setFinishTime("Finish Time");
        viewconveyanceData.setLocationFrom("Location From");
        viewconveyanceData.setLocationTO("Location TO");
        viewconveyanceData.setMode("Mode");
        viewconveyanceData.setPoin(11.0);
        viewconveyanceData.setDistance(11.0);
        viewconveyanceData.setClAmount(11.0);
        viewconveyanceData.setType("Type ");
        viewconveyanceData.setComments("Comments");
        viewconveyanceData.setSupporting("Supporting");
        viewconveyanceData.setRemark("Remark");

        arrayListViewconveyanceDatas.add(viewconveyanceData);
    }
}
