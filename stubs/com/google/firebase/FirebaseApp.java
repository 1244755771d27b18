/*
 * Stand-in for Firebase's FirebaseApp (com.google.firebase.FirebaseApp): the apps made in this
 * process, with their options; the first one made is the default app.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<FirebaseApp>();
    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<FirebaseApp>(apps);
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        FirebaseApp app = new FirebaseApp(options);
        apps.add(app);
        return app;
    }

    /** The default app, or null before one is made. */
    public static synchronized FirebaseApp getInstance() {
        return apps.isEmpty() ? null : apps.get(0);
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
