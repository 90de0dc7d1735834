/*
 * Lists contacts whose "t9" index field starts with the typed query, or whose entries contain it,
 * as one row per phone number, with the matched text highlighted. setContactQuery runs the index
 * search and stores each hit's IndexMatch in mMatches under its contact id. It then loads up to
 * NUM_ITEMS_TO_PREFETCH of those contacts alphabetically from the selected source and flattens
 * their phones into mContacts through addAll. onBindViewHolder looks up the row's match and fills
 * in the name, number and avatar, marking each hit as bold-italic blue over mQueryString's length.
 * Tapping a row hands its number to the listener given to setListener.
 */
package cz.dorvezo.softphone.keypad;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilterHandler;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactIterator;
import cz.dorvezo.libsoftphone.contacts.ContactQuery;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.index.IndexMatch;
import cz.dorvezo.libsoftphone.index.IndexQuery;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class T9ContactListAdapter extends RecyclerView.Adapter<T9ContactListAdapter.DataViewHolder> {
    private static final Log LOG = new Log(T9ContactListAdapter.class);
    /**
     * One entry per phone number rather than per contact. setContactQuery clears and rebuilds it
     * for each new query.
     */
    private ArrayList<ContactPhoneItem> mContacts = new ArrayList<>();
    /**
     * The last query. Its length sets how many characters each highlight covers in both the name
     * and the number.
     */
    private String mQueryString;
    private ContactQuery mContactFilter = new ContactQuery();
    /**
     * Keyed by contact id and refilled on every query. A row whose contact has no entry here is
     * skipped by onBindViewHolder.
     */
    HashMap<String, IndexMatch> mMatches = new HashMap<>();
    public static final int NUM_ITEMS_TO_PREFETCH = 20;
    /**
     * Read once when the adapter is created and never reassigned in this class.
     */
    private ContactSource mSelectedSource = ContactFilterHandler.getSelectedSource();
    T9ContactsControl.T9ContactsControlListener mListener;
    /**
     * A span object can be attached only once to a given Spannable, so each hit in one text takes
     * the next cached span.
     */
    private ForegroundColorSpan[] mForegroundColorSpans = new ForegroundColorSpan[CACHED_SPANNED_OBJECTS];
    private StyleSpan[] mStyleSpans = new StyleSpan[CACHED_SPANNED_OBJECTS];
    /**
     * A compile-time constant, so the array initializers above can use it. When a text has more
     * than this many hits, the index wraps and reuses a span already attached, which moves that
     * span to the later hit.
     */
    private static final int CACHED_SPANNED_OBJECTS = 10;

    public ContactSource getSelectedSource() {
        return mSelectedSource;
    }

    public T9ContactListAdapter() {
        // Each slot gets its own span instance, all with the same blue colour and bold-italic
        // style.
        for (int x = 0; x < CACHED_SPANNED_OBJECTS; x++) {
            mForegroundColorSpans[x] = new ForegroundColorSpan(Color.BLUE);
            mStyleSpans[x] = new StyleSpan(Typeface.BOLD_ITALIC);
        }

    }

    public ArrayList<ContactPhoneItem> getContacts() {
        return mContacts;
    }

    public ContactQuery getContactFilter() {
        return mContactFilter;
    }

    public void setListener(T9ContactsControl.T9ContactsControlListener listener) {
        mListener = listener;
    }

    @Override
    public DataViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.t9_contact_list_item, parent, false);
        return new DataViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull DataViewHolder holder, int position) {
        ContactPhoneItem item = getItem(position);
        // With no contact id, or no recorded match, the method returns before setting any view.
        IndexMatch match = item.mContact.getContactId() == null ? null : mMatches.get(item.mContact.getContactId().id);

        if (match == null) {
            return;
        }

        holder.mContactNameView.setText(item.mContact.getDisplayName());
        // The generic avatar is shown first and replaced a few lines below by the drawable built
        // from the photo or the name.
        holder.mContactImage.setImageResource(R.drawable.avatar);
        holder.mPhoneNumberView.setText(item.phoneNumber);
        holder.mContactNameView.setVisibility(View.VISIBLE);
        holder.mContactImage.setVisibility(View.VISIBLE);
        Bitmap thumbnail = null;

        if (item.mContact.getContactId() != null) {
            thumbnail = DrawableUtil.getContactPhoto(item.mContact.getContactId());
        }

        StreamParty streamParty = new StreamParty();
        // The avatar always uses the contact's first phone uri, not this row's number. Every row
        // comes from one of the contact's phones in addAll, so that list has at least one entry
        // here.
        streamParty.setCurrentTransportUri(item.mContact.getPhones().get(0).uri);

        final Drawable drawableFromBitmap = AvatarDrawable.getDrawableFromBitmap(thumbnail, item.mContact.getDisplayName(), streamParty.getCurrentTransportUri());
        holder.mContactImage.setImageDrawable(drawableFromBitmap);

        // contactNameMatches holds start offsets into the display name. For example, with query
        // "52" and hits [0, 6], characters 0–2 and 6–8 are highlighted.
        if (match.contactNameMatches != null && match.contactNameMatches.length > 0) {
            Integer[] matchHits = match.contactNameMatches;
            SpannableStringBuilder spannableString = new SpannableStringBuilder(item.mContact.getDisplayName());
            int colorSpanInd = 0;
            for (int i = 0; i < matchHits.length; i++) {
                int beginSelectionPosition = matchHits[i];
                spannableString.setSpan(mStyleSpans[colorSpanInd], beginSelectionPosition, beginSelectionPosition + mQueryString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(mForegroundColorSpans[colorSpanInd++], beginSelectionPosition, beginSelectionPosition + mQueryString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Wraps the span index back to 0 after the last cached slot.
                colorSpanInd %= CACHED_SPANNED_OBJECTS;
            }
            holder.mContactNameView.setText(spannableString);
        }

        // The click handler reads the number back from the view's tag, not from the captured item.
        holder.mMainView.setTag(item.phoneNumber);
        holder.mMainView.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.onNumberSelected(view.getTag().toString());
            }

        });

        // contactEntryMatches maps entry ids to JSON arrays of start offsets. Only the row whose
        // entryId is a key gets its number highlighted, so a contact's other numbers stay plain.
        if (match.contactEntryMatches != null && item.entryId != null && match.contactEntryMatches.containsKey(item.entryId)) {
            final Json json = match.contactEntryMatches.get(item.entryId);
            final Json.Array asArray = json.asArray();
            if (asArray != null) {
                SpannableStringBuilder spannableString = new SpannableStringBuilder(item.phoneNumber);
                for (int i = 0; i < asArray.size(); i++) {
                    int beginSelectionPosition = asArray.get(i).asInt();

                    // Negative offsets are skipped, and the span slot still follows the array
                    // index i.
                    if (beginSelectionPosition >= 0) {
                        int colorSpanInd = i % CACHED_SPANNED_OBJECTS;
                        spannableString.setSpan(mStyleSpans[colorSpanInd], beginSelectionPosition, beginSelectionPosition + mQueryString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(mForegroundColorSpans[colorSpanInd], beginSelectionPosition, beginSelectionPosition + mQueryString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                holder.mPhoneNumberView.setText(spannableString);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mContacts.size();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }


    /**
     * Replaces the whole result set for a new query. Empty or null clears the list, which is
     * refreshed either way.
     */
    public void setContactQuery(String query) {
        mQueryString = query;
        mMatches.clear();
        mContacts.clear();

        // Null or empty returns with both collections already cleared, so the list empties.
        if (TextUtils.isEmpty(mQueryString)) {
            notifyDataSetChanged();
            return;
        }
        String[] result = null;
        if (!TextUtils.isEmpty(query)) {
            IndexQuery.Or match = new IndexQuery.Or();
            // Matches either a "t9" prefix or the query anywhere in contactEntries, with at most
            // 50 hits requested.
            match.add(new IndexQuery.Prefix("t9", query));
            match.add(new IndexQuery.Wildcard("contactEntries", "*" + query + "*"));
            final IndexMatch[] search = Instance.Contacts.search(match, 50, true, query);
            result = new String[search.length];
            for (int x = 0; x < search.length; x++) {
                // result keeps the search order, but the contacts below come back in alphabetical
                // order and are capped separately.
                result[x] = search[x].document.id;
                mMatches.put(search[x].document.id, search[x]);
            }
        }
        if (result != null && result.length > 0) {
            // Only the first NUM_ITEMS_TO_PREFETCH contacts, ordered alphabetically, are
            // loaded from the ids found. Each can still add several rows.
            mContactFilter.ids = result;
            // This filter object is shared across queries; its ids and phone flag are overwritten
            // each time a search finds hits.
            mContactFilter.onlyWithPhoneNumbers = true;
            ArrayList<Contact> contacts = new ArrayList<>(NUM_ITEMS_TO_PREFETCH);
            final ContactIterator contactIterator = Instance.Contacts.iterateAlphabetically(mSelectedSource, mContactFilter, 0, NUM_ITEMS_TO_PREFETCH);
            while (contactIterator.hasNext()) {
                contacts.add(new Contact(contactIterator.next()));
            }
            if (contacts.size() > 0) {
                addAll(contacts);
            }
        }
        // Runs even when nothing was found, so an emptied list is redrawn.
        notifyDataSetChanged();
    }

    /**
     * One visible row: the contact together with one of its phone entries.
     */
    private class ContactPhoneItem {
        public Contact mContact;
        public String phoneNumber;
        public String entryId;
    }

    /**
     * Appends without clearing. A contact with three phones adds three rows that share the same
     * Contact object.
     */
    public void addAll(Collection<? extends Contact> contacts) {
        for (Contact contact : contacts) {
            final List<Contact.Entry> phones = contact.getPhones();
            for (Contact.Entry entry : phones) {
                ContactPhoneItem item = new ContactPhoneItem();
                item.mContact = contact;
                item.phoneNumber = entry.uri;
                item.entryId = entry.entryId;
                mContacts.add(item);
            }
        }
    }

    public ContactPhoneItem getItem(int ind) {
        return mContacts.get(ind);
    }

    public class DataViewHolder extends RecyclerView.ViewHolder {
        private View mMainView;
        private TextView mPhoneNumberView;
        private TextView mContactNameView;
        private ImageView mContactImage;

        public DataViewHolder(View itemView) {
            super(itemView);
            // Clicks are attached to this inner view, found by id, rather than to itemView itself.
            mMainView = itemView.findViewById(R.id.t9_list_item);
            mContactNameView = itemView.findViewById(R.id.contact_name);
            mContactImage = itemView.findViewById(R.id.contact_icon);
            mPhoneNumberView = itemView.findViewById(R.id.contact_phone);
        }
    }
}
