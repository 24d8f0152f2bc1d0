/*
 * Checks whether an EAS account's S/MIME signing and encryption certificate aliases resolve in the
 * Android KeyChain to a certificate whose email matches the account, and guides the user through
 * picking each failing alias. handleCertificationBlockAction either reuses the block bitmask
 * cached on the LoginRecord or computes it on a background AsyncTask, then opens setup dialogs.
 * The KeyChain picker callback validates the choice, clears bits on the shared mLoginRecord, and
 * either chains to the next alias or reports success through the Callback. addForceSmimePolicy
 * copies the aliases and forced sign or encrypt settings into Account flags. init must run first
 * so mActivity and mCallback are set.
 */
package com.huawei.emailmdm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.android.baseutils.LogUtils;
import com.android.email.security.SmimeController;
import com.android.emailcommon.provider.Account;
import com.android.smime.SmimeUtilities;
import com.huawei.email.R;

import java.security.cert.X509Certificate;

public class HwAccountSettingPresenterExImpl extends HwAccountSettingPresenterEx {
    private static final String LOG_TAG = "AccountSettingPresenterExImpl";

    private Activity mActivity;
    private Callback mCallback;
    /**
     * Record of the flow in progress; the picker callback clears bits of its alias block type as
     * each alias is confirmed.
     */
    private LoginRecord mLoginRecord = null;
    /**
     * Lets a non-forced handleCertificationBlockAction run only once per init.
     */
    private boolean mIsFirst = true;


    /**
     * Shared by the cancel and OK buttons; it only dismisses, so the record's block type stays as
     * it was and a forced call can restart the flow.
     */
    private DialogInterface.OnClickListener mCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    @Override
    public void init(Activity activity, Callback callback) {
        LogUtils.info(LOG_TAG, "init");
        mActivity = activity;
        mCallback = callback;
        // Reset so the first non-forced block check after init may show dialogs again.
        mIsFirst = true;
    }

    @Override
    public boolean isCertificationBlocked(LoginRecord record) {
        // Any nonzero bitmask (1, 2 or 3) counts as blocked; this recomputes and stores the type
        // on the record, doing KeyChain lookups on the calling thread.
        return getCertificationBlockedType(record) > 0;
    }

    // Bit 1: signing alias is invalid, bit 2: encryption alias is invalid.
    private int getCertificationBlockedType(LoginRecord record) {
        if (record == null) {
            return 0;
        }

        int type = 0;
        // Non-EAS records keep type 0, and that 0 is still stored on the record.
        if (record.isEasAccount()) {
            String signAlias = record.getSignAlias();
            String encAlias = record.getEncAlias();
            String address = record.getAccountName();
            // An empty alias means no certificate is required, so it is not checked.
            if (!TextUtils.isEmpty(signAlias) && !isValidAlias(address, signAlias)) {
                type = 1;
            }
            // When both aliases are equal only the signing check counts, so one shared invalid
            // alias gives 1, not 3; distinct invalid aliases "a" and "b" give 1 | 2 = 3.
            if (!TextUtils.equals(signAlias, encAlias) && !TextUtils.isEmpty(encAlias)
                    && !isValidAlias(address, encAlias)) {
                type |= 2;
            }
        }
        LogUtils.info(LOG_TAG, "getCertificationBlockedType " + type);
        // Cached so handleCertificationBlockAction can skip the background check; a negative
        // stored value means not yet computed.
        record.setAliasBlockType(type);
        return  type;
    }

    @Override
    public void handleCertificationBlockAction(LoginRecord record, boolean force) {
        LogUtils.info(LOG_TAG, "handleCertificationBlockAction " + force + " mIsFirst " + mIsFirst);
        // Without force, only the first call after init goes on; with no activity no dialog can be
        // shown.
        if (mActivity == null || (!force && !mIsFirst)) {
            return;
        }
        mLoginRecord = record;
        mIsFirst = false;
        // A null record or a negative cached type sends the KeyChain check off the UI thread;
        // CheckAliasTask then continues with the private overload, or stops for a null record.
        if (record == null || record.getAliasBlockType() < 0) {
            new CheckAliasTask(record).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            handleCertificationBlockAction(record);
        }
    }

    private void handleCertificationBlockAction(LoginRecord record) {
        int type = record.getAliasBlockType();
        String signAlias = record.getSignAlias();
        String encAlias = record.getEncAlias();
        String address = record.getAccountName();
        LogUtils.info(LOG_TAG, "handleCertificationBlockAction " + type);
        // Type 3 with distinct aliases starts with the signing dialog (dialog type 1) and carries
        // encAlias as the next step; a single blocked alias uses the generic setup dialog (type 3)
        // with no next step.
        if (type == 3 && !TextUtils.equals(signAlias, encAlias)) {
            showSetupCertificationDialog(address, signAlias, encAlias, 1);
        } else if (type == 1) {
            showSetupCertificationDialog(address, signAlias, null, 3);
        } else if (type == 2) {
            showSetupCertificationDialog(address, encAlias, null, 3);
        } else {
            // Type 0, or any other value, reports success at once without a dialog.
            mCallback.onSucceed(address);
        }
    }

    /**
     * Only ORs flags in and never clears them: a signing alias sets 0x1000000, and forced signing
     * adds 0x4000000 and 0x400000; an encryption alias mirrors this with 0x2000000, 0x8000000 and
     * 0x800000.
     */
    @Override
    public void addForceSmimePolicy(Account account, LoginRecord record) {
        if (record == null || account == null) {
            return;
        }

        String signAlias = record.getSignAlias();
        if (!TextUtils.isEmpty(signAlias)) {
            account.setPrivateKeyAlias(signAlias);
            account.mFlags |= 0x1000000;
            if (record.isForceSign()) {
                account.mFlags |= 0x4000000;
                account.mFlags |= 0x400000;
            }
            // An algorithm already on the account is kept; the default only fills an empty value.
            if (TextUtils.isEmpty(account.getSigningAlgorithm())) {
                account.setSigningAlgorithm(SmimeController.getDefaultSignatureAlgorithm().name());
            }
        }

        String encAlias = record.getEncAlias();
        if (!TextUtils.isEmpty(encAlias)) {
            account.setEncryptKeyAlias(encAlias);
            account.mFlags |= 0x2000000;
            if (record.isForceEnc()) {
                account.mFlags |= 0x8000000;
                account.mFlags |= 0x800000;
            }
            if (TextUtils.isEmpty(account.getEncryptionAlgorithm())) {
                account.setEncryptionAlgorithm(
                            SmimeController.getDefaultCryptoAlgorithm().name());
            }
        }
        LogUtils.info(LOG_TAG, "addForceSmimePolicy flag: " + account.mFlags);
    }

    private void showSetupCertificationDialog(final String address, final String alias,
                                              final String nextAlias, final int type) {
        showCertificationDialog(address, alias, nextAlias, type, 1);
    }

    private void showAliasErrorDialog(final String address, final String alias,
                                        final String nextAlias, final int type) {
        showCertificationDialog(address, alias, nextAlias, type, 2);
    }

    // action 1: set up certificate, action 2: alias error
    private void showCertificationDialog(final String address, final String alias,
                                         final String nextAlias, final int type, final int action) {
        LogUtils.info(LOG_TAG, "showCertificationDialog type: " + type + " action " + action);

        int title;
        int btn;
        String msg;
        // Dialog types 1 and 2 use signing- or encryption-specific text and any other type the
        // generic text; the error action ignores type for the text but passes it on, so retry
        // repeats the same step.
        if (action == 1) {
            btn = R.string.next_action;
            if (type == 1) {
                title = R.string.email_signature_certificate_dialog_title;
                msg = mActivity.getResources().getString(
                            R.string.email_signature_certificate_dialog_messages, address, alias);
            } else if (type == 2) {
                title = R.string.email_encryption_certificate_dialog_title;
                msg = mActivity.getResources().getString(
                            R.string.email_encryption_certificate_dialog_messages, address, alias);
            } else {
                title = R.string.setup_certificate_dialog_title;
                msg = mActivity.getResources().getString(R.string.setup_certificate_dialog_messages,
                                    address, alias);
            }
        } else if (action == 2) {
            title = R.string.certificate_error_dialog_title;
            btn = R.string.certificate_error_btn_retry;
            msg = mActivity.getResources().getString(
                            R.string.certificate_error_dialog_messages, alias);
        } else {
            LogUtils.warn(LOG_TAG, "error action: " + action);
            return;
        }

        // The positive button reopens the KeyChain picker with the same alias, next alias and
        // type.
        new AlertDialog.Builder(mActivity)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    choosePrivateKeyAlias(address, alias, nextAlias, type);
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.cancel, mCancelListener).show();
    }

    private void showInvalidCertificationDialog() {
        // Also reached from the picker callback through runOnUiThread, when the activity may
        // already be finishing.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(mActivity).setTitle(R.string.email_certificate_failed_dialog_title)
                .setMessage(R.string.email_certificate_failed_dialog_messages)
                .setPositiveButton(R.string.single_button_ok, mCancelListener).show();
    }

    private void choosePrivateKeyAlias(final String address, final String alias,
                                       String nextAlias, int type) {
        // The expected alias is passed as the preselected choice, with no key type, issuer or URI
        // filter.
        KeyChain.choosePrivateKeyAlias(mActivity,
                new KeyChainCallBack(address, alias, nextAlias, type), null, null, null,
                alias);
    }

    @Override
    public String getLoginStatusString(Context context, LoginRecord record) {
        // Status 7 is the value getCertBlockStatus returns, so blocked records show the prompt to
        // set a certificate.
        if (record.getStatus() == 7) {
            return context.getString(R.string.touch_to_set_certificate);
        }
        return super.getLoginStatusString(context, record);
    }

    /**
     * Carries one step of the setup chain: the expected alias, the alias to ask for next and the
     * dialog type.
     */
    private class KeyChainCallBack implements KeyChainAliasCallback {
        private String mAddress;
        private String mFirstAlias;
        private String mNextAlias;
        private int mType;

        KeyChainCallBack(String address, String alias, String nextAlias, int type) {
            mAddress = address;
            mFirstAlias = alias;
            mNextAlias = nextAlias;
            mType = type;
        }

        @Override
        public void alias(@Nullable final String chosenAlias) {
            if (mActivity == null) {
                LogUtils.warn(LOG_TAG, "activity is null, return directly");
                return;
            }

            // Only the exact expected alias is accepted; another alias, or null on cancel, shows
            // the alias error dialog whose retry reopens the picker. Validation runs before
            // switching threads, so the blocking KeyChain lookup stays off the UI thread.
            if (TextUtils.equals(mFirstAlias, chosenAlias)) {
                final boolean isValid = isValidAlias(mAddress, mFirstAlias);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isValid) {
                            onAliasSucceed();
                        } else {
                            showInvalidCertificationDialog();
                        }
                    }
                });
            } else {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAliasErrorDialog(mAddress, mFirstAlias, mNextAlias, mType);
                    }
                });
            }
        }

        private void onAliasSucceed() {
            // Dialog type 1 is the signing step of a two-alias chain: bit 1 is cleared (3 & ~1 =
            // 2) and the encryption step follows, and success is not reported here; types 2 and 3
            // end the chain with type 0 and success.
            if (mType == 1) {
                if (mLoginRecord != null) {
                    mLoginRecord.setAliasBlockType(mLoginRecord.getAliasBlockType()
                            & ~1);
                }
                if (!TextUtils.isEmpty(mNextAlias)) {
                    showSetupCertificationDialog(mAddress, mNextAlias, null, 2);
                }
            } else {
                if (mLoginRecord != null) {
                    mLoginRecord.setAliasBlockType(0);
                }
                if (mCallback != null) {
                    mCallback.onSucceed(mAddress);
                }
            }
        }
    }

    /**
     * Runs the KeyChain check off the UI thread, then continues the dialog flow in onPostExecute
     * on the UI thread.
     */
    private class CheckAliasTask extends AsyncTask<Void, Integer, Integer> {

        LoginRecord mRecord;

        CheckAliasTask(LoginRecord record) {
            mRecord = record;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return getCertificationBlockedType(mRecord);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (mRecord == null) {
                return;
            }
            mRecord.setAliasBlockType(result);
            handleCertificationBlockAction(mRecord);
        }
    }

    /**
     * True only when the first certificate in the alias's chain carries the account address,
     * compared ignoring case; no chain, a KeyChain error or an interruption gives false.
     */
    private boolean isValidAlias(String address, String alias) {
        boolean result = false;
        try {
            X509Certificate[] certs = KeyChain.getCertificateChain(mActivity, alias);
            if (certs != null && certs.length > 0) {
                if (address.equalsIgnoreCase(
                            SmimeUtilities.getEmailAddressFromCertificate(certs[0]))) {
                    result = true;
                }
            }
        } catch (KeyChainException e) {
            LogUtils.error(LOG_TAG, "KeyChainException");
        } catch (InterruptedException e) {
            LogUtils.error(LOG_TAG, "InterruptedException");
        }
        return result;
    }

    /**
     * Matches the status getLoginStatusString maps to the certificate prompt.
     */
    @Override
    public int getCertBlockStatus() {
        return 7;
    }
}
