/*
 * Detail screen for one contact, built on DetailActivity. loadDetailInfo reads the contact from
 * the intent, and createAdapter builds the rows from getContact(). The toolbar gets edit and
 * delete only for address-book contacts. It gets invite only when the contact has a phone,
 * invitations are enabled, and that number isn't a smart contact. Edit hands off to the system
 * contacts editor, and delete goes through a confirmation dialog and the content resolver. Either
 * way the address book is synced again afterwards.
 */
package cz.dorvezo.softphone.contact;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.forms.activity.InviteFriendsActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.softphone.app.DetailActivity;
import cz.dorvezo.softphone.app.DetailActivityAdapter;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

/**
 * Shows a contact: the one whose ContactId the intent carries ({@link Contact#INTENT_EXTRA_CONTACT}),
 * or a number not in any book ({@link Contact#INTENT_EXTRA_DISPLAY_NAME} and
 * {@link Contact#INTENT_EXTRA_URI}).
 */
public class ContactDetailActivity extends DetailActivity {
	private static final Log LOG = new Log(ContactDetailActivity.class);

	@Override
	protected DetailActivityAdapter createAdapter() {
		return new ContactDetailAdapter(this, getContact());
	}

	@Override
	protected DetailInfo loadDetailInfo() {
		Contact contact = Contact.from(getIntent());
		// Null when the intent carries no usable contact.
		return contact == null ? null : new ContactDetailInfo(contact);
	}

	@Override
	protected void initializeMenu() {
		super.initializeMenu();
		Menu menu = getToolbar().getMenu();
		// A contact without a ContactId gets neither edit nor delete.
		ContactId id = getContact().getContactId();
		// Only the address book's own contacts can be edited or deleted here; the other books
		// come from their servers.
		if (id != null && id.source == ContactSource.ADDRESS_BOOK) {
			menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.contact_edit);
			menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.contact_delete);
		}
		Contact.Entry phone = getContact().getFirstPhone();
		// Invite appears only when the first number isn't found among the smart contacts, that is,
		// its owner isn't already a user of the service.
		if (phone != null && !"none".equals(SoftphoneGuiContext.instance().invitationMode.get())
				&& Instance.Contacts.Smart.find(phone.cUri) == null) {
			menu.add(Menu.NONE, MENU_INVITE, Menu.NONE, R.string.contact_invite);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_EDIT:
				startActivityForResult(new Intent(Intent.ACTION_EDIT, getContactUri()), REQUEST_EDIT);
				return true;
			case MENU_DELETE:
				new AlertDialog.Builder(this)
						.setMessage(R.string.contact_delete_confirm)
						.setPositiveButton(R.string.contact_delete, (dialog, which) -> deleteContact())
						.setNegativeButton(android.R.string.cancel, null)
						.show();
				return true;
			case MENU_INVITE:
				// getFirstPhone is non-null here, because the invite item is added only when it
				// was.
				InviteFriendsActivity.startInviteActivity(getContact().getFirstPhone().cUri);
				return true;
		}
		return super.onMenuItemClick(item);
	}

	@NonNull
	private Uri getContactUri() {
		// The address book's id is a numeric string that is parsed into the system contacts URI.
		// Only edit and delete reach this method, and they are offered only for address-book
		// contacts.
		return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(getContact().getContactId().id));
	}

	private void deleteContact() {
		// The resolver returns the number of rows it removed; this is logged, so a zero shows when
		// nothing matched.
		int deleted = getContentResolver().delete(getContactUri(), null, null);
		LOG.info("Deleted %d contact(s) %s", deleted, getContact().getContactId());
		// Synced before finishing, so the app's contact lists drop the deleted contact.
		Instance.Contacts.sync(ContactSource.ADDRESS_BOOK);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// REQUEST_ADD is handled the same way, although this class itself starts only
		// REQUEST_EDIT.
		if (requestCode == REQUEST_EDIT || requestCode == REQUEST_ADD) {
			// The address book changed outside the app: it is read again and the contact shown anew.
			Instance.Contacts.sync(ContactSource.ADDRESS_BOOK);
			recreate();
		}
	}
}
