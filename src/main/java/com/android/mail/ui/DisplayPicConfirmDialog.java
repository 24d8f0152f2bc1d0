/*
 * Asks the user to confirm automatic picture download in a fragment dialog. OK runs the shared
 * static callback and reports state 0. Cancel and back both go through onCancel and report state
 * -2. show and onDismiss keep a per-instance flag so the same fragment is not shown twice while
 * already visible.
 */
package com.android.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.android.baseutils.LogUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;

public class DisplayPicConfirmDialog extends DialogFragment {

    private static ConfirmCallback mCallBack;
    private boolean mIsDialogShowing = false;

    public interface ConfirmCallback {
        void onPostConfirmCallback();
    }

    @Override
    public void onCreate(Bundle onSavedInstanceState){
        super.onCreate(onSavedInstanceState);
    }

    /**
     * The callback is static, so each call replaces it for every instance. Call this before the
     * dialog is shown, or the OK button has no callback.
     */
    public static DisplayPicConfirmDialog newInstance(Context ctx, ConfirmCallback callback){
        mCallBack = callback;
        return new DisplayPicConfirmDialog();
    }

    /**
     * Public and static, so the same title, message and OK/Cancel buttons can be built for any
     * Context, not only this fragment's activity.
     */
    public static AlertDialog.Builder generalBuilder(Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.email_notification);
        builder.setMessage(R.string.confirm_auto_download_pic_text);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCallBack.onPostConfirmCallback();
                // State 0 marks a confirmation; onCancel reports the same event with -2, so both
                // outcomes are told apart by this value alone.
                EmailBigDataReport.reportData(1023, "{STATE:%d}", 0);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel() rather than dismiss() sends Cancel through onCancel, so it is reported
                // exactly like a back press.
                dialog.cancel();
            }
        });
        return builder;
    }

    @Override
    public Dialog onCreateDialog(Bundle onSavedInstanceState) {
        AlertDialog.Builder builder = generalBuilder(getActivity());
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        EmailBigDataReport.reportData(1023, "{STATE:%d}", -2);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The flag only guards this instance; a new instance from newInstance starts with its own
        // false flag.
        if (mIsDialogShowing == false) {
            mIsDialogShowing = true;
            super.show(manager, tag);
        } else {
            LogUtils.warn("DisplayPicConfirmDialog", "dialog is showing");
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Cleared on every dismissal, including a cancel, so the same instance can be shown again
        // afterwards.
        mIsDialogShowing = false;
    }

}
