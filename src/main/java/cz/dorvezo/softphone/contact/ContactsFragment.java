package cz.dorvezo.softphone.contact;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.SearchTabFragment;

/**
 * The contacts tab of the home screen.
 */
public class ContactsFragment extends SearchTabFragment {
    public ContactsFragment() {
        super(R.string.contacts_empty);
    }
}
