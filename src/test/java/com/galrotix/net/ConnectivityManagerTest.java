/*
 * Checks the JSON that ConnectivityManager.getConnectedState builds from the Robolectric device's
 * networks, and the network callbacks it forwards to Unity. Each test clears the device's networks
 * and its active info before starting, so only the networks the test adds are seen. The static
 * cached manager is reset first so the lookup uses this test's device.
 */
package com.galrotix.net;

import static com.galrotix.HostSupport.addNetwork;
import static com.galrotix.HostSupport.launch;
import static com.galrotix.HostSupport.network;
import static com.galrotix.HostSupport.noUnityActivity;
import static com.galrotix.HostSupport.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityManagerTest {
    private ShadowConnectivityManager connectivity;

    @Before
    public void launchWithoutNetworks() {
        // ConnectivityManager keeps the platform manager of the first call; each test is a new process.
        ReflectionHelpers.setStaticField(ConnectivityManager.class, "connectivityManager", null);
        Context context = launch();
        connectivity = shadowOf(context.getSystemService(android.net.ConnectivityManager.class));
        connectivity.clearAllNetworks();
        // With active info set to null, no network counts as current until a test sets one.
        connectivity.setActiveNetworkInfo(null);
    }

    private static JSONObject state(boolean detailed) throws Exception {
        return new JSONObject(ConnectivityManager.getConnectedState(detailed));
    }

    @Test
    public void connectedWifiIsFullyConnected() throws Exception {
        // A device hands out a new NetworkInfo object on each lookup.
        connectivity.setActiveNetworkInfo(network(android.net.ConnectivityManager.TYPE_WIFI, "WIFI"));
        // The network list gets a second, equal NetworkInfo object, so the expected full
        // connection means the code must not depend on both being the same instance.
        addNetwork(connectivity, 1, network(android.net.ConnectivityManager.TYPE_WIFI, "WIFI"), 20000, 5000,
                NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);

        // With internet and validation, the non-detailed answer is status 0, type 0 and an empty
        // data object.
        assertEquals("{\"status\":0,\"type\":0,\"data\":{}}", ConnectivityManager.getConnectedState(false));
    }

    @Test
    public void connectedStateBranches() throws Exception {
        NetworkInfo wifi = network(android.net.ConnectivityManager.TYPE_WIFI, "WIFI");
        // Wi-Fi has internet but no validation; a mobile network with 50000 down and 2000 up sits
        // beside it.
        addNetwork(connectivity, 1, wifi, 20000, 5000, NetworkCapabilities.NET_CAPABILITY_INTERNET);
        addNetwork(connectivity, 2, network(android.net.ConnectivityManager.TYPE_MOBILE, "MOBILE"), 50000, 2000);
        connectivity.setActiveNetworkInfo(wifi);
        JSONObject unvalidated = state(false);
        assertEquals(1, unvalidated.getInt("status"));
        assertEquals(4, unvalidated.getInt("type"));
        // Download comes from the mobile network and upload from Wi-Fi: 50000 over 20000, and 5000
        // over 2000, the larger figure each time.
        assertEquals("50000", unvalidated.getJSONObject("data").getString("download"));
        assertEquals("5000", unvalidated.getJSONObject("data").getString("upload"));

        // Detailed mode adds the active network's detailed state and a networkInfoCount to data.
        JSONObject detailed = state(true).getJSONObject("data");
        assertEquals("CONNECTED", detailed.getString("detailedState"));
        assertTrue(detailed.has("networkInfoCount"));

        connectivity.clearAllNetworks();
        connectivity.setActiveNetworkInfo(null);
        // With no networks and no active info, the status is 2.
        assertEquals(2, state(false).getInt("status"));

        // launch() supplies a fresh context whose resolver turns airplane mode on; the answer then
        // becomes status 2, type 5 with an Airplane mode message.
        Settings.Global.putInt(launch().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertEquals("{\"status\":2,\"type\":5,\"data\":{\"message\":\"Airplane mode\"}}", ConnectivityManager.getConnectedState(false));

        // Clearing both the cached manager and the current Unity activity leaves getConnectedState
        // nothing to look the manager up from, which gives status 3, type 5 and a message starting
        // with ERROR_INIT.
        ReflectionHelpers.setStaticField(ConnectivityManager.class, "connectivityManager", null);
        noUnityActivity();
        JSONObject noActivity = state(false);
        assertEquals(3, noActivity.getInt("status"));
        assertEquals(5, noActivity.getInt("type"));
        assertTrue(noActivity.getJSONObject("data").getString("message").startsWith("ERROR_INIT"));
    }

    @Test
    public void networkEventsReachUnity() {
        Network wifi = addNetwork(connectivity, 1, network(android.net.ConnectivityManager.TYPE_WIFI, "WIFI"), 0, 0);
        // Registration returns 0 and leaves its callbacks on the device, so the test can call each
        // one by hand.
        assertEquals(0, ConnectivityManager.registerNetworkCallback());
        for (android.net.ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onAvailable(wifi);
            callback.onCapabilitiesChanged(wifi, ShadowNetworkCapabilities.newInstance());
            callback.onLinkPropertiesChanged(wifi, new LinkProperties());
            callback.onLosing(wifi, 30);
            callback.onLost(wifi);
        }

        // Each callback call must send exactly one comm message in the order called, five in all,
        // which also shows that only one callback was registered.
        List<String> messages = sent();
        String[] methods = {"DispatchOnAvailable", "DispatchOnCapabilitiesChanged", "DispatchOnLinkPropertiesChanged",
                "DispatchOnLosing", "DispatchOnLost"};
        assertEquals(methods.length, messages.size());
        for (int i = 0; i < methods.length; i++) {
            assertTrue(messages.get(i), messages.get(i).startsWith("{\"section\":\"comm\",\"method\":\"" + methods[i] + "\""));
        }
    }
}
