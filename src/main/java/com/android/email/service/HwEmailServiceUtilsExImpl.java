/*
 * Carries the task sync state over to a changed account type. getTasksSyncKey reads the key of the
 * account (emailAddress, protocol) from the task provider into a field, setTasksSyncKey writes
 * that key for (emailAddress, new type), and moveTasksData rewrites the type column of matching
 * task-account rows. The key lives only in this instance, so get must run before set on the same
 * object.
 */
package com.android.email.service;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.SyncStateContract;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.utility.TasksContract;

public class HwEmailServiceUtilsExImpl extends HwEmailServiceUtilsEx {

    /**
     * Stays null until getTasksSyncKey succeeds; setTasksSyncKey does nothing while it is null or
     * empty.
     */
    private byte[] tasksSyncKey = null;

    @Override
    public void moveTasksData(ContentResolver resolver, String mType, String oldEmailAddress,
                String newEmailAddress) {
        final ContentValues taskAccountValues = new ContentValues();
        // Marks the update as coming from a sync adapter.
        Uri uri = TasksContract.TaskAccount.CONTENT_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true")
                .build();
        taskAccountValues.put("type", newEmailAddress);
        // Rows whose name equals mType and whose type equals oldEmailAddress get newEmailAddress
        // as their type.
        resolver.update(uri, taskAccountValues, "name=? AND type=?",
                new String[] { mType, oldEmailAddress });
    }

    /**
     * 离线同步中任务同步，获取同步KEY
     */
    @Override
    public void getTasksSyncKey(Context context, String emailAddress, String mProtocol) {
        ContentProviderClient tasksProvider = null;
        // A null client means no task provider is available, and then the key field is left as it
        // was.
        tasksProvider = context.getContentResolver().acquireContentProviderClient(
                TasksContract.CONTENT_URI);
        if (tasksProvider != null) {
            try {
                final Account tasksAccount = new Account(emailAddress, mProtocol);
                // On a RemoteException the field keeps its earlier value, and the client is
                // released in either case.
                tasksSyncKey = SyncStateContract.Helpers.get(tasksProvider, TasksContract.SyncState.CONTENT_URI,
                        tasksAccount);
            } catch (RemoteException e) {
                LogUtils.warn("HwImapServiceExImpl", "Get task key FAILED");
            } finally {
                tasksProvider.release();
            }
        }
    }

    /**
     * 离线同步中任务同步，设置同步KEY
     */
    @Override
    public void setTasksSyncKey(String type, Context context, String emailAddress){
        ContentProviderClient tasksProvider = null;
        if (type == null) {
            return;
        }
        if (tasksSyncKey == null || tasksSyncKey.length == 0) {
            return;
        }
        tasksProvider = context.getContentResolver().acquireContentProviderClient(
                TasksContract.CONTENT_URI);
        if(tasksProvider != null) {
            try {
                // Same address, new account type: the key read for the old type is stored under
                // the new one.
                final Account tasksAccount = new Account(emailAddress, type);
                SyncStateContract.Helpers.set(tasksProvider, TasksContract.SyncState.CONTENT_URI,
                        tasksAccount, tasksSyncKey);
                LogUtils.warn("HwImapServiceExImpl", "Set tasks key...");
            } catch (RemoteException e) {
                LogUtils.warn("HwImapServiceExImpl", "Set tasks key FAILED");
            } finally {
                tasksProvider.release();
            }
        }
    }
}
