package com.galrotix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** What the tests share: the hosts' part (Android launching the activity, Unity receiving messages) and a response server. */
public final class HostSupport {
    private HostSupport() {}

    /** Launches the activity through create, start and resume, and forgets what was logged before. */
    public static GalrotixUnityPlayerActivity launch(Intent intent) {
        GalrotixUnityPlayerActivity.scenario = -1;
        GalrotixUnityPlayerActivity activity = Robolectric.buildActivity(GalrotixUnityPlayerActivity.class, intent).setup().get();
        sent();
        ShadowLog.clear();
        return activity;
    }

    public static GalrotixUnityPlayerActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /** Runs the main looper, then gives the messages the Unity stand-in received. */
    public static List<String> sent() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg.substring("UnityPluginBridge.Perform ".length()));
        }
        return messages;
    }

    /** The message that Util.sendDataMessage sends. */
    public static String data(String section, String method, String data) {
        return "{\"section\":\"" + section + "\",\"method\":\"" + method + "\",\"data\":{\"data\":\"" + data + "\"}}";
    }

    /** Everything logged under the tag, one line each. */
    public static String logged(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A connected network of the given type, named as Android names it. */
    public static NetworkInfo network(int type, String typeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }

    /** Adds a network with those link bandwidths and capabilities to the device. */
    public static Network addNetwork(ShadowConnectivityManager device, int id, NetworkInfo info, int down, int up, int... capabilities) {
        Network network = ShadowNetwork.newInstance(id);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        for (int capability : capabilities) {
            shadowOf(caps).addCapability(capability);
        }
        caps.setLinkDownstreamBandwidthKbps(down);
        caps.setLinkUpstreamBandwidthKbps(up);
        device.addNetwork(network, info);
        device.setNetworkCapabilities(network, caps);
        return network;
    }

    public static void noUnityActivity() {
        UnityPlayer.currentActivity = null;
    }

    /** A response server on 127.0.0.1 that keeps each request body and answers 200. */
    public static final class Server implements AutoCloseable {
        public final List<String> bodies = new CopyOnWriteArrayList<>();
        private final HttpServer server;

        public Server() throws IOException {
            this(0);
        }

        public Server(int port) throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", exchange -> {
                bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            server.start();
        }

        public int port() {
            return server.getAddress().getPort();
        }

        public String url() {
            return "http://127.0.0.1:" + port() + "/response";
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
