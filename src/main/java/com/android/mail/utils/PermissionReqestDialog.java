/*
 * Shows a two-button alert that lists the permissions the app still lacks, and its positive button
 * sends the user to the app's system details page through HwUtils.redirectToEmailAppDetails. A
 * caller builds it with newInstance, which stores the permission array in the fragment arguments.
 * onCreateDialog reads that array back, and getMessage turns each recognised permission into a
 * localized bullet line under a plural header. A kill flag is set from outside and carried across
 * re-creation in the saved state. When it is set, onDismiss hands the activity to
 * HwUtils.finishAffinityAndKillProcess after the dialog closes.
 */
package com.android.mail.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

/**
 * Dialog asking the user to enable denied permissions in the app settings.
 */
public class PermissionReqestDialog extends DialogFragment implements
        DialogInterface.OnClickListener {
    private static final String TAG = "PermissionReqestDialog";

    /**
     * Platform line separator; it puts each permission entry on its own line, both in the fallback
     * text and in the built message.
     */
    private static final String STRING_ENTER = System.lineSeparator();

    private static final String KEY_NEED_REQUEST_PERMISSIONS = "KEY_NEED_REQUEST_PERMISSIONS";

    private static final String KEY_NEED_KILL_PROCESS = "KEY_NEED_KILL_PROCESS";

    /**
     * Fixed English fallback, returned when there are no arguments or resource lookup throws. It
     * always names the two contacts entries, whatever was actually requested.
     */
    private static final String REQUEST_PERMISSION_MESSAGE =
            "This feature requires the following permissions to be enabled, go to Settings and enable them?"
                    + PermissionReqestDialog.STRING_ENTER + ".Access contacts"
                    + PermissionReqestDialog.STRING_ENTER + ".Modify contacts";

    /**
     * When true, dismissing the dialog by either button ends the app. It is saved under
     * KEY_NEED_KILL_PROCESS, so it survives re-creation.
     */
    private boolean mIsNeedKillProcess = false;

    /**
     * @param needRequestPermissions
     *            permissions to be requested
     * @return
     *          PermissionReqestDialog
     */
    public static PermissionReqestDialog newInstance(String[] needRequestPermissions) {
        // The array travels in the arguments bundle rather than a field, so the system can restore
        // it when it re-creates the fragment.
        PermissionReqestDialog dialog = new PermissionReqestDialog();
        Bundle bundle = new Bundle();
        bundle.putStringArray(PermissionReqestDialog.KEY_NEED_REQUEST_PERMISSIONS,
                needRequestPermissions);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LogUtils.debug(PermissionReqestDialog.TAG, "onCreateDialog");
        if (savedInstanceState != null) {
            // The field value is the default, so a bundle without the key keeps whatever
            // setKillSelfFlagWhenCancelDialog set.
            mIsNeedKillProcess = savedInstanceState.getBoolean(KEY_NEED_KILL_PROCESS, mIsNeedKillProcess);
        }
        Activity activity = getActivity();
        Bundle bundle = getArguments();
        // Stays null when there are no arguments, and getMessage then returns the fixed fallback
        // text.
        String[] needRequestPermissions = null;
        if (bundle != null) {
            needRequestPermissions = bundle
                .getStringArray(PermissionReqestDialog.KEY_NEED_REQUEST_PERMISSIONS);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.email_notification);
        String message = getMessage(needRequestPermissions);
        builder.setMessage(message);
        // Both buttons report to onClick on this fragment, which tells them apart by the which
        // argument.
        builder.setPositiveButton(R.string.go_setting, this);
        builder.setNegativeButton(R.string.cancel, this);
        return builder.create();
    }

    /**
     * The header is a plural resource whose count is the full array length, including unrecognised
     * or duplicate entries. Then one ". name" line is added for each recognised permission. For
     * example, {READ_CONTACTS, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE} gives the header for
     * 3, a read-contacts line, and a single storage line.
     */
    private String getMessage(String[] needRequestPermissions) {
        if (needRequestPermissions == null) {
            LogUtils.warn(PermissionReqestDialog.TAG, "getMessage->needRequestPermissions is null!");
            return PermissionReqestDialog.REQUEST_PERMISSION_MESSAGE;
        }
        try {
            StringBuilder sb = new StringBuilder();
            Resources resources = getResources();
            sb.append(resources.getQuantityString(R.plurals.hw_grantpermission_dlg_content,
                needRequestPermissions.length, needRequestPermissions.length));
            // Read and write storage share one line; after the first of them is written, this flag
            // makes the other fall through to the unknown branch, where it is only logged.
            boolean isAddStorageMessage = false;
            for (int i = 0; i < needRequestPermissions.length; i++) {
                String needRequestPermission = needRequestPermissions[i];
                if (Manifest.permission.READ_CONTACTS.equals(needRequestPermission)) {
                    sb.append(STRING_ENTER);
                    sb.append(".");
                    sb.append(resources.getString(R.string.ReadContactsPermissionName));
                } else if (Manifest.permission.WRITE_CONTACTS.equals(needRequestPermission)) {
                    sb.append(STRING_ENTER);
                    sb.append(".");
                    sb.append(resources.getString(R.string.WriteContactsPermissionName));
                } else if (!isAddStorageMessage
                        && (Manifest.permission.READ_EXTERNAL_STORAGE
                                .equals(needRequestPermission) || Manifest.permission.WRITE_EXTERNAL_STORAGE
                                .equals(needRequestPermission))) {
                    // Uses the system label of the storage permission group; an empty label falls
                    // back to the app's own storage string.
                    String groupNameString = PermissionUtils.getPermissionGroupName(getActivity(),
                            Manifest.permission_group.STORAGE);
                    sb.append(STRING_ENTER);
                    sb.append(".");
                    if (TextUtils.isEmpty(groupNameString)) {
                        groupNameString = resources.getString(R.string.storage);
                    }
                    sb.append(groupNameString);
                    isAddStorageMessage = true;
                } else if (Manifest.permission.READ_CALENDAR.equals(needRequestPermission)) {
                    sb.append(STRING_ENTER);
                    sb.append(".");
                    sb.append(resources.getString(R.string.permission_access_calendar));
                } else if (Manifest.permission.WRITE_CALENDAR.equals(needRequestPermission)) {
                    sb.append(STRING_ENTER);
                    sb.append(".");
                    sb.append(resources.getString(R.string.permission_modify_calendar));
                } else {
                    // Unrecognised permissions add no line but are still counted in the header.
                    LogUtils.warn(PermissionReqestDialog.TAG,
                            "getMessage->request permission illegal!");
                }
            }
            return sb.toString();
        } catch (IllegalStateException e) {
            LogUtils.error(PermissionReqestDialog.TAG, "get message failed!", e);
            return PermissionReqestDialog.REQUEST_PERMISSION_MESSAGE;
        } catch (IndexOutOfBoundsException e) {
            LogUtils.error(PermissionReqestDialog.TAG, "get message failed!", e);
            return PermissionReqestDialog.REQUEST_PERMISSION_MESSAGE;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button opens settings; the negative button just closes the dialog.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            HwUtils.redirectToEmailAppDetails(getActivity());
        }
        // Dismissing leads to onDismiss, where the kill flag is applied no matter which button was
        // pressed.
        dialog.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the flag so that onCreateDialog can restore it after re-creation.
        outState.putBoolean(KEY_NEED_KILL_PROCESS, mIsNeedKillProcess);
    }

    @Override
    public void onDestroyView() {
        LogUtils.debug(PermissionReqestDialog.TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        LogUtils.info(PermissionReqestDialog.TAG, "onDismiss");
        super.onDismiss(dialog);
        Activity activity = getActivity();
        // Checked on every dismiss, so cancelling and going to settings both end the app when the
        // flag is set.
        if (mIsNeedKillProcess) {
            LogUtils.info(PermissionReqestDialog.TAG,
                    "onDismiss-->mNeedkillProcess= true.killProcess");
            HwUtils.finishAffinityAndKillProcess(activity);
        }
    }

    /**
     * Must be called before the dialog is dismissed to take effect; the value is then kept across
     * re-creation through onSaveInstanceState.
     */
    public void setKillSelfFlagWhenCancelDialog(boolean mIsNeedKillProcess) {
        this.mIsNeedKillProcess = mIsNeedKillProcess;
    }

}
