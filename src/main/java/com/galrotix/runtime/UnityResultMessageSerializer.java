/*
 * Writes a UnityResultMessage as a JSON object with "section", "method", "data" and "error". Each
 * field is serialized through the context, so the adapters registered in toJson decide its form,
 * and a null field appears as JSON null.
 */
package com.galrotix.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class UnityResultMessageSerializer implements JsonSerializer<UnityResultMessage>{
    @Override
    public JsonElement serialize(UnityResultMessage src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        object.add("section", context.serialize(src.section));
        object.add("method", context.serialize(src.method));
        object.add("data", context.serialize(src.data));
        object.add("error", context.serialize(src.error));
        return object;
    }
}
