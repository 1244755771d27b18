/*
 * Stand-in for Firebase's FirebaseApp (com.google.firebase.FirebaseApp): the apps made in this
 * process (its Application), with their options; the first one made is the default app.
 */
package com.google.firebase;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseApp {
    private static final Map<Application, List<FirebaseApp>> apps = new HashMap<Application, List<FirebaseApp>>();
    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    private static List<FirebaseApp> processApps() {
        Application process = ActivityThread.currentApplication();
        if (!apps.containsKey(process)) {
            apps.put(process, new ArrayList<FirebaseApp>());
        }
        return apps.get(process);
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<FirebaseApp>(processApps());
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        FirebaseApp app = new FirebaseApp(options);
        processApps().add(app);
        return app;
    }

    /** The default app, or null before one is made. */
    public static synchronized FirebaseApp getInstance() {
        List<FirebaseApp> made = processApps();
        return made.isEmpty() ? null : made.get(0);
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
