// Stand-in for Android's media provider (authority media), which Robolectric doesn't have: the
// phone's pictures, as the media scanner lists them, in an in-memory SQLite table that the app
// queries and a test (or the camera) adds rows to, or that a scan of a file (MediaStore.scanFile)
// lists.
package standin.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/**
 * URIs: content://media/external/images/media (query, insert) and .../media/# (query): the
 * pictures with their file (_data), MIME type, orientation, size and dates. An insert without a
 * date gets the time as date_added and date_modified, in seconds as Android keeps them. A
 * picture's URI opens its file. The call "scan_file" (MediaStore.scanFile) lists the file it
 * names, once, and answers with its URI under Intent.EXTRA_STREAM.
 */
public class MediaStandIn extends ContentProvider {
    public static final String AUTHORITY = MediaStore.AUTHORITY;

    /** Registers a new, empty stand-in for media with Robolectric's resolver. */
    public static MediaStandIn register() {
        return StandInHost.register(MediaStandIn.class, AUTHORITY);
    }

    private static final int IMAGES = 1;
    private static final int IMAGES_ID = 2;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Any volume name in the first path segment matches, so internal and external URIs share
        // one images table in this stub, unlike Android, which keeps each volume's media apart.
        MATCHER.addURI(AUTHORITY, "*/images/media", IMAGES);
        MATCHER.addURI(AUTHORITY, "*/images/media/#", IMAGES_ID);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                        + " mime_type TEXT, _size INTEGER, width INTEGER, height INTEGER, orientation INTEGER DEFAULT 0,"
                        + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
        case IMAGES:
            return "vnd.android.cursor.dir/image";
        case IMAGES_ID:
            return "vnd.android.cursor.item/image";
        default:
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("images");
        switch (MATCHER.match(uri)) {
        case IMAGES:
            break;
        case IMAGES_ID:
            qb.appendWhere("_id=" + ContentUris.parseId(uri));
            break;
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        Cursor cursor = qb.query(mHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null,
                sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != IMAGES) {
            throw new UnsupportedOperationException("Cannot insert into URL: " + uri);
        }
        ContentValues row = new ContentValues(values);
        long now = System.currentTimeMillis() / 1000;
        if (!row.containsKey(MediaStore.Images.Media.DATE_ADDED)) {
            row.put(MediaStore.Images.Media.DATE_ADDED, now);
        }
        if (!row.containsKey(MediaStore.Images.Media.DATE_MODIFIED)) {
            row.put(MediaStore.Images.Media.DATE_MODIFIED, now);
        }
        long id = mHelper.getWritableDatabase().insertOrThrow("images", null, row);
        Uri inserted = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(uri, null);
        return inserted;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return super.call(method, arg, extras);
        }
        File file = new File(arg);
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri uri = null;
        try (Cursor c = query(images, new String[] {"_id"}, "_data=?", new String[] {file.getPath()}, null)) {
            if (c.moveToFirst()) {
                uri = ContentUris.withAppendedId(images, c.getLong(0));
            }
        }
        if (uri == null) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DATA, file.getPath());
            row.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            row.put(MediaStore.Images.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            row.put(MediaStore.Images.Media.SIZE, file.length());
            uri = insert(images, row);
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, uri);
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            if (MATCHER.match(uri) != IMAGES_ID || !c.moveToFirst()) {
                throw new FileNotFoundException("No file for " + uri);
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws in this stub, unlike Android's media provider, which updates rows of
        // images.
        throw new UnsupportedOperationException("Cannot update URL: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Every delete throws in this stub, unlike Android's media provider, which removes rows of
        // images.
        throw new UnsupportedOperationException("Cannot delete from URL: " + uri);
    }
}
