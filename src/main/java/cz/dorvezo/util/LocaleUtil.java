package cz.dorvezo.util;

import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.core.os.ConfigurationCompat;

import cz.dorvezo.ali.AndroidUtil;

import java.util.Locale;

/**
 * Keeps the application's locale in line with the system's.
 */
public class LocaleUtil {

    /**
     * Returns the system's preferred locale.
     */
    @NonNull
    public static Locale get() {
        // Read from the system configuration, not the application's, so apply() with another
        // locale does not change what this returns.
        return ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
    }

    /**
     * Makes the locale the default one and the one the application's resources use.
     */
    @SuppressWarnings("deprecation")
    public static void apply(@NonNull Locale locale) {
        // setDefault without a category sets all categories, so the display and format locales
        // below follow it.
        Locale.setDefault(locale);
        Resources resources = AndroidUtil.getApplicationContext().getResources();
        // A copy is changed so that the live configuration is not altered before
        // updateConfiguration.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Locale for text shown to the user, such as names.
     */
    @NonNull
    public static Locale getDefaultDisplayLocale() {
        return Locale.getDefault(Locale.Category.DISPLAY);
    }

    /**
     * Locale for numbers, dates and other formatted values.
     */
    @NonNull
    public static Locale getDefaultFormatLocale() {
        return Locale.getDefault(Locale.Category.FORMAT);
    }
}
