/*
 * Describes the device's network connection as a status, a connection type and a sorted map of
 * string data, and turns it into JSON. The int constructor maps an Android connectivity type onto
 * the class's own type enum, while the other constructor takes that enum directly. toJson hands
 * the object to CommResultSerializer, which writes each enum as its numeric value.
 */
package com.galrotix.runtime;

import android.net.ConnectivityManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.SortedMap;

public class CommResult {

    /**
     * Each constant carries the number written to the "status" field of the JSON, so renumbering a
     * constant changes the output.
     */
    public enum ConnectionStatusEnum {
        FULLY_CONNECTED(0),
        CONNECTED_NO_INTERNET(1),
        NO_INTERNET(2),
        UNKNOWN(3);

        private final int value;
        ConnectionStatusEnum(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * These numbers become the "type" field in JSON. NONE is never chosen by the int constructor
     * and only arrives through the enum constructor.
     */
    public enum ConnectionTypeEnum {
        WIFI(0),
        MOBILE(1),
        ETHERNET(2),
        BLUETOOTH(3),
        OTHER(4),
        NONE(5);

        private final int value;
        ConnectionTypeEnum(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    public ConnectionStatusEnum connectionStatus;
    public ConnectionTypeEnum connectionType;
    public SortedMap<String, String> data;

    /**
     * connectionType is a ConnectivityManager TYPE_ constant. WiMAX counts as WIFI and dial-up
     * mobile as MOBILE, while any other value, such as a VPN type or -1, falls to OTHER.
     */
    public CommResult(ConnectionStatusEnum connectionStatus, int connectionType, SortedMap<String, String> data) {
        this.connectionStatus = connectionStatus;
        this.data = data;
        switch (connectionType) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
                this.connectionType = ConnectionTypeEnum.WIFI;
                break;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
                this.connectionType = ConnectionTypeEnum.MOBILE;
                break;
            case ConnectivityManager.TYPE_ETHERNET:
                this.connectionType = ConnectionTypeEnum.ETHERNET;
                break;
            case ConnectivityManager.TYPE_BLUETOOTH:
                this.connectionType = ConnectionTypeEnum.BLUETOOTH;
                break;
            default:
                this.connectionType = ConnectionTypeEnum.OTHER;
                break;
        }
    }

    public CommResult(ConnectionStatusEnum connectionStatus, ConnectionTypeEnum connectionType, SortedMap<String, String> data) {
        this.connectionStatus = connectionStatus;
        this.connectionType = connectionType;
        this.data = data;
    }

    /**
     * A new Gson with these serializers is built on every call, and the result is logged at info
     * level before it is returned.
     */
    public String toJson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(CommResult.class, new CommResultSerializer());
        gsonBuilder.registerTypeAdapter(RuntimeCompletionError.class, new RuntimeCompletionErrorSerializer());
        Gson gson = gsonBuilder.create();
        gson.serializeNulls();
        String json = gson.toJson(this);
        Log.i("CommResult=",json);
        return json;
    }
}
