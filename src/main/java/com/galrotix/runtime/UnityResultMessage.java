/*
 * Wraps a section, a method name, a DataResult and an optional RuntimeCompletionError into one
 * JSON message. toJson registers a serializer for each part. UnityResultMessageSerializer builds
 * the outer object, and the context routes data, error and every String through their own
 * adapters.
 */
package com.galrotix.runtime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class UnityResultMessage<T> {

    public UnityResultMessage(String section, String method, DataResult data, RuntimeCompletionError error) {
        this.section = section;
        this.method = method;
        this.data = data;
        this.error = error;
    }

    /**
     * Leaves error null, which the JSON output shows as "error": null.
     */
    public UnityResultMessage(String section, String method, DataResult data) {
        this.section = section;
        this.method = method;
        this.data = data;
        this.error = null;
    }

    public String section;
    public String method;
    public DataResult<T> data;
    public RuntimeCompletionError error;

    public String toJson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Registered on String, so section, method and string map values all pass through
        // EscapeStringSerializer.
        gsonBuilder.registerTypeAdapter(String.class, new EscapeStringSerializer());
        gsonBuilder.registerTypeAdapter(UnityResultMessage.class, new UnityResultMessageSerializer());
        gsonBuilder.registerTypeAdapter(DataResult.class, new DataResultSerializer<T>());
        gsonBuilder.registerTypeAdapter(RuntimeCompletionError.class, new RuntimeCompletionErrorSerializer());
        Gson gson = gsonBuilder.create();
        gson.serializeNulls();
        return gson.toJson(this);
    }
}
