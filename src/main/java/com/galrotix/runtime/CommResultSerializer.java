/*
 * Writes a CommResult as a JSON object with numeric "status" and "type" and a nested "data" object
 * holding one string property per map entry.
 */
package com.galrotix.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;

public class CommResultSerializer implements JsonSerializer<CommResult>{
    @Override
    public JsonElement serialize(CommResult src, Type typeOfSrc, JsonSerializationContext context) {
        // connectionStatus, connectionType and data are all dereferenced, so none of them may be
        // null here.
        JsonObject object = new JsonObject();
        object.addProperty("status", src.connectionStatus.getValue());
        object.addProperty("type", src.connectionType.getValue());
        JsonObject dataobject = new JsonObject();
        // Keys come out in the SortedMap's order. Each value goes through the context, so any
        // registered String adapter applies.
        for (Map.Entry<String, String> entry : src.data.entrySet()) {
            String sKey = entry.getKey();
            String sValue = entry.getValue();
            JsonElement element = context.serialize(sValue);
            dataobject.add(sKey, element);
        }
        // Place data object
        object.add("data", dataobject);
        return object;
    }
}
