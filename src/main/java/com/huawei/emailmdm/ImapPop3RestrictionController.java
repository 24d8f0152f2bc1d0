package com.huawei.emailmdm;

import android.app.Activity;

import com.android.baseutils.LogUtils;
import com.android.email.EmailApplication;

/**
 * Singleton that applies IMAP/POP3 permission changes to whichever activity is in the foreground.
 */
public class ImapPop3RestrictionController implements MdmPolicyManager.ImapPop3RestrictionHandler {
    private static final String LOG_TAG = "HwEmailMDM->ImapPop3RestrictionController->";
    private static ImapPop3RestrictionController sInstance = null;

    private ImapPop3RestrictionController() {
    }

    /**
     * Created lazily; synchronized so concurrent callers share one instance.
     */
    public static synchronized ImapPop3RestrictionController getInstance() {
        if (sInstance == null) {
            sInstance = new ImapPop3RestrictionController();
        }
        return sInstance;
    }

    @Override
    public void onImapPop3RestrictionChanged(boolean isAllow) {
        LogUtils.info(LOG_TAG, " onImapPop3RestrictionChanged isAllowed = " + isAllow);
        Activity currentActivity = EmailApplication.getCurrentForegroundActivity();
        LogUtils.debug(LOG_TAG, " onImapPop3RestrictionChanged currentActivity = " + currentActivity);
        // With no foreground activity the change is dropped, not queued for later.
        if (currentActivity == null) {
            return;
        }

        // if imap / pop3 moves from restrict to allow, and current activity is
        // WarningToDeleteDisabledAccountActivity,
        // and hasAccountToDelete returns false, finish current activity .
        if (isAllow) {
            // The warning screen closes only when it is the current screen and no disabled
            // accounts remain.
            if (currentActivity instanceof WarningToDeleteDisabledAccountActivity
                    && !MdmPolicyManager.getInstance().hasAccountsToDelete()) {
                LogUtils.info(LOG_TAG,
                        "MDM6->allow imappop3 and hasNoAccountsToDelete: finish WarningToDeleteDisabledAccountActivity");
                currentActivity.finish();
            }
        } else {
            // if imap / pop3 moves from allow to restrict, a
            // MdmDeleteDisabledAccountsTask is started for the current activity
            new MdmDeleteDisabledAccountsTask(currentActivity, 2)
                    .processMdmRestrictImapOrPop3();
        }
    }
}
