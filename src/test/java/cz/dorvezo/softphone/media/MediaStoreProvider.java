package cz.dorvezo.softphone.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import cz.dorvezo.softphone.util.MediaType;
import cz.dorvezo.softphone.util.MediaUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The device's media store (MediaStore.Files), which Robolectric has none of, for runs and tests:
 * the files the media scanner found, in an SQLite table with the columns the media screens read.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    /** Installs the media store holding copies of the files in the device's Download folder. */
    public static void install(File... files) throws IOException {
        // The provider is registered under MediaStore.AUTHORITY, so MediaStore queries from the
        // app reach this table. It must be created before the loop, because the inserts write
        // straight into its mDb.
        MediaStoreProvider store = Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY).get();
        // the thumbnails the device makes of them: Robolectric decodes none, so each is a plain one
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
        // Copies go under the public Download folder, so every _data path names a real file in
        // external storage.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        for (File file : files) {
            File copy = new File(dir, file.getName());
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            MediaType type = MediaType.fromMimeType(MediaUtils.getMimeType(copy));
            ContentValues values = new ContentValues();
            // Only images, videos and audio get their MediaStore type number. Anything else gets
            // 0, which MediaStore uses for "none".
            values.put("media_type", type == MediaType.IMAGE || type == MediaType.VIDEO || type == MediaType.AUDIO ? type.toMediaStoreInt() : 0);
            values.put("_data", copy.getPath());
            // The title is the name with its last extension dropped: "photo.png" gives "photo",
            // "a.b.mp4" gives "a.b", and a name with no dot stays whole.
            values.put("title", copy.getName().replaceFirst("\\.[^.]*$", ""));
            values.put("mime_type", MediaUtils.getMimeType(copy));
            values.put("bucket_display_name", dir.getName());
            // Every copy sits in the same folder, so all rows share one bucket id and one bucket
            // name.
            values.put("bucket_id", dir.getPath().hashCode());
            // The file's modification time in milliseconds stands in as the capture time.
            values.put("datetaken", copy.lastModified());
            store.mDb.insert("files", null, values);
        }
    }

    @Override
    public boolean onCreate() {
        // The database lives only in memory, so each provider built by install starts empty.
        mDb = SQLiteDatabase.create(null);
        // Install never sets orientation, so every row reads 0.
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type INTEGER, _data TEXT, title TEXT, mime_type TEXT,"
                + " orientation INTEGER DEFAULT 0, bucket_display_name TEXT, bucket_id INTEGER, datetaken INTEGER)");
        return true;
    }

    /**
     * The URI is ignored, so every query reads the one table. The projection must not be null,
     * because its columns are joined into the SQL as given.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // As the platform's provider, the selection goes in parentheses (GalleryFragment closes them to group).
        return mDb.rawQuery("SELECT " + TextUtils.join(",", projection) + " FROM files"
                + (selection == null ? "" : " WHERE (" + selection + ")")
                + (sortOrder == null ? "" : " ORDER BY " + sortOrder), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * The store is read-only to the app: insert, delete and update change nothing and report null
     * or 0.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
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
