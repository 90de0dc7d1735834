/*
 * Static helpers for the Android contacts provider. Methods that query contacts first check
 * READ_CONTACTS and, when it is not granted, return an empty list, false or null.
 * isFavouriteContact uses isInContacts to reach the remote user's contact id and then calls
 * isContactStarred. getLookupUri needs getLookupKey to find the contact row before it builds the
 * URI, and isContactSourceConfigured searches the sources from Instance.Contacts.
 */
package cz.dorvezo.libsoftphone.internal;

import android.Manifest;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;

import java.util.ArrayList;
import java.util.List;

public class ContactsUtil {

    private static final Log LOG = new Log(ContactsUtil.class);

    /**
     * @param event full event
     * @return whether remote user has a valid contact ID
     */
    public static boolean isInContacts(final CallEvent event) {
        // The remote user count is checked before getRemoteUser is called.
        if (event == null || event.getRemoteUserCount() == 0) {
            return false;
        }

        RemoteUser remoteUser = event.getRemoteUser();
        if (remoteUser == null ||
                remoteUser.toStreamParty().contactId == null) {
            return false;
        }

        // A null contactId or an empty id counts as not in contacts. Any non-empty id counts as in
        // contacts, without a provider query.
        return !remoteUser.toStreamParty().contactId.id.isEmpty();
    }

    /**
     * determines if the remote contact of the event is marked as a favorite contact
     */
    public static boolean isFavouriteContact(final CallEvent event) {
        if (event == null) {
            return false;
        }
        // The contact id is read only after isInContacts has confirmed that it is non-null and
        // non-empty.
        if (!isInContacts(event)) {
            return false;
        }
        return isContactStarred(event.getRemoteUser().toStreamParty().contactId.id);
    }

    /**
     * returns all starred contacts
     * @return list of all filtered starred contactID's
     */
    public static List<String> getStarredContacts() {
        List<String> contactIDs = new ArrayList<>();

        if (!AndroidUtil.checkPermission(Manifest.permission.READ_CONTACTS)) {
            return contactIDs;
        }

        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.STARRED
        };

        // The starred flag is compared as the text '1', and only _ID is read from each row.
        String selection = ContactsContract.Contacts.STARRED + "='1'";
        Cursor cursor = AndroidUtil.getContext().getContentResolver().query(uri, projection, selection, null, null);

        // The result is never null. It is an empty list when the permission is missing, the query
        // returns null or no row matches.
        if (cursor != null && cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                contactIDs.add(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)));
            }
        }
        // The cursor is closed whether or not any rows were read.
        if (cursor != null) {
            cursor.close();
        }

        return contactIDs;
    }

    /**
     * determines if a contact with a contact ID is marked as a favorite contact (avoids iteration over whole contacts list)
     */
    public static boolean isContactStarred(String contactID) {

        if (!AndroidUtil.checkPermission(Manifest.permission.READ_CONTACTS)) {
            return false;
        }

        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.STARRED
        };

        // restrict to the specific ContactID
        String selection = ContactsContract.Contacts.STARRED + "='1' AND " + ContactsContract.Contacts._ID + "=?";
        // Both conditions are in one query, so a row comes back only if the contact has this id
        // and is starred. A count above zero is therefore the answer.
        String[] selectionArgs = {String.valueOf(contactID)};
        Cursor cursor = AndroidUtil.getContext().getContentResolver().query(uri, projection, selection, selectionArgs, null);

        // A null cursor is treated as not starred.
        if (cursor == null) { return false; }

        boolean isStarred = cursor.getCount() > 0;

        cursor.close();

        return isStarred;
    }

    public static String getLookupKey(final String contactId) {

        if (!AndroidUtil.checkPermission(Manifest.permission.READ_CONTACTS)) {
            return null;
        }

        final Uri uri = ContactsContract.Contacts.CONTENT_URI;
        final String[] projection = {ContactsContract.Contacts.LOOKUP_KEY};
        final String selection = ContactsContract.Contacts._ID + " = ?";
        final String[] selectionArgs = {String.valueOf(contactId)};

        // This query goes through the application context, unlike the other queries in this class.
        final Cursor cursor = AndroidUtil.getApplicationContext().getContentResolver().query(uri, projection, selection, selectionArgs, null);
        if (cursor == null) { return null; }
        // Returns null when no contact has this id, and the cursor is closed on both paths.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        // Column 0 is LOOKUP_KEY, the only column in the projection.
        final String lookupKey = cursor.getString(0);
        cursor.close();
        return lookupKey;
    }

    public static String getLookupUri(final String contactId) {
        // A null or empty id returns null before any query is made.
        if (TextUtils.isEmpty(contactId)) {
            return null;
        }

        final String lookupKey = getLookupKey(contactId);
        if (lookupKey == null) {
            return null;
        }

        // The id is parsed as a long. The only check before parsing is that getLookupKey found a
        // row with this _ID.
        Uri contactUri = ContactsContract.Contacts.getLookupUri(Long.parseLong(contactId), lookupKey);
        return contactUri.toString();
    }

    public static boolean isContactSourceConfigured(ContactSource source) {
        // The search is linear and uses source.equals, so source must be non-null. It returns
        // false when no sources are configured.
        for (ContactSource s : Instance.Contacts.getSources()) {
            if (source.equals(s)) {
                return true;
            }
        }

        return false;
    }

}
