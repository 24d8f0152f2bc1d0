/*
 * Default hooks the email provider can call, all without side effects: saving a message field does
 * nothing, the manual-or-same-sync check answers false, both selection methods return their input
 * unchanged and the invalid-account query returns null. Subclasses override them to change that
 * behavior.
 */
package com.android.email.provider;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.android.emailcommon.provider.EmailContent;

public class HwCustEmailProvider {
    public HwCustEmailProvider(Context context) {
    }

    public void uiSaveMessageField(EmailContent.Message localMsg, Bundle backupData) {
    }

    public boolean isManualOrSameSync(Context context, Account account, int syncInterval) {
        return false;
    }

    public String getValidAccountSelection(String selection, int match) {
        return selection;
    }

    /**
     * Returning null means no extra cursor was built for accounts that failed validation.
     */
    public Cursor getInvalidAccountCursor(EmailProvider mEP, SQLiteDatabase db, String table, String[] projection, String selection, String[] selectionArgs, String sortOrder, String limit) {
        return null;
    }

    public String getUiAccountsQueryString(String selection) {
        return selection;
    }
}
