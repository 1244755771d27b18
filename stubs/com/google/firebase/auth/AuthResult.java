/*
 * Stand-in for Firebase's AuthResult (com.google.firebase.auth.AuthResult): the result of a
 * sign-in; the user is read from FirebaseAuth.getCurrentUser().
 */
package com.google.firebase.auth;

public class AuthResult {
}
