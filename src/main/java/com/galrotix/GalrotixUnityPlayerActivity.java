/*
 * Hosts the Unity player inside a GalrotixUnityPlayer view and ties app-wide hooks to the activity
 * lifecycle. onCreate registers a NetworkStateReceiver that onDestroy unregisters. When the launch
 * intent carries the test loop action, onCreate also records the requested scenario. Every onStart
 * first starts an asynchronous dynamic link lookup on the launch intent and then reports the
 * start. The lookup's success callback fills the package-named shared preferences under the public
 * key fields. Lifecycle messages are sent before the matching super call, so they go out ahead of
 * Unity's own handling.
 */
package com.galrotix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.galrotix.notification.NetworkStateReceiver;
import com.galrotix.util.Util;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.appinvite.FirebaseAppInvite;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Unity activity that installs GalrotixUnityPlayer, reports lifecycle callbacks through
 * Util.sendDataMessage under the "lifecycle" section, and saves incoming dynamic link data to
 * shared preferences.
 */
public class GalrotixUnityPlayerActivity extends UnityPlayerActivity {
    /**
     * Stays -1 unless the activity is launched with the test loop action. It then takes the
     * "scenario" int extra, which defaults to 0 when the extra is absent. The field is static, so
     * the value outlives this activity instance.
     */
    public static int scenario = -1;
    /**
     * Key names that the dynamic link callback writes under. These fields are not final, so
     * reassigning one changes where later writes go.
     */
    public static String PREFS_ATTR_DYNAMIC_LINK = "dynamicLink";
    public static String PREFS_ATTR_OPEN_URL = "openURLString";
    public static String PREFS_ATTR_INVITATION_ID = "invitationId";
    private static String TAG = "GalrotixUnityActivity";
    /**
     * First argument of every Util.sendDataMessage call here. The event names below are the second
     * argument, and any detail, such as a scenario or trim level, is the third.
     */
    private static final String SECTION_NAME = "lifecycle";
    private static final String ON_CREATE = "OnCreate";
    private static final String ON_DESTROY = "OnDestroy";
    private static final String ON_PAUSE = "OnPause";
    private static final String ON_RESTART = "OnRestart";
    private static final String ON_RESUME = "OnResume";
    private static final String ON_START = "OnStart";
    private static final String ON_STOP = "OnStop";
    private static final String ON_TRIM_MEMORY = "OnTrimMemory";
    private static final String ON_SCENARIO = "OnScenario";
    /**
     * Kept so that onDestroy unregisters the same instance that onCreate registered.
     */
    private BroadcastReceiver networkStateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is added, so this comes before
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        this.getWindow().setFormat(PixelFormat.RGBX_8888);
        // The GalrotixUnityPlayer becomes both mUnityPlayer and the content view. Requesting focus
        // lets it receive input right away.
        mUnityPlayer = new GalrotixUnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        // A new receiver is registered on every onCreate, for both connectivity changes and boot
        // completion, and unregistered in onDestroy.
        networkStateReceiver = new NetworkStateReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        registerReceiver(networkStateReceiver, filter);

        // Read the test loop scenario when launched with the test loop action
        try {
            Intent launchIntent = getIntent();
            if (launchIntent != null) {
                // If the intent has no action, getAction() returns null and equals throws. The
                // catch below absorbs that, so scenario keeps its previous value and no OnScenario
                // message is sent. Example: launching with this action and scenario extra 3 sets
                // scenario to 3 and sends "3".
                if (launchIntent.getAction().equals("com.google.intent.action.TEST_LOOP")) {
                    scenario = launchIntent.getIntExtra("scenario", 0);
                    Util.sendDataMessage(SECTION_NAME, ON_SCENARIO, "" + scenario);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // Sent after any OnScenario message, so a listener learns the scenario before it sees
        // creation.
        Util.sendDataMessage(SECTION_NAME,ON_CREATE, "");

    }


    @Override
    protected void onDestroy() {
        // The receiver is unregistered before super.onDestroy, inside the same try block. An
        // exception from either call is logged rather than propagated.
        try {
            Log.i(TAG, "onDestroy");
            unregisterReceiver(networkStateReceiver);
            super.onDestroy();
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }


    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        Util.sendDataMessage(SECTION_NAME,ON_PAUSE, "");
        super.onPause();
    }


    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        Util.sendDataMessage(SECTION_NAME,ON_RESUME, "");
        super.onResume();
    }


    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        Util.sendDataMessage(SECTION_NAME,ON_STOP, "");
        super.onStop();
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");
        // Runs on every start, including starts after onRestart, always against getIntent(). A
        // link on the launch intent can therefore be found again and the preferences rewritten
        // each time.
        handleDynamicLinks();
        Util.sendDataMessage(SECTION_NAME,ON_START, "");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        Log.i(TAG, "onRestart");
        Util.sendDataMessage(SECTION_NAME,ON_RESTART, "");
        super.onRestart();
    }


    @Override
    public void onLowMemory() {
        try {
            Log.i(TAG, "onLowMemory");
            super.onLowMemory();
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    @Override
    public void onTrimMemory (int level){
        try {
            Log.i(TAG, "onTrimMemory level="+level);
            // The trim level is sent as a decimal string, e.g. level 15 becomes "15".
            Util.sendDataMessage(SECTION_NAME,ON_TRIM_MEMORY, ""+level);
            super.onTrimMemory(level);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * The lookup completes asynchronously. The outer catch only covers exceptions thrown while the
     * task and listeners are being set up, and the success callback has its own catch. Both
     * listeners are registered with this activity as their scope.
     */
    private void handleDynamicLinks(){

        try {
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(getIntent())
                    .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                            try {
                                if (pendingDynamicLinkData == null) {
                                    Log.d(TAG, "handleDynamicLinks: no data");
                                    return;
                                }

                                // Get deep link from result (may be null if no link is found)
                                Uri deepLink = pendingDynamicLinkData.getLink();
                                // Stays empty when the link carries no invitation, so the stored
                                // invitation id is "" rather than absent.
                                String invitationId = "";
                                if(deepLink != null) {

                                    FirebaseAppInvite firebaseAppInvite = FirebaseAppInvite.getInvitation(pendingDynamicLinkData);
                                    if(firebaseAppInvite != null) {
                                        invitationId = firebaseAppInvite.getInvitationId();
                                        Log.d(TAG, "handleDynamicLinks: invitationId" + invitationId);
                                    }
                                    // Store the link, invitation id and UTM parameters in shared preferences
                                    String actualLink = deepLink.toString();
                                    // Preferences are written only for a non-empty link. In
                                    // Android's editor, a null value for putString removes the
                                    // key. So if the query holds only utm_source=mail, utm_source
                                    // becomes "mail" and any stored utm_campaign and utm_medium
                                    // are removed.
                                    if(!actualLink.isEmpty()) {
                                        Context appCtx = getApplicationContext();
                                        SharedPreferences prefs = appCtx.getSharedPreferences(appCtx.getPackageName(), Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString(PREFS_ATTR_DYNAMIC_LINK, actualLink);
                                        editor.putString(PREFS_ATTR_INVITATION_ID, invitationId);
                                        editor.putString("utm_campaign", deepLink.getQueryParameter("utm_campaign"));
                                        editor.putString("utm_medium", deepLink.getQueryParameter("utm_medium"));
                                        editor.putString("utm_source", deepLink.getQueryParameter("utm_source"));
                                        // apply updates the in-memory preferences at once and
                                        // writes to disk in the background.
                                        editor.apply();
                                    }
                                    Log.i(TAG, "handleDynamicLinks:deepLink="+actualLink);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "handleDynamicLinks success callback:onError", e);
                            }
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // A failed lookup is only logged, and the preferences keep whatever an
                            // earlier success wrote.
                            Log.w(TAG, "handleDynamicLinks:onFailure", e);
                        }
                    });
        }
        catch(Exception e)
        {
            Log.e(TAG, "handleDynamicLinks:onError", e);
        }
    }

}
