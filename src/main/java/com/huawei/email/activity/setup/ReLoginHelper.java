package com.huawei.email.activity.setup;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.huawei.work.activity.AllInOneActivity;

/**
 * Asks the user to sign in again when a server refused an account's password: the main screen
 * opens with the re-login dialog for the account.
 */
public final class ReLoginHelper {
    private static final String TAG = "ReLoginHelper";

    private ReLoginHelper() {
    }

    /** Opens the main screen with the re-login dialog for the account. */
    public static void actionMain(Context context, long accountId) {
        final Intent intent = new Intent(context, AllInOneActivity.class);
        intent.putExtra("relogin_tag", true);
        intent.putExtra("relogin.account_id", accountId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.warn(TAG, "actionMain->main screen not found");
        }
    }

    /** The account with its server settings loaded, or null when it no longer exists. */
    public static Account buildAccount(Context context, long accountId) {
        final Account account = Account.restoreAccountWithId(context, accountId);
        if (account == null) {
            return null;
        }
        account.getOrCreateHostAuthRecv(context);
        account.getOrCreateHostAuthSend(context);
        return account;
    }
}
