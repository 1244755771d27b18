/*
 * Schedules local notifications as AlarmManager alarms that broadcast to AlarmReceiver at a
 * wall-clock time, and cancels them all. Each alarm's request code is the hash of its message. The
 * PendingIntent is kept in a static list for this process, and the code is kept in preferences so
 * cancelAll() can also reach alarms set by an earlier process. The fields of the latest schedule
 * call are also written to the same preferences as one set, so each call overwrites the previous
 * title, message and time.
 */
package com.galrotix.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class LocalNotification {
    public static String PREFS_NAME = "GALROTIX_LOCAL_NOTIFICATION";
    private static final String TAG = "LOCAL PUSH";
    public static String ALARM_ACTION = "GALROTIX_ALARM_ACTION";
    /**
     * PendingIntents set in this process; the list is lost when the process ends, which is why
     * request codes are also persisted.
     */
    public static ArrayList<PendingIntent> pendingIntentArray = new ArrayList<PendingIntent>();
    // Preference key of the request codes of the alarms set, which a new process still finds
    private static final String REQUEST_CODES = "requestCodes";
    /**
     * Registered at most once per process, by schedule().
     */
    private static AlarmReceiver receiver;
    /**
     * Last context passed to schedule() or cancelAll().
     */
    private static Context context;

    public static void cancelAll(Context _context) {
        context = _context;
        try {
            android.app.NotificationManager notificationManager  = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes every notification the app has posted, not only local ones.
            notificationManager.cancelAll();

            if (pendingIntentArray.size() > 0) {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                for (int i = 0; i < pendingIntentArray.size(); i++) {
                    Log.i(TAG, "LocalNotification: cancel alarm id" + String.valueOf(pendingIntentArray.get(i)) );
                    am.cancel(pendingIntentArray.get(i));
                }
            }

            Log.i(TAG, "LocalNotification: remove pending intents");
            pendingIntentArray.clear();

            // Alarms set by an earlier process are not in the list: cancel them by their stored
            // request codes, and clear the stored title so that no boot shows the notification.
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            for (String requestCode : settings.getStringSet(REQUEST_CODES, new HashSet<String>())) {
                // PendingIntents match on request code and target component, not on extras, so a
                // fresh intent to AlarmReceiver with the stored code finds the alarm. Codes are
                // stored as text and may be negative: "-1234" parses back to -1234.
                am.cancel(PendingIntent.getBroadcast(context, Integer.parseInt(requestCode), new Intent(context, AlarmReceiver.class), 0));
            }
            settings.edit().remove(REQUEST_CODES).putString("title", "").commit();
        } catch (Exception e) {
            Log.e(TAG, "LocalNotification cancelAll() ERROR" + e.toString());
        }
    }

    public static void cancelAll(Activity activity){
        cancelAll(activity.getApplicationContext());
    }

    public static void schedule(Activity activity,String _appName, String _appMessage, String _iconName, long time,
            String _payload, String _rturi, String _rt) {
        schedule(activity.getApplicationContext(),_appName,_appMessage,_iconName,time,_payload,_rturi,_rt);
    }

    public static void schedule(Context _context,String _appName, String _appMessage, String _iconName, long time, String _payload,
            String _rturi, String _rt) {
        Log.d(TAG, "LocalNotification schedule() start "  + _appMessage + " time " + time + " _payload " + _payload + " rturi " + _rturi + " rt " + _rt );
        context = _context;

        try {
            // A message is required because its hash becomes the request code.
            if (_appMessage == null || _appMessage.isEmpty()) {
                Log.e(TAG, "LocalNotification schedule() ERROR Message is empty or null");
                return;
            }

            // One receiver for the process, registered on the application context, since the
            // context of a manifest receiver (the boot path) may not register receivers.
            if (receiver == null) {
                receiver = new AlarmReceiver();
                IntentFilter filter = new IntentFilter(ALARM_ACTION);
                context.getApplicationContext().registerReceiver(receiver, filter);
            }

            Intent intent1 = new Intent(context, AlarmReceiver.class);

            Bundle c = new Bundle();
            c.putString("title",       _appName);
            c.putString("message",     _appMessage);
            c.putString("icon",        _iconName);
            c.putString(NotificationManager.EXTRA_LOCAL_NOTIF_PAYLOAD,  _payload);
            c.putString(NotificationManager.EXTRA_NOTIF_RT,             _rt);
            c.putString(NotificationManager.EXTRA_NOTIF_RTURI,          _rturi);

            intent1.putExtras(c);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Equal messages give the same request code, so FLAG_UPDATE_CURRENT replaces the
            // extras of the earlier intent and AlarmManager replaces its alarm. Scheduling the
            // same message for time t1 and then t2 leaves one alarm, at t2.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, _appMessage.hashCode(), intent1, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // From Android 6.0 on, setAndAllowWhileIdle lets the alarm fire during Doze with
            // inexact timing; older versions use set(). RTC_WAKEUP takes epoch milliseconds and
            // wakes the device.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
                Log.d(TAG, "LocalNotification schedule() setExactAndAllowWhileIdle");
            } else {
                am.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            }

            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("title",       _appName);
            editor.putString("message",     _appMessage);
            editor.putString("icon",        _iconName);
            editor.putLong("when",          time);
            editor.putString(NotificationManager.EXTRA_LOCAL_NOTIF_PAYLOAD,  _payload);
            editor.putString(NotificationManager.EXTRA_NOTIF_RT,             _rt);
            editor.putString(NotificationManager.EXTRA_NOTIF_RTURI,          _rturi);
            // The set returned by getStringSet must not be changed in place, so a copy is extended
            // and written back; a repeated message adds no second code.
            Set<String> requestCodes = new HashSet<String>(settings.getStringSet(REQUEST_CODES, new HashSet<String>()));
            requestCodes.add("" + _appMessage.hashCode());
            editor.putStringSet(REQUEST_CODES, requestCodes);
            editor.commit();

            pendingIntentArray.add(pendingIntent);

        } catch (Exception e) {
            Log.e(TAG, "LocalNotification schedule() ERROR" + e.toString());
        }

        Log.d(TAG, "LocalNotification schedule() done");
    }
}
