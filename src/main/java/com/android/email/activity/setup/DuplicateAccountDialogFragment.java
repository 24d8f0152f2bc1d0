package com.android.email.activity.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtils;

/**
 * Dialog telling the user that the account being set up already exists.
 */
public class DuplicateAccountDialogFragment extends DialogFragment {

    /**
     * These keys only need to match between newInstance and onCreateDialog.
     */
    private static final String ARG_ACCOUNT_NAME = "NoteDialogFragment.AccountName";
    private static final String ARG_FLOW_MODE = "NoteDialogFragment.FlowMode";
    /**
     * Simple 'newInstance' factory method for {@link DuplicateAccountDialogFragment}.
     * @param accountName The duplicated account name.
     * @param flowMode 0 to show the message naming the account, otherwise the message for setup started from outside.
     * @return An instance of {@link DuplicateAccountDialogFragment}.
     */
    public static DuplicateAccountDialogFragment newInstance(String accountName, int flowMode) {
        DuplicateAccountDialogFragment dialogFragment = new DuplicateAccountDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ACCOUNT_NAME, accountName);
        args.putInt(ARG_FLOW_MODE, flowMode);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This is the hosting activity, not the application context; the dialog is built on it.
        Context appContext = getActivity();
        String accountName = getArguments().getString(ARG_ACCOUNT_NAME);
        int flowMode = getArguments().getInt(ARG_FLOW_MODE);
        // The setup failure is reported only when the host is AccountSetupFinal. It passes the
        // account's domain and 1 for a manual login, otherwise 0.
        String domian = HwUtils.getPostFix(accountName);
        if (getActivity() instanceof  AccountSetupFinal) {
            boolean isManualSetup = (((AccountSetupFinal)getActivity()).isManualLogin());
            EmailBigDataReport.reportSetupFailed(getActivity(), 1,
                    domian, isManualSetup ? 1 : 0);
        }
        String message = flowMode == 0 ?
                appContext.getString(R.string.account_duplicate_dlg_message_fmt, accountName)
                        : appContext.getString(R.string.account_duplicate_message_from_outside);
        // 33947691 is a dialog theme resource id outside this package
        final AlertDialog.Builder b = new AlertDialog.Builder(appContext, 33947691)
                .setTitle(R.string.account_duplicate_dlg_title)
                .setMessage(message)
                .setPositiveButton(R.string.single_button_ok, (dialog, which) -> {
                        // This avoids the exception that dismiss() throws when tapped after the
                        // state has been saved.
                        dismissAllowingStateLoss();
                });
        return b.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the soft keyboard never stays over the dialog.
        HwUtils.hideSoftInputOnDialog(this);
    }
}
