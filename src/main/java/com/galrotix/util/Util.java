package com.galrotix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.galrotix.GalrotixUnityPlayerActivity;
import com.galrotix.runtime.DataResult;
import com.galrotix.runtime.RuntimeCompletionError;
import com.galrotix.runtime.UnityResultMessage;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.ConnectionResult;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public class Util {

    private static final String SECTION_NAME = "util";
    private static final String ON_DIALOG_RESULT_CLICK = "OnDialogClick";
    private static final String ON_DIALOG_RESULT_ERROR = "OnDialogError";

    private static final String RECEIVER_NAME = "UnityPluginBridge";
    private static final String RECEIVER_METHOD = "Perform";

    private static Util _instance = null;

    private Util() {}

    /**
     * Created on first call; every other member is static.
     */
    public static Util instance() {
        if (_instance == null) {
            _instance = new Util();
        }

        return _instance;
    }

    public static void sendMessage(final String section, final String method, final int status, final String data)
    {
        // data is placed inside quotes without escaping, so it must not contain double quotes or
        // backslashes. For example, status 0 with data "ok" becomes {"status":0,"message":"ok"}.
        String jsonData = "{\"status\":" + status + ",\"message\":\"" + data + "\"}";
        sendJsonMessage(section, method, jsonData);
    }

    public static void sendJsonMessage(final String section, final String method, final String data)
    {

        // With no current activity the message is dropped after a log line; nothing is queued for
        // later.
        if (UnityPlayer.currentActivity == null) {
            Log.e("Util","There is not Unity player activity");
            return;
        }
        else {
            // Callers may be on any thread, so the send is posted to the UI thread.
            // UnsatisfiedLinkError is caught because UnitySendMessage is a native call.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // data is inserted raw as the JSON value, so it must already be valid JSON
                        // text. section and method are placed inside quotes without escaping, so
                        // they must not contain quotes or backslashes.
                        String r = "{\"section\":\""+section+"\",\"method\":\""+method+"\",\"data\":"+(data==null?"":data)+"}";
                        Log.i("Util", "UnitySendMessage" + r);
                        UnityPlayer.UnitySendMessage(RECEIVER_NAME,RECEIVER_METHOD,r);
                    }
                    catch (UnsatisfiedLinkError e) {
                        e.printStackTrace();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    public static void sendJsonMessage(final String section, final String method, final DataResult data)
    {

        if (UnityPlayer.currentActivity == null) {
            Log.e("Util","There is not Unity player activity");
            return;
        }
        else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        UnityResultMessage result = new UnityResultMessage(section, method, data);
                        String r = result.toJson();
                        Log.i("Util", "UnitySendMessage" + r);
                        UnityPlayer.UnitySendMessage(RECEIVER_NAME,RECEIVER_METHOD,r);
                    }
                    catch (UnsatisfiedLinkError e) {
                        e.printStackTrace();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    public static void sendJsonErrorMessage(final String section, final String method, final String error)
    {

        if (UnityPlayer.currentActivity == null) {
            Log.e("Util","There is not Unity player activity");
            return;
        }
        else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Builds an empty DataResult together with a RuntimeCompletionError that
                        // carries the given text.
                        UnityResultMessage<DataResult> message = new UnityResultMessage<>(section, method, new DataResult(null), new RuntimeCompletionError(RuntimeCompletionError.ErrorCodeEnum.NativeError, error,0));
                        String r = message.toJson();
                        Log.i("Util", "UnitySendMessage" + r);
                        UnityPlayer.UnitySendMessage(RECEIVER_NAME,RECEIVER_METHOD,r);
                    }
                    catch (UnsatisfiedLinkError e) {
                        e.printStackTrace();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    public static void sendDataMessage(final String section, final String method, final String data)
    {

        if (UnityPlayer.currentActivity == null) {
            Log.e("Util","There is not Unity player activity");
            return;
        }
        else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Backslashes are doubled, double quotes become single quotes, and braces
                        // are dropped. For example, a"b{c}\ becomes a'bc\\. A null data throws
                        // here and is caught below, so nothing is sent.
                        String escapedData = data.replace("\\", "\\\\");
                        escapedData = escapedData.replace("\"", "'");
                        escapedData = escapedData.replace("{","");
                        escapedData = escapedData.replace("}","");
                        String r = "{\"section\":\""+section+"\",\"method\":\""+method+"\",\"data\":{\"data\":\""+(escapedData==null?"":escapedData)+"\"}}";
                        Log.i("Util", "UnitySendMessage" + r);
                        UnityPlayer.UnitySendMessage(RECEIVER_NAME,RECEIVER_METHOD,r);
                    }
                    catch (UnsatisfiedLinkError e) {
                        e.printStackTrace();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * With no current activity the toast is dropped silently.
     */
    public static void showToast(final String message) {
        if (UnityPlayer.currentActivity == null) {
            return;
        }
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * An icon of -1 shows no icon, 1 shows the alert icon, and any other value shows the info
     * icon. Clicks report buttonId 0 for positive, 1 for neutral and 2 for negative. Failures on
     * either thread are reported as OnDialogError.
     */
    public static void showNativeDialog(final String title,
                                        final String message,
                                        final int icon,
                                        final String buttonPositive,
                                        final String buttonNeutral,
                                        final String buttonNegative) {
        try {

            if (UnityPlayer.currentActivity == null) {
                sendJsonErrorMessage(SECTION_NAME,ON_DIALOG_RESULT_ERROR, "UnityPlayer.currentActivity is null");
            }
            else {
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity,AlertDialog.THEME_DEVICE_DEFAULT_DARK);

                            AlertDialog alert = builder.create();

                            // Because the dialog is not cancelable, only its buttons close it.
                            // Pass at least one non-empty button text, or the dialog stays on
                            // screen.
                            alert.setCancelable(false);
                            if (title != null && !title.isEmpty()) {
                                alert.setTitle(title);
                            }
                            if (message != null && !message.isEmpty()) {
                                alert.setMessage(message);
                            }
                            if (icon != -1) {
                                alert.setIcon(icon==1?android.R.drawable.ic_dialog_alert:android.R.drawable.ic_dialog_info);
                            }
                            if (buttonNeutral != null && !buttonNeutral.isEmpty()) {
                                alert.setButton(AlertDialog.BUTTON_NEUTRAL, buttonNeutral, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SortedMap<String, Number> data = new TreeMap<String, Number>();
                                        data.put("buttonId",1);
                                        sendJsonMessage(SECTION_NAME,ON_DIALOG_RESULT_CLICK,new DataResult(data));
                                    }
                                });
                            }
                            if (buttonNegative != null && !buttonNegative.isEmpty()) {
                                alert.setButton(AlertDialog.BUTTON_NEGATIVE, buttonNegative, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SortedMap<String, Number> data = new TreeMap<String, Number>();
                                        data.put("buttonId",2);
                                        sendJsonMessage(SECTION_NAME, ON_DIALOG_RESULT_CLICK, new DataResult(data));
                                    }
                                });
                            }
                            if (buttonPositive != null && !buttonPositive.isEmpty()) {
                                alert.setButton(AlertDialog.BUTTON_POSITIVE, buttonPositive, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SortedMap<String, Number> data = new TreeMap<String, Number>();
                                        data.put("buttonId", 0);
                                        sendJsonMessage(SECTION_NAME, ON_DIALOG_RESULT_CLICK, new DataResult(data));
                                    }
                                });
                            }
                            alert.show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            sendJsonErrorMessage(SECTION_NAME, ON_DIALOG_RESULT_ERROR, ex.getLocalizedMessage());
                        }
                    }
                });

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            sendJsonErrorMessage(SECTION_NAME,ON_DIALOG_RESULT_ERROR, ex.getLocalizedMessage());
        }
    }

    public static void simulateTouchEvent(final float x1, final float y1, final float x2, final float y2, final long duration, final int type)
    {
        try {

            if (UnityPlayer.currentActivity == null) {
                return;
            }
            else
            {
                try
                {
                    // Type 0 taps at x1,y1, and type 1 swipes from x1,y1 to x2,y2 over duration
                    // ms. Any other type runs monkey with duration as the event count. Its output
                    // is read to the end, so a full pipe cannot stall it, and waitFor blocks the
                    // caller until the command exits.
                    String cmd = "monkey -v "+duration;
                    if (type == 0) {
                        cmd = "input tap " + x1 + " " + y1;
                    }
                    else if (type == 1) {
                        cmd = "input swipe " + x1 + " " + y1 + " " + x2 + " " + y2 + " " + duration;
                    }
                    Process p = new ProcessBuilder(cmd.split(" ")).redirectErrorStream(true).start();
                    InputStream output = p.getInputStream();
                    byte[] buffer = new byte[4096];
                    while (output.read(buffer) != -1) {
                    }
                    output.close();
                    p.waitFor();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Util","Error : " + e.toString());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public static boolean checkPlayServices() {
        boolean result = true;
        int resultCode = ConnectionResult.SUCCESS;
        if (resultCode != ConnectionResult.SUCCESS) {
            result = false;
        }

        return result;
    }

    /**
     * Formats using the default locale and time zone; for example, 0 with "yyyy-MM-dd" gives
     * 1970-01-01 in UTC and 1969-12-31 in zones west of UTC.
     */
    public static String getDate(long milliSeconds, String dateFormat)
    {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // Returns 0 if the package cannot be found.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("getAppVersion", e.toString());
            return 0;
        }
    }

    public static int openAppStore(String packageName)
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e("Util","openAppShop Unity player activity is null");
            return -1;
        }

        Context context = activity.getApplicationContext();
        if (context == null) {
            Log.e("Util","openAppShop Unity player context is null");
            return -2;
        }

        // An empty packageName opens this app's own store page. packageName must not be null.
        if (packageName.length() == 0) {
            packageName = UnityPlayer.currentActivity.getPackageName();
        }

        final String capturedPackage = packageName;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = "";
                try {
                    activity.getPackageManager().getPackageInfo("com.android.vending",0);
                    url = "market://details?id=" + capturedPackage;
                }
                catch (Exception e) {
                    url = "https://play.google.com/store/apps/details?id=" + capturedPackage;
                }
                Log.i("Util", "openAppShop url=" + url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        });

        // Returns 0 once the launch is posted. A failure in startActivity on the UI thread is not
        // reported back.
        return 0;
    }

    public static String getCountry()
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e("Util","getCountry Unity player activity is null");
            return "";
        }

        Context context = activity.getApplicationContext();
        if (context == null) {
            Log.e("Util","getCountry Unity player context is null");
            return "";
        }

        return context.getResources().getConfiguration().locale.getCountry();
    }

    public static float getBatteryLevel()
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e("Util","getBatteryLevel Unity player activity is null");
            return -1.0f;
        }

        Context context = activity.getApplicationContext();
        if (context == null) {
            Log.e("Util","getBatteryLevel Unity player context is null");
            return -1.0f;
        }

        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver returns the last sticky battery intent without
            // subscribing to updates.
            Intent batteryStatus = context.registerReceiver(null, ifilter);

            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Battery level is level divided by scale; for example, 45/100 gives 0.45. A null
            // sticky intent throws and returns -1.
            return (float)level/scale;
        }
        catch (Exception e) {
            Log.e("Util", "getBatteryLevel error:" + e.getMessage());
            return -1.0f;
        }
    }


    public static String getLanguage()
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e("Util","getLanguage Unity player activity is null");
            return "en";
        }

        Context context = activity.getApplicationContext();
        if (context == null) {
            Log.e("Util","getLanguage Unity player context is null");
            return "en";
        }

        try {
            // The language comes from the default JVM locale, not from the context; the activity
            // and context checks only decide whether to return "en".
            return Locale.getDefault().getLanguage();
        }
        catch (Exception e) {
            Log.e("Util", "getLanguage error:" + e.getMessage());
            return "en";
        }
    }

    public static String getISO3Language()
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e("Util","getISO3Language Unity player activity is null");
            return "en";
        }

        Context context = activity.getApplicationContext();
        if (context == null) {
            Log.e("Util","getISO3Language Unity player context is null");
            return "en";
        }

        try {
            return Locale.getDefault().getISO3Language();
        }
        catch (Exception e) {
            Log.e("Util", "getISO3Language error:" + e.getMessage());
            return "en";
        }
    }

    public static String getConnectionType()
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e("Util","getConnectionType Unity player activity is null");
            return "";
        }

        Context context = activity.getApplicationContext();
        if (context == null) {
            Log.e("Util","getConnectionType Unity player context is null");
            return "";
        }

        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no active network, and the resulting
            // exception returns "".
            return info.getTypeName();
        }
        catch (Exception e) {
            Log.e("Util", "getConnectionType error:" + e.getMessage());
            return "";
        }
    }

    public static String getCarrierDataNetwork()
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e("Util","getCarrierDataNetwork Unity player activity is null");
            return "";
        }

        Context context = activity.getApplicationContext();
        if (context == null) {
            Log.e("Util","getCarrierDataNetwork Unity player context is null");
            return "";
        }

        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info.getSubtypeName();
        }
        catch (Exception e) {
            Log.e("Util", "getCarrierDataNetwork error:" + e.getMessage());
            return "";
        }
    }

    public static String getCarrierName()
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e("Util","getCarrierName Unity player activity is null");
            return "";
        }

        Context context = activity.getApplicationContext();
        if (context == null) {
            Log.e("Util","getCarrierName Unity player context is null");
            return "";
        }

        try {
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            return manager.getNetworkOperatorName();
        }
        catch (Exception e) {
            Log.e("Util", "getCarrierName error:" + e.getMessage());
            return "";
        }
    }


    public static String getAndroidId()
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e("Util","getAndroidId Unity player activity is null");
            return "";
        }

        Context context = activity.getApplicationContext();
        if (context == null) {
            Log.e("Util","getAndroidId Unity player context is null");
            return "";
        }

        try {
            return Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        }
        catch (Exception e) {
            Log.e("Util", "getAndroidId error:" + e.getMessage());
            return "";
        }

    }

    public static String getAdvertisingId()
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e("Util","getAdvertisingId Unity player activity is null");
            return "";
        }

        Context context = activity.getApplicationContext();
        if (context == null) {
            Log.e("Util","getAdvertisingId Unity player context is null");
            return "";
        }

        try {
            // getAdvertisingIdInfo blocks and throws if called on the main thread, so a call from
            // the UI thread returns "".
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return adInfo.getId();
        }
        catch (Exception e) {
            Log.e("Util", "getAdvertisingId error:" + e.getMessage());
            return "";
        }

    }

    public static String getNativePlayerPrefs(String key,boolean removeAfterRead)
    {
        String value = "";
        try {
            Activity activity = UnityPlayer.currentActivity;
            if (activity == null) {
                Log.e("Util", "getNativePlayerPrefs Unity player activity is null");
                return value;
            }

            Context context = activity.getApplicationContext();
            if (context == null) {
                Log.e("Util", "getNativePlayerPrefs Unity player context is null");
                return value;
            }

            // Reads the private preferences file named after the package. A missing key gives "".
            // apply writes the removal asynchronously.
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(),Activity.MODE_PRIVATE);
            value = prefs.getString(key,"");
            if (value.isEmpty()) {
                Log.i("Util", "getNativePlayerPrefs value for " + key + " is empty.");
            }
            if (removeAfterRead) {
                prefs.edit().remove(key).apply();
            }
        }
        catch (Exception e) {
            Log.e("Util", "getNativePlayerPrefs error:" + e.getMessage());
        }

        return value;
    }

    public static boolean externalMemoryAvailable() {
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Block size and count are widened to long before multiplying; for example, 1,000,000
        // blocks of 4096 bytes give 4,096,000,000, which would overflow an int.
        return availableBlocks * blockSize;
    }

    public static long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    public static long getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        } else {
            // Returns -1 when external storage is not mounted.
            return -1;
        }
    }

    public static long getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            return totalBlocks * blockSize;
        } else {
            return -1;
        }
    }

    private static long size = -1;
    static final Object waitOnMe = new Object();

    /**
     * Returns -1 when there is no activity or context, or when the size query cannot be started.
     * Otherwise it returns the byte total reported by the stats observer.
     */
    public static long getDocumentsFolderSize()
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e("Util","getDocumentsFolderSize Unity player activity is null");
            return -1;
        }

        Context context = activity.getApplicationContext();
        if (context == null) {
            Log.e("Util","getDocumentsFolderSize Unity player context is null");
            return -1;
        }

        PackageManager pm = context.getPackageManager();
        size = -1;
        try {
            // getPackageSizeInfo is not part of the public PackageManager API, so it is looked up
            // by reflection. A failed lookup or invoke returns -1 without waiting.
            Method getPackageSizeInfo = pm.getClass().getMethod(
                    "getPackageSizeInfo", String.class,
                    IPackageStatsObserver.class);
            getPackageSizeInfo.invoke(pm, context.getPackageName(),
                    new IPackageStatsObserver.Stub() {
                        @Override
                        public void onGetStatsCompleted(PackageStats pStats,
                                                        boolean succeeded) throws RemoteException {
                            Log.i("Util", "codeSize: " + pStats.codeSize);
                            Log.i("Util", "externalCacheSize: " + pStats.externalCacheSize);
                            Log.i("Util", "externalDataSize: " + pStats.externalDataSize);
                            Log.i("Util", "cacheSize: " + pStats.cacheSize);
                            Log.i("Util", "dataSize: " + pStats.dataSize);
                            Log.i("Util", "package stats: " + pStats.toString());
                            // The reported size sums the cache, data, external cache and external
                            // data sizes and leaves out code size; for example 2 MB cache, 10 MB
                            // data and 1 MB external data give 13 MB. It is stored before
                            // notifyAll so the waiting caller reads the new value.
                            Util.size = pStats.externalCacheSize+pStats.cacheSize+pStats.dataSize+pStats.externalDataSize;
                            synchronized (Util.waitOnMe) {
                                Util.waitOnMe.notifyAll();
                            }
                        }
                    });
        } catch (Exception e1) {
            Log.e("Util","getDocumentsFolderSize error:" + e1.getMessage());
            return -1;
        }
        // Block until the stats observer has reported the size
        synchronized (waitOnMe) {
            try {
                // This blocks the calling thread until the observer has stored the size of this
                // call, which it may have done already. An interrupt ends the wait early, and the
                // method then returns -1 if no size has arrived. The size field is static and
                // shared across calls.
                while (size == -1)
                    waitOnMe.wait();
            } catch (InterruptedException e1) {
            }
        }
        return size;
    }

    public static long getFreeDiskspace()
    {
        long result = -1;
        try {
            if (externalMemoryAvailable()) {
                result = getAvailableExternalMemorySize();
            }
            else {
                result = getAvailableInternalMemorySize();
            }
        }
        catch (Exception e) {
            Log.e("Util","getFreeDiskspace error:" + e.getMessage());
        }

        return result;
    }

    public static long getTotalDiskspace()
    {
        long result = -1;
        try {
            // Reports external storage when it is mounted and internal storage otherwise. Returns
            // -1 on error.
            if (externalMemoryAvailable()) {
                result = getTotalExternalMemorySize();
            }
            else {
                result = getTotalInternalMemorySize();
            }
        }
        catch (Exception e) {
            Log.e("Util","getTotalDiskspace error:" + e.getMessage());
        }

        return result;
    }

    public static int isPackageInstalled(String packageName)
    {
        // Returns 1 if the package is installed, 0 if it is not found, and -1 when there is no
        // activity or context or another error occurs.
        int result = -1;
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e("Util","isPackageInstalled Unity player activity is null");
            return result;
        }

        Context context = activity.getApplicationContext();
        if (context == null) {
            Log.e("Util","isPackageInstalled Unity player context is null");
            return result;
        }

        try {
            context.getPackageManager().getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
            result = 1;
        } catch (PackageManager.NameNotFoundException e) {
            result = 0;
        } catch (Exception ex) {
            Log.e("Util","isPackageInstalled Exception " + ex.getMessage());
        }
        return result;
    }

    public static String getBuildBrand()
    {
        return Build.BRAND;
    }

    public static String getBuildFingerprint()
    {
        return Build.FINGERPRINT;
    }

    public static String getBuildModel()
    {
        return Build.MODEL;
    }

    public static String getBuildManufacturer()
    {
        return Build.MANUFACTURER;
    }

    public static String getBuildDevice()
    {
        return Build.DEVICE;
    }

    public static String getBuildProduct()
    {
        return Build.PRODUCT;
    }

    public static String getBuildSerial()
    {
        return Build.SERIAL;
    }

    public static boolean isDeviceRooted()
    {
        // Returns true as soon as any one of these su or Superuser paths exists; only file
        // existence is checked.
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su","/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    public static String getInstallerPackageName()
    {
        // Returns "n/a" when there is no activity or context, and the literal string "null" when
        // no installer is recorded.
        String result = "n/a";
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e("Util","getInstallerPackageName Unity player activity is null");
            return result;
        }

        Context context = activity.getApplicationContext();
        if (context == null) {
            Log.e("Util","getInstallerPackageName Unity player context is null");
            return result;
        }

        try {
            PackageManager pm = context.getPackageManager();
            result = pm.getInstallerPackageName(context.getPackageName());
            if (result == null) {
                result = "null";
            }
        } catch (Exception ex) {
            Log.e("Util","isPackageInstalled Exception " + ex.getMessage());
        }
        return result;
    }

    public static void quit()
    {
        try
        {
            // A scenario of zero or more finishes the activity. A negative scenario only moves the
            // task to the back. A null activity throws, and the exception is logged.
            if (GalrotixUnityPlayerActivity.scenario >= 0) {
                UnityPlayer.currentActivity.finish();
            }
            else {
                UnityPlayer.currentActivity.moveTaskToBack(true);
            }
        }
        catch (Exception e) {
            Log.e("Util","quit " + e.getMessage());
        }
    }

    /**
     * Each method triggers a deliberate test failure. 0 logs a non-fatal, then divides by zero on
     * the caller's thread. 1 writes index 3 of a two-element array. 2 throws on the UI thread. 3
     * crashes through Crashlytics, then exits with code 10. 4 only shows a dialog. Any other value
     * throws.
     */
    public static void forceAppCrash(int method)
    {
        String[] error = new String[2];
        Crashlytics.log("Util.forceAppCrash "+ method);
        switch (method) {
            case 0:
                // Non fatal error
                Crashlytics.logException(new Exception("My first Android non-fatal error"));
                int zero = 0;
                int result = 1/zero;
                break;
            case 1:
                // Out of range error
                error[3] = "array index out of bounds";
                break;
            case 2:
                // Test crash UI
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> list= new ArrayList<String>();
                        String test=list.get(0);
                    }
                });
                break;
            case 3:
                // Forced fatal crash
                Crashlytics.getInstance().crash();
                System.exit(10);
                break;
            case 4:
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog LDialog = new AlertDialog.Builder(UnityPlayer.currentActivity)
                                .setTitle("Call Blocked")
                                .setMessage("Call Blocked, reroute call?")
                                .setPositiveButton("ok",null)
                                .create();

                        LDialog.show();
                    }
                });
                break;

            default:
                throw new RuntimeException("Runtime exception");
        }

    }

    public static boolean sendEmail(final String subject,final String to,final String message,final String fileNames,final String cc,final String bcc, final String mimes)
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e("Util","sendEmail Unity player activity is null");
            return false;
        }

        final Context context = activity.getApplicationContext();
        if (context == null) {
            Log.e("Util","sendEmail Unity player context is null");
            return false;
        }

        try {
            Intent emailIntent=new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.setType("message/rfc822");

            // to, cc, bcc, fileNames and mimes are comma-separated and split without trimming, so
            // spaces after commas stay in each entry. All arguments must be non-null; a null makes
            // the method return false.
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to.split(","));
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            if (cc.isEmpty() == false) {
                emailIntent.putExtra(Intent.EXTRA_CC,cc.split(","));
            }
            if (bcc.isEmpty() == false) {
                emailIntent.putExtra(Intent.EXTRA_BCC,bcc.split(","));
            }
            if (fileNames.isEmpty() == false) {
                final ContextWrapper cw = new ContextWrapper(activity);
                String[] files = fileNames.split(",");
                String[] mimeTypes = null;
                if (mimes.isEmpty()) {
                    mimeTypes = new String[1];
                    mimeTypes[0]="text/plain";
                }
                else {
                    mimeTypes = mimes.split(",");
                }

                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (int j = 0; j < files.length; ++j) {
                    String fileName = files[j];
                    File f = null;
                    File fInterna = null;
                    File fExterna = null;
                    // Each attachment is looked up first in the external files dir and then in
                    // dataDir/files. Files found in neither place are logged and skipped.
                    File externalFilesDir = context.getExternalFilesDir(null);
                    if (externalFilesDir != null) {
                        String fileNameExterna = externalFilesDir.getAbsolutePath() + "/" + fileName;
                        fExterna = new File(fileNameExterna);
                    } else {
                        fExterna = null;
                    }
                    if (context.getApplicationInfo() != null) {
                        String fileNameInterna = context.getApplicationInfo().dataDir + "/files/" + fileName;
                        fInterna =  new File(fileNameInterna);
                    }
                    else {
                        fInterna = null;
                    }
                    if (fExterna != null && fExterna.exists()) {
                        f = fExterna;
                    }
                    else if (fInterna != null && fInterna.exists()) {
                        f = fInterna;
                    }
                    if (f != null && f.exists()) {
                        Uri u = Uri.fromFile(f);
                        uris.add(u);
                        Log.d("Util", "sendEmail attachment file "+u.getPath());
                    }
                    else {
                        if (fExterna != null) { Log.e("Util", "external file doesn't exist fileName:" + fExterna.getAbsolutePath()); }
                        if (fInterna != null) {
                            Log.e("Util", "internal file doesn't exist fileName:" + fInterna.getAbsolutePath());
                        }
                    }
                }
                emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
                // Only the first MIME type is used, and it replaces message/rfc822 whenever
                // attachments are requested. The default is text/plain.
                String mime = mimeTypes[0];
                emailIntent.setType(mime);
            }

            activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        }
        catch (ActivityNotFoundException ex) {
            // Shows a toast and still returns true when no mail app can handle the intent.
            Toast.makeText(context, "There are no email clients!", Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) {
            Log.e("Util","sendEmail error:"+ e.getMessage());
            return false;
        }
        return true;
    }


    public static int share(String shareBody, String thumbnailFileName, String appURL, String subject)
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e("Util","share Unity player activity is null");
            return 1;
        }

        Context context = activity.getApplicationContext();
        if (context == null) {
            Log.e("Util","share Unity player context is null");
            return 2;
        }

        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            if (thumbnailFileName != null) {
                // thumbnailFileName must be an absolute path. The image/png type is set only when
                // a thumbnail is given. A null subject becomes "" and is also used as the chooser
                // title.
                Uri uri = Uri.parse("file://" + thumbnailFileName);
                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sharingIntent.setType("image/png");
            }

            if (shareBody != null) {
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            }
            if (subject == null) {
                subject = "";
            }
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            activity.startActivity(Intent.createChooser(sharingIntent, subject));
        }
        catch (Exception e) {
            Log.e("Util","share error:"+ e.getMessage());
            return 99;
        }
        return 0;
    }

    public static int firebaseInvite(String title,String message,String deepLinkUri,String imgUri,String cta,String htmlFilePath,int minVersionCode,String id,String subject)
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e("Util","firebaseInvite Unity player activity is null");
            return 1;
        }

        Context context = activity.getApplicationContext();
        if (context == null) {
            Log.e("Util","firebaseInvite Unity player context is null");
            return 2;
        }

        try {

            AppInviteInvitation.IntentBuilder intent = new AppInviteInvitation
                    .IntentBuilder(title);

            if (!message.isEmpty()) {
                intent.setMessage(message);
            }

            if (!deepLinkUri.isEmpty()) {
                intent.setDeepLink(Uri.parse(deepLinkUri));
            }

            // An HTML email body takes precedence, so the custom image and call-to-action are
            // applied only when htmlFilePath is empty.
            if (!imgUri.isEmpty() && htmlFilePath.isEmpty()) {
                intent.setCustomImage(Uri.parse(imgUri));
            }

            if (!cta.isEmpty() && htmlFilePath.isEmpty()) {
                intent.setCallToActionText(cta);
            }

            if (!htmlFilePath.isEmpty()) {
                intent.setEmailHtmlContent(htmlFilePath);
            }

            if (minVersionCode > 0) {
                intent.setAndroidMinimumVersionCode(minVersionCode);
            }

            if (!id.isEmpty()) {
                intent.setGoogleAnalyticsTrackingId(id);
            }

            if (!subject.isEmpty()) {
                intent.setEmailSubject(subject);
            }

            // The result comes back through the activity's onActivityResult with request code
            // 100010.
            activity.startActivityForResult(intent.build(), 100010);
        }
        catch (Exception e) {
            Log.e("Util","firebaseInvite error:"+ e.getMessage());
            return 99;
        }
        return 0;
    }
}
