package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilterHandler;
import cz.dorvezo.contact.OnContactSourceSelectionListener;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactIterator;
import cz.dorvezo.libsoftphone.contacts.ContactQuery;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.index.IndexMatch;
import cz.dorvezo.libsoftphone.index.IndexQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * List of the contacts with phone numbers of one contact source, or the smart contacts, narrowed by
 * a search text. It starts on the source selected in the settings.
 */
public class ContactListView extends ListView implements OnContactSourceSelectionListener {
    /**
     * Used for source changes until the first searchContacts call sets a limit.
     */
    private static final int DEFAULT_LIMIT = 50;

    private final ContactAdapter mAdapter = new ContactAdapter();
    @Nullable private ContactSource mSource;
    private boolean mSmart;
    /**
     * Kept trimmed, so a source change repeats the last search with the last limit.
     */
    @NonNull private String mQuery = "";
    private int mLimit = DEFAULT_LIMIT;

    public ContactListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setAdapter(mAdapter);
        // May be null. Then nothing is listed until a source or the smart contacts are selected.
        mSource = ContactFilterHandler.getSelectedSource();
    }

    /**
     * Whether rows show call and message buttons.
     */
    public void setShowActions(boolean showActions) {
        mAdapter.setShowActions(showActions);
    }

    public void setOnContactClicked(@Nullable ContactAdapter.OnContactClicked listener) {
        mAdapter.setOnContactClicked(listener);
    }

    /**
     * Lists the contacts of the filter's source again with the current search.
     */
    @Override
    public void onContactSourceSelection(ContactFilterHandler.SoftphoneContactFilter filter) {
        mSmart = filter == ContactFilterHandler.SoftphoneContactFilter.SMART_CONTACT;
        mSource = ContactFilterHandler.getContactSource(filter);
        searchContacts(mQuery, mLimit);
    }

    /**
     * Lists at most limit contacts, alphabetically, whose name starts with or whose address contains
     * each space-separated word of the query; an empty query lists the first contacts.
     */
    public void searchContacts(@Nullable String query, int limit) {
        // The limit counts per source. With smart contacts over 3 sources and a limit of 50, up to
        // 150 contacts can be listed.
        mQuery = query == null ? "" : query.trim();
        mLimit = limit;
        List<Contact> contacts = new ArrayList<>();
        // Smart contacts are the contacts of every source with a number of the service's users.
        ContactSource[] sources = mSmart ? Instance.Contacts.getSources()
                : mSource != null ? new ContactSource[]{mSource} : new ContactSource[0];
        for (ContactSource source : sources) {
            ContactQuery contactQuery = new ContactQuery();
            contactQuery.onlyWithPhoneNumbers = true;
            if (!TextUtils.isEmpty(mQuery)) {
                // The matching ids, at most limit of them, narrow the iteration below.
                contactQuery.ids = searchIds(source, mQuery, limit);
            }
            // No match lists nothing (an empty ids array), unlike no search (null ids).
            if (contactQuery.ids == null || contactQuery.ids.length > 0) {
                ContactIterator iterator = Instance.Contacts.iterateAlphabetically(source, contactQuery, 0, limit);
                while (iterator.hasNext()) {
                    Contact contact = new Contact(iterator.next());
                    // The smart check runs after the limit is applied. A source can therefore give
                    // fewer than limit smart contacts even when it holds more.
                    if (!mSmart || isSmart(contact)) {
                        contacts.add(contact);
                    }
                }
            }
        }
        if (mSmart) {
            // Each source's part is already alphabetical on its own. The merged list is sorted
            // again by display name, ignoring case.
            Collections.sort(contacts, (a, b) -> a.getDisplayName().compareToIgnoreCase(b.getDisplayName()));
        }
        mAdapter.setContacts(contacts);
    }

    /**
     * A contact is smart if any of its numbers is a smart contact, not only the first.
     */
    private static boolean isSmart(@NonNull Contact contact) {
        for (Contact.Entry phone : contact.getPhones()) {
            if (Instance.Contacts.Smart.find(phone.cUri) != null) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    private static String[] searchIds(@NonNull ContactSource source, @NonNull String query, int limit) {
        IndexQuery.And and = new IndexQuery.And();
        // Matches are restricted to this source.
        and.add(new IndexQuery.Exact("source", source.value));
        // The query is trimmed and non-empty here, so splitting yields no empty terms. For "jo
        // 604", a contact needs a display name starting with "jo" or an entry containing "jo", and
        // likewise for "604".
        for (String term : query.split("\\s+")) {
            IndexQuery.Or or = new IndexQuery.Or();
            or.add(new IndexQuery.Prefix("displayName", term));
            or.add(new IndexQuery.Wildcard("contactEntries", "*" + term + "*"));
            and.add(or);
        }
        IndexMatch[] matches = Instance.Contacts.search(and, limit, true, query);
        String[] ids = new String[matches.length];
        for (int i = 0; i < matches.length; i++) {
            ids[i] = matches[i].document.id;
        }
        return ids;
    }
}
