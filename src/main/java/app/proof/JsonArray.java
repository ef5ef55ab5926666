/*
 * ArrayList with typed accessors that return null instead of failing on a wrong element type,
 * serialized through ProofUtils.toJson.
 */
package app.proof;

import java.util.ArrayList;

/** A lightweight dependency free JSON structure. */
@SuppressWarnings("serial")
public final class JsonArray extends ArrayList {
    /** a nested JSON object */
    public JsonObject objectAt(int i) {
        // An index at or past the end yields null, but a negative index is not checked and get
        // throws.
        return i < size() && get(i) instanceof JsonObject ? (JsonObject) get(i) : null;
    }

    /** extract string from array element */
    public String stringAt(int i) {
        return i < size() && get(i) instanceof String ? (String) get(i) : null;
    }

    /** render as compact json */
    @Override
    public String toString() {
        return ProofUtils.toJson(this, false);
    }
}
