/*
 * Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): there is no crash report server
 * here, so each call logs what it got under the tag "Crashlytics"; crash() throws.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static final Crashlytics instance = new Crashlytics();

    public static Crashlytics getInstance() {
        return instance;
    }

    public static void log(String msg) {
        Log.i(TAG, "log " + msg);
    }

    public static void log(int priority, String tag, String msg) {
        Log.i(TAG, "log " + priority + " " + tag + " " + msg);
    }

    public static void logException(Throwable throwable) {
        Log.i(TAG, "logException " + throwable);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, "setString " + key + "=" + value);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "setUserIdentifier " + identifier);
    }

    public void crash() {
        throw new RuntimeException("This is a crash");
    }
}
