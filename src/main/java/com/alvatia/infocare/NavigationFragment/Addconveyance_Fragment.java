/*
 * Collects one entry for the server (entry date, call number, customer, location, call type and
 * status, points, claim amount, remarks) and posts it as a multipart form, with an optional photo.
 * onCreateView wires every view to this fragment and asks the server for attendance dates. Later
 * spinner picks and time picks send more requests, and onRequestCompleted fills fields by reading
 * which keys each JSON reply carries. A photo comes from the gallery or camera, is turned upright
 * from its EXIF tag and is kept in rotatedBitmapnew. Submit checks the fields required by the
 * selected type and runs UploadFileToServer, which clears the form on success. Times can be picked
 * only once a start_end_time reply has set startTime, and the finish time is checked against the
 * start time.
 */
package com.alvatia.infocare.NavigationFragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.alvatia.infocare.GetLocationAsync;
import com.alvatia.infocare.HttpConnection.WebRequest;
import com.alvatia.infocare.HttpConnection.WebServicesURLs;
import com.alvatia.infocare.R;
import com.alvatia.infocare.data.ConstantData;
import com.alvatia.infocare.data.GPSLAB_SharedPreference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance handles touches, clicks, spinner selections, radio changes and web replies, so each
 * callback switches on the view id or on the reply's keys to tell the sources apart.
 */
public class Addconveyance_Fragment extends Fragment implements View.OnTouchListener, View.OnClickListener, AdapterView.OnItemSelectedListener,
        WebRequest.WebRequestListener, RadioGroup.OnCheckedChangeListener {
    /**
     * The selected position of most of these spinners is sent to the server as a number, and
     * position 0 counts as nothing chosen in the submit checks.
     */
    private Spinner spn_entrydate, spn_location, spn_CallType, spn_CallStatus, spn_mode, spn_type;
    /**
     * Visibility of these sections is switched by the type and mode spinners and the radio group,
     * so which inputs show depends on the last selection made.
     */
    private LinearLayout ll_conv_selected, ll_starttime, ll_finishtime, ll_mode, ll_LocationFrom, ll_Location_to, ll_distance, ll_attachment,
            ll_supporting, ll_description, ll_cml_amt, ll_cml_amt_edt, ll_remark, ll_add_conv;

    private EditText edt_CallNumber, edt_CustomerName, edt_clm_amt, edt_desription, edt_remark;
    private TextView txt_starttime, txt_finishtime, txt_points, txt_LocationFrom, txt_Location_to, txt_attachment, txt_distance, txt_clm_amt;

    private Button btn_submit_add_conv, btn_cancel_add_conv;

    /*Capture Image Data*/
    private int GALLERY_REQUEST = 100, CAMERA_REQUEST = 200, CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 103;
    private RadioGroup group;
    private RadioButton rdb_yes, rdb_no;

    private ImageView img_attachment;
    /**
     * Set by captureImage just before the camera starts, then read in onActivityResult to learn
     * where the camera wrote the picture.
     */
    private Uri fileUri;
    /**
     * Path of the chosen or captured picture; a non-null value lets a "yes" supporting answer pass
     * the attachment check on submit and lets the upload add the image part.
     */
    private String filePath;
    /**
     * Static holders set by getOutputMediaFile each time it runs, so they describe the folders of
     * the last file it named.
     */
    public static File direct, imageDirect;
    /**
     * Attendance dates from the server; it backs the entry date spinner and its last index is
     * reselected whenever the form is reset.
     */
    private ArrayList<String> arrayList = new ArrayList<String>();
    /**
     * Target width in pixels used when working out the scaled height and sample size of a picked
     * picture.
     */
    private final int defaultImageWidth = 60;
    public static String directPath;
    /**
     * Hour of day from the start_end_time reply, kept as a string of digits; it stays empty until
     * that reply arrives, which keeps both time pickers closed.
     */
    private String startTime = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_addconveyance, container, false);
        // Stores a new preference wrapper in ConstantData before any request reads the "gpsid"
        // value from it.
        ConstantData.gps_sharedPreference = new GPSLAB_SharedPreference(getActivity());

        ll_add_conv = (LinearLayout) rootView.findViewById(R.id.ll_add_conv);

        spn_entrydate = (Spinner) rootView.findViewById(R.id.spn_entrydate);
        spn_location = (Spinner) rootView.findViewById(R.id.spn_location);
        spn_CallType = (Spinner) rootView.findViewById(R.id.spn_CallType);
        spn_CallStatus = (Spinner) rootView.findViewById(R.id.spn_CallStatus);
        spn_mode = (Spinner) rootView.findViewById(R.id.spn_mode);
        spn_type = (Spinner) rootView.findViewById(R.id.spn_type);

        ll_conv_selected = (LinearLayout) rootView.findViewById(R.id.ll_conv_selected);
        ll_starttime = (LinearLayout) rootView.findViewById(R.id.ll_starttime);
        ll_finishtime = (LinearLayout) rootView.findViewById(R.id.ll_finishtime);
        ll_LocationFrom = (LinearLayout) rootView.findViewById(R.id.ll_LocationFrom);
        ll_Location_to = (LinearLayout) rootView.findViewById(R.id.ll_Location_to);
        ll_mode = (LinearLayout) rootView.findViewById(R.id.ll_mode);
        ll_distance = (LinearLayout) rootView.findViewById(R.id.ll_distance);
        ll_cml_amt = (LinearLayout) rootView.findViewById(R.id.ll_cml_amt);
        ll_cml_amt_edt = (LinearLayout) rootView.findViewById(R.id.ll_cml_amt_edt);
        ll_description = (LinearLayout) rootView.findViewById(R.id.ll_description);
        ll_supporting = (LinearLayout) rootView.findViewById(R.id.ll_supporting);
        ll_attachment = (LinearLayout) rootView.findViewById(R.id.ll_attachment);
        ll_remark = (LinearLayout) rootView.findViewById(R.id.ll_remark);

        txt_starttime = (TextView) rootView.findViewById(R.id.txt_starttime);
        txt_finishtime = (TextView) rootView.findViewById(R.id.txt_finishtime);

        edt_clm_amt = (EditText) rootView.findViewById(R.id.edt_clm_amt);
        edt_CallNumber = (EditText) rootView.findViewById(R.id.edt_CallNumber);
        edt_CustomerName = (EditText) rootView.findViewById(R.id.edt_CustomerName);
        txt_points = (TextView) rootView.findViewById(R.id.edt_points);
        txt_LocationFrom = (TextView) rootView.findViewById(R.id.txt_LocationFrom);
        txt_Location_to = (TextView) rootView.findViewById(R.id.txt_Location_to);
        txt_attachment = (TextView) rootView.findViewById(R.id.txt_attachment);
        txt_distance = (TextView) rootView.findViewById(R.id.txt_distance);
        txt_clm_amt = (TextView) rootView.findViewById(R.id.txt_clm_amt);
        edt_desription = (EditText) rootView.findViewById(R.id.edt_desription);
        edt_remark = (EditText) rootView.findViewById(R.id.edt_remark);

        btn_submit_add_conv = (Button) rootView.findViewById(R.id.btn_submit_add_conv);
        btn_cancel_add_conv = (Button) rootView.findViewById(R.id.btn_cancel_add_conv);

        img_attachment = (ImageView) rootView.findViewById(R.id.img_attachment);

        group = (RadioGroup) rootView.findViewById(R.id.rdb_group);
        rdb_yes = (RadioButton) rootView.findViewById(R.id.rdb_yes);
        rdb_no = (RadioButton) rootView.findViewById(R.id.rdb_no);


        // Starts the fall-down layout animation on the form container as the view is built.
        runLayoutAnimation(ll_add_conv);
        // The touch listeners only hide the keyboard; selections are handled by the item listeners
        // below.
        spn_type.setOnTouchListener(this);
        spn_entrydate.setOnTouchListener(this);
        spn_location.setOnTouchListener(this);
        spn_CallType.setOnTouchListener(this);
        spn_CallStatus.setOnTouchListener(this);
        spn_mode.setOnTouchListener(this);

        spn_type.setOnItemSelectedListener(this);
        spn_entrydate.setOnItemSelectedListener(this);
        spn_location.setOnItemSelectedListener(this);
        spn_CallType.setOnItemSelectedListener(this);
        spn_CallStatus.setOnItemSelectedListener(this);
        spn_mode.setOnItemSelectedListener(this);

        txt_starttime.setOnClickListener(this);
        txt_finishtime.setOnClickListener(this);

        btn_submit_add_conv.setOnClickListener(this);
        btn_cancel_add_conv.setOnClickListener(this);

        img_attachment.setOnClickListener(this);

        rdb_yes.setOnClickListener(this);
        rdb_no.setOnClickListener(this);
        group.setOnCheckedChangeListener(this);

        // The typed claim amount row stays hidden until a type or mode selection shows it.
        ll_cml_amt_edt.setVisibility(View.GONE);
        // First request of the screen: its reply fills the entry date spinner that later requests
        // read.
        getAttendance();
        return rootView;
    }

    private void startDialog() {

    }

    /**
     * Hides the keyboard and returns false so the spinner still receives the touch and opens as
     * usual.
     */
    public boolean onTouch(View v, MotionEvent event) {
        ConstantData.hideSoftKeyboard(getActivity());
        return false;
    }

    /*On click Event*/
    public void onClick(View v) {
        // Routes clicks by view id; the time fields, the attachment image and the two buttons each
        // get a branch.
        switch (v.getId()) {

            case R.id.txt_starttime:
                // Without a start_end_time reply startTime is empty, and openPicker would fail to
                // parse it, so the picker is not opened.
                if (!TextUtils.isEmpty(startTime)) {
                    isStartTime = true;
                    openPicker(startTime);
                }
                break;

            case R.id.txt_finishtime:
                if (!TextUtils.isEmpty(startTime)) {
                    isStartTime = false;
                    openPicker(startTime);
                }
                break;

            case R.id.img_attachment:
                // Select Image Source Selection : - 1.Load Gallery 2.Capture Image from Camera.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Positive button opens the gallery and negative button opens the camera; each
                // first checks the runtime permissions it needs.
                builder.setTitle(getString(R.string.Upload_Photo_Option));
                builder.setMessage(getString(R.string.How_do_you_want_to_set_your_Photo));

                /*Gallery Selection*/
                builder.setPositiveButton(getString(R.string.Hd_profile_Library), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // From Android M on, storage permission is asked for at run time; a grant
                        // comes back through onRequestPermissionsResult, which then opens the
                        // gallery.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int readExternalStorage = ContextCompat
                                    .checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (readExternalStorage != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        REQUEST_CODE_ASK_WRITE_EXTERNAL_PERMISSIONS);
                            } else {
                                Galary_Image();
                            }

                        } else {
                            Galary_Image();
                        }
                    }
                });

                /*Camera Selection*/
                builder.setNegativeButton(getString(R.string.Hd_Camera), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Capture Image from Camera
                        // We Implements run time permission for camera for Marshmallow & Above devices.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                            // If camera or storage permission is missing, Camera_permission asks
                            // for it and the capture starts from onRequestPermissionsResult
                            // instead.
                            if (!hasPermissions(CAMERA_requiredPermissions)) {
                                Camera_permission();
                            } else {
                                captureImage();
                            }
                        } else {
                            captureImage();
                        }
                    }
                });
                builder.show();
                break;
            case R.id.btn_cancel_add_conv:
                // Puts every field back to its default in the same way onPostExecute does after a
                // successful upload, with the newest entry date selected.
                spn_type.setSelection(0);
                spn_entrydate.setSelection(arrayList.size() - 1);
                spn_location.setSelection(0);
                spn_CallType.setSelection(0);
                spn_CallStatus.setSelection(0);
                spn_mode.setSelection(0);
                txt_starttime.setText("");
                txt_finishtime.setText("");
                edt_CallNumber.setText("");
                edt_CustomerName.setText("");
                txt_points.setText("");
                txt_LocationFrom.setText("");
                txt_Location_to.setText("");
                txt_distance.setText("");
                txt_clm_amt.setText("");
                edt_clm_amt.setText("");
                edt_desription.setText("");
                edt_remark.setText("");
                img_attachment.setImageDrawable(getResources().getDrawable(R.drawable.image_chat_placeholder_gray));
                // Clearing the path and bitmap drops the attachment, so a later upload sends no
                // image part.
                filePath = null;
                fileUri = null;
                rotatedBitmapnew = null;
                break;
            case R.id.btn_submit_add_conv:
                // Type position 3 needs the conveyance fields, the remark and (if supporting) an attachment.
                if (spn_type.getSelectedItemPosition() == 3) {

                    // Type position 3 needs the call fields, points, a remark, a non-zero mode,
                    // location, call type and status, and either the computed or the typed claim
                    // amount.
                    if (spn_entrydate.getSelectedItem() == null || TextUtils.isEmpty(edt_CallNumber.getText().toString()) || TextUtils.isEmpty(edt_CustomerName.getText().toString())
                            || TextUtils.isEmpty(txt_points.getText().toString()) || (TextUtils.isEmpty(txt_clm_amt.getText().toString()) && TextUtils.isEmpty(edt_clm_amt.getText().toString())) || TextUtils.isEmpty(edt_remark.getText().toString())
                            || spn_mode.getSelectedItemPosition() == 0 || spn_location.getSelectedItemPosition() == 0 || spn_CallType.getSelectedItemPosition() == 0
                            || spn_CallStatus.getSelectedItemPosition() == 0) {

                        Toast.makeText(getActivity(), getString(R.string.str_required_field), Toast.LENGTH_SHORT).show();

                    } else {

                        // Answering yes to supporting requires a picked picture; answering no
                        // uploads without one.
                        if (rdb_yes.isChecked()) {
                            if (filePath != null || !TextUtils.isEmpty(filePath)) {
                                new UploadFileToServer(filePath).execute();
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.str_required_field_attachment), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            new UploadFileToServer(filePath).execute();
                        }

                    }
                } else if (spn_type.getSelectedItemPosition() == 1 || spn_type.getSelectedItemPosition() == 2) {
                    // type position is 1 or 2 then upload the details.
                    if (spn_entrydate.getSelectedItem() == null || TextUtils.isEmpty(edt_CallNumber.getText().toString()) || TextUtils.isEmpty(edt_CustomerName.getText().toString())
                            || TextUtils.isEmpty(txt_points.getText().toString()) || TextUtils.isEmpty(edt_clm_amt.getText().toString())
                            || spn_location.getSelectedItemPosition() == 0 || spn_CallType.getSelectedItemPosition() == 0
                            || spn_CallStatus.getSelectedItemPosition() == 0) {
                        Toast.makeText(getActivity(), getString(R.string.str_required_field), Toast.LENGTH_SHORT).show();
                    } else {
                        // For types 1 and 2 the picture is optional; with a null path the upload
                        // adds no image part.
                        new UploadFileToServer(filePath).execute();
                    }
                } else if (spn_type.getSelectedItemPosition() != 1 && spn_type.getSelectedItemPosition() != 2) {
                    // Position 0 or any other position outside 1 to 3 is refused with a toast
                    // asking for a type.
                    Toast.makeText(getActivity(), getString(R.string.str_required_field_type), Toast.LENGTH_SHORT).show();

                }

                break;
        }
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Each spinner change either fetches data for the new choice or clears fields that depend
        // on it.
        switch (parent.getId()){
            case R.id.spn_CallStatus:
                // Points are fetched only once a real call status is chosen, using the current
                // location, call type and status positions.
                if (position != 0) {
                    getPoint();
                }
                break;
            case R.id.spn_CallType:
                // A new call type makes the chosen status and its points stale, so both are
                // cleared.
                spn_CallStatus.setSelection(0);
                txt_points.setText("");
                break;
            case R.id.spn_location:
                // A new location clears call type, status and points, since points depend on all
                // three.
                spn_CallType.setSelection(0);
                spn_CallStatus.setSelection(0);
                txt_points.setText("");
                break;
            case R.id.spn_mode:
                // Mode position 6 uses a claim amount and distance computed by the server from the
                // chosen times; other modes need the amount typed in.
                if (position == 6) {
                    ll_cml_amt.setVisibility(View.VISIBLE);
                    ll_cml_amt_edt.setVisibility(View.GONE);
                    getDistance();
                    ll_distance.setVisibility(View.VISIBLE);
                } else {
                    ll_cml_amt.setVisibility(View.GONE);
                    ll_cml_amt_edt.setVisibility(View.VISIBLE);
                    ll_distance.setVisibility(View.GONE);
                }
                break;
            case R.id.spn_type:

                // Type position 3 is sent as conveyance type id 1.
                if (position == 3) {
                    // Selecting type 3 asks for the start and end hours of the chosen date, which
                    // the time pickers need, and shows the time, mode and location section.
                    getStartEndTime();
                    ll_conv_selected.setVisibility(View.VISIBLE);
                    ll_cml_amt.setVisibility(View.GONE);
                    ll_cml_amt_edt.setVisibility(View.VISIBLE);
                    ll_attachment.setVisibility(View.VISIBLE);
                    ll_description.setVisibility(View.GONE);
                    ll_supporting.setVisibility(View.VISIBLE);
                    ll_remark.setVisibility(View.VISIBLE);
                    ll_distance.setVisibility(View.GONE);

                    // Clears mode and locations left from an earlier choice and checks yes, which
                    // shows the attachment row through onCheckedChanged.
                    spn_mode.setSelection(0);
                    txt_Location_to.setText("");
                    txt_LocationFrom.setText("");
                    group.check(R.id.rdb_yes);
                } else {
                    // Types other than 3 hide the time, mode and location section.
                    ll_conv_selected.setVisibility(View.GONE);

                    //  type position is 1 or 2 then cml amount and attachment field is visiable.
                    if (position == 1 || position == 2 || position == 3) {
                        ll_cml_amt.setVisibility(View.GONE);
                        ll_cml_amt_edt.setVisibility(View.VISIBLE);
                        ll_attachment.setVisibility(View.VISIBLE);
                    } else {
                        ll_cml_amt.setVisibility(View.GONE);
                        ll_cml_amt_edt.setVisibility(View.GONE);
                        ll_attachment.setVisibility(View.GONE);
                    }

                    //  type position is 1 or 2 then description field is visiable and remark, spinner mode,location details is set empty.
                    if (position == 1 || position == 2) {
                        ll_description.setVisibility(View.VISIBLE);
                        spn_mode.setSelection(0);
                        txt_LocationFrom.setText("");
                        txt_Location_to.setText("");
                        edt_remark.setText("");
                    } else {
                        ll_description.setVisibility(View.GONE);
                    }
                    //  type position is 3 then remark field is visiable.
                    if (position == 3) {
                        ll_supporting.setVisibility(View.VISIBLE);
                        ll_remark.setVisibility(View.VISIBLE);
                    } else {
                        ll_supporting.setVisibility(View.GONE);
                        ll_remark.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
      }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // The first radio button shows the attachment; the other clears and hides it.
        int checkedIndex = group.indexOfChild(group.findViewById(checkedId));
        // Index 0 in the group is the yes button; the example group has yes first, so yes shows
        // the attachment row and no clears the picture and path.
        if (checkedIndex == 0) {
            ll_attachment.setVisibility(View.VISIBLE);
        } else {
            img_attachment.setImageDrawable(getResources().getDrawable(R.drawable.image_chat_placeholder_gray));
            filePath = null;
            rotatedBitmapnew = null;
            ll_attachment.setVisibility(View.GONE);
        }
    }

    /*Camera Image Capture Code*/
    private void captureImage() {
        // capture picture
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full picture to this file; fileUri must be set here because the
        // result intent is not read for the image.
        fileUri = Uri.fromFile(getOutputMediaFile());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // start the image capture Intent
        startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
    }

    /*Method To Load Image Form Gallery*/
    private void Galary_Image() {
        // Any image type may be picked; the reply comes to onActivityResult with GALLERY_REQUEST.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, GALLERY_REQUEST);
    }

    @Override
    public void onRequestError(String error) {

    }

    /**
     * Handles the JSON replies of every request in this fragment; a reply with status 0 is
     * dropped, and otherwise the first matching key in the chain below decides which fields are
     * filled.
     */
    @Override
    public void onRequestCompleted(String result) {
        // To get the webservice response is not null.
        if (result != null) {
            try {
                Log.e("result", "" + result.toString());
                // Parse or key errors fall to the catch below, are logged, and leave the form
                // unchanged.
                JSONObject jo = new JSONObject(result);
                // A status of 0 is ignored; otherwise the keys of the response tell which request answered.
                if (jo.getInt("status") == 0) {

                } else {
                    // Attendance dates: fill the entry date spinner.
                    if (jo.has("attendances")) {
                        // Each array element becomes one spinner entry, replacing the earlier
                        // list.
                        JSONArray array = jo.getJSONArray("attendances");
                        arrayList.clear();
                        for (int i = 0; i < array.length(); i++) {
                            arrayList.add(array.get(i).toString());
                        }
                        ArrayAdapter arrayAdapter = new ArrayAdapter<String>(getActivity(),
                                android.R.layout.simple_spinner_dropdown_item, arrayList);
                        spn_entrydate.setAdapter(arrayAdapter);
                        // The last date in the list is chosen by default; with an empty list this
                        // index is -1.
                        spn_entrydate.setSelection(arrayList.size() - 1);
                    }
                    // If webserivce has the value display the start time and end time.
                    else if (jo.has("start_end_time")) {
                        // The value is a bare hour: for "9" the finish field shows "10:00" and the
                        // start field "09:00", and both pickers will open at 9.
                        startTime = jo.getString("start_end_time");
                        int endTime = Integer.parseInt(startTime) + 1;
                        txt_finishtime.setText("" + getTime(endTime, 0));
                        txt_starttime.setText("" + getTime(Integer.parseInt(startTime), 0));
                    }
                    // Get the value from the webservice display point of the the textview.
                    else if (jo.has("point")) {
                        // Points are shown read-only and later sent as the points field of the
                        // upload.
                        txt_points.setText("" + jo.getString("point"));
                    }
                    // Webservice return location latitude and longitude values.
                    // Call the getAddress method and get address.
                    else if (jo.has("tolat") && jo.has("tolong")) {
                        Log.e("tolat", "" + jo.getString("tolat"));
                        Log.e("tolong", "" + jo.getString("tolong"));
                        // The coordinates arrive as strings; they are parsed and turned into a
                        // readable address in the "to" field.
                        getAddress(Double.parseDouble(jo.getString("tolat")), Double.parseDouble(jo.getString("tolong")), txt_Location_to);
                    }
                    // Webservice return location latitude and longitude values.
                    // Call the getAddress method and get address.
                    else if (jo.has("fromlat") && jo.has("fromlong")) {
                        Log.e("fromlat", "" + jo.getString("fromlat"));
                        Log.e("fromlong", "" + jo.getString("fromlong"));
                        getAddress(Double.parseDouble(jo.getString("fromlat")), Double.parseDouble(jo.getString("fromlong")), txt_LocationFrom);
                    }
                    // Display the distance and the claim amount.
                    else if (jo.has("distance") && jo.has("camt")) {
                        // Reply to getDistance: fills the distance and the computed claim amount
                        // used when mode position 6 is chosen.
                        txt_distance.setText("" + jo.getString("distance"));
                        txt_clm_amt.setText("" + jo.getString("camt"));
                    }
                }

            } catch (Exception e) {
                Log.e("ADDConv error", "" + e.toString());
            }
        }
    }

    /**
     * Fills the given field with an address for the coordinates, using the platform Geocoder if
     * present and GetLocationAsync otherwise.
     */
    private void getAddress(double lat, double lng, TextView txt_location) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Lets the field take the full width and up to ten lines so a long address wraps.
        txt_location.setLayoutParams(layoutParams);
        txt_location.setMaxLines(10);
        try {
            List<Address> addresses;
            String address = null, city = null, state = null, country = null, postalCode = null, knownName = null;
            if (Geocoder.isPresent()) {
                Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
                // Only the first match is read; an empty result list throws, which the generic
                // catch logs, leaving the field text as it was.
                addresses = geocoder.getFromLocation(lat, lng, 1);

                address = addresses.get(0).getAddressLine(0);
                city = addresses.get(0).getLocality();
                state = addresses.get(0).getAdminArea();
                country = addresses.get(0).getCountryName();
                postalCode = addresses.get(0).getPostalCode();
                knownName = addresses.get(0).getFeatureName();
            } else {
                // Without a Geocoder only the address line is known; the other parts stay null and
                // become empty below.
                address = getGeocoderWithoutAddress(lat, lng, txt_location);
            }


            // Null parts become empty strings so the joined text has no "null" words.
            if (address == null) {
                address = "";
            }
            if (city == null) {
                city = "";
            }
            if (state == null) {
                state = "";
            }
            if (country == null) {
                country = "";
            }
            if (postalCode == null) {
                postalCode = "";
            }
            if (knownName == null) {
                knownName = "";
            }
            // Parts are always joined with commas, so a result holding only an address line shows
            // that line followed by five commas.
            txt_location.setText(address + "," + city + ","
                    + state + "," + country + ","
                    + postalCode + "," + knownName);

            Log.e("Geocoder", address + "," + city + ","
                    + state + "," + country + ","
                    + postalCode + "," + knownName);
        } catch (IOException ex) {
            Log.e("Geocoder", "" + ex.toString());
        } catch (Exception e) {

            Log.e("Geocoder Exception", "" + e.toString());

        }
    }

    /*Return the location Address without the Geocoder*/
    String add = null;

    /**
     * Starts GetLocationAsync for the coordinates; when it finishes the callback stores the text
     * in add and writes it to the field in the same six-part comma shape that getAddress uses.
     */
    public String getGeocoderWithoutAddress(double latitude, double longitude, final TextView txt_location) {

        GetLocationAsync getDeviceLocationAsync = new GetLocationAsync(latitude, longitude, getActivity(), new GetLocationAsync.AsyncResponse() {
            @Override
            public void onProcessFinished(String output, String subLocality, String state, String city, String country, String countryCode, String postalCode) {
                add = output;
                // The answer comes after getAddress has shown the field: show it as getAddress would.
                txt_location.setText(output + ",,,,,");
            }
        });
        getDeviceLocationAsync.execute();
        // Returns whatever add holds at this moment, which is the text from an earlier finished
        // lookup or null, while the new lookup keeps running.
        return add;
    }

    /**
     * Request codes that onRequestPermissionsResult uses to tell the gallery request from the
     * camera request.
     */
    public static final int REQUEST_CODE_ASK_WRITE_EXTERNAL_PERMISSIONS = 1000;
    public static final int REQUEST_CODE_ASK_CAMERA_READ_WRITE_EXTERNAL_PERMISSIONS = 101;
    /**
     * Permissions the camera path checks with hasPermissions before capture.
     */
    public static final String[] CAMERA_requiredPermissions = new String[]{
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /*Result of Image Capture and Set Image*/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful capture takes its path from fileUri, because the picture was written to
        // that file.
        if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (fileUri != null) {
                // successfully captured the image
                filePath = fileUri.getPath();
            }
            if (filePath != null) {
                SaveAndSetImageFromPath();
            }

        } else if (requestCode == GALLERY_REQUEST && data != null) {
            // user picking the picture
            Uri selectedImageUri = data.getData();
            // The chosen content URI is turned into a file path; a null path means no picture is
            // set.
            filePath = getRealPathFromURI(getActivity(), selectedImageUri);
            try {
                if (filePath != null) {
                    SaveAndSetImageFromPath();
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
        // Passed on so other results still reach the base fragment.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*Request PMethod For Camera*/
    private void Camera_permission() {
        // Collects the ungranted camera and storage permissions and asks for all of them at once;
        // if both are granted nothing is asked.
        List<String> listPermissionsNeeded = new ArrayList<>();
        List<String> missingPermissions = new ArrayList<>();
        if (!addPermission(listPermissionsNeeded, android.Manifest.permission.CAMERA)) {
            missingPermissions.add("CAMERA");
        }
        if (!addPermission(listPermissionsNeeded, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            missingPermissions.add("WRITE_EXTERNAL_STORAGE");
        }

        if (listPermissionsNeeded.size() > 0) {
            if (missingPermissions.size() > 0) {
                requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                        REQUEST_CODE_ASK_CAMERA_READ_WRITE_EXTERNAL_PERMISSIONS);
            } else {
                requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                        REQUEST_CODE_ASK_CAMERA_READ_WRITE_EXTERNAL_PERMISSIONS);
            }
            return;
        }
    }

    /**
     * Adds an ungranted permission to the list; returns false when it is ungranted and no
     * rationale should be shown, true otherwise.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission))
                return false;
        }
        return true;
    }

    /**
     * True only when every given permission is granted; with no permissions given the loop is
     * skipped and it returns true.
     */
    public boolean hasPermissions(@NonNull String... permissions) {
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(getActivity(), permission)
                    != PackageManager.PERMISSION_GRANTED) {

                return false;
            }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request code resumes the action that asked for permission, either the camera or the
        // gallery.
        switch (requestCode) {
            case REQUEST_CODE_ASK_CAMERA_READ_WRITE_EXTERNAL_PERMISSIONS:
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Camera starts out granted so a request that asked only for storage still
                // proceeds: with permissions holding just storage, CAMERA keeps this value and
                // captureImage runs.
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    captureImage();
                } else {
                    Toast.makeText(getActivity(), "Permission_is_Denied", Toast.LENGTH_SHORT).show();
                }
                break;

            case REQUEST_CODE_ASK_WRITE_EXTERNAL_PERMISSIONS:
                // Opens the gallery for each granted result; one permission is asked, so it opens
                // at most once.
                for (int i = 0; i < grantResults.length; i++) {
                    boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    if (granted) {
                        Galary_Image();
                    }

                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /*Add Conv Service Call For entry date*/
    private void getAttendance() {
        // Sends the employee id stored under "gpsid"; the reply carries the attendances array.
        String eid = ConstantData.gps_sharedPreference.getString("gpsid");
        if (WebRequest.isConnectionAvailable(getActivity())) {
            Bundle params = new Bundle();
            params.putString("eid", "" + eid);
            WebRequest webRequest = new WebRequest(getActivity(), this, "POST", WebServicesURLs.URL_GET_ATTENDANCE, params, false);
            webRequest.execute();
        } else {
            Toast.makeText(getActivity(), getString(R.string.str_NoInternetAvailable), Toast.LENGTH_SHORT).show();
        }
    }

    /*Add Conv Service Call For time in time out*/
    private void getStartEndTime() {
        // Without an entry date there is nothing to ask about, so no request is sent.
        if (spn_entrydate.getSelectedItem() == null) {
            return;
        }
        String eid = ConstantData.gps_sharedPreference.getString("gpsid");
        if (WebRequest.isConnectionAvailable(getActivity())) {
            Bundle params = new Bundle();
            params.putString("eid", "" + eid);
            params.putString("date", "" + spn_entrydate.getSelectedItem().toString());
            WebRequest webRequest = new WebRequest(getActivity(), this, "POST", WebServicesURLs.URL_START_END_TIME, params, false);
            webRequest.execute();
        } else {
            Toast.makeText(getActivity(), getString(R.string.str_NoInternetAvailable), Toast.LENGTH_SHORT).show();
        }
    }

    /*Add Conv point service Call*/
    private void getPoint() {
        // Sends the three spinner positions; the reply's point value is shown in the points field.
        if (WebRequest.isConnectionAvailable(getActivity())) {
            Log.e("spn_CallStatus:", "" + spn_CallStatus.getSelectedItemPosition());
            Log.e("spn_location:", "" + spn_location.getSelectedItemPosition());
            Log.e("spn_CallType:", "" + spn_CallType.getSelectedItemPosition());
            Bundle params = new Bundle();
            params.putString("location", "" + this.spn_location.getSelectedItemPosition());
            params.putString("call_type", "" + this.spn_CallType.getSelectedItemPosition());
            params.putString("call_status", "" + this.spn_CallStatus.getSelectedItemPosition());
            WebRequest webRequest = new WebRequest(getActivity(), this, "POST", WebServicesURLs.URL_GET_POINT, params, false);
            webRequest.execute();
        } else {
            Toast.makeText(getActivity(), getString(R.string.str_NoInternetAvailable), Toast.LENGTH_SHORT).show();
        }
    }

    /*Add Conv get from location Call*/
    private void getFromLocation() {
        // Asks for the coordinates at the chosen start time of the chosen date; the fromlat and
        // fromlong reply fills the "from" location.
        String eid = ConstantData.gps_sharedPreference.getString("gpsid");
        if (WebRequest.isConnectionAvailable(getActivity())) {
            Bundle params = new Bundle();
            params.putString("eid", "" + eid);
            params.putString("date", "" + spn_entrydate.getSelectedItem().toString());
            params.putString("date_val", "" + txt_starttime.getText().toString());
            WebRequest webRequest = new WebRequest(getActivity(), this, "POST", WebServicesURLs.URL_GET_FROMLOCATION, params, false);
            webRequest.execute();
        } else {
            Toast.makeText(getActivity(), getString(R.string.str_NoInternetAvailable), Toast.LENGTH_SHORT).show();
        }
    }

    /*Add Conv get to location Call*/
    private void getToLocation() {
        // Same as getFromLocation but for the finish time, filling the "to" location from tolat
        // and tolong.
        String eid = ConstantData.gps_sharedPreference.getString("gpsid");
        if (WebRequest.isConnectionAvailable(getActivity())) {
            Bundle params = new Bundle();
            params.putString("eid", "" + eid);
            params.putString("date", "" + spn_entrydate.getSelectedItem().toString());
            params.putString("date_val", "" + txt_finishtime.getText().toString());
            WebRequest webRequest = new WebRequest(getActivity(), this, "POST", WebServicesURLs.URL_GET_TOLOCATION, params, false);
            webRequest.execute();
        } else {
            Toast.makeText(getActivity(), getString(R.string.str_NoInternetAvailable), Toast.LENGTH_SHORT).show();
        }
    }

    /*Add Conv get distance*/
    private void getDistance() {
        // Sends date, start and finish times; the reply holds distance and camt.
        if (spn_entrydate.getSelectedItem() == null) {
            return;
        }
        String eid = ConstantData.gps_sharedPreference.getString("gpsid");
        if (WebRequest.isConnectionAvailable(getActivity())) {
            Bundle params = new Bundle();
            params.putString("eid", "" + eid);
            params.putString("date", "" + spn_entrydate.getSelectedItem().toString());
            params.putString("ftime", "" + txt_finishtime.getText().toString());
            params.putString("stime", "" + txt_starttime.getText().toString());
            WebRequest webRequest = new WebRequest(getActivity(), this, "POST", WebServicesURLs.URL_GET_DISTANCE, params, false);
            webRequest.execute();
        } else {
            Toast.makeText(getActivity(), getString(R.string.str_NoInternetAvailable), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pads both parts to two digits: hour 9 and minute 5 give "09:05".
     */
    private String getTime(int hr, int min) {
        return String.format("%02d:%02d", hr, min);
    }

    /*Get Path from Uri*/
    private String getRealPathFromURI(Context context, Uri contentUri) {
        // Turns a gallery URI into a file path, copying the picture to a local file when the
        // provider gives no usable path.
        Cursor cursor = null;
        String picturePath = null;
        try {
            String uriString = contentUri.toString();
            // These URIs are queried for DATA and DISPLAY_NAME and then fall through to the copy
            // block below, which writes the picture to a local file.
            if (uriString.contains("provider/picasa")) {
                String[] proj = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
                cursor = context.getContentResolver().query(contentUri, proj, null, null,
                        null);
            } else if (uriString.contains("content://com.google.android.apps.photos.contentprovider")
                    && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                // For this provider on versions above Lollipop the stream is copied into a new
                // file from getOutputMediaFile and that file's path is returned.
                InputStream is = getActivity().getContentResolver().openInputStream(Uri.parse(uriString));
                File photoFile = getOutputMediaFile();
                try {
                    OutputStream output = new FileOutputStream(photoFile);
                    byte[] buffer = new byte[1024];
                    int size;
                    while ((size = is.read(buffer)) > 0) {
                        output.write(buffer, 0, size);
                    }
                    is.close();
                    output.close();
                    return photoFile.getAbsolutePath();
                } catch (Exception e) {
                    Log.d(getClass().getName(), "Exception: " + e.getMessage());
                    e.printStackTrace();
                }
                return null;

            } else {
                String[] proj = {MediaStore.Images.Media.DATA};
                // Rewrites the authority of this provider to "com.google.android.gallery3d" before
                // the query.
                if (contentUri.toString().startsWith("content://com.android.gallery3d.provider")) {
                    contentUri = Uri.parse(contentUri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
                }
                cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
                // A missing column or a null cursor throws, which the outer catch logs, and null
                // is returned.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                picturePath = cursor.getString(column_index);
                return picturePath;
            }
            // Only the picasa branch reaches here; with a display name present the picture is
            // copied into a dot-prefixed folder on mounted storage, or the cache folder otherwise.
            if (cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME) != -1) {
                File file;
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    file = new File(Environment.getExternalStorageDirectory(),
                            ".OCFL311");
                } else {
                    file = context.getCacheDir();
                }
                if (!file.exists()) {
                    file.mkdirs();
                }
                // The current time in milliseconds names the copy, so two copies in the same
                // millisecond would share a name.
                File newFile = new File(file, String.valueOf(System.currentTimeMillis()) + ".jpg");
                InputStream is = null;
                try {
                    is = context.getContentResolver().openInputStream(contentUri);
                    OutputStream output = new FileOutputStream(newFile);
                    byte[] buffer = new byte[1024];
                    int size;
                    while ((size = is.read(buffer)) > 0) {
                        output.write(buffer, 0, size);
                    }
                    is.close();
                    output.close();
                    picturePath = newFile.getAbsolutePath();
                    return picturePath;
                } catch (Exception e) {
                    Log.d(getClass().getName(), "Exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Log.e("Exception getting the Uri", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Null when every branch failed or the cursor had no display name column.
        return picturePath;
    }

    /**
     * returning image
     */
    private static File getOutputMediaFile() {
        // External sdcard location
        direct = new File(Environment.getExternalStorageDirectory(), "INFO_CARE");
        // Makes the INFO_CARE folder and its savedImages subfolder on external storage, then names
        // a new file in INFO_CARE itself.
        if (!direct.exists()) {
            direct.mkdir();
        }
        directPath = direct.getAbsolutePath();

        // Create imagesavedfolder
        imageDirect = new File(direct, "savedImages");

        if (!imageDirect.exists()) {
            imageDirect.mkdir();
        }

        // Same folder as direct, created with parent folders if the single mkdir above failed.
        File mediaStorageDir = new File(directPath);

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("getOutputMediaFile :", "Oops! Failed create "
                        + directPath + " directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // The name holds the capture time to the second in the form IMG_yyyyMMdd_HHmmss.jpg.
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator
                + "IMG_" + timeStamp + ".jpg");
        return mediaFile;
    }

    /**
     * The upright picture that UploadFileToServer compresses and sends; cleared on cancel, on a
     * "no" answer and after a successful upload.
     */
    private Bitmap rotatedBitmapnew = null;

    /**
     * Loads the picture at filePath, turns it upright from its EXIF orientation, shows it and
     * keeps it for upload; any failure is logged and the previous picture stays.
     */
    private void SaveAndSetImageFromPath() {
        try {
            // Height that keeps the picture's proportions at the 60 pixel width.
            int height = getResizedBitmapHeight(filePath, defaultImageWidth);
            Log.e("Scale : ", " Width: " + defaultImageWidth + " Height: " + height);
            // By Default Width is Added 60px and Relative height is added
            Bitmap photo = decodeFile(filePath, defaultImageWidth, height);

            // The bounds pass reads only the size, which sets the area copied by createBitmap
            // below.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, bounds);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            Bitmap originalBitmap = BitmapFactory.decodeFile(filePath, opts);

            ExifInterface exif = new ExifInterface(filePath);
            String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            // A missing tag counts as normal orientation; other tags such as a mirrored one also
            // leave the rotation at 0.
            int orientation = orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;

            int degrees = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }

            Matrix matrix = new Matrix();
            // Rotates about the picture's centre; createBitmap then shifts the result back into
            // view.
            matrix.setRotate(degrees, (float) originalBitmap.getWidth() / 2, (float) originalBitmap.getHeight() / 2);

            // Options are default, so the full decode and the bounds share one size and the whole
            // picture is copied.
            Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, bounds.outWidth, bounds.outHeight, matrix, true);
            if (rotatedBitmap != null) {
                // Only a created bitmap replaces the stored one and the preview.
                rotatedBitmapnew = rotatedBitmap;
                img_attachment.setImageBitmap(rotatedBitmap);
                txt_attachment.requestFocus();
                txt_attachment.setFocusable(true);
            }
        } catch (Exception e) {
            Log.e("SaveAndSetImageFromPath():", "" + e.toString());
        }
    }

    /**
     * Height that matches the width at the image's proportions: a 4000 by 3000 picture at width 60
     * gives round(60 / 1.333) = 45. If decoding fails the width itself is returned.
     */
    public static int getResizedBitmapHeight(String filePath, int width) {
        int height = width;
        try {
            Bitmap bm = BitmapFactory.decodeFile(filePath);
            float imageRelation = (float) bm.getWidth() / bm.getHeight();
            float fheightNew = width / imageRelation;
            height = Math.round(fheightNew);
            bm.recycle();
        } catch (Exception e) {
            Log.e("getResized Height : ", e.toString());
        }
        return height;
    }

    /**
     * Method for Scaling the given image
     */
    public static Bitmap decodeFile(String filePath, int width, int height) {
        // The first decode reads only the size; the second decodes at the sample size worked out
        // from it.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateInSampleSize(options, width, height);
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Method for Calculating display sample Size
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Takes the smaller rounded ratio: 4000 by 3000 for 60 by 45 gives round(66.7) = 67 both
        // ways, so each decoded pixel stands for 67 source pixels across.
        int inSampleSize = 1;
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // Use the smaller of the two ratios
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        Log.e("inSample Size: ", "" + inSampleSize);

        return inSampleSize;
    }

    /*Start and End Picker Code*/
    // Method for opening code.
    private void openPicker(String time) {
        // Opens a 24-hour picker at the given hour with minute 0; both fields start at the server
        // hour.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time));
        c.set(Calendar.MINUTE, 00);
        TimePickerDialog tp = new TimePickerDialog(getActivity(),
                onStartTimeListener,
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                true);
        tp.show();
    }

    /**
     * Set by the click on a time field just before the picker opens and read by the shared
     * listener to know which field is being set.
     */
    private boolean isStartTime = false;

    // Call when on set the time check.
    TimePickerDialog.OnTimeSetListener onStartTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // One listener serves both pickers; isStartTime picks the check that applies.
            if (isStartTime) {
                CheckTime(hourOfDay, minute, true);
            } else {
                CheckTime(hourOfDay, minute, false);
            }
            Log.e("hourOfDay:minute: ", hourOfDay + ":" + minute);
        }
    };

    // Check the value between the start and endTime day value.
    private void CheckTime(int hourOfDay, int min, boolean isStartTime) {
        // startTime must be a whole number of hours here, which the click guard ensures by
        // refusing an empty value.
        int time = Integer.parseInt(startTime);
        // if startTime textview is selected the open start time dialog.
        if (isStartTime) {
            // A start at or after the server hour is kept, clears the finish time and fetches the
            // "from" location; with hour 9, 8:30 resets the start to 09:00 with a toast.
            if (hourOfDay >= time) {
                txt_starttime.setText("" + getTime(hourOfDay, min));
                txt_finishtime.setText("");
                getFromLocation();
            } else {
                txt_starttime.setText("" + getTime(time, 0));
                Toast.makeText(getActivity(), R.string.str_StartTime_toast, Toast.LENGTH_SHORT).show();
            }
        }
        // if endTime textview is selected the open end time dialog.
        else {
            // Pads the hour so it matches the field text: hour 9 gives "09", compared with
            // "09:00".
            String sTime = time < 10 ? "0" + time + "" : time + "";
            if (txt_starttime.getText().toString().equalsIgnoreCase(sTime + ":00")) {
                Calendar fromDTime = Calendar.getInstance();
                fromDTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sTime));
                fromDTime.set(Calendar.MINUTE, 0);
                String hours = hourOfDay < 10 ? "0" + hourOfDay : hourOfDay + "";
                String min1 = min < 10 ? "0" + min : min + "";
                int sTimefrom = Integer.parseInt(hours);
                int eTimefrom = Integer.parseInt(min1);
                Calendar fromTime = Calendar.getInstance();
                fromTime.set(Calendar.HOUR_OF_DAY, sTimefrom);
                fromTime.set(Calendar.MINUTE, eTimefrom);

                // The finish must be strictly after the start on the same day: start 09:00 and
                // finish 09:00 clears the finish with a toast.
                if (fromTime.getTime().after(fromDTime.getTime())) {
                    txt_finishtime.setText("" + getTime(sTimefrom, eTimefrom));
                    getToLocation();
                } else {
                    txt_finishtime.setText("");
                    Toast.makeText(getActivity(), R.string.str_StartTime_toast, Toast.LENGTH_SHORT).show();

                }
            } else {
                // The start field holds HH:MM: "10:15" gives hour 10 and minute 15.
                String stime = txt_starttime.getText().toString();
                int sTimefrom = Integer.parseInt(stime.substring(0, stime.indexOf(":")));
                int eTimefrom = Integer.parseInt(txt_starttime.getText().toString().substring(txt_starttime.getText().toString().
                        indexOf(":") + 1, txt_starttime.getText().toString().length()));

                Calendar fromDTime = Calendar.getInstance();
                fromDTime.set(Calendar.HOUR_OF_DAY, sTimefrom);
                fromDTime.set(Calendar.MINUTE, eTimefrom);


                String hours = hourOfDay < 10 ? "0" + hourOfDay : hourOfDay + "";
                String min1 = min < 10 ? "0" + min : min + "";
                int hr = Integer.parseInt(hours);
                int mi = Integer.parseInt(min1);
                Calendar toTime = Calendar.getInstance();
                toTime.set(Calendar.HOUR_OF_DAY, hr);
                toTime.set(Calendar.MINUTE, mi);

                // A finish of 10:00 after a start of 10:15 is refused, clearing the field with the
                // finish-time toast.
                if (toTime.getTime().after(fromDTime.getTime())) {
                    txt_finishtime.setText("" + getTime(hr, mi));
                    getToLocation();
                } else {
                    txt_finishtime.setText("");
                    Toast.makeText(getActivity(), R.string.str_FinishTime_toast, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard when the screen is paused, using the customer name field's window.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edt_CustomerName.getWindowToken(), 0);

    }

    /**
     * Scales the bitmap into a new one of the given size by drawing through a scale matrix: a 240
     * pixel wide picture drawn at width 120 uses ratio 0.5.
     */
    public Bitmap getResized(Bitmap bitmap, int newWidth, int newHeigth)
    {
        Bitmap outBitmap = Bitmap.createBitmap(newWidth, newHeigth,
                Bitmap.Config.ARGB_8888);
        float ratioX = newWidth / (float) bitmap.getWidth();
        float ratioY = newHeigth / (float) bitmap.getHeight();

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, 0, 0);

        Canvas canvas = new Canvas(outBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

        return outBitmap;
    }

    /*ADD CONV RUnn Animation*/
    private void runLayoutAnimation(LinearLayout l) {
        // The animation runs on the container's next layout; a missing resource or other error is
        // logged and the form shows without it.
        try {
            final Context context = l.getContext();
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down);
            l.setLayoutAnimation(controller);
            l.scheduleLayoutAnimation();
        } catch (Exception e) {
            Log.e("runLayoutAnimation", "" + e.toString());
        }
    }


    /**
     * Posts the form as a multipart request off the main thread and shows a progress dialog from
     * start to result.
     */
    private class UploadFileToServer extends AsyncTask<Void, Integer, String> {
        private String filePath;
        private boolean isImage = true;
        private ProgressDialog progressDialog;
        private long totalSize = 0L;

        UploadFileToServer(String filePath) {
            this.filePath = filePath;
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled and is dismissed in onPostExecute.
            progressDialog = ProgressDialog.show(getActivity(), "Uploading...", "Please wait...", false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return uploadFile();
        }

        /**
         * Builds the form parts from the current views, posts them and returns the body on HTTP
         * 200, an error text on other codes, or the exception text on failure.
         */
        private String uploadFile() {
            String responseString = null;
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(WebServicesURLs.URL_ADD);
            try {
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                String eid = ConstantData.gps_sharedPreference.getString("gpsid");
                // The image part is added only with a path that is neither null nor the text
                // "null" and a stored bitmap; it is JPEG at quality 75 under the name "imgupload".
                if (filePath != null) {
                    if (!filePath.equals("null")) {
                        if (rotatedBitmapnew != null) {
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            rotatedBitmapnew.compress(Bitmap.CompressFormat.JPEG, 75, byteArrayOutputStream);
                            byte[] ba = byteArrayOutputStream.toByteArray();
                            ByteArrayBody baBody = new ByteArrayBody(ba, ".jpg");
                            entity.addPart("imgupload", baBody);
                        }
                        Log.e("filePath:", "" + filePath.toString());
                    }
                }
                // The submit check already required a selected entry date, so the toString calls
                // here have an item to read.
                Log.e("spn_entrydate:", "" + spn_entrydate.getSelectedItem().toString());
                Log.e("spn_location:", "" + spn_location.getSelectedItemPosition());
                Log.e("spn_CallType:", "" + spn_CallType.getSelectedItemPosition());
                Log.e("spn_CallStatus:", "" + spn_CallStatus.getSelectedItemPosition());
                Log.e("spn_type:", "" + spn_type.getSelectedItemPosition());
                Log.e("spn_mode:", "" + spn_mode.getSelectedItemPosition());

                entity.addPart("eid", new StringBody("" + eid));
                entity.addPart("entry_date", new StringBody("" + spn_entrydate.getSelectedItem().toString()));
                entity.addPart("call_no", new StringBody("" + edt_CallNumber.getText().toString()));
                entity.addPart("customer_name", new StringBody("" + edt_CustomerName.getText().toString()));
                entity.addPart("location", new StringBody("" + spn_location.getSelectedItemPosition()));
                entity.addPart("call_type", new StringBody("" + spn_CallType.getSelectedItemPosition()));
                entity.addPart("call_status", new StringBody("" + spn_CallStatus.getSelectedItemPosition()));
                entity.addPart("points", new StringBody("" + txt_points.getText().toString()));

                // Spinner positions map to server type ids: 1 becomes "3", 2 stays "2", 3 becomes
                // "1", and any other position defaults to "1".
                String typeId = "1";
                // Change the Id based on the selection.
                if (spn_type.getSelectedItemPosition() == 1) {
                    typeId = "3";
                } else if (spn_type.getSelectedItemPosition() == 2) {
                    typeId = "2";
                } else if (spn_type.getSelectedItemPosition() == 3) {
                    typeId = "1";
                }
                entity.addPart("convtypeid", new StringBody("" + typeId));
                // Type 3 sends the picked times, the mode position and the claim amount that
                // matches the mode.
                if (spn_type.getSelectedItemPosition() != 1 && spn_type.getSelectedItemPosition() != 2) {
                    entity.addPart("stime", new StringBody("" + txt_starttime.getText().toString()));
                    entity.addPart("ftime", new StringBody("" + txt_finishtime.getText().toString()));
                    entity.addPart("mode", new StringBody("" + spn_mode.getSelectedItemPosition()));
                    // Mode position 6 sends the amount computed by the server, other modes the
                    // typed one.
                    if (spn_mode.getSelectedItemPosition() == 6) {
                        Log.e("txt_clm_amt:", "" + txt_clm_amt.getText().toString());
                        entity.addPart("camt", new StringBody("" + txt_clm_amt.getText().toString()));
                    } else {
                        Log.e("edt_clm_amt:", "" + edt_clm_amt.getText().toString());
                        entity.addPart("camt", new StringBody("" + edt_clm_amt.getText().toString()));
                    }

                    Log.e("spn_mode:", "" + spn_mode.getSelectedItemPosition());
                    Log.e("txt_starttime:", "" + txt_starttime.getText().toString());
                    Log.e("txt_finishtime:", "" + txt_finishtime.getText().toString());
                } else {

                    // Types 1 and 2 carry no times or mode.
                    entity.addPart("stime", new StringBody("00:00"));
                    entity.addPart("ftime", new StringBody("00:00"));
                    // The typed amount is the only amount these types show.
                    entity.addPart("camt", new StringBody("" + edt_clm_amt.getText().toString()));
                    entity.addPart("mode", new StringBody(""));

                    Log.e("txt_starttime:", "00:00");
                    Log.e("txt_finishtime:", "00:00");
                    Log.e("edt_clm_amt:", "" + edt_clm_amt.getText().toString());

                }

                // Locations, distance and remark are always sent, empty when the type does not use
                // them.
                entity.addPart("lto", new StringBody("" + txt_Location_to.getText().toString()));
                entity.addPart("lfrom", new StringBody("" + txt_LocationFrom.getText().toString()));
                entity.addPart("distance", new StringBody("" + txt_distance.getText().toString()));
                entity.addPart("remarks", new StringBody("" + edt_remark.getText().toString()));
                // The supporting answer is sent as the text "Yes" or "No".
                if (rdb_yes.isChecked()) {
                    entity.addPart("supporting", new StringBody("Yes"));
                } else {
                    entity.addPart("supporting", new StringBody("No"));
                }

                httppost.setEntity(entity);

                totalSize = entity.getContentLength();
                httppost.setEntity(entity);

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity r_entity = response.getEntity();

                // Only a 200 reply is read as the body; other codes become a text that
                // onPostExecute cannot parse.
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    responseString = EntityUtils.toString(r_entity);
                } else {
                    responseString = "Error occurred! Http Status Code: " + statusCode;
                }
            } catch (ClientProtocolException e) {
                // Network errors return their text, which onPostExecute then shows as a toast
                // after failing to parse it.
                responseString = e.toString();
            } catch (IOException e) {
                responseString = e.toString();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            // A result that is not JSON or lacks the keys ends in the catch, which shows the raw
            // text as a toast.
            progressDialog.dismiss();
            Log.e("ContentValues", "Response from server: " + result);
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Status 0 only shows the server's message and keeps the form for correction.
                    if (jsonObject.getInt("status") == 0) {
                        Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        // After a successful submit the form is reset to its default values.
                        spn_type.setSelection(0);
                        spn_entrydate.setSelection(arrayList.size() - 1);
                        spn_location.setSelection(0);
                        spn_CallType.setSelection(0);
                        spn_CallStatus.setSelection(0);
                        spn_mode.setSelection(0);
                        txt_starttime.setText("");
                        txt_finishtime.setText("");
                        edt_clm_amt.setText("");
                        edt_CallNumber.setText("");
                        edt_CustomerName.setText("");
                        txt_points.setText("");
                        txt_LocationFrom.setText("");
                        txt_Location_to.setText("");
                        txt_distance.setText("");
                        txt_clm_amt.setText("");
                        edt_desription.setText("");
                        edt_remark.setText("");
                        img_attachment.setImageDrawable(getResources().getDrawable(R.drawable.image_chat_placeholder_gray));
                        // Qualified because the task's own filePath field hides the fragment's
                        // field.
                        Addconveyance_Fragment.this.filePath = null;
                        fileUri = null;
                        rotatedBitmapnew = null;

                    }
                } catch (Exception e) {
                    Log.e("Exception:", e.toString());
                    Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                }
            }
            super.onPostExecute(result);
        }
    }
}
