/*
 * Shows an indeterminate progress dialog while a settings check runs, and keeps its message
 * current across recreation. newInstance stores the check mode in the arguments. onCreateDialog
 * uses the message saved by onSaveInstanceState if there is one; otherwise it derives the message
 * from the mode through AccountCheckSettingsFragment. updateProgress swaps the message as the
 * check advances, and onCancel passes a cancel on to the host activity's Callback.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Progress dialog shown while AccountCheckSettingsFragment checks the server settings. Cancelling
 * it tells the host activity to stop the check.
 */
public class CheckSettingsProgressDialogFragment extends DialogFragment {
    /**
     * Bundle keys. The progress key holds the last message in the saved state, and the mode key
     * holds the check mode in the arguments.
     */
    private static final String ARGS_PROGRESS_STRING = "CheckProgressDialog.Progress";
    private static final String ARGS_MODE_INT = "CheckProgressDialog.Mode";

    /**
     * The message last shown, kept so that a recreated dialog shows the latest state of the check
     * rather than the mode's first one.
     */
    private String mProgressString;

    /** Implemented by the activity hosting the dialog. */
    public interface Callback {
        void onCheckSettingsProgressDialogCancel();
    }

    /**
     * The mode is read only in onCreateDialog when no message was saved, and then only to pick the
     * first message.
     */
    public static CheckSettingsProgressDialogFragment newInstance(int checkMode) {
        final CheckSettingsProgressDialogFragment f = new CheckSettingsProgressDialogFragment();
        final Bundle b = new Bundle(1);
        b.putInt(ARGS_MODE_INT, checkMode);
        f.setArguments(b);
        return f;
    }

    /** Shows the message for a new state of the check. */
    public void updateProgress(int progress) {
        // The string is stored even when no dialog exists yet, so a later onCreateDialog shows it
        // instead of the mode's first message.
        mProgressString = AccountCheckSettingsFragment.getProgressString(getActivity(), progress);
        final ProgressDialog dialog = (ProgressDialog) getDialog();
        // getDialog is null before onCreateDialog has run, and a null string leaves the message
        // already shown unchanged.
        if (dialog != null && mProgressString != null) {
            dialog.setMessage(mProgressString);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity context = getActivity();
        if (savedInstanceState != null) {
            mProgressString = savedInstanceState.getString(ARGS_PROGRESS_STRING);
        }
        // A saved message wins over the mode. Only when none was restored is the mode turned into
        // a progress state and then into a string.
        if (mProgressString == null) {
            final int checkMode = getArguments().getInt(ARGS_MODE_INT);
            mProgressString = AccountCheckSettingsFragment.getProgressString(context,
                    AccountCheckSettingsFragment.getProgressForMode(checkMode));
        }
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setMessage(mProgressString);
        // Only Back cancels the check, not a touch outside the dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        final Activity activity = getActivity();
        // The host hears of the cancel only if it implements Callback; otherwise the dialog just
        // closes.
        if (activity instanceof Callback) {
            ((Callback) activity).onCheckSettingsProgressDialogCancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARGS_PROGRESS_STRING, mProgressString);
    }
}
