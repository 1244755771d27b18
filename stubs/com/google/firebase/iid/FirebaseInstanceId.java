/*
 * Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid.FirebaseInstanceId): each
 * app gets one token, made for its sender id and kept for that app.
 */
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final Map<FirebaseApp, FirebaseInstanceId> instances = new HashMap<FirebaseApp, FirebaseInstanceId>();
    private final FirebaseApp app;
    private String token;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseInstanceId getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (app == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return getInstance(app);
    }

    public static synchronized FirebaseInstanceId getInstance(FirebaseApp app) {
        FirebaseInstanceId instance = instances.get(app);
        if (instance == null) {
            instance = new FirebaseInstanceId(app);
            instances.put(app, instance);
        }
        return instance;
    }

    /**
     * The token is made locally at once and is never null here, whereas Firebase's getToken()
     * returns null until its server has issued one.
     */
    public synchronized String getToken() {
        if (token == null) {
            token = app.getOptions().getGcmSenderId() + ":" + UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
