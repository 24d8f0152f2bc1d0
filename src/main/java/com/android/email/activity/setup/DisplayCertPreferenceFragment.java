/*
 * Shows the S/MIME signing certificate of a stored message as preference summaries and lets the
 * user toggle trust in it. onCreate reads the message id and local-trust flag, and for a positive
 * id starts LoadTask. LoadTask restores the message, fetches its certificate, checks the trust
 * table by hex serial number, and returns nine display strings that initView writes into the
 * preferences. onTrustClick adds or deletes the trust row, then runs SaveOrRemoveCertTask, which
 * rewrites the sender's stored certificate chain and reports the result to the hosting activity.
 * Both tasks share the message, certificate, serial and trust fields, so onTrustClick needs
 * LoadTask to have set them first.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.android.baseutils.LogUtils;
import com.android.email.activity.DisplaySignCertActivity;
import com.android.email.security.SmimeController;
import com.android.email.security.SmimeControllerFactory;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.CertTrust;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.FormattedDateBuilder;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DisplayCertPreferenceFragment extends PreferenceFragment {
    private static final String TAG = "DisplayCertPreferenceFragment";

    /**
     * Minus one means no message; loading only starts for ids above zero.
     */
    private long mMessageId = -1;
    private X509Certificate mX509Certificate;
    private String mSerialNumber;
    /**
     * True when the serial has a row in the trust table or after a successful chain save; written
     * from background threads and read on the UI thread.
     */
    private boolean mIsTrust;
    /**
     * When set, the trust table is not queried and the activity's button is disabled instead of
     * showing trust state.
     */
    private boolean mIsLocalTrust;
    private Context mContext;
    private EmailContent.Message mMessage;
    private FormattedDateBuilder mDateFormatter;
    private LoadTask mLoadTask;
    private SaveOrRemoveCertTask mSaveOrRemoveCertTask;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.display_cert_preference);
        LogUtils.debug(TAG, "DisplayCertPreferenceFragment oncreate");
        mContext = getActivity().getApplicationContext();
        mDateFormatter = new FormattedDateBuilder(mContext);
        setHasOptionsMenu(false);
        // Saved state is read before arguments, so a recreated fragment reloads the same message
        // with the same flag.
        if (savedInstanceState != null) {
            mMessageId = savedInstanceState.getLong("messageId");
            mIsLocalTrust = savedInstanceState.getBoolean("localTrust");
        } else if (getArguments() != null) {
            mMessageId = getArguments().getLong("messageId", -1);
            mIsLocalTrust = getArguments().getBoolean("localTrust", false);
        }
        if (mMessageId > 0) {
            // Reset before loading because LoadTask only ever sets it to true.
            mIsTrust = false;
            mLoadTask = new LoadTask();
            // The thread pool executor keeps this load from waiting behind other tasks queued on
            // the default serial executor.
            mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Fills the certificate preferences with the loaded values.
     *
     * @param strings certificate summary values, in display order
     */
    private void initView(List<String> strings) {
        // Indexes 0 to 8 follow the order in which LoadTask adds the values; onPostExecute calls
        // this only when there are at least nine.
        LogUtils.debug(TAG, "initView->start");
        Preference certVersion = findPreference("cert_version");
        certVersion.setSummary(strings.get(0));
        Preference serialNumber = findPreference("serial_number");
        serialNumber.setSummary(strings.get(1));
        Preference signAlgorithm = findPreference("sign_algorithm");
        signAlgorithm.setSummary(strings.get(2));
        Preference hashAlgorithm = findPreference("hash_algorithm");
        hashAlgorithm.setSummary(strings.get(3));
        Preference certIssuer = findPreference("cert_issuer");
        certIssuer.setSummary(strings.get(4));
        Preference notBeforeDate = findPreference("nobefore_date");
        notBeforeDate.setSummary(strings.get(5));
        Preference notAfterDate = findPreference("notafter_date");
        notAfterDate.setSummary(strings.get(6));
        Preference issueTo = findPreference("issue_to");
        issueTo.setSummary(strings.get(7));
        Preference publicKey = findPreference("public_key");
        publicKey.setSummary(strings.get(8));
        // A locally trusted certificate gets a disabled button; otherwise the activity shows the
        // current trust state.
        if (getActivity() instanceof DisplaySignCertActivity) {
            if (mIsLocalTrust) {
                ((DisplaySignCertActivity) getActivity()).setBtnDisable();
            } else {
                ((DisplaySignCertActivity) getActivity()).changeResult(mIsTrust);
            }
        }
    }

    /**
     * Toggles trust: a trusted serial has its row deleted and the task gets 0, an untrusted one
     * gets a row inserted and the task gets 1. mIsTrust is not changed here; the task sets it.
     */
    public void onTrustClick() {
        int isSave = 0;
        if (mIsTrust) {
            isSave = 0;
            mContext.getContentResolver()
                    .delete(CertTrust.CONTENT_URI,
                            "serialNumber=?",
                            new String[] {mSerialNumber});
        } else {
            isSave = 1;
            final ContentValues contentValues = new ContentValues();
            contentValues.put("serialNumber", mSerialNumber);
            mContext.getContentResolver().insert(CertTrust.CONTENT_URI,
                    contentValues);
        }
        mSaveOrRemoveCertTask = new SaveOrRemoveCertTask();
        // Plain execute runs on the serial executor, so repeated clicks are handled one after
        // another.
        mSaveOrRemoveCertTask.execute(isSave);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("messageId", mMessageId);
        outState.putBoolean("localTrust", mIsLocalTrust);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A cancelled task gets onCancelled instead of onPostExecute, so neither task updates this
        // fragment's views after they are destroyed.
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
            mLoadTask = null;
        }
        if (mSaveOrRemoveCertTask != null) {
            mSaveOrRemoveCertTask.cancel(true);
            mSaveOrRemoveCertTask = null;
        }
    }

    /**
     * Removes the sender's stored certificate chain and, when asked to (param 1), saves the current certificate.
     */
    private class SaveOrRemoveCertTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(final Integer... params) {
            // The sender's first From address is the key for the stored certificate chain.
            final String senderEmailAddress = Address.getFirstMailAddress(mMessage.mFrom);
            final SmimeController smimeController = SmimeControllerFactory.getInstance();
            if (mX509Certificate != null) {
                try {
                    // Any existing chain is removed whatever the parameter, so 0 leaves no chain
                    // and 1 replaces it with the new one.
                    if (smimeController
                            .getCertificateChain(senderEmailAddress, mContext,
                            mMessage.mAccountKey) != null) {
                        smimeController.removeCertificateChain(senderEmailAddress, mContext,
                                mMessage.mAccountKey);
                        mIsTrust = false;
                    }
                } catch (CertificateException e) {
                    LogUtils.warn(TAG, "remove CertificateChain exception");
                }

                // Saves a one-element chain holding only the certificate taken from the message.
                if (params[0] == 1) {
                    try {
                        smimeController
                                .saveCertificateChain(new X509Certificate[] {mX509Certificate},
                                        senderEmailAddress, mContext, mMessage.mAccountKey);
                        mIsTrust = true;
                    } catch (CertificateException e) {
                        LogUtils.warn(TAG, "save CertificateChain exception");
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            super.onPostExecute(aVoid);
            // Trust usage is reported only when the certificate ends up trusted.
            if (mIsTrust) {
                EmailBigDataReport.reportData(1108, "{SELECT_TRUST_CERTIFICATE:%d}", 1);
            }
            if (getActivity() instanceof DisplaySignCertActivity) {
                ((DisplaySignCertActivity) getActivity()).changeResult(mIsTrust);
            }
        }
    }

    /**
     * Loads the message's signing certificate and builds its summary values.
     */
    class LoadTask extends AsyncTask<Void, Void, List<String>> {

        @Override
        protected List<String> doInBackground(Void... params) {
            // A missing message returns null, which leads to the error toast and closing the
            // activity.
            mMessage = EmailContent.Message.restoreMessageWithId(mContext, mMessageId);
            if (mMessage == null) {
                return null;
            }
            Cursor cursor = null;
            try {
                mX509Certificate = SmimeController.getCertByMessageId(getContext(), mMessage.mAccountKey, mMessage.mId);
                if (mX509Certificate != null) {
                    // Hex serial, for example 255 becomes "ff"; the same string keys the trust row
                    // here and in onTrustClick.
                    mSerialNumber = mX509Certificate.getSerialNumber().toString(16);
                    if (!mIsLocalTrust) {
                        cursor = mContext.getContentResolver().query(
                                CertTrust.CONTENT_URI,
                                null,
                                "serialNumber=?",
                                new String[] {mSerialNumber},
                                null);
                        // Any matching row counts as trusted.
                        if (cursor != null && cursor.moveToFirst()) {
                            mIsTrust = true;
                        }
                    }

                    List<String> stringList = new ArrayList<String>();
                    stringList.add("V" + mX509Certificate.getVersion());
                    stringList.add(mSerialNumber);
                    String signatureAlgorithm = mX509Certificate.getSigAlgName();
                    stringList.add(signatureAlgorithm);
                    // For "SHA256withRSA" the lowercase index of "with" is 6, so the uppercase
                    // prefix "SHA256" becomes the hash entry. An index of -1 or 0 falls back to
                    // the whole algorithm name.
                    int hashIndex = signatureAlgorithm.toLowerCase(Locale.ENGLISH).indexOf("with");
                    if (hashIndex > 0) {
                        stringList.add(
                                signatureAlgorithm.toUpperCase(Locale.ENGLISH).substring(0, hashIndex));
                    } else {
                        stringList.add(signatureAlgorithm);
                    }
                    stringList.add(mX509Certificate.getIssuerDN().getName());
                    final Date notBeforeDate = new Date(mX509Certificate.getNotBefore().toString());
                    // Both validity dates are shown as long date-time text from the shared
                    // formatter.
                    stringList.add("" + mDateFormatter
                            .formatLongDateTime(notBeforeDate.getTime()));
                    final Date notAfterDate = new Date(mX509Certificate.getNotAfter().toString());
                    stringList.add("" + mDateFormatter
                            .formatLongDateTime(notAfterDate.getTime()));
                    stringList.add(mX509Certificate.getSubjectDN().getName());
                    stringList.add(mX509Certificate.getPublicKey().getAlgorithm());
                    return stringList;
                }
            } finally {
                // The cursor is closed on every path, including when building the list throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Reached when no certificate was found for the message.
            return null;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            super.onPostExecute(result);
            Activity activity = getActivity();
            // The load may finish after the activity has closed, in which case the result is
            // dropped.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                LogUtils.warn(TAG, "activity is null or destroyed");
                return;
            }
            // A null or short list shows the error toast and closes the activity rather than
            // leaving empty summaries.
            if (result != null && result.size() >= 9) {
                initView(result);
            } else {
                Toast.makeText(activity, R.string.display_cert_error, Toast.LENGTH_SHORT).show();
                LogUtils.warn(TAG, "Can't display cert!");
                activity.finish();
            }
        }
    }
}
