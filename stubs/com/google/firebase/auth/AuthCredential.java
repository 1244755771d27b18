/*
 * Stand-in for Firebase's AuthCredential (com.google.firebase.auth.AuthCredential): the Google id
 * token to sign in with.
 */
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
