/*
 * Feeds a list view with contact rows built in code rather than from a layout. Each row has a
 * round avatar, a two-line block with the name and first number, and two tinted action icons.
 * setContacts replaces the adapter's own list and setShowActions toggles the icons; both make the
 * list redraw. Each row carries its RowHolder as its tag, so getView rebinds a recycled row
 * instead of rebuilding it. Clicks on the row or on an icon go through notifyClicked to the single
 * listener, if one is set.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.widget.ContactCircleView;
import cz.dorvezo.util.Units;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of contacts: avatar, name and first number, and when actions are shown, call and message
 * buttons.
 */
public class ContactAdapter extends BaseAdapter {
    /** What part of a row was clicked. */
    public enum ClickType { CONTACT, CALL, MESSAGE }

    /** Told when a contact row or one of its actions is clicked. */
    public interface OnContactClicked {
        void onContactClicked(@NonNull Contact contact, @NonNull ClickType clickType);
    }

    /**
     * The adapter keeps its own list, so later changes to the list passed to setContacts don't
     * change the rows.
     */
    private final List<Contact> mContacts = new ArrayList<>();
    /**
     * Starts true, so rows show the call and message icons until setShowActions(false) is called.
     */
    private boolean mShowActions = true;
    @Nullable private OnContactClicked mListener;

    void setContacts(@NonNull List<Contact> contacts) {
        mContacts.clear();
        mContacts.addAll(contacts);
        notifyDataSetChanged();
    }

    void setShowActions(boolean showActions) {
        mShowActions = showActions;
        notifyDataSetChanged();
    }

    void setOnContactClicked(@Nullable OnContactClicked listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mContacts.size();
    }

    @Override
    public Contact getItem(int position) {
        return mContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so after setContacts the same id can name a different contact.
        return position;
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A recycled row is one this adapter built, because the RowHolder constructor stores
        // itself as the row's tag.
        RowHolder holder = convertView == null ? new RowHolder(parent) : (RowHolder) convertView.getTag();
        Contact contact = getItem(position);
        Contact.Entry phone = contact.getFirstPhone();
        holder.mAvatar.setIconDrawable(DrawableUtil.getContactDrawable(contact));
        holder.mName.setText(contact.getDisplayName());
        // A contact with no phone leaves the second line empty.
        holder.mNumber.setText(phone == null ? null : phone.uri);
        // GONE rather than INVISIBLE, so the weighted text block takes the width the hidden icons
        // free up.
        int actions = mShowActions ? View.VISIBLE : View.GONE;
        holder.mCall.setVisibility(actions);
        holder.mMessage.setVisibility(actions);
        // Listeners are set again on every bind, so a recycled row reports the contact it now
        // shows, not the one it was built for.
        holder.mRow.setOnClickListener(v -> notifyClicked(contact, ClickType.CONTACT));
        holder.mCall.setOnClickListener(v -> notifyClicked(contact, ClickType.CALL));
        holder.mMessage.setOnClickListener(v -> notifyClicked(contact, ClickType.MESSAGE));
        return holder.mRow;
    }

    /**
     * Clicks are dropped while no listener is set.
     */
    private void notifyClicked(@NonNull Contact contact, @NonNull ClickType clickType) {
        if (mListener != null) {
            mListener.onContactClicked(contact, clickType);
        }
    }

    /**
     * Holds the views of one row; constructing it builds the whole row and tags the row with it.
     */
    private static final class RowHolder {
        final LinearLayout mRow;
        final ContactCircleView mAvatar;
        final TextView mName;
        final TextView mNumber;
        final ImageView mCall;
        final ImageView mMessage;

        RowHolder(@NonNull ViewGroup parent) {
            Context context = parent.getContext();
            mRow = new LinearLayout(context);
            mRow.setOrientation(LinearLayout.HORIZONTAL);
            mRow.setGravity(Gravity.CENTER_VERTICAL);
            mAvatar = new ContactCircleView(context, null);
            mRow.addView(mAvatar, new LinearLayout.LayoutParams(Units.dp(40), Units.dp(40)));
            // The platform two-line item supplies text1 for the name and text2 for the number. It
            // is inflated with the row as parent only to get layout params and is attached on the
            // next lines.
            View text = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, mRow, false);
            mName = text.findViewById(android.R.id.text1);
            mNumber = text.findViewById(android.R.id.text2);
            // Width 0 with weight 1 lets the text take whatever space the 40dp avatar and the
            // icons leave.
            mRow.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            mCall = addAction(R.drawable.ic_call_black_24dp);
            mMessage = addAction(R.drawable.ic_email_white_24px);
            mRow.setTag(this);
        }

        /**
         * Icons are appended in call order, so the call icon sits after the text and before the
         * message icon.
         */
        private ImageView addAction(int icon) {
            ImageView action = new ImageView(mRow.getContext());
            action.setImageDrawable(AndroidUtil.getDrawable(icon));
            // The icons come in different colours; rows show them all in the secondary text colour.
            action.setColorFilter(AndroidUtil.getColor(R.color.secondary_text_color), PorterDuff.Mode.SRC_IN);
            // The same padding on every side enlarges the icon's touch area without resizing the
            // image.
            int padding = AndroidUtil.getDimension(R.dimen.call_action_margin);
            action.setPadding(padding, padding, padding, padding);
            mRow.addView(action);
            return action;
        }
    }
}
