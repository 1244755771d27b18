/*
 * Drives GalrotixUnityPlayerActivity through Robolectric and checks three things: the lifecycle
 * messages it sends to Unity, how a test-loop intent sets the static scenario, and which launch
 * data it saves to shared preferences. Each test clears the log first, directly or through
 * HostSupport.launch, because sent() returns every message logged under the Unity tag, and older
 * output would shift the expected list.
 */
package com.galrotix;

import static com.galrotix.HostSupport.data;
import static com.galrotix.HostSupport.launch;
import static com.galrotix.HostSupport.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GalrotixUnityPlayerActivityTest {

    @Test
    public void launchReportsLifecycleInOrder() {
        ShadowLog.clear();
        // scenario is static and outlives each activity, so it is reset before launch; the last
        // assertion then shows that a plain MAIN intent leaves it at -1.
        GalrotixUnityPlayerActivity.scenario = -1;
        // setup() runs create, start and resume, and the expected list holds one message for each
        // of those steps, in that order.
        Robolectric.buildActivity(GalrotixUnityPlayerActivity.class, new Intent(Intent.ACTION_MAIN)).setup();

        assertEquals(Arrays.asList(data("lifecycle", "OnCreate", ""), data("lifecycle", "OnStart", ""),
                data("lifecycle", "OnResume", "")), sent());
        assertEquals(-1, GalrotixUnityPlayerActivity.scenario);
    }

    @Test
    public void testLoopLaunchSendsScenarioFirst() {
        ShadowLog.clear();
        Intent intent = new Intent("com.google.intent.action.TEST_LOOP").putExtra("scenario", 3);
        // Only create() runs here, so the list ends at OnCreate; OnScenario with the extra's value
        // must be sent before it.
        Robolectric.buildActivity(GalrotixUnityPlayerActivity.class, intent).create();

        assertEquals(Arrays.asList(data("lifecycle", "OnScenario", "3"), data("lifecycle", "OnCreate", "")), sent());
        assertEquals(3, GalrotixUnityPlayerActivity.scenario);
    }

    @Test
    public void dynamicLinkIsSavedOnStart() {
        Uri link = Uri.parse("https://clash.example/promo?utm_campaign=winter&utm_source=mail");
        Context context = launch(new Intent(Intent.ACTION_VIEW, link).putExtra("invitation_id", "inv-42"));
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        assertEquals(link.toString(), prefs.getString("dynamicLink", null));
        assertEquals("inv-42", prefs.getString("invitationId", null));
        // Each utm parameter of the link is stored under its own key, beside the full link and the
        // invitation_id extra; the link has no utm_medium, so no key for it may appear.
        assertEquals("winter", prefs.getString("utm_campaign", null));
        assertEquals("mail", prefs.getString("utm_source", null));
        assertFalse(prefs.contains("utm_medium"));

        // After the preferences are cleared, a plain MAIN launch must write nothing, so the saving
        // comes only from the VIEW intent's data.
        prefs.edit().clear().commit();
        launch();
        assertTrue(prefs.getAll().isEmpty());
    }
}
