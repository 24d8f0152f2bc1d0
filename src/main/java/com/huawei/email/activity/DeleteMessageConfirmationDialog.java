package com.huawei.email.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;

import com.huawei.email.R;

/**
 * Asks what to do with the message being written when the user leaves it: keep it as a draft,
 * or discard it.
 */
public class DeleteMessageConfirmationDialog extends DialogFragment {
    private static final String COUNT_MESSAGES_ARG = "count_messages";

    /** The screen writing the message (the target fragment, else the activity). */
    public interface Callback {
        void onDeleteMessageConfirmationDialogOkPressed();

        void onSaveMessageConfirmationDialogOkPressed();

        /** Whether a saved draft is being edited rather than a new message. */
        boolean isEdittingDraft();
    }

    /**
     * @param count how many messages the question is about
     * @param callbackFragment the fragment told the answer, or null for the activity
     */
    public static DeleteMessageConfirmationDialog newInstance(int count, Fragment callbackFragment) {
        final DeleteMessageConfirmationDialog dialog = new DeleteMessageConfirmationDialog();
        final Bundle args = new Bundle(1);
        args.putInt(COUNT_MESSAGES_ARG, count);
        dialog.setArguments(args);
        if (callbackFragment != null) {
            dialog.setTargetFragment(callbackFragment, 0);
        }
        return dialog;
    }

    private Callback getCallback() {
        final Fragment target = getTargetFragment();
        if (target instanceof Callback) {
            return (Callback) target;
        }
        final Activity activity = getActivity();
        return activity instanceof Callback ? (Callback) activity : null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Callback callback = getCallback();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setNegativeButton(R.string.delete, (dialog, which) -> {
                    if (callback != null) {
                        callback.onDeleteMessageConfirmationDialogOkPressed();
                    }
                })
                .setPositiveButton(R.string.save_action, (dialog, which) -> {
                    if (callback != null) {
                        callback.onSaveMessageConfirmationDialogOkPressed();
                    }
                });
        builder.setNeutralButton(R.string.cancel_action, null);
        // A saved draft is named as such, since deleting removes it from the drafts folder.
        if (callback != null && callback.isEdittingDraft()) {
            builder.setTitle(R.string.mailbox_name_display_drafts);
        }
        return builder.create();
    }
}
