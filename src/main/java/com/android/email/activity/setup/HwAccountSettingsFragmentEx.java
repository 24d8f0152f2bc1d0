/*
 * Static helpers for account task and notes sync. One clears an account's stored task-support
 * flag. Two ask the sync framework whether an account is syncable for the task or note authority.
 * One decides from the service map whether resources must be updated for tasks.
 */
package com.android.email.activity.setup;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.baseutils.LogUtils;
import com.android.email.service.EmailServiceUtils;
import com.android.mail.utils.AccountUtils;

import java.util.Map;

public class HwAccountSettingsFragmentEx {
    private static final String SHAREDPRE_ISSUPPORTTASK = "isSupportTask";
    /**
     * The flag is keyed by the account id as a string; it is removed only when present and true,
     * and commit writes it synchronously.
     */
    public static void deleteTaskSyncSign(final long accId, final Context context) {
        if (context == null) {
            LogUtils.warn("LogUtils", "deleteTaskSyncSign-> context is null");
            return;
        }
        // delete task sync sign
        SharedPreferences prefs = context.getSharedPreferences(SHAREDPRE_ISSUPPORTTASK,
                android.content.Context.MODE_PRIVATE);
        if (prefs != null && prefs.getBoolean(String.valueOf(accId), false)) {
            prefs.edit().remove(String.valueOf(accId)).commit();
        }
    }
    public static boolean isAccSupportTask(Account accountToEdit) {
        String accountName = "";
        if (accountToEdit != null) {
            accountName = accountToEdit.name;
        }

        // Accounts whose name passes isQqSuffix never support tasks or notes, whatever their sync
        // state.
        if (AccountUtils.isQqSuffix(accountName)) {
            return false;
        }
        int syncable = ContentResolver.getIsSyncable(accountToEdit, "com.huawei.provider.notepad.exchange.task");
        // getIsSyncable gives -1 for unknown, 0 for not syncable and a positive value for
        // syncable, so both unknown and syncable count as support.
        return syncable != 0 ? true : false;
    }

    public static boolean isAccSupportNotes(Account accountToEdit) {

        String accountName = "";
        if (accountToEdit != null) {
            accountName = accountToEdit.name;
        }

        if (AccountUtils.isQqSuffix(accountName)) {
            return false;
        }

        int syncableNote = ContentResolver.getIsSyncable(accountToEdit, "com.huawei.provider.notepad.exchange.note");
        return syncableNote != 0;
    }

    public static boolean shouldUpdateResourceWithTask(
            Map<String, EmailServiceUtils.EmailServiceInfo> exchangeBasedEmailServices) {
        EmailServiceUtils.EmailServiceInfo easServiceInfo =
                exchangeBasedEmailServices.get("eas");
        // False only when an eas entry exists with syncTask set; a missing entry or syncTask false
        // both give true.
        return easServiceInfo == null ? true : (easServiceInfo.syncTask ? false : true);
    }
}
