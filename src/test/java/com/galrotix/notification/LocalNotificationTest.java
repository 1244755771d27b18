/*
 * Schedules local notifications through NotificationManager and follows them through Robolectric's
 * alarm and notification managers. Firing the alarm shows the notification, opening it reaches
 * Unity, and a local Server records the answers posted back. The pending notification is kept in
 * the LocalNotification preferences, and a boot broadcast reads it there to reschedule or show it.
 * Notifications are enabled before each launch because bootAndSchedulingGates turns them off.
 */
package com.galrotix.notification;

import static com.galrotix.HostSupport.await;
import static com.galrotix.HostSupport.data;
import static com.galrotix.HostSupport.launch;
import static com.galrotix.HostSupport.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galrotix.GalrotixUnityPlayerActivity;
import com.galrotix.HostSupport.Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private Context context;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;
    private SharedPreferences stored;

    @Before
    public void launchActivity() {
        NotificationManager.setNotificationsEnabled(true);
        context = launch();
        alarms = shadowOf(context.getSystemService(AlarmManager.class));
        notifications = shadowOf(context.getSystemService(android.app.NotificationManager.class));
        stored = context.getSharedPreferences(LocalNotification.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Sending the alarm's PendingIntent delivers what the alarm would, and the test then waits
     * until exactly one notification is posted.
     */
    private Notification fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        await(() -> notifications.size() == 1);
        return notifications.getAllNotifications().get(0);
    }

    @Test
    public void scheduledNotificationIsShownAndAnswered() throws Exception {
        try (Server server = new Server()) {
            long when = System.currentTimeMillis() + 60_000;
            // This schedules payload chest=1 with the server's url and response id 7; it must
            // store the message and the time in the preferences and set one RTC_WAKEUP alarm at
            // exactly that time.
            NotificationManager.scheduleLocalNotification("Clash", "Your chest is ready", "", when, "chest=1", server.url(), "7");
            ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertEquals(when, alarm.triggerAtTime);
            assertEquals("Your chest is ready", stored.getString("message", ""));
            assertEquals(when, stored.getLong("when", 0));

            Notification notification = fire(alarm);
            assertEquals("Clash", shadowOf(notification).getContentTitle().toString());
            assertEquals("Your chest is ready", shadowOf(notification).getContentText().toString());
            assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
            // Showing the notification clears the stored title to empty, which is what the later
            // boot checks rely on to find nothing left to show.
            assertEquals("", stored.getString("title", null));
            // The answer posted after showing carries rt=7, the id given at scheduling, and a=1;
            // opening, in the next test, posts a=2 instead.
            await(() -> server.bodies.contains("rt=7&t=1&a=1"));
        }
    }

    @Test
    public void openingNotificationReachesUnity() throws Exception {
        try (Server server = new Server()) {
            // A time of 1 is already past.
            NotificationManager.scheduleLocalNotification("Clash", "Your chest is ready", "", 1, "chest=1", server.url(), "7");
            // Sending the notification's content intent acts as the user tapping it.
            fire(alarms.getNextScheduledAlarm()).contentIntent.send();
            await(() -> server.bodies.contains("rt=7&t=1&a=2"));
            // Opening sends a single DispatchOnNotificationOpened message with the payload and
            // starts the Unity activity from the application context.
            assertEquals(Collections.singletonList(data("notification", "DispatchOnNotificationOpened", "chest=1")), sent());
            Intent launched = shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedActivity();
            assertEquals(GalrotixUnityPlayerActivity.class.getName(), launched.getComponent().getClassName());
            // The payload stays readable until removeOpenedNotification empties it.
            assertEquals("chest=1", NotificationManager.getOpenedNotification(false));
            NotificationManager.removeOpenedNotification(false);
            assertEquals("", NotificationManager.getOpenedNotification(false));
        }
        // An opened broadcast sent straight to IntentReceiver also records its payload, here
        // gift=2.
        context.sendBroadcast(new Intent(NotificationManager.ACTION_NOTIFICATION_OPENED)
                .setClass(context, IntentReceiver.class).putExtra("payload", "gift=2"));
        sent();
        assertEquals("gift=2", NotificationManager.getOpenedNotification(true));
    }

    @Test
    public void bootAndSchedulingGates() throws Exception {
        long later = System.currentTimeMillis() + 60_000;
        // A stored notification whose time is still ahead is rescheduled at boot for that time and
        // not shown.
        stored.edit().putString("title", "Clash").putString("message", "Later").putLong("when", later).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        sent();
        assertEquals(later, alarms.getNextScheduledAlarm().triggerAtTime);
        assertEquals(0, notifications.size());

        // Once its time has passed, boot shows it at once and clears the stored title.
        stored.edit().putLong("when", 1).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        sent();
        assertEquals(1, notifications.size());
        assertEquals("", stored.getString("title", null));

        // With the title cleared, a third boot neither shows nor schedules anything.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        sent();
        assertEquals(1, notifications.size());
        assertNull(alarms.getNextScheduledAlarm());

        // An empty message schedules nothing, and neither does any call made after notifications
        // are disabled, so no alarm exists.
        NotificationManager.scheduleLocalNotification("Clash", "", "", later, "", "", "7");
        NotificationManager.setNotificationsEnabled(false);
        NotificationManager.scheduleLocalNotification("Clash", "Your chest is ready", "", later, "", "", "7");
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void clearAllRemovesNotificationsAndAlarms() throws Exception {
        // clearAllNotifications meets three cases here: a notification already shown, an alarm
        // that pendingIntentArray knows, and an alarm scheduled after that array was emptied; all
        // of them must go, so clearing cannot rely on the array alone.
        NotificationManager.scheduleLocalNotification("Clash", "Shown", "", 1, "", "", "1");
        fire(alarms.getNextScheduledAlarm());
        NotificationManager.scheduleLocalNotification("Clash", "Pending", "", System.currentTimeMillis() + 60_000, "", "", "2");
        LocalNotification.pendingIntentArray.clear(); // what a restarted process knows of its alarms
        NotificationManager.scheduleLocalNotification("Clash", "Later", "", System.currentTimeMillis() + 90_000, "", "", "3");
        NotificationManager.clearAllNotifications();

        assertEquals(0, notifications.size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // A boot afterwards schedules nothing either, so clearing must also drop the stored
        // pending notification.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        sent();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
