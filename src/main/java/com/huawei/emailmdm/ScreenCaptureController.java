/*
 * Applies the MDM screen-capture policy by adding or clearing FLAG_SECURE on an activity's window;
 * that flag blocks screenshots and screen recording of the window. A single lazily created
 * instance receives onAllowScreenCaptureChanged from MdmPolicyManager and applies the change to
 * the current foreground activity. The static setScreenCaptureState can also be called directly
 * with any activity, and in both cases the flag change runs on that activity's UI thread.
 */
package com.huawei.emailmdm;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import com.android.baseutils.LogUtils;
import com.android.email.EmailApplication;

public class ScreenCaptureController implements MdmPolicyManager.AllowScreenCapture {
    private static final String LOG_TAG = "HwEmailMDM->ScreenCaptureController->";

    private static ScreenCaptureController sInstance;

    private ScreenCaptureController() {
    }

    /**
     * Being synchronized keeps concurrent first calls from creating two instances.
     */
    public static synchronized ScreenCaptureController getInstance() {
        if (sInstance == null) {
            sInstance = new ScreenCaptureController();
        }

        return sInstance;
    }

    @Override
    public void onAllowScreenCaptureChanged(boolean isAllowed) {
        LogUtils.info(LOG_TAG, " onAllowScreenCaptureChanged isAllow =" + isAllowed);
        // Only the activity in the foreground at call time is changed; if there is none, nothing
        // is applied.
        Activity activity = EmailApplication.getCurrentForegroundActivity();
        setScreenCaptureState(activity, isAllowed);
    }

    public static void setScreenCaptureState(Activity activity, boolean isAllow) {
        if (activity == null) {
            LogUtils.warn(LOG_TAG, "setScreenCaptureState return");
            return;
        }
        // The window flag is changed through runOnUiThread. It runs at once when already on the UI
        // thread, and otherwise is posted to that thread.
        activity.runOnUiThread(new FlagSecureRunable(activity, isAllow));
    }

    private static class FlagSecureRunable implements Runnable {
        private Activity mActivity;

        private boolean mIsAllow;

        FlagSecureRunable(Activity activity, boolean isAllow) {
            mActivity = activity;
            mIsAllow = isAllow;
        }

        @Override
        public void run() {
            // This log shows the stored preference, which can still hold the old value.
            // MdmPolicyManager notifies its handlers before it saves the new value, so mIsAllow is
            // the value that decides.
            LogUtils.info(LOG_TAG,
                "setScreenCaptureState mIsAllowScreenCapture = " + MdmPolicyManager.isAllowScreenCapture());
            Window window = mActivity.getWindow();
            if (mIsAllow) {
                LogUtils.debug(LOG_TAG, " allow ScreenCapture");
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                LogUtils.debug(LOG_TAG, " not allow ScreenCapture");
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
    }
}
