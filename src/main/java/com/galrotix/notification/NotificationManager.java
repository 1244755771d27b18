/*
 * Builds and posts Android notifications for remote and local messages, and makes a tap on one
 * send a broadcast that carries its payload and rt/rturi extras. Every showNotification overload
 * and showLocalNotification passes "" for the strings it leaves out and ends in the
 * fourteen-argument method. The other static helpers clear notifications, switch and schedule
 * local notifications, load bitmaps, and read or delete a stored opened payload. They share the
 * notificationsEnabled flag and the PREFS_NOTIFICATIONS_NAME preferences file. Several of them
 * need UnityPlayer.currentActivity to be set.
 */
package com.galrotix.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.galrotix.util.Util;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Callers use the static methods; the singleton returned by instance() has no fields of its own.
 */
public class NotificationManager {

    public static String ACTION_NOTIFICATION_OPENED = "com.galrotix.notification.NotificationManager.ACTION_NOTIFICATION_OPENED";
    /**
     * This key names the remote payload extra on the tap intent, and getOpenedNotification(true)
     * reads the stored payload under the same key; EXTRA_LOCAL_NOTIF_PAYLOAD does the same for
     * local notifications.
     */
    public static String EXTRA_NOTIF_PAYLOAD = "payload";
    public static String EXTRA_LOCAL_NOTIF_PAYLOAD = "local_payload";
    public static String EXTRA_NOTIF_RT = "rt";
    public static String EXTRA_NOTIF_RTURI = "rturi";

    public static String PREFS_NOTIFICATIONS_NAME = "GALROTIX_NOTIFICATIONS";
    /**
     * On API 26 and higher this channel is created again on every showNotification call, and every
     * notification is posted to it.
     */
    public static String ANDROID_CHANNEL_ID = "com.galrotix.notification.NotificationManager.CHANNELID";
    public static String ANDROID_CHANNEL_NAME = "Channel";


    private static final String TAG = "NOTIFICATION MANAGER";

    private static final int REQUEST_CODE_UNITY_ACTIVITY = 1001;


    /**
     * Only scheduleLocalNotification checks this flag; showNotification posts whatever its value.
     */
    public static boolean notificationsEnabled = true;

    private static NotificationManager _instance = null;

    /**
     * The instance is created lazily and without synchronization.
     */
    public static NotificationManager instance() {
        if (_instance == null) {
            _instance = new NotificationManager();
        }
        return _instance;
    }

    private NotificationManager() {
    }

    /**
     * Every String argument must be non-null, because several of them get isEmpty() calls; ""
     * means the feature is absent. Any exception is caught at the end and only logged, so no
     * notification appears.
     */
    public static void showNotification(Context context, String title, String message, String iconName, String tickerText, long when,
                           String uid, String payload, String largeIconUri, String imageUri, String sound, String rturi, String rt, boolean forLocalNot) {
        try {
            Log.i(TAG, "showNotification when: " + Util.getDate(when, "dd.MM.yyyy HH:mm:ss") + " contentText:" + message + " uid:" + uid + " payload:" + payload +  " rturi: " + rturi + " rt: " + rt );

            // An empty message is still posted; with no uid its hashCode, 0, becomes the
            // notification id.
            if (message.isEmpty()) {
                Log.w(TAG,"showNotification message is empty");
            }


            //Get an instance of notification manager.
            android.app.NotificationManager mNotificationMgr = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            //Initialize a notification builder
            NotificationCompat.Builder builder;
            // Catching Throwable here also covers errors from the channel classes, and in that
            // case the channel-less builder is used.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //Crete a default notification channel
                    NotificationChannel androidChannel = new NotificationChannel(ANDROID_CHANNEL_ID,
                            ANDROID_CHANNEL_NAME, android.app.NotificationManager.IMPORTANCE_DEFAULT);

                    // Register channel
                    mNotificationMgr.createNotificationChannel(androidChannel);

                    builder = new NotificationCompat.Builder(context.getApplicationContext(),
                            ANDROID_CHANNEL_ID);
                } else {
                    //Fallback to old "Notification Builder"
                    builder = new NotificationCompat.Builder(context.getApplicationContext());
                }
            } catch (Throwable e) {
                //Fall back to old "Notification Builder" if the channel setup fails
                //catches all errors
                builder = new NotificationCompat.Builder(context.getApplicationContext());
            }

            //Setup notification content
            builder.setTicker(tickerText);
            // The collapsed text renders HTML, while the BigTextStyle below gets the raw message
            // string.
            builder.setContentText(Html.fromHtml(message));
            builder.setContentTitle(title);
            builder.setWhen(when);
            // Tapping opens the content intent but leaves the notification on screen.
            builder.setAutoCancel(false);
            builder.setNumber(1);


            //Setup what happens when user opens the notification
            Intent resultIntent = new Intent(context, IntentReceiver.class);
            resultIntent.setAction(ACTION_NOTIFICATION_OPENED);
            // The extra key tells local and remote taps apart, matching the key that
            // getOpenedNotification reads for each kind.
            resultIntent.putExtra((forLocalNot) ? EXTRA_LOCAL_NOTIF_PAYLOAD : EXTRA_NOTIF_PAYLOAD, payload);
            resultIntent.putExtra(EXTRA_NOTIF_RT, rt);
            resultIntent.putExtra(EXTRA_NOTIF_RTURI, rturi);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            //If iconName is not specified send default 'icon'
            String iName = (iconName.isEmpty()) ? "icon" : iconName;
            //Get icon id from resources
            Log.i(TAG,"showNotification icon= " + iName + "  context.getPackageName() " + context.getPackageName());
            // getIdentifier returns 0 when no drawable has this name in the app package.
            int iconId =  context.getResources().getIdentifier(iName, "drawable",
                    context.getPackageName());
            Log.d(TAG, "showNotification iconId=" + iconId);

            builder.setSmallIcon(iconId);

            //Set the large icon and big style if android api 21 or higher
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.i(TAG,"showNotification setLargeIcon");

                //Create bitmap image from uri if existing
                if (!largeIconUri.isEmpty()) {
                    // The bitmap loads synchronously on the calling thread; any failure comes back
                    // as null and the notification goes on without a large icon.
                    Bitmap bitmap = getBitmapFromURI(largeIconUri);
                    if (bitmap == null) {
                        Log.w(TAG, "showNotification bitmap is null for " + largeIconUri);
                    } else {
                        builder.setLargeIcon(bitmap);
                    }
                }

                // Example: with imageUri "" the expanded view shows the full message as big text;
                // with an image URL that fails to load, no style is set at all.
                if (imageUri.isEmpty()) {
                    NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle().bigText(message);
                    builder.setStyle(bigStyle);
                } else {
                    Bitmap bitmap = getBitmapFromURI(imageUri);
                    if (bitmap == null) {
                        Log.w(TAG,"showNotification bitmap is null for " + imageUri);
                    } else {
                        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                        bigPictureStyle.bigPicture(bitmap);
                        // When there is no separate large icon, the picture also serves as the
                        // large icon in the expanded view.
                        if (largeIconUri.isEmpty()) {
                            bigPictureStyle.bigLargeIcon(bitmap);
                        }
                        bigPictureStyle.setBigContentTitle(title);
                        bigPictureStyle.setSummaryText(message);
                        builder.setStyle(bigPictureStyle);
                    }
                }
            }

            //Use sound if set by user
            if (!sound.isEmpty()) {
                Log.d(TAG, "showNotification sound uri " + Uri.parse(sound));
                builder.setSound(Uri.parse(sound));
                //Set defaults but avoid notification sound if custom sound
                builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            } else {
                //If no sound uri specified use sound, vibration and lights defaults
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

            }



            //Create notification id
            int notificationId;
            try {
                // Example: uid "42" gives id 42, and a later notification with uid "42" replaces
                // it; uid "abc" throws NumberFormatException and falls back to message.hashCode().
                // Local notifications pass "", so two with the same message text replace each
                // other.
                if (uid.isEmpty()) {
                    //If no uid fall back to hashcode
                    notificationId = message.hashCode();
                } else {
                    //Otherwise use uid
                    notificationId = Integer.parseInt(uid);
                }
            } catch (Exception e) {
                //Fall back on error
                notificationId = message.hashCode();
            }

            // The notification id is the request code, so each notification on screen keeps its
            // own PendingIntent, and tapping it delivers its own payload, rt and rturi.
            PendingIntent resultPendingIntent = PendingIntent.getBroadcast(context, notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The same id keys both the PendingIntent and the posted notification, so a repost
            // with that id updates the extras of the earlier one.
            builder.setContentIntent(resultPendingIntent);

            //Notify for the first time or replace existing
            mNotificationMgr.notify(notificationId, builder.build());



        } catch (Exception e) {
            // Only the exception text is logged; callers get no signal that posting failed.
            Log.e(TAG,e.toString());
        }
    }

    /**
     * No uid, payload, images, sound or rt values; the id is therefore the message hash.
     */
    public static void showNotification(Context context, String title, String message, String iconName, String tickerText, long when) {
        showNotification(context, title, message, iconName, tickerText, when, "", "", "","","","", "", false);
    }

    public static void showNotification(Context context, String title, String messageText, String iconName, String tickerText) {
        // Uses the current time as the notification timestamp.
        showNotification(context, title, messageText, iconName, tickerText, System.currentTimeMillis());
    }


    public static void showNotification(Context context, String title, String message, String iconName, String tickerText, String uid, String payload) {
        // A uid that does not parse as an int still works, through the message-hash fallback.
        showNotification(context, title, message, iconName, tickerText, System.currentTimeMillis(), uid, payload,"","","","", "", false);
    }

    public static void showNotification(Context context, String title, String message, String iconName, String tickerText, String uid, String payload, String largeIconUrl, String imageUrl, String sound, String rturi, String rt) {
        showNotification(context, title, message, iconName, tickerText, System.currentTimeMillis(), uid, payload, largeIconUrl, imageUrl, sound, rturi, rt, false);
    }

    /**
     * Posts with the local payload key and no uid, images or sound. rturi and rt are passed in the
     * order the main method expects, which differs from this method's own parameter order.
     */
    public static void showLocalNotification(Context context, String title, String message, String iconName, String tickerText, long when, String payload, String rt, String rturi){
        showNotification(context, title, message, iconName, tickerText, when, "", payload,"","","",rturi, rt, true);
    }

    public static void clearAllNotifications() {
        Log.v(TAG,"clearAllNotifications");
        // UnityPlayer.currentActivity must be non-null here, or this call throws; unlike the other
        // helpers, this method catches nothing.
        android.app.NotificationManager mNotificationMgr = (android.app.NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationMgr.cancelAll();
        // Cancels notifications already shown and also those scheduled through LocalNotification.
        LocalNotification.cancelAll(UnityPlayer.currentActivity);
    }

    public static void setNotificationsEnabled(boolean enabled) {
        Log.v(TAG, "setNotificationsEnabled: " + enabled);
        // Changes only later scheduling; notifications already scheduled or shown stay as they
        // are.
        notificationsEnabled = enabled;
    }

    public static void scheduleLocalNotification(String _appName, String _appMessage, String _iconName, long time, String _payload, String rturi, String rt) {
        try {
            // When the flag is false the request is dropped silently and nothing is queued to run
            // later.
            if (notificationsEnabled) {
                LocalNotification.schedule(UnityPlayer.currentActivity, _appName, _appMessage, _iconName, time, _payload, rturi, rt);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());

        }
    }


    /**
     * Returns null on any failure; callers treat null as "no image".
     */
    public static Bitmap getBitmapFromURI(String strURI) {
        Bitmap bitmap;

        try {
            // The "http" prefix also matches "https" URLs; every other string is read as a content
            // URI through MediaStore.
            if (strURI.startsWith("http")) {
                URL url = new URL(strURI);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
                // The stream is closed and the connection released only on success; when decoding
                // throws, control jumps to the catch block.
                connection.disconnect();
            } else {
                Uri uri = Uri.parse(strURI);
                // This branch needs UnityPlayer.currentActivity for its ContentResolver.
                bitmap = MediaStore.Images.Media.getBitmap(UnityPlayer.currentActivity.
                        getContentResolver(), uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Returns "" when nothing is stored or on error. Reading does not delete the value, so the
     * same payload comes back until removeOpenedNotification is called with the same flag.
     */
    public static String getOpenedNotification(boolean forRemoteNotif) {
        Log.i(TAG, "getOpenNotification");
        String payload;
        try {
            // Read the stored payload
            SharedPreferences settings = UnityPlayer.currentActivity.getSharedPreferences(PREFS_NOTIFICATIONS_NAME, Context.MODE_PRIVATE);
            // forRemoteNotif true reads the remote key, false reads the local key.
            payload = settings.getString((forRemoteNotif) ? EXTRA_NOTIF_PAYLOAD : EXTRA_LOCAL_NOTIF_PAYLOAD, "");
            Log.i(TAG, "getOpenNotification  payload " + payload);
            return payload;
        } catch (Exception e) {
            Log.e(TAG,"getOpenNotification" + e.toString());
            return "";
        }
    }

    public static void removeOpenedNotification(boolean forRemoteNotif) {
        Log.i(TAG, "removeOpenedNotification");
        try {
            // Remove the stored payload
            SharedPreferences settings = UnityPlayer.currentActivity.getSharedPreferences(PREFS_NOTIFICATIONS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.remove((forRemoteNotif) ? EXTRA_NOTIF_PAYLOAD : EXTRA_LOCAL_NOTIF_PAYLOAD);
            // commit writes synchronously, so a getOpenedNotification call right after this sees
            // the key removed.
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG,"removeOpenedNotification" + e.toString());
        }
    }

}
