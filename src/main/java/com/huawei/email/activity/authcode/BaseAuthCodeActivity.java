package com.huawei.email.activity.authcode;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.android.baseutils.LogUtils;
import com.huawei.email.BaseActivity;
import com.huawei.email.InBasePresenter;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

/**
 * Base of the authorization code sign-in screens (QQ, Sina, NetEase): an activity driven by its
 * presenter.
 */
public abstract class BaseAuthCodeActivity<P extends InBasePresenter> extends BaseActivity<P> {
    private static final String TAG = "BaseAuthCodeActivity";

    private AlertDialog mBackDialog;

    private AlertDialog mBadNetworkDialog;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissDialog(mBackDialog);
        dismissDialog(mBadNetworkDialog);
    }

    /** Dismisses the dialog if it is showing. */
    protected void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /** Opens the messaging app with a message to the smsto: uri. */
    protected void sendSms(String uri, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
        intent.putExtra("sms_body", body);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.warn(TAG, "sendSms->no messaging app");
        }
    }

    /** Keeps the code as a note titled after the mail provider (name). */
    protected void saveAuthCode(String name, String authCode) {
        if (authCode == null || !(mPresenter instanceof AuthcodePresenter)) {
            LogUtils.warn(TAG, "saveAuthCode->nothing to save");
            return;
        }
        ((AuthcodePresenter) mPresenter).saveAuthcodeToNotepadBackground(
                getString(R.string.authcode_notepad_title, name), getString(R.string.authcode_notepad_content, authCode));
    }

    /** Asks whether to leave the sign-in; may be called from any thread (e.g. the page's script). */
    protected void showBackAlertDialog() {
        HwUtils.getMainThreadHandler().post(() -> {
            if (isFinishing() || isDestroyed() || (mBackDialog != null && mBackDialog.isShowing())) {
                return;
            }
            mBackDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.authcode_login_back_dialog_message)
                    .setPositiveButton(R.string.ok, (dialog, which) -> finish())
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            mBackDialog.show();
        });
    }

    /** The provider's page could not be loaded: tells the user and leaves. */
    protected void showBadNetworkDialog() {
        HwUtils.getMainThreadHandler().post(() -> {
            if (isFinishing() || isDestroyed() || (mBadNetworkDialog != null && mBadNetworkDialog.isShowing())) {
                return;
            }
            mBadNetworkDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.status_network_error)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, (dialog, which) -> finish())
                    .create();
            mBadNetworkDialog.show();
        });
    }
}
