/*
 * Receives Firebase token-refresh callbacks: it fetches the current token from the default
 * FirebaseInstanceId and only logs it, so the token FCMRegister stored is not updated here.
 */
package com.galrotix.notification;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class InstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "GalrotixFirebaseIIDService";

      @Override
      public void onTokenRefresh() {
          //Get hold of the registration token
          String refreshedToken = FirebaseInstanceId.getInstance().getToken();
          Log.d(TAG, "Refreshed token: " + refreshedToken);
      }

      private void sendRegistrationToServer(String token) {
      }
}
