/*
 * Drives the sign and encrypt toggle icons on the compose screen for S/MIME. setAccount reads
 * account flags and key aliases to decide defaults, forced encryption, enablement and which icons
 * may show. onResume starts LoadCertTask, which checks KeyChain for each alias off the main thread
 * and, on the result, narrows visibility and calls updateIcon. updateIcon combines visibility with
 * either the account defaults (new message, no user action yet) or the current states, then
 * redraws both icons. Clicks toggle a state and mark the compose activity changed, and the
 * account, message id and both states are kept across re-creation through the saved-instance
 * Bundle.
 */
package com.huawei.email.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.baseutils.LogUtils;
import com.android.email.activity.UiUtilities;
import com.android.email.security.SmimePolicies;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

import java.security.cert.X509Certificate;

public class MessageComposeSmimeFragment extends Fragment implements View.OnClickListener {
    private static final String APK_ACCOUNT = "ACCOUNT";

    private static final String APK_ENC_STATE = "ENC_STATE";

    private static final String APK_MESSGE_ID = "MESSGE_ID";

    private static final String APK_SIGN_STATE = "SIGN_STATE";

    private static final String FRAGMENT_KEY = "MessageComposeSmimeFragment";

    private Account mAccount;

    private Callback mCallback;

    private String mEncAlias;

    private ImageView mEncrypt;

    private boolean mIsDefaultEnc;

    private boolean mIsDefaultSign;

    private boolean mIsEncEnabled;

    private boolean mIsEncrypted;

    private boolean mIsForceEnc;

    private boolean mIsResetState;

    private boolean mIsShowEnc;

    private boolean mIsShowSign;

    private boolean mIsSignEnabled;

    private boolean mIsSigned;

    /**
     * Bitmask from the last finished certificate check: 1 for the signing certificate, 2 for the
     * encryption one. It stays 0 until a check completes.
     */
    private int mLoadCertResult;

    private LoadCertTask mLoadCertTask;

    private long mMessageId;

    private String mSignAlias;

    private ImageView mSignature;

    private SmimePolicies mSmimePolicies;

    /**
     * A message id of -1 marks a new message. mIsResetState lets updateIcon apply the account
     * defaults until a saved state is restored or the user toggles an icon.
     */
    public MessageComposeSmimeFragment() {
        this.mIsForceEnc = false;
        this.mIsShowSign = false;
        this.mIsShowEnc = false;
        this.mIsDefaultSign = false;
        this.mIsDefaultEnc = false;
        this.mIsSigned = false;
        this.mIsEncrypted = false;
        this.mIsResetState = true;
        this.mIsSignEnabled = true;
        this.mIsEncEnabled = true;
        this.mMessageId = -1;
        new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Takes the saved message's own sign and encrypt states. With a real message id, updateIcon
     * can then only clear them, never apply account defaults.
     */
    public void setMessage(EmailContent.Message msg) {
        this.mMessageId = msg.mId;
        this.mIsSigned = msg.isSigned();
        this.mIsEncrypted = msg.isEncrypted();
        updateIcon();
    }

    /**
     * The account is set before the fragment is attached, so onCreateView's updateIcon already
     * sees the account's flags. When the activity state is saved, the fragment is returned without
     * being added; its icons are then never drawn, because both icon setters require isAdded().
     */
    public static MessageComposeSmimeFragment init(FragmentManager fragmentManager, Account account) {
        LogUtils.info(FRAGMENT_KEY, "init");
        MessageComposeSmimeFragment smimeFragment = new MessageComposeSmimeFragment();
        smimeFragment.setAccount(account);
        if (fragmentManager.isStateSaved()) {
            LogUtils.warn(FRAGMENT_KEY, "activity state is saved, cannot commit fragment");
            return smimeFragment;
        }
        fragmentManager.beginTransaction().add(R.id.smime_fragment_container, smimeFragment, FRAGMENT_KEY).commit();
        // Runs the add at once so the fragment is attached before it is returned.
        fragmentManager.executePendingTransactions();
        return smimeFragment;
    }

    public void setAccount(Account account) {
        LogUtils.info(FRAGMENT_KEY, "setAccount");
        if (account == null) {
            LogUtils.error(FRAGMENT_KEY, "setAccount account is null");
            return;
        }
        this.mAccount = account;
        instantiateSmimePolicies();
        // Bits 0x4000000, 0x8000000 and 0x10000000 set default-sign, default-encrypt and
        // force-encrypt. Bits 4194304 and 8388608 disable the sign and encrypt icons when set.
        // Example: flags 0x4400000 gives default sign on and the sign icon disabled.
        int flags = this.mAccount.getFlags();
        boolean isEncEnabled = false;
        this.mIsDefaultSign = (0x4000000 & flags) != 0;
        this.mIsDefaultEnc = (0x8000000 & flags) != 0;
        this.mIsForceEnc = (0x10000000 & flags) != 0;
        this.mIsSignEnabled = (4194304 & flags) == 0;
        if ((flags & 8388608) == 0) {
            isEncEnabled = true;
        }
        this.mIsEncEnabled = isEncEnabled;
        this.mSignAlias = this.mAccount.getPrivateKeyAlias();
        this.mEncAlias = this.mAccount.getEncryptKeyAlias();
        // An icon may show only when its key alias is non-empty. LoadCertTask later narrows this
        // to aliases whose certificate chain KeyChain actually returns.
        this.mIsShowSign = !TextUtils.isEmpty(this.mSignAlias);
        this.mIsShowEnc = !TextUtils.isEmpty(this.mEncAlias);
        updateIcon();
    }

    private void checkCertifications() {
        // Slot 0 holds the sign alias and slot 1 the encrypt alias. LoadCertTask requires exactly
        // two entries, and a slot with no alias stays null, which counts as no certificate.
        String[] alias = new String[2];
        // Empty aliases stay null, and no task is started when both are null.
        if (!TextUtils.isEmpty(this.mSignAlias)) {
            alias[0] = this.mSignAlias;
        }
        if (!TextUtils.isEmpty(this.mEncAlias)) {
            alias[1] = this.mEncAlias;
        }
        if (alias[0] != null || alias[1] != null) {
            this.mLoadCertTask = new LoadCertTask(getContext());
            // Each resume starts a new check, so visibility follows certificates added or removed
            // while the screen was away.
            this.mLoadCertTask.execute(alias);
        }
    }

    public void onResume() {
        super.onResume();
        if (this.mAccount != null) {
            checkCertifications();
        } else {
            LogUtils.error(FRAGMENT_KEY, "account is null, this should not happen");
        }
    }

    public void onDestroyView() {
        super.onDestroyView();
        LoadCertTask loadCertTask = this.mLoadCertTask;
        if (loadCertTask != null) {
            // Cancelling with interruption stops a pending KeyChain lookup. A cancelled AsyncTask
            // does not run onPostExecute, so fragment fields are not touched after the view is
            // gone.
            loadCertTask.cancel(true);
            this.mLoadCertTask = null;
        }
    }

    public void updateIcon() {
        // Forced encryption keeps the encrypt icon visible even when no encryption certificate was
        // found. Example, new message with mIsResetState true: show-sign and default-sign both
        // true give mIsSigned true, while show-encrypt false without force gives mIsEncrypted
        // false. For an existing message, mIsSigned true with show-sign false is cleared to false.
        this.mIsShowEnc = this.mIsShowEnc || this.mIsForceEnc;
        // For an existing message, or a new one with restored or toggled states, a state can only
        // be switched off here, never on. A new message takes the account defaults only while
        // mIsResetState is true, so restored toggles survive.
        if (this.mMessageId != -1 || !this.mIsResetState) {
            this.mIsSigned &= this.mIsShowSign;
            this.mIsEncrypted &= this.mIsShowEnc;
        } else {
            this.mIsSigned = this.mIsShowSign && this.mIsDefaultSign;
            this.mIsEncrypted = this.mIsShowEnc && this.mIsDefaultEnc;
        }
        setSignIcon();
        setEncIcon();
    }

    private void instantiateSmimePolicies() {
        if (this.mSmimePolicies == null) {
            this.mSmimePolicies = SmimePolicies.instance(HwUtils.getAppContext(), this.mAccount);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.message_compose_smime, container, false);
        this.mSignature = (ImageView) UiUtilities.getView(contentView, R.id.sign_icon);
        this.mEncrypt = (ImageView) UiUtilities.getView(contentView, R.id.encrypt_icon);
        this.mEncrypt.setOnClickListener(this);
        this.mSignature.setOnClickListener(this);
        // Draws with the current fields first. After a restore, the saved states are loaded with
        // mIsResetState false and setAccount runs updateIcon again, so restored toggles are only
        // masked by visibility, not replaced by defaults. If the saved account is null, setAccount
        // returns early and the icons keep this first drawing.
        updateIcon();
        if (savedInstanceState != null) {
            this.mAccount = (Account) savedInstanceState.getParcelable(APK_ACCOUNT);
            this.mMessageId = savedInstanceState.getLong(APK_MESSGE_ID, -1);
            this.mIsSigned = savedInstanceState.getBoolean(APK_SIGN_STATE, false);
            this.mIsEncrypted = savedInstanceState.getBoolean(APK_ENC_STATE, false);
            this.mIsResetState = false;
            setAccount(this.mAccount);
        }
        return contentView;
    }

    /**
     * These four values are what onCreateView reads back. The remaining flags are rebuilt from the
     * account by setAccount.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(APK_ACCOUNT, this.mAccount);
        outState.putLong(APK_MESSGE_ID, this.mMessageId);
        outState.putBoolean(APK_SIGN_STATE, this.mIsSigned);
        outState.putBoolean(APK_ENC_STATE, this.mIsEncrypted);
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    public boolean isSigned() {
        return this.mIsSigned;
    }

    public boolean isEncrypted() {
        return this.mIsEncrypted;
    }

    /**
     * Only the state changes here. The encrypt icon keeps its old image until something next calls
     * setEncIcon or updateIcon.
     */
    public void disableEnc() {
        this.mIsEncrypted = false;
    }

    /**
     * Clearing mIsResetState stops a later updateIcon, such as one after the certificate check,
     * from replacing the user's toggle with the account defaults.
     */
    public void onClick(View v) {
        int id = v.getId();
        this.mIsResetState = false;
        if (id == R.id.encrypt_icon) {
            this.mIsEncrypted = !this.mIsEncrypted;
            setEncIcon();
        } else if (id == R.id.sign_icon) {
            this.mIsSigned = !this.mIsSigned;
            setSignIcon();
        }
        if (getActivity() instanceof MessageCompose) {
            ((MessageCompose) getActivity()).setMessageChanged(true);
        }
    }

    /**
     * Nothing is drawn until onCreateView has set the view and the fragment is added. The content
     * description is set only while the icon is visible.
     */
    private void setSignIcon() {
        ImageView imageView = this.mSignature;
        if (imageView != null && isAdded()) {
            imageView.setEnabled(this.mIsSignEnabled);
            imageView.setImageResource(this.mIsSigned ? R.drawable.ic_email_sign_detail : R.drawable.ic_email_sign_detail_disable);
            imageView.setVisibility(this.mIsShowSign ? View.VISIBLE : View.GONE);
            if (this.mIsShowSign) {
                imageView.setContentDescription(this.mIsSigned ? getResources().getString(R.string.remove_signature_flag) : getResources().getString(R.string.add_signature_flag));
            }
        }
    }

    private void setEncIcon() {
        ImageView imageView = this.mEncrypt;
        if (imageView != null && isAdded()) {
            imageView.setEnabled(this.mIsEncEnabled);
            imageView.setImageResource(this.mIsEncrypted ? R.drawable.ic_email_encryption_detail : R.drawable.ic_email_encryption_detail_disable);
            imageView.setVisibility(this.mIsShowEnc ? View.VISIBLE : View.GONE);
            // The callback runs on every encrypt-icon refresh, including those from updateIcon,
            // not only on user clicks.
            Callback callback = this.mCallback;
            if (callback != null) {
                callback.encUpdateUi();
            }
            if (this.mIsShowEnc) {
                imageView.setContentDescription(this.mIsEncrypted ? getResources().getString(R.string.remove_encryption_flag) : getResources().getString(R.string.add_encryption_flag));
            }
        }
    }

    /**
     * Reads bit 1 of the last finished check, so it is false until LoadCertTask has completed at
     * least once.
     */
    public boolean isSignatureCertExist() {
        return (this.mLoadCertResult & 1) != 0;
    }

    public interface Callback {
        void encUpdateUi();
    }

    /**
     * A non-static inner class, so onPostExecute writes the fragment's fields directly on the main
     * thread.
     */
    private class LoadCertTask extends AsyncTask<String, Void, Integer> {
        private Context mContext;

        LoadCertTask(Context context) {
            this.mContext = context;
        }

        // Bit 1: signature certificate exists, bit 2: encryption certificate exists
        protected Integer doInBackground(String... params) {
            int result = 0;
            // checkCertifications always passes exactly two slots, with the sign alias first and
            // the encrypt alias second; any other shape yields no certificates.
            if (params == null || params.length != 2) {
                return 0;
            }
            String signAlias = params[0];
            String encAlias = params[1];
            if (isCertExist(signAlias)) {
                result = 0 | 1;
            }
            if (isCertExist(encAlias)) {
                return result | 2;
            }
            return result;
        }

        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result != null) {
                MessageComposeSmimeFragment.this.mLoadCertResult = result.intValue();
                boolean isShowSign = (MessageComposeSmimeFragment.this.mLoadCertResult & 1) != 0;
                boolean isShowEnc = (MessageComposeSmimeFragment.this.mLoadCertResult & 2) != 0;
                // Icons are refreshed only when visibility changed. Example: result 1 while both
                // icons were shown hides the encrypt icon, and updateIcon clears mIsEncrypted
                // unless encryption is forced.
                if (isShowSign != MessageComposeSmimeFragment.this.mIsShowSign || isShowEnc != MessageComposeSmimeFragment.this.mIsShowEnc) {
                    MessageComposeSmimeFragment.this.mIsShowSign = isShowSign;
                    MessageComposeSmimeFragment.this.mIsShowEnc = isShowEnc;
                    MessageComposeSmimeFragment.this.updateIcon();
                }
            }
        }

        /**
         * KeyChain.getCertificateChain blocks and may not be called on the main thread, which is
         * why this runs in doInBackground. A KeyChainException is logged and counts as no
         * certificate, and an interrupt, as from cancel(true), returns false.
         */
        private boolean isCertExist(String alias) {
            X509Certificate[] certChain;
            if (TextUtils.isEmpty(alias) || this.mContext == null) {
                return false;
            }
            try {
                certChain = KeyChain.getCertificateChain(this.mContext, alias);
            } catch (KeyChainException e) {
                LogUtils.error(MessageComposeSmimeFragment.FRAGMENT_KEY, "failed to get certificate chain");
                certChain = null;
            } catch (InterruptedException e) {
                LogUtils.error(MessageComposeSmimeFragment.FRAGMENT_KEY, "Exception is " + e);
                return false;
            }
            // A null or empty chain counts as missing, so only an alias with at least one
            // certificate shows its icon.
            if (certChain == null || certChain.length <= 0) {
                return false;
            }
            return true;
        }
    }
}
