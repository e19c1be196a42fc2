/*
 * Turns phone contacts into vCard text and back. getAllKeys lists contact ids. getVCard reads one
 * contact's data rows, keeps the first name, organization and note rows and every phone and e-mail
 * row, and writes them in a fixed order with sorted lines. add unfolds and parses a vCard into the
 * same fields, then inserts a raw contact with no account plus its data rows in one batch and
 * reads back the contact id the provider assigned. The type maps and the escape and unescape
 * helpers mirror each other between the two directions.
 */
package com.gallavio.android.source.pim.contact;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Reads the phone's contacts as vCards (3.0) and stores vCards as new contacts: name, phone
 * numbers, e-mail addresses, organization and note. A contact's vCard is always written the
 * same way (numbers and addresses sorted), so a contact stored from a vCard reads back as that
 * vCard.
 */
public class ContactManager {

    /**
     * Used only to reach the content resolver.
     */
    private final Context context;

    public ContactManager(Context context) {
        this.context = context;
    }

    /**
     * The keys (contact ids) of all contacts.
     */
    public Vector<String> getAllKeys() throws IOException {
        // Ordered by _ID, so keys come out in ascending numeric id order, as strings.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] { ContactsContract.Contacts._ID }, null, null, ContactsContract.Contacts._ID);
        // A null cursor becomes an exception, so it cannot pass for a phone with no contacts,
        // which gives an empty vector.
        if (cursor == null) {
            throw new IOException("the contacts provider cannot be read");
        }
        Vector<String> keys = new Vector<String>();
        try {
            while (cursor.moveToNext()) {
                keys.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return keys;
    }

    /**
     * The contact's vCard, or null when the contact has no data (it is gone).
     */
    public String getVCard(String key) throws IOException {
        // Data rows of every raw contact joined into this contact, in _ID order, so "first" below
        // means lowest row id.
        Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
                new String[] { Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6 },
                Data.CONTACT_ID + " = ?", new String[] { key }, Data._ID);
        if (cursor == null) {
            throw new IOException("the contacts provider cannot be read");
        }
        String displayName = null;
        String[] name = null;
        String company = null;
        String title = null;
        String note = null;
        List<String> phones = new ArrayList<String>();
        List<String> emails = new ArrayList<String>();
        // Set by any row, so a contact whose rows are all of unread kinds still gets a vCard with
        // empty N and FN.
        boolean found = false;
        try {
            while (cursor.moveToNext()) {
                found = true;
                String mimeType = cursor.getString(0);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType) && name == null) {
                    // The name == null test keeps only the first name row; DATA1 is the display
                    // name.
                    displayName = cursor.getString(1);
                    // family, given, middle, prefix, suffix
                    name = new String[] { cursor.getString(3), cursor.getString(2), cursor.getString(5),
                            cursor.getString(4), cursor.getString(6) };
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType) && cursor.getString(1) != null) {
                    // Each line is built in full before sorting, so lines order by type and then
                    // number, e.g. TEL;TYPE=CELL before TEL;TYPE=HOME.
                    phones.add("TEL;TYPE=" + phoneType(cursor.getInt(2)) + ":" + escape(cursor.getString(1)));
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType) && cursor.getString(1) != null) {
                    emails.add("EMAIL;TYPE=" + emailType(cursor.getInt(2)) + ":" + escape(cursor.getString(1)));
                } else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType) && company == null) {
                    // DATA1 is the company and DATA4 the title; a later organization row can still
                    // win while company is null.
                    company = cursor.getString(1);
                    title = cursor.getString(4);
                } else if (Note.CONTENT_ITEM_TYPE.equals(mimeType) && note == null) {
                    note = cursor.getString(1);
                }
            }
        } finally {
            cursor.close();
        }
        if (!found) {
            return null;
        }
        // Sorting makes the text independent of row order, so the same contact always yields the
        // same vCard.
        Collections.sort(phones);
        Collections.sort(emails);
        StringBuilder vcard = new StringBuilder();
        vcard.append("BEGIN:VCARD\r\nVERSION:3.0\r\n");
        if (name == null) {
            // Without a name row the five fields are null and escape as empty, giving "N:;;;;".
            name = new String[5];
        }
        vcard.append("N:");
        // Fields are joined by ';' after escaping, so a ';' inside a field cannot split it; family
        // "Smith" and given "Ann" give "N:Smith;Ann;;;".
        for (int i = 0; i < name.length; i++) {
            vcard.append(i > 0 ? ";" : "").append(escape(name[i]));
        }
        vcard.append("\r\n");
        // FN is always written, empty when there is no display name.
        vcard.append("FN:").append(escape(displayName)).append("\r\n");
        for (String phone : phones) {
            vcard.append(phone).append("\r\n");
        }
        for (String email : emails) {
            vcard.append(email).append("\r\n");
        }
        if (company != null) {
            vcard.append("ORG:").append(escape(company)).append("\r\n");
        }
        if (title != null) {
            vcard.append("TITLE:").append(escape(title)).append("\r\n");
        }
        if (note != null) {
            vcard.append("NOTE:").append(escape(note)).append("\r\n");
        }
        vcard.append("END:VCARD\r\n");
        return vcard.toString();
    }

    /**
     * Stores the vCard as a new phone contact and returns its key (contact id).
     */
    public String add(String vcard) throws IOException {
        String displayName = null;
        String[] name = null;
        String company = null;
        String title = null;
        String note = null;
        List<String[]> phones = new ArrayList<String[]>();
        List<String[]> emails = new ArrayList<String[]>();
        // Unfolding first lets a property split across lines parse as one.
        for (String line : unfold(vcard)) {
            // The first colon outside double quotes ends the property part, so a quoted parameter
            // holding ':' does not cut the value.
            int colon = indexOfUnquoted(line, ':');
            if (colon < 0) {
                continue;
            }
            String[] head = line.substring(0, colon).split(";");
            String property = head[0].toUpperCase();
            // A group prefix is dropped: "ITEM1.TEL" becomes "TEL".
            int dot = property.indexOf('.');
            if (dot >= 0) {
                property = property.substring(dot + 1);
            }
            // Parameters collapse into one comma string matched with contains later;
            // "TEL;TYPE=WORK;FAX" gives ",WORK,FAX".
            String type = "";
            for (int i = 1; i < head.length; i++) {
                String param = head[i].toUpperCase();
                type += "," + (param.startsWith("TYPE=") ? param.substring(5) : param);
            }
            String value = line.substring(colon + 1);
            // Unknown properties are skipped; a repeated N, FN, ORG, TITLE or NOTE replaces the
            // earlier one.
            if ("N".equals(property)) {
                List<String> parts = splitEscaped(value);
                // Up to five parts are taken; missing ones stay null and extras are ignored.
                name = new String[5];
                for (int i = 0; i < 5 && i < parts.size(); i++) {
                    name[i] = parts.get(i);
                }
            } else if ("FN".equals(property)) {
                displayName = unescape(value);
            } else if ("TEL".equals(property)) {
                phones.add(new String[] { unescape(value), type });
            } else if ("EMAIL".equals(property)) {
                emails.add(new String[] { unescape(value), type });
            } else if ("ORG".equals(property)) {
                // Only the first ORG part, the company, is kept; splitEscaped never returns an
                // empty list, so get(0) has an element.
                company = splitEscaped(value).get(0);
            } else if ("TITLE".equals(property)) {
                title = unescape(value);
            } else if ("NOTE".equals(property)) {
                note = unescape(value);
            }
        }

        // Operation 0 inserts the raw contact, and every data row back-references its new id, so
        // all rows land on one contact.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // A null account type and name make a phone-local contact that is not tied to any account.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());
        // The name row is always inserted, even when the vCard had no N or FN.
        ContentProviderOperation.Builder nameOp = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, emptyToNull(displayName));
        // Empty fields from "N:;Ann;;;" become nulls, not empty-string columns.
        if (name != null) {
            nameOp.withValue(StructuredName.FAMILY_NAME, emptyToNull(name[0]))
                    .withValue(StructuredName.GIVEN_NAME, emptyToNull(name[1]))
                    .withValue(StructuredName.MIDDLE_NAME, emptyToNull(name[2]))
                    .withValue(StructuredName.PREFIX, emptyToNull(name[3]))
                    .withValue(StructuredName.SUFFIX, emptyToNull(name[4]));
        }
        ops.add(nameOp.build());
        for (String[] phone : phones) {
            // One row per TEL line, its parameter string mapped to an Android phone type.
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phone[0])
                    .withValue(Phone.TYPE, phoneType(phone[1]))
                    .build());
        }
        for (String[] email : emails) {
            // One row per EMAIL line, mapped the same way to an e-mail type.
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.ADDRESS, email[0])
                    .withValue(Email.TYPE, emailType(email[1]))
                    .build());
        }
        // One organization row holds both company and title, written if either was present.
        if (company != null || title != null) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                    .withValue(Organization.COMPANY, company)
                    .withValue(Organization.TITLE, title)
                    .build());
        }
        if (note != null) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
                    .withValue(Note.NOTE, note)
                    .build());
        }
        try {
            ContentResolver resolver = context.getContentResolver();
            // applyBatch runs the operations in order, so results[0] is the uri of the new raw
            // contact.
            ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            // The provider assigns the aggregate contact id, so it is read back from the raw
            // contact row.
            Cursor cursor = resolver.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI,
                    ContentUris.parseId(results[0].uri)), new String[] { RawContacts.CONTACT_ID }, null, null, null);
            if (cursor == null) {
                throw new IOException("the contacts provider cannot be read");
            }
            try {
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
            // Reached when the row is missing or its contact id is null.
            throw new IOException("the stored contact cannot be found");
        } catch (Exception e) {
            // Every failure in the batch or the read-back, the two IOExceptions above included, is
            // rethrown here with its cause.
            throw new IOException("the contact cannot be stored", e);
        }
    }

    private static String emptyToNull(String s) {
        return s == null || s.length() == 0 ? null : s;
    }

    /**
     * Android types outside these four, such as home fax, become OTHER and come back as
     * TYPE_OTHER.
     */
    private static String phoneType(int type) {
        switch (type) {
        case Phone.TYPE_MOBILE:
            return "CELL";
        case Phone.TYPE_HOME:
            return "HOME";
        case Phone.TYPE_WORK:
            return "WORK";
        case Phone.TYPE_FAX_WORK:
            return "FAX";
        default:
            return "OTHER";
        }
    }

    /**
     * Checked in this order, so ",WORK,FAX" gives TYPE_FAX_WORK and ",HOME,CELL" gives
     * TYPE_MOBILE; "FAX" written by phoneType(int) maps back to TYPE_FAX_WORK.
     */
    private static int phoneType(String types) {
        if (types.contains("CELL")) {
            return Phone.TYPE_MOBILE;
        }
        if (types.contains("FAX")) {
            return Phone.TYPE_FAX_WORK;
        }
        if (types.contains("HOME")) {
            return Phone.TYPE_HOME;
        }
        if (types.contains("WORK")) {
            return Phone.TYPE_WORK;
        }
        return Phone.TYPE_OTHER;
    }

    private static String emailType(int type) {
        switch (type) {
        case Email.TYPE_HOME:
            return "HOME";
        case Email.TYPE_WORK:
            return "WORK";
        default:
            return "OTHER";
        }
    }

    /**
     * HOME is tested before WORK, so a line carrying both is stored as home.
     */
    private static int emailType(String types) {
        if (types.contains("HOME")) {
            return Email.TYPE_HOME;
        }
        if (types.contains("WORK")) {
            return Email.TYPE_WORK;
        }
        return Email.TYPE_OTHER;
    }

    private static String escape(String s) {
        // Null becomes empty, which is how absent fields print as nothing.
        if (s == null) {
            return "";
        }
        // Backslashes are escaped first so the backslashes added next are not doubled; CRLF goes
        // before LF so one line break gives one \n; "a;b" becomes "a\;b".
        return s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                .replace("\r\n", "\\n").replace("\n", "\\n");
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash pair yields its second character, or a newline for n or N; a lone
            // trailing backslash is kept. "a\;b\nc" gives "a;b", a newline, then "c".
            if (c == '\\' && i + 1 < s.length()) {
                char next = s.charAt(++i);
                sb.append(next == 'n' || next == 'N' ? '\n' : next);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The ;-separated parts of a value, unescaped. */
    private static List<String> splitEscaped(String value) {
        List<String> parts = new ArrayList<String>();
        StringBuilder part = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                // An escaped pair is copied with its backslash so an escaped ';' stays in the
                // part; unescape removes it later. "Smith\;Jr;Ann" gives "Smith;Jr" and "Ann".
                part.append(c).append(value.charAt(++i));
            } else if (c == ';') {
                parts.add(unescape(part.toString()));
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        // The last part is always added, so an empty value yields one empty part.
        parts.add(unescape(part.toString()));
        return parts;
    }

    private static int indexOfUnquoted(String line, char ch) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Each double quote toggles quoting; -1 means the character occurs only inside quotes
            // or not at all.
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ch && !quoted) {
                return i;
            }
        }
        return -1;
    }

    /** The vCard's lines, continuation lines joined. */
    private static List<String> unfold(String vcard) {
        List<String> lines = new ArrayList<String>();
        // CRLF and lone CR are normalised to LF before splitting.
        for (String line : vcard.replace("\r\n", "\n").replace('\r', '\n').split("\n")) {
            // A line starting with space or tab continues the previous one, minus that first
            // character; with nothing before it, it is kept as its own line.
            if ((line.startsWith(" ") || line.startsWith("\t")) && !lines.isEmpty()) {
                lines.set(lines.size() - 1, lines.get(lines.size() - 1) + line.substring(1));
            } else if (line.length() > 0) {
                lines.add(line);
            }
        }
        return lines;
    }
}
