package cz.dorvezo.theme;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.injector.Injector;
import cz.dorvezo.util.Conversions;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Branding of the application: texts, colours, images and files that a theme may replace. The
 * shipped theme is the assets file {@value #VALUES_FILE} (objects "strings", "colors" and
 * "drawables" mapping a key to its value) plus the other assets; a subclass may lay a theme folder
 * over it (see {@link #getFolder()}). Keys are written "@name".
 */
public class Theme {
    private static final Log LOG = new Log(Theme.class);
    private static final String VALUES_FILE = "theme.json";
    private static final String STRINGS = "strings";
    private static final String COLORS = "colors";
    private static final String DRAWABLES = "drawables";

    private static Theme sInstance;

    /** Replaced whole by reload(), so readers on other threads see either the old or new values. */
    private volatile JSONObject mValues = new JSONObject();

    /**
     * @return the theme, created and loaded on first use; it reads the application's alternative
     * theme folder when the application has one
     */
    @NonNull
    public static synchronized Theme instance() {
        if (sInstance == null) {
            // The class is chosen once, on first use; a theme path that appears later does not
            // change the class of this instance.
            Theme theme = Application.instance().getThemePath() != null ? new CloudphoneTheme() : new Theme();
            Injector injector = Injector.instance();
            // Injection comes before reload(), so whatever the injector sets is in place when the
            // values are first read.
            if (injector != null)
                injector.inject(theme);
            theme.reload();
            // Stored only after reload(), so callers never get an instance without its values.
            sInstance = theme;
        }
        return sInstance;
    }

    /**
     * @return the text of the key, or null when the theme has none
     */
    @Nullable
    public static String getString(@NonNull String key) {
        return instance().value(STRINGS, key);
    }

    /**
     * @return the colour of the key, or null when the theme has none or it is not a colour
     */
    @Nullable
    @ColorInt
    public static Integer getColor(@NonNull String key) {
        return parseColor(key, instance().value(COLORS, key));
    }

    /**
     * @return the colour of the key, 0 (transparent) when the theme has none
     */
    @ColorInt
    public static int getColorInt(@NonNull String key) {
        Integer color = getColor(key);
        return color != null ? color : Color.TRANSPARENT;
    }

    /**
     * The value of a drawable is a colour ("#rrggbb") or the path of an image file in the theme.
     *
     * @return the drawable of the key, or null when the theme has none or it can't be read
     */
    @Nullable
    public static Drawable getDrawable(@NonNull String key) {
        Theme theme = instance();
        String value = theme.value(DRAWABLES, key);
        if (value == null)
            return null;
        // A leading "#" marks a colour, so an image path starting with "#" would be parsed as a
        // colour.
        if (value.startsWith("#")) {
            Integer color = parseColor(key, value);
            return color != null ? new ColorDrawable(color) : null;
        }
        // The path is relative to the theme: the theme folder is tried first, then the assets.
        InputStream stream = theme.open(new File(value));
        if (stream == null) {
            LOG.warning("Theme image %s of %s not found", value, key);
            return null;
        }
        try {
            // createFromStream gives null when the data cannot be decoded; the stream is closed in
            // every case.
            return Drawable.createFromStream(stream, value);
        } finally {
            close(stream);
        }
    }

    /**
     * Opens a file of the theme: the first of name.extension (in the order given) found in the
     * theme folder, then in the shipped assets.
     *
     * @param directory folder inside the theme, or null for its top
     * @return the open stream (the caller closes it), or null when the theme has no such file
     */
    @Nullable
    public InputStream open(@Nullable File directory, @NonNull String name, @NonNull String[] extensions) {
        // The first extension found wins; an empty array gives null.
        for (String extension : extensions) {
            InputStream stream = open(new File(directory, name + "." + extension));
            if (stream != null)
                return stream;
        }
        return null;
    }

    /**
     * Reads the theme values again, for example after a new theme was downloaded. Values of the
     * theme folder replace the shipped ones key by key.
     */
    public void reload() {
        // Invalid JSON in the assets file is logged and gives empty values instead of an
        // exception.
        JSONObject values = readValues(openAsset(VALUES_FILE));
        File folder = getFolder();
        if (folder != null) {
            try {
                // Only the strings, colors and drawables objects are merged; other top-level
                // entries of the override file are ignored.
                JSONObject overrides = readValues(new FileInputStream(new File(folder, VALUES_FILE)));
                for (String type : new String[]{STRINGS, COLORS, DRAWABLES})
                    merge(values, overrides, type);
            } catch (FileNotFoundException ignore) {
                // a theme folder may replace files only
            }
        }
        // The values are built in a local object and swapped in by one assignment, so readers
        // never see a half-merged theme.
        mValues = values;
    }

    /**
     * @return folder of a theme laid over the shipped one, or null when there is none
     */
    @Nullable
    protected File getFolder() {
        return null;
    }

    @Nullable
    private InputStream open(@NonNull File path) {
        File folder = getFolder();
        if (folder != null) {
            // A file in the theme folder hides the asset at the same relative path.
            File file = new File(folder, path.getPath());
            if (file.isFile()) {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    LOG.warning("Cannot open theme file %s: %s", file, e);
                }
            }
        }
        // Also reached when a folder file exists but cannot be opened, so the shipped asset is
        // used instead.
        return openAsset(path.getPath());
    }

    @Nullable
    private static InputStream openAsset(@NonNull String path) {
        try {
            return Application.instance().getAssets().open(path);
        } catch (IOException e) {
            return null;
        }
    }

    @Nullable
    private String value(@NonNull String type, @NonNull String key) {
        JSONObject values = mValues.optJSONObject(type);
        // The "@" is optional: "@title" and "title" find the same entry.
        String name = key.startsWith("@") ? key.substring(1) : key;
        // has() tells a missing key (null) from a present one; optString gives a non-string value
        // as text, e.g. 12 as "12".
        return values != null && values.has(name) ? values.optString(name) : null;
    }

    @NonNull
    private static JSONObject readValues(@Nullable InputStream stream) {
        String text = Conversions.toString(stream);
        if (text == null)
            return new JSONObject();
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            LOG.error("Invalid theme values: %s", e.toString());
            return new JSONObject();
        }
    }

    /**
     * Works key by key within one type: shipped {a:1, b:2} with override {b:3} becomes {a:1, b:3}.
     */
    private static void merge(@NonNull JSONObject into, @NonNull JSONObject from, @NonNull String type) {
        JSONObject source = from.optJSONObject(type);
        if (source == null)
            return;
        try {
            JSONObject target = into.optJSONObject(type);
            // Creates the type object when the shipped theme has none, so the override's keys
            // still apply.
            if (target == null) {
                target = new JSONObject();
                into.put(type, target);
            }
            for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                String key = keys.next();
                target.put(key, source.get(key));
            }
        } catch (JSONException e) {
            LOG.error("Cannot merge theme values: %s", e.toString());
        }
    }

    @Nullable
    private static Integer parseColor(@NonNull String key, @Nullable String value) {
        if (value == null)
            return null;
        try {
            // Accepts "#rrggbb", "#aarrggbb" and the colour names Color knows; anything else is
            // logged and gives null.
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            LOG.warning("Theme colour %s of %s is invalid", value, key);
            return null;
        }
    }

    /**
     * A failure to close is ignored because the data has already been read.
     */
    private static void close(@NonNull InputStream stream) {
        try {
            stream.close();
        } catch (IOException ignore) {
        }
    }
}
