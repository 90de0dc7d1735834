/*
 * Builds the rows of a list of recent conversations: header and message rows come first, followed
 * by contacts that have phone numbers, which are read in alphabetical pages from a contact source.
 * setItems stores the conversation rows, keeps the header and message rows in mNonContactItems and
 * loads the first page of contacts. getItem loads another page when asked for a position past the
 * loaded rows, and addAll then rebuilds the list as the non-contact rows followed by every loaded
 * contact. getCount adds the source's full filtered contact count to the non-contact count, so the
 * list can report more rows than are loaded. searchContacts turns the query text into an id filter
 * and passes it to reload, which resets the rows, the checked positions and the loaded contacts.
 * The checked rows are a set of adapter positions, toggled by handleCheckStateChanged and shown by
 * getView.
 */
package cz.dorvezo.softphone.message;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactIterator;
import cz.dorvezo.libsoftphone.contacts.ContactQuery;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.index.IndexMatch;
import cz.dorvezo.libsoftphone.index.IndexQuery;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.data.RCItem;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.ContactCircleView;
import cz.dorvezo.softphone.widget.MultiImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * Adapter that displays recent conversation items followed by contacts.
 */
public class RecentConversationAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Loads contact photo bitmaps into the row holders, each of which is its own Glide target.
     */
    private RequestManager mGlide;

    /**
     * Contacts loaded so far, in alphabetical order; its size is the source offset where the next
     * page starts.
     */
    ArrayList<Contact> mContacts = new ArrayList<>();
    /**
     * The rows shown: non-contact rows, then one RCItem per loaded contact. addAll and reload
     * clear and refill this list in place, so the caller's list object is changed too.
     */
    private ArrayList<RCItem> mRCItemList;
    /**
     * Header and message rows from the last setItems; null when that list was empty.
     */
    private ArrayList<RCItem> mNonContactItems;
    /**
     * Filter shared by getCount and loadContacts. Null ids means no id restriction, while an empty
     * array makes getCount show no contacts. getContactFilter returns this live object.
     */
    private ContactQuery mContactFilter = new ContactQuery();
    /**
     * Contacts fetched beyond the requested position in each page.
     */
    private static final int PREFETCH_SIZE = 10;
    /**
     * Adapter positions that are checked; getItemsToSend returns this live set.
     */
    private HashSet<Integer> mItemsToSend = new HashSet<>();

    @Nullable
    private ContactSource mContactSource;
    /**
     * Text that setContact highlights, but only in contacts whose id is in mSearchIds.
     */
    private String mSearchString;
    @Nullable
    ArrayList<String> mSearchIds;

    private Listener mListener;

    /**
     * Only swaps the list; unlike setItems it neither recomputes mNonContactItems nor reloads
     * contacts.
     */
    public void setRCItemList(ArrayList<RCItem> items) {
        this.mRCItemList = items;
    }

    public RecentConversationAdapter(ArrayList<RCItem> items, LayoutInflater inflater, RequestManager glide, @Nullable ContactSource contactSource, Listener listener) {
        this.mRCItemList = items;
        this.mInflater = inflater;
        this.mGlide = glide;
        this.mContactSource = contactSource;
        this.mListener = listener;
    }

    public ContactQuery getContactFilter() {
        return mContactFilter;
    }

    public HashSet<Integer> getItemsToSend() {
        return mItemsToSend;
    }

    /**
     * Only stores the highlight text; the rows are not redrawn here.
     */
    public void setSearchString(String searchString) {
        mSearchString = searchString;
    }

    public void setItems(ArrayList<RCItem> items) {
        mRCItemList = items;
        // The rows move, so checks kept by position would mark other items.
        mItemsToSend.clear();
        setNonContactItems(mRCItemList);
        // The new list holds no contact rows yet, so contacts load again from offset 0.
        mContacts = new ArrayList<>();
        // Example: with 5 header or message rows and no contacts, prefetchCount is (5 - 0) + 10 +
        // 5 = 20, read from offset 0.
        loadContacts(mRCItemList.size());
    }

    /**
     * Keeps the header and message rows in list order and drops rows of any other type, such as
     * contact rows added by an earlier addAll.
     */
    private void setNonContactItems(ArrayList<RCItem> items) {
        // With no conversations left (the last one removed) there are no rows to keep.
        if (items == null || items.size() == 0) {
            mNonContactItems = null;
            return;
        }
        mNonContactItems = new ArrayList<>();
        for (int i = 0; i < mRCItemList.size(); i++) {
            if (mRCItemList.get(i).getRCItemType() == RCItem.TYPE_HEADER || mRCItemList.get(i).getRCItemType() == RCItem.TYPE_MESSAGE) {
                mNonContactItems.add(mRCItemList.get(i));
            }
        }
    }

    /**
     * Appends to mContacts, then rebuilds mRCItemList from scratch so that contacts always follow
     * the non-contact rows. Each call wraps every loaded contact in a new RCItem again, not just
     * the new ones. When mRCItemList is null, nothing is stored.
     */
    public void addAll(Collection<? extends Contact> items) {
        if (mRCItemList == null) {
            return;
        }
        mContacts.addAll(items);
        this.mRCItemList.clear();
        if (mNonContactItems != null) {
            mRCItemList.addAll(mNonContactItems);
        }
        for (int i = 0; i < mContacts.size(); i++) {
            mRCItemList.add(new RCItem(mContacts.get(i)));
        }
    }

    /**
     * Counts the whole filtered contact set in the source, not just the loaded rows; getItem loads
     * pages as the list asks for those positions.
     */
    public int getCount() {
        if (mContactSource == null) {
            return getNonContactItemsSize();
        }
        // An empty id array comes from a search with no matches, so only the conversation rows are
        // counted.
        if (mContactFilter.ids != null && mContactFilter.ids.length <= 0) {
            return getNonContactItemsSize();
        }
        return Instance.Contacts.getCount(mContactSource, mContactFilter) + getNonContactItemsSize();
    }

    private int getNonContactItemsSize() {
        return mNonContactItems == null ? 0 : mNonContactItems.size();
    }

    private void loadContacts(int index) {
        if (mContactSource == null) {
            return;
        }
        // Example: for position 25, with 10 contacts loaded and 5 non-contact rows, (25 - 10) + 10
        // + 5 = 30 contacts are read from offset 10. The list then holds 5 + 40 = 45 rows, which
        // covers position 25.
        int prefetchCount = (index - mContacts.size()) + PREFETCH_SIZE + getNonContactItemsSize();
        // Uses the same filter as getCount, so the contacts counted and the contacts read agree.
        mContactFilter.onlyWithPhoneNumbers = true;

        ArrayList<Contact> newItems = new ArrayList<>(prefetchCount);
        ContactIterator iterator = Instance.Contacts.iterateAlphabetically(mContactSource, mContactFilter, mContacts.size(), prefetchCount);
        while (iterator.hasNext()) {
            Contact newContact = new Contact(iterator.next());
            newItems.add(newContact);
        }
        // An empty page skips addAll, so the list is not rebuilt for nothing.
        if (!newItems.isEmpty()) {
            addAll(newItems);
        }
    }

    /**
     * Leaves only the conversation rows and clears both the checks and the loaded contacts.
     * Contacts come back lazily through getItem once the list redraws after notifyDataSetChanged.
     * mRCItemList must not be null here.
     */
    public void reload(@Nullable String[] ids, @Nullable ContactSource contactSource, @Nullable String query, @Nullable ArrayList<String> searchedIds) {
        mSearchIds = searchedIds;
        mSearchString = query;
        mContactSource = contactSource;
        mContactFilter.ids = ids;
        mContactFilter.onlyWithPhoneNumbers = true;

        mRCItemList.clear();
        if (getNonContactItemsSize() > 0) {
            mRCItemList.addAll(mNonContactItems);
        }
        mItemsToSend.clear();

        mContacts = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * A contact matches when every space-separated term either prefixes its displayName or appears
     * inside its contactEntries, and it also belongs to mContactSource, which must be set when the
     * query is not empty. An empty query sends null ids, which lifts the id restriction. A null
     * maxResults is passed to the search as 0.
     */
    public void searchContacts(@NonNull String searchQuery, Integer maxResults) {
        String[] ids = null;
        ArrayList<String> matchedIds = null;

        if (!TextUtils.isEmpty(searchQuery)) {
            String[] terms = searchQuery.split(" ");

            final IndexQuery.And andQuery = new IndexQuery.And();
            andQuery.add(new IndexQuery.Exact("source", mContactSource.value));

            for (String term : terms) {
                final IndexQuery.Or or = new IndexQuery.Or();
                or.add(new IndexQuery.Prefix("displayName", term));
                or.add(new IndexQuery.Wildcard("contactEntries", "*" + term + "*"));
                andQuery.add(or);
            }

            final IndexMatch[] matches = Instance.Contacts.search(andQuery, maxResults == null ? 0 : maxResults, true, searchQuery);
            // The same ids go two ways: the array filters the contacts, and the list drives name
            // highlighting.
            ids = new String[matches.length];
            matchedIds = new ArrayList<>(matches.length);
            for (int i = 0; i < matches.length; i++) {
                ids[i] = matches[i].document.id;
                matchedIds.add(matches[i].document.id);
            }

        }
        reload(ids, mContactSource, searchQuery, matchedIds);
    }

    /**
     * Loads a page before reading a position past the loaded rows, which is how the rows that
     * getCount reports but has not yet loaded get filled in.
     */
    public RCItem getItem(int index) {
        if (index >= mRCItemList.size()) {
            loadContacts(index);
        }
        return mRCItemList.get(index);
    }

    /**
     * Every row reports id 0.
     */
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final RCItemViewHolder holder;
        View rootView;

        // A new holder inflates the row and tags the root view with itself; a recycled view gives
        // its holder back through getTag.
        if (convertView == null) {
            holder = new RCItemViewHolder(mInflater);
            rootView = holder.rootView;
        } else {
            holder = (RCItemViewHolder) convertView.getTag();
            rootView = convertView;
        }
        RCItem item = getItem(position);
        // Records the bound position so that a check toggle knows which row it changes.
        holder.position = position;
        // A null item leaves the recycled view as it was.
        if (item == null) return rootView;
        switch (item.getRCItemType()) {
            case RCItem.TYPE_MESSAGE:
                setMessageEvent(holder, item);
                holder.itemView.setOnClickListener(v -> {
                    if (mListener != null)
                        mListener.onRCItemClicked(item, rootView, position);
                });
                break;
            case RCItem.TYPE_CONTACT:
                setContact(holder, item);
                holder.itemView.setOnClickListener(v -> {
                    if (mListener != null)
                        mListener.onRCItemClicked(item, rootView, position);
                });
                break;
            // A header row hides the item body and shows only its text.
            case RCItem.TYPE_HEADER:
                holder.itemView.setVisibility(View.GONE);
                holder.headerView.setText(item.getHeaderText());
                holder.headerView.setVisibility(View.VISIBLE);
                break;
        }
        // Check state is keyed by adapter position; reload and setItems clear it, as they move the
        // rows.
        if (mItemsToSend.contains(position)) {
            holder.checkIcon.setVisibility(View.VISIBLE);
            holder.contactImageView.setVisibility(View.INVISIBLE);
        } else {
            holder.checkIcon.setVisibility(View.INVISIBLE);
            // A contact row shows its avatar in iconView, not the conversation image.
            holder.contactImageView.setVisibility(item.getRCItemType() == RCItem.TYPE_CONTACT ? View.GONE : View.VISIBLE);

        }
        // A tap on the photo area reports the same item and position as a tap on the row.
        holder.userPhotoContainer.setOnClickListener(v -> {
            if (mListener != null)
                mListener.onRCItemClicked(item, rootView, position);
        });

        return rootView;
    }

    /**
     * The default avatar is drawn first, and Glide replaces it with the photo when the bitmap is
     * ready.
     */
    private void setContact(RCItemViewHolder holder, RCItem item) {
        holder.iconView.setVisibility(View.VISIBLE);
        holder.contactImageView.setVisibility(View.GONE);
        Contact contact = item.getContact();
        if (contact == null) return;
        holder.itemView.setVisibility(View.VISIBLE);
        holder.headerView.setVisibility(View.GONE);

        // Highlighting needs search text and a contact id found among the search matches; in every
        // other case the plain name is shown.
        if (TextUtils.isEmpty(mSearchString) || mSearchIds == null || mSearchIds.size() <= 0 || !mSearchIds.contains(contact.getContactId().id)) {
            holder.contactName.setText(contact.getDisplayName());

        } else {
            final CharSequence displayName = Utils.highlightSearchString(mSearchString, contact.getDisplayName());
            holder.contactName.setText(displayName);
        }

        holder.messageText.setVisibility(View.GONE);
        setDefaultDrawable(contact, holder);

        // A contact with no id keeps the default avatar, and no photo request is made.
        if (contact.getContactId() == null) return;
        final File photoPath = contact.getPhotoPath();
        // The holder is itself the Glide target. Loading into a recycled holder replaces its
        // pending request, and a contact without a photo clears it, so the old bitmap does not
        // land on the new row.
        if (photoPath != null) mGlide.asBitmap().load(photoPath).into(holder);
        else mGlide.clear(holder);
    }

    private void setDefaultDrawable(Contact contact, RCItemViewHolder holder) {
        //use default avatar
        setIconDrawable(holder, DrawableUtil.getDefaultAvatarForContact(contact));

    }

    private static void setIconDrawable(RCItemViewHolder holder, Drawable icon) {
        holder.iconView.setImageDrawable(icon);
        holder.iconView.setVisibility(View.VISIBLE);
    }

    /**
     * A group chat decodes its avatar file on the calling thread at each bind and falls back to a
     * default group image built from the chat name. Any other chat passes its stream to the image
     * view.
     */
    private void setMessageEvent(RCItemViewHolder holder, RCItem item) {
        holder.iconView.setVisibility(View.GONE);
        holder.contactImageView.setVisibility(View.VISIBLE);
        final MessageEvent msgEvent = item.getMessageEvent();
        holder.itemView.setVisibility(View.VISIBLE);
        holder.headerView.setVisibility(View.GONE);
        holder.messageText.setVisibility(View.VISIBLE);
        holder.messageText.setText(MessageUtil.getMessageText(msgEvent));
        EventStream stream = msgEvent.getStream();
        final String name = MessageUtil.getChatName(stream);
        holder.contactName.setText(name);
        if (MessageUtil.isGroup(stream)) {
            String path = stream.getAvatarPath();
            Bitmap bm = null;
            if (!TextUtils.isEmpty(path)) {
                bm = BitmapFactory.decodeFile(path);
            }

            if (bm != null) {
                holder.contactImageView.setImageDrawable(AvatarDrawable.getDrawableFromBitmap(bm));
            } else {
                holder.contactImageView.setImageDrawable(AvatarDrawable.getDefaultGroupImage(name, name));
            }
        } else {
            holder.contactImageView.setImageDrawable(stream);
        }
    }

    /**
     * The view must be a row root, whose tag is its holder.
     */
    public void handleCheckStateChanged(View view) {
        RCItemViewHolder holder = (RCItemViewHolder) view.getTag();
        handleCheckStateChanged(holder);
    }


    /**
     * Keeps the same display rules as getView: a checked row shows the check icon in place of the
     * conversation image.
     */
    public void handleCheckStateChanged(RCItemViewHolder holder) {
        if (mItemsToSend.contains(holder.position)) {
            holder.checkIcon.setVisibility(View.GONE);
            // A contact row (its iconView shown) keeps the conversation image hidden.
            holder.contactImageView.setVisibility(holder.iconView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            mItemsToSend.remove(holder.position);
        } else {
            holder.checkIcon.setVisibility(View.VISIBLE);
            holder.contactImageView.setVisibility(View.INVISIBLE);
            mItemsToSend.add(holder.position);
        }
    }

    /**
     * Serves as both the row's view cache and the Glide target, so each row has at most one photo
     * request in flight.
     */
    static private class RCItemViewHolder extends CustomTarget<Bitmap> {
        View rootView;
        MultiImageView contactImageView;
        TextView headerView;
        TextView contactName;
        TextView messageText;
        RelativeLayout itemView;
        ContactCircleView iconView;
        View userPhotoContainer;
        ImageView checkIcon;

        /**
         * The adapter position most recently bound to this row.
         */
        int position;

        public RCItemViewHolder(LayoutInflater inflater) {
            // Inflated without a parent; the list attaches the root view itself.
            rootView = inflater.inflate(R.layout.recent_conversation_item, null, false);
            rootView.setTag(this);
            headerView = rootView.findViewById(R.id.rc_item_section_name);
            contactImageView = rootView.findViewById(R.id.user_photo_icon);
            contactName = rootView.findViewById(R.id.contact_name);
            messageText = rootView.findViewById(R.id.message_text);
            itemView = rootView.findViewById(R.id.item);
            iconView = rootView.findViewById(R.id.contact_icon);
            userPhotoContainer = rootView.findViewById(R.id.contact_icon_layout);
            checkIcon = rootView.findViewById(R.id.user_photo_check_icon);
        }

        public void setIconBitmap(Bitmap icon) {
            iconView.setBitmap(icon);
        }

        /**
         * Draws the loaded photo into the contact icon.
         */
        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            setIconBitmap(resource);
        }

        /**
         * Leaves the current image as it is; setContact sets the default avatar before each load.
         */
        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {

        }

    }

    /**
     * Receives the item, the row's root view and its position for both row taps and photo taps.
     */
    public interface Listener {
        void onRCItemClicked(@NonNull RCItem item, @NonNull View view, int position);
    }

}
