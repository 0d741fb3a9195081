/*
 * Parses provider responses with Gson and reads typed values from them, turning every parse
 * problem into an IOException with a short message. The getters return null instead of throwing
 * when a key is missing or holds the wrong kind of value.
 */
package app.guard;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;

final class JsonUtil {

    static JsonObject parseObject(String json) throws IOException {
        if (json == null || json.isBlank()) {
            throw new IOException("respuesta vac\u00eda");
        }
        try {
            // Valid JSON that is not an object, such as an array or a bare number, is rejected
            // like malformed input.
            JsonElement parsed = JsonParser.parseString(json);
            if (!parsed.isJsonObject()) {
                throw new IOException("respuesta malformada");
            }
            return parsed.getAsJsonObject();
        } catch (JsonParseException | IllegalStateException ex) {
            throw new IOException("respuesta malformada");
        }
    }

    static String getString(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // Any primitive is read as text, so a number 5 becomes "5"; objects, arrays and JSON null
        // give null.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    static Boolean getBoolean(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // Only real JSON booleans count; the string "true" or the number 1 gives null.
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean() ? element.getAsBoolean() : null;
    }

    static String truncate(String text) {
        if (text == null) {
            return "";
        }
        // Keeps text of up to 80 characters and otherwise cuts it to 80 plus an ellipsis; null
        // becomes empty.
        return text.length() <= 80 ? text : text.substring(0, 80) + "\u2026";
    }
}
