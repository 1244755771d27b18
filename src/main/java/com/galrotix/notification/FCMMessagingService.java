/*
 * Handles incoming Firebase data messages. The raw data map is first forwarded to Unity under
 * section "notification", then each display field is read from the map with an empty-string
 * fallback. A status bar notification is posted only when both title and message are non-empty,
 * and when a response URI is given a receipt is sent to it. Send errors and deleted-message events
 * are only logged.
 */
package com.galrotix.notification;

import android.util.Log;

import com.galrotix.util.Util;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

public class FCMMessagingService extends FirebaseMessagingService {

    private static final String TAG = "GalrotixFirebaseMsgService";
    private static final String ON_MESSAGE = "DispatchOnMessage";
    private static final String ON_DELETE_MESSAGES = "DispatchOnDeleteMessages";
    private static final String ON_ERROR = "DispatchOnError";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.i(TAG, "Remote message receive from: " + remoteMessage.getFrom());
        if (remoteMessage == null)
            return;

        // Message does not contain data payload
        if (remoteMessage.getData() == null || remoteMessage.getData().size() <= 0)
            return;

        // notify on message result
        if(UnityPlayer.currentActivity != null) {
            Util.sendDataMessage("notification", ON_MESSAGE, remoteMessage.getData().toString());
        }

        String title = "";
        try {
            title = remoteMessage.getData().get("title");
            if(title == null)
                title = "";
        } catch (Exception e) {
            title = "";
        }

        try {
            try {
                // Title falls back from "title" to "content_title", so data holding only
                // content_title "Hi" gives the title "Hi".
                if (title.isEmpty()) {
                    title = remoteMessage.getData().get("content_title");
                    if(title == null)
                        title = "";
                }
            }catch(Exception e) {
                title = "";
            }

            String message = "";
            try {
                message = remoteMessage.getData().get("text");
                if(message == null)
                    message = "";
            }catch(Exception e) {
                message = "";
            }

            // Ticker falls back to the resolved title when "ticker" is absent.
            String ticker = title;
            try {
                ticker = remoteMessage.getData().get("ticker");
                if(ticker == null)
                    ticker = title;
            }catch(Exception e) {
                ticker = title;
            }

            String icon = "";
            try {
                icon = remoteMessage.getData().get("icon");
                if(icon == null)
                    icon = "";
            }catch(Exception e) {
                icon = "";
            }

            String payload = "";
            try {
                payload = remoteMessage.getData().get("payload");
                if(payload == null)
                    payload = "";
            }catch(Exception e) {
                payload = "";
            }

            String largeIconUri = "";
            try {
                largeIconUri = remoteMessage.getData().get("largeiconuri");
                if(largeIconUri == null)
                    largeIconUri = "";
            }catch(Exception e) {
                largeIconUri = "";
            }

            String imageUri = "";
            try {
                imageUri = remoteMessage.getData().get("imageuri");
                if(imageUri == null)
                    imageUri = "";
            }catch(Exception e) {
                imageUri = "";
            }

            String soundUri = "";
            try {
                soundUri = remoteMessage.getData().get("sounduri");
                if(soundUri == null)
                    soundUri = "";
            }catch(Exception e) {
                soundUri = "";
            }

            String rturi = "";
            try {
                rturi = remoteMessage.getData().get("rturi");

                if(rturi == null)
                    rturi = "";
            }catch(Exception e) {
                rturi = "";
            }

            String rt = "";
            try {
                rt = remoteMessage.getData().get("rt");
                if(rt == null)
                    rt = "";
            }catch(Exception e) {
                rt = "";
            }

            String origin = remoteMessage.getData().get("origin");

            // For this origin the title comes from "app_name" and the text from a string resource,
            // replacing whatever the map held.
            if(origin != null && origin.equals("helpshift")) {
                title = remoteMessage.getData().get("app_name");
                message = getString(R.string.helpshift_alert);
            }

            // A message with a title but no text is not shown, although the receipt below is still
            // sent.
            if (!title.isEmpty() && !message.isEmpty())
                NotificationManager.showNotification(this, title, message, icon, ticker, remoteMessage.toString(), payload, largeIconUri, imageUri, soundUri, rturi, rt);

            Log.i(TAG, "Received: " + remoteMessage.getData().toString());
            if (rturi != null && rt != null && rturi.length() > 0) {
                // The body carries rt plus fixed fields t=2 and a=1, marking this receipt apart
                // from the alarm path's t=1.
                SendResponseTask.execute(rturi, "rt="+rt+"&t=2&a=1", getApplicationContext(), false);
            }
        }catch(Exception e) {
            // Any failure after the title lookup skips both the notification and the receipt.
            Log.v(TAG, "not showing anything in Android status bar" + e.getMessage());
        }
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        Log.d(TAG, "onSendError: " + msgId + " " + exception.getMessage());
    }

    @Override
    public void onDeletedMessages() {
        Log.d(TAG, "onDeletedMessages: " );
    }
}
