package com.galtedex.coshipdialer.contacts.common.model;

import android.content.Context;

import com.galtedex.coshipdialer.contacts.common.model.account.AccountType;

import java.util.ArrayList;
import java.util.List;

/**
 * How one kind of contact data (one MIME type) is shown: its section title, the column that holds
 * its text, and the column and labels of its types.
 */
public class DataKind {
    public final String mimeType;
    public final int titleRes;
    /** The column whose value is the row's text. */
    public final String dataColumn;
    /** The column that holds the row's type, or null when the kind has no types. */
    public final String typeColumn;
    public final List<AccountType.EditType> typeList = new ArrayList<AccountType.EditType>();

    public DataKind(String mimeType, int titleRes, String dataColumn, String typeColumn) {
        this.mimeType = mimeType;
        this.titleRes = titleRes;
        this.dataColumn = dataColumn;
        this.typeColumn = typeColumn;
    }

    public String getKindString(Context context) {
        return context.getString(titleRes);
    }
}
