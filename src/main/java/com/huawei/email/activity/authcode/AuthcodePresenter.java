package com.huawei.email.activity.authcode;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.baseutils.LogUtils;
import com.android.email.activity.setup.AccountSettingsUtils;
import com.android.email.mail.Store;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.utility.NotesContract;
import com.huawei.email.BasePresenter;
import com.huawei.email.R;
import com.huawei.email.utils.SignatureHelper;
import com.huawei.emailcommon.utility.HwUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Signs in with an authorization code got from the provider's web page: checks the code against
 * the servers and adds the account. Can also keep the code in the notepad.
 */
public class AuthcodePresenter extends BasePresenter<AuthcodeContact.View> implements AuthcodeContact.Presenter {
    private static final String TAG = "AuthcodePresenter";
    private static final String NOTEPAD_AUTHORITY = "com.huawei.provider.notepad.exchange.note";

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public AuthcodePresenter(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Whether the notepad app is there to keep the code in. */
    public boolean isValidNotepadProvider() {
        return mContext.getPackageManager().resolveContentProvider(NOTEPAD_AUTHORITY, 0) != null;
    }

    /** Keeps the code as a note. Runs on a background thread. */
    public void saveAuthcodeToNotepadBackground(String title, String content) {
        final ContentValues values = new ContentValues(2);
        values.put("title", title);
        values.put("content", content);
        new Thread(() -> {
            try {
                mContext.getContentResolver().insert(NotesContract.Notes.CONTENT_URI, values);
            } catch (IllegalArgumentException | SecurityException e) {
                LogUtils.warn(TAG, "saveAuthcodeToNotepadBackground->" + e.getClass().getSimpleName());
            }
        }).start();
    }

    /** The app's script for a provider's page, from assets (e.g. "qq/getAuthCode.js"). */
    public String getJsFromFile(String assetPath) {
        try (InputStream in = mContext.getAssets().open(assetPath)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtils.warn(TAG, "getJsFromFile->cannot read " + assetPath);
            return "";
        }
    }

    /**
     * Checks the code as the password of the account on the provider's servers (over SSL) and
     * adds the account. Runs on a background thread.
     *
     * @param protocol "imap" or "pop3"
     */
    public void proceedLogin(String email, String authCode, String protocol, String recvServer, String sendServer) {
        final Account account = new Account();
        account.setEmailAddress(email);
        account.setDisplayName(email);
        account.setSenderName(email);
        final HostAuth recvAuth = account.getOrCreateHostAuthRecv(mContext);
        recvAuth.setConnection(protocol, recvServer, "pop3".equals(protocol) ? 995 : 993, HostAuth.FLAG_SSL);
        recvAuth.setLogin(email, authCode);
        final HostAuth sendAuth = account.getOrCreateHostAuthSend(mContext);
        sendAuth.setConnection("smtp", sendServer, 465, HostAuth.FLAG_SSL);
        sendAuth.setLogin(email, authCode);
        SignatureHelper.makeDefaultSignature(account, mContext);
        boolean created = false;
        try {
            final Bundle result = Store.getInstance(account, mContext).checkSettings();
            if (result != null && result.getInt("validate_result_code", 0) == -1) {
                account.mProtocolVersion = result.getString("validate_protocol_version");
                created = AccountSettingsUtils.createAccount(mContext, account);
            }
        } catch (MessagingException e) {
            LogUtils.warn(TAG, "proceedLogin->check failed: " + e.getExceptionType());
        }
        final boolean success = created;
        mMainHandler.post(() -> {
            if (!isAttachView()) {
                return;
            }
            if (success) {
                getView().backToConversationList(account.mId);
            } else {
                HwUtils.showToastShort(mContext, R.string.email_signin_faild);
                if (getView() instanceof BaseAuthcodeLoginGuideActivity) {
                    // The guide shows its page again, where the user gets a new code.
                    ((BaseAuthcodeLoginGuideActivity) getView()).updateWaitingPageVisibility(false);
                } else {
                    getView().dismissWaitingPage();
                }
            }
        });
    }
}
