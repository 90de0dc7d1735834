/*
 * Builds an in-memory contact from a Json.Dict record in the contact store, or as a "fake" contact
 * that has only a name and one uri. The record constructor wraps text for bidirectional display
 * and joins address parts into one string. It resolves avatar files against the ContactId's source
 * and sorts contactEntries into phone, email and URL lists. The static from methods rebuild a
 * contact from Intent or Bundle extras. The create methods resolve a uri through StreamParty and
 * the default account. isFake and hashCode rely on the contact id and the first phone entry.
 */
package cz.dorvezo.contact;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.BidiFormatter;
import androidx.core.text.TextDirectionHeuristicsCompat;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.Types;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class Contact {
    /**
     * Bundle key for a parcelable ContactId; when present, from(Bundle) loads the full record
     * instead of using the name and uri keys.
     */
    public static final String INTENT_EXTRA_CONTACT = "contact";
    /**
     * Bundle key for the uri of a contact that has no ContactId.
     */
    public static final String INTENT_EXTRA_URI = "uri";
    public static final String INTENT_EXTRA_DISPLAY_NAME = "displayName";
    public static final String SORT_KEY = "sortKey";
    public static final String SECTION_NAME = "sectionName";
    private static final Log LOG =new Log(Contact.class);

    @Nullable private String mRingtone;
    /**
     * Null marks a fake contact, see isFake.
     */
    @Nullable private ContactId mContactId;

    @NonNull private String mDisplayName;
    /**
     * Taken raw from "sortKey", with no bidi wrapping, and "" when absent or for name-only
     * contacts.
     */
    @NonNull private String mFirstSortChar;
    @NonNull private String mFirstName;
    @NonNull private String mMiddleName;
    @NonNull private String mLastName;
    @NonNull private String mNickName;
    @Nullable private String mCompany;
    @Nullable private String mJobTitle;
    @Nullable private String mDepartment;

    @Nullable private String mBirthday;
    @Nullable private String mAddress;
    @Nullable private String mNotes;

    /**
     * Set only when the contact id is valid and the record has a non-empty "avatar".
     */
    @Nullable private File mPhotoPath;
    @Nullable private File mLargePhotoPath;

    public @Nullable String getRingtone() {
        return mRingtone;
    }

    public @Nullable ContactId getContactId() {
        return mContactId;
    }

    public @NonNull String getFirstSortChar() {
        return mFirstSortChar;
    }

    public @NonNull String getDisplayName() {
        return mDisplayName;
    }

    public @NonNull String getFirstName() {
        return mFirstName;
    }

    public @NonNull String getMiddleName() { return mMiddleName; }

    public @NonNull String getLastName() {
        return mLastName;
    }

    public @NonNull String getNickName() {
        return mNickName;
    }

    public @Nullable String getCompany() { return mCompany; }

    public @Nullable String getJobTitle() {
        return mJobTitle;
    }

    public @Nullable String getDepartment() {
        return mDepartment;
    }

    public @Nullable File getPhotoPath() {
        return mPhotoPath;
    }

    public @Nullable File getLargePhotoPath() {
        return mLargePhotoPath;
    }

    public @Nullable String getBirthday() {
        return mBirthday;
    }

    public @Nullable String getAddress() {
        return mAddress;
    }

    public @Nullable String getNotes() {
        return mNotes;
    }

    /**
     * Filled by parseEntries; the name-only constructor puts its single entry here as well.
     */
    private final ArrayList<Entry> mPhones = new ArrayList<>();
    private final ArrayList<Entry> mSipAddresses = new ArrayList<>();
    private final ArrayList<Entry> mEmails = new ArrayList<>();
    private final ArrayList<Entry> mUrls = new ArrayList<>();

    public Contact(@NonNull final Json.Dict contact) {
        // Name fields default to "" when missing, while most other text fields stay as
        // Types.asString returns them without a default.
        mDisplayName = getLocaleText(Types.asString(contact.get("displayName"), ""));
        mFirstName = getLocaleText(Types.asString(contact.get("fname"), ""));
        mMiddleName = getLocaleText(Types.asString(contact.get("mname"), ""));
        mLastName = getLocaleText(Types.asString(contact.get("lname"), ""));
        mNickName = getLocaleText(Types.asString(contact.get("nick")));
        mCompany = getLocaleText(Types.asString(contact.get("company")));
        mJobTitle = getLocaleText(Types.asString(contact.get("jobTitle")));
        mDepartment = getLocaleText(Types.asString(contact.get("departmentName")));
        mFirstSortChar = Types.asString(contact.get("sortKey"), "");
        mBirthday = getLocaleText(Types.asString(contact.get("birthday")));
        // Address parts are joined first and the combined string is wrapped once.
        mAddress = getLocaleText(getAddress(contact));
        mNotes = getLocaleText(Types.asString(contact.get("notes")));
        mRingtone = Types.asString(contact.get("X-Android-Ringtone"));
        // A record whose id cannot be parsed is logged and still built, but without avatar paths
        // and with isFake true.
        mContactId = ContactId.from(contact);
        if (mContactId == null) {
            LOG.fail("Trying to create a Contact with invalid contact id?");
        } else {
            String avatar = Types.asString(contact.get("avatar"));
            if (!TextUtils.isEmpty(avatar)) {
                // Avatar file names are resolved relative to the contact's source.
                mPhotoPath = Instance.Contacts.getAvatarPath(mContactId.source, avatar);
            }
            String largeAvatar = Types.asString(contact.get("largeAvatar"));
            if (!TextUtils.isEmpty(largeAvatar)) {
                mLargePhotoPath = Instance.Contacts.getAvatarPath(mContactId.source, largeAvatar);
            } else {
                // The large photo falls back to the small one, which may itself be null.
                mLargePhotoPath = mPhotoPath;
            }
        }
        parseEntries(contact);
    }

    /**
     * A single phone entry is made from the uri, or from the name when the uri is null; "Alice"
     * with no uri gives one entry whose uri is "Alice". The contact id stays null, so isFake is
     * true.
     */
    private Contact(@NonNull final String name, @Nullable final String uri) {
        mDisplayName = name;
        mFirstSortChar = "";
        String entry = getLocaleText(uri != null ? uri : name);
        mPhones.add(new Entry(null, entry));
    }

    private Contact(@NonNull final String name) {
        this(name, null);
    }

    public ArrayList<Entry> getPhones() {
        return mPhones;
    }
    public ArrayList<Entry> getSipAddresses() {
        return mSipAddresses;
    }
    public ArrayList<Entry> getEmails() {
        return mEmails;
    }
    public ArrayList<Entry> getUrls() {
        return mUrls;
    }

    /**
     * Wraps the text for the default display locale using ANYRTL_LTR, so any right-to-left
     * character marks the text as RTL. The result may carry added direction marks and can
     * therefore differ from the raw input.
     */
    private String getLocaleText(String text) {
        final BidiFormatter bidiFormatter = BidiFormatter.getInstance(LocaleUtil.getDefaultDisplayLocale());
        return bidiFormatter.unicodeWrap(text , TextDirectionHeuristicsCompat.ANYRTL_LTR);
    }

    /**
     * Joins the present parts of street, city, state and country in that order, with newlines
     * between them and none at the end. For example, street "Main 1" and country "CZ" give nonNull
     * 2 and the result "Main 1\nCZ". Empty strings count as present, and the method returns null
     * only when all four are missing.
     */
    @Nullable private String getAddress(@NonNull Json.Dict contact) {
        String[] addresses = {
                Types.asString(contact.get("street")),
                Types.asString(contact.get("city")),
                Types.asString(contact.get("state")),
                Types.asString(contact.get("country")),
        };
        int nonNull = 0;
        for (String s : addresses) {
            nonNull += (s != null ? 1 : 0);
        }
        if (nonNull == 0) {
            return null;
        }
        StringBuilder str = new StringBuilder();
        for (String s : addresses) {
            if (s != null) {
                str.append(s);
                nonNull--;
                if (nonNull > 0) {
                    str.append("\n");
                }
            }
        }
        return str.toString();
    }

    public Entry getPhoneEntryForId(final String entryId) {
        for (Entry entry : this.mPhones) {
            // Returns the first entry whose id matches; TextUtils.equals treats two nulls as
            // equal.
            if (TextUtils.equals(entry.entryId, entryId)) return entry;
        }
        return null;
    }

    /**
     * Items that are not dictionaries, or that lack a uri or type, are skipped. Types are matched
     * case-insensitively, and unrecognised types are dropped.
     */
    private void parseEntries(@NonNull final Json.Dict contact) {
        final Json.Array contactEntries = Types.asArray(contact.get("contactEntries"));
        if (contactEntries == null) {
            return;
        }
        Iterator<Json> iterator = contactEntries.iterator();
        while (iterator.hasNext()) {
            final Json.Dict entry = iterator.next().asDict();
            if (entry == null) {
                continue;
            }

            // read entry type
            final String entryId = Types.asString(entry.get("entryId"));
            // The stored uri is the wrapped form, so comparisons against raw uris may need to
            // account for direction marks.
            final String uri = getLocaleText(Types.asString(entry.get("uri")));

            String type = Types.asString(entry.get("type"));

            if (uri == null || type == null) continue;

            // curi defaults to the raw uri before wrapping.
            final String curi = getLocaleText(Types.asString(entry.get("curi"), uri));
            String label = getLocaleText(Types.asString(entry.get("label")));

            final Entry e = new Entry(entryId, uri, curi, label);
            // Both "tel" and "sip" entries go into mPhones; mSipAddresses is not filled here.
            if (type.equalsIgnoreCase("tel") || type.equalsIgnoreCase("sip")) {
                mPhones.add(e);
            } else if (type.equalsIgnoreCase("email")) {
                mEmails.add(e);
            } else if (type.equalsIgnoreCase("url")) {
                mUrls.add(e);
            }
        }
    }

    @Nullable public static Contact from(@NonNull final Intent intent) {
        return from(intent.getExtras());
    }

    @Nullable public static Contact from(@Nullable final Bundle extras) {
        if (extras == null) {
            LOG.error("Bundle is null");
            return null;
        }
        // With a ContactId present the full record is loaded; without one, a display name is
        // required and a name-only contact is built.
        final ContactId contactId = extras.getParcelable(Contact.INTENT_EXTRA_CONTACT);
        if (contactId == null) {
            final String displayName = extras.getString(Contact.INTENT_EXTRA_DISPLAY_NAME);
            if (displayName == null) {
                LOG.error("Missing display name");
                return null;
            }
            // The uri extra may be absent, in which case the display name also serves as the phone
            // entry.
            return new Contact(displayName, extras.getString(Contact.INTENT_EXTRA_URI));
        }
        Json.Dict contact = Instance.Contacts.get(contactId);
        if (contact == null) {
            LOG.error("Contact [%s] not found", contactId);
            return null;
        }
        return new Contact(contact);
    }

    public static Contact create(@Nullable final String uri) {
        // StreamParty resolves the contact id, display name and generic uri from the given uri
        final StreamParty srcStreamParty = new StreamParty(uri);
        // The uri is matched against the default account before its contact id, display name and
        // generic uri are read.
        srcStreamParty.match(Instance.Registration.getDefaultAccountId());
        return create(srcStreamParty.contactId, srcStreamParty.displayName, srcStreamParty.genericUri);
    }

    /**
     * No id gives a name-only contact. An id whose record is missing gives a name-only contact
     * built from displayName alone, without the uri. A found record gives a full contact.
     */
    public static Contact create(@Nullable final ContactId contactId, @NonNull final String displayName, @Nullable final String uri) {
        if (contactId == null) {
            return uri == null ? new Contact(displayName) : new Contact(displayName, uri);
        }

        Json.Dict contact = Instance.Contacts.get(contactId);
        if (contact == null) {
            return new Contact(displayName);
        }
        return new Contact(contact);
    }

    /**
     * Also true for records whose id could not be parsed in the constructor.
     */
    public boolean isFake() {
        return mContactId == null;
    }

    @Nullable
    public Entry getFirstPhone() {
        return mPhones.isEmpty() ? null : mPhones.get(0);
    }

    @Override
    public int hashCode() {
        final Entry firstNumber = getFirstPhone();
        // Hashes the wrapped uri of the first phone entry, or the display name when there is none;
        // two contacts sharing a first number hash the same.
        return (firstNumber == null ? getDisplayName() : firstNumber.uri).hashCode();
    }

    /**
     * Plain mutable holder for one contact entry. uri is the entry's address, cUri an alternative
     * form that defaults to uri, and label is optional.
     */
    public static class Entry {
        @NonNull public String entryId;
        @NonNull public String uri;
        @NonNull public String cUri;
        @Nullable public String label;

        public Entry(@NonNull final Entry entry) {
            this(entry.entryId, entry.uri, entry.cUri, entry.label);
        }

        /**
         * Uses uri as cUri and leaves label null.
         */
        public Entry(@NonNull final String entryId, @NonNull final String uri) {
            this(entryId, uri, uri, null);
        }

        public Entry(@NonNull final String entryId, @NonNull final String uri, @Nullable final String label) {
            this(entryId, uri, uri, label);
        }

        public Entry(@NonNull final String entryId, @NonNull final String uri,
                     @NonNull final String curi, @Nullable final String label) {
            this.entryId = entryId;
            this.uri = uri;
            this.cUri = curi;
            this.label = label;
        }
    }
}
