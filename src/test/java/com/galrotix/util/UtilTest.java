/*
 * Exercises the static Util helpers against a launched host activity under Robolectric: messages
 * to Unity read back through sent(), toasts and native dialogs, device and locale facts, disk
 * space, outgoing intents and forced crashes. Each test first arranges the shadowed system state,
 * such as locale qualifiers, sticky broadcasts, installed packages or StatFs figures. Only then
 * does it call Util and compare the results with values worked out from that setup. The
 * advertising id and the documents folder size are also read from worker threads, where the
 * main-thread limits do not apply.
 */
package com.galrotix.util;

import static com.galrotix.HostSupport.data;
import static com.galrotix.HostSupport.launch;
import static com.galrotix.HostSupport.network;
import static com.galrotix.HostSupport.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.galrotix.GalrotixUnityPlayerActivity;
import com.galrotix.runtime.DataResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void installReferrerIsReadOnce() {
        Context context = launch();
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(context.getPackageName()).putExtra("referrer", "utm_source=ads"));
        // The list from sent() is dropped here; only what the referrer broadcast stored matters
        // below.
        sent();

        assertEquals("{\"referrer\":\"utm_source=ads\"}", Util.getNativePlayerPrefs("openURLString", true));
        // A second read with true gives an empty string, so that read consumes the stored
        // referrer.
        assertEquals("", Util.getNativePlayerPrefs("openURLString", true));
    }

    @Test
    public void messagesReachUnityAsJson() {
        launch();
        // A TreeMap fixes the key order, so level comes before name in the expected JSON.
        SortedMap<String, Object> values = new TreeMap<>();
        values.put("level", 5);
        // The quote, backslash and newline come out escaped as \", \\ and \n inside the JSON
        // string.
        values.put("name", "a\"b\\c\n");
        Util.sendJsonMessage("util", "Data", new DataResult(values));
        // An error message nests type, message and statusCode under error, and escapes the quote
        // the same way.
        Util.sendJsonErrorMessage("util", "Fail", "bad \"x\"");
        // In the raw data message the double quote becomes an apostrophe and the braces are
        // dropped, as the expected value passed to data() shows.
        Util.sendDataMessage("util", "Raw", "a\"b{c}\\");
        Util.sendMessage("util", "Msg", 0, "ok");

        assertEquals(Arrays.asList(
                "{\"section\":\"util\",\"method\":\"Data\",\"data\":{\"level\":5,\"name\":\"a\\\"b\\\\c\\n\"}}",
                "{\"section\":\"util\",\"method\":\"Fail\",\"error\":{\"type\":4,\"message\":\"bad \\\"x\\\"\",\"statusCode\":0}}",
                data("util", "Raw", "a'bc\\\\"),
                "{\"section\":\"util\",\"method\":\"Msg\",\"data\":{\"status\":0,\"message\":\"ok\"}}"), sent());
    }

    @Test
    public void toastAndDialogClicks() {
        launch();
        Util.showToast("Saved");
        Util.showNativeDialog("Title", "Message", 1, "Yes", "Later", "No");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks go positive, neutral, negative, and the reported buttonId runs 0, 1, 2 in that
        // same order.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        String click = "{\"section\":\"util\",\"method\":\"OnDialogClick\",\"data\":{\"buttonId\":";
        assertEquals(Arrays.asList(click + "0}}", click + "1}}", click + "2}}"), sent());
    }

    @Test
    public void deviceFacts() throws Exception {
        // The fr-rFR qualifier sets the locale read by getCountry, getLanguage and
        // getISO3Language, which give FR, fr and fra.
        RuntimeEnvironment.setQualifiers("fr-rFR");
        Context context = launch();
        // A sticky battery broadcast with level 45 of scale 100 gives getBatteryLevel 45 / 100 =
        // 0.45.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI"));
        shadowOf(context.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Orange");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.example.maps";
        shadowOf(context.getPackageManager()).installPackage(maps);
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
        AtomicReference<String> adIdOffMain = new AtomicReference<>();
        // The stub AdvertisingIdClient throws on the main looper, so an id is only read on this
        // worker; on the main thread getAdvertisingId gives an empty string.
        Thread worker = new Thread(() -> adIdOffMain.set(Util.getAdvertisingId()));
        worker.start();
        worker.join();
        // UTC is set so that 86,400,000 ms after the epoch, one day, formats as 1970-01-02 rather
        // than a date shifted by the local zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));

        assertEquals("FR", Util.getCountry());
        assertEquals("fr", Util.getLanguage());
        assertEquals("fra", Util.getISO3Language());
        assertEquals(0.45f, Util.getBatteryLevel(), 0.0001f);
        assertEquals("WIFI", Util.getConnectionType());
        assertEquals("Orange", Util.getCarrierName());
        assertEquals("a1b2c3", Util.getAndroidId());
        assertEquals("", Util.getAdvertisingId());
        assertTrue(adIdOffMain.get().length() > 0);
        // isPackageInstalled answers with 1 or 0 rather than a boolean.
        assertEquals(1, Util.isPackageInstalled("com.example.maps"));
        assertEquals(0, Util.isPackageInstalled("com.example.missing"));
        assertEquals("com.android.vending", Util.getInstallerPackageName());
        assertEquals(1, Util.getAppVersion(context));
        assertEquals("1970-01-02", Util.getDate(86_400_000L, "yyyy-MM-dd"));
    }

    @Test
    public void storageFromInternalWhenExternalIsNotMounted() throws Exception {
        Context context = launch();
        // With external storage unmounted, the space figures come from the data directory
        // registered below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // registerStats takes block count, free blocks and available blocks. Total space is
        // therefore 100 blocks, and free space uses the 40 available blocks, not the 30 free ones.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 30, 40);
        PackageStats stats = new PackageStats(context.getPackageName());
        stats.cacheSize = 2;
        stats.dataSize = 10;
        stats.externalCacheSize = 1;
        stats.externalDataSize = 3;
        // codeSize stays out of the folder size: 2 + 10 + 1 + 3 = 16, not 516.
        stats.codeSize = 500;
        PackageInfo self = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        shadowOf(context.getPackageManager()).addPackage(self, stats);

        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, Util.getFreeDiskspace());
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, Util.getTotalDiskspace());

        AtomicLong size = new AtomicLong();
        Thread worker = new Thread(() -> size.set(Util.getDocumentsFolderSize()));
        worker.start();
        // The loop holds off sent() until the worker is parked in WAITING, which is the order
        // where the caller waits first and the report comes after.
        while (worker.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        sent();
        worker.join();
        assertEquals(16, size.get());

        // The observer reports before the caller waits: here while the caller is held at the lock.
        size.set(0);
        Thread early = new Thread(() -> size.set(Util.getDocumentsFolderSize()));
        early.setDaemon(true);
        // Holding Util.waitOnMe keeps the worker BLOCKED at the lock. The loop also waits until
        // the main looper has work queued, and sent() then runs that work while the worker still
        // cannot reach its wait.
        synchronized (Util.waitOnMe) {
            early.start();
            while (early.getState() != Thread.State.BLOCKED || shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            }
            sent();
        }
        // The thread is a daemon and the join has a 5 second limit, so a missed report fails the
        // size check instead of hanging the run.
        early.join(5_000);
        assertEquals(16, size.get());
    }

    @Test
    public void outwardIntents() throws Exception {
        GalrotixUnityPlayerActivity activity = launch();
        // Without the store app installed, openAppStore opens the web details page; once
        // com.android.vending is installed, it uses the market: scheme.
        Util.openAppStore("");
        assertEquals("https://play.google.com/store/apps/details?id=com.mivanor.clashfour",
                shadowOf(activity).getNextStartedActivity().getDataString());
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(store);
        Util.openAppStore("");
        assertEquals("market://details?id=com.mivanor.clashfour", shadowOf(activity).getNextStartedActivity().getDataString());

        File report = new File(activity.getFilesDir(), "report.png");
        Files.write(report.toPath(), new byte[] {1});
        assertTrue(Util.sendEmail("Hi", "a@example.com", "Body", "report.png", "", "", "image/png"));
        // The started intent wraps the email intent in EXTRA_INTENT, and the attachment named
        // report.png resolves to the file in the app's files folder.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", email.getType());
        assertEquals(Arrays.asList(Uri.fromFile(report)), (List<?>) email.getSerializableExtra(Intent.EXTRA_STREAM));

        assertEquals(0, Util.share("Play with me", null, "", "Clash"));
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Play with me", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Clash", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // firebaseInvite starts an activity for result, and the builder stores title, message and
        // deepLink as extras under those names.
        assertEquals(0, Util.firebaseInvite("Join", "Come", "https://clash.example/i", "", "", "", 0, "", ""));
        org.robolectric.shadows.ShadowActivity.IntentForResult invite = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100010, invite.requestCode);
        assertEquals("Join", invite.intent.getCharSequenceExtra("title").toString());
        assertEquals("Come", invite.intent.getCharSequenceExtra("message").toString());
        assertEquals(Uri.parse("https://clash.example/i"), invite.intent.getParcelableExtra("deepLink"));

        // The first quit moves the task to the back; with scenario set to 0, the next quit
        // finishes the activity.
        Util.quit();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        GalrotixUnityPlayerActivity.scenario = 0;
        Util.quit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forcedCrashes() {
        launch();
        assertThrows(ArithmeticException.class, () -> Util.forceAppCrash(0));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Util.forceAppCrash(1));
        // assertThrows with RuntimeException also accepts subclasses, so code 7 only shows that
        // some unchecked exception is thrown.
        assertThrows(RuntimeException.class, () -> Util.forceAppCrash(7));
        // Code 4 throws nothing here and instead shows a dialog titled Call Blocked.
        Util.forceAppCrash(4);
        assertEquals("Call Blocked", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
