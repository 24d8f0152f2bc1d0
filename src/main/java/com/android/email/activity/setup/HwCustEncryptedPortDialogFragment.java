/*
 * Shows a yes/no warning dialog before an account is set up or saved with an unencrypted port, and
 * passes the user's answer back to the hosting activity. The check mode given at creation travels
 * in the fragment arguments and is read back in onCreateDialog. It is handed unchanged to the host
 * when Yes is pressed: AccountSetupFinal gets it through its setup callback, and
 * AccountServerSettingsActivity passes it to its server settings fragment. No cancels the dialog,
 * which reaches onCancel, and only AccountSetupFinal is told of that.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.android.baseutils.LogUtils;
import com.huawei.email.R;

public class HwCustEncryptedPortDialogFragment extends DialogFragment implements
       DialogInterface.OnClickListener {
    public static final String TAG = "HwCustEncryptedPortDialogFragment";
    private static final int BUTTON_POSITIVE = DialogInterface.BUTTON_POSITIVE;
    private static final int BUTTON_NEGATIVE = DialogInterface.BUTTON_NEGATIVE;
    private static final String ARG_CHECK_MODE = "checkMode";
    /**
     * Mode handed back to the host on Yes; it stays zero when the empty constructor is used and no
     * arguments are ever set.
     */
    private int mCheckMode;
    public HwCustEncryptedPortDialogFragment() {
    }
    public HwCustEncryptedPortDialogFragment(int checkMode) {
        mCheckMode = checkMode;
        // The system rebuilds the fragment with the empty constructor, so the mode is kept in the
        // arguments as well.
        Bundle args = new Bundle();
        args.putInt(ARG_CHECK_MODE, checkMode);
        setArguments(args);
    }
    public static HwCustEncryptedPortDialogFragment newInstance(int checkMode) {
        return new HwCustEncryptedPortDialogFragment(checkMode);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        // Without an attached activity there is no context for the builder, so no dialog is built.
        if (context == null) {
            return null;
        }
        if (getArguments() != null) {
            // Arguments win over the field when present; with no arguments the field keeps
            // whatever value it already holds.
            mCheckMode = getArguments().getInt(ARG_CHECK_MODE);
        }
        // Back presses and taps outside cancel the dialog, which runs onCancel just as the No
        // button does.
        setCancelable(true);
        return new AlertDialog.Builder(context)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(R.string.unencrypted_port_warning_title)
                .setMessage(R.string.unencrypted_port_warning_msg)
                .setNegativeButton(context.getString(R.string.no), this)
                .setPositiveButton(R.string.yes, this)
                .create();
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case BUTTON_NEGATIVE:
            // The dialog is cancelled rather than dismissed, so onCancel runs and a setup host
            // hears about the refusal.
            dialog.cancel();
            break;
        case BUTTON_POSITIVE:
            Activity activity = getActivity();
            // The host's type decides where the mode goes; any other host only gets a warning log
            // entry.
            if (activity instanceof AccountSetupFinal) {
                ((EncryptedPortCallbacks.SetupCallback) activity).onDialogSetupCompleted(mCheckMode);
                dialog.dismiss();
            } else if (activity instanceof AccountServerSettingsActivity) {
                ((AccountServerSettingsActivity) activity).getAccountServerFragment()
                        .onDialogSettingsCompleted(mCheckMode);
                dialog.dismiss();
            } else {
                LogUtils.warn(TAG, "Abnormal click event");
            }
            break;
        default:
            break;
        }
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Activity activity = getActivity();
        if (activity instanceof AccountSetupFinal) {
            ((EncryptedPortCallbacks.SetupCallback) activity).onDialogCancelled();
        }
    }
}
