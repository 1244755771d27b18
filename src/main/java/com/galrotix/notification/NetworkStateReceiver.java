/*
 * Responds to connectivity broadcasts by deciding whether cached response requests should be
 * retried, and if so flushes them on a new thread. A retry is chosen when the active network is
 * connected or connecting, or when the broadcast has extras not flagged as having no connectivity.
 * The network info extras only feed the log. The flush waits a second, loads the "requests" cache
 * and posts each entry through SendResponseTask, deleting only entries whose send returned a
 * non-empty result. A process-wide flag lets only one flush run at a time.
 */
package com.galrotix.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.galrotix.cache.CacheManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class NetworkStateReceiver extends BroadcastReceiver {
    private static final String TAG = "GalrotixConnectivityReceiv";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(TAG, "Network connectivity change");
        try {
            boolean shouldLoadRequest = false;
            ConnectivityManager conn =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = conn.getActiveNetworkInfo();
            if (ni != null && ni.isAvailable() && ni.isConnected()) {
                shouldLoadRequest = true;
                Log.i(TAG, "Network " + ni.getTypeName() + " connected.");
            }

            // Connected-or-connecting also covers the connected case above, which adds only its
            // own log line.
            if (ni != null && ni.isAvailable() && ni.isConnectedOrConnecting()) {
                shouldLoadRequest = true;
                Log.i(TAG, "Network " + ni.getTypeName() + " connected or connecting.");
            }

            if (intent.getExtras() != null) {
                boolean noConnectivity = intent.getBooleanExtra(
                        ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                Log.d(TAG, "noConnectivity=" + noConnectivity);

                // Any broadcast not flagged as having no connectivity triggers a resend.
                if (intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE))
                {
                    Log.d(TAG, "There's no network connectivity");
                }else{
                    shouldLoadRequest = true;
                }

                // The network info carried by the broadcast, if any.
                final NetworkInfo n = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);

                if (n != null && n.getState() == NetworkInfo.State.CONNECTED) {
                    Log.i(TAG, "Network " + n.getTypeName() + " connected");
                }

                if (n != null) {
                    Log.i(TAG, "Network state " + n.getState());
                }

                // The other (non-primary) active network, if any.
                NetworkInfo otherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);

                intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
                intent.getBooleanExtra(
                        ConnectivityManager.EXTRA_IS_FAILOVER, false);

                Log.d(TAG, "onReceive(): mNetworkInfo=" + n + " mOtherNetworkInfo = "
                        + (otherNetworkInfo == null ? "[none]" :
                        otherNetworkInfo + " noConn=" + noConnectivity));

            }

            Log.i(TAG, "ShouldLoadRequest " + shouldLoadRequest);
            if (shouldLoadRequest) {
                // onReceive runs on the main thread, so the one-second wait and the sends happen
                // on a separate thread.
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            tryToSendCachedRequests(context);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                thread.start();
            }
        }catch(Exception e){
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Static, so it is shared by every receiver instance and concurrent broadcasts cannot start
     * overlapping flushes.
     */
    private static final AtomicBoolean isRunning = new AtomicBoolean(false);
    public void tryToSendCachedRequests(Context context){
        // A caller that loses the compareAndSet returns at once without sending anything; the
        // finally below resets the flag even after an error.
        if( isRunning.compareAndSet(false, true) ) {
            try {
                Thread.sleep(1000);
                CacheManager<SendResponseTaskParams> cache = new CacheManager<SendResponseTaskParams>();
                cache.init("requests", context);
                HashMap<String, SendResponseTaskParams> map = cache.getCachedRequests();
                Iterator<Map.Entry<String, SendResponseTaskParams>> it = map.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, SendResponseTaskParams> pair = it.next();
                    Log.d(TAG, "read request " + pair.getKey() + " = " + pair.getValue());
                    SendResponseTaskParams params = pair.getValue();
                    String res = SendResponseTask.execute(params.dataUrl, params.dataUrlParameters, context, true);
                    Log.d(TAG, "send response result = " + res);
                    // An empty result keeps the request in the cache for a later connectivity
                    // broadcast; an exception from any send ends the loop, leaving the remaining
                    // entries untried.
                    if (!res.isEmpty()) {
                        cache.deleteRequest(pair.getKey());
                    }

                    it.remove(); // avoids a ConcurrentModificationException
                }
            }catch (Exception e){
                Log.e(TAG, "saveRequest error: ", e);
            } finally {
                isRunning.set(false);
            }
        }
    }
}
