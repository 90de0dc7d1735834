/*
 * Lists a contact's phone numbers on the platform two-line item. ArrayAdapter inflates or reuses
 * each row and fills text1 from the entry's toString. getView then overwrites text1 with the
 * number and sets text2 to its label.
 */
package cz.dorvezo.softphone.contact;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.app.Activity;
import cz.dorvezo.contact.Contact;

/**
 * The phone numbers of a contact, one row each with its label, in the contact's order.
 */
public class PhoneNumberAdapter extends ArrayAdapter<Contact.Entry> {

    public PhoneNumberAdapter(@NonNull Activity activity, @NonNull Contact contact) {
        // The contact's phone list is handed directly to ArrayAdapter as its items.
        super(activity, android.R.layout.simple_list_item_2, android.R.id.text1, contact.getPhones());
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        Contact.Entry entry = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(entry.uri);
        ((TextView) row.findViewById(android.R.id.text2)).setText(entry.label);
        return row;
    }
}
