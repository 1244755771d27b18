/*
 * Stand-in for Firebase's FirebaseAuth (com.google.firebase.auth.FirebaseAuth): one per app.
 * Signing in with a Google credential reads the account from the claims of its id token (URL-safe
 * Base64 JSON, as the sign-in stand-in issues it); a token that cannot be read fails the task.
 */
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final Map<FirebaseApp, FirebaseAuth> instances = new HashMap<FirebaseApp, FirebaseAuth>();
    private FirebaseUser currentUser;

    public interface AuthStateListener {
    }

    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        FirebaseAuth auth = instances.get(app);
        if (auth == null) {
            auth = new FirebaseAuth();
            instances.put(app, auth);
        }
        return auth;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            byte[] claims = Base64.decode(credential.idToken, Base64.URL_SAFE);
            currentUser = new FirebaseUser(new JSONObject(new String(claims, StandardCharsets.UTF_8)));
            return new Task<AuthResult>(new AuthResult(), null);
        } catch (Exception e) {
            return new Task<AuthResult>(null, e);
        }
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
