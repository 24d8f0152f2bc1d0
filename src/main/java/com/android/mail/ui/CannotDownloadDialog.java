/*
 * Dialog fragment that shows a single string resource as the title of an alert with one dismissing
 * button, and clears SecureConversationViewFragment's attachment-failure flag when it is
 * dismissed. The static generalBuilder methods build the same style of alert for other callers,
 * with an optional message.
 */
package com.android.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.huawei.email.R;

public class CannotDownloadDialog extends DialogFragment {

    /**
     * Set only by the two-argument constructor, so it is null after the framework recreates the
     * fragment through the no-argument constructor, and onCreateDialog then falls back to
     * getActivity.
     */
    private Context mContext;

    public CannotDownloadDialog() {
    }

    public CannotDownloadDialog(Context context, int stringId) {
        Bundle bundle = new Bundle();
        bundle.putInt("message", stringId);
        this.setArguments(bundle);
        mContext = context;
    }

    public static AlertDialog.Builder generalBuilder(final Context activity, int title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        setNative(builder);
        return builder;
    }

    public static AlertDialog.Builder generalBuilder(final Context activity, int title,
        int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        setNative(builder);
        return builder;
    }

    /**
     * The single button is set as the negative button, and clicking it only dismisses the dialog.
     */
    private static void setNative(AlertDialog.Builder builder) {
        builder.setNegativeButton(R.string.single_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle state) {
        // Fallback used only when there are no arguments. The two-argument constructor sets them.
        int msgId = R.string.attachment_not_found;
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            msgId = bundle.getInt("message");
        }
        // msgId is passed as the title, not the message, so new CannotDownloadDialog(ctx, id)
        // shows id as the title with no body text.
        AlertDialog.Builder builder = generalBuilder(mContext != null ? mContext : getActivity(), msgId);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        SecureConversationViewFragment.setAttachmentFaildDialogShow(false);
    }
}
