/*
 * Turns on task sync for an account. It does so only when the notepad check passes, bundle and
 * info are non-null, and info.syncTask is true; the account is then made syncable for the task
 * authority, and its automatic sync follows the bundle's "tasks" flag, which defaults to false.
 */
package com.android.email.service;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.huawei.email.provider.TaskAndNoteSyncHelper;

public class HwAuthenticatorServiceExImpl extends HwAuthenticatorServiceEx {
    @Override
    public void setSyncTask(Bundle bundle, EmailServiceUtils.EmailServiceInfo info, Account acct, Context context) {
        super.setSyncTask(bundle, info, acct, context);
        if (TaskAndNoteSyncHelper.isNotePadValid() && bundle != null && info != null && info.syncTask) {
            boolean sync = bundle.getBoolean("tasks", false);
            ContentResolver.setIsSyncable(acct, "com.huawei.provider.notepad.exchange.task", 1);
            ContentResolver.setSyncAutomatically(acct, "com.huawei.provider.notepad.exchange.task", sync);
        }
    }
}
