/*
 * Checks the Firebase wrapper's return codes and the calls it forwards, which are read back from
 * the logs under the FirebaseAnalytics and Crashlytics tags. Firebase.instance() is shared by all
 * tests, so each test first nulls mFirebaseAnalytics to put the wrapper back in its uninitialized
 * state, then launches the activity.
 */
package com.galrotix.analytics;

import static com.galrotix.HostSupport.launch;
import static com.galrotix.HostSupport.logged;
import static com.galrotix.HostSupport.noUnityActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {
    private final Firebase firebase = Firebase.instance();

    @Before
    public void notInitialized() {
        firebase.mFirebaseAnalytics = null;
        launch();
    }

    @Test
    public void levelUpAndReportsReachTheServices() {
        assertEquals(0, firebase.initialize());
        assertEquals(0, firebase.logEventLevelUp(5, "mage"));
        assertEquals(0, firebase.setUserProperty("tier", "gold"));
        assertEquals(0, firebase.setCurrentScreen("Shop", "ShopScreen"));
        // A priority of -1 with an empty tag must log only the message, while priority 5 and tag
        // perf are written ahead of it, as the crash log checks below expect.
        assertEquals(0, firebase.setCustomCrashLogs("boss fight", -1, ""));
        assertEquals(0, firebase.setCustomCrashLogs("low memory", 5, "perf"));
        assertEquals(0, firebase.setCustomCrashKeys("build", "42"));
        firebase.setUserId("player-7");

        String analytics = logged("FirebaseAnalytics");
        // Bundle key order is not fixed, so the pattern accepts both orders of level and
        // character; (?s) lets the trailing .* span the remaining log lines.
        assertTrue(analytics, analytics.matches("(?s)logEvent level_up Bundle\\[\\{(level=5, character=mage|character=mage, level=5)\\}\\]\n.*"));
        assertTrue(analytics.contains("setUserProperty tier=gold\n"));
        assertTrue(analytics.contains("setCurrentScreen Shop ShopScreen\n"));
        assertTrue(analytics.contains("setUserId player-7\n"));
        String crashes = logged("Crashlytics");
        assertTrue(crashes, crashes.contains("log boss fight\n"));
        assertTrue(crashes.contains("log 5 perf low memory\n"));
        assertTrue(crashes.contains("setString build=42\n"));
        assertTrue(crashes.contains("setUserIdentifier player-7\n"));
    }

    @Test
    public void notInitializedAndBadArguments() {
        // Before initialize, each call returns -1 instead of forwarding anything.
        assertEquals(-1, firebase.logEventLevelUp(1, "mage"));
        assertEquals(-1, firebase.setUserProperty("tier", "gold"));
        assertEquals(-1, firebase.setCurrentScreen("Shop", "ShopScreen"));

        assertEquals(0, firebase.initialize());
        // An empty character is left out of the bundle and still returns 0, while a null one
        // returns 99, a code distinct from the uninitialized -1.
        assertEquals(0, firebase.logEventLevelUp(2, ""));
        assertFalse(logged("FirebaseAnalytics").contains("character"));
        assertEquals(99, firebase.logEventLevelUp(3, null));

        firebase.mFirebaseAnalytics = null;
        noUnityActivity();
        // With the analytics field cleared and UnityPlayer.currentActivity null, initialize must
        // report -1.
        assertEquals(-1, firebase.initialize());
    }
}
