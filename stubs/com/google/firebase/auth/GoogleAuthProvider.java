/*
 * Stand-in for Firebase's GoogleAuthProvider (com.google.firebase.auth.GoogleAuthProvider).
 */
package com.google.firebase.auth;

public final class GoogleAuthProvider {
    /**
     * The access token is dropped here, whereas Firebase's credential keeps it.
     */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
