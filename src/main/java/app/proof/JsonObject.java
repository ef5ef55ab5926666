/*
 * Insertion-ordered map used as a JSON object. Its accessors coerce values and fall back to null,
 * empty text, false or a default when a key is missing or holds the wrong type, and toString
 * serializes through ProofUtils.toJson.
 */
package app.proof;

import java.util.LinkedHashMap;
import java.util.Map;

/** A lightweight dependency free JSON structure. */
@SuppressWarnings("serial")
public final class JsonObject extends LinkedHashMap<String, Object> {
    /** insertion ordered map with json-shaped accessors */
    public JsonObject() {
        super();
    }

    public JsonObject(Map source) {
        super(source);
    }

    /** a nested JSON object */
    public JsonObject getObject(final String key) {
        return get(key) instanceof JsonObject ? (JsonObject) get(key) : null;
    }

    /** a nested JSON array */
    public JsonArray getArray(final String key) {
        return get(key) instanceof JsonArray ? (JsonArray) get(key) : null;
    }

    /** store a value unless it is absent or an empty string, for json */
    public void putIfPresent(final String key, Object value) {
        // Null values and empty strings are skipped, so the key stays unset rather than holding an
        // empty value.
        if (value != null && !(value instanceof String && ((String) value).isEmpty())) put(key, value);
    }

    /** boolean value, false when absent or not a boolean */
    public boolean getBoolean(final String key) {
        return get(key) instanceof Boolean && ((Boolean) get(key));
    }

    /** long value truncated to an integer */
    public int getInt(final String key) {
        // The cast keeps the low 32 bits, so 4294967301 becomes 5; missing or unparsable values
        // give 0.
        return (int) getLong(key, 0);
    }

    /** number value, parsing strings; the default otherwise */
    public long getLong(final String key, final long defaultValue) {
        // Numbers become longs, so 2.9 becomes 2; numeric strings such as "42" are parsed, and
        // anything else returns defaultValue.
        if (get(key) instanceof Number) return ((Number) get(key)).longValue();
        if (get(key) instanceof String) {
            try {
                return Long.parseLong((String) get(key));
            } catch(Exception ignored) {}
        }
        return defaultValue;
    }

    /** value as string, empty when absent */
    public String getString(final String key) {
        final String value = getStringOrNull(key);
        return value != null ? value : "";
    }

    /** value as a string */
    public String getStringOr(final String key, final String defaultValue) {
        final String value = getStringOrNull(key);
        return value != null ? value : defaultValue;
    }

    public String getStringOrNull(final String key) {
        final Object value = get(key);
        // The null sentinel counts as absent, and nested objects or arrays give null; other values
        // such as true or 7 become "true" or "7".
        if (value == null || value == ProofUtils.nullSentinel) return null;
        if (value instanceof String) return (String) value;
        if (value instanceof JsonObject || value instanceof JsonArray) return null;
        return String.valueOf(value);
    }

    /** store json-null for null value */
    public void putOrNull(final String key, final Object value) {
        // A null value still creates the key, holding the sentinel rather than a Java null, and
        // getStringOrNull reads it back as null.
        put(key, value == null ? ProofUtils.nullSentinel : value);
    }

    @Override
    public String toString() {
        return ProofUtils.toJson(this, false);
    }
}
