/*
 * Receives Firebase Cloud Messaging events, turns two kinds of incoming message into system
 * notifications that open MainNavigationActivity, and reports refreshed device tokens to the
 * server. onMessageReceived handles a notification titled GPSLab and, separately, a data payload
 * whose extra JSON holds a notification object; both paths end in sendNotification. Each shown
 * notification uses notifyID, which is read from shared preferences for every message, incremented
 * after posting and written back, so notification ids and PendingIntent request codes keep
 * advancing across service instances. onNewToken saves the token and calls WsCall, whose server
 * reply comes back through onRequestCompleted as a toast.
 */
package com.alvatia.infocare.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alvatia.infocare.HttpConnection.WebRequest;
import com.alvatia.infocare.HttpConnection.WebServicesURLs;
import com.alvatia.infocare.MainNavigationActivity;
import com.alvatia.infocare.R;
import com.alvatia.infocare.data.ConstantData;
import com.alvatia.infocare.data.GPSLAB_SharedPreference;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmServiceListener extends FirebaseMessagingService implements WebRequest.WebRequestListener {

    private final String TAG = GcmServiceListener.class.getSimpleName();
    /**
     * Starts at 1300 but is replaced from the notify_ID preference at the start of each received
     * message.
     */
    private int notifyID = 1300;
    private Notification myNotication;
    private Intent notificationIntent;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Extra JSON of the message being handled; sendNotification reads this field, not its caller's
     * argument, when attaching extraData to the intent.
     */
    private String str_extraData = null;
    /**
     * Channel id used both when creating the channel and when building notifications on Android O
     * and later; the two must match.
     */
    private String channle_id = "143";


    public GcmServiceListener() {
        super();
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Binding the preference holder to this service lets the code below read and write
        // notify_ID whether or not an activity set ConstantData first.
        ConstantData.gps_sharedPreference = new GPSLAB_SharedPreference(this);
        notifyID = ConstantData.gps_sharedPreference.getInt("notify_ID");
        // Cleared so that an extra payload from a previous message is not attached to this
        // message's notification.
        str_extraData = null;
        Log.e("remoteMessage", "remoteMessage" + remoteMessage.toString());
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Log.e("remoteMessage", "getTitle" + (remoteMessage.getNotification() == null ? null : remoteMessage.getNotification().getTitle()));


        // The title match ignores case. Such a message sets the notification flag to false, posts
        // its body as a notification and broadcasts send_punch_out. If the same message also
        // carries data, it takes the branch below as well.
        if (remoteMessage.getNotification() != null && "GPSLab".equalsIgnoreCase(remoteMessage.getNotification().getTitle())) {
            ConstantData.gps_sharedPreference.putBoolean("GPS_sharedPreference_ISFROM_NOTIFICATION", false);
            String str_Title = remoteMessage.getNotification().getTitle();
            String str_Message = remoteMessage.getNotification().getBody();
            sendNotification(str_Message, getString(R.string.app_name), str_Message);
            sendBroadcast(new Intent("send_punch_out"));
        }
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Data payloads produce a notification only when actionType is absent and an extra entry
        // exists. body is read with String.valueOf, which yields the text null if it is missing,
        // but the text shown comes from the body inside the extra JSON.
        if (remoteMessage.getData().size() > 0) {
            String extra_data_List = remoteMessage.getData().toString();
            Map<String, String> data = remoteMessage.getData();

            Log.e("remoteMessage notify", "" + extra_data_List);
            try {
                if ((data.get("actionType")) == null) {
                    String str_extra = data.get("extra");
                    str_extraData = str_extra;
                    if (str_extra != null) {
                        String str_body = String.valueOf(data.get("body"));
                        sendExtraNotification(str_extraData, str_body);
                    }
                }
            } catch (Exception e) {
                Log.e("remoteMessage.getData", "" + e.toString());
            }
        }
    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
        Log.e("onMessageSent", "" + msgId);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        super.onSendError(msgId, exception);
        Log.e("onSendError", "" + exception.toString());
    }

    /**
     * Parses the extra string as JSON and, only if it has a notification object with title, body
     * and sound, sets the preference flag to true and posts the body; title and sound are only
     * logged. A missing key or invalid JSON is caught and logged, and no notification appears.
     */
    public void sendExtraNotification(String str_extraData, String str_body) {
        JSONObject jsonObject = null;
        if (str_extraData != null) {
            try {
                jsonObject = new JSONObject(str_extraData);
                if (jsonObject.has("notification")) {
                    JSONObject unseenJson = jsonObject.getJSONObject("notification");
                    String title = unseenJson.getString("title");
                    String body = unseenJson.getString("body");
                    String sound = unseenJson.getString("sound");
                    Log.e("notification ", title + " " + body + " " + sound);
                    ConstantData.gps_sharedPreference.putBoolean("GPS_sharedPreference_ISFROM_NOTIFICATION", true);
                    sendNotification(body, getString(R.string.app_name), body);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("notify JSONException", "" + e.toString());
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("notify Exception", "" + e.toString());
            }
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageTitle FCM message body received.
     * @param mNotifyTitle title shown in the notification.
     * @param messageBody  value passed on as the note type.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void sendNotification(String messageTitle, String mNotifyTitle, String messageBody) {

        // On Android O and later a notification needs a channel, so the channel is created before
        // a builder tied to channle_id; older versions use the builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupChannels();
            notificationBuilder = new NotificationCompat.Builder(this, channle_id);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }
        try {
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationIntent = new Intent(this, MainNavigationActivity.class);
            // NEW_TASK is required to start an activity from a service context; CLEAR_TOP removes
            // activities above an existing MainNavigationActivity instead of stacking another
            // copy.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            bundle.putString("str_title", mNotifyTitle);
            // noteType and str_body carry messageBody and messageTitle respectively; the current
            // callers pass the same text for both.
            bundle.putString("noteType", messageBody);
            bundle.putString("str_body", messageTitle);
            if (str_extraData != null) {
                bundle.putString("extraData", str_extraData);
            }
            notificationIntent.putExtras(bundle);
            long when = System.currentTimeMillis();
            // Using notifyID as the request code keeps each notification's PendingIntent distinct,
            // so one notification's extras are not replaced by the next; FLAG_ONE_SHOT lets each
            // be used once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyID, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
            try {
                notificationBuilder.setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle(mNotifyTitle)
                        .setContentText(messageTitle)
                        .setAutoCancel(true)//user touches notification, is removed
                        .setPriority(Notification.PRIORITY_MAX)
                        .setOnlyAlertOnce(true)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.notification_icon))
                        .setContentIntent(pendingIntent);
                // The builder defaults, sound and priority govern alerts below Android O; on O and
                // later the channel's importance, lights and vibration settings apply instead.
                notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
                notificationBuilder.setSound(sound);
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageTitle));

                when = System.currentTimeMillis();
                myNotication = new Notification(R.drawable.notification_icon, "", when);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    myNotication = notificationBuilder.build();
                } else {
                    myNotication = notificationBuilder.getNotification();
                }

                if (myNotication != null) {
                    notificationManager.notify(notifyID, myNotication);
                }
                // Incremented and saved after posting, so the next message, even in a new service
                // instance, uses a new id and does not replace this notification. If building
                // throws, the id stays unchanged.
                notifyID = notifyID + 1;
                ConstantData.gps_sharedPreference.putInt("notify_ID", notifyID);
            } catch (Exception e) {
                Log.e("Exception", "Exception" + e.toString());
            }
        } catch (Exception e) {
            Log.e("Exception", "Exception" + e.toString());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setupChannels() {
        try {
            CharSequence adminChannelName = getString(R.string.app_name);
            String adminChannelDescription = getString(R.string.app_name);

            NotificationChannel adminChannel;
            adminChannel = new NotificationChannel(channle_id, adminChannelName, NotificationManager.IMPORTANCE_HIGH);
            adminChannel.setDescription(adminChannelDescription);
            adminChannel.enableLights(true);
            adminChannel.setLightColor(Color.RED);
            adminChannel.enableVibration(true);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(adminChannel);
            }
        } catch (Exception e) {
            Log.e("Exception", "Exception" + e.toString());
        }
    }

    /**
     * Called when a new FCM token is issued; stores it and sends it to the server.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        try {
            ConstantData.gps_sharedPreference = new GPSLAB_SharedPreference(this);
            // The token is kept in the static ConstantData field and, if non-empty, in
            // preferences; it is then sent to the server even when empty.
            ConstantData.Device_FCM_Token = token;
            if (!TextUtils.isEmpty(ConstantData.Device_FCM_Token)) {
                ConstantData.gps_sharedPreference.putString("Device_FCM_Token", ConstantData.Device_FCM_Token);
            }
            WsCall(token);
        } catch (Exception e) {
            Log.e("onNewToken Exception", "" + e.toString());
        }
    }

    /**
     * Posts the employee id, token, device type and app version to the device-token endpoint, with
     * the id read from the gpsid preference. Offline, only a toast is shown and the token is not
     * sent on this call.
     */
    public void WsCall(String token) {
        if (WebRequest.isConnectionAvailable(this)) {
            String str_current_version = ConstantData.getCurrentVersion(this);
            Log.e("str_current_version", "" + str_current_version);
            String str_employee_id = ConstantData.gps_sharedPreference.getString("gpsid");
            Bundle bundle = new Bundle();
            bundle.putString("eid", "" + str_employee_id);
            bundle.putString("device_token", "" + token);
            bundle.putString("device_type", "Android");
            bundle.putString("app_version", "" + str_current_version);
            new WebRequest(GcmServiceListener.this, this, "POST", WebServicesURLs.URL_UPDATE_DEVICE_TOKEN, bundle, false).execute();
        } else {
            Toast.makeText(this, getString(R.string.str_NoInternetAvailable), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestCompleted(String result) {
        // Either status shows the server's message as a toast; malformed replies and missing keys
        // are caught and produce nothing.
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
