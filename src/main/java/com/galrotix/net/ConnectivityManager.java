/*
 * Bridges Android connectivity state to the Unity side. init lazily looks up the system
 * connectivity service through the Unity activity's application context and caches it in a static
 * field, which the other two methods share. registerNetworkCallback forwards each network event to
 * Unity through Util.sendDataMessage under section "comm", with one dispatch name per event kind.
 * getConnectedState runs an ordered series of checks, gathers key/value details along the way and
 * returns a status plus connection type serialized by CommResult.toJson. Both public methods call
 * init themselves, so they only need a live Unity activity, not a prior init call.
 */
package com.galrotix.net;

import android.content.Context;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.galrotix.runtime.CommResult;
import com.galrotix.util.Util;
import com.unity3d.player.UnityPlayer;

import java.util.SortedMap;
import java.util.TreeMap;

public class ConnectivityManager {

    private static final String TAG = "GalrotixConnectivity";

    /**
     * Stays null until init finds a service; once set, later init calls skip the lookup, and the
     * network callbacks read it each time an event arrives.
     */
    private static android.net.ConnectivityManager connectivityManager = null;

    /**
     * Dispatch names passed as the second argument to Util.sendDataMessage so the receiver can
     * tell the event kinds apart.
     */
    private static final String ON_AVAILABLE = "DispatchOnAvailable";
    private static final String ON_LINK_PROPERTIES_CHANGED = "DispatchOnLinkPropertiesChanged";
    private static final String ON_LOSING = "DispatchOnLosing";
    private static final String ON_LOST = "DispatchOnLost";
    private static final String ON_CAPABILITIES_CHANGED = "DispatchOnCapabilitiesChanged";

    private static final String SECTION_NAME = "comm";


    /**
     * Returns 0 when the service is cached, -1 when no Unity activity exists and -2 when it has no
     * application context. A null result from getSystemService still returns 0, which is why
     * registerNetworkCallback checks the field again.
     */
    public static int init() {
        if(connectivityManager == null) {
            if (UnityPlayer.currentActivity == null) {
               Log.e(TAG, "There is not Unity player activity");
                return -1;
            }

            Context ctx = UnityPlayer.currentActivity.getApplicationContext();
            if(ctx == null){
                Log.e(TAG, "There is not Unity player context");
                return -2;
            }

            connectivityManager = (android.net.ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

       return 0;
    }

    public static int registerNetworkCallback(){
        // Every init failure is reported as -1 here, so callers cannot tell a missing activity
        // from a missing context.
        int res = init();
        if(res != 0){
            return -1;
        }

        if(connectivityManager == null)
        {
            return -3;
        }

        // Below API 21 nothing is registered, yet the method still returns 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only logs; nothing is forwarded to Unity for this event.
            connectivityManager.addDefaultNetworkActiveListener(new android.net.ConnectivityManager.OnNetworkActiveListener() {
                @Override
                public void onNetworkActive() {
                    Log.d(TAG, "onNetworkActive");
                }
            });

            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            // Each call registers a new callback and none is ever unregistered here, so calling
            // this twice makes every event reach Unity twice.
            connectivityManager.registerNetworkCallback(builder.build(), new android.net.ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        NetworkInfo ni = connectivityManager.getNetworkInfo(network);
                        // Available, capability and link events are reported only while the
                        // network still has a NetworkInfo; onLosing and onLost fall back to
                        // Network.toString so those events are still sent without one.
                        if(ni != null) {
                            Log.d(TAG, "onAvailable " + ni.toString());
                            Util.sendDataMessage(SECTION_NAME, ON_AVAILABLE, ni.toString());
                        }
                    }
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        NetworkInfo ni = connectivityManager.getNetworkInfo(network);
                        if(ni != null) {
                            Log.d(TAG, "onCapabilitiesChanged " + ni.toString() + "networkCapabilities:" + networkCapabilities.toString());
                            // The payload is the info text followed directly by
                            // "networkCapabilities:" and the capabilities text, with no separator
                            // before the label; the receiving side has to split on that label.
                            Util.sendDataMessage(SECTION_NAME, ON_CAPABILITIES_CHANGED, ni.toString() + "networkCapabilities:" + networkCapabilities.toString());
                        }
                    }
                }

                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        NetworkInfo ni = connectivityManager.getNetworkInfo(network);
                        if(ni != null) {
                            Log.d(TAG, "onLinkPropertiesChanged " + ni.toString() + " linkProperties " + linkProperties.toString());
                            // This event joins info and link properties with ";", unlike the
                            // capabilities event above.
                            Util.sendDataMessage(SECTION_NAME, ON_LINK_PROPERTIES_CHANGED, ni.toString() + ";" + linkProperties.toString());
                        }
                    }
                }

                @Override
                public void onLosing(Network network, int maxMsToLive) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Log.d(TAG, "onLosing " + network.toString() + " maxMsToLive " + maxMsToLive);
                        NetworkInfo ni = connectivityManager.getNetworkInfo(network);
                        if(ni != null) {
                            Log.d(TAG, "onLosing " + ni.toString() + " maxMsToLive " + maxMsToLive);
                            // Payload format is "<info> maxMsToLive <ms>", for example "...
                            // maxMsToLive 30000" when the system gives the network 30 seconds.
                            Util.sendDataMessage(SECTION_NAME, ON_LOSING, ni.toString() + " maxMsToLive " + maxMsToLive);
                        }else {
                            Util.sendDataMessage(SECTION_NAME, ON_LOSING, network.toString() + "maxMsToLive " + maxMsToLive);
                        }
                    }
                }

                @Override
                public void onLost(Network network) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Log.d(TAG, "onLost " + network.toString());
                        NetworkInfo ni = connectivityManager.getNetworkInfo(network);
                        if(ni != null) {
                            Log.d(TAG, "onLost " + ni.toString());
                            Util.sendDataMessage(SECTION_NAME, ON_LOST, ni.toString());
                        }else {
                            Util.sendDataMessage(SECTION_NAME, ON_LOST, network.toString());
                        }
                    }
                }
            });
        }

        return 0;
    }

    /**
     * Checks run in this order: init failure gives UNKNOWN, airplane mode gives NO_INTERNET, a
     * missing service gives UNKNOWN, before API 21 the active info alone decides, otherwise all
     * networks are scanned. A validated active network returns FULLY_CONNECTED, any other network
     * with internet capability gives CONNECTED_NO_INTERNET, and none gives NO_INTERNET; any
     * exception gives UNKNOWN with its message.
     */
    public static String getConnectedState(boolean detailed){
        // Entries accumulate across the steps, so a later return carries every key added before
        // it; the TreeMap keeps them ordered by key.
        SortedMap<String, String> data = new TreeMap<String, String>();

        try {
            int res = init();
            if (res != 0) {
                Log.e(TAG, "ConnectivityManager init error");
                data.put("message", "ERROR_INIT ConnectivityManager init error");
                return new CommResult(CommResult.ConnectionStatusEnum.UNKNOWN, CommResult.ConnectionTypeEnum.NONE, data).toJson();
            }

            // AIRPLANE MODE check
            try {
                // A missing setting defaults to 0, meaning off. Any exception from this lookup is
                // swallowed and the check is simply skipped.
                boolean isAirplaneModeOn = Settings.Global.getInt(UnityPlayer.currentActivity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
                if (isAirplaneModeOn) {
                    data.put("message", "Airplane mode");
                    return new CommResult(CommResult.ConnectionStatusEnum.NO_INTERNET, CommResult.ConnectionTypeEnum.NONE, data).toJson();
                }
            }catch (Exception e2){
                // do nothing
            }

            if (connectivityManager == null) {
                Log.e(TAG, "ConnectivityManager is null");
                data.put("message", "ConnectivityManager is null");
                return new CommResult(CommResult.ConnectionStatusEnum.UNKNOWN, CommResult.ConnectionTypeEnum.NONE, data).toJson();
            }

            NetworkInfo actInfo = null;
            NetworkCapabilities actCapability = null;

            // CASE 1 - active network info
            actInfo = connectivityManager.getActiveNetworkInfo();
            if (actInfo != null) {
                Log.d(TAG, "getActiveNetworkInfo founded. State=" + actInfo.toString());
                // Detailed fields come only from the active network; networkInfoCount is the
                // length of getAllNetworkInfo, not of the network list scanned below.
                if(detailed) {
                    data.put("detailedState", actInfo.getDetailedState().toString());
                    data.put("extraInfo", actInfo.getExtraInfo());
                    data.put("reason", actInfo.getReason());
                    data.put("subtypeName", actInfo.getSubtypeName());
                    data.put("networkInfoCount", "" + connectivityManager.getAllNetworkInfo().length);
                }
            }

            // before Lollipop only the active network info is available
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Before API 21 any active info counts as fully connected, whatever its state, and
                // its raw int type is passed on.
                if (actInfo != null)
                    return new CommResult(CommResult.ConnectionStatusEnum.FULLY_CONNECTED, actInfo.getType(), data).toJson();

                Log.e(TAG, "getActiveNetworkInfo not founded. No connectivity.");
                data.put("msg", "ActiveNetwork not founded.");
                return new CommResult(CommResult.ConnectionStatusEnum.NO_INTERNET, CommResult.ConnectionTypeEnum.NONE, data).toJson();
            }

            // CASE 2 - go through all networks
            boolean connected = false;

            // best bandwidth over all networks
            int linkDownBw = -1;
            int linkUpBw = -1;

            Network[] networks = connectivityManager.getAllNetworks();
            for (int i = 0; i < networks.length; i++) {
                Network network = networks[i];
                NetworkInfo info = connectivityManager.getNetworkInfo(network);
                if (info == null) {
                    Log.d(TAG, i + " net info is null=");
                    continue;
                }

                // skip dummy networks
                if (info.getType() == android.net.ConnectivityManager.TYPE_DUMMY) {
                    continue;
                }

                // Each lookup hands back a new NetworkInfo, so the active network is the one of the
                // active info's type.
                if (actInfo != null && info.getType() == actInfo.getType()) {
                    // Overwritten for every network that shares the active type; the first one
                    // that passes the test below returns immediately.
                    actCapability = connectivityManager.getNetworkCapabilities(network);

                    // active network with validated internet access
                    if (info.isConnectedOrConnecting() && actCapability != null && actCapability.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && actCapability.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        return new CommResult(CommResult.ConnectionStatusEnum.FULLY_CONNECTED, actInfo.getType(), data).toJson();
                    }
                }

                NetworkCapabilities capability = connectivityManager.getNetworkCapabilities(network);
                if (capability != null) {
                    // Keyed by type name, so two networks of the same type keep only the later
                    // one's capabilities.
                    data.put(info.getTypeName(), capability.toString());

                    // take best information
                    if (capability.getLinkDownstreamBandwidthKbps() > linkDownBw)
                        linkDownBw = capability.getLinkDownstreamBandwidthKbps();
                    if (capability.getLinkUpstreamBandwidthKbps() > linkUpBw)
                        linkUpBw = capability.getLinkUpstreamBandwidthKbps();

                    // Only INTERNET is checked here, not VALIDATED, so one unvalidated network is
                    // enough to set this flag.
                    connected |= capability.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                }
            }


            data.put("download", "" + linkDownBw);
            data.put("upload", "" + linkUpBw);

            // wifi signal strength
            WifiManager wifiManager =  (WifiManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(wifiManager != null && wifiManager.getConnectionInfo() != null) {
                data.put("rssi", "" + wifiManager.getConnectionInfo().getRssi());
            }

            // Reaching this point means the active network did not pass the validated test, so the
            // type is reported as OTHER.
            if (connected) {
                // some network offers internet capability, but the active one is not validated
                return new CommResult(CommResult.ConnectionStatusEnum.CONNECTED_NO_INTERNET, CommResult.ConnectionTypeEnum.OTHER, data).toJson();
            }
        }catch (Exception e){
            e.printStackTrace();
            // getLocalizedMessage may be null; the map still stores it under "message".
            data.put("message", e.getLocalizedMessage());
            return new CommResult(CommResult.ConnectionStatusEnum.UNKNOWN, CommResult.ConnectionTypeEnum.NONE, data).toJson();
        }

        // Reached when no scanned network had internet capability, with the bandwidth and per-type
        // entries still included.
        return new CommResult(CommResult.ConnectionStatusEnum.NO_INTERNET, CommResult.ConnectionTypeEnum.NONE, data).toJson();
    }

}
