// Stand-in for the softphone SDK's search hit: a contact the index found and where the query hit it.
package cz.dorvezo.libsoftphone.index;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.contacts.ContactId;

import java.util.Map;

/**
 * One search hit.
 */
public class IndexMatch {
    /** The contact found. */
    @NonNull public final ContactId document;
    /** Start offsets of the search text in the contact's display name; null when none. */
    @Nullable public final Integer[] contactNameMatches;
    /**
     * Per entry id, a Json array of start offsets of the search text in that entry's number;
     * null when no entry was hit.
     */
    @Nullable public final Map<String, Json> contactEntryMatches;

    public IndexMatch(@NonNull ContactId document, @Nullable Integer[] contactNameMatches,
                      @Nullable Map<String, Json> contactEntryMatches) {
        this.document = document;
        this.contactNameMatches = contactNameMatches;
        this.contactEntryMatches = contactEntryMatches;
    }
}
