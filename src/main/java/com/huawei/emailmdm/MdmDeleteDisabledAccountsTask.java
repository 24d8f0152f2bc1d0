/*
 * Background task that, depending on its integer tag, either deletes accounts that MDM policy
 * disallows (tag 1) or only checks whether such accounts exist (tag 2). An account qualifies if it
 * is IMAP/POP3 while policy forbids those protocols, or if the policy manager marks it as manually
 * added and due for deletion. Tasks are chained through a static queue: enqueueTask starts a task
 * only when the queue was empty, and each onPostExecute calls dequeueTask to drop the finished
 * head and start the next. On the main thread, a tag-2 result can open the warning activity, and a
 * finished tag-1 task closes the warning activity that started it. processMdmRestrictImapOrPop3 is
 * the policy-gated entry point.
 */
package com.huawei.emailmdm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import com.android.baseutils.LogUtils;
import com.android.email.activity.setup.AccountSecurity;
import com.android.emailcommon.provider.Account;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class MdmDeleteDisabledAccountsTask extends AsyncTask<Integer, Void, Boolean> {
    /**
     * Used as the Context for account queries and deletions and for the UI step after the task
     * finishes.
     */
    private final Activity mActivity;
    /**
     * 1 means delete, 2 means check only; any other value does no work but still advances the
     * queue.
     */
    private int mTagDeleteAccount = 1;
    /**
     * Shared by all instances and guarded by locking on itself; the head entry is the task that is
     * running.
     */
    private static final Queue<MdmDeleteDisabledAccountsTask> TASK_QUEUE = new LinkedList<MdmDeleteDisabledAccountsTask>();

    public MdmDeleteDisabledAccountsTask(Activity activity, int tagDeleteAccount) {
        this.mActivity = activity;
        this.mTagDeleteAccount = tagDeleteAccount;
    }

    public void enqueueTask() {
        LogUtils.debug("HwEmailMDM->" + "MdmDeleteDisabledAccountsTask", "enqueueTask");
        synchronized (TASK_QUEUE) {
            TASK_QUEUE.add(this);
            // Size 1 means no task was running, so peek returns this task and it starts at once.
            // Otherwise it waits until dequeueTask reaches it.
            if (TASK_QUEUE.size() == 1) {
                MdmDeleteDisabledAccountsTask tmpTask = TASK_QUEUE.peek();
                if (tmpTask != null) {
                    LogUtils.info("HwEmailMDM->" + "MdmDeleteDisabledAccountsTask", "enqueueTask->tmpTask != null->mTagDeleteAccount:"
                            + mTagDeleteAccount);
                    tmpTask.executeOnExecutor(SERIAL_EXECUTOR, mTagDeleteAccount);
                }
            }
        }
    }

    private void dequeueTask() {
        LogUtils.debug("HwEmailMDM->" + "MdmDeleteDisabledAccountsTask", "dequeueTask");
        synchronized (TASK_QUEUE) {
            // Removes the task that just finished. peek then leaves the next task at the head
            // while it runs, so a new enqueue does not start another task alongside it.
            MdmDeleteDisabledAccountsTask task = TASK_QUEUE.poll();
            LogUtils.info("HwEmailMDM->" + "MdmDeleteDisabledAccountsTask", "dequeueTask->task =" + task);
            task = TASK_QUEUE.peek();
            if (task != null) {
                LogUtils.info("HwEmailMDM->" + "MdmDeleteDisabledAccountsTask","dequeueTask->task != null->task.mTagDeleteAccount:"
                        + task.mTagDeleteAccount);
                // The next task runs with its own tag, which is not necessarily the tag of the
                // task that just finished.
                task.executeOnExecutor(THREAD_POOL_EXECUTOR, task.mTagDeleteAccount);
            }
        }
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        LogUtils.debug("HwEmailMDM->" + "MdmDeleteDisabledAccountsTask", "doInBackground->params[0]: "
                        + params[0]);
        // The tag arrives boxed; a null would throw on unboxing, so it returns false instead.
        if (params[0] == null) {
            return false;
        }
        int tagDeleteAccount = params[0];
        if (tagDeleteAccount == 1) {
            // The delete result is not returned, so tag 1 yields false; onPostExecute does not
            // read the result for tag 1.
            deleteDisabledAccounts();
        } else if (tagDeleteAccount == 2) {
            return hasAccountToDelete();
        }
        return false;
    }

    private boolean hasAccountToDelete() {
        Cursor cursor = null;
        try {
            if (mActivity == null) {
                return false;
            }
            cursor = mActivity.getContentResolver().query(Account.CONTENT_URI,
                    Account.CONTENT_PROJECTION, null, null, null);
            // A null or empty account table means there is nothing to delete.
            if (cursor == null || cursor.getCount() == 0) {
                return false;
            }
            while (cursor.moveToNext()) {
                Account account = new Account();
                account.restore(cursor);
                MdmPolicyManager mdmPolicyManager = MdmPolicyManager.getInstance();
                boolean isImapOrPop3 = account.isImapOrPop3Account(mActivity);
                // Returns true at the first account that matches either rule; finally still closes
                // the cursor on this early return.
                if (!mdmPolicyManager.isAllowPop3Imap() && isImapOrPop3) {
                    LogUtils.debug("HwEmailMDM->" + "MdmDeleteDisabledAccountsTask", "MDM6->hasAccountToDelete->account:"
                                    + account.toString());
                    return true;
                }
                boolean isManuallyAdded = mdmPolicyManager.isManuallyAddedAndShouldDelete(mActivity, account.getEmailAddress(), isImapOrPop3);
                if (isManuallyAdded) {
                    return true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    private boolean deleteDisabledAccounts() {
        Cursor cursor = null;
        try {
            if (mActivity == null) {
                return false;
            }
            cursor = mActivity.getContentResolver().query(Account.CONTENT_URI,
                    Account.CONTENT_PROJECTION, null, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                return false;
            }
            // IMAP/POP3 accounts and other accounts are collected apart because the two delete
            // calls differ only in their boolean argument.
            LinkedList<Account> accountList = new LinkedList<Account>();
            LinkedList<Account> accountListContacts = new LinkedList<Account>();
            while (cursor.moveToNext()) {
                Account account = new Account();
                account.restore(cursor);
                MdmPolicyManager mdmPolicyManager = MdmPolicyManager.getInstance();
                boolean isImapOrPop3 = account.isImapOrPop3Account(mActivity);
                if (isImapOrPop3 && !mdmPolicyManager.isAllowPop3Imap()) {
                    accountList.add(account);
                    // A disallowed IMAP/POP3 account skips the manual-add check, so it is added to
                    // a list only once.
                    continue;
                }
                boolean isManuallyAddedAndShouldDelete =
                        mdmPolicyManager.isManuallyAddedAndShouldDelete(mActivity, account.getEmailAddress(), isImapOrPop3);
                if (isManuallyAddedAndShouldDelete) {
                    if (isImapOrPop3) {
                        accountList.add(account);
                    } else {
                        accountListContacts.add(account);
                    }
                }
            }
            // Both calls run even when a list is empty.
            MdmUtils.deleteAccountWithoutKillProcess(accountList, mActivity, false);
            MdmUtils.deleteAccountWithoutKillProcess(accountListContacts, mActivity, true);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // True once deletion has been attempted; a null activity or an empty table returns false
        // earlier.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean isExecute) {
        LogUtils.debug("HwEmailMDM->" + "MdmDeleteDisabledAccountsTask", "onPostExecute->isExecute: "
                        + isExecute);
        // The branch follows this task's own tag, not the isExecute result.
        if (mTagDeleteAccount == 1) {
            boolean isWarningActivity = mActivity instanceof WarningToDeleteDisabledAccountActivity;
            if (isWarningActivity) {
                LogUtils.info("HwEmailMDM->" + "MdmDeleteDisabledAccountsTask", "finish warning activity.");
                mActivity.finish();
            }
        } else if (mTagDeleteAccount == 2) {
            startWarningActivity(isExecute);
        } else {
            LogUtils.debug("HwEmailMDM->" + "MdmDeleteDisabledAccountsTask", "onPostExecute->else.");
        }
        // Runs after the result is handled, on the main thread, so the next queued task starts
        // only after this one's UI step.
        dequeueTask();
    }

    private void startWarningActivity(boolean isExecute) {
        if(mActivity == null) {
            LogUtils.warn("HwEmailMDM->" + "MdmDeleteDisabledAccountsTask", "startWarningActivity->mActivity is null!");
            return;
        }
        // Only a positive check opens the screen, and the policy is read again here because it can
        // change while the query runs.
        if (isExecute) {
            boolean imapCanNotUse = !MdmPolicyManager.getInstance().isAllowPop3Imap();
            if (imapCanNotUse || MdmPolicyManager.getInstance().hasAccountsToDelete()) {
                LogUtils.info("HwEmailMDM->" + "MdmDeleteDisabledAccountsTask", "start startWarningActivity.");
                try {
                    Intent intent = new Intent(mActivity, WarningToDeleteDisabledAccountActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses an existing warning activity at the top of
                    // the stack instead of opening another one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // A missing warning activity is only logged; the queue still advances in
                    // onPostExecute.
                    LogUtils.warn("HwEmailMDM->" + "MdmDeleteDisabledAccountsTask", "startWarningActivity->ActivityNotFoundException.");
                }
            }
        }
    }

    public void processMdmRestrictImapOrPop3() {
        boolean isRestrictImpaOrPop3 = false;
        LogUtils.debug("HwEmailMDM->" + "MdmDeleteDisabledAccountsTask", "processMdmRestrictImapOrPop3 start->mActivity: "
                        + mActivity);
        // Same policy test as startWarningActivity: IMAP/POP3 is forbidden, or the policy manager
        // reports accounts to delete.
        if (!MdmPolicyManager.getInstance().isAllowPop3Imap()
                ||MdmPolicyManager.getInstance().hasAccountsToDelete()) {
            isRestrictImpaOrPop3 = true;
        }
        if (isRestrictImpaOrPop3) {
            // Nothing is enqueued from the warning screen, the MDM settings screen or
            // AccountSecurity.
            boolean notFromList = !(mActivity instanceof WarningToDeleteDisabledAccountActivity
                    || mActivity instanceof MdmAccountSettingActivity
                    || mActivity instanceof AccountSecurity);
            if (notFromList) {
                LogUtils.info("HwEmailMDM->" + "MdmDeleteDisabledAccountsTask", "processMdmRestrictImapOrPop3->disallow, and start AsyncTask.");
                // Queued with the tag the caller passed to the constructor, so one entry point
                // serves both check and delete.
                enqueueTask();
            }
        }
    }
}
