/*
 * Wraps FirebaseAnalytics and Crashlytics behind one lazily created singleton, whose methods
 * return int status codes instead of throwing. initialize must run first: it stores the analytics
 * instance, and the analytics methods return -1 while that field is null. The Crashlytics methods
 * do not depend on it. In general 0 means success and -1 means a missing prerequisite. Most
 * methods return 99 for a caught exception, but initialize returns -1 for every failure.
 */
package com.galrotix.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;

public final class Firebase {

    private static final String TAG = "FA";
    public FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Created on the first instance() call and reused after that.
     */
    private static Firebase _instance = null;

    private Firebase() {
    }

    public static Firebase instance() {
        if (_instance == null) {
            _instance = new Firebase();
        }
        return _instance;
    }

    /**
     * Takes the application context of Unity's current activity and returns 0 only when an
     * analytics instance is obtained. A repeat call replaces mFirebaseAnalytics.
     */
    public int initialize() {
        int result = -1;
        try {
            Activity unityActivity = UnityPlayer.currentActivity;
            if (unityActivity == null) {
                Log.e(TAG, "Unity player activity is null ");
            } else {
                Context ctx = unityActivity.getApplicationContext();
                if (ctx == null) {
                    Log.e(TAG, "Unity player context is null ");
                } else {
                    mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
                    if(mFirebaseAnalytics == null) {
                        Log.d(TAG, "FirebaseAnalytics.initialize done. FirebaseAnalytics instance not found.");
                    }
                    else {
                        Log.d(TAG, "FirebaseAnalytics.initialize done.");
                        result = 0;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "FirebaseAnalytics.initialize error " + e);
            Crashlytics.logException(e);
        }
        return result;
    }


    public int logEventLevelUp(long lvl, String character) {
        int result = -1;
        try {
            Bundle bundle = new Bundle();
            bundle.putLong(FirebaseAnalytics.Param.LEVEL, lvl);
            // An empty character leaves the parameter out. A null character throws here, and the
            // method then returns 99. Example: lvl 5 with "" logs a level-up carrying only level
            // 5.
            if (!character.isEmpty()) {
                bundle.putString(FirebaseAnalytics.Param.CHARACTER, character);
            }
            // Returns logEvent's code, e.g. -1 when initialize has not succeeded.
            result = logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
        } catch (Exception e) {
            Log.e(TAG, "FirebaseAnalytics.logEventLevelUp: " + e.getMessage());
            result = 99;
        }
        return result;
    }

    public int setUserProperty(String key, String value) {
        // 99 survives only when setUserProperty throws.
        int result = 99;
        try {
            if (mFirebaseAnalytics == null) {
                result = -1;
            } else {
                mFirebaseAnalytics.setUserProperty(key, value);
                result = 0;
            }
        } catch (Exception e) {
            Log.e(TAG, "FirebaseAnalytics.setUserProperties:" + e.getMessage());
        }
        return result;
    }

    public int setCurrentScreen(String screenName, String screenClass) {
        int result = -1;
        try {
            // The screen is reported against Unity's current activity, so both it and the
            // analytics instance must be present. When both are missing, only the activity error
            // is logged.
            Activity unityActivity = UnityPlayer.currentActivity;
            if (unityActivity == null) {
                Log.e(TAG, "Unity player activity is null ");
            } else if(mFirebaseAnalytics == null){
                Log.e(TAG, "mFirebaseAnalytics is null ");
            } else {
                mFirebaseAnalytics.setCurrentScreen(unityActivity ,screenName, screenClass);
                result = 0;
            }
        } catch (Exception e){
            Log.e(TAG, "FirebaseAnalytics.setCurrentScreen:" + e.getMessage());
            result = 99;
        }
        return result;
    }

    public void setUserId(String userId) {
        try {
            if(mFirebaseAnalytics != null) {
                mFirebaseAnalytics.setUserId(userId);
            }
            // The Crashlytics identifier is set even when analytics is not initialized.
            Crashlytics.setUserIdentifier(userId);

            Log.d(TAG, "setUserId done." );
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "FirebaseAnalytics.initialize error " + e);
        }
    }

    public int setCustomCrashLogs(String message, int level, String category) {
        try {
            // A level of -1 picks the message-only overload. Any other value, e.g. 6, is passed
            // with the category.
            if(level == -1) {
                Crashlytics.log(message);
            } else {
                Crashlytics.log(level, category, message);
            }
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "FirebaseAnalytics.setCustomCrashLogs:" + e.getMessage());
        }

        return 99;
    }

    public int setCustomCrashKeys(String key, String value) {
        int result = 99;
        try {
            Crashlytics.setString(key, value);
            result = 0;
        } catch (Exception e) {
            Log.e(TAG, "FirebaseAnalytics.setCustomCrashKeys:" + e.getMessage());
        }
        return result;
    }

    /**
     * The only path to logEvent in this class. It returns -1 before initialization, 0 after
     * logging and 99 on an exception.
     */
    private int logEvent(String eventName, Bundle bundle) {
        int result = 99;
        try {
            if(mFirebaseAnalytics == null) {
                result = -1;
            } else {
                mFirebaseAnalytics.logEvent(eventName, bundle);
                result = 0;
            }
        } catch (Exception e) {
            Log.e(TAG, "FirebaseAnalytics.logEvent:" + e.getMessage());
        }
        return result;
    }
}
