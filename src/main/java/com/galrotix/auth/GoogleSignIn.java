/*
 * Signs the user in with a Google account and then into Firebase Auth with that account's ID
 * token, reporting each outcome as messages under the "social" section through Util. A single
 * lazily created instance holds the Firebase handle, while the GoogleApiClient is a static field
 * shared by every method. initialize must succeed first, because it builds and connects that
 * client. logIn creates FirebaseAuth on first use, tries a silent Google sign-in, and either hands
 * the account to firebaseAuthWithGoogle or starts GalrotixLoginActivity. firebaseAuthWithGoogle
 * exchanges the Google token for a Firebase session and fetches a fresh Firebase token before
 * sending the user's fields as JSON.
 */
package com.galrotix.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.galrotix.GalrotixUnityPlayerActivity;
import com.galrotix.util.Util;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public final class GoogleSignIn {
    private static final String TAG = "GoogleSignIn";
    /**
     * Null until initialize succeeds; logIn checks it and reports a failure, while logOut and
     * revokeAccess use it without a check.
     */
    public static GoogleApiClient mGoogleApiClient;

    /**
     * Overwritten by initialize with the caller's token, which is then passed both as the ID-token
     * client ID and as the server-auth-code client ID.
     */
    String APP_ID = "Your-Request-ID-Token";

    /**
     * Set on the first logIn that reaches a Firebase app, and reused for every later sign-in and
     * sign-out.
     */
    FirebaseAuth mAuth;
    FirebaseAuth.AuthStateListener mAuthListener;

    private static final String SECTION_NAME = "social";
    /**
     * A success sends ON_LOGIN_SUCCESS with a JSON object; every failure sends ON_LOGIN_FAILED
     * with a code ("12501" or empty), usually followed by ON_LOGIN_FAILED_ERROR with readable
     * text.
     */
    private static final String ON_LOGIN_SUCCESS = "DispatchOnLogin";
    private static final String ON_LOGIN_FAILED = "DispatchOnLoginFailed";
    private static final String ON_LOGIN_FAILED_ERROR = "DispatchOnLoginFailedError";

    private GoogleSignIn() {
    }

    private static GoogleSignIn _instance = null;

    /**
     * Created on the first call and returned unchanged afterwards, so the instance fields persist
     * across logins.
     */
    public static GoogleSignIn instance() {
        if (_instance == null) {
            _instance = new GoogleSignIn();
        }
        return _instance;
    }

    /**
     * Returns 0 when the client was built and -1 when any check fails or anything throws.
     * Exceptions are logged and sent to Crashlytics instead of reaching the caller. The checks run
     * in order: token, activity, context, Play Services.
     */
    public int initialize(String requestIdToken) {
        int initCode = -1;
        try {
            if (TextUtils.isEmpty(requestIdToken)) {
                Log.e(TAG, "requestIdToken is empty ");
                return initCode;
            }

            Activity activity = UnityPlayer.currentActivity;
            if (activity == null) {
                Log.e(TAG, "Unity player activity is null ");
                return initCode;
            }

            Context context = activity.getApplicationContext();
            if (context == null) {
                Log.e(TAG, "Unity player context is null ");
                return initCode;
            }

            //Check google play services
            if(!Util.checkPlayServices()){
                Log.e(TAG, "Google Play Services are not available!");
                return initCode;
            }

            // Stored before the options are built, because the builder reads APP_ID.
            APP_ID = requestIdToken;

            // Configure sign-in to request the user's ID, email address, and basic
            // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestProfile()
                    .requestScopes(new Scope("profile"))
                    .requestIdToken(APP_ID)
                    .requestServerAuthCode(APP_ID)
                    .requestEmail()
                    .build();

            // Build a GoogleApiClient with access to the Google Sign-In API and the
            // options specified by gso.
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
            // connect() starts connecting without waiting, so a return of 0 means the client
            // exists, not that it is connected yet.
            mGoogleApiClient.connect();
            Log.d(TAG, "initialize done.");
            initCode = 0;

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "GoogleSignIn.initialize error " + e);
            Crashlytics.logException(e);
        }
        return initCode;
    }

    // Quotes and escapes a value for use in the hand-built login JSON
    private static String jsonString(Object value) {
        // String.valueOf turns null into the text "null", so a user with no display name gets
        // "name":"null" as a quoted string rather than JSON null.
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Expects mAuth to be set, which logIn does before it calls this method. Success takes two
     * asynchronous steps: the Firebase credential sign-in, then a forced token fetch. Only the
     * second step sends the success message.
     */
    public void firebaseAuthWithGoogle(final GoogleSignInAccount acct) {
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());

        // Only the Google ID token is used; the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(UnityPlayer.currentActivity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Log.d(TAG, "signInWithCredential:onComplete:" + task.isSuccessful());

                        if (task.isSuccessful()) {

                            try {
                                Log.d(TAG, "GoogleSignIn with Firebase success. ");
                                final FirebaseUser user = mAuth.getCurrentUser();

                                if(user !=null){

                                    // true forces a refresh of the Firebase ID token instead of
                                    // returning a cached one.
                                    user.getToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                        @Override
                                        public void onComplete(@NonNull Task<GetTokenResult> tokenTask) {

                                            // If the fetch fails, tokenId stays empty and the
                                            // success message is still sent, with "token":"".
                                            String tokenId = "";
                                            if(tokenTask.isSuccessful())
                                                tokenId = tokenTask.getResult().getToken();

                                            // Built by hand; every value goes through jsonString,
                                            // so quotes or backslashes in a name or email cannot
                                            // break the JSON.
                                            String fields = "{\"uid\":" + jsonString(user.getUid()) +
                                                    ",\"token\":" + jsonString(tokenId) +
                                                    ",\"name\":" + jsonString(user.getDisplayName()) +
                                                    ",\"providerId\":" + jsonString(user.getProviderId()) +
                                                    ",\"photoUrl\":" + jsonString(user.getPhotoUrl()) +
                                                    ",\"email\":" + jsonString(user.getEmail()) +
                                                    ",\"googleId\":" + jsonString(acct.getId()) +
                                                    ",\"googleIdToken\":" + jsonString(acct.getIdToken()) +
                                                    ",\"serverAuthToken\":" + jsonString(acct.getServerAuthCode()) +
                                                    "}";
                                            Util.sendJsonMessage(SECTION_NAME, ON_LOGIN_SUCCESS, fields);
                                        }
                                    });
                                }else{
                                    // A successful sign-in with no current user is reported like
                                    // any other failure, with an empty code.
                                    Log.w(TAG, "onAuthStateChanged:signed_out");
                                    Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED, "");
                                    Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED_ERROR, "Firebase user is null!");
                                }
                            } catch (Exception e) {
                                // An exception raised while starting the token fetch sends the
                                // same two failure messages as a null user.
                                e.printStackTrace();
                                Log.w(TAG, "onAuthStateChanged:signed_out");
                                Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED, "");
                                Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED_ERROR, "Firebase user is null!");
                            }
                        } else {
                            Log.w(TAG, "signInWithCredential", task.getException());
                            Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED, "");
                            // The exception's string form is appended after the fixed text, so the
                            // error message carries the Firebase reason.
                            Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED_ERROR, "GoogleSignIn with Firebase auth failed." + task.getException());
                        }
                    }
                });
    }

    /**
     * Every early exit sends both failure messages, so the caller always gets exactly one outcome.
     * Paths that open GalrotixLoginActivity send nothing from here.
     */
    public void logIn() {
        try{
            Log.d(TAG, "logIn started");
            if(mGoogleApiClient == null){
                Log.e(TAG,"mGoogleApiClient is not initialized!!!");
                Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED, "");
                Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED_ERROR, "GoogleApiClient is not initialized!");
                return;
            }

            //Init Firebase auth
            Log.d(TAG,"logIn FirebaseApp size="+FirebaseApp.getApps(UnityPlayer.currentActivity.getApplicationContext()).size());
            // FirebaseAuth is created on the first logIn and reused afterwards. Before that,
            // logOut and revokeAccess have no Firebase session of this run to end.
            if(mAuth==null){
                // Uses the default Firebase app, which must be set up before the first logIn.
                FirebaseApp app = FirebaseApp.getInstance();
                if( app==null){
                    Log.e(TAG,"Firebase app is not initialized!!!");
                    Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED, "");
                    Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED_ERROR, "Firebase app is not initialized!");
                    return;
                }else {
                    Log.d(TAG,"Firebase app getInstance from app");
                    mAuth = FirebaseAuth.getInstance(app);
                }
            }

            //Refuse to log in while a GameLoop scenario is running
            if(GalrotixUnityPlayerActivity.scenario >= 0){
                Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED, "12501");
                Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED_ERROR, "Error GameLoop is running");
                return;
            }

            // Returns at once; the result is either ready now or delivered later through a
            // callback.
            OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
            // Both branches must behave alike: success hands the account to Firebase, and failure
            // opens GalrotixLoginActivity for interactive sign-in.
            if (opr.isDone()) {
                // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
                // and the GoogleSignInResult will be available instantly.
                Log.d(TAG, "logIn cached sign in result immediate done with result " + opr.get().toString());
                GoogleSignInResult result = opr.get();
                if (result.isSuccess()) {
                    Log.d(TAG, "GoogleSignIn login success. Authenticate with Firebase started: " + result.getStatus());
                    GoogleSignInAccount acct = result.getSignInAccount();

                    firebaseAuthWithGoogle(acct);

                } else {
                    Log.d(TAG, "GoogleSignIn login failed with result "+result.getStatus());
                    // Fall back to the interactive login activity
                    Intent i = new Intent(UnityPlayer.currentActivity, GalrotixLoginActivity.class);
                    // The interactive activity runs separately, and this method returns without
                    // sending any message.
                    UnityPlayer.currentActivity.startActivity(i);
                }
            } else {
                // If the user has not previously signed in on this device or the sign-in has expired,
                // this asynchronous branch will attempt to sign in the user silently.  Cross-device
                // single sign-on will occur in this branch.
                opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(@NonNull GoogleSignInResult result) {
                        // An exception here sends the failure pair with an "Error OnResult: "
                        // prefix, unlike the "Error: " prefix of the outer catch.
                        try {
                            if (result.isSuccess()) {
                                Log.d(TAG, "GoogleSignIn login success. Authenticate with Firebase started: "+ result.getStatus());
                                GoogleSignInAccount acct = result.getSignInAccount();

                                firebaseAuthWithGoogle(acct);
                            } else {
                                Log.d(TAG, "GoogleSignIn login failed with result "+ result.getStatus());
                                // Fall back to the interactive login activity
                                Intent i = new Intent(UnityPlayer.currentActivity, GalrotixLoginActivity.class);
                                UnityPlayer.currentActivity.startActivity(i);
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "logIn error " + e);
                            Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED, "");
                            Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED_ERROR,"Error OnResult: " + e.getLocalizedMessage());
                        }
                    }
                });
            }

        }catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "logIn error " + e);
            Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED, "");
            Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED_ERROR,"Error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Signs out of Firebase first, when a session handle exists, then out of Google. Exceptions
     * are only printed, and no message is sent for logout.
     */
    public void logOut() {
        Log.d(TAG, "GoogleSignInActivity logout started");
        try {
            if (mAuth != null)
                mAuth.signOut();

            //Google Signout:
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            Log.d(TAG, "GoogleSign logout result status:" + status.toString());
                        }
                    });
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A message containing "12501" is treated as cancelled: it sends code "12501" and no error
     * text. For example, "12501: " sends only the first message. Any other message, such as
     * "timeout", sends an empty code followed by "Error: timeout", and null becomes "Error:
     * Message is NULL".
     */
    public void loginFailed(String msg){
        boolean cancelled =false;
        if(msg!=null && msg.contains("12501"))
            cancelled = true;

        Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED, cancelled?"12501":"");
        if(!cancelled)
            Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED_ERROR,"Error: " + (msg==null?"Message is NULL":msg));
    }

    /**
     * Unlike logOut, nothing here is caught, so an exception reaches the caller. The empty
     * callback discards the revoke status.
     */
    public void revokeAccess() {
        Log.d(TAG, "GoogleSignInActivity revokeAccess started");
        if (mAuth != null)
            mAuth.signOut();
        //Google Revoke:
        Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                    }
                });
    }

}
