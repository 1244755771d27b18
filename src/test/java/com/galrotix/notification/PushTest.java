/*
 * Drives the push path of the notification package under Robolectric. Each test launches the host
 * activity, then feeds extras to the messaging service through push() and watches three outputs:
 * notifications posted through the shadowed NotificationManager, messages handed to Unity as read
 * by sent(), and form bodies that reach a local Server. Registration runs through the FCMRegister
 * singleton, and its results come back as notification-section messages. Results can arrive after
 * the triggering call returns, so most checks first wait through await() or awaitNotification().
 */
package com.galrotix.notification;

import static com.galrotix.HostSupport.await;
import static com.galrotix.HostSupport.data;
import static com.galrotix.HostSupport.launch;
import static com.galrotix.HostSupport.logged;
import static com.galrotix.HostSupport.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.galrotix.HostSupport.Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Context context;
    private ShadowNotificationManager notifications;

    @Before
    public void launchActivity() {
        context = launch();
        notifications = shadowOf(context.getSystemService(android.app.NotificationManager.class));
    }

    /**
     * Extras come as name, value pairs, so ("title", "Clash") puts title=Clash. An odd count makes
     * extras[i + 1] run past the end and throw. The intent is delivered through create() and then
     * startCommand, the order a started service gets.
     */
    private static void push(String... extras) {
        Intent intent = new Intent();
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        Robolectric.buildService(FCMMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Blocks until exactly count notifications are posted, then returns the entry at index count -
     * 1; count 2 returns the second entry of getAllNotifications().
     */
    private Notification awaitNotification(int count) {
        await(() -> notifications.size() == count);
        return notifications.getAllNotifications().get(count - 1);
    }

    @Test
    public void registrationGivesAToken() {
        FCMRegister.instance().register("1234", "Clash", "key");
        await(() -> sent().size() == 1);
        String token = FCMRegister.instance().getRegistrationId();
        // The token begins with the sender id given to register, here 1234 followed by a colon.
        assertTrue(token.startsWith("1234:"));
        assertEquals(Collections.singletonList(data("notification", "DispatchOnRegistered", token)), sent());
        assertTrue(FCMRegister.instance().isRegistered());

        // A token refresh only logs, and the expected text ends in a newline as logged() returns
        // it.
        Robolectric.buildService(InstanceIDService.class).create().startCommand(0, 1);
        assertEquals("Refreshed token: " + token + "\n", logged("GalrotixFirebaseIIDService"));

        ShadowLog.clear();
        FCMRegister.instance().unregister();
        // Unregistering reports an empty data value and leaves isRegistered false.
        await(() -> sent().size() == 1);
        assertEquals(data("notification", "DispatchOnUnregistered", ""), sent().get(0));
        assertFalse(FCMRegister.instance().isRegistered());
    }

    @Test
    public void pushShowsNotificationAndAnswers() throws Exception {
        try (Server server = new Server()) {
            // A push carrying rturi and rt posts an answer to that URL, and the rt value 9 shows
            // up as rt=9 in the body.
            push("from", "1234", "title", "Clash", "text", "Chest ready", "payload", "chest=1", "rturi", server.url(), "rt", "9");
            await(() -> server.bodies.size() == 1);

            assertEquals("rt=9&t=2&a=1", server.bodies.get(0));
            Notification notification = awaitNotification(1);
            assertEquals("Clash", shadowOf(notification).getContentTitle().toString());
            assertEquals("Chest ready", shadowOf(notification).getContentText().toString());
            assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
            assertEquals("chest=1", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("payload"));
            String message = sent().get(0);
            assertTrue(message.startsWith("{\"section\":\"notification\",\"method\":\"DispatchOnMessage\""));
            // The payload reaches Unity inside the DispatchOnMessage data as payload=chest=1.
            assertTrue(message, message.contains("payload=chest=1"));

            push("title", "Clash", "text", "Gift ready", "payload", "gift=1");
            awaitNotification(2);
            // The first notification is looked up by the hash code of its text. The second push
            // has other text, so it gets another id and leaves the first notification and its
            // chest=1 payload in place.
            assertEquals("chest=1", shadowOf(notifications.getNotification("Chest ready".hashCode()).contentIntent)
                    .getSavedIntent().getStringExtra("payload"));
        }
    }

    @Test
    public void registrationAndPushBranches() throws Exception {
        FCMRegister.instance().register("", "Clash", "key");
        // An empty sender id fails at once, so the failure is already in sent() without any await.
        assertEquals(Arrays.asList(data("notification", "DispatchOnRegisteredFailed", "senderIds is empty")), sent());

        // checkForNotifications stays false until a package named com.google.android.gms is
        // installed in the shadowed package manager.
        assertFalse(FCMRegister.instance().checkForNotifications());
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(context.getPackageManager()).installPackage(playServices);
        assertTrue(FCMRegister.instance().checkForNotifications());

        push("from", "1234");
        // A push with only from gives nothing to await, so the test sleeps a fixed time before
        // checking the count.
        Thread.sleep(200);
        assertEquals(1, sent().size());

        // content_title is accepted in place of title.
        push("content_title", "Clash", "text", "Hi");
        assertEquals("Clash", shadowOf(awaitNotification(1)).getContentTitle().toString());
        // With origin helpshift, the title comes from app_name and the text from the
        // helpshift_alert string, so the given text is not shown.
        push("origin", "helpshift", "app_name", "Clash Four", "text", "ignored");
        Notification helpshift = awaitNotification(2);
        assertEquals("Clash Four", shadowOf(helpshift).getContentTitle().toString());
        assertEquals(context.getString(R.string.helpshift_alert), shadowOf(helpshift).getContentText().toString());
        try (Server server = new Server()) {
            push("title", "Clash", "rturi", server.url(), "rt", "3");
            await(() -> server.bodies.size() == 1);
            // This push answers the server, but the count stays at 2, so no further notification
            // is posted.
            assertEquals(2, notifications.size());
        }
    }
}
