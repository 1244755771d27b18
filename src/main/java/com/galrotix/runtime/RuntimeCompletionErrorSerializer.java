/*
 * Writes a RuntimeCompletionError as a JSON object with "type", "message" and "statusCode",
 * keeping the field names as they are.
 */
package com.galrotix.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class RuntimeCompletionErrorSerializer implements JsonSerializer<RuntimeCompletionError>{
    @Override
    public JsonElement serialize(RuntimeCompletionError src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        object.add("type", context.serialize(src.type));
        // A null message becomes JSON null, because the context returns JsonNull for null.
        object.add("message", context.serialize(src.message));
        object.add("statusCode", context.serialize(src.statusCode));
        return object;
    }
}
