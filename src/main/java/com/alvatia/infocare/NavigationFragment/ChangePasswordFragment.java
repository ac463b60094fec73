/*
 * Collects a new password twice, checks that both fields are filled and match, then posts it with
 * the stored "gpsid" value to the change-password URL through WebRequest. WebRequest reports back
 * through onRequestCompleted with the response text. The JSON reply's status decides between
 * showing the server's message and showing a success toast and clearing the form. Cancel clears
 * the same fields and errors that a successful reply does.
 */
package com.alvatia.infocare.NavigationFragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alvatia.infocare.HttpConnection.WebRequest;
import com.alvatia.infocare.HttpConnection.WebServicesURLs;
import com.alvatia.infocare.R;
import com.alvatia.infocare.data.ConstantData;

import org.json.JSONObject;

/**
 * The fragment is both the click listener for its buttons and the WebRequest callback target, so
 * it passes itself as the listener when building the request.
 */
public class ChangePasswordFragment extends Fragment implements View.OnClickListener, WebRequest.WebRequestListener {
    private EditText edt_NewPassword, edt_ConfirmPassword;
    private String str_NewPassword, str_ConfirmPassword;
    private Button btn_Submit,btn_Cancel;

    public ChangePasswordFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_changepassword, container, false);
        edt_NewPassword = (EditText) v.findViewById(R.id.edt_newpassword);
        edt_ConfirmPassword = (EditText) v.findViewById(R.id.edt_confirmpassword);
        btn_Submit = (Button) v.findViewById(R.id.btn_submit);
        btn_Cancel = (Button) v.findViewById(R.id.btn_cancel);
        // Both buttons share onClick, which tells them apart by view id.
        btn_Submit.setOnClickListener(this);
        btn_Cancel.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_submit) {
            // Checks run in order (new field empty, confirm field empty, values differ), and only
            // the first failing check sets an error. For example, an empty new field with any
            // confirm text shows only the new-field error.
            if (!TextUtils.isEmpty(edt_NewPassword.getText())) {
                if (!TextUtils.isEmpty(edt_ConfirmPassword.getText())) {
                    if (edt_NewPassword.getText().toString().equals(edt_ConfirmPassword.getText().toString())) {
                        String Gps_id = ConstantData.gps_sharedPreference.getString("gpsid");
                        // Connectivity is tested only after validation passes; when offline, a
                        // toast is shown and nothing is sent.
                        boolean net_status = WebRequest.isConnectionAvailable(getActivity());
                        if (net_status) {
                            str_NewPassword=edt_NewPassword.getText().toString();
                            str_ConfirmPassword=edt_ConfirmPassword.getText().toString();
                            Bundle data = new Bundle();
                            // Only the id and the new password go into the request body; the
                            // confirm value serves only the local match check.
                            data.putString("eid", "" + Gps_id);
                            data.putString("newpwd", "" + str_NewPassword);
                            WebRequest webRequest = new WebRequest(getActivity(), this, "POST", WebServicesURLs.URL_CHANGEPASSWORD, data, true);
                            webRequest.execute();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.str_NoInternetAvailable),Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        edt_ConfirmPassword.setError(getResources().getString(R.string.str_PasswordNotMatch));
                    }
                } else {
                    edt_ConfirmPassword.setError(getResources().getString(R.string.str_Empty_Password));
                }
            } else {
                edt_NewPassword.setError(getResources().getString(R.string.str_Empty_Password));
            }
        } else if (id == R.id.btn_cancel) {
            edt_NewPassword.setText("");
            edt_ConfirmPassword.setText("");
            edt_ConfirmPassword.setError(null);
            edt_NewPassword.setError(null);
        }
    }

    @Override
    public void onRequestCompleted(String data) {
        // A null response is dropped with no message to the user.
        if (data != null) {
            try {
                JSONObject changePassword = new JSONObject(data);
                int status = changePassword.getInt("status");
                // Status 0 shows the server's own message and keeps the typed text so it can be
                // edited; any other status is treated as success.
                if (status == 0) {
                    Toast.makeText(getActivity(),changePassword.getString("message"),Toast.LENGTH_SHORT).show();
                    Log.e("Change Password result",""+changePassword.getString("message"));
                } else {
                    Toast.makeText(getActivity(),getResources().getString(R.string.str_SuccessChangePassword),Toast.LENGTH_SHORT).show();
                    edt_NewPassword.setText("");
                    edt_ConfirmPassword.setText("");
                    edt_ConfirmPassword.setError(null);
                    edt_NewPassword.setError(null);
                    Log.e("Change Password result",""+changePassword.getString("message"));
                }
            } catch (Exception e) {
                Log.e("Change Password error",""+e.toString());
            }
        }
    }

    /**
     * Request errors leave the form unchanged and show nothing.
     */
    @Override
    public void onRequestError(String error) {

    }
}
