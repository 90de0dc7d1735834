// Stand-in for the softphone SDK's peer address resolver: canonical and readable forms of a number or SIP address.
package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A dialled number or SIP address taken apart. A phone number loses its formatting and a leading
 * "00" becomes "+", so "00420 601-234 567" and "+420601234567" resolve to the same canonical form.
 */
public class ResolvedPeerAddress implements AutoCloseable {

    /** International calling codes and the IOC code of their country. */
    private static final String CALLING_CODES = "1:USA,7:RUS,20:EGY,27:RSA,30:GRE,31:NED,32:BEL,33:FRA,"
            + "34:ESP,36:HUN,39:ITA,40:ROU,41:SUI,43:AUT,44:GBR,45:DEN,46:SWE,47:NOR,48:POL,49:GER,"
            + "51:PER,52:MEX,54:ARG,55:BRA,56:CHI,57:COL,60:MAS,61:AUS,62:INA,63:PHI,64:NZL,65:SGP,"
            + "66:THA,81:JPN,82:KOR,84:VIE,86:CHN,90:TUR,91:IND,92:PAK,212:MAR,234:NGR,351:POR,"
            + "352:LUX,353:IRL,354:ISL,358:FIN,359:BUL,370:LTU,371:LAT,372:EST,380:UKR,385:CRO,"
            + "386:SLO,420:CZE,421:SVK,852:HKG,886:TPE,966:KSA,971:UAE,972:ISR";
    private static Map<String, String> sCountries;

    @NonNull private final String mUser;
    @Nullable private final String mDomain;
    private final boolean mPhoneNumber;

    public ResolvedPeerAddress(@Nullable String address) {
        String rest = address == null ? "" : address.trim();
        int colon = rest.indexOf(':');
        // A scheme ("sip:", "sips:", "tel:") is dropped, and so are URI parameters.
        if (colon > 0 && rest.substring(0, colon).matches("(?i)sips?|tel")) {
            rest = rest.substring(colon + 1);
        }
        int semicolon = rest.indexOf(';');
        if (semicolon >= 0) rest = rest.substring(0, semicolon);
        int at = rest.lastIndexOf('@');
        String user = at >= 0 ? rest.substring(0, at) : rest;
        mDomain = at >= 0 ? rest.substring(at + 1).toLowerCase(Locale.ROOT) : null;
        mPhoneNumber = user.matches("\\+?[0-9 ()./-]*[0-9][0-9 ()./-]*");
        if (mPhoneNumber) {
            user = user.replaceAll("[^0-9+]", "");
            if (user.startsWith("00")) user = "+" + user.substring(2);
        }
        mUser = user;
    }

    /** Canonical form: the bare number, or user@domain for a SIP address. */
    @NonNull
    public String get() {
        return mDomain == null ? mUser : mUser + "@" + mDomain;
    }

    /** What a person reads: the number or user part without scheme, domain or parameters. */
    @NonNull
    public String getHumanReadable() {
        return mUser;
    }

    /**
     * IOC code (e.g. "CZE") of the country an international number belongs to, by the longest
     * matching calling code; null for other addresses or unknown codes.
     */
    @Nullable
    public String getCountryOlympicCode() {
        if (!mPhoneNumber || !mUser.startsWith("+")) return null;
        Map<String, String> countries = countries();
        for (int len = Math.min(3, mUser.length() - 1); len > 0; len--) {
            String country = countries.get(mUser.substring(1, 1 + len));
            if (country != null) return country;
        }
        return null;
    }

    private static synchronized Map<String, String> countries() {
        if (sCountries == null) {
            sCountries = new HashMap<>();
            for (String pair : CALLING_CODES.split(",")) {
                int colon = pair.indexOf(':');
                sCountries.put(pair.substring(0, colon), pair.substring(colon + 1));
            }
        }
        return sCountries;
    }

    /** Nothing to free: the address holds no native resources here. */
    @Override
    public void close() {
    }
}
