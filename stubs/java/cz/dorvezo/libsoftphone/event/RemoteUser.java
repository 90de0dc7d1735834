// Stand-in for the softphone SDK's remote user: the other party of a call or message, kept in memory.
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.contacts.ContactId;

/**
 * The other party of an event: its address, the name it announced and, once matched, its contact.
 */
public class RemoteUser {
    @NonNull private final String mTransportUri;
    @Nullable private String mDisplayName;
    @Nullable private ContactId mContactId;
    @Nullable private String mContactLabel;

    /**
     * @param transportUri the address the party called from or was called at
     * @param displayName the name the party announced (SIP display name), or null
     */
    public RemoteUser(@NonNull String transportUri, @Nullable String displayName) {
        mTransportUri = transportUri;
        mDisplayName = displayName;
    }

    @NonNull
    public String getTransportUri() {
        return mTransportUri;
    }

    /** The matched contact's name, else the announced name; null when neither is known. */
    @Nullable
    public String getDisplayName() {
        return mDisplayName;
    }

    @Nullable
    public ContactId getContactId() {
        return mContactId;
    }

    /** Label of the matched contact entry (e.g. "mobile"), or null. */
    @Nullable
    public String getContactLabel() {
        return mContactLabel;
    }

    /**
     * Matches the address against the contacts (see {@link StreamParty#match}); a found contact
     * gives the id, entry label and display name.
     */
    public void match(@Nullable String accountId) {
        StreamParty party = new StreamParty(mTransportUri);
        party.match(accountId);
        mContactId = party.contactId;
        mContactLabel = party.mContactLabel;
        if (party.contactId != null) mDisplayName = party.displayName;
    }

    /** The user as a conversation party. */
    @NonNull
    public StreamParty toStreamParty() {
        StreamParty party = new StreamParty(mTransportUri);
        party.contactId = mContactId;
        party.mContactLabel = mContactLabel;
        party.displayName = mDisplayName == null ? "" : mDisplayName;
        return party;
    }
}
