// Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
// doesn't have: a plain ContentProvider over an in-memory SQLite database with the phone's
// contacts, their raw contacts and their data rows, joined into the views the app reads
// (ContactsContract Contacts, RawContacts, Data, CommonDataKinds.Phone, PhoneLookup,
// Contacts.Entity), with the contact filters, lookup URIs, contact photos and the delete of a
// contact that the app uses. Each raw contact is a contact of its own (nothing is aggregated), its
// lookup key is "0r" with the raw contact's id, its sort key is its phonetic or display name and
// its phonebook label the first letter of that.
package standin.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.DisplayNameSources;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * URIs (under content://com.android.contacts):
 * <ul>
 * <li>contacts, contacts/#, contacts/lookup/KEY, contacts/lookup/KEY/#: query; delete (with a
 * contact go its raw contacts and data).</li>
 * <li>contacts/filter/TEXT: contacts with a name word starting with TEXT, or a phone number
 * starting with its digits; no TEXT gives no rows.</li>
 * <li>contacts/#/entities, contacts/lookup/KEY[/#]/entities: query (Contacts.Entity).</li>
 * <li>contacts/#/photo: query (the photo's data row), open for reading (its picture).</li>
 * <li>raw_contacts, raw_contacts/#: query, insert (makes the raw contact's contact), delete.</li>
 * <li>data, data/#: query, insert, delete.</li>
 * <li>data/phones, data/phones/#: query; data/phones/filter/TEXT: the phones of the contacts
 * TEXT matches, or whose number starts with its digits; no TEXT gives every phone.</li>
 * <li>phone_lookup/NUMBER: the contacts with a phone number equal to NUMBER.</li>
 * <li>photo_dimensions: the largest photo sizes.</li>
 * </ul>
 * Queries take projections, selections and sort orders as Android does, and the "limit" query
 * parameter. Each change is notified on contacts, raw_contacts and data/phones/filter: Robolectric's
 * resolver tells only the observers at or above the URI notified, and the app observes these and
 * their parents.
 */
public class ContactsStandIn extends ContentProvider {
    public static final String AUTHORITY = ContactsContract.AUTHORITY;

    /** Registers a new, empty stand-in for com.android.contacts with Robolectric's resolver. */
    public static ContactsStandIn register() {
        return StandInHost.register(ContactsStandIn.class, AUTHORITY);
    }

    /** The largest display photo and thumbnail, as Android's provider has them by default. */
    private static final int DISPLAY_MAX_DIM = 720;
    private static final int THUMBNAIL_MAX_DIM = 96;

    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID = 2;
    private static final int CONTACTS_LOOKUP = 3;
    private static final int CONTACTS_LOOKUP_ID = 4;
    private static final int CONTACTS_FILTER = 5;
    private static final int CONTACTS_ID_ENTITIES = 6;
    private static final int CONTACTS_LOOKUP_ENTITIES = 7;
    private static final int CONTACTS_LOOKUP_ID_ENTITIES = 8;
    private static final int CONTACTS_ID_PHOTO = 9;
    private static final int RAW_CONTACTS = 10;
    private static final int RAW_CONTACTS_ID = 11;
    private static final int DATA = 12;
    private static final int DATA_ID = 13;
    private static final int PHONES = 14;
    private static final int PHONES_ID = 15;
    private static final int PHONES_FILTER = 16;
    private static final int PHONE_LOOKUP = 17;
    private static final int PHOTO_DIMENSIONS = 18;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "contacts/filter", CONTACTS_FILTER);
        MATCHER.addURI(AUTHORITY, "contacts/filter/*", CONTACTS_FILTER);
        MATCHER.addURI(AUTHORITY, "contacts/lookup/*", CONTACTS_LOOKUP);
        MATCHER.addURI(AUTHORITY, "contacts/lookup/*/entities", CONTACTS_LOOKUP_ENTITIES);
        MATCHER.addURI(AUTHORITY, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
        MATCHER.addURI(AUTHORITY, "contacts/lookup/*/#/entities", CONTACTS_LOOKUP_ID_ENTITIES);
        MATCHER.addURI(AUTHORITY, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(AUTHORITY, "contacts/#/entities", CONTACTS_ID_ENTITIES);
        MATCHER.addURI(AUTHORITY, "contacts/#/photo", CONTACTS_ID_PHOTO);
        MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACTS_ID);
        MATCHER.addURI(AUTHORITY, "data", DATA);
        MATCHER.addURI(AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(AUTHORITY, "data/phones/filter", PHONES_FILTER);
        MATCHER.addURI(AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
        MATCHER.addURI(AUTHORITY, "data/phones/#", PHONES_ID);
        MATCHER.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(AUTHORITY, "photo_dimensions", PHOTO_DIMENSIONS);
    }

    /** data1 .. data15 and data_sync1 .. data_sync4 of a data row, as "d.data1 AS data1, ...". */
    private static String dataColumns(String table) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            sb.append(table).append(".data").append(i).append(" AS data").append(i).append(", ");
        }
        for (int i = 1; i <= 4; i++) {
            sb.append(table).append(".data_sync").append(i).append(" AS data_sync").append(i).append(", ");
        }
        return sb.toString();
    }

    /** The contact's columns of the view_contacts row c, as "c.x AS x, ...". */
    private static final String CONTACT_COLUMNS = "c.lookup AS lookup, c.name_raw_contact_id AS name_raw_contact_id, "
            + "c.display_name AS display_name, c.display_name_alt AS display_name_alt, "
            + "c.display_name_source AS display_name_source, c.phonetic_name AS phonetic_name, "
            + "c.sort_key AS sort_key, c.sort_key_alt AS sort_key_alt, c.phonebook_label AS phonebook_label, "
            + "c.phonebook_label_alt AS phonebook_label_alt, c.photo_id AS photo_id, c.photo_file_id AS photo_file_id, "
            + "c.photo_uri AS photo_uri, c.photo_thumb_uri AS photo_thumb_uri, c.has_phone_number AS has_phone_number, "
            + "c.starred AS starred, c.times_contacted AS times_contacted, c.last_time_contacted AS last_time_contacted, "
            + "c.custom_ringtone AS custom_ringtone, c.send_to_voicemail AS send_to_voicemail, "
            + "c.in_visible_group AS in_visible_group, c.in_default_directory AS in_default_directory, "
            + "c.is_user_profile AS is_user_profile, c.contact_presence AS contact_presence, "
            + "c.contact_chat_capability AS contact_chat_capability, c.contact_status AS contact_status, "
            + "c.contact_status_ts AS contact_status_ts, c.contact_status_res_package AS contact_status_res_package, "
            + "c.contact_status_label AS contact_status_label, c.contact_status_icon AS contact_status_icon, ";

    /** The raw contact's columns of the view_raw_contacts row r (its contact's columns apart). */
    private static final String RAW_COLUMNS = "r.account_name AS account_name, r.account_type AS account_type, "
            + "r.data_set AS data_set, r.account_type_and_data_set AS account_type_and_data_set, "
            + "r.sourceid AS sourceid, r.version AS version, r.dirty AS dirty, r.deleted AS deleted, "
            + "r.sync1 AS sync1, r.sync2 AS sync2, r.sync3 AS sync3, r.sync4 AS sync4, r.name_verified AS name_verified, ";

    /** Presence and status of a data row: this provider keeps none. */
    private static final String NO_STATUS = "NULL AS group_sourceid, NULL AS mode, NULL AS chat_capability, "
            + "NULL AS status, NULL AS status_res_package, NULL AS status_label, NULL AS status_icon, NULL AS status_ts";

    private static final String PHOTO_URI = "CASE WHEN contacts.photo_id IS NULL THEN NULL ELSE 'content://"
            + AUTHORITY + "/contacts/' || contacts._id || '/photo' END";

    /**
     * view_contacts gives every contact fixed values: 1 for in_visible_group and
     * in_default_directory, and 0 for pinned and is_user_profile. Android's provider derives these
     * from the contact's groups, directory, pinning and profile.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name_raw_contact_id INTEGER, lookup TEXT,"
                + " photo_id INTEGER, has_phone_number INTEGER NOT NULL DEFAULT 0,"
                + " contact_last_updated_timestamp INTEGER)",
        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT,"
                + " version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0,"
                + " deleted INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0,"
                + " times_contacted INTEGER NOT NULL DEFAULT 0, last_time_contacted INTEGER, custom_ringtone TEXT,"
                + " send_to_voicemail INTEGER NOT NULL DEFAULT 0, display_name TEXT, display_name_alt TEXT,"
                + " display_name_source INTEGER NOT NULL DEFAULT 0, phonetic_name TEXT, sort_key TEXT,"
                + " sort_key_alt TEXT, phonebook_label TEXT, phonebook_label_alt TEXT,"
                + " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)",
        // norm: a phone's number without separators, for the filters
        "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL, res_package TEXT, is_primary INTEGER NOT NULL DEFAULT 0,"
                + " is_super_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0,"
                + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT,"
                + " data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB,"
                + " data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT, norm TEXT)",
        "CREATE VIEW view_contacts AS SELECT contacts._id AS _id, contacts.lookup AS lookup,"
                + " contacts.name_raw_contact_id AS name_raw_contact_id, r.display_name AS display_name,"
                + " r.display_name_alt AS display_name_alt, r.display_name_source AS display_name_source,"
                + " r.phonetic_name AS phonetic_name, r.sort_key AS sort_key, r.sort_key_alt AS sort_key_alt,"
                + " r.phonebook_label AS phonebook_label, r.phonebook_label_alt AS phonebook_label_alt,"
                + " contacts.photo_id AS photo_id, NULL AS photo_file_id, " + PHOTO_URI + " AS photo_uri, "
                + PHOTO_URI + " AS photo_thumb_uri, contacts.has_phone_number AS has_phone_number,"
                + " r.starred AS starred, r.times_contacted AS times_contacted,"
                + " r.last_time_contacted AS last_time_contacted, r.custom_ringtone AS custom_ringtone,"
                + " r.send_to_voicemail AS send_to_voicemail,"
                + " contacts.contact_last_updated_timestamp AS contact_last_updated_timestamp,"
                + " 1 AS in_visible_group, 1 AS in_default_directory, 0 AS pinned, 0 AS is_user_profile,"
                + " NULL AS contact_presence, NULL AS contact_chat_capability, NULL AS contact_status,"
                + " NULL AS contact_status_ts, NULL AS contact_status_res_package, NULL AS contact_status_label,"
                + " NULL AS contact_status_icon"
                + " FROM contacts LEFT JOIN raw_contacts r ON r._id = contacts.name_raw_contact_id",
        "CREATE VIEW view_raw_contacts AS SELECT _id, contact_id, account_name, account_type, data_set,"
                + " CASE WHEN data_set IS NULL THEN account_type ELSE account_type || '/' || data_set END"
                + " AS account_type_and_data_set, sourceid, version, dirty, deleted, starred, times_contacted,"
                + " last_time_contacted, custom_ringtone, send_to_voicemail, display_name, display_name_alt,"
                + " display_name_source, phonetic_name, sort_key, sort_key_alt, phonebook_label,"
                + " phonebook_label_alt, 0 AS name_verified, 0 AS aggregation_mode, sync1, sync2, sync3, sync4"
                + " FROM raw_contacts",
        "CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, d.mimetype AS mimetype,"
                + " d.res_package AS res_package, d.is_primary AS is_primary, d.is_super_primary AS is_super_primary,"
                + " d.data_version AS data_version, " + dataColumns("d")
                + "r.contact_id AS contact_id, " + RAW_COLUMNS + CONTACT_COLUMNS + NO_STATUS
                + " FROM data d JOIN view_raw_contacts r ON r._id = d.raw_contact_id"
                + " JOIN view_contacts c ON c._id = r.contact_id",
        "CREATE VIEW view_entities AS SELECT r.contact_id AS _id, r.contact_id AS contact_id,"
                + " r._id AS raw_contact_id, " + RAW_COLUMNS + "d._id AS data_id, d.mimetype AS mimetype,"
                + " d.res_package AS res_package, d.is_primary AS is_primary, d.is_super_primary AS is_super_primary,"
                + " d.data_version AS data_version, " + dataColumns("d") + CONTACT_COLUMNS + NO_STATUS
                + " FROM view_raw_contacts r JOIN view_contacts c ON c._id = r.contact_id"
                + " LEFT JOIN data d ON d.raw_contact_id = r._id",
        "CREATE VIEW view_phone_lookup AS SELECT c._id AS _id, c.lookup AS lookup, c.display_name AS display_name,"
                + " c.last_time_contacted AS last_time_contacted, c.times_contacted AS times_contacted,"
                + " c.starred AS starred, c.in_default_directory AS in_default_directory,"
                + " c.in_visible_group AS in_visible_group, c.photo_file_id AS photo_file_id, c.photo_id AS photo_id,"
                + " c.photo_uri AS photo_uri, c.photo_thumb_uri AS photo_thumb_uri, c.custom_ringtone AS custom_ringtone,"
                + " c.has_phone_number AS has_phone_number, c.send_to_voicemail AS send_to_voicemail,"
                + " d.data1 AS number, d.data2 AS type, d.data3 AS label, d.data4 AS normalized_number,"
                + " c._id AS contact_id, d._id AS data_id"
                + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                + " JOIN view_contacts c ON c._id = r.contact_id"
                + " WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'",
    };

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public void shutdown() {
        mHelper.close();
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
        case CONTACTS:
        case CONTACTS_FILTER:
            return Contacts.CONTENT_TYPE;
        case CONTACTS_ID:
        case CONTACTS_LOOKUP:
        case CONTACTS_LOOKUP_ID:
            return Contacts.CONTENT_ITEM_TYPE;
        case RAW_CONTACTS:
            return RawContacts.CONTENT_TYPE;
        case RAW_CONTACTS_ID:
            return RawContacts.CONTENT_ITEM_TYPE;
        case PHONES:
        case PHONES_FILTER:
            return Phone.CONTENT_TYPE;
        case PHONES_ID:
            return Phone.CONTENT_ITEM_TYPE;
        case CONTACTS_ID_PHOTO:
            return "image/jpeg";
        default:
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        String table;
        String where = null;
        String[] whereArgs = null;
        int match = MATCHER.match(uri);
        switch (match) {
        case CONTACTS:
            table = "view_contacts";
            break;
        case CONTACTS_ID:
            table = "view_contacts";
            where = "_id=?";
            whereArgs = new String[] { uri.getPathSegments().get(1) };
            break;
        case CONTACTS_LOOKUP:
        case CONTACTS_LOOKUP_ID:
            table = "view_contacts";
            where = "_id=?";
            whereArgs = new String[] { String.valueOf(lookupContactId(db, uri)) };
            break;
        case CONTACTS_FILTER: {
            table = "view_contacts";
            String filter = filterText(uri, 2);
            Set<Long> ids = filter == null ? new LinkedHashSet<Long>() : contactsMatching(db, filter);
            where = inIds("_id", ids);
            whereArgs = idArgs(ids);
            break;
        }
        case CONTACTS_ID_ENTITIES:
            table = "view_entities";
            where = "contact_id=?";
            whereArgs = new String[] { uri.getPathSegments().get(1) };
            break;
        case CONTACTS_LOOKUP_ENTITIES:
        case CONTACTS_LOOKUP_ID_ENTITIES:
            table = "view_entities";
            where = "contact_id=?";
            whereArgs = new String[] { String.valueOf(lookupContactId(db, uri)) };
            break;
        case CONTACTS_ID_PHOTO:
            table = "view_data";
            where = "_id=(SELECT photo_id FROM contacts WHERE _id=?)";
            whereArgs = new String[] { uri.getPathSegments().get(1) };
            break;
        case RAW_CONTACTS:
            table = "view_raw_contacts";
            break;
        case RAW_CONTACTS_ID:
            table = "view_raw_contacts";
            where = "_id=?";
            whereArgs = new String[] { uri.getLastPathSegment() };
            break;
        case DATA:
            table = "view_data";
            break;
        case DATA_ID:
            table = "view_data";
            where = "_id=?";
            whereArgs = new String[] { uri.getLastPathSegment() };
            break;
        case PHONES:
            table = "view_data";
            where = "mimetype=?";
            whereArgs = new String[] { Phone.CONTENT_ITEM_TYPE };
            break;
        case PHONES_ID:
            table = "view_data";
            where = "mimetype=? AND _id=?";
            whereArgs = new String[] { Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment() };
            break;
        case PHONES_FILTER: {
            table = "view_data";
            where = "mimetype=?";
            whereArgs = new String[] { Phone.CONTENT_ITEM_TYPE };
            String filter = filterText(uri, 3);
            if (filter != null) {
                Set<Long> ids = contactsMatching(db, filter, false);
                String byName = inIds("contact_id", ids);
                List<String> args = new ArrayList<String>(Arrays.asList(idArgs(ids)));
                String digits = phoneDigits(filter);
                if (digits != null) {
                    byName = "(" + byName + " OR _id IN (SELECT _id FROM data WHERE mimetype=?"
                            + " AND substr(norm, 1, ?)=?))";
                    args.add(Phone.CONTENT_ITEM_TYPE);
                    args.add(String.valueOf(digits.length()));
                    args.add(digits);
                }
                where = DatabaseUtils.concatenateWhere(where, byName);
                whereArgs = StandInHost.appendArgs(whereArgs, args.toArray(new String[0]));
            }
            break;
        }
        case PHONE_LOOKUP:
            table = "view_phone_lookup";
            where = "PHONE_NUMBERS_EQUAL(number, ?)";
            whereArgs = new String[] { uri.getLastPathSegment() };
            break;
        case PHOTO_DIMENSIONS: {
            String[] columns = projection != null ? projection : new String[] {
                ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM, ContactsContract.DisplayPhoto.THUMBNAIL_MAX_DIM };
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM.equals(columns[i]) ? (Object) DISPLAY_MAX_DIM
                        : ContactsContract.DisplayPhoto.THUMBNAIL_MAX_DIM.equals(columns[i]) ? (Object) THUMBNAIL_MAX_DIM
                        : null;
            }
            MatrixCursor cursor = new MatrixCursor(columns, 1);
            cursor.addRow(row);
            return cursor;
        }
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);
        Cursor cursor = qb.query(db, projection, DatabaseUtils.concatenateWhere(where, selection),
                StandInHost.appendArgs(whereArgs, selectionArgs), null, null, sortOrder,
                uri.getQueryParameter(ContactsContract.LIMIT_PARAM_KEY));
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != CONTACTS_ID_PHOTO || !"r".equals(mode)) {
            throw new FileNotFoundException("no file at " + uri + " for mode " + mode);
        }
        byte[] picture = null;
        Cursor c = query(uri, new String[] { Photo.PHOTO }, null, null, null);
        try {
            if (c.moveToFirst()) {
                picture = c.getBlob(0);
            }
        } finally {
            c.close();
        }
        if (picture == null) {
            throw new FileNotFoundException("no photo at " + uri);
        }
        File file = new File(getContext().getCacheDir(), "contact_photo_" + uri.getPathSegments().get(1));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(picture);
        } catch (IOException e) {
            throw new FileNotFoundException("can't write " + file + ": " + e);
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                picture.length);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Uri result;
        db.beginTransaction();
        try {
            switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                long rawId = db.insertOrThrow("raw_contacts", "account_name", values);
                ContentValues contact = new ContentValues();
                contact.put("name_raw_contact_id", rawId);
                contact.put("lookup", "0r" + rawId);
                long contactId = db.insertOrThrow("contacts", null, contact);
                ContentValues link = new ContentValues();
                link.put("contact_id", contactId);
                db.update("raw_contacts", link, "_id=?", new String[] { String.valueOf(rawId) });
                refreshContact(db, contactId);
                result = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId);
                break;
            }
            case DATA: {
                ContentValues row = new ContentValues(values);
                String mime = row.getAsString(ContactsContract.Data.MIMETYPE);
                if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                    row.put("norm", PhoneNumberUtils.normalizeNumber(row.getAsString(Phone.NUMBER)));
                } else if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)
                        && TextUtils.isEmpty(row.getAsString(StructuredName.DISPLAY_NAME))) {
                    // as Android's provider, a name given in parts gets its whole too
                    String whole = join(" ", row.getAsString(StructuredName.PREFIX),
                            row.getAsString(StructuredName.GIVEN_NAME), row.getAsString(StructuredName.MIDDLE_NAME),
                            row.getAsString(StructuredName.FAMILY_NAME), row.getAsString(StructuredName.SUFFIX));
                    row.put(StructuredName.DISPLAY_NAME, whole.length() > 0 ? whole : null);
                }
                long dataId = db.insertOrThrow("data", null, row);
                long rawId = row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
                refreshRawContact(db, rawId);
                result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId);
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChanged();
        return result;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            switch (MATCHER.match(uri)) {
            case CONTACTS:
                for (long id : ids(db, "view_contacts", "_id", selection, selectionArgs)) {
                    count += deleteContact(db, id);
                }
                break;
            case CONTACTS_ID:
                count = deleteContact(db, ContentUris.parseId(uri));
                break;
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
                count = deleteContact(db, lookupContactId(db, uri));
                break;
            case RAW_CONTACTS:
            case RAW_CONTACTS_ID: {
                String where = selection;
                String[] args = selectionArgs;
                if (MATCHER.match(uri) == RAW_CONTACTS_ID) {
                    where = DatabaseUtils.concatenateWhere("_id=?", selection);
                    args = StandInHost.appendArgs(new String[] { uri.getLastPathSegment() }, selectionArgs);
                }
                Set<Long> contacts = new LinkedHashSet<Long>();
                for (long rawId : ids(db, "view_raw_contacts", "_id", where, args)) {
                    contacts.addAll(ids(db, "raw_contacts", "contact_id", "_id=?", new String[] { String.valueOf(rawId) }));
                    String[] raw = { String.valueOf(rawId) };
                    db.delete("data", "raw_contact_id=?", raw);
                    // Here each matching raw contact and its data are removed from the tables at
                    // once. Android's provider, unless the caller is a sync adapter, may only mark
                    // a raw contact deleted=1 and leave the row for its account's sync adapter to
                    // remove.
                    count += db.delete("raw_contacts", "_id=?", raw);
                }
                for (long contactId : contacts) {
                    refreshContact(db, contactId);
                }
                break;
            }
            case DATA:
            case DATA_ID: {
                String where = selection;
                String[] args = selectionArgs;
                if (MATCHER.match(uri) == DATA_ID) {
                    where = DatabaseUtils.concatenateWhere("_id=?", selection);
                    args = StandInHost.appendArgs(new String[] { uri.getLastPathSegment() }, selectionArgs);
                }
                Set<Long> raws = new LinkedHashSet<Long>();
                for (long dataId : ids(db, "view_data", "_id", where, args)) {
                    raws.addAll(ids(db, "data", "raw_contact_id", "_id=?", new String[] { String.valueOf(dataId) }));
                    count += db.delete("data", "_id=?", new String[] { String.valueOf(dataId) });
                }
                for (long rawId : raws) {
                    refreshRawContact(db, rawId);
                }
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChanged();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws here, so no contact, raw contact or data row can be changed in
        // place. Android's provider, by contrast, updates rows under contacts, raw_contacts and
        // data.
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    private void notifyChanged() {
        getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(RawContacts.CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(Phone.CONTENT_FILTER_URI, null);
    }

    /** The values of column in the rows of table that match the selection. */
    private static List<Long> ids(SQLiteDatabase db, String table, String column, String selection, String[] args) {
        List<Long> ids = new ArrayList<Long>();
        Cursor c = db.query(table, new String[] { column }, selection, args, null, null, null);
        try {
            while (c.moveToNext()) {
                if (!c.isNull(0)) {
                    ids.add(c.getLong(0));
                }
            }
        } finally {
            c.close();
        }
        return ids;
    }

    /** "column IN (?,?)" for the ids (see idArgs), "0" for none. */
    private static String inIds(String column, Set<Long> ids) {
        if (ids.isEmpty()) {
            return "0";
        }
        StringBuilder sb = new StringBuilder(column).append(" IN (?");
        for (int i = 1; i < ids.size(); i++) {
            sb.append(",?");
        }
        return sb.append(')').toString();
    }

    private static String[] idArgs(Set<Long> ids) {
        String[] args = new String[ids.size()];
        int i = 0;
        for (long id : ids) {
            args[i++] = String.valueOf(id);
        }
        return args;
    }

    /** The text of a filter URI, the path segment after the first `prefix` ones; null if none. */
    private static String filterText(Uri uri, int prefix) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() <= prefix) {
            return null;
        }
        String filter = segments.get(prefix).trim();
        return filter.length() == 0 ? null : filter;
    }

    /** The id of the contact of a lookup URI: the one of its id, while it has the key, else the key's. */
    private static long lookupContactId(SQLiteDatabase db, Uri uri) {
        List<String> segments = uri.getPathSegments();
        String key = segments.get(2);
        if (segments.size() > 3 && TextUtils.isDigitsOnly(segments.get(3))) {
            List<Long> byId = ids(db, "contacts", "_id", "_id=? AND lookup=?", new String[] { segments.get(3), key });
            if (!byId.isEmpty()) {
                return byId.get(0);
            }
        }
        List<Long> byKey = ids(db, "contacts", "_id", "lookup=?", new String[] { key });
        return byKey.isEmpty() ? -1 : byKey.get(0);
    }

    /** The digits of a filter that looks like a phone number, else null. */
    private static String phoneDigits(String filter) {
        String digits = PhoneNumberUtils.normalizeNumber(filter);
        for (int i = 0; i < digits.length(); i++) {
            if (Character.isDigit(digits.charAt(i))) {
                return digits;
            }
        }
        return null;
    }

    private static Set<Long> contactsMatching(SQLiteDatabase db, String filter) {
        return contactsMatching(db, filter, true);
    }

    /**
     * The contacts whose name has a word from which on it starts with the filter (letters and
     * digits compared, case ignored: "smi" and "john s" both match "John Smith"), with byNumber
     * also those with a phone number starting with the filter's digits.
     */
    private static Set<Long> contactsMatching(SQLiteDatabase db, String filter, boolean byNumber) {
        Set<Long> ids = new LinkedHashSet<Long>();
        String wanted = letters(filter);
        if (wanted.length() > 0) {
            Cursor c = db.query("view_contacts", new String[] { "_id", "display_name" }, "display_name IS NOT NULL",
                    null, null, null, "_id");
            try {
                while (c.moveToNext()) {
                    String[] words = c.getString(1).split("[^\\p{L}\\p{N}]+");
                    StringBuilder rest = new StringBuilder();
                    for (int i = words.length - 1; i >= 0; i--) {
                        rest.insert(0, letters(words[i]));
                        if (words[i].length() > 0 && rest.toString().startsWith(wanted)) {
                            ids.add(c.getLong(0));
                            break;
                        }
                    }
                }
            } finally {
                c.close();
            }
        }
        String digits = phoneDigits(filter);
        if (byNumber && digits != null) {
            ids.addAll(ids(db, "data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id", "contact_id",
                    "mimetype=? AND substr(norm, 1, ?)=?",
                    new String[] { Phone.CONTENT_ITEM_TYPE, String.valueOf(digits.length()), digits }));
        }
        return ids;
    }

    private static String letters(String s) {
        return s.replaceAll("[^\\p{L}\\p{N}]+", "").toLowerCase(Locale.ROOT);
    }

    private static int deleteContact(SQLiteDatabase db, long contactId) {
        String[] id = { String.valueOf(contactId) };
        db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id=?)", id);
        db.delete("raw_contacts", "contact_id=?", id);
        return db.delete("contacts", "_id=?", id);
    }

    /**
     * Names the raw contact from its data, by Android's order of sources (structured name,
     * nickname, organization, phone, email), and refreshes its contact.
     */
    private static void refreshRawContact(SQLiteDatabase db, long rawId) {
        String name = null;
        String alt = null;
        String phonetic = null;
        int source = DisplayNameSources.UNDEFINED;
        Cursor c = db.query("data", new String[] { "mimetype", "data1", "data2", "data3", "data4", "data5", "data6",
            "data7", "data8", "data9" }, "raw_contact_id=?", new String[] { String.valueOf(rawId) }, null, null, "_id");
        try {
            while (c.moveToNext()) {
                String mime = c.getString(0);
                String value = c.getString(1);
                int rank;
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                    rank = DisplayNameSources.STRUCTURED_NAME;
                    String given = join(" ", c.getString(2), c.getString(5));
                    String family = c.getString(3);
                    if (rank > source) {
                        alt = !TextUtils.isEmpty(family) && !TextUtils.isEmpty(given) ? family + ", " + given : null;
                        phonetic = join(" ", c.getString(7), c.getString(8), c.getString(9));
                    }
                } else if (Nickname.CONTENT_ITEM_TYPE.equals(mime)) {
                    rank = DisplayNameSources.NICKNAME;
                } else if (Organization.CONTENT_ITEM_TYPE.equals(mime)) {
                    rank = DisplayNameSources.ORGANIZATION;
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                    rank = DisplayNameSources.PHONE;
                } else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
                    rank = DisplayNameSources.EMAIL;
                } else {
                    continue;
                }
                if (rank > source && !TextUtils.isEmpty(value)) {
                    source = rank;
                    name = value;
                    if (rank != DisplayNameSources.STRUCTURED_NAME) {
                        alt = null;
                        phonetic = null;
                    }
                }
            }
        } finally {
            c.close();
        }
        if (TextUtils.isEmpty(name)) {
            source = DisplayNameSources.UNDEFINED;
        }
        if (alt == null) {
            alt = name;
        }
        if (TextUtils.isEmpty(phonetic)) {
            phonetic = null;
        }
        String sortKey = phonetic != null ? phonetic : name;
        String sortKeyAlt = phonetic != null ? phonetic : alt;
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("display_name_alt", alt);
        v.put("display_name_source", source);
        v.put("phonetic_name", phonetic);
        v.put("sort_key", sortKey);
        v.put("sort_key_alt", sortKeyAlt);
        v.put("phonebook_label", label(sortKey));
        v.put("phonebook_label_alt", label(sortKeyAlt));
        // This update leaves version and dirty untouched. When a raw contact's data changes,
        // Android's provider raises the raw contact's version and, for a caller that is not a sync
        // adapter, sets its dirty flag; here both keep the values they were inserted with.
        db.update("raw_contacts", v, "_id=?", new String[] { String.valueOf(rawId) });
        for (long contactId : ids(db, "raw_contacts", "contact_id", "_id=?", new String[] { String.valueOf(rawId) })) {
            refreshContact(db, contactId);
        }
    }

    /** The phonebook label of a sort key: its first letter in upper case, "#" for other characters. */
    private static String label(String sortKey) {
        if (TextUtils.isEmpty(sortKey)) {
            return null;
        }
        int first = sortKey.codePointAt(0);
        return Character.isLetter(first) ? new String(Character.toChars(first)).toUpperCase(Locale.ROOT) : "#";
    }

    private static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /**
     * Keeps the contact's name raw contact, phone flag and photo in step with its raw contacts,
     * and removes it when none is left.
     */
    private static void refreshContact(SQLiteDatabase db, long contactId) {
        String[] id = { String.valueOf(contactId) };
        List<Long> raws = ids(db, "raw_contacts", "_id", "contact_id=?", id);
        if (raws.isEmpty()) {
            db.delete("contacts", "_id=?", id);
            return;
        }
        db.execSQL("UPDATE contacts SET name_raw_contact_id = ?,"
                + " has_phone_number = EXISTS (SELECT 1 FROM data JOIN raw_contacts r ON r._id = data.raw_contact_id"
                + " WHERE r.contact_id = contacts._id AND mimetype = ?),"
                + " photo_id = (SELECT data._id FROM data JOIN raw_contacts r ON r._id = data.raw_contact_id"
                + " WHERE r.contact_id = contacts._id AND mimetype = ? AND data15 IS NOT NULL"
                + " ORDER BY is_super_primary DESC, is_primary DESC, data._id LIMIT 1),"
                + " contact_last_updated_timestamp = ? WHERE _id = ?",
                new Object[] { raws.get(0), Phone.CONTENT_ITEM_TYPE, Photo.CONTENT_ITEM_TYPE, System.currentTimeMillis(),
                    contactId });
    }
}
