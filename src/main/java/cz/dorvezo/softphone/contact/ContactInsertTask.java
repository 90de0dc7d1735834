/*
 * Rebuilds the device's softphone contacts off the main thread. onPreExecute picks the first
 * account of the softphone type and loads the app name and profile mime type. doInBackground then
 * deletes every raw contact of that account type and every data row of that mime type, re-creates
 * a raw contact for each device contact that has phone numbers and no raw contact of the type, and
 * requests a sync. A lock-guarded static instance lets only one run at a time, and it is freed
 * only ten seconds after a run ends or is cancelled, so starts in between are dropped.
 */
package cz.dorvezo.softphone.contact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;

import java.util.ArrayList;

import lombok.NonNull;

public class ContactInsertTask extends AsyncTask<Void, Void, Boolean> {
    private static final Log LOG = new Log(ContactInsertTask.class);

    // Global instance of this task. It is used to ensure that Insert Task is started only if the last one was already finished.
    private static ContactInsertTask sInstance;

    /**
     * Every read and write of sInstance goes through this lock, because starts can come from any
     * caller while resetInstance runs later from a posted callback.
     */
    private static final Object sInstanceLock = new Object();

    /**
     * Ten seconds between the end of one run and the earliest next start.
     */
    private static final long MIN_NEXT_SYNC_DELAY_MILLIS = 10 * 1_000;

    /**
     * These fields are set in onPreExecute before doInBackground reads them; mSoftphoneAccount
     * stays null only when no account exists, and the task is then cancelled before any background
     * work.
     */
    private String mAccountMimeType;
    private String mAppName;
    private Account mSoftphoneAccount;
    /**
     * Starts false for each new task and is set by commitChanges but never reset, so a single
     * failed batch makes the whole run report failure.
     */
    private boolean mFailed;

    private ContactInsertTask() {
    }

    @Override
    protected void onPreExecute() {
        final AccountManager am = AccountManager.get(AndroidUtil.getApplicationContext());
        final Account[] accounts = am.getAccountsByType(AndroidUtil.getString(R.string.softphone_account_type));
        // With no account of the softphone type there is nothing to sync into; cancelling here
        // makes AsyncTask skip doInBackground and call onCancelled, which still frees the slot
        // after the delay.
        if (accounts.length == 0) {
            LOG.warning("No Softphone accounts found, returning.");
            cancel(true);
            return;
        }
        // Only the first account of the type is used, although the delete below matches by type
        // and so also reaches raw contacts of any other account of that type.
        mSoftphoneAccount = accounts[0];
        mAppName = AndroidUtil.getString(R.string.app_name);
        mAccountMimeType = AndroidUtil.getString(R.string.softphone_profile_mime_type);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        LOG.debug("Starting sync");
        // Deleting before adding rebuilds the whole set from the current device contacts, so
        // numbers removed from a contact do not linger in the softphone copies.
        deleteAllSoftphoneContacts(mSoftphoneAccount);
        addContactEntriesForAccount(mSoftphoneAccount);

        final Bundle settingsBundle = new Bundle();
        // The expedited and manual flags ask the sync framework to run this request now rather
        // than waiting for its schedule.
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        // The sync request is sent on every completed run, even when some batches failed in
        // commitChanges; the result tells whether any did.
        ContentResolver.requestSync(mSoftphoneAccount, ContactsContract.AUTHORITY, settingsBundle);
        return !mFailed;
    }

    @Override
    protected void onPostExecute(@NonNull Boolean result) {
        //noinspection ConstantConditions
        if (result == null) {
            throw new NullPointerException("result");
        }
        LOG.debug("Contact insertion %s", result ? "finished successfully" : "failed");
        // The slot is freed only after MIN_NEXT_SYNC_DELAY_MILLIS, not now, so a burst of start
        // requests right after a run is dropped instead of starting back-to-back runs.
        AndroidUtil.handler.postDelayed(this::resetInstance, MIN_NEXT_SYNC_DELAY_MILLIS);
    }

    @Override
    protected void onCancelled() {
        LOG.debug("Task was cancelled");
        // Prevent calling next sync immediately;
        AndroidUtil.handler.postDelayed(this::resetInstance, MIN_NEXT_SYNC_DELAY_MILLIS);
    }

    /**
     * A new task is built on every call but runs only if it wins the slot; a losing task is
     * discarded. AsyncTask.execute must be called on the main thread.
     */
    public static void tryStartInsertTask() {
        final ContactInsertTask task = new ContactInsertTask();
        if (trySetInstance(task)) {
            task.execute();
        } else {
            LOG.debug("Cannot start insert task now, the last one has not been finished yet!");
        }
    }

    /**
     * This reports only whether the slot is free at this instant, so a later tryStartInsertTask
     * can still lose the race.
     */
    protected static boolean canStartSync() {
        synchronized (sInstanceLock){
            return sInstance == null;
        }
    }

    private static boolean trySetInstance(@NonNull ContactInsertTask task) {
        //noinspection ConstantConditions
        if (task == null) {
            throw new NullPointerException("task");
        }

        // The test and the assignment sit in one synchronized block, so two concurrent callers
        // cannot both see null and both start a run.
        synchronized (sInstanceLock) {
            if (sInstance != null) {
                LOG.warning("Cannot set sInstance when its not null!");
                return false;
            }
            sInstance = task;
            return true;
        }
    }

    private static final String[] CONTACTS_PROJECTION = new String[]{
            Contacts._ID, Contacts.DISPLAY_NAME
    };

    private static final String[] PHONE_PROJECTION = new String[]{
            Phone.NUMBER, Phone.TYPE, Phone.RAW_CONTACT_ID
    };

    /**
     * Selects the phone-mime-type data rows of one aggregated contact; the two placeholders are
     * filled per contact in addContactEntriesForAccount.
     */
    private static final String PHONE_SELECTION = ContactsContract.Contacts.Data.MIMETYPE + "=? AND " + Phone.CONTACT_ID + "=?";

    private void resetInstance() {
        synchronized (sInstanceLock){
            // The identity check means a task can only ever clear its own registration, never
            // another task's.
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    private void deleteAllSoftphoneContacts(@NonNull Account account) {
        //noinspection ConstantConditions
        if (account == null) {
            throw new NullPointerException("account");
        }

        // Both deletes share one batch: the first removes raw contacts of the account type across
        // every account name, and the second removes data rows that carry the softphone profile
        // mime type wherever they are.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI));
        builder.withSelection(RawContacts.ACCOUNT_TYPE + " = ?", new String[]{account.type});
        ops.add(builder.build());


        builder = ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI));
        builder.withSelection(ContactsContract.Data.MIMETYPE + " =?", new String[]{getMimeType()});
        ops.add(builder.build());

        // A failure here only sets mFailed; doInBackground still goes on to add contacts.
        commitChanges(ops, getContentResolver());
    }

    private String getMimeType() {
        return mAccountMimeType;
    }

    private Context getContext() {
        return AndroidUtil.getApplicationContext();
    }


    private ContentResolver getContentResolver() {
        return getContext().getContentResolver();
    }

    private void addContactEntriesForAccount(@NonNull Account account) {
        //noinspection ConstantConditions
        if (account == null) {
            throw new NullPointerException("account");
        }
        // Operations collect across contacts and are flushed in chunks rather than as one huge
        // batch.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        final ContentResolver contentResolver = getContext().getContentResolver();
        final Cursor contacts = contentResolver.query(
                Contacts.CONTENT_URI,
                CONTACTS_PROJECTION,
                Contacts.HAS_PHONE_NUMBER + " > 0", null, null);
        try {
            // HAS_PHONE_NUMBER > 0 limits the outer query to contacts with at least one number; a
            // null or empty cursor goes straight to the final commit, which does nothing on an
            // empty list.
            if ((contacts != null) && (contacts.getCount() > 0)) {
                while (contacts.moveToNext()) {
                    final String[] selectionArgs = {
                            Phone.CONTENT_ITEM_TYPE,
                            contacts.getString(contacts.getColumnIndex(CONTACTS_PROJECTION[0]))
                    };
                    final Cursor phones = contentResolver.query(Phone.CONTENT_URI, PHONE_PROJECTION, PHONE_SELECTION, selectionArgs, null);
                    try {
                        if ((phones != null) && (phones.getCount() > 0)) {
                            final String contactId = contacts.getString(contacts.getColumnIndex(CONTACTS_PROJECTION[0]));
                            final String displayName = contacts.getString(contacts.getColumnIndex(CONTACTS_PROJECTION[1]));
                            // A non-zero id means the contact already has a raw contact of the
                            // account type, so it is skipped and no duplicate is made.
                            long dbRawContact = lookupSoftphoneRawContact(contentResolver, contactId, account);
                            // If no record has been found, add one!
                            if (dbRawContact == 0) {
                                addContact(operations, displayName, phones);
                                // The flush happens only after addContact has queued a whole
                                // contact, because back-references are indexes into this list and
                                // must stay in the same batch as the raw contact insert they point
                                // to. For example, a contact with two numbers adds 1 + 1 + 2 + 1 =
                                // 5 operations, so a batch can run a little past 250 but never
                                // splits a contact.
                                if (operations.size() > 250) {
                                    commitChanges(operations, contentResolver);
                                }
                            }
                        }
                    } finally {
                        if (phones != null) {
                            phones.close();
                        }
                    }
                }
            }
            // Flushes whatever stayed under the threshold after the last contact.
            commitChanges(operations, contentResolver);
        } finally {
            if (contacts != null) {
                contacts.close();
            }
        }
    }


    private static final String[] RAW_CONTACTS_PROJECTION = new String[]{RawContacts._ID};

    /**
     * Looks up the id of the softphone raw contact belonging to the given contact, or 0 if there is none.
     */
    private long lookupSoftphoneRawContact(@NonNull ContentResolver resolver, @NonNull String contactId, @NonNull Account account) {
        //noinspection ConstantConditions
        if (resolver == null) {
            throw new NullPointerException("resolver");
        }
        //noinspection ConstantConditions
        if (contactId == null) {
            throw new NullPointerException("contactId");
        }
        //noinspection ConstantConditions
        if (account == null) {
            throw new NullPointerException("account");
        }

        long accountContactId = 0;

        final Cursor c =
                resolver.query(
                        RawContacts.CONTENT_URI,
                        RAW_CONTACTS_PROJECTION,
                        RawContacts.CONTACT_ID + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?",
                        new String[]{contactId, account.type},
                        null);
        try {
            // Only the first matching row is read, so a contact with several raw contacts of the
            // type still yields one id.
            if (c != null && c.moveToFirst()) {
                final int idColumn = c.getColumnIndex(RawContacts._ID);
                final String id = c.getString(idColumn);
                accountContactId = Long.parseLong(id);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return accountContactId;
    }

    /**
     * Queues the operations for one contact: a raw contact insert, a name row, one row per phone
     * and an aggregation rule. phones must be positioned before its first row, as a freshly
     * queried cursor is, because the loop begins with moveToNext.
     */
    private void addContact(ArrayList<ContentProviderOperation> operations, String displayName, Cursor phones) {
        // Index to keep the record of the index in the operations array
        // of the operation that inserts the base record. This index value
        // will be provided back-reference when adding data rows to the base
        // record.
        int rawContactInsertIndex = operations.size();

        // Add the operation to insert the base contact row entry
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI));
        // Account type and name bind the new raw contact to the softphone account, which is what
        // the delete by type matches on the next run; SYNC1 stores the app name.
        builder.withValue(RawContacts.ACCOUNT_TYPE, mSoftphoneAccount.type);
        builder.withValue(RawContacts.ACCOUNT_NAME, mSoftphoneAccount.name);
        builder.withValue(RawContacts.SYNC1, mAppName);

        operations.add(builder.build());

        // Add the operation to insert the contact name into the data table.

        builder = ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI));
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex);
        builder.withValue(ContactsContract.Data.MIMETYPE,
                StructuredName.CONTENT_ITEM_TYPE);
        builder.withValue(StructuredName.DISPLAY_NAME, displayName);
        operations.add(builder.build());

        // Add the operation to insert call info into the data table.
        while (phones.moveToNext()) {
            builder = ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI));
            builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex);
            // Each number is stored under the softphone profile mime type rather than the phone
            // mime type, reusing Phone's number, type and label columns. That mime type is the one
            // deleteAllSoftphoneContacts matches. The label is the app_call string formatted with
            // the app name and the number, and DATA10 holds the account type.
            String value = phones.getString(phones.getColumnIndex(PHONE_PROJECTION[0]));
            String line = AndroidUtil.getString(R.string.app_call, mAppName, value);
            builder.withValue(ContactsContract.Data.MIMETYPE, getMimeType());
            builder.withValue(Phone.NUMBER, value);
            builder.withValue(Phone.TYPE, phones.getString(phones.getColumnIndex(PHONE_PROJECTION[1])));
            builder.withValue(Phone.LABEL, line);
            builder.withValue(ContactsContract.Data.DATA10, mSoftphoneAccount.type);
            operations.add(builder.build());
        }

        // Adds an aggregation exception that keeps the new raw contact
        // together with the raw contact of the original contact.
        if (phones.moveToFirst()) {
            // moveToFirst rewinds the cursor that the loop used up, and the first phone row's raw
            // contact id becomes the original to keep together with the new raw contact. The
            // operation is an update because the provider sets aggregation exceptions through
            // update.
            final int rawContactIdColumn =
                    phones.getColumnIndex(PHONE_PROJECTION[2]);
            final String rawContactId = phones.getString(rawContactIdColumn);
            builder = ContentProviderOperation.newUpdate(addCallerIsSyncAdapterParameter(AggregationExceptions.CONTENT_URI));
            builder.withValueBackReference(AggregationExceptions.RAW_CONTACT_ID1,
                    rawContactInsertIndex);
            builder.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, rawContactId);
            builder.withValue(AggregationExceptions.TYPE,
                    AggregationExceptions.TYPE_KEEP_TOGETHER);
            operations.add(builder.build());
        }
    }


    /**
     * Applies the supplied operations to the ContentResolver and clears them; a failure marks the
     * run failed.
     */
    private void commitChanges(@NonNull ArrayList<ContentProviderOperation> operations, @NonNull ContentResolver contentResolver) {
        //noinspection ConstantConditions
        if (operations == null) {
            throw new NullPointerException("operations");
        }
        //noinspection ConstantConditions
        if (contentResolver == null) {
            throw new NullPointerException("contentResolver");
        }

        // A failed batch is dropped, not tried again with the next commit: an operation that
        // failed would fail every later batch too.
        if (operations.size() > 0) {
            try {
                contentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
            } catch (RemoteException e) {
                mFailed = true;
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                mFailed = true;
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                mFailed = true;
                e.printStackTrace();
            }
            // The list is cleared whether or not the batch succeeded, so the caller reuses it
            // empty and rawContactInsertIndex starts again at 0 for the next contact.
            operations.clear();
        }
    }

    /**
     * Helper method to append the {@link ContactsContract#CALLER_IS_SYNCADAPTER}
     * parameter to a {@link Uri} instance.
     */
    private Uri addCallerIsSyncAdapterParameter(@NonNull Uri uri) {
        //noinspection ConstantConditions
        if (uri == null) {
            throw new NullPointerException("uri");
        }
        // With this parameter the contacts provider treats the write as coming from a sync
        // adapter, so deletes remove rows outright instead of marking them for a later sync.
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }
}
