package com.huawei.email.activity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

import com.android.mail.browse.AttachmentDenyDialog;

/**
 * Tells why an attachment can't be opened (no app for it, blocked by policy, Wi-Fi only...), as
 * a dialog that survives rotation. The text comes from AttachmentDenyDialog.
 */
public class AttachmentInfoDialog extends DialogFragment {
    private static final String ARG_DENY_FLAGS = "deny_flags";

    /** @param denyFlags the AttachmentInfo.DENY_* reasons */
    public static AttachmentInfoDialog newInstance(Context context, int denyFlags) {
        final AttachmentInfoDialog dialog = new AttachmentInfoDialog();
        final Bundle args = new Bundle(1);
        args.putInt(ARG_DENY_FLAGS, denyFlags);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AttachmentDenyDialog(getActivity(), getArguments().getInt(ARG_DENY_FLAGS)).builder().create();
    }
}
