/*
 * Backs the contacts authority with an in-memory SQLite database: contacts, raw_contacts and data
 * tables, plus two views that add derived columns. query, insert, update and delete pick the table
 * from the URI's first path segment. Inserting a raw contact without a contact id creates a
 * contact of its own. The first structured name written for it sets the contact's display name,
 * and an aggregation exception update moves a raw contact into another's contact. install seeds
 * rows directly through the database, and accountRows reads back what the app wrote for an account
 * type. Setting rejectedNumber makes any insert of that number throw.
 */
package cz.dorvezo.softphone.contact;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.util.Log;

import org.robolectric.Robolectric;

/**
 * The device's contacts provider (ContactsContract), which Robolectric has none of, for runs and tests:
 * contacts, raw contacts with their account and data rows in SQLite, with only the paths and columns the
 * app reads and writes. A new raw contact is a contact of its own, named by its structured name, until a
 * keep-together aggregation exception joins it to another.
 */
public class ContactsProvider extends ContentProvider {
    /**
     * Tag for the log line written on each insert.
     */
    private static final String TAG = "ContactsProvider";
    /**
     * Created in onCreate with no path, so its rows live only as long as this provider.
     */
    private SQLiteDatabase mDb;
    /** A number the provider refuses to store: the operation writing it fails. */
    String rejectedNumber;

    /** Installs the provider holding the device's contacts, given as name and phone number pairs. */
    public static ContactsProvider install(String... namesAndNumbers) {
        // Registers the provider under the contacts authority, so resolver calls on that authority
        // reach it. create runs onCreate, which builds the schema the loop below writes to.
        ContactsProvider provider = Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY).get();
        // Stepping by two with i + 1 < length drops a trailing name that has no number.
        for (int i = 0; i + 1 < namesAndNumbers.length; i += 2) {
            ContentValues contact = new ContentValues();
            contact.put("display_name", namesAndNumbers[i]);
            // The new contact's id is reused as its raw contact's id, so the first pair gets
            // contact 1 and raw contact 1.
            long id = provider.mDb.insert("contacts", null, contact);
            // The lookup key is "lookup" followed by the id, for example lookup1.
            provider.mDb.execSQL("UPDATE contacts SET lookup = 'lookup' || _id WHERE _id = ?", new Object[]{id});
            provider.mDb.execSQL("INSERT INTO raw_contacts (_id, contact_id) VALUES (?, ?)", new Object[]{id, id});
            provider.mDb.execSQL("INSERT INTO data (raw_contact_id, mimetype, data1) VALUES (?, ?, ?)",
                    new Object[]{id, StructuredName.CONTENT_ITEM_TYPE, namesAndNumbers[i]});
            // data2 holds the phone type, here mobile.
            provider.mDb.execSQL("INSERT INTO data (raw_contact_id, mimetype, data1, data2) VALUES (?, ?, ?, ?)",
                    new Object[]{id, Phone.CONTENT_ITEM_TYPE, namesAndNumbers[i + 1], Phone.TYPE_MOBILE});
        }
        return provider;
    }

    /** The data rows of the raw contacts of an account type: "name: number (label)", one per phone. */
    public String accountRows(String accountType) {
        StringBuilder rows = new StringBuilder();
        // Each data row of the account's raw contacts is joined to the structured name row of the
        // same raw contact. Only rows whose data10 equals the account type are listed.
        try (Cursor cursor = mDb.rawQuery("SELECT n.data1, d.data1, d.data3 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                + " JOIN data n ON n.raw_contact_id = r._id AND n.mimetype = ? WHERE r.account_type = ? AND d.data10 = ?",
                new String[]{StructuredName.CONTENT_ITEM_TYPE, accountType, accountType})) {
            while (cursor.moveToNext())
                rows.append(String.format("%s: %s (%s)%n", cursor.getString(0), cursor.getString(1), cursor.getString(2)));
        }
        return rows.toString();
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, starred INTEGER DEFAULT 0, lookup TEXT)");
        mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT, account_name TEXT, sync1 TEXT)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data10 TEXT)");
        // has_phone_number counts phone rows over all raw contacts of the contact, so it can be
        // greater than 1.
        mDb.execSQL("CREATE VIEW view_contacts AS SELECT *, (SELECT COUNT(*) FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                + " WHERE r.contact_id = contacts._id AND d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM contacts");
        // The LEFT JOIN keeps data rows whose raw contact has no contact; display_name is then
        // null.
        mDb.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id, c.display_name FROM data d"
                + " JOIN raw_contacts r ON d.raw_contact_id = r._id LEFT JOIN contacts c ON r.contact_id = c._id");
        return true;
    }

    // contacts, raw_contacts, data (data/phones too), aggregation_exceptions, phone_lookup
    private static String table(Uri uri) {
        // Only the first segment counts, so data/phones is served as data.
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        // Matches data1 exactly against the last path segment and returns the owning contact ids
        // as _id, one row per matching phone row.
        if (table.equals("phone_lookup"))
            return mDb.query("view_data", new String[]{"contact_id AS _id"}, "mimetype = ? AND data1 = ?",
                    new String[]{Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment()}, null, null, null);
        // contacts and data are read through their views; any other name is queried as a table.
        String from = table.equals("contacts") ? "view_contacts" : table.equals("data") ? "view_data" : table;
        // Projection, selection, arguments and sort order are passed from the caller unchanged.
        return mDb.query(from, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.i(TAG, table(uri) + " " + values);
        // Thrown before anything is written, so a rejected operation leaves no row.
        if (rejectedNumber != null && rejectedNumber.equals(values.getAsString("data1")))
            throw new IllegalArgumentException("Rejected " + rejectedNumber);
        long id = mDb.insert(table(uri), null, values);
        // A raw contact without a contact_id gets a new empty contact. Naming display_name as the
        // null column lets SQLite insert a row with no values.
        if (table(uri).equals("raw_contacts") && values.get("contact_id") == null)
            mDb.execSQL("UPDATE raw_contacts SET contact_id = ? WHERE _id = ?",
                    new Object[]{mDb.insert("contacts", "display_name", new ContentValues()), id});
        // COALESCE keeps a name already set, so only the first structured name of a contact
        // becomes its display name.
        if (table(uri).equals("data") && StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype")))
            mDb.execSQL("UPDATE contacts SET display_name = COALESCE(display_name, ?) WHERE _id ="
                    + " (SELECT contact_id FROM raw_contacts WHERE _id = ?)", new Object[]{values.get("data1"), values.get("raw_contact_id")});
        // The new row id is appended to the URI, for example raw_contacts/5.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only aggregation exceptions are handled; any other table reports no rows changed.
        if (!table(uri).equals("aggregation_exceptions"))
            return 0;
        // keep together: the first raw contact joins the second one's contact
        mDb.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?) WHERE _id = ?",
                new Object[]{values.getAsLong("raw_contact_id2"), values.getAsLong("raw_contact_id1")});
        // Removes contacts that no raw contact points to any more, such as raw contact 5's former
        // contact.
        mDb.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        // Before raw contacts are deleted, their data rows are removed using the same selection.
        if (table.equals("raw_contacts"))
            mDb.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + selection + ")", selectionArgs);
        // contacts/<id> deletes that one contact by the id in the path, ignoring the selection.
        if (table.equals("contacts") && uri.getPathSegments().size() > 1)
            return mDb.delete(table, "_id = ?", new String[]{uri.getLastPathSegment()});
        // Other tables are deleted by the caller's selection, returning the count removed.
        return mDb.delete(table, selection, selectionArgs);
    }
}
