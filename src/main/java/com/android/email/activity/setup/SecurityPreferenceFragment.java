/*
 * Shows and edits an email account's S/MIME settings: the sign and encrypt switches, a
 * forced-encryption switch, the signing and encryption certificates, and the two algorithm lists.
 * onActivityCreated takes the account id from saved state or from the arguments, and
 * LoadAccountTask loads the Account; its onPostExecute calls loadSettings, which binds the
 * preferences and lets initialSmimeUi apply account flags, S/MIME policies and defaults.
 * Certificates are picked through KeyChain: the alias callback checks the certificate's address
 * and records the choice, while LoadCertTask checks in the background that stored aliases still
 * resolve. Edits only set mIsSaveSettings, and saveSettings writes them to the database in
 * onPause.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.baseutils.LogUtils;
import com.android.email.security.SmimeController;
import com.android.email.security.SmimePolicies;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.mail.ui.PanelPaddingController;
import com.android.mail.utils.Utils;
import com.android.smime.SmimeUtilities;
import com.huawei.email.R;
import com.huawei.email.utils.CertificateUtil;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.mail.utils.ListViewHelper;

import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Optional;

/**
 * Acts as the change listener for the switches and lists, the click listener for the two
 * certificate entries, and the KeyChain callback that receives the chosen alias.
 */
public class SecurityPreferenceFragment
        extends PreferenceFragmentEx
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, KeyChainAliasCallback {
    private static final String TAG = "SecurityPreferenceFragment";

    /**
     * Preference keys are looked up with findPreference and compared in the listeners, so each
     * must match a key in the security_preferences resource.
     */
    private static final String KEY_SMIME_FORCE_ENC = "smime_force_enc";

    private static final String KEY_SIGN_EMAIL = "sign_email";

    private static final String KEY_SIGN_CREDENTIAL = "sign_credential";

    private static final String KEY_ENCRYPT_EMAIL = "encrypt_email";

    private static final String KEY_ENCRYPT_CREDENTIAL = "encrypt_credential";

    private static final String KEY_SIGN_ALGORITHM = "sign_algorithm";

    private static final String KEY_ENCRYPT_ALGORITHM = "encrypt_algorithm";

    private static final String KEY_FORCE_ENC = "force_enc";

    private static final String SAVED_KEY_ACCOUNT = "SecurityPreferenceFragment.account";

    /**
     * Request types are also compared against the request code in onActivityResult.
     */
    private static final int REQ_TYPE_SIGN = 1;

    private static final int REQ_TYPE_ENCRYPT = 2;

    /**
     * -1 means no account id was found, and onActivityCreated then finishes the activity.
     */
    private long mAccountId = -1L;

    /**
     * Whether to check cert in OnResume
     */
    private boolean mIsNeedCheckCert = true;

    /**
     * Set from Utils.isBigFontScale in loadSettings; when true, the certificate, algorithm and
     * force-encrypt rows use the large-font layout.
     */
    private boolean mIsBigFontScale = false;

    /**
     * 1: sign 2: encrypt
     */
    private int mReqType = 0;

    /**
     * Null until LoadAccountTask delivers it; showCert and onCertificateRequested return early
     * while it is null.
     */
    private Account mAccount;

    private SwitchPreference mAccountDigitalSignature;

    private SwitchPreference mAccountEncryption;

    private SwitchPreference mAccountForceEnc;

    private Preference mAccountSignatureCert;

    private Preference mAccountEncryptCert;

    private ListPreference mAccountSignatureAlgorithm;

    private ListPreference mAccountEncryptionAlgorithm;

    /**
     * Entry labels and values of each algorithm list are kept as parallel arrays. loadSettings
     * finishes the activity unless both arrays are non-null and of equal length, so setAlgorithm
     * can use one index into both.
     */
    private CharSequence[] mEncryptionAlgorithmsEntries;

    private CharSequence[] mEncryptionAlgorithmsEntryValues;

    private CharSequence[] mSigningAlgorithmsEntries;

    private CharSequence[] mSigningAlgorithmsEntryValues;

    /**
     * Each showCert call that has an alias to check replaces this task; onDestroyView cancels it
     * and drops it.
     */
    private LoadCertTask mLoadCertTask;

    /*
     * If sign certificate has already modified.To ensure update ui and database when release the page
     */
    private boolean mIsSignCertChange;

    /*
     * If encrypt certificate has already modified.To ensure update ui and database when release the page
     */
    private boolean mIsEncCertChange;

    /**
     * Dirty flag set by preference changes, by certificate selection and by LoadCertTask when a
     * stored alias no longer resolves. onPause calls saveSettings only when it is set, and
     * saveSettings clears it.
     */
    private boolean mIsSaveSettings;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.security_preferences);
        setHasOptionsMenu(true);
        // No certificate request is pending until onCertificateRequested sets the type.
        mReqType = 0;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAccountId = -1L;

        if (savedInstanceState != null) {
            // Saved state takes priority over arguments, so a recreated fragment reloads the same
            // account id it stored in onSaveInstanceState.
            mAccountId = savedInstanceState.getLong(SAVED_KEY_ACCOUNT, -1);
        } else {
            final Bundle bundle = getArguments();

            if (bundle != null) {
                mAccountId = bundle.getLong("account", -1);

                LogUtils.debug(TAG, "args not null");
            }
        }

        if (mAccountId != -1) {
            // Loads off the UI thread on the shared pool; the preferences are not bound until
            // LoadAccountTask.onPostExecute calls loadSettings.
            new LoadAccountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mAccountId);
        } else {
            LogUtils.error(TAG, "can't get accountId");
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        // Skipped once right after onCertificateRequested, so returning from the KeyChain chooser
        // does not restart the certificate check; the flag is then reset so later resumes check
        // again. Before the account loads, showCert returns at once.
        if (mIsNeedCheckCert) {
            showCert();
        }
        mIsNeedCheckCert = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        LogUtils.debug(TAG, "onPause mIsSaveSettings: " + mIsSaveSettings);
        // Pending edits are written here rather than on each change, so leaving the screen
        // persists them.
        if (mIsSaveSettings) {
            saveSettings();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A preference with a null key gives false.
     */
    private boolean isPreferenceEquals(final Preference preference, final String expectedKey) {
        final String key = preference.getKey();
        return expectedKey.equals(key);
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // The switches need no extra handling here: returning true lets the framework apply the
        // new checked state, which saveSettings later reads.
        if (isPreferenceEquals(preference, KEY_ENCRYPT_EMAIL)) {
            EmailBigDataReport.reportData(1110, "{ENCRYPT_ALL_EMAIL:%d}", 1);
        } else if (isPreferenceEquals(preference, KEY_SIGN_EMAIL)) {
            EmailBigDataReport.reportData(1103, "{SIGN_ALL_EMAIL:%d}", 1);
        } else if (isPreferenceEquals(preference, KEY_FORCE_ENC)) {
            EmailBigDataReport.reportData(1110, "{ENCRYPT_ALL_EMAIL:%d}", -2);
        } else if (isPreferenceEquals(preference, KEY_ENCRYPT_ALGORITHM)) {
            final String sel = newValue.toString();
            // The summary shows the label at the chosen value's index, and an index that is not
            // found or is out of range falls back to the first label. For example, a value absent
            // from the list makes findIndexOfValue return -1, so entries[0] is shown.
            final int i = mAccountEncryptionAlgorithm.findIndexOfValue(sel);
            final CharSequence[] entries = mAccountEncryptionAlgorithm.getEntries();
            if (entries != null && entries.length > 0) {
                final int index = (i < 0 || i >= entries.length) ? 0 : i;
                mAccountEncryptionAlgorithm.setSummary(entries[index]);
            }

            mAccountEncryptionAlgorithm.setValue(sel);
            EmailBigDataReport.reportData(1104, "{SELECT_ENCRYPT_CERT_ARITHMETIC:%d}", 1);
        } else if (isPreferenceEquals(preference, KEY_SIGN_ALGORITHM)) {
            final String sel = newValue.toString();
            final int i = mAccountSignatureAlgorithm.findIndexOfValue(sel);
            final CharSequence[] entries = mAccountSignatureAlgorithm.getEntries();
            if (entries != null && entries.length > 0) {
                final int index = (i < 0 || i >= entries.length) ? 0 : i;
                mAccountSignatureAlgorithm.setSummary(entries[index]);
            }

            mAccountSignatureAlgorithm.setValue(sel);
            EmailBigDataReport.reportData(1105, "{SELECT_SIGN_CERT_ARITHMETIC:%d}", 1);
        } else {
            // Returning false rejects the change and leaves mIsSaveSettings untouched.
            LogUtils.warn(TAG, "unhandled preference %s", preference.getKey());
            return false;
        }

        // Any handled change marks the page dirty for onPause.
        mIsSaveSettings = true;
        return true;
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        // The request type passed here is kept in mReqType and decides, in saveSelect, which
        // certificate the picked alias replaces.
        if (isPreferenceEquals(preference, KEY_ENCRYPT_CREDENTIAL)) {
            onCertificateRequested(REQ_TYPE_ENCRYPT);
            EmailBigDataReport.reportData(1104, "{SELECT_ENCRYPT_CERT_ARITHMETIC:%d}", 1);
            EmailBigDataReport.reportData(1107, "{ADD_CERTIFICATE:%d}", 1);
        } else if (isPreferenceEquals(preference, KEY_SIGN_CREDENTIAL)) {
            onCertificateRequested(REQ_TYPE_SIGN);
            EmailBigDataReport.reportData(1105, "{SELECT_SIGN_CERT_ARITHMETIC:%d}", 1);
            EmailBigDataReport.reportData(1107, "{ADD_CERTIFICATE:%d}", 1);
        } else {
            LogUtils.warn(TAG, "unhandled preference %s", preference.getKey());
            return false;
        }

        return true;
    }

    private void loadSettings() {
        // All dirty flags start cleared because the preferences are about to be reset from the
        // freshly loaded account.
        mIsSaveSettings = false;
        mIsSignCertChange = false;
        mIsEncCertChange = false;
        mIsBigFontScale = Utils.isBigFontScale();

        mAccountEncryption = (SwitchPreference) findPreference(KEY_ENCRYPT_EMAIL);
        // Each switch starts from one bit of the account flags: 0x8000000 for encrypt, 0x4000000
        // for sign and, further down, 0x10000000 for force encrypt. saveSettings writes the same
        // three bits back.
        mAccountEncryption.setChecked((mAccount.getFlags() & 0x8000000) != 0);
        mAccountEncryption.setOnPreferenceChangeListener(this);

        mAccountDigitalSignature = (SwitchPreference) findPreference(KEY_SIGN_EMAIL);
        mAccountDigitalSignature.setChecked((mAccount.getFlags() & 0x4000000) != 0);
        mAccountDigitalSignature.setOnPreferenceChangeListener(this);

        mAccountEncryptCert = findPreference(KEY_ENCRYPT_CREDENTIAL);
        mAccountEncryptCert.setOnPreferenceClickListener(this);

        mAccountSignatureCert = findPreference(KEY_SIGN_CREDENTIAL);
        mAccountSignatureCert.setOnPreferenceClickListener(this);

        mAccountEncryptionAlgorithm = (ListPreference) findPreference(KEY_ENCRYPT_ALGORITHM);
        mAccountEncryptionAlgorithm.setOnPreferenceChangeListener(this);
        mEncryptionAlgorithmsEntries = mAccountEncryptionAlgorithm.getEntries();
        mEncryptionAlgorithmsEntryValues = mAccountEncryptionAlgorithm.getEntryValues();
        // A length mismatch would make setAlgorithm read past the end of one array, so the
        // activity is closed instead, and the return skips the rest of the setup.
        if (mEncryptionAlgorithmsEntries == null || mEncryptionAlgorithmsEntryValues == null
                || mEncryptionAlgorithmsEntries.length != mEncryptionAlgorithmsEntryValues.length) {
            LogUtils.error(TAG, "Encrypt algorithm entries and entryvalues not match");
            getActivity().finish();
            return;
        }

        mAccountSignatureAlgorithm = (ListPreference) findPreference(KEY_SIGN_ALGORITHM);
        mAccountSignatureAlgorithm.setOnPreferenceChangeListener(this);
        mSigningAlgorithmsEntries = mAccountSignatureAlgorithm.getEntries();
        mSigningAlgorithmsEntryValues = mAccountSignatureAlgorithm.getEntryValues();
        if (mSigningAlgorithmsEntries == null || mSigningAlgorithmsEntryValues == null
                || mSigningAlgorithmsEntries.length != mSigningAlgorithmsEntryValues.length) {
            LogUtils.error(TAG, "Sign algorithm entries and entryvalues not match");
            getActivity().finish();
            return;
        }

        // show the category title in upper case
        final Preference category = findPreference(KEY_SMIME_FORCE_ENC);
        final String forceEncCategory =
                getContext().getResources().getString(R.string.smime_force_enc_category).toUpperCase(Locale.ENGLISH);
        category.setTitle(forceEncCategory);

        mAccountForceEnc = (SwitchPreference) findPreference(KEY_FORCE_ENC);
        mAccountForceEnc.setChecked((mAccount.getFlags() & 0x10000000) != 0);
        mAccountForceEnc.setOnPreferenceChangeListener(this);
        if (mIsBigFontScale) {
            mAccountEncryptCert.setLayoutResource(R.layout.custom_preference_arrow_layout_large_font);
            mAccountSignatureCert.setLayoutResource(R.layout.custom_preference_arrow_layout_large_font);
            mAccountEncryptionAlgorithm.setLayoutResource(R.layout.custom_preference_arrow_layout_large_font);
            mAccountSignatureAlgorithm.setLayoutResource(R.layout.custom_preference_arrow_layout_large_font);
            mAccountForceEnc.setLayoutResource(R.layout.custom_preference_arrow_layout_large_font);
        }

        // Runs last because it overrides the switch states set above and needs the algorithm
        // arrays read above.
        initialSmimeUi();
    }

    /**
     * Resolves each setting in order: first the account's stored values; then S/MIME policy
     * requirements, which replace a value and lock its control; then built-in defaults for any
     * algorithm still null; then account flags 0x800000 and 0x400000, which force the encrypt or
     * sign switch on and disable it. For example, a policy requiring encrypted messages turns the
     * encrypt switch on and disables it even when the stored flag is off.
     */
    private void initialSmimeUi() {
        boolean enableEncAlgorithm = true;
        boolean enableSigningAlgorithm = true;
        boolean enableDigitalSignature = true;
        boolean enableEncryption = true;
        String signatureAlgorithm = mAccount.getSigningAlgorithm();
        String encryptionAlgorithm = mAccount.getEncryptionAlgorithm();
        boolean isSwitchOfDigitalSignature = (mAccount.mFlags & 0x4000000) != 0;
        boolean isSwitchOfEncryption = (mAccount.mFlags & 0x8000000) != 0;

        final SmimePolicies smimePolicies = SmimePolicies.instance(getActivity(), mAccount);
        // Policies apply only when HwUtility enables them and they exist for this account.
        if (HwUtility.isEnableSmimePolicy() && smimePolicies.policiesExists()) {
            if (smimePolicies.getRequireSignedSmimeAlgorithm() != null) {
                signatureAlgorithm = smimePolicies.getRequireSignedSmimeAlgorithm().name();
                enableSigningAlgorithm = false;
            }
            if (smimePolicies.getRequireEncryptionSmimeAlgorithm() != null) {
                encryptionAlgorithm = smimePolicies.getRequireEncryptionSmimeAlgorithm().name();
                enableEncAlgorithm = false;
            }
            if (smimePolicies.isRequireSignedSmimeMessages()) {
                enableDigitalSignature = false;
                isSwitchOfDigitalSignature = true;
            }
            if (smimePolicies.isRequireEncryptedSmimeMessages()) {
                enableEncryption = false;
                isSwitchOfEncryption = true;
            }
        }

        if (signatureAlgorithm == null) {
            signatureAlgorithm = SmimeController.getDefaultSignatureAlgorithm().name();
        }

        if (encryptionAlgorithm == null) {
            encryptionAlgorithm = SmimeController.getDefaultCryptoAlgorithm().name();
        }

        if ((mAccount.mFlags & 0x800000) != 0) {
            enableEncryption = false;
            isSwitchOfEncryption = true;
        }
        if ((mAccount.mFlags & 0x400000) != 0) {
            enableDigitalSignature = false;
            isSwitchOfDigitalSignature = true;
        }
        setCertPreference();
        setSwitchPreference(mAccountDigitalSignature, isSwitchOfDigitalSignature, enableDigitalSignature);
        setSwitchPreference(mAccountEncryption, isSwitchOfEncryption, enableEncryption);
        setAlgorithm(mAccountEncryptionAlgorithm, encryptionAlgorithm, mEncryptionAlgorithmsEntryValues,
                mEncryptionAlgorithmsEntries, enableEncAlgorithm);
        setAlgorithm(mAccountSignatureAlgorithm, signatureAlgorithm, mSigningAlgorithmsEntryValues,
                mSigningAlgorithmsEntries, enableSigningAlgorithm);
    }

    private void setCertPreference() {
        // A set 0x1000000 or 0x2000000 bit disables the signing or the encryption certificate
        // entry; showCert still refreshes both summaries.
        final boolean enableSignCertPreference = (mAccount.mFlags & 0x1000000) == 0;
        mAccountSignatureCert.setEnabled(enableSignCertPreference);
        final boolean enableEncryptCertPreference = (mAccount.mFlags & 0x2000000) == 0;
        mAccountEncryptCert.setEnabled(enableEncryptCertPreference);
        showCert();
    }

    private void setSwitchPreference(final SwitchPreference preference, final boolean check, final boolean enable) {
        preference.setChecked(check);
        preference.setEnabled(enable);
    }

    private void setAlgorithm(final ListPreference preference, String algorithm, final CharSequence[] algorithmsEntryValues,
                              final CharSequence[] algorithmsEntries, final boolean isEnabled) {
        preference.setEnabled(isEnabled);
        // An algorithm the list does not contain falls back to index 0, and that first entry is
        // stored as the value. The arrays are the list's own entries and values, so the index fits
        // both.
        int index = preference.findIndexOfValue(algorithm);
        if (index < 0) {
            LogUtils.warn(TAG, "the algorithm(%s) is not exist", algorithm);
            index = 0;
        }

        preference.setValue(algorithmsEntryValues[index].toString());
        preference.setSummary(algorithmsEntries[index].toString());
    }

    /**
     * Display the cert status (even if it hasn't changed). For any cert
     * that is installed, check its availability (to see if we still have a cert)
     */
    private void showCert() {
        if (mAccount == null) {
            return;
        }

        // Bit 1 asks LoadCertTask to verify the signing alias and bit 2 the encryption alias. A
        // missing alias gets the unsupported summary at once and is not checked; for example, with
        // only an encryption alias stored, check is 2.
        int check = 0;
        // Display signature cert settings
        if (mAccount.getPrivateKeyAlias() == null) {
            mAccountSignatureCert.setSummary(R.string.account_settings_unsupported_summary);
        } else {
            check |= 1;
        }

        // Display encryption cert settings
        if (mAccount.getEncryptKeyAlias() == null) {
            mAccountEncryptCert.setSummary(R.string.account_settings_unsupported_summary);
        } else {
            check |= 2;
        }

        // No task starts when neither alias is set.
        if (check > 0) {
            mLoadCertTask = new LoadCertTask();
            mLoadCertTask.execute(check);
        }
    }

    /**
     * Called when the page goes into the background. This method
     * writes the changed settings of the account to the database.
     */
    private void saveSettings() {
        // Cleared first, so the flag afterwards reflects only edits made after this save.
        mIsSaveSettings = false;
        // Update Account settings
        mAccount.setSigningAlgorithm(mAccountSignatureAlgorithm.getValue());
        mAccount.setEncryptionAlgorithm(mAccountEncryptionAlgorithm.getValue());

        // 0xE3FFFFFF is the complement of 0x1C000000, so it clears just the sign (0x4000000),
        // encrypt (0x8000000) and force-encrypt (0x10000000) bits and keeps every other flag; the
        // three bits are then set from the switches. For example, flags 0x0C000001 with only
        // force-encrypt checked become 0x10000001.
        final int mask = 0xE3FFFFFF;
        int flags = mAccount.getFlags() & mask;
        flags |= (mAccountDigitalSignature.isChecked() ? 0x4000000 : 0)
                | (mAccountEncryption.isChecked() ? 0x8000000 : 0)
                | (mAccountForceEnc.isChecked() ? 0x10000000 : 0);

        mAccount.setFlags(flags);
        final ContentValues cv = new ContentValues();
        cv.put("flags", mAccount.mFlags);
        // Aliases are written only when they changed during this session, either through a new
        // selection in saveSelect or because LoadCertTask cleared one that no longer resolves.
        if (mIsSignCertChange) {
            cv.put("signCertAlias", mAccount.getPrivateKeyAlias());
        }

        if (mIsEncCertChange) {
            cv.put("encryptCertAlias", mAccount.getEncryptKeyAlias());
        }

        cv.put("signingAlgorithm", mAccount.getSigningAlgorithm());
        cv.put("encryptionAlgorithm", mAccount.getEncryptionAlgorithm());
        LogUtils.debug(TAG, "onPause mIsSignCertChange: " + mIsSignCertChange + ", mIsEncCertChange: " + mIsEncCertChange);
        // Change flags are reset before the update, so the next save writes the aliases only if
        // they change again.
        mIsSignCertChange = false;
        mIsEncCertChange = false;
        mAccount.update(getActivity(), cv);
    }

    /**
     * Used for Certificate selection.
     * @param type encrypt or sign certificate.
     */
    private void onCertificateRequested(int type) {
        // The type is kept for the KeyChain callback and onActivityResult, and mIsNeedCheckCert is
        // cleared so the next onResume skips showCert; both happen before the null checks.
        mReqType = type;
        mIsNeedCheckCert = false;
        if (mAccount == null) {
            LogUtils.error(TAG, "mAccount null, can't execute CertificateRequested");
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final HostAuth hostAuth = mAccount.getOrCreateHostAuthRecv(activity);
        // Opens the system certificate chooser with no key-type or issuer filter, suggesting the
        // incoming server's host and port; the result arrives in alias.
        KeyChain.choosePrivateKeyAlias(activity, this, null, null, hostAuth.mAddress, hostAuth.mPort, null);
    }

    @Override
    public void alias(@Nullable String alias) {
        // With no alias, the certificate install screen starts for the pending type, and its
        // result comes back to onActivityResult.
        if (TextUtils.isEmpty(alias)) {
            LogUtils.warn(TAG, "alias is empty");
            CertificateUtil.startInstallCertActivity(this, mReqType);
            return;
        }

        final Activity activity = getActivity();
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            LogUtils.warn(TAG, "activity is null or destroyed");
            return;
        }

        try {
            // KeyChain.getCertificateChain blocks and must not run on the UI thread. This callback
            // runs off that thread, which is why saveAlias posts its UI work with runOnUiThread.
            final X509Certificate[] certificateChain = KeyChain.getCertificateChain(activity.getApplicationContext(), alias);
            if (certificateChain != null && certificateChain.length > 0) {
                // The first certificate in the chain belongs to the chosen key and supplies the
                // email address compared in saveAlias.
                final X509Certificate cert = certificateChain[0];
                if (cert != null) {
                    final String certEmailAddress = SmimeUtilities.getEmailAddressFromCertificate(cert);
                    saveAlias(activity, alias, certEmailAddress);
                }
            }
        } catch (final KeyChainException e) {
            LogUtils.error(TAG, "failed to get certificate chain, reason: KeyChainException");
        } catch (final InterruptedException e) {
            LogUtils.error(TAG, "Exception is " + e);
        } catch (final AssertionError e) {
            LogUtils.error(TAG, "alias-> assert error");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful install for the pending type, the chooser opens again so the newly
        // installed certificate can be picked.
        if (requestCode == mReqType && resultCode == Activity.RESULT_OK) {
            onCertificateRequested(requestCode);
            return;
        }
        LogUtils.info(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
    }

    /**
     * Treats an alias as present only when KeyChain returns a non-empty chain; a null alias, no
     * activity or any KeyChain error gives false. LoadCertTask calls this on a background thread.
     */
    private boolean isCertExist(final String alias) {
        if (alias == null || getActivity() == null) {
            return false;
        }

        try {
            final X509Certificate[] certificateChain = KeyChain.getCertificateChain(getActivity().getApplicationContext(), alias);
            if (certificateChain != null && certificateChain.length > 0) {
                return true;
            }
        } catch (final KeyChainException e) {
            LogUtils.error(TAG, "certificate is not exist, reason: KeyChainException");
        } catch (final InterruptedException e) {
            LogUtils.error(TAG, "Exception is " + e);
        } catch (final AssertionError e) {
            LogUtils.error(TAG, "assert error");
        }

        return false;
    }

    private void saveAlias(final Activity activity, final String alias, final String certEmailAddress) {
        // The certificate is accepted only when its address matches the account address, ignoring
        // case; a null certificate address never matches. A mismatch shows a toast and stores
        // nothing, and both paths move to the UI thread because the caller runs off it.
        if (mAccount.getEmailAddress().equalsIgnoreCase(certEmailAddress)) {
            activity.runOnUiThread(() -> saveSelect(alias, activity));
        } else {
            activity.runOnUiThread(() -> showCertNotMatchToast(activity));
        }
    }

    private void showCertNotMatchToast(final Context context) {
        Toast.makeText(context, R.string.cert_not_matching_addr, Toast.LENGTH_SHORT).show();
    }

    /**
     * Updates the summary and the account alias for the pending type and marks the page for
     * saving; only a signing selection sets RESULT_OK on the activity. The alias reaches the
     * database at the next saveSettings.
     */
    private void saveSelect(final String alias, final Activity activity) {
        mIsSaveSettings = true;
        if (mReqType == REQ_TYPE_ENCRYPT) {
            mAccountEncryptCert.setSummary(alias);
            mAccount.setEncryptKeyAlias(alias);
            mIsEncCertChange = true;
        } else if (mReqType == REQ_TYPE_SIGN) {
            mAccountSignatureCert.setSummary(alias);
            mAccount.setPrivateKeyAlias(alias);
            mIsSignCertChange = true;
            activity.setResult(Activity.RESULT_OK);
        } else {
            LogUtils.warn(TAG, "error type %d", mReqType);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id is kept, and LoadAccountTask reloads the account itself after recreation.
        outState.putLong(SAVED_KEY_ACCOUNT, mAccountId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling keeps onPostExecute from running, so no summary or alias changes once the
        // view is torn down.
        if (mLoadCertTask != null) {
            mLoadCertTask.cancel(true);
            mLoadCertTask = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PanelPaddingController panelPaddingController = new PanelPaddingController(getActivity());
        panelPaddingController.onCreateView(view);

        ListView listView = view.findViewById(android.R.id.list);
        if (listView != null) {
            // A transparent selector hides the row press highlight, and the helper adds header and
            // footer views around the list.
            listView.setSelector(view.getContext().getDrawable(android.R.color.transparent));
            listView.setDivider(view.getContext().getDrawable(R.drawable.card_list_item_dirver));
            ListViewHelper.addListFooterView(view.getContext(), listView);
            ListViewHelper.addListHeaderView(view.getContext(), listView);
        }
    }

    /**
     * Restores the Account from its id on a background thread and hands it to loadSettings on the
     * UI thread. An empty result, from a missing account or missing id, finishes the activity.
     */
    private class LoadAccountTask extends AsyncTask<Long, Void, Optional<Account>> {

        @Override
        protected Optional<Account> doInBackground(final Long... params) {
            final Activity activity = getActivity();

            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                LogUtils.warn(TAG, "doInBackground->host activity is null or finishing.");
                return Optional.empty();
            }

            if ((params == null) || (params.length == 0) || (params[0] == null)) {
                LogUtils.warn(TAG, "doInBackground-> could not get account id");
                return Optional.empty();
            }

            final Context context = activity.getApplicationContext();
            final long accountId = params[0];

            final Account account = Account.restoreAccountWithId(context, accountId);
            if (account != null) {
                // getOrCreateHostAuthRecv is also called here, off the UI thread, on the loaded
                // account.
                account.getOrCreateHostAuthRecv(activity);
            }

            return Optional.ofNullable(account);
        }

        @Override
        protected void onPostExecute(Optional<Account> accountOptional) {
            final Activity activity = getActivity();

            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                LogUtils.warn(TAG, "onPostExecute->host activity is null or finishing.");
                return;
            }

            if (accountOptional.isPresent()) {
                // If the task was cancelled or the fragment is no longer added, mAccount stays
                // null and nothing is bound.
                if (!isCancelled() && isAdded()) {
                    mAccount = accountOptional.get();
                    loadSettings();
                }
            } else {
                activity.finish();
            }
        }
    }

    /**
     * Maps showCert's request bits (1 sign, 2 encrypt) to result bits 4 and 8 for the aliases that
     * still resolve. For example, request 3 with only the signing certificate still installed
     * returns 4: the sign summary keeps its alias, while the encryption alias is cleared and
     * queued for saving.
     */
    private class LoadCertTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected Integer doInBackground(final Integer... params) {
            final int cert = 0;
            if (params == null || params.length == 0 || params[0] == null) {
                return cert;
            }

            final int requestCert = params[0];
            int result = cert;

            if ((requestCert & 1) != 0 && isCertExist(mAccount.getPrivateKeyAlias())) {
                result = 4;
            }

            if ((requestCert & 2) != 0 && isCertExist(mAccount.getEncryptKeyAlias())) {
                result |= 8;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            // doInBackground always returns a boxed int, but the value is checked before unboxing.
            if (result == null) {
                return;
            }

            final int checkcert = result;
            if ((checkcert & 4) != 0) {
                mAccountSignatureCert.setSummary(mAccount.getPrivateKeyAlias());
            } else {
                mAccountSignatureCert.setSummary(R.string.account_settings_unsupported_summary);
                mAccount.setPrivateKeyAlias(null);
                mIsSignCertChange = true;
                mIsSaveSettings = true;
            }

            if ((checkcert & 8) != 0) {
                mAccountEncryptCert.setSummary(mAccount.getEncryptKeyAlias());
            } else {
                mAccountEncryptCert.setSummary(R.string.account_settings_unsupported_summary);
                mAccount.setEncryptKeyAlias(null);
                mIsEncCertChange = true;
                mIsSaveSettings = true;
            }
        }
    }
}
