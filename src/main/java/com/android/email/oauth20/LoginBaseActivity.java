/*
 * Hosts the OAuth sign-in progress screen: a spinner or error image with a status line, switched
 * by a numeric display type that the presenter pushes through displayAuthLoginMsg from any thread.
 * It launches the provider's auth activity, and after a successful login it opens the main mail
 * screen in a fresh task, asks for security policies if the account needs them, and finishes
 * itself. The display type and process id are saved with the instance state so that a recreated
 * screen can tell a stale or interrupted login and close. Subclasses supply the presenter, the
 * login tips and the conversation-list step.
 */
package com.android.email.oauth20;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.activity.setup.AccountSecurity;
import com.android.email.activity.setup.CheckSettingsErrorDialogFragment;
import com.android.emailcommon.provider.Account;
import com.android.mail.providers.MailAppProvider;
import com.android.mail.ui.BaseActionbarActivity;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.work.activity.AllInOneActivity;

import java.util.Arrays;
import java.util.Optional;

/**
 * The login base activity which can be used by various subclasses for the oauth login.
 */

public class LoginBaseActivity extends BaseActionbarActivity
        implements OAuth2Contract.View, CheckSettingsErrorDialogFragment.Callback {
    /**
     * Minus one means no login step is showing; any other value is the last type shown by
     * displayAuthInfo and is what onSaveInstanceState stores.
     */
    private int mDisplayType = -1;
    private String mEmailAddress;
    protected ProgressBar mProgressBar;
    protected TextView mTextView;
    protected Button mHelpButton;
    protected ImageView mImageView;
    protected LinearLayout mReminderLayout;

    @Override
    protected void onCreate(Bundle savedState) {
        if (savedState != null) {
            final int pid = savedState.getInt("email-pid");
            int newPid = android.os.Process.myPid();
            mDisplayType = savedState.getInt("display-type");
            LogUtils.info("oauth20->LoginBaseActivity", "onCreate->savedState!=null---oldPid:"
                    + pid + " newPid= " + newPid + " mDisplayType: " + mDisplayType);
            // A different pid means the process was restarted, so the login state held in memory
            // is gone. A restored type other than minus one means the screen was recreated
            // mid-login. In either case the activity finishes rather than resuming.
            if (pid != newPid || isLoginInterrupted()) {
                finish();
            }
        }

        super.onCreate(savedState);
        setContentView(R.layout.oauth2_activity_login);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
        // Posted to the decor view so the margin is computed after the window has views, when the
        // action bar height read below is more likely to be measured rather than 0.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                setmImageViewMargin(mReminderLayout);
            }
        });
    }

    private void initViews() {
        mProgressBar = (ProgressBar) findViewById(R.id.progress_in_wait);
        mTextView = (TextView) findViewById(R.id.jump_text);
        mHelpButton = (Button) findViewById(R.id.help_btn);
        mImageView = (ImageView) findViewById(R.id.error_image);
        mReminderLayout = (LinearLayout) findViewById(R.id.reminder_layout);
        mHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtils.info("oauth20->LoginBaseActivity", "click got button, finish.");
                finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setmImageViewMargin(mReminderLayout);
    }

    /**
     * set view margin top.
     *
     * @param view the view
     */
    private void setmImageViewMargin(View view) {
        int marginTop = getImageViewMarginTopParam();
        // A non-positive result, for example on a short landscape screen, leaves the layout's own
        // margins untouched.
        if (marginTop > 0) {
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // Keeps the start and end margins but replaces the top and forces the bottom to 0.
            params.setMargins(params.getMarginStart(), marginTop, params.getMarginEnd(), 0);
            view.setLayoutParams(params);
        }
    }

    private int getImageViewMarginTopParam() {
        int actionBarHeight = getActionBar().getHeight();
        int statusHeight = Utils.getStatusBarHeight(this);
        // Places the reminder block at 40% of the screen height below the bars, e.g. 2000 px
        // height gives 800, minus an 80 px status bar and a 150 px action bar, for a margin of
        // 570.
        return (int) (getResources().getDisplayMetrics().heightPixels * 0.4) -
                statusHeight - actionBarHeight;
    }

    /**
     * Empty here; display type 4 calls it, so a subclass must override it for that type to show
     * anything.
     */
    public void displayLoginTips() {
    }

    @Override
    public void displayAuthLoginMsg(final int displayType) {
        // Views may only be touched on the main thread, and the presenter can report from a
        // worker. Running inline when already on the main thread keeps the update synchronous.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            displayAuthInfo(displayType);
        } else {
            runOnUiThread(() -> displayAuthInfo(displayType));
        }
    }

    /**
     * The spinner and the error image are always shown in opposite states, so each call shows
     * exactly one of them.
     */
    public void display(boolean showProgressBar, String displayStr) {
        mProgressBar.setVisibility(showProgressBar ? View.VISIBLE : View.GONE);
        mImageView.setVisibility(showProgressBar ? View.GONE : View.VISIBLE);
        mTextView.setText(displayStr);
    }

    private void displayAuthInfo(int displayType) {
        LogUtils.info("oauth20->LoginBaseActivity", "displayAuthInfo: " + displayType);
        // Stored before the switch, so an unknown type is still saved and later counts as an
        // interrupted login.
        mDisplayType = displayType;
        switch (mDisplayType) {
            case 1:
                display(true, getResources().getString(R.string.auth2_login_jumping));
                break;
            case 2:
                display(true, getResources().getString(R.string.auth2_authorized_to_logining));
                break;
            case 3:
                display(false, getResources().getString(R.string.auth2_authorized_fail));
                break;
            case 4:
                displayLoginTips();
                break;
            case 5:
                // Type 5 fills the email address into the duplicate-account message.
                display(false, getResources()
                        .getString(R.string.account_duplicate_dlg_message_fmt, getEmailAddress()));
                break;
            default:
                LogUtils.warn("oauth20->LoginBaseActivity", "illegal display type!");
                break;
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    @Override
    public void startAuthActivity(Intent intent, int requestCode) {
        try {
            // recover the login status.
            mDisplayType = -1;
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException anfe) {
            LogUtils.warn("oauth20->LoginBaseActivity",
                    "startAuthActivity is not found ane: " + anfe.getMessage());
        } catch (SecurityException e) {
            LogUtils.warn("oauth20->LoginBaseActivity",
                    "start AuthActivity is failed, SecurityException");
        }
    }

    @Override
    public void backToConversationListOrSetupOptions(final Account setupAccount, final long accountId) {
        try {

            // NEW_TASK with CLEAR_TASK replaces the whole task, so the login screens are not left
            // on the back stack.
            Intent fromDetailIntent = new Intent(this, AllInOneActivity.class);
            fromDetailIntent.setAction(Intent.ACTION_VIEW);
            fromDetailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Optional<com.android.mail.providers.Account> acc =
                    MailAppProvider.getAccountFromAccountUri(
                            Uri.parse("content://com.android.email.provider/uiaccount/" + accountId));
            if (acc.isPresent()) {
                fromDetailIntent.putExtra("account", acc.get().serialize());
            } else {
                LogUtils.warn("oauth20->LoginBaseActivity", "account is null, cannot go to current account");
            }
            LogUtils.info("oauth20->LoginBaseActivity", "to MainActivity->accountId: " + accountId);
            startActivity(fromDetailIntent);
            // Runs after the main screen is started, so the security screen opens on top of it.
            requestPoliciesIfNeed(accountId);
        } catch (ActivityNotFoundException e) {
            LogUtils.warn("oauth20->LoginBaseActivity", "backToConversationList ActivityNotFoundException " + e.toString());
        } finally {
            // In the finally block, so this screen closes whether the launch succeeded or was not
            // found.
            finish();
        }
    }

    private void requestPoliciesIfNeed(long accountId) {
        boolean requestPolicy = Account.isSecurityHold(this, accountId);
        LogUtils.info("oauth20->LoginBaseActivity", "requestPoliciesIfNeed request = : " + requestPolicy);
        if (requestPolicy) {
            Utils.safeStartActivity(this,
                    AccountSecurity.actionUpdateSecurityIntent(this, accountId, false));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        LogUtils.info("oauth20->LoginBaseActivity", "onRequestPermissionsResult %s, requestCode %s",
                grantResults != null ? Arrays.toString(grantResults) : "",
                requestCode);

        // Request code 103 starts the task whatever the grant results are. Any other code is only
        // logged.
        if (requestCode == 103) {
            new ShowConversationListTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The pid is written so onCreate can spot a process restart when the state is restored.
        outState.putInt("email-pid", android.os.Process.myPid());
        super.onSaveInstanceState(outState);
        LogUtils.info("oauth20->LoginBaseActivity", "onSaveInstanceState->mDisplayType: " + mDisplayType);
        outState.putInt("display-type", mDisplayType);
    }

    private boolean isLoginInterrupted() {
        // True for any saved type other than minus one.
        return mDisplayType != -1;
    }

    @Override
    public void destroy() {
        // Lets the presenter close the screen through the view contract.
        finish();
    }

    /**
     * Called by ShowConversationListTask on a pool thread, not the main thread.
     */
    public void showConversationList() {
        // do nothing, let subclass to do it.
        LogUtils.warn("oauth20->LoginBaseActivity", "could not show conversation list");
    }

    /**
     * The base returns null, so certificate retries from the error dialog only log unless a
     * subclass supplies a presenter.
     */
    protected LoginBasePresenter getPresenter() {
        // do nothing, let subclass to do it.
        return null;
    }

    @Override
    public void onCheckSettingsErrorDialogEditSettings() {
    }

    @Override
    public void onCheckSettingsErrorDialogEditCertificate() {
    }

    @Override
    public void onCheckAcceptAllCertificates() {
        LoginBasePresenter presenter = getPresenter();
        if (presenter != null) {
            presenter.checkSettingsByTrustAllCertificate();
        } else {
            LogUtils.warn("oauth20->LoginBaseActivity", "onCheckAcceptAllCertificates presenter is illegal!");
        }
    }

    @Override
    public void onCheckSettingNoHWPermissionError() {
    }

    /**
     * Static, so it holds no implicit reference to the activity. The only reference is the
     * explicit field, which is dropped once the task has run.
     */
    private static class ShowConversationListTask
            extends AsyncTask<Void, Void, Optional> {
        private LoginBaseActivity mActivity;

        ShowConversationListTask(LoginBaseActivity activity) {
            mActivity = activity;
        }

        @Override
        protected Optional doInBackground(Void... params) {
            // Skips the call if the activity was destroyed or is finishing while the task waited
            // in the pool.
            if (mActivity != null && !mActivity.isDestroyed() && !mActivity.isFinishing()) {
                mActivity.showConversationList();
            }
            mActivity = null;
            // No onPostExecute is defined, so the empty result is never used.
            return Optional.empty();
        }
    }
}
