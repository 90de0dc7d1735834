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

import org.robolectric.Robolectric;

/**
 * The device's address book (ContactsContract), which Robolectric has none of, for runs and tests: raw contacts and
 * their data rows in SQLite, each raw contact its own contact; it answers the data and phone lookup queries the app
 * and the library make. Other queries find nothing.
 */
public class AddressBookProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    /** Installs an empty address book. */
    public static void install() {
        Robolectric.buildContentProvider(AddressBookProvider.class).create(ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT,"
                + " data2 TEXT, data3 TEXT)");
        mDb.execSQL("CREATE VIEW view_data AS SELECT d._id, d.raw_contact_id AS contact_id, d.mimetype, d.data1,"
                + " d.data2, d.data3, (SELECT n.data1 FROM data n WHERE n.raw_contact_id = d.raw_contact_id"
                + " AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name FROM data d");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (uri.getPathSegments().get(0)) {
            case "data":
                return mDb.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
            case "phone_lookup":
                return mDb.query("view_data", new String[]{"contact_id AS _id"}, "mimetype = ? AND data1 = ?",
                        new String[]{Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment()}, null, null, null);
            default:
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        return ContentUris.withAppendedId(uri, mDb.insertOrThrow(table, null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
