/*
 * Tests GoogleSignIn through the login activity it starts. The test plays the sign-in screen by
 * answering that activity's request with code 9001, then reads the DispatchOnLogin or failure
 * messages sent to Unity. logIn only succeeds once a Firebase app exists, so makeFirebaseApp
 * registers one through FCMRegister and waits for its single message. The static mGoogleApiClient
 * and the singleton's mAuth are cleared before each launch so no sign-in state carries over
 * between tests.
 */
package com.galrotix.auth;

import static com.galrotix.HostSupport.await;
import static com.galrotix.HostSupport.data;
import static com.galrotix.HostSupport.launch;
import static com.galrotix.HostSupport.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Base64;

import com.galrotix.GalrotixUnityPlayerActivity;
import com.galrotix.notification.FCMRegister;
import com.galrotix.notification.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    private GalrotixUnityPlayerActivity activity;

    @Before
    public void launchSignedOut() {
        GoogleSignIn.mGoogleApiClient = null;
        GoogleSignIn.instance().mAuth = null;
        activity = launch();
    }

    private static void makeFirebaseApp() {
        // The log is cleared before registering so that exactly one message marks registration as
        // done, and cleared again afterwards so each test's own message checks start from an empty
        // list.
        ShadowLog.clear();
        FCMRegister.instance().register("1234", "Clash", "key");
        await(() -> sent().size() == 1);
        ShadowLog.clear();
    }

    private static Intent account() {
        return new Intent().putExtra("id", "g-1").putExtra("email", "ana@example.com").putExtra("displayName", "Ana");
    }

    private GalrotixLoginActivity answerSignIn(int resultCode, Intent answer) {
        return answerSignIn(resultCode, answer, false);
    }

    /**
     * Runs the GalrotixLoginActivity that logIn started, recreated once if rotated, and answers its sign-in intent
     * as the sign-in screen would.
     */
    private GalrotixLoginActivity answerSignIn(int resultCode, Intent answer, boolean rotated) {
        // logIn does not sign in by itself; it must start GalrotixLoginActivity from the Unity
        // activity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalrotixLoginActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<GalrotixLoginActivity> login = Robolectric.buildActivity(GalrotixLoginActivity.class, started).setup();
        // The login activity must ask for a result with code 9001, and the assertion also requires
        // that same intent to be the next entry in the plain started-activity list.
        ShadowActivity.IntentForResult request = shadowOf(login.get()).getNextStartedActivityForResult();
        assertEquals(9001, request.requestCode);
        assertEquals(request.intent, shadowOf(login.get()).getNextStartedActivity());
        // On rotation the first instance's progress dialog must be dismissed, and the recreated
        // activity must not issue a second 9001 request; the loop drains every other for-result
        // intent it started.
        if (rotated) {
            Dialog before = ShadowDialog.getLatestDialog();
            login.recreate();
            assertFalse(before.isShowing());
            for (ShadowActivity.IntentForResult next; (next = shadowOf(login.get()).getNextStartedActivityForResult()) != null; ) {
                assertNotEquals(9001, next.requestCode);
            }
        }
        // The result goes to the current instance, which is the recreated one after a rotation.
        shadowOf(login.get()).receiveResult(request.intent, resultCode, answer);
        return login.get();
    }

    private static JSONObject loggedIn() throws Exception {
        List<String> messages = sent();
        // The last message sent must be DispatchOnLogin, and its data object carries the user
        // fields.
        JSONObject message = new JSONObject(messages.get(messages.size() - 1));
        assertEquals("DispatchOnLogin", message.getString("method"));
        return message.getJSONObject("data");
    }

    @Test
    public void interactiveSignIn() throws Exception {
        assertEquals(0, GoogleSignIn.instance().initialize("client-1"));
        makeFirebaseApp();
        GoogleSignIn.instance().logIn();
        GalrotixLoginActivity login = answerSignIn(Activity.RESULT_OK, account(), true);

        // After the answer, the dialog that showed the checking text is closed and the login
        // activity is finishing.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getText(R.string.checking_sign_in_state), shadowOf(dialog).getMessage());
        assertFalse(dialog.isShowing());
        assertTrue(login.isFinishing());
        JSONObject user = loggedIn();
        assertEquals("g-1", user.getString("googleId"));
        assertEquals("ana@example.com", user.getString("email"));
        assertEquals("Ana", user.getString("name"));
        assertFalse(user.getString("uid").isEmpty());
        assertFalse(user.getString("token").isEmpty());
        // googleIdToken is expected as URL-safe Base64 of a JSON object whose aud is the client id
        // given to initialize and whose sub is the account id.
        JSONObject idToken = new JSONObject(new String(Base64.decode(user.getString("googleIdToken"), Base64.URL_SAFE)));
        assertEquals("client-1", idToken.getString("aud"));
        assertEquals("g-1", idToken.getString("sub"));
        assertTrue(user.getString("serverAuthToken").startsWith("client-1:"));
    }

    @Test
    public void silentSignInUntilSignedOut() throws Exception {
        GoogleSignIn.instance().initialize("client-1");
        makeFirebaseApp();
        GoogleSignIn.instance().logIn();
        answerSignIn(Activity.RESULT_OK, account());
        String uid = loggedIn().getString("uid");

        // A second logIn while signed in starts no activity and reports the same uid.
        GoogleSignIn.instance().logIn();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(uid, loggedIn().getString("uid"));

        // After logOut the screen is needed again. Clearing mAuth puts the singleton back in the
        // state it has before its first logIn; revokeAccess must still succeed from there, and
        // signing in the same account again gives back the first uid.
        GoogleSignIn.instance().logOut();
        GoogleSignIn.instance().logIn();
        answerSignIn(Activity.RESULT_OK, account());
        GoogleSignIn.instance().mAuth = null; // as in an app restarted, before its first logIn
        GoogleSignIn.instance().revokeAccess();
        GoogleSignIn.instance().logIn();
        answerSignIn(Activity.RESULT_OK, account());
        assertEquals(uid, loggedIn().getString("uid"));
    }

    @Test
    public void failures() {
        // An empty client id makes initialize return -1, and logIn then sends two messages: the
        // failure with empty data, then an error text.
        assertEquals(-1, GoogleSignIn.instance().initialize(""));
        GoogleSignIn.instance().logIn();
        assertEquals(Arrays.asList(data("social", "DispatchOnLoginFailed", ""),
                data("social", "DispatchOnLoginFailedError", "GoogleApiClient is not initialized!")), sent());
        // Built without a client, the login activity finishes at once and leaves its dialog
        // hidden.
        GalrotixLoginActivity noClient = Robolectric.buildActivity(GalrotixLoginActivity.class).setup().get();
        assertTrue(noClient.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ShadowLog.clear();
        GoogleSignIn.instance().initialize("client-1");
        GoogleSignIn.instance().logIn();
        assertEquals(Arrays.asList(data("social", "DispatchOnLoginFailed", ""),
                data("social", "DispatchOnLoginFailedError", "Firebase app is not initialized!")), sent());

        makeFirebaseApp();
        GoogleSignIn.instance().logIn();
        // A cancel with status 12501 is passed on as the failure's data, with no error message
        // following it.
        answerSignIn(Activity.RESULT_CANCELED, new Intent().putExtra("statusCode", 12501));
        assertEquals(Arrays.asList(data("social", "DispatchOnLoginFailed", "12501")), sent());

        ShadowLog.clear();
        GoogleSignIn.instance().logIn();
        // A null answer still finishes the login activity and first sends an empty failure.
        assertTrue(answerSignIn(Activity.RESULT_CANCELED, null).isFinishing());
        assertEquals(data("social", "DispatchOnLoginFailed", ""), sent().get(0));

        ShadowLog.clear();
        GoogleSignIn.instance().logIn();
        // Status 7, unlike 12501, gives an empty failure plus an error message that includes the
        // status.
        answerSignIn(Activity.RESULT_CANCELED, new Intent().putExtra("statusCode", 7));
        assertEquals(Arrays.asList(data("social", "DispatchOnLoginFailed", ""),
                data("social", "DispatchOnLoginFailedError", "Error: StatusstatusCode=7")), sent());

        ShadowLog.clear();
        // Setting scenario to 0 makes logIn fail at once with 12501 and a game-loop error message.
        GalrotixUnityPlayerActivity.scenario = 0;
        GoogleSignIn.instance().logIn();
        assertEquals(Arrays.asList(data("social", "DispatchOnLoginFailed", "12501"),
                data("social", "DispatchOnLoginFailedError", "Error GameLoop is running")), sent());
    }
}
