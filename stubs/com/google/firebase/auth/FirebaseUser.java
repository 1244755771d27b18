/*
 * Stand-in for Firebase's FirebaseUser (com.google.firebase.auth.FirebaseUser): the user behind a
 * Google account's id token claims. The uid is derived from the Google account id; each token is
 * the uid and the time it was issued, as URL-safe Base64 JSON.
 */
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseUser {
    private final JSONObject claims;
    private final String uid;

    FirebaseUser(JSONObject claims) {
        this.claims = claims;
        uid = UUID.nameUUIDFromBytes(("google.com:" + claims.optString("sub")).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "").substring(0, 28);
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return claims.optString("name", null);
    }

    public String getEmail() {
        return claims.optString("email", null);
    }

    public Uri getPhotoUrl() {
        return claims.has("picture") ? Uri.parse(claims.optString("picture")) : null;
    }

    public String getProviderId() {
        return "google.com";
    }

    public Task<GetTokenResult> getToken(boolean forceRefresh) {
        try {
            String token = new JSONObject().put("user_id", uid).put("iat", System.currentTimeMillis()).toString();
            return new Task<GetTokenResult>(new GetTokenResult(Base64.encodeToString(token.getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)), null);
        } catch (JSONException e) {
            return new Task<GetTokenResult>(null, e);
        }
    }
}
