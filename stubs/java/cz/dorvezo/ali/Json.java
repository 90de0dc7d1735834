// Stand-in for the softphone SDK's JSON value type, handed on to org.json.
package cz.dorvezo.ali;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.NoSuchElementException;

/**
 * A JSON value: an object ({@link Dict}), an array ({@link Array}), a string, a number, a boolean
 * or null. The as* accessors answer null (or the default) when the value is of another kind.
 */
public class Json {
    private static final Log LOG = new Log(Json.class);

    /** JSONObject, JSONArray, String, Number, Boolean or null. */
    final Object mValue;

    Json(@Nullable Object value) {
        mValue = value == JSONObject.NULL ? null : value;
    }

    /**
     * Parses JSON text. Never null: text that is not JSON gives a null value, whose
     * {@link #asDict()} and {@link #asArray()} are null.
     */
    @NonNull
    public static Json parse(@Nullable String text) {
        if (text == null)
            return new Json(null);
        try {
            JSONTokener tokener = new JSONTokener(text);
            Object value = tokener.nextValue();
            if (tokener.nextClean() != 0)
                throw new JSONException("Trailing characters after the JSON value");
            return wrap(value);
        } catch (JSONException e) {
            LOG.warning("Invalid JSON: %s", e.getMessage());
            return new Json(null);
        }
    }

    /** Wraps an org.json value; null (absent) stays null, JSON null becomes a null value. */
    static Json wrap(@Nullable Object value) {
        if (value == null)
            return null;
        if (value instanceof JSONObject)
            return new Dict((JSONObject) value);
        if (value instanceof JSONArray)
            return new Array((JSONArray) value);
        return new Json(value);
    }

    @Nullable
    public Dict asDict() {
        return this instanceof Dict ? (Dict) this : null;
    }

    @Nullable
    public Array asArray() {
        return this instanceof Array ? (Array) this : null;
    }

    /** The string, or the text of a number or boolean; null for null, objects and arrays. */
    @Nullable
    public String asString() {
        return mValue instanceof String || mValue instanceof Number || mValue instanceof Boolean
                ? mValue.toString() : null;
    }

    /** A boolean, or a string "true"/"false" in any case; otherwise the default. */
    public boolean asBool(boolean defaultValue) {
        if (mValue instanceof Boolean)
            return (Boolean) mValue;
        if ("true".equalsIgnoreCase(asString()))
            return true;
        if ("false".equalsIgnoreCase(asString()))
            return false;
        return defaultValue;
    }

    /** A number, or a string holding one; otherwise 0. */
    public double asDouble() {
        if (mValue instanceof Number)
            return ((Number) mValue).doubleValue();
        try {
            return mValue instanceof String ? Double.parseDouble(((String) mValue).trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A number (truncated), or a string holding one; otherwise 0. */
    public int asInt() {
        return mValue instanceof Number ? ((Number) mValue).intValue() : (int) asDouble();
    }

    /** The value as JSON text. */
    @Override
    public String toString() {
        return mValue instanceof String ? JSONObject.quote((String) mValue) : String.valueOf(mValue);
    }

    /** A JSON object. */
    public static class Dict extends Json {
        Dict(@NonNull JSONObject object) {
            super(object);
        }

        /** The member's value, or null when there is no such member. */
        @Nullable
        public Json get(@NonNull String key) {
            return wrap(((JSONObject) mValue).opt(key));
        }

        public boolean containsKey(@NonNull String key) {
            return ((JSONObject) mValue).has(key);
        }
    }

    /** A JSON array. */
    public static class Array extends Json implements Iterable<Json> {
        Array(@NonNull JSONArray array) {
            super(array);
        }

        /** The element at index, or null when the index is out of range. */
        @Nullable
        public Json get(int index) {
            return wrap(((JSONArray) mValue).opt(index));
        }

        public int size() {
            return ((JSONArray) mValue).length();
        }

        @NonNull
        @Override
        public Iterator iterator() {
            return new Iterator();
        }

        /** Walks the elements in order. */
        public class Iterator implements java.util.Iterator<Json> {
            private int mIndex;

            @Override
            public boolean hasNext() {
                return mIndex < size();
            }

            @Override
            public Json next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                return get(mIndex++);
            }
        }
    }
}
