/*
 * Stand-in for Google Play services' GoogleSignInApi
 * (com.google.android.gms.auth.api.signin.GoogleSignInApi); there is no Play services app, so the
 * sign-in screen is whatever answers the sign-in intent. Its answer carries the chosen account as
 * the extras "id", "email", "displayName" and "photoUrl", or the failure's "statusCode" (12501:
 * cancelled; 13, error, when it gives none). No answer at all (a null intent) gives no result, as
 * with Play services. A client remembers the account that last signed in on it, for silent
 * sign-in, until it signs out or revokes access.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class GoogleSignInApi {
    private static final int SIGN_IN_REQUIRED = 4;
    private static final int ERROR = 13;

    private final Map<GoogleApiClient, GoogleSignInAccount> signedIn = new HashMap<GoogleApiClient, GoogleSignInAccount>();
    private GoogleApiClient signingIn;

    public Intent getSignInIntent(GoogleApiClient client) {
        signingIn = client;
        GoogleSignInOptions options = client.getSignInOptions();
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra("scopes", options.scopes.toArray(new String[0]))
                .putExtra("idTokenClientId", options.idTokenClientId)
                .putExtra("serverClientId", options.serverClientId);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        if (data.getStringExtra("id") == null || signingIn == null) {
            return new GoogleSignInResult(new Status(data.getIntExtra("statusCode", ERROR)), null);
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("email"),
                data.getStringExtra("displayName"), data.getStringExtra("photoUrl"), signingIn.getSignInOptions());
        signedIn.put(signingIn, account);
        return new GoogleSignInResult(new Status(0), account);
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        GoogleSignInAccount account = signedIn.get(client);
        return new OptionalPendingResult<GoogleSignInResult>(
                new GoogleSignInResult(new Status(account == null ? SIGN_IN_REQUIRED : 0), account));
    }

    public OptionalPendingResult<Status> signOut(GoogleApiClient client) {
        signedIn.remove(client);
        return new OptionalPendingResult<Status>(new Status(0));
    }

    public OptionalPendingResult<Status> revokeAccess(GoogleApiClient client) {
        return signOut(client);
    }
}
