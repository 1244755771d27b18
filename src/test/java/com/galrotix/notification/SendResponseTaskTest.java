/*
 * Checks how SendResponseTask posts a form body to a URL and keeps failed posts as files under
 * files/requests, then resends them when a connectivity broadcast reports the network back.
 * cached() lists that folder, and freePort() picks a port with nothing listening. A Server later
 * bound to that chosen port plays the endpoint that was down.
 */
package com.galrotix.notification;

import static com.galrotix.HostSupport.await;
import static com.galrotix.HostSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.galrotix.HostSupport.Server;
import com.galrotix.cache.CacheManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SendResponseTaskTest {
    private Context context;
    private File requests;

    @Before
    public void launchActivity() {
        context = launch();
        requests = new File(context.getFilesDir(), "requests");
    }

    /**
     * Opens a Server only to learn a port, then closes it, so a request to that port fails until a
     * new Server binds it.
     */
    private static int freePort() throws Exception {
        try (Server probe = new Server()) {
            return probe.port();
        }
    }

    private String[] cached() {
        String[] names = requests.list();
        // list() gives null while the folder does not exist yet, which counts as zero cached
        // requests.
        return names == null ? new String[0] : names;
    }

    private void connectivityReturns() {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
    }

    @Test
    public void failedResponseWaitsAndIsResentWhenTheNetworkReturns() throws Exception {
        int port = freePort();
        String url = "http://127.0.0.1:" + port + "/response";
        assertEquals("", SendResponseTask.execute(url, "rt=7&t=2&a=1", context, false));
        assertEquals(1, cached().length);
        // A failed call with the last argument true returns empty as before but adds no second
        // file.
        assertEquals("", SendResponseTask.execute(url, "rt=8&t=2&a=1", context, true));
        assertEquals(1, cached().length);

        try (Server server = new Server(port)) {
            connectivityReturns();
            // Only the rt=7 body arrives: the rt=8 call was never cached, so nothing resends it.
            await(() -> cached().length == 0);
            assertEquals(Collections.singletonList("rt=7&t=2&a=1"), server.bodies);
        }
    }

    @Test
    public void postsTheFormBody() throws Exception {
        try (Server server = new Server()) {
            assertFalse(SendResponseTask.execute(server.url(), "rt=7&t=2&a=1", context, false).isEmpty());
            assertEquals(Arrays.asList("rt=7&t=2&a=1"), server.bodies);
            // A successful post returns a non-empty result and leaves nothing cached.
            assertEquals(0, cached().length);
        }
    }

    @Test
    public void requestsCachedInAQuickLoopAreAllKept() {
        CacheManager<SendResponseTaskParams> cache = new CacheManager<SendResponseTaskParams>();
        cache.init("requests", context);
        for (int i = 0; i < 20; i++) {
            cache.cacheRequest(new SendResponseTaskParams("http://127.0.0.1/response", "rt=" + i + "&t=2&a=1"));
        }
        // Twenty back-to-back requests give twenty files, so no cached request overwrites another.
        assertEquals(20, cached().length);
    }

    @Test
    public void resendThatStillFailsStaysCached() throws Exception {
        int live = freePort();
        SendResponseTask.execute("http://127.0.0.1:" + freePort() + "/response", "rt=1&t=1&a=1", context, false);
        SendResponseTask.execute("http://127.0.0.1:" + live + "/response", "rt=2&t=1&a=1", context, false);
        // Both calls fail: the first port is closed, and nothing listens on live yet.
        assertEquals(2, cached().length);

        try (Server server = new Server(live)) {
            connectivityReturns();
            // Only the live endpoint accepts the resend; rt=1 fails again and stays as the one
            // remaining file.
            await(() -> cached().length == 1);
            assertEquals(Arrays.asList("rt=2&t=1&a=1"), server.bodies);
        }
    }
}
