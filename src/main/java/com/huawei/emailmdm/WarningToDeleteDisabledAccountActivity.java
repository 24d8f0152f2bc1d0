/*
 * Shows a warning that disabled accounts will be deleted. Once the user confirms, it starts their
 * deletion in the background and shows a progress bar. The dialog is built and shown in onCreate
 * right after the layout is set, and the progress bar is then looked up and hidden. Each onResume
 * asks MdmPolicyManager whether to stay, and closes the screen only when POP3/IMAP is allowed and
 * no accounts remain to delete. The dialog cannot be cancelled and back-key releases are
 * swallowed, so the Delete button is the only way forward offered here.
 */
package com.huawei.emailmdm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.android.baseutils.LogUtils;
import com.android.mail.ui.BaseActionbarActivity;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.pluginresources.LanguageInstallHelper;

/**
 * Warning to delete disabled account activity for MDM
 *
 */
public class WarningToDeleteDisabledAccountActivity extends BaseActionbarActivity
        implements DialogInterface.OnClickListener {
    private final static String TAG = "HwEmailMDM->WarningToDeleteDisabledAccountActivity->";
    /**
     * Holds this activity. It is passed to the delete task and read by the dialog's show listener,
     * and it is set in intViews before the dialog is built.
     */
    private Activity mActivity;
    private Dialog mWarningToDeleteDialog = null;
    private ProgressBar mProgressBar = null;
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        LogUtils.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waiting_delete_accounts);
        intViews();
    }

    /**
     * Must run after setContentView, because the progress bar is found in that layout. The dialog
     * appears over the waiting layout while its bar is still hidden.
     */
    private void intViews() {
        mActivity = this;
        mWarningToDeleteDialog = createDeleteWarningDialog();
        mWarningToDeleteDialog.show();
        mProgressBar = (ProgressBar) findViewById(R.id.progress_in_wait_for_delete);
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        LogUtils.debug(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        LogUtils.debug(TAG, "onResume");
        super.onResume();
        final boolean isAllowPop3Imap = MdmPolicyManager.getInstance().isAllowPop3Imap();
        LogUtils.debug(TAG, "onResume->isAllowPop3Imap: " + isAllowPop3Imap);
        // Both conditions must hold to leave. If POP3/IMAP is disallowed, or accounts still await
        // deletion, the activity stays in front.
        if (isAllowPop3Imap
                && !MdmPolicyManager.getInstance().hasAccountsToDelete()) {
            finish();
        } else {
            LogUtils.debug(TAG, "onResume->WarningToDeleteDisabledAccountActivity is at current.");
        }
    }

    @Override
    protected void onPause() {
        LogUtils.debug(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        LogUtils.debug(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LogUtils.debug(TAG, "onDestroy");
        super.onDestroy();
        LogUtils.debug(TAG, "onDestroy->WarningToDeleteDisabledAccountActivity is at onDestroy");
        // Dismissing here keeps the dialog from outliving the activity's window. Nulling both
        // fields leaves no reference to the dialog or bar after destruction.
        if (mWarningToDeleteDialog != null) {
            mWarningToDeleteDialog.dismiss();
            mWarningToDeleteDialog = null;
        }
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
            mProgressBar = null;
        }
    }

    /**
     * Prompting the pop ip dlg
     * @return dialog to be shown.
     */
    public Dialog createDeleteWarningDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_account_warning_title))
                .setMessage(getString(R.string.mdm_delete_disable_account_warning))
                .setPositiveButton(getString(R.string.delete), this)
                .setCancelable(false).create();
        // The button color can only be set once the dialog is showing and its buttons exist, so it
        // is applied in a show listener rather than after create().
        dialog.setOnShowListener(
                new DialogInterface.OnShowListener() {
                    public void onShow(final DialogInterface dlgInterface) {
                        LogUtils.debug(TAG, "onShow");
                        if (null != mActivity && (dlgInterface instanceof AlertDialog)) {
                            LogUtils.debug(TAG, "onShow->set text red.");
                            final int color = mActivity.getColor(
                                    R.color.multiselect_button_delete_text_color);
                            HwUtility.setDialogButtonColor((AlertDialog) dlgInterface,
                                    DialogInterface.BUTTON_POSITIVE, color);
                        }
                    }
                });
        return dialog;
    }

    /**
     * Dialog on click listener
     * @param dialog
     * 				dialog to be show
     * @param which
     *  			which button of a dialog is clicked
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        LogUtils.debug(TAG, "Dialog->onClick->start");
        // Steps run in this order: close the prompt, enqueue the deletion task with the activity
        // and the argument 1, then reveal the bar. The user then sees progress instead of the
        // prompt.
        dialog.dismiss();

        // Start to  delete  the account in background task
        final MdmDeleteDisabledAccountsTask deleteAccountTask =
                new MdmDeleteDisabledAccountsTask(mActivity, 1);
        deleteAccountTask.enqueueTask();

        mProgressBar.setVisibility(View.VISIBLE);
        LogUtils.debug(TAG, "Dialog->onClick->end");
    }

    /**
     * Only the release of the back key is consumed. The press, and every other key, still goes to
     * the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // disable the "back" key
        if (event.getKeyCode() ==  KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            LogUtils.info(TAG, "dispatchKeyEvent->KEYCODE_BACK.");
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
    }

}
