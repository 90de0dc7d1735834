// Stand-in for the softphone SDK's account settings: one account's values by key, kept in memory.
package cz.dorvezo.libsoftphone.account;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of one SIP account as provisioned: an id, a type and values by key (title, username, host, ...).
 */
public class AccountXml implements Cloneable {
    @Nullable private final String mId;
    @NonNull private final String mType;
    @NonNull private final Map<String, String> mValues;

    /**
     * @param id the account's id, or null for an account not saved yet
     */
    public AccountXml(@Nullable String id, @NonNull String type, @NonNull Map<String, String> values) {
        mId = id;
        mType = type;
        mValues = new LinkedHashMap<>(values);
    }

    @Nullable
    public String getId() {
        return mId;
    }

    /**
     * @return the account's protocol type, e.g. "sip"
     */
    @NonNull
    public String getType() {
        return mType;
    }

    /**
     * @return the value under the key, or null when the account has none
     */
    @Nullable
    public String getString(@NonNull String key) {
        return mValues.get(key);
    }

    /**
     * @return all values by key, read-only
     */
    @NonNull
    public Map<String, String> getValues() {
        return Collections.unmodifiableMap(mValues);
    }

    /**
     * @return the values as an element {@code <account><key>value</key>...</account>}; a copy, changing it leaves
     * the account as it is
     */
    @NonNull
    public Xml getXml() {
        return AndroidUtil.toXml("account", mValues);
    }

    /**
     * Releases the account; the values live in memory, so there is nothing to free.
     */
    public void close() {
    }

    @NonNull
    @Override
    public AccountXml clone() {
        return new AccountXml(mId, mType, mValues);
    }
}
