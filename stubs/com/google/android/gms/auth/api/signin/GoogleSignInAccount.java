/*
 * Stand-in for Google Play services' GoogleSignInAccount
 * (com.google.android.gms.auth.api.signin.GoogleSignInAccount): the account a user signed in
 * with. Its id token is the account's claims (aud: the client id, sub, and email and name where
 * the options asked for them) as URL-safe Base64 JSON; its server auth code names the server's
 * client id followed by a random part.
 */
package com.google.android.gms.auth.api.signin;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleSignInAccount {
    private final String id;
    private final String idToken;
    private final String serverAuthCode;

    GoogleSignInAccount(String id, String email, String displayName, String photoUrl, GoogleSignInOptions options) {
        this.id = id;
        String token = null;
        if (options.idTokenClientId != null) {
            try {
                JSONObject claims = new JSONObject().put("aud", options.idTokenClientId).put("sub", id);
                if (options.scopes.contains("email")) {
                    claims.putOpt("email", email);
                }
                if (options.scopes.contains("profile")) {
                    claims.putOpt("name", displayName).putOpt("picture", photoUrl);
                }
                token = Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8),
                        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        idToken = token;
        serverAuthCode = options.serverClientId == null ? null : options.serverClientId + ":" + UUID.randomUUID();
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
