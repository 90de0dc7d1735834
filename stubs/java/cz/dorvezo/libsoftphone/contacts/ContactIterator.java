// Stand-in for the softphone SDK's contact iterator: walks a page of contact dictionaries.
package cz.dorvezo.libsoftphone.contacts;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Walks contacts taken when the iterator was made; later changes to the store do not show.
 */
public class ContactIterator {
    @NonNull private final Iterator<Json.Dict> mContacts;

    public ContactIterator(@NonNull List<Json.Dict> contacts) {
        mContacts = new ArrayList<>(contacts).iterator();
    }

    public boolean hasNext() {
        return mContacts.hasNext();
    }

    /** The next contact dictionary; throws NoSuchElementException past the end. */
    @NonNull
    public Json.Dict next() {
        return mContacts.next();
    }
}
