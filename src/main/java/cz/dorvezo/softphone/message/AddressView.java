/*
 * Provides a recipient picker that shows each chosen address as a removable bubble beside a text
 * field, above a contact list. Typed text, a contact list click or the phone-number dialog all end
 * in addNumberToListRecipients. That method resolves a canonical address and appends a bubble,
 * plus matching entries in two index-aligned lists. Child 0 of the address layout is the text
 * field, so bubble k sits at child k+1 and at list index k; removeChild depends on that offset.
 * The delete key removes a bubble in steps: highlight, then focus, then remove, counted in
 * mDelCount. It can also collapse the bubbles into a plain comma-joined text summary.
 */
package cz.dorvezo.softphone.message;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilterHandler;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.contact.ContactAdapter;
import cz.dorvezo.softphone.contact.ContactListView;
import cz.dorvezo.softphone.contact.PhoneNumberAdapter;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.FloatActionButton;
import cz.dorvezo.softphone.widget.ImageButton;
import cz.dorvezo.softphone.widget.TopBar;
import cz.dorvezo.theme.OnThemeListener;
import cz.dorvezo.theme.rule.BackgroundRule;
import cz.dorvezo.theme.rule.ColorRule;
import cz.dorvezo.theme.rule.CursorRule;
import cz.dorvezo.theme.rule.Rule;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for contact clicks from the embedded list and for theme rules.
 */
public class AddressView extends RelativeLayout implements ContactAdapter.OnContactClicked, OnThemeListener
{

    /**
     * Used both to split typed input into recipients and to join labels for the text summary.
     */
    public static final String RECIPIENT_SEPARATE_SHOW = ", ";
    /**
     * Maximum number of contacts asked for in each search.
     */
    static final int SEARCH_LIMIT = 50;

    /**
     * Called after each recipient is added, not after one is removed.
     */
    public interface OnAddressListener{
        void onAddressClicked();
    }

    private View mAddressView;
    private ImageButton mBackButton;
    private FloatActionButton mDeleteButton;
    AddressEditText mAddressInput;

    private AddressLayout mAddressLayout;
    ContactListView mContactList;

    /**
     * Canonical addresses in bubble order; used to detect duplicates and returned as the recipient
     * list.
     */
    private List<String> mListCanonical;
    /**
     * Bubble labels in the same order as mListCanonical; joined by getRecipients.
     */
    private List<String> mListHumanReadable;

    private Activity mActivity;
    private InputMethodManager mInputMethodManager;

    Permission mContactPermission = Permission.fromStrings(Manifest.permission.READ_CONTACTS);
    private OnAddressListener mOnAddressListener;

    private TopBar.OnBackClickListener mOnBackClickListener;
    private TextView mRecipientsView;
    private TextView mContactFilter;
    private View mAddressContainerView;

    /**
     * Counts delete presses on an empty field since the last bubble removal, which drives the
     * highlight-then-focus-then-remove sequence.
     */
    private int mDelCount;
    private int mColor;
    /**
     * Pending debounced search, written by AddressTextWatcher and cancelled on every text change.
     */
    Runnable mSearchRunnable;

    public AddressView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.address_layout, this);

        // Requires the hosting context to be the app's Activity subclass, or the cast fails.
        mActivity = (Activity) getContext();

        mListCanonical = new ArrayList<>();
        mListHumanReadable= new ArrayList<>();
        mInputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        mAddressView = findViewById(R.id.address_layout);
        mBackButton = findViewById(R.id.back_btn);
        mDeleteButton = findViewById(R.id.delete_btn);

        mAddressInput = findViewById(R.id.address_input);

        mAddressLayout = findViewById(R.id.addressbar);
        mContactList = findViewById(R.id.contactListView);

        mRecipientsView = findViewById(R.id.address_text);
        mContactFilter = findViewById(R.id.button_contact_filter);
        mAddressContainerView = findViewById(R.id.address_container);

        mColor = AndroidUtil.getColor(R.color.address_bubble_bg);
        final int pressedColor = AndroidUtil.getColor(R.color.call_action_button_pressed_bg);

        mContactList.setShowActions(false);
        mBackButton.setButtonBackground(0);
        mBackButton.setBackgroundRippleColor(pressedColor, 1);

        Drawable drawable = DrawableUtil.getRtlMirroredDrawable(AndroidUtil.getDrawable(R.drawable.ic_arrow_back_24dp));
        mBackButton.setLayoutDimensions(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mBackButton.setIconDrawable(drawable);

        mDeleteButton.setBackgroundRippleColor(pressedColor, 1);

        Drawable close = AndroidUtil.getDrawable(R.drawable.ic_close_24dp);
        mDeleteButton.setLayoutDimensions(close.getIntrinsicWidth(), close.getIntrinsicHeight());
        mDeleteButton.setIconDrawable(close);

        mBackButton.setOnClickListener(mBackClickListener);
        mDeleteButton.setOnClickListener(mDeleteKeyClickListener);

        Util.setEditTextCursorColor(mAddressInput, AndroidUtil.getColor(R.color.address_hint_color));

        mRecipientsView.setOnClickListener(v -> showRecipientsInBubble());

        // On losing focus, any leftover typed text is split on the separator and each part is
        // committed, so input is not lost when the user moves on.
        mAddressInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                String input = getInputAddress();
                if (!TextUtils.isEmpty(input)) {
                    String[] splitInput = input.split(RECIPIENT_SEPARATE_SHOW);
                    for (String in : splitInput) {
                        addNumberToListRecipients(in, null);
                    }
                    mAddressInput.setText("");
                }

            } else {
                // Posted so the keyboard request runs after the focus change has been processed.
                mAddressInput.post(() -> {
                    mInputMethodManager.showSoftInput(mAddressInput, InputMethodManager.SHOW_IMPLICIT);
                });
            }
        });
        mAddressInput.requestFocus();
        // Keeps the soft keyboard showing while this picker is on screen.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Soft-keyboard delete presses go through the same bubble-deletion logic as the delete
        // button.
        mAddressInput.setOnSoftKeyListener(event -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                handleDelKey();
            }
        });

        mAddressInput.addTextChangedListener(new AddressTextWatcher(this));
        mContactList.setOnContactClicked(this);

        // The container is placed below the source filter when there are several contact sources,
        // or beside the back button otherwise.
        RelativeLayout.LayoutParams p = (LayoutParams) this.mAddressContainerView.getLayoutParams();
        if (ContactFilterHandler.isMultipleContactSources()) {
            ContactSource source = ContactFilterHandler.getSelectedSource();
            mContactList.onContactSourceSelection(ContactFilterHandler.getSoftphoneContactFilter());
            mContactFilter.setVisibility(VISIBLE);
            mContactFilter.setText(source.getLabel());
            p.addRule(RelativeLayout.BELOW, R.id.button_contact_filter);

            mContactFilter.setOnClickListener(v -> {
                // Checked again at click time, because the number of sources can change after
                // construction.
                if (!ContactFilterHandler.isMultipleContactSources()) {
                    return;
                }

                PopupMenu popup = new PopupMenu(getContext(), v);
                Menu menu = popup.getMenu();
                ContactFilterHandler.populateMenu(menu);
                ViewUtil.API.applyFontToMenu(popup.getMenu(), true);
                popup.setOnMenuItemClickListener(menuItem -> {
                    ContactFilterHandler.selectSourceFromId(mContactList, menuItem.getItemId());
                    // Runs the current query again so the list shows matches from the newly chosen
                    // source.
                    String text = mAddressInput.getText().toString();
                    if(!TextUtils.isEmpty(text)){
                        mContactList.searchContacts(text, SEARCH_LIMIT);
                    }
                    mContactFilter.setText(menuItem.toString());
                    return true;
                });
                popup.show();
            });
        } else {
            // With no filter row, the back button is centred vertically so it lines up with the
            // address container.
            RelativeLayout.LayoutParams backIcon = (LayoutParams) mBackButton.getLayoutParams();
            backIcon.addRule(RelativeLayout.CENTER_VERTICAL);
            mBackButton.setLayoutParams(backIcon);

            p.addRule(RelativeLayout.END_OF, R.id.back_btn);
            mContactFilter.setVisibility(GONE);
        }
        this.mAddressContainerView.setLayoutParams(p);
    }

    public void setOnAddressListener(OnAddressListener listener){
        mOnAddressListener = listener;
    }

    /**
     * Returns true for each of the three rule types it handles, even when the rule holds no value,
     * and false for any other rule.
     */
    @Override
    public boolean onTheme(@NonNull Rule rule) {
        if (rule instanceof BackgroundRule) {
            Drawable drawable = ((BackgroundRule) rule).get();
            if (drawable != null) {
                mAddressLayout.setBackground(drawable);
            }
            return true;
        }
        if (rule instanceof ColorRule) {
            final Integer color = ((ColorRule) rule).get();
            if (color != null) {
                mBackButton.setIconDrawableColor(color);
                mDeleteButton.setIconDrawableColor(color);
                mContactFilter.setTextColor(color);
                mRecipientsView.setTextColor(color);
                mAddressInput.setTextColor(color);
                mAddressInput.setHintTextColor(color);
            }
            return true;
        }
        if (rule instanceof CursorRule) {
            final Integer color = ((CursorRule) rule).get();
            if (color != null) {
                Util.setEditTextCursorColor(mAddressInput, color);
            }
            return true;
        }
        return false;
    }

    public void onDestroy(){
    }

    /**
     * The bubble's tag holds the canonical address; the delete button reads it back later.
     */
    private View createRecipientsBubble(final ContactId contactId, final String label, final String canonical, final int key) {
        final View v = mActivity.getLayoutInflater().inflate(R.layout.address_bubble, null);
        final TextView nameView = v.findViewById(R.id.name_view);
        final ImageView photoView = v.findViewById(R.id.photo_view);
        v.setBackground(DrawableUtil.getRoundRect(mColor, Units.dp(15f)));

        // A photo is looked up only when the address matched a known contact; otherwise the avatar
        // is built from the label and address.
        final Bitmap photo = contactId != null? DrawableUtil.getContactPhoto(contactId) : null;
        photoView.setImageDrawable(AvatarDrawable.getDrawableFromBitmap(photo, label, canonical));

        nameView.setText(label);
        v.setTag(canonical);
        // Every DEL key-down is consumed here, but it removes the bubble only when the bubble
        // itself has focus. The index is reduced by 1 to skip the text field at child 0.
        v.setOnKeyListener((bubble, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
                if (bubble.isFocused()) {
                    int index = mAddressLayout.indexOfChild(bubble);
                    removeChild(index - 1, canonical);
                    mDelCount = 0;
                }
                return true;
            }
            return false;
        });
        v.setClickable(true);
        return v;
    }

    /**
     * Trims the number and ignores it if nothing is left after stripping. If its canonical form is
     * already present, the existing bubble is removed, so adding the same address twice toggles it
     * off. Otherwise a bubble is added. The label is the contact's display name if a contact is
     * given, then the matched display name, then the raw number, then the resolved human-readable
     * form.
     */
    public void addNumberToListRecipients(String number, @Nullable final Contact contact)
    {
        String trimmed = number.trim();
        String stripped = Utils.stripNumber(trimmed, trimmed);

        if (TextUtils.isEmpty(stripped))
            return;

        final StreamParty streamParty = new StreamParty();
        streamParty.setCurrentTransportUri(number);
        // Matching fills displayName and contactId when the address belongs to a known party.
        streamParty.match(null);

        String textBubble = number;

        if (!TextUtils.isEmpty(streamParty.displayName)) {
            textBubble = streamParty.displayName;
        }

        // Try-with-resources closes the resolved address once the canonical string has been read.
        try (ResolvedPeerAddress address = new ResolvedPeerAddress(stripped)) {
            String canonical = address.get();
            if (mListCanonical.contains(canonical)) {
                int index = -1;
                // The position found here is the list index that removeChild expects for this
                // bubble.
                for (int i = 0; i < mListCanonical.size(); i++) {
                    if (mListCanonical.get(i).equals(canonical)) {
                        index = i;
                        break;
                    }
                }
                removeChild(index, canonical);
                return;
            }
            if (TextUtils.isEmpty(textBubble))
                textBubble = address.getHumanReadable();

            if (contact != null) {
                textBubble = contact.getDisplayName();
            }

            mAddressLayout.addView(createRecipientsBubble(streamParty.contactId, textBubble, canonical, streamParty.hashCode()));
            // More than one child means at least one bubble sits beside the text field, so the
            // hint is hidden.
            if (mAddressLayout.getChildCount() > 1) {
                mAddressInput.setHint("");
            }
            mListCanonical.add(canonical);
            mListHumanReadable.add(textBubble);

            if(mOnAddressListener != null){
                mOnAddressListener.onAddressClicked();
            }
        }
    }

    private void showRecipientsInBubble() {
        mAddressLayout.setVisibility(View.VISIBLE);
        mAddressInput.requestFocus();
        mRecipientsView.setVisibility(View.GONE);
        mContactList.setVisibility(View.VISIBLE);
    }

    /**
     * Collapses the bubbles into a single text line, which falls back to the "to" label when there
     * are no recipients; tapping it restores the bubbles.
     */
    public void showRecipientsInText() {
        mAddressLayout.setVisibility(View.GONE);
        String recipients = getRecipients();
        mRecipientsView.setHint(TextUtils.isEmpty(recipients) ? mActivity.getString(R.string.lbl_to) : recipients);
        mRecipientsView.setVisibility(View.VISIBLE);
        mContactList.setVisibility(View.GONE);
    }

    private String getInputAddress() {
        return mAddressInput.getText().toString().trim();
    }

    public void setAddressViewBackgroundColor(final int color) {
        mAddressView.setBackgroundColor(color);
    }

    // The first child is the edit text, so bubble indexes start from 1
    private void removeChild(final int index, final String canonical) {
        mListCanonical.remove(index);
        mListHumanReadable.remove(index);
        mAddressLayout.removeView(mAddressLayout.getChildAt(index + 1));
        if (mAddressLayout.getChildCount() == 1) {
            mAddressInput.setHint(mActivity.getString(R.string.lbl_to));
        }
    }

    /**
     * Acts only when the field is empty and at least one bubble exists. Each press increments
     * mDelCount. The first press (count 0) tints the last bubble, and the second press (count 1),
     * or any press while that bubble already has focus, moves focus onto it. Returns true when the
     * press was consumed.
     */
    private boolean handleDelKey() {
        final View lastView = mAddressLayout.getChildAt(mAddressLayout.getChildCount() - 1);
        final String input = getInputAddress();
        if (TextUtils.isEmpty(input) && mAddressLayout.getChildCount() > 1) {
            if (mDelCount == 1 || lastView.hasFocus()) {
                lastView.requestFocus();
            } else {
                lastView.setBackground(DrawableUtil.getRoundRect(AndroidUtil.getColor(R.color.address_bubble_del_bg), Units.dp(15f)));
            }
            mDelCount++;
            return true;
        }
        return false;
    }

    /**
     * Joins labels with the separator and then drops the trailing separator, which is 2 characters
     * long. For example, ["Ann", "Bob"] becomes "Ann, Bob", and an empty list gives "".
     */
    private String getRecipients() {
        final StringBuilder sb = new StringBuilder();
        for (String name : mListHumanReadable){
            sb.append(name);
            sb.append(RECIPIENT_SEPARATE_SHOW);
        }
        if (sb.length() > 2) {
            sb.delete(sb.length() - 2, sb.length());
        }
        return sb.toString();
    }

    public void setOnBackClickListener(final TopBar.OnBackClickListener callback) {
        mOnBackClickListener = callback;
    }

    /**
     * Returns the internal list itself, so changes made by the caller change this view's state.
     */
    public List<String> getRecipientsList() {
        return mListCanonical;
    }

    /**
     * Replaces only the canonical list; the labels and bubbles are not touched.
     */
    public void setRecipientsList(List<String> list) {
        mListCanonical = list;
    }

    public void setNextFocusDown(int nextFocus) {
        mAddressInput.setNextFocusDownId(nextFocus);
    }

    View.OnClickListener mBackClickListener = v -> {
        if (mOnBackClickListener != null) {
            mOnBackClickListener.onBackClicked();
        }
    };
    /**
     * When the press is not consumed, the field text is cleared. Otherwise, once mDelCount goes
     * above 1 the last bubble is removed, so the second press in a row removes it. The bubble's
     * tag supplies its canonical address.
     */
    View.OnClickListener mDeleteKeyClickListener = v -> {
        if (!handleDelKey()) {
            mAddressInput.setText("");
        } else if (mDelCount > 1) {
            final View lastView = mAddressLayout.getChildAt(mAddressLayout.getChildCount() - 1);
            String canonical = (String) lastView.getTag();
            removeChild(mAddressLayout.indexOfChild(lastView) - 1, canonical);
            mDelCount = 0;
        }
    };

    /**
     * A contact with one phone is added directly and one with several opens a chooser dialog;
     * contacts without phones are ignored. The click type is not used.
     */
    @Override
    public void onContactClicked(@NonNull final Contact contact, @NonNull final ContactAdapter.ClickType clickType) {
        if (contact == null) {
            return;
        }
        List<Contact.Entry> entries = contact.getPhones();
        if (entries == null || entries.size() == 0){
            return;
        }
        if (entries.size() > 1) {
            displayContactListDialog(contact);
        } else {
            addNumberToListRecipients(contact.getPhones().get(0).uri, contact);
            mAddressInput.setText("");
            mAddressInput.requestFocus();
        }
    }

    /**
     * The tapped row position is used as an index into contact.getPhones(); the dialog closes
     * after the number is added.
     */
    private void displayContactListDialog(@NonNull final Contact contact) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        final View view = mActivity.getLayoutInflater().inflate(R.layout.contact_select, null);

        builder.setView(view);
        final ListView dropDown = view.findViewById(R.id.phone_list);
        final TextView nameView = view.findViewById(R.id.contact_name);

        nameView.setText(contact.getDisplayName());

        final PhoneNumberAdapter adapter = new PhoneNumberAdapter(mActivity, contact);
        dropDown.setAdapter(adapter);
        final AlertDialog dialog = builder.create();
        dropDown.setOnItemClickListener((parent, row, position, id) -> {
            addNumberToListRecipients(contact.getPhones().get(position).uri, contact);
            mAddressInput.setText("");
            mAddressInput.requestFocus();
            dialog.dismiss();
        });
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }
}
