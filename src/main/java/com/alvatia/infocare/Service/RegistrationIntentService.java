/*
 * Messaging service subclass that acts only as a web-request listener. A reply shows the server's
 * message as a toast for any status, while unparseable replies and request errors have no visible
 * effect.
 */
package com.alvatia.infocare.Service;

import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.alvatia.infocare.HttpConnection.WebRequest;

import org.json.JSONObject;

public class RegistrationIntentService extends FirebaseMessagingService implements WebRequest.WebRequestListener {

    @Override
    public void onRequestCompleted(String result) {
        // A null result is skipped. Status is read only to choose a branch, and both branches
        // toast the same message.
        if (result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int status = jsonObject.getInt("status");
                if (status == 0) {
                    Toast.makeText(this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onRequestError(String error) {

    }
}
