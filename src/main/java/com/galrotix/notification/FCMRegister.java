/*
 * Registers the app for Firebase push tokens on behalf of the current Unity activity, and reports
 * each outcome through Util.sendDataMessage under the notification section using the dispatch
 * names below. One shared instance keeps the sender id, app id, key and name given to register().
 * The background task reads these when it has to initialise the default FirebaseApp. A token that
 * arrives is saved in the SharedPreferences file named after the package, and isRegistered() and
 * getRegistrationId() read it back from there. unregister() only clears that stored value and then
 * reports the unregistration.
 */
package com.galrotix.notification;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.galrotix.util.Util;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.unity3d.player.UnityPlayer;

public class FCMRegister {

	final public static String EXTRA_MESSAGE = "message";

    /**
     * Sender ID, replaced by the value passed to register().
     */
    String SENDER_IDS = "Your-Sender-ID";
    /**
     * Application ID, replaced by the package name in register().
     */
    String APP_ID = "Your-App-ID";
    /**
     * Tag used on log messages.
     */
    private static final String TAG = "FCMRegister";

    /**
     * Key for the app version code that storeRegistrationId() writes beside the token.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Dispatch names passed to Util.sendDataMessage: success carries the token, failure carries a
     * reason text, and unregistration carries the cleared id.
     */
    private static final String ON_REGISTERED = "DispatchOnRegistered";
    private static final String ON_REGISTERED_FAILED = "DispatchOnRegisteredFailed";
    private static final String ON_UNREGISTERED = "DispatchOnUnregistered";
	public static final String SECTION_NAME = "notification";
    
    /**
     * Single instance, created on the first call to instance().
     */
    private static FCMRegister _instance = null;

    /**
     * Application name, replaced by the value passed to register().
     */
    String APP_NAME = "Your-App-Name";
    String APP_KEY = "Your-App-Key";
    /**
     * Token last read from preferences by register(), or set to the empty string by the unregister
     * task; the background registration keeps its fresh token in a local of the same name and does
     * not update this field.
     */
    String regid;

	public static final String PROPERTY_REG_ID = "registration_id";

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
    private FCMRegister() {}
    
    public static FCMRegister instance() {
        if (null == _instance){
            _instance = new FCMRegister();
        }
        return _instance;
    }
    
    /**
     * An empty sender id is rejected before any state changes, so earlier values stay in place.
     * Otherwise the three arguments are kept for a later FirebaseApp initialisation, and the app
     * id becomes the activity's package name. A missing activity or context reports
     * DispatchOnRegisteredFailed instead of starting the task.
     */
    public void register(String senderIds, String appName, String appKey) {
    	Log.i(TAG, "register with sender id " + senderIds + " appName " + appName);
		if( TextUtils.isEmpty(senderIds) )  {
			Log.i(TAG, "senderIds is empty ");
	        Util.sendDataMessage(SECTION_NAME, ON_REGISTERED_FAILED, "senderIds is empty");
	        return;
		}
    	
        SENDER_IDS = senderIds;
        APP_NAME = appName;
        APP_KEY = appKey;
        
        final Activity act = UnityPlayer.currentActivity;
        if (act == null) {
        	Log.i(TAG, "FCMregister Unity player activity is null ");
	        Util.sendDataMessage(SECTION_NAME, ON_REGISTERED_FAILED, "FCMregister Unity player activity is null");
        } else {
            APP_ID = act.getPackageName();
            Log.i(TAG, "FCMregister APP_ID " + APP_ID);
            final Context context = act.getApplicationContext();
            if (context == null) {
            	Util.sendDataMessage(SECTION_NAME, ON_REGISTERED_FAILED, "FCMregister Unity player context is null");
            } else {
	            // The saved token is read only for the log; registerInBackground runs whether or
	            // not one exists, so an existing token is fetched and reported again.
	            regid = getRegistrationId(context);
	            Log.i(TAG, "saved regid=" + regid);

	            registerInBackground(context);
        	}
        }
    }
    
    public void unregister() {
    	Activity act = UnityPlayer.currentActivity;
        if(act == null) {
        	Log.e(TAG, "unregister Unity player activity is null");
        } else {
        	Context context = act.getApplicationContext();
        	if (context == null) {
        		Log.e(TAG, "unregister Unity player context is null");
        	} else {
        		unregisterInBackground(context);
        	}
        }
    }
    
    /**
     * False when no Unity activity is current; otherwise true only if a non-empty token is stored.
     */
    public boolean isRegistered() {
    	final Activity act = UnityPlayer.currentActivity;
        if(act == null) {
        	return false;
        } 
        
        Context context = act.getApplicationContext();
        String regid = getRegistrationId(context);

        return !regid.isEmpty();
    }
    
    public String getRegistrationId() {
    	Activity act = UnityPlayer.currentActivity;
        if(act == null) {
        	return "";
        } 
        Context context = act.getApplicationContext();
        return getRegistrationId(context);
    }
    
	/**
	 * True only when Google Play services report SUCCESS for the current activity's context.
	 */
	public boolean checkForNotifications() {
		return checkPlayServices() == ConnectionResult.SUCCESS;
	}

	/**
	 * Returns INTERNAL_ERROR when no activity is current, otherwise the status code from
	 * GoogleApiAvailability.
	 */
	private int checkPlayServices() {
		Log.i(TAG, "checkPlayServices started");
	    int result;
		final Activity act = UnityPlayer.currentActivity;
        if(act == null) {
        	result = ConnectionResult.INTERNAL_ERROR;
        } else {
			GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
			result = googleAPI.isGooglePlayServicesAvailable(act.getApplicationContext() );
			Log.i(TAG, "checkPlayServices done with status  " + result);
		}
		return result;
	}

    /**
     * Stores the registration ID and app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // commit() writes synchronously, and both callers run it on an AsyncTask background
        // thread, so the main thread does not wait on the disk.
        final SharedPreferences prefs = getFcmPreferences(context);
        int appVersion = Util.getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
    
    /**
     * Gets the stored registration ID for application on FCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
		// A null context and a missing or empty stored value both give the empty string, which
		// callers treat as not registered.
		if (context == null) {
			Log.e(TAG, "Context for getRegistrationId is null!");
			return "";
		}
        final SharedPreferences prefs = getFcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration Id not found.");
            return "";
        }

        return registrationId;
    }
	
    /**
     * Registers the application with FCM servers asynchronously.
     * <p>
     * Stores the registration ID and app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground(final Context context) {
		try {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					String msg = "";
					// Up to five attempts. A null or empty token sleeps one second and tries
					// again, while an exception skips the sleep, so the next attempt starts at
					// once. Only the fifth attempt (retry 4) reports failure, with either the
					// not-available text or the exception message. The loop then ends and returns
					// that message.
					for(int retry = 0; retry < 5; retry++) {
						try {
							Log.d(TAG, "registerInBackground FirebaseApp.getApps(context) size=" +
									FirebaseApp.getApps(context).size());
							FirebaseApp app;
							// The default FirebaseApp is built from the fields set by register()
							// only when no app exists yet; otherwise the existing default app is
							// reused and those fields have no effect.
							if( FirebaseApp.getApps(context).isEmpty() ) {
								Log.d(TAG, "registerInBackground FirebaseApp is empty");
								FirebaseOptions.Builder optionsBuilder = new FirebaseOptions.Builder();
								optionsBuilder.setGcmSenderId(SENDER_IDS);
								optionsBuilder.setApplicationId(APP_ID);
								optionsBuilder.setApiKey(APP_KEY);
								app = FirebaseApp.initializeApp(context, optionsBuilder.build());
							} else {
								app = FirebaseApp.getInstance();
							}

							FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance(app);
							String regid = firebaseInstanceId.getToken();
							// A token is stored and sent with DispatchOnRegistered, then the loop
							// ends; msg stays empty, so onPostExecute logs an empty result.
							if (regid != null && !regid.isEmpty()) {
								// Persist the regID - no need to register again.
								storeRegistrationId(context, regid);
								Util.sendDataMessage(SECTION_NAME, ON_REGISTERED, regid);
								break;
							} else if( retry == 4 ) {
								msg = "The token is not yet available";
        	                    Util.sendDataMessage(SECTION_NAME, ON_REGISTERED_FAILED, msg);
							}
							Thread.sleep(1000);
						} catch (Exception ex) {
							Log.e(TAG, "APP_NAME=" + APP_NAME + " " + ex.getMessage());
	                        if( retry == 4 ) {
	        	                msg = "Error :" + ex.getMessage();
	        	                Util.sendDataMessage(SECTION_NAME, ON_REGISTERED_FAILED, msg);
	        	             }
						}
					}
					return msg;
				}

				@Override
				protected void onPostExecute(String msg) {
					Log.i(TAG, "Registration: " + msg);
				}
			}.execute(null, null, null);
		} catch(Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Clears the stored registration ID asynchronously.
     */
    private void unregisterInBackground(final Context context) {
        // Only the locally stored token is cleared; no Firebase call is made. onPostExecute runs
        // on the main thread after the write and sends the field regid, which doInBackground has
        // just set to the empty string.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
				String msg = "";
                try {
                	regid = "";
                    storeRegistrationId(context, regid);
                } catch (Exception ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

			@Override
			protected void onPostExecute(String msg) {
				Log.i(TAG, "Unregistration: " + msg);
                Util.sendDataMessage(SECTION_NAME, ON_UNREGISTERED, regid);
			}
		}.execute(null, null, null);
    }

    /**
     * The preferences file is named after the package, the same file IntentReceiver writes the
     * install referrer into.
     */
    private SharedPreferences getFcmPreferences(Context context) {
		if( context == null ) {
			Log.e(TAG, "context for getFcmPreferences is null");
		}
		Log.i(TAG, "getFcmPreferences context.getPackageName()" + context.getPackageName());
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
}
