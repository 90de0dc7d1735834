package cz.dorvezo.util;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;

import java.util.Locale;

/**
 * Null-tolerant conversions of settings and JSON values.
 */
public class Types {

    @Nullable
    public static Json.Array asArray(@Nullable Json json) {
        return json == null ? null : json.asArray();
    }

    /**
     * Returns a string, number or boolean value as text; null for anything else.
     */
    @Nullable
    public static String asString(@Nullable Json json) {
        return json == null ? null : json.asString();
    }

    @Nullable
    public static String asString(@Nullable Json json, @Nullable String defaultValue) {
        String value = asString(json);
        return value == null ? defaultValue : value;
    }

    /**
     * Like asString, but objects and arrays give their JSON text.
     */
    @Nullable
    public static String getString(@Nullable Json json) {
        if (json == null) {
            return null;
        }
        String value = json.asString();
        return value != null ? value : json.toString();
    }

    /**
     * Reads "1", "true" and "yes" as true and "0", "false" and "no" as false, in any case;
     * anything else, null included, gives null.
     */
    @Nullable
    public static Boolean toBool(@Nullable String value) {
        if (value == null) {
            return null;
        }
        // Trimmed and lower-cased independently of the device locale, so " YES " gives true.
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "1":
            case "true":
            case "yes":
                return Boolean.TRUE;
            case "0":
            case "false":
            case "no":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /**
     * Unrecognised text such as "maybe" gives the default, like null does.
     */
    public static boolean toBool(@Nullable String value, boolean defaultValue) {
        Boolean result = toBool(value);
        return result == null ? defaultValue : result;
    }

    public static boolean toBool(@Nullable Json json, boolean defaultValue) {
        return json == null ? defaultValue : toBool(json.asString(), defaultValue);
    }

    /**
     * Returns null for an empty string, the string otherwise.
     */
    @Nullable
    public static String toString(@Nullable String value) {
        // Both null and "" give null; " " is kept as it is.
        return TextUtils.isEmpty(value) ? null : value;
    }
}
