/*
 * Writes a DataResult as a flat JSON object whose properties are the map's keys in sorted order.
 */
package com.galrotix.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;

public class DataResultSerializer<T> implements JsonSerializer<DataResult<T>>{
    @Override
    public JsonElement serialize(DataResult<T> src, Type typeOfSrc, JsonSerializationContext context) {
        // A null map yields null, which the enclosing object records as JSON null.
        if (src.data == null)
            return null;
        JsonObject object = new JsonObject();
        for (Map.Entry<String, T> entry : src.data.entrySet()) {
            String sKey = entry.getKey();
            T sValue = entry.getValue();
            // Values pass through the context, so adapters registered on the Gson instance are
            // used.
            JsonElement element = context.serialize(sValue);
            object.add(sKey, element);
        }
        return object;
    }
}
