package com.huawei.mail.chips;

import android.accounts.Account;

/**
 * Implemented by fields that must know which account is sending mail.
 */
public interface AccountSpecifier {
	
    /**
     * Sets the account for this field.
     * @param account the account the user is currently using to send mail.
     */
	public void setAccount(Account account);
	
}
