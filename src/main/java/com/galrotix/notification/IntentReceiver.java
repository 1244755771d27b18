/*
 * Reacts to two kinds of broadcast. For a notification-opened or C2DM receive intent, it reads the
 * payload and response-tracking extras, falling back to the local-notification payload key when no
 * remote payload is present. Opened events also persist the payload and notify Unity; any response
 * URI gets an asynchronous post, and the game activity is launched. For an install-referrer
 * intent, the referrer is wrapped in a one-field JSON string and saved in the package-named
 * preferences under GalrotixUnityPlayerActivity's open-URL key.
 */
package com.galrotix.notification;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.galrotix.GalrotixUnityPlayerActivity;
import com.galrotix.util.Util;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

public class IntentReceiver extends BroadcastReceiver {

    /**
     * TAG used on log messages.
     */
    private static final String TAG = "IntentReceiver";

    private static final String ON_NOTIFICATION_OPENED = "DispatchOnNotificationOpened";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing action would make the equals() calls below throw, so such intents are dropped
        // here.
        if (intent == null || intent.getAction() == null) {
            Log.w(TAG, "Received intent is null");
            return;
        }

        Log.i(TAG, "Received intent: " + intent.toString());

        String action = intent.getAction();
        Log.v(TAG, "Received action: " + action + " context " + context.getPackageName() );
        if (action.equals(NotificationManager.ACTION_NOTIFICATION_OPENED) ||
                "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())
        ) {
            try {
                boolean isRemote = true;
                String payload         = intent.getStringExtra(NotificationManager.EXTRA_NOTIF_PAYLOAD);
                String rt              = intent.getStringExtra(NotificationManager.EXTRA_NOTIF_RT);
                String rturi           = intent.getStringExtra(NotificationManager.EXTRA_NOTIF_RTURI);
                // An empty or absent remote payload marks the notification as local: the payload
                // then comes from the local key, while rt and rturi are read again under the same
                // keys as before.
                if (payload == null || payload.length() == 0) {
                    isRemote = false;
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        payload         = bundle.getString(NotificationManager.EXTRA_LOCAL_NOTIF_PAYLOAD);
                        rt              = bundle.getString(NotificationManager.EXTRA_NOTIF_RT);
                        rturi           = bundle.getString(NotificationManager.EXTRA_NOTIF_RTURI);
                    }
                }

                Log.i(TAG, "User clicked notification payload=" + payload +
                        " rturi=" + ((rturi != null) ? rturi : "null"));

                if (action.equals(NotificationManager.ACTION_NOTIFICATION_OPENED)) {
                    SharedPreferences settings = context.getSharedPreferences(NotificationManager.PREFS_NOTIFICATIONS_NAME,Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // Remote and local payloads go under separate keys, so opening one kind does
                    // not overwrite the last stored payload of the other.
                    editor.putString(isRemote ? NotificationManager.EXTRA_NOTIF_PAYLOAD : NotificationManager.EXTRA_LOCAL_NOTIF_PAYLOAD, payload);
                    editor.commit();

                    final Activity act = UnityPlayer.currentActivity;
                    // Unity is told only when an activity exists; the payload above is stored
                    // either way.
                    if (act != null) {
                        Util.sendDataMessage(FCMRegister.SECTION_NAME, ON_NOTIFICATION_OPENED, payload);
                    }
                }

                if (rturi != null && rturi.length() > 0) {
                    // t marks the source (2 remote, 1 local) and a is fixed at 2. For example, rt
                    // "abc" from a remote notification gives rt=abc&t=2&a=2, and a null rt is
                    // written as the text null.
                    String postParameters = "rt=" + rt + "&t=" + (isRemote ? "2" : "1") + "&a=2";
                    SendResponseTaskParams params = new SendResponseTaskParams(rturi, postParameters);
                    new SendResponseTask.SendResponseTaskAsync(context).execute(params);
                }

                Intent launch = new Intent(Intent.ACTION_MAIN).setPackage(context.getPackageName());
                // Package names containing PLT3 launch UnityPlayerNativeActivity; every other
                // package launches GalrotixUnityPlayerActivity.
                if (context.getPackageName().contains("PLT3")) {
                    launch.setClass(context, UnityPlayerNativeActivity.class);
                } else {
                    launch.setClass(context, GalrotixUnityPlayerActivity.class);
                }
                // NEW_TASK is required because the receiver's context is not an activity.
                launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch);
            } catch (Exception e) {
                Log.e(TAG, "onReceive ERROR " + e.toString());
            }
        } else if(action.equals("com.android.vending.INSTALL_REFERRER")) {
            try {
                Bundle extras = intent.getExtras();
                // An intent without extras throws here, and the catch below ends handling with
                // nothing stored.
                String referrerString = extras.getString("referrer");
                Log.d(TAG, "Referrer is: "+referrerString);
                final SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // The referrer text is inserted as is: utm_source=x gives
                // {"referrer":"utm_source=x"}.
                editor.putString(GalrotixUnityPlayerActivity.PREFS_ATTR_OPEN_URL, String.format("{\"referrer\":\"%s\"}", referrerString));
                editor.commit();
            } catch (Exception e) {
            }
        }
    }
}
