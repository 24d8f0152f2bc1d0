/*
 * Shows an inline conversation-list tip that, when tapped, sends the account's stored
 * incoming-server password to the notepad app as plain text. Whether the tip appears depends on a
 * per-account preference flag and on the notepad package being enabled. Tapping the tip or its
 * dismiss button clears that flag. checkViews inflates the layout lazily on first query, and
 * initViews then wires the two click handlers.
 */
package com.android.mail.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.HostAuth;
import com.android.mail.preferences.AccountPreferences;
import com.android.mail.providers.Account;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

public class ConversationSaveAuthCodeTipView extends ConversationTipsView {

    private static final String TAG = "ConversationSaveAuthCodeTipView";

    private Context mContext;
    private Account mAccount;

    public ConversationSaveAuthCodeTipView(Context context, Account account) {
        super(context);
        mContext = context;
        mAccount = account;
    }

    @Override
    protected void initViews() {
        LogUtils.debug(TAG, "initViews");
        super.initViews();
        mText.setText(
                getResources().getString(R.string.sina_login_save_authcode_bar));
        findViewById(R.id.dismiss_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtils.debug(TAG, "dismiss->onClick");
                dismiss();
            }
        });
        mSwipeableContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtils.debug(TAG, "tip->onClick");
                // The database read and the intent launch run on a new thread so the tap handler
                // returns at once. The flag is cleared after the attempt even when no password is
                // found and nothing is sent.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        saveAuthcodeToNotepadForeground(getAuthCodeFromDatabase());
                        setShouldDisplayTipView(false);
                    }
                }).start();
            }
        });
    }

    @Override
    protected void checkViews() {
        LogUtils.debug(TAG, "checkViews");
        // A null mSwipeableContent means the layout has not been inflated yet, so later calls with
        // it set skip both the inflation and initViews.
        if (mSwipeableContent == null) {
            LogUtils.debug(TAG, "tip null");
            // Passing this as the root attaches the inflated layout as children of this view.
            LayoutInflater.from(mContext).inflate(
                    R.layout.conversation_sync_disabled_tip_view,
                    this);
            initViews();
        }
    }

    @Override
    public boolean getShouldDisplayInList(int position) {
        LogUtils.debug(TAG, "getShouldDisplayInList");
        checkViews();
        // Both conditions must hold: the tip hides once it has been dismissed or used for this
        // account, or while the notepad package is disabled. The position argument is ignored.
        return getShouldDisplayTipView()
                && HwUtils.isPackageEnabled(HwUtils.getNotepadPackageName());
    }

    @Override
    public void dismiss() {
        startDestroyAnimation();
        // Clearing the stored flag makes getShouldDisplayInList return false for this account from
        // now on.
        setShouldDisplayTipView(false);
    }

    private void saveAuthcodeToNotepadForeground(String authcode) {
        // getAuthCodeFromDatabase returns an empty string when no account matches the address, so
        // that case stops here without launching anything.
        if (authcode == null || authcode.isEmpty()) {
            LogUtils.error(TAG,
                    "Save auth code failure, because auth code is empty");
            return;
        }

        String notepadPackageName = HwUtils.getNotepadPackageName();
        if (HwUtils.isPackageEnabled(notepadPackageName)) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(notepadPackageName);
            intent.setType("text/plain");
            // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when mContext is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            StringBuffer savedContent = new StringBuffer();
            // The shared text is the code on the first line, then the title and the description
            // strings, each on its own line.
            savedContent.append(authcode)
                        .append(System.lineSeparator())
                        .append(getResources().getString(
                                R.string.sina_login_notepad_title))
                        .append(System.lineSeparator())
                        .append(getResources().getString(
                                R.string.sina_login_notepad_description));
            intent.putExtra(Intent.EXTRA_TEXT,
                    new String(savedContent));
            Utils.safeStartActivity(mContext, intent);
        } else {
            LogUtils.info(TAG, "notepad is not installed.");
        }
    }

    /**
     * Looks up the provider account by email address, loads its receive HostAuth record by key,
     * and returns that record's password.
     */
    private String getAuthCodeFromDatabase() {
        com.android.emailcommon.provider.Account account =
                com.android.emailcommon.provider.Account.restoreAccountWithAddress(
                        mContext, mAccount.getEmailAddress());
        if (account != null) {
            LogUtils.info(TAG, "account exists");
            HostAuth hostAuthRecv = HostAuth.restoreHostAuthWithId(mContext,
                    account.mHostAuthKeyRecv);
            return hostAuthRecv.mPassword;
        }
        return "";
    }

    /**
     * Each read and write builds an AccountPreferences keyed by the email address, so the flag is
     * kept separately for each account.
     */
    private boolean getShouldDisplayTipView() {
        final AccountPreferences accountPreferences = new AccountPreferences(
                mContext, mAccount.getEmailAddress());
        return accountPreferences.getShouldDisplaySinaAuthCodeTipView();
    }

    private void setShouldDisplayTipView(boolean shouldDisplay) {
        final AccountPreferences accountPreferences = new AccountPreferences(
                mContext, mAccount.getEmailAddress());
        accountPreferences.setShouldDisplaySinaAuthCodeTipView(shouldDisplay);
    }
}
