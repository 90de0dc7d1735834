/*
 * Wizard step that requests permission to read contacts under REQUEST_CODE_CONTACT_READ; its
 * title, description text and image go in the arguments bundle. It is shown only when the address
 * book feature is enabled and a contacts permission is still missing.
 */
package cz.dorvezo.wizard;

import android.os.Bundle;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.contact.ContactFilterHandler;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Permissions;

public class ContactsPermissionFragment extends PermissionFragment {

    public ContactsPermissionFragment() {
        super(REQUEST_CODE_CONTACT_READ, Permissions.CONTACT);
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE, R.string.wizard_contacts_title);
        args.putString(KEY_TEXT, AndroidUtil.getString(R.string.form_permissions_contacts_description));
        args.putInt(KEY_IMAGE, R.drawable.form_permissions_contacts);
        this.setArguments(args);
    }

    @Override
    public boolean wantsToBeShown() {
        // The address book check comes first, so the permission scan in the base class is skipped
        // when the address book is disabled.
        return ContactFilterHandler.isAddressBookEnabled() && super.wantsToBeShown();
    }

    @Override
    @NonNull
    protected String getHiveID() {
        return "contacts_permission";
    }
}
