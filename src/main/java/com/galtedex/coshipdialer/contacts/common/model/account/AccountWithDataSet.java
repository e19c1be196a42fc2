package com.galtedex.coshipdialer.contacts.common.model.account;

import android.accounts.Account;

/** An account of the contacts store together with its data set (null for the account's own). */
public class AccountWithDataSet extends Account {
    public final String dataSet;

    public AccountWithDataSet(String name, String type, String dataSet) {
        super(name, type);
        this.dataSet = dataSet;
    }
}
