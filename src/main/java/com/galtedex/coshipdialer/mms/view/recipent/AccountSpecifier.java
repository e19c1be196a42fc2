package com.galtedex.coshipdialer.mms.view.recipent;

import android.accounts.Account;

/**
 * Set an account which is used during lookup and creation of contacts.
 */
public interface AccountSpecifier {
    /**
     * Set the account to be used create and lookup contacts.
     */
    public void setAccount(Account account);
}
