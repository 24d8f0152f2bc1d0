/*
 * Checks in the background whether any email account exists, and if none does, clears the stored
 * recipient addresses. When there is no account and the task was created for a foreground screen,
 * it opens the screen for adding an account. doInBackground returns whether accounts exist, and
 * onPostExecute acts on that result after a 200 ms delay on the main thread handler. The activity
 * reference is dropped once the delayed runnable has run.
 */
package com.huawei.work.email;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.providers.MailAppProvider;
import com.android.mail.ui.WaitFragment;
import com.huawei.emailcommon.provider.RecipientAddress;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.Objects;

public class AccountLoadedTask extends AsyncTask<Void, Void, Boolean> {
    private Activity mActivity;

    private boolean mIsForground;

    private EmailModuleController mEmailModuleController;

    AccountLoadedTask(EmailModuleController emailModuleController, Activity activity,
            boolean isForground) {
        mActivity = activity;
        mIsForground = isForground;
        mEmailModuleController = emailModuleController;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Zero rows under the account URI means no account is configured.
        int count = EmailContent.count(mActivity, Account.CONTENT_URI);
        if (count == 0) {
            // delete all data when account is 0
            try {
                // With no account left, every recipient address record is removed. A failure is
                // logged by exception class name only and does not change the result.
                mActivity.getContentResolver()
                        .delete(RecipientAddress.ADDRESS_CLEAN_ALL_CONTENT_URI, null, null);
            } catch (IllegalArgumentException | SQLiteException | SecurityException
                    illegalArgumentExceptionAndOthers) {
                LogUtils.error("AccountLoadedTask", "doInBackground-> exception: %s",
                        illegalArgumentExceptionAndOthers.getClass().getName());
            } catch (Exception exception) {
                LogUtils.error("AccountLoadedTask", "doInBackground-> Unknown exception: %s",
                        exception.getClass().getName());
            }
        }
        // True exactly when at least one account existed at the time of the count.
        return count != 0;
    }

    @Override
    protected void onPostExecute(Boolean isExistAccount) {
        super.onPostExecute(isExistAccount);
        // The activity may have finished while the count ran, so no UI work is attempted then.
        if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) {
            LogUtils.warn("AccountLoadedTask", "onPostExecute: activity is null or destroyed");
            return;
        }
        // lanch a aviatity to prompt user to add a account
        HwUtils.getMainThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A null intent means there is nothing to launch; the reference is still released.
                Intent intent = MailAppProvider.getNoAccountIntent(mActivity);
                if (intent == null) {
                    mActivity = null;
                    return;
                }
                // Launches only when no account exists and the task was built for a foreground
                // screen. Request code 1 comes back through the activity's onActivityResult.
                if (!isExistAccount && mIsForground) {
                    mActivity.startActivityForResult(intent, 1);
                    // Passing zero for both animations suppresses the transition.
                    mActivity.overridePendingTransition(0, 0);
                    // Once the add-account screen is launched, the controller's wait fragment is
                    // removed. State loss is allowed because this runs after a delay and the state
                    // may already be saved.
                    WaitFragment waitFragment = mEmailModuleController.getWaitFragment();
                    if (waitFragment != null) {
                        Objects.requireNonNull(mActivity.getFragmentManager()
                                .beginTransaction())
                                .remove(waitFragment)
                                .commitAllowingStateLoss();
                    }
                }
                // Releasing the activity keeps the finished task from holding it.
                mActivity = null;
            }
        }, 200);
    }

}
