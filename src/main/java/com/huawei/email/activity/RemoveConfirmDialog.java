/*
 * Confirmation dialog for removing VIP entries (type 1) or deleting selected items (type 2).
 * newInstance stores the callback, type and counts in static fields, and onCreateDialog and
 * onClick read them from there. Because the values are static rather than in fragment arguments,
 * they persist while the process lives, and a later newInstance call replaces them for any dialog
 * already open. The positive button calls the callback, while Cancel only dismisses.
 */
package com.huawei.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtility;

public class RemoveConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnShowListener {

    private static Callback sCallback;

    private static int sDialogType;

    private static int sSelectedCount;

    private static int sSum;

    private Callback mCallback;

    public interface Callback {
        void onRemoveConfirm();
    }

    public static RemoveConfirmDialog newInstance(Callback callback, int selectedCount, int sum, int dialogType) {
        sCallback = callback;
        sDialogType = dialogType;
        sSelectedCount = selectedCount;
        sSum = sum;
        RemoveConfirmDialog dialog = new RemoveConfirmDialog();
        dialog.mCallback = callback;
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // After the fragment is re-created, the instance callback is null, so a host activity that
        // implements Callback is adopted and published to the static field that onClick uses.
        if (mCallback == null && context instanceof Callback) {
            mCallback = (Callback) context;
            sCallback = mCallback;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static callback is cleared only when it belongs to this dialog, so a callback stored
        // by a newer newInstance call survives.
        if (sCallback == mCallback) {
            sCallback = null;
        }
        mCallback = null;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String deleteStr;
        int i = sDialogType;
        // Example: type 2 with 3 of 10 selected uses the plural text for 3, while 10 of 10 uses
        // the "all" text.
        if (i == 1) {
            if (sSelectedCount < sSum) {
                deleteStr = Utils.formatPlural(getActivity(), R.plurals.vip_remove_prompt_ex, sSelectedCount);
            } else {
                deleteStr = getString(R.string.vip_remove_prompt_all);
            }
        } else if (i == 2) {
            if (sSelectedCount < sSum) {
                deleteStr = Utils.formatPlural(getActivity(), R.plurals.confirm_delete_selection_items_ex, sSelectedCount);
            } else {
                deleteStr = getString(R.string.confirm_delete_selection_all);
            }
        } else {
            LogUtils.warn("VipRemoveDialog", "onCreateDialog->dialog type unknown");
            // An unknown type still shows both buttons, just with an empty message.
            deleteStr = "";
        }
        // Only the delete button has a listener; the cancel button's null listener just dismisses
        // the dialog.
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(deleteStr).setPositiveButton(getString(R.string.delete), this).setNegativeButton(getString(R.string.cancel_action), null).create();
        dialog.setOnShowListener(this);
        return dialog;
    }

    /**
     * Only the delete button routes here, so which is not checked.
     */
    public void onClick(DialogInterface dialog, int which) {
        if (sCallback == null) {
            LogUtils.warn("VipRemoveDialog", "onClick->callback is null");
            return;
        }
        if (sDialogType == 1) {
            // The report is sent only for VIP removal, before the callback runs.
            EmailBigDataReport.reportData(1064, "");
        }
        sCallback.onRemoveConfirm();
    }

    public void onShow(DialogInterface dialog) {
        // Dialog buttons exist only once the dialog is shown, so the delete color is applied here.
        // This is skipped when the fragment is no longer attached to an activity.
        if (getActivity() != null && (dialog instanceof AlertDialog)) {
            HwUtility.setDialogButtonColor((AlertDialog) dialog, -1, getActivity().getColor(R.color.multiselect_button_delete_text_color));
        }
    }
}
