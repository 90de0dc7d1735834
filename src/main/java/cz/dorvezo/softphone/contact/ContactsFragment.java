/*
 * Home-screen contacts tab that owns a ContactListView and keeps it in step with three inputs.
 * These are the search text from updateQueryString, the source picked in the toolbar filter's
 * popup, and contact changes reported through Application.listeners. Each refresh reruns
 * searchContacts with the stored query and a limit of 200. mContactList stays null until
 * onCreateView runs, so the query and change callbacks check it first. Row clicks call or message
 * the contact's first number, or open ContactDetailActivity.
 */
package cz.dorvezo.softphone.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.app.Application;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilterHandler;
import cz.dorvezo.contact.OnContactSourceSelectionListener;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.SearchTabFragment;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.HomeActionBarAdapter;
import cz.dorvezo.util.ViewUtil;

/**
 * The contacts tab of the home screen: the selected source's contacts, narrowed by the toolbar's
 * search; the toolbar's filter button switches the source when there are several.
 */
public class ContactsFragment extends SearchTabFragment implements OnContactSourceSelectionListener,
        ContactAdapter.OnContactClicked, Listeners.OnContactsChanged {
    /**
     * Allows up to 200 rows per source, four times the list's own default of 50.
     */
    private static final int SEARCH_LIMIT = 200;

    private ContactListView mContactList;
    /**
     * Kept outside the view, so a rebuilt list starts with the last search; null lists the first
     * contacts.
     */
    @Nullable private String mQuery;

    public ContactsFragment() {
        super(R.string.contacts_empty);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contacts_fragment, container, false);
        mContactList = view.findViewById(R.id.contact_list);
        mContactList.setEmptyView(view.findViewById(R.id.empty));
        mContactList.setOnContactClicked(this);
        // Fills the list right away, using any query that arrived while there was no view.
        mContactList.searchContacts(mQuery, SEARCH_LIMIT);
        // Registered here and unregistered in onDestroyView, so change events stop together with
        // the view.
        Application.listeners.register(this);

        // The hosting activity must be a HomeActionBarActivity, because the filter label lives in
        // its action bar and not in this fragment's layout.
        TextView filter = ((HomeActionBarAdapter.HomeActionBarActivity) requireActivity()).getHomeActionBarAdapter().getContactFilter();
        // When no source is selected, the label keeps its current text.
        showSource(filter, ContactFilterHandler.getSelectedSource());
        filter.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(v.getContext(), v);
            Menu menu = popup.getMenu();
            // The popup is built anew on each click, so it lists the sources as they are at that
            // moment.
            ContactFilterHandler.populateMenu(menu);
            ViewUtil.API.applyFontToMenu(menu, true);
            popup.setOnMenuItemClickListener(menuItem -> {
                // This fragment is passed as the listener for the chosen menu id, and the label
                // then takes the item's title.
                ContactFilterHandler.selectSourceFromId(this, menuItem.getItemId());
                filter.setText(menuItem.toString());
                return true;
            });
            popup.show();
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        Application.listeners.unregister(this);
        super.onDestroyView();
    }

    private static void showSource(@NonNull TextView filter, @Nullable ContactSource source) {
        if (source != null) {
            filter.setText(source.getLabel());
        }
    }

    @Override
    public void onContactSourceSelection(ContactFilterHandler.SoftphoneContactFilter filter) {
        // The choice is kept, so the tab and the other contact lists start on it next time.
        if (filter != ContactFilterHandler.SoftphoneContactFilter.SMART_CONTACT) {
            // Saved as the source's numeric value in string form; the smart choice is applied but
            // not saved.
            GuiContext.instance().selectedContactSource.set(String.valueOf(ContactFilterHandler.getContactSource(filter).value));
        }
        mContactList.onContactSourceSelection(filter);
    }

    @Override
    public void onContactsChanged(@NonNull ContactSource source) {
        // Change events can arrive before the view exists; in that case the stored query is
        // applied when it is created.
        if (mContactList != null) {
            mContactList.searchContacts(mQuery, SEARCH_LIMIT);
        }
    }

    @Override
    public void updateQueryString(@Nullable String queryText) {
        // Stored even without a view, so onCreateView can apply it later.
        mQuery = queryText;
        if (mContactList != null) {
            mContactList.searchContacts(queryText, SEARCH_LIMIT);
        }
    }

    @Override
    public void onContactClicked(@NonNull Contact contact, @NonNull ContactAdapter.ClickType clickType) {
        // Call and message use only the first number, and a contact with no phone ignores those
        // clicks.
        Contact.Entry phone = contact.getFirstPhone();
        switch (clickType) {
            case CALL:
                if (phone != null) {
                    // The single-tap dial action set chooses how the call is placed. Message
                    // instead builds a set holding one Message action.
                    Utils.performCallAction(phone.cUri, DialActionSet.dialActionSetForSingleTap(), "contacts", null);
                }
                break;
            case MESSAGE:
                if (phone != null) {
                    Utils.performCallAction(phone.cUri, DialActionSet.dialActionSetForDialAction(
                            new DialAction(DialAction.Type.Message)), "contacts", null);
                }
                break;
            // A click on the row itself opens the detail screen, identified by the contact's id.
            default:
                startActivity(new Intent(getActivity(), ContactDetailActivity.class)
                        .putExtra(Contact.INTENT_EXTRA_CONTACT, contact.getContactId()));
                break;
        }
    }
}
