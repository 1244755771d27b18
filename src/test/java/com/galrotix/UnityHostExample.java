/*
 * Prints rather than asserts what a game script would get back. It launches
 * GalrotixUnityPlayerActivity, gives the Robolectric device a single validated Wi-Fi network,
 * calls Util, ConnectivityManager and Firebase, and sends one message. It then lists what reached
 * the Unity log.
 */
package com.galrotix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import com.galrotix.analytics.Firebase;
import com.galrotix.net.ConnectivityManager;
import com.galrotix.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android (Robolectric) launches GalrotixUnityPlayerActivity, then a game script calls
 * the plug-in. Prints each call's answer and each message the Unity stand-in received.
 * Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        Robolectric.buildActivity(GalrotixUnityPlayerActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The device is on a validated Wi-Fi network.
        ShadowConnectivityManager device = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class));
        NetworkInfo wifi = HostSupport.network(android.net.ConnectivityManager.TYPE_WIFI, "WIFI");
        // Clearing first leaves the added Wi-Fi as the only network, with 20000 down and 5000 up;
        // making the same info active lets getConnectedState see it as the current link, the case
        // ConnectivityManagerTest expects to read as status 0, type 0.
        device.clearAllNetworks();
        HostSupport.addNetwork(device, 1, wifi, 20000, 5000, NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        device.setActiveNetworkInfo(wifi);

        System.out.println("Util.getCountry() = " + Util.getCountry());
        System.out.println("Util.getLanguage() = " + Util.getLanguage());
        System.out.println("ConnectivityManager.getConnectedState(false) = " + ConnectivityManager.getConnectedState(false));
        System.out.println("Firebase.instance().initialize() = " + Firebase.instance().initialize());
        Util.sendMessage("util", "Hello", 0, "ok");
        // Running what is queued on the main looper makes the Unity log complete before it is
        // printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Unity received:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("  " + item.msg);
        }
    }
}
