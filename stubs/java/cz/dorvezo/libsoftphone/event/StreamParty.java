// Stand-in for the softphone SDK's stream party: a participant of a conversation, matched against the contacts in memory.
package cz.dorvezo.libsoftphone.event;

import android.telephony.PhoneNumberUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactIterator;
import cz.dorvezo.libsoftphone.contacts.ContactQuery;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;

import java.util.HashMap;
import java.util.Map;

/**
 * A participant of a conversation: the address used to reach it and, once {@link #match} found
 * it, the contact it belongs to.
 */
public class StreamParty {
    /** The matched contact, or null. */
    @Nullable public ContactId contactId;
    /** The matched contact's name; empty when no contact matched. */
    @NonNull public String displayName = "";
    /** The address in canonical form (see {@link ResolvedPeerAddress#get()}). */
    @Nullable public String genericUri;

    @Nullable private String mTransportUri;
    /** Label of the matched contact entry, e.g. "mobile". */
    @Nullable String mContactLabel;
    private final Map<String, String> mAttributes = new HashMap<>();

    public StreamParty() {
    }

    public StreamParty(@Nullable String uri) {
        setCurrentTransportUri(uri);
    }

    /** The address the party is reached at. */
    @Nullable
    public String getCurrentTransportUri() {
        return mTransportUri;
    }

    public void setCurrentTransportUri(@Nullable String uri) {
        mTransportUri = uri;
        genericUri = uri == null ? null : new ResolvedPeerAddress(uri).get();
    }

    /** A party attribute, e.g. "isMe" or "role" in a group chat; null when unset. */
    @Nullable
    public String getAttribute(@NonNull String name) {
        return mAttributes.get(name);
    }

    public void setAttribute(@NonNull String name, @Nullable String value) {
        if (value == null) mAttributes.remove(name); else mAttributes.put(name, value);
    }

    /**
     * Looks the transport address up among the contacts of every enabled source and takes the
     * first contact with an entry for it (numbers are compared the way the phone compares them,
     * so formatting and a missing country code do not matter). Without a match, contactId is
     * null and displayName empty. The address book is shared by all accounts here, so the
     * account does not narrow the search.
     *
     * @param accountId account the party is reached through, or null for the default
     */
    public void match(@Nullable String accountId) {
        contactId = null;
        displayName = "";
        mContactLabel = null;
        if (mTransportUri == null || mTransportUri.trim().isEmpty()) return;
        ResolvedPeerAddress wanted = new ResolvedPeerAddress(mTransportUri);
        for (ContactSource source : Instance.Contacts.getSources()) {
            ContactQuery query = new ContactQuery();
            query.onlyWithPhoneNumbers = true;
            ContactIterator contacts = Instance.Contacts.iterateAlphabetically(source, query, 0,
                    Instance.Contacts.getCount(source, query));
            while (contacts.hasNext()) {
                if (matchContact(contacts.next(), wanted)) return;
            }
        }
    }

    private boolean matchContact(@NonNull Json.Dict contact, @NonNull ResolvedPeerAddress wanted) {
        Json entries = contact.get("contactEntries");
        Json.Array array = entries == null ? null : entries.asArray();
        for (int i = 0; array != null && i < array.size(); i++) {
            Json.Dict entry = array.get(i).asDict();
            if (entry == null) continue;
            String uri = text(entry, "curi");
            if (uri == null) uri = text(entry, "uri");
            if (uri == null || !sameAddress(wanted, new ResolvedPeerAddress(uri))) continue;
            ContactId id = ContactId.from(contact);
            if (id == null) continue;
            contactId = id;
            String name = text(contact, "displayName");
            displayName = name == null ? "" : name;
            mContactLabel = text(entry, "label");
            return true;
        }
        return false;
    }

    private static boolean sameAddress(@NonNull ResolvedPeerAddress a, @NonNull ResolvedPeerAddress b) {
        if (a.get().equalsIgnoreCase(b.get())) return true;
        String userA = a.getHumanReadable();
        String userB = b.getHumanReadable();
        // A number reached over SIP ("601234567@pbx") is the same party as the plain number.
        return userA.matches("\\+?[0-9]+") && userB.matches("\\+?[0-9]+") && PhoneNumberUtils.compare(userA, userB);
    }

    @Nullable
    private static String text(@NonNull Json.Dict dict, @NonNull String key) {
        Json value = dict.get(key);
        return value == null ? null : value.asString();
    }
}
