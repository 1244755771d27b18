package com.galrotix.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.galrotix.notification.R;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

/**
 * Activity that runs the Google sign-in flow and passes the result to GoogleSignIn
 */
public class GalrotixLoginActivity extends Activity {
    private static final String TAG = "GalrotixLoginActivity";
    /**
     * Each instance shows its own dialog and dismisses it when it is destroyed.
     */
    private ProgressDialog progressDialog;
    /**
     * Must match the request code checked in onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Log.d(TAG, "onCreate called!");
            // Progress dialog set up
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getText(R.string.checking_sign_in_state));
            progressDialog.show();

            // Any exception while building or starting the sign-in intent is reported through
            // loginFailed. An instance recreated (e.g. on rotation) gets the result of the sign-in
            // already started, so it starts none.
            if (savedInstanceState == null) {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(GoogleSignIn.mGoogleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, e.toString());
            GoogleSignIn.instance().loginFailed(e.getMessage());
            Crashlytics.logException(e);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // Results for other request codes are ignored, and the activity stays open.
            if (requestCode == RC_SIGN_IN) {
                // Exactly one of firebaseAuthWithGoogle or loginFailed is called for each sign-in
                // result.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result.isSuccess()) {
                    Log.d(TAG, "GoogleSignIn login success. Authenticate with Firebase started: " + result.getStatus());
                    // Google Sign In was successful, authenticate with Firebase
                    GoogleSignInAccount account = result.getSignInAccount();
                    GoogleSignIn.instance().firebaseAuthWithGoogle(account);
                } else {
                    Log.d(TAG, "GoogleSignIn login failed with result " + result.getStatus());
                    // Google Sign In failed, report the failure
                    GoogleSignIn.instance().loginFailed(result.getStatus().toString());
                }
                if(progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The activity closes only after the outcome has been handed to GoogleSignIn and
                // the dialog dismissed.
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
            // An exception while handling the result is reported as a failure, using its localized
            // message.
            GoogleSignIn.instance().loginFailed(e.getLocalizedMessage());
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            finish();
        }
    }
}
