package cz.dorvezo.cloudsoftphone;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Xml;

/**
 * Configuration of the login screen, read from the initial-screen XML shipped with the application
 * (assets/initialScreen.xml), whose child elements hold the values.
 */
public class InitialScreen
{
    /**
     * Whether the device's integrity is checked before the application is provisioned (once it is,
     * the provisioned setting decides).
     */
    public final boolean detectJailbreak;

    public InitialScreen(@NonNull Xml xml)
    {
        detectJailbreak = toBoolean(xml.getChildValue("detectJailbreak"));
    }

    private static boolean toBoolean(String value)
    {
        // Only "1", or "true" in any letter case, counts as true. Null and any other text are
        // false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
