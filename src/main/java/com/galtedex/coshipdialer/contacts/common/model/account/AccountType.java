/*
 * Pairs an account type name with a data set as a value object. It also keeps one static table
 * from MIME type to DataKind, recording how each standard kind of contact data is titled, which
 * column holds its text and which type values it offers. The table is filled once when the class
 * loads and is the same for every instance, so getKindForMimetype ignores the account. All callers
 * share the DataKind objects in it.
 */
package com.galtedex.coshipdialer.contacts.common.model.account;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.text.TextUtils;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.contacts.common.model.DataKind;

import java.util.HashMap;
import java.util.Map;

/**
 * The type of account a raw contact belongs to (with its data set), and the kinds of data that
 * the detail screen shows for it. Every account type shows the same standard kinds.
 */
public class AccountType {
    /**
     * Keyed by MIME type; a second kind with the same MIME type would replace the first.
     */
    private static final Map<String, DataKind> KINDS = new HashMap<String, DataKind>();

    static {
        DataKind phone = add(new DataKind(Phone.CONTENT_ITEM_TYPE, R.string.phoneLabelsGroup,
                Phone.NUMBER, Phone.TYPE));
        // Phone offers seven fixed types plus a custom one whose label is read from Phone.LABEL.
        // The kinds below that have no type column get no type list.
        for (int type : new int[] {Phone.TYPE_MOBILE, Phone.TYPE_HOME, Phone.TYPE_WORK,
                Phone.TYPE_FAX_WORK, Phone.TYPE_FAX_HOME, Phone.TYPE_PAGER, Phone.TYPE_OTHER}) {
            phone.typeList.add(new EditType(type, Phone.getTypeLabelResource(type)));
        }
        phone.typeList.add(new EditType(Phone.TYPE_CUSTOM, Phone.getTypeLabelResource(
                Phone.TYPE_CUSTOM)).setCustomColumn(Phone.LABEL));
        DataKind email = add(new DataKind(Email.CONTENT_ITEM_TYPE, R.string.emailLabelsGroup,
                Email.ADDRESS, Email.TYPE));
        for (int type : new int[] {Email.TYPE_HOME, Email.TYPE_WORK, Email.TYPE_OTHER,
                Email.TYPE_MOBILE}) {
            email.typeList.add(new EditType(type, Email.getTypeLabelResource(type)));
        }
        email.typeList.add(new EditType(Email.TYPE_CUSTOM, Email.getTypeLabelResource(
                Email.TYPE_CUSTOM)).setCustomColumn(Email.LABEL));
        DataKind postal = add(new DataKind(StructuredPostal.CONTENT_ITEM_TYPE,
                R.string.postalLabelsGroup, StructuredPostal.FORMATTED_ADDRESS,
                StructuredPostal.TYPE));
        // Postal addresses get three fixed types and, unlike phone and e-mail, no custom type.
        for (int type : new int[] {StructuredPostal.TYPE_HOME, StructuredPostal.TYPE_WORK,
                StructuredPostal.TYPE_OTHER}) {
            postal.typeList.add(new EditType(type, StructuredPostal.getTypeLabelResource(type)));
        }
        add(new DataKind(Im.CONTENT_ITEM_TYPE, R.string.imLabelsGroup, Im.DATA, null));
        add(new DataKind(Note.CONTENT_ITEM_TYPE, R.string.noteLabelsGroup, Note.NOTE, null));
        add(new DataKind(Website.CONTENT_ITEM_TYPE, R.string.websiteLabelsGroup, Website.URL,
                null));
        add(new DataKind(SipAddress.CONTENT_ITEM_TYPE, R.string.label_sip_address,
                SipAddress.SIP_ADDRESS, null));
        add(new DataKind(Relation.CONTENT_ITEM_TYPE, R.string.relationLabelsGroup, Relation.NAME,
                null));
    }

    /**
     * Returns the kind it registers so the static block can go on filling that kind's type list.
     */
    private static DataKind add(DataKind kind) {
        KINDS.put(kind.mimeType, kind);
        return kind;
    }

    public final String accountType;
    public final String dataSet;

    public AccountType(String accountType, String dataSet) {
        this.accountType = accountType;
        this.dataSet = dataSet;
    }

    /** The kind for the MIME type, or null for data that is not shown. */
    public DataKind getKindForMimetype(String mimeType) {
        // MIME types outside the eight registered ones, such as a name or photo row, give null.
        return KINDS.get(mimeType);
    }

    @Override
    public boolean equals(Object o) {
        // Both fields are compared null-safely, so two instances with a null type and a null data
        // set are equal.
        return o instanceof AccountType && TextUtils.equals(accountType, ((AccountType) o).accountType)
                && TextUtils.equals(dataSet, ((AccountType) o).dataSet);
    }

    @Override
    public int hashCode() {
        // Null fields hash as 0, matching equals; for example, a null type with data set d gives
        // d's hash code.
        return (accountType == null ? 0 : accountType.hashCode()) * 31
                + (dataSet == null ? 0 : dataSet.hashCode());
    }

    /** One type value of a kind and its label; a custom type reads its label from a column. */
    public static class EditType {
        public final int rawValue;
        public final int labelRes;
        /**
         * Set only on the custom type, where it names the column that holds the user's own label;
         * null for fixed types.
         */
        public String customColumn;

        public EditType(int rawValue, int labelRes) {
            this.rawValue = rawValue;
            this.labelRes = labelRes;
        }

        public EditType setCustomColumn(String customColumn) {
            // Returns this so the call can be chained onto the constructor.
            this.customColumn = customColumn;
            return this;
        }
    }
}
