/*
 * Defines the content URIs and column names used to reach the dialer's content provider tables.
 * Each nested class stands for one table. Its CONTENT_URI names the table path under a single
 * authority with a notify=true query parameter, and its string constants name the columns used in
 * projections, selections and ContentValues.
 */
package com.galtedex.coshipdialer.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class DialerDatabase {
    /**
     * These three contact tables share the _id column from ContactBase and declare no other
     * columns here.
     */
    public static final class SimContact extends ContactBase {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.galtedex.coshipdialer.provider.DialerDatabase/simcontact?notify=true");
    }

    public static final class AccountContact extends ContactBase {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.galtedex.coshipdialer.provider.DialerDatabase/accountcontact?notify=true");
    }

    public static final class TempContact extends ContactBase {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.galtedex.coshipdialer.provider.DialerDatabase/tempcontact?notify=true");

    }

    /**
     * Redeclares _ID with the same "_id" value BaseColumns uses, so subclasses can refer to it
     * through their own name.
     */
    public static class ContactBase implements BaseColumns {
        public static final String _ID = "_id";
    }

    /**
     * DialerDatabaseUtils treats TYPE as the row key, one row per login type: it writes rows with
     * update-or-insert and reads them back as login details. ACCOUNT and CONTACTVERSION receive
     * numbers and the rest receive strings.
     */
    public static final class AccountInfo implements BaseColumns {

        public static final Uri CONTENT_URI = Uri
                .parse("content://com.galtedex.coshipdialer.provider.DialerDatabase/accountinfo?notify=true");

        public static final String _ID = "_id";
        public static final String TYPE = "type";
        public static final String ACCOUNT = "account";
        public static final String PASSWORD = "password";
        public static final String IMSI = "imsi";
        public static final String GUID = "guid";
        public static final String ICCID = "iccid";
        public static final String CONTACTVERSION = "contactversion";
    }

    /**
     * The _id column holds the account number itself. The four version columns hold numbers that
     * DialerDatabaseUtils writes only when they are above -1 and reads back as ints.
     */
    public static final class AccountContactInfo implements BaseColumns {

        public static final Uri CONTENT_URI = Uri
                .parse("content://com.galtedex.coshipdialer.provider.DialerDatabase/accountcontactinfo?notify=true");
        public static final String _ID = "_id";
        public static final String TYPE = "type";
        public static final String NAME = "name";
        public static final String PHONENUMBER = "phonenumber";
        public static final String MOOD = "mood";
        public static final String SMALLPICTURE = "smallpicture";
        public static final String PICTUREURL = "pictureurl";
        public static final String SPACEURL = "spaceurl";
        public static final String TEXTVERSION = "textversion";
        public static final String SMALLPHOTOVERSION = "smallphotoversion";
        public static final String PHOTOVERSION = "photoversion";
        public static final String SPACEVERSION = "spaceversion";
    }

    public static final class DigitContactInfo implements BaseColumns {

        public static final Uri CONTENT_URI = Uri
                .parse("content://com.galtedex.coshipdialer.provider.DialerDatabase/digitcontactinfo?notify=true");
        public static final String _ID = "_id";
        public static final String CONTACTID = "contactid";
        public static final String DIGITNAME = "digitname";
        public static final String NAME = "name";
    }

    public static final class DigitPhoneNumber implements BaseColumns {

        public static final Uri CONTENT_URI = Uri
                .parse("content://com.galtedex.coshipdialer.provider.DialerDatabase/digitphonenumber?notify=true");
        public static final String _ID = "_id";
        public static final String CONTACTID = "contactid";
        public static final String PHONENUMBER = "phonenumber";
    }
}
