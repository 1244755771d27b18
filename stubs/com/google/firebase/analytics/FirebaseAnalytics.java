/*
 * Stand-in for Firebase's FirebaseAnalytics (com.google.firebase.analytics.FirebaseAnalytics):
 * Google's servers are not here, so each call logs what it got under the tag "FirebaseAnalytics".
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    public static final class Param {
        public static final String LEVEL = "level";
        public static final String CHARACTER = "character";
    }

    public static final class Event {
        public static final String LEVEL_UP = "level_up";
    }

    /**
     * The context is ignored here, whereas Firebase builds the instance from it.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "logEvent " + name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "setUserProperty " + name + "=" + value);
    }

    /**
     * The activity is ignored here.
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.i(TAG, "setCurrentScreen " + screenName + " " + screenClassOverride);
    }

    public void setUserId(String id) {
        Log.i(TAG, "setUserId " + id);
    }
}
