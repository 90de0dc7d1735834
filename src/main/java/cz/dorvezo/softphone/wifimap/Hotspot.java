/*
 * Holds one hotspot's name, SSID, BSSID, category, protection level and coordinates in final
 * fields set once by the constructor, which rejects null strings.
 */
package cz.dorvezo.softphone.wifimap;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Simple data class
 */
public class Hotspot {

    @NonNull
    public final String name;

    @NonNull
    public final String ssid;

    @NonNull
    public final String bssid;

    @Category
    public final int category;

    @Protection
    public final int protection;

    public final double latitude;

    public final double longitude;

    /**
     * Each null string throws a NullPointerException naming the argument. Category and protection
     * are not range-checked at run time, because the source-retained IntDef annotations only guide
     * lint.
     */
    public Hotspot(@NonNull String name, @NonNull String ssid, @NonNull String bssid, @Category int category, @Protection int protectionType, double latitude, double longitude) {
        if (name == null) throw new NullPointerException("name");
        if (ssid == null) throw new NullPointerException("ssid");
        if (bssid == null) throw new NullPointerException("bssid");
        this.name = name;
        this.ssid = ssid;
        this.bssid = bssid;
        this.category = category;
        this.protection = protectionType;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Protection levels for hotspots
     */
    @IntDef({PROTECTION_UNKNOWN, PROTECTION_OPEN, PROTECTION_WEP, PROTECTION_WPA})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Protection {
    }

    final static int PROTECTION_UNKNOWN = 0;
    final static int PROTECTION_OPEN = 1;
    final static int PROTECTION_WEP = 2;
    final static int PROTECTION_WPA = 3;


    /**
     * The category of hotspots
     */
    @IntDef({CATEGORY_OTHER, CATEGORY_RESTAURANT, CATEGORY_HOTEL, CATEGORY_STORE, CATEGORY_CAFE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Category {
    }

    final static int CATEGORY_OTHER = 0;
    final static int CATEGORY_RESTAURANT = 1;
    final static int CATEGORY_HOTEL = 2;
    final static int CATEGORY_STORE = 3;
    final static int CATEGORY_CAFE = 4;


}
