/*
 * Shows a scheduled local notification when its alarm fires, and re-arms it after a device reboot.
 * On BOOT_COMPLETED it reads the last scheduled notification from the LocalNotification
 * preferences: a future time is handed back to LocalNotification.schedule, while a time that has
 * passed falls through and is shown at once. Any other broadcast carries its fields as intent
 * extras. After showing, the stored title is cleared so the next boot skips it, and if a response
 * URI is present a response is sent asynchronously.
 */
package com.galrotix.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "LOCAL PUSH";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "AlarmReceiver onReceive() ");
        try {
            String title = "";
            String message = "";
            String icon;
            String local_payload = "";
            String rturi = "";
            String rt = "";

            SharedPreferences settings = context.getSharedPreferences(LocalNotification.PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
                Log.d(TAG, "Boot completed");
                // reschedule the alarm if there is any
                title = settings.getString("title", "");
                message = settings.getString("message", "");
                icon = settings.getString("icon", "");
                long waktu = settings.getLong("when", 0);
                local_payload = settings.getString(NotificationManager.EXTRA_LOCAL_NOTIF_PAYLOAD, "");
                rt = settings.getString(NotificationManager.EXTRA_NOTIF_RT, "");
                rturi = settings.getString(NotificationManager.EXTRA_NOTIF_RTURI, "");

                // An empty stored title means nothing is pending; this receiver writes that value
                // after each notification it shows.
                if ("".equals(title)) {
                    return;
                }

                // An alarm set one hour ahead is rescheduled for the same time; one whose time
                // passed while the device was off, or a stored time of 0, is shown immediately
                // below.
                if (waktu > System.currentTimeMillis()) {
                    LocalNotification.schedule(context, title, message, icon, waktu, local_payload, rturi, rt);
                    return;
                }
            } else {
                // A broadcast without extras throws here, and the catch below only logs it, so
                // nothing is shown.
                Bundle b = intent.getExtras();
                title = b.getString("title");
                message = b.getString("message");
                icon = b.getString("icon");
                local_payload = b.getString(NotificationManager.EXTRA_LOCAL_NOTIF_PAYLOAD);
                rturi = b.getString(NotificationManager.EXTRA_NOTIF_RTURI);
                rt = b.getString(NotificationManager.EXTRA_NOTIF_RT);
            }

            Log.d(TAG, "AlarmReceiver title=" + title + " message=" + message + " icon=" + icon + " local_payload=" + local_payload + "rturi=" + rturi + "rt=" + rt);

            // clear the stored title, so no notification on next boot
            editor.putString("title", "");
            editor.commit();

            // The notification is stamped with the current time, not the originally scheduled one.
            long when = System.currentTimeMillis();
            NotificationManager.showLocalNotification(context, title, message, icon, title, when, local_payload, rt, rturi);

            if (null != rturi && rturi.length() > 0) {
                // The response body carries rt plus fixed fields t=1 and a=1; the remote-message
                // path sends t=2 instead.
                SendResponseTaskParams srt = new SendResponseTaskParams(rturi, "rt=" + rt + "&t=1&a=1");
                new SendResponseTask.SendResponseTaskAsync(context).execute(srt);
            }
        }
        catch (Exception e) {
            // Every failure in the method ends here and is only logged.
            Log.e(TAG, "LOCAL PUSH onReceive ERROR" + e.toString());
        }
    }
}
