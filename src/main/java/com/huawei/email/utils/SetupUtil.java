package com.huawei.email.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.baseutils.LogUtils;
import com.android.email.activity.setup.AccountSetupFinal;
import com.android.emailcommon.VendorPolicyLoader;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.work.activity.AllInOneActivity;

import java.net.URISyntaxException;

/**
 * Helpers shared by the account setup and login screens.
 */
public final class SetupUtil {
    private static final String TAG = "SetupUtil";
    private static final int PASSWORD_HIDDEN = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    private static final int PASSWORD_SHOWN = InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;

    private SetupUtil() {
    }

    /** An intent that opens the main screen on the inbox of an account. */
    public static Intent createOpenAccountInboxIntent(Context context, long accountId) {
        final Uri uri = new Uri.Builder().scheme("content").authority("ui.email.android.com")
                .appendPath("view").appendPath("mailbox")
                .appendQueryParameter("ACCOUNT_ID", Long.toString(accountId)).build();
        final Intent intent = new Intent(context, AllInOneActivity.class);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** The message for a failed sign-in: short while first signing in, with hints otherwise. */
    public static int getAuthFailedMessageId(Activity activity, Account account) {
        if (activity instanceof AccountSetupFinal && ((AccountSetupFinal) activity).mState == 3) {
            return R.string.account_setup_failed_dlg_auth_message;
        }
        return R.string.account_setup_failed_dlg_auth_message_ex;
    }

    public static String getHelpUrlQq(Context context) {
        return HwUtils.getConfigByKey(context, R.string.help_url_qq);
    }

    public static String getHelpUrlNetease(Context context) {
        return HwUtils.getConfigByKey(context, R.string.help_url_netease);
    }

    public static String getHelpUrlSina(Context context) {
        return HwUtils.getConfigByKey(context, R.string.help_url_sina);
    }

    /** Reports which provider's help page the user opened. */
    public static void reportClickHelpLink(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        EmailBigDataReport.reportClickHelpLink(Uri.parse(url).getHost());
    }

    /**
     * Lets the eye button next to a password field show or hide the password.
     *
     * @param root the layout holding the field and its R.id.password_eye button
     * @param canShow whether the eye button is offered at all
     * @param showInitially whether the password starts out shown
     */
    public static void setPasswordEyeListener(View root, final EditText passwordView, boolean canShow,
            boolean showInitially) {
        if (root == null || passwordView == null) {
            return;
        }
        final View eye = root.findViewById(R.id.password_eye);
        if (eye == null) {
            return;
        }
        if (!canShow) {
            eye.setVisibility(View.GONE);
            return;
        }
        eye.setVisibility(View.VISIBLE);
        showPassword(passwordView, eye, showInitially);
        eye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPassword(passwordView, v, !v.isSelected());
            }
        });
    }

    private static void showPassword(EditText passwordView, View eye, boolean show) {
        final int selection = passwordView.getSelectionEnd();
        passwordView.setInputType(show ? PASSWORD_SHOWN : PASSWORD_HIDDEN);
        passwordTypefaceChangeIfNeeded(passwordView);
        eye.setSelected(show);
        if (selection >= 0 && selection <= passwordView.length()) {
            passwordView.setSelection(selection);
        }
    }

    /** A password field switched to plain text keeps the default font, not a monospace one. */
    public static void passwordTypefaceChangeIfNeeded(EditText passwordView) {
        if (passwordView != null && passwordView.getTypeface() != Typeface.DEFAULT) {
            passwordView.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * Fills the account's server settings from the provider's expanded templates.
     *
     * @param isIncomingOnly true to set only the receiving server
     * @param scheme the receiving protocol chosen by the user
     */
    public static void updateAccount(Context context, VendorPolicyLoader.Provider provider, boolean isIncomingOnly,
            Account account, String scheme) {
        if (provider == null || account == null) {
            return;
        }
        try {
            final HostAuth recvAuth = account.getOrCreateHostAuthRecv(context);
            recvAuth.setHostAuthFromString(provider.incomingUri);
            recvAuth.setConnection(scheme, recvAuth.mAddress, recvAuth.mPort, recvAuth.mFlags);
            if (!isIncomingOnly && provider.outgoingUri != null) {
                account.getOrCreateHostAuthSend(context).setHostAuthFromString(provider.outgoingUri);
            }
        } catch (URISyntaxException e) {
            LogUtils.warn(TAG, "updateAccount->bad provider uri");
        }
    }
}
