/*
 * Tracks which recipients in the To, Cc and Bcc chip rows of a compose screen have a known S/MIME
 * certificate, and colors the chips and rows to match while encryption is on. Each row's
 * GalCallback sends a committed or re-checked address to loadCertificates. That method asks the
 * SmimeController, or for EAS accounts starts a CertStatAsync lookup, whose result returns through
 * onLoaded. Results go into the per-account table mCertTableMap and the three per-row certificate
 * flags. At send time showSmimeWarningDialog, setAddresses and setMessageSecurity read these,
 * together with the fragment's signed and encrypted state. init must run before
 * setSmimeFragmentIfNeccessary and setGalCallback, and most public methods return early when
 * S/MIME is disabled.
 */
package com.huawei.email.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Toast;

import com.android.baseutils.LogUtils;
import com.android.email.security.SmimeController;
import com.android.email.security.SmimeControllerFactory;
import com.android.email.ui.CertStatAsync;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.security.SmimeUtilities;
import com.huawei.email.R;
import com.huawei.mail.chips.ChipsContainer;
import com.huawei.mail.chips.ChipsTextSpan;
import com.huawei.mail.chips.EmailChipsContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HwMessageComposeSmimeExImpl extends HwMessageComposeSmimeEx
        implements MessageComposeSmimeFragment.Callback, CertStatAsync.AsyncCallback {
    private static final String TAG = "HwMessageComposeExImpl";
    /**
     * Single-thread executor, so CertStatAsync lookups run one at a time in the order they were
     * submitted.
     */
    private static ExecutorService sSingleTaskExecutor;
    private Account mAccount;
    private EmailChipsContainer mBccRow;
    private EmailChipsContainer mCcRow;
    private Context mContext;
    /**
     * Row flags start true so isChipsHaveCerts passes until updateChipsContainer finds a chip
     * without a certificate; doUpdateEncUi resets the row's flag to true before each recount.
     */
    private boolean mIsBccCert = true;
    private boolean mIsCcCert = true;
    private boolean mIsEasAccount;
    /**
     * Set only by the "delete recipients without certificate" choice (or the public setter);
     * setAddresses reads it to strip recipients that have no certificate.
     */
    private boolean mIsNeedRemoveReciver;
    private boolean mIsSmimeEnabled;
    private boolean mIsToCert = true;
    private SmimeController mSmimeController;
    private MessageComposeSmimeFragment mSmimeFragment;
    private EmailChipsContainer mToRow;
    /**
     * Account id to addresses with a known certificate, filled by loadCertificates and onLoaded.
     * Entries are appended without a duplicate check, which contains() lookups tolerate.
     */
    private HashMap<Long, ArrayList<String>> mCertTableMap;

    private static void setExecutorService(ExecutorService executor) {
        sSingleTaskExecutor = executor;
    }

    public HwMessageComposeSmimeExImpl() {
        // Availability is read once here; every later check uses this cached value.
        this.mIsSmimeEnabled = SmimeUtilities.isSmimeEnabled();
        this.mIsNeedRemoveReciver = false;
        this.mCertTableMap = new HashMap<>();
    }

    public void init(Context context, EmailChipsContainer toRow, EmailChipsContainer ccRow, EmailChipsContainer bccRow) {
        this.mContext = context;
        this.mToRow = toRow;
        this.mCcRow = ccRow;
        this.mBccRow = bccRow;
        // The controller and executor exist only when S/MIME is enabled; loadCertificates needs
        // both and is reached only through callbacks that setGalCallback installs under the same
        // condition.
        if (this.mIsSmimeEnabled) {
            this.mSmimeController = SmimeControllerFactory.getInstance();
            setExecutorService(Executors.newSingleThreadExecutor());
        }
    }

    public void setAccount(Account account) {
        this.mAccount = account;
        // The fragment may not exist yet; in that case setSmimeFragmentIfNeccessary hands the
        // account to the fragment when it creates it.
        if (this.mAccount != null && this.mSmimeFragment != null) {
            this.mSmimeFragment.setAccount(account);
        }
    }

    public void setSmimeFragmentIfNeccessary(MessageCompose activity, Account account, boolean isEas) {
        if (this.mIsSmimeEnabled && activity != null && account != null) {
            // Reuses a fragment the fragment manager already holds under this tag and creates one
            // only when none is found.
            Fragment smimeFragment = activity.getFragmentManager().findFragmentByTag("MessageComposeSmimeFragment");
            if (smimeFragment instanceof MessageComposeSmimeFragment) {
                this.mSmimeFragment = (MessageComposeSmimeFragment) activity.getFragmentManager()
                        .findFragmentByTag("MessageComposeSmimeFragment");
            }
            if (this.mSmimeFragment == null) {
                this.mSmimeFragment = MessageComposeSmimeFragment.init(activity.getFragmentManager(), account);
            }
            // The callback is re-pointed at this instance on every call, also for a reused
            // fragment.
            this.mSmimeFragment.setCallback(this);
            this.mIsEasAccount = isEas;
            // If the fragment already reports encryption, every existing chip is re-checked so the
            // table and colors catch up.
            if (this.mSmimeFragment.isEncrypted()) {
                checkAllCert();
            }
            LogUtils.info(TAG, "setSmimeFragmentIfNeccessary mUseExchange: " + this.mIsEasAccount);
        }
    }

    private void checkAllCert() {
        checkCert(this.mToRow);
        checkCert(this.mCcRow);
        checkCert(this.mBccRow);
    }

    private void checkCert(EmailChipsContainer row) {
        if (row == null) {
            LogUtils.warn(TAG, "checkCert->row is null");
            return;
        }
        Editable editable = row.getChipsEditText().getText();
        ChipsTextSpan[] spans = editable.getSpans(0, editable.length(), ChipsTextSpan.class);
        for (int i = 0; i < spans.length; i++) {
            // updateOnEntry calls loadCertificates with update=true, which also redraws the row
            // once its chip for the address is found.
            ChipsContainer.GalCallback galCallback = row.getGalCallBack();
            if (galCallback != null) {
                galCallback.updateOnEntry(spans[i].getSource());
            }
        }
    }

    /**
     * With encryption on, certificates are re-checked before the redraw. With it off, only the
     * redraw runs, and updateChipsContainer then marks every chip as having a certificate.
     */
    public void encUpdateUi() {
        if (!this.mIsSmimeEnabled) {
            return;
        }
        LogUtils.info(TAG, "encUpdateUI");
        // The checks and the redraw run in onPostExecute, on the main thread.
        if (isEncrypted()) {
            new RefreshCertTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            updateEncChips();
        }
    }

    private void updateEncChips() {
        // Type codes 1, 3, 2 are To, Bcc, Cc; each call resets that row's flag and recomputes it
        // and the row color.
        doUpdateEncUi(1);
        doUpdateEncUi(3);
        doUpdateEncUi(2);
        doUpdateChipSpan(this.mToRow);
        doUpdateChipSpan(this.mCcRow);
        doUpdateChipSpan(this.mBccRow);
    }

    private void doUpdateChipSpan(EmailChipsContainer row) {
        if (row == null) {
            LogUtils.warn(TAG, "doUpdateChipSpan fail for row null");
            return;
        }
        MultiAutoCompleteTextView editView = row.getChipsEditText();
        if (editView == null) {
            return;
        }
        Editable oldStr = editView.getText();
        // Empty text, or text without chip spans, is left untouched.
        if (oldStr != null && oldStr.length() > 0) {
            ChipsTextSpan[] list = oldStr.getSpans(0, oldStr.length(), ChipsTextSpan.class);
            if (list == null || list.length <= 0) {
                LogUtils.warn(TAG, "doUpdateChipSpan chips is empty");
                return;
            }
            // Re-set the same text so the chip spans get redrawn
            int index = oldStr.length();
            editView.clearComposingText();
            editView.setText(oldStr.subSequence(0, index));
            // setText moves the cursor; for a focused field it is put back at the end, e.g. text
            // of length 20 gives selection 20.
            if (editView.isFocused()) {
                editView.setSelection(index);
            }
        }
    }

    public boolean showSmimeWarningDialog(MessageCompose activity) {
        // false lets sending go on: S/MIME off, no encryption, or all three rows passed. true
        // means a dialog now owns the send decision.
        if (!this.mIsSmimeEnabled || !isEncrypted() || isChipsHaveCerts()) {
            return false;
        }
        // Exactly one recipient across all rows gets the simple dialog, whose only action is
        // sending unencrypted; more recipients get the three-choice dialog.
        if (this.mToRow.getAllAddresses().size() + this.mCcRow.getAllAddresses().size()
                + this.mBccRow.getAllAddresses().size() == 1) {
            showEncryptFailedTipsDialog(activity);
        } else {
            showSmimeTipsDialog(activity);
        }
        return true;
    }

    private boolean isChipsHaveCerts() {
        return this.mIsToCert && this.mIsCcCert && this.mIsBccCert;
    }

    private void showEncryptFailedTipsDialog(final MessageCompose activity) {
        LogUtils.info(TAG, "showEncryptFailedTipsDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.send_email_fail_by_encrypt).setMessage(R.string.encrypt_send_failed_tips);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                LogUtils.debug(HwMessageComposeSmimeExImpl.TAG, "unencrypt send");
                // Encryption is switched off on the fragment before sending, so the message goes
                // out unencrypted.
                HwMessageComposeSmimeExImpl.this.mSmimeFragment.disableEnc();
                HwMessageComposeSmimeExImpl.this.smimeSendMessage(activity);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private void showSmimeTipsDialog(final MessageCompose activity) {
        LogUtils.info(TAG, "showSmimeTipsDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.send_email_fail_by_encrypt).setMessage(R.string.send_email_exist_invalid_certification);
        View view = LayoutInflater.from(activity).inflate(R.layout.smime_tip_diag, null);
        builder.setView(view);
        // The dialog is shown before the custom buttons get their listeners; each listener keeps
        // this dialog reference to dismiss it.
        final AlertDialog dialog = builder.show();
        view.findViewById(R.id.unencrypt_send).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                LogUtils.debug(HwMessageComposeSmimeExImpl.TAG, "unencrypt send");
                HwMessageComposeSmimeExImpl.this.mSmimeFragment.disableEnc();
                HwMessageComposeSmimeExImpl.this.smimeSendMessage(activity);
            }
        });
        view.findViewById(R.id.encrypt_send).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                LogUtils.debug(HwMessageComposeSmimeExImpl.TAG, "encrypt send");
                // An encrypted send is allowed only when at least one recipient in any row has a
                // known certificate; otherwise a toast is shown and nothing is sent.
                ArrayList<String> certStates = HwMessageComposeSmimeExImpl.this.mCertTableMap
                        .get(Long.valueOf(HwMessageComposeSmimeExImpl.this.mAccount.getId()));
                if (certStates == null) {
                    Toast.makeText(activity, R.string.enc_send_disabled, 0).show();
                    LogUtils.warn(HwMessageComposeSmimeExImpl.TAG, "Can't send by encryption.");
                } else if (HwMessageComposeSmimeExImpl.this.canEncSend(certStates)) {
                    HwMessageComposeSmimeExImpl.this.smimeSendMessage(activity);
                } else {
                    Toast.makeText(activity, R.string.enc_send_disabled, 0).show();
                    LogUtils.warn(HwMessageComposeSmimeExImpl.TAG, "Can't send by encryption.");
                }
            }
        });
        view.findViewById(R.id.del_recipient_send).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                dialog.dismiss();
                LogUtils.info(HwMessageComposeSmimeExImpl.TAG, "del account no cert and then send");
                HwMessageComposeSmimeExImpl.this.clickRecipientSendBtn(activity);
            }
        });
    }

    private void clickRecipientSendBtn(MessageCompose activity) {
        // With no table entry, or no recipient with a certificate, nothing is sent and the rows'
        // S/MIME marks are cleared. Otherwise the removal flag is set so setAddresses keeps only
        // certified recipients.
        ArrayList<String> certStates = this.mCertTableMap.get(Long.valueOf(this.mAccount.getId()));
        if (certStates == null) {
            this.mToRow.clearAddressSmime();
            this.mCcRow.clearAddressSmime();
            this.mBccRow.clearAddressSmime();
            return;
        }
        boolean isCanSend = canEncSend(certStates);
        LogUtils.info(TAG, "showSmimeTipsDialog isCanSend: " + isCanSend);
        if (isCanSend) {
            this.mIsNeedRemoveReciver = true;
            smimeSendMessage(activity);
            return;
        }
        this.mToRow.clearAddressSmime();
        this.mCcRow.clearAddressSmime();
        this.mBccRow.clearAddressSmime();
    }

    /**
     * Stops at the first row holding a certified address. Example: To [a, b] without certificates,
     * Cc [c] with c in the table, gives true and Bcc is not checked.
     */
    private boolean canEncSend(ArrayList<String> certStates) {
        boolean result = canEncSend(this.mToRow, certStates);
        if (!result) {
            result = canEncSend(this.mCcRow, certStates);
        }
        if (!result) {
            return canEncSend(this.mBccRow, certStates);
        }
        return result;
    }

    private boolean canEncSend(EmailChipsContainer row, ArrayList<String> certStates) {
        boolean result = false;
        ArrayList<Address> addrs = row.getAddresses();
        int size = addrs.size();
        for (int i = 0; i < size; i++) {
            // ArrayList.contains uses equals, so the match is exact and case-sensitive: "A@x" and
            // "a@x" differ.
            if (certStates.contains(addrs.get(i).getAddress())) {
                result = true;
                break;
            }
        }
        return result;
    }

    private void smimeSendMessage(final MessageCompose activity) {
        activity.smimeSendMessage();
    }

    /**
     * Result of a CertStatAsync lookup, with state carrying the row type. A found certificate is
     * stored for its account in any case, but the UI is redrawn only when that account is the
     * current one.
     */
    public void onLoaded(boolean b, String address, long accountId, int state) {
        if (!this.mIsSmimeEnabled) {
            return;
        }
        if (b) {
            addAddressToCertTable(accountId, address);
            if (this.mAccount != null && accountId == this.mAccount.getId()) {
                doUpdateUiByAddr(address, state);
            }
        }
    }

    private void doUpdateUiByAddr(String remoteAddress, int type) {
        LogUtils.debug(TAG, "doUpdateUiByAddr doUpdateUiByAddr type: " + type);
        EmailChipsContainer row = null;
        // Only 1 (To), 2 (Cc) and 3 (Bcc) select a row; any other value leaves row null.
        switch (type) {
            case 1:
                row = this.mToRow;
                break;
            case 2:
                row = this.mCcRow;
                break;
            case 3:
                row = this.mBccRow;
                break;
        }
        if (row == null) {
            LogUtils.error(TAG, "doUpdateUiByAddr shouldn't reach hear");
            return;
        }
        Editable oldStr = row.getChipsEditText().getText();
        int i = 0;
        ChipsTextSpan[] spans = oldStr.getSpans(0, oldStr.length(), ChipsTextSpan.class);
        // The row is recolored only if its chip for this address is already present. Otherwise the
        // address stays in the table, and a later update of the row picks it up.
        while (i < spans.length) {
            String source = spans[i].getSource();
            if (TextUtils.isEmpty(source) || !source.equals(remoteAddress)) {
                i++;
            } else {
                doUpdateEncUi(type);
                return;
            }
        }
        LogUtils.error(TAG, "doUpdateUiByAddr chip textspan not ready: " + spans.length);
    }

    private void doUpdateEncUi(int type) {
        LogUtils.debug(TAG, "doUpdateEncryptUi");
        // Both are needed because updateChipsContainer reads the account id and the fragment's
        // encryption state.
        if (this.mAccount == null) {
            LogUtils.error(TAG, "doUpdateEncUi mAccount null, do nothing.");
            return;
        }
        if (this.mSmimeFragment == null) {
            LogUtils.error(TAG, "SmimeFragment is null, do nothing.");
            return;
        }
        EmailChipsContainer row = null;
        switch (type) {
            case 1:
                row = this.mToRow;
                this.mIsToCert = true;
                break;
            case 2:
                row = this.mCcRow;
                this.mIsCcCert = true;
                break;
            case 3:
                row = this.mBccRow;
                this.mIsBccCert = true;
                break;
        }
        // An empty row returns with its flag still true, so it never blocks sending.
        if (row == null || row.getAllAddresses().size() == 0) {
            LogUtils.error(TAG, "doUpdateEncUi shouldn't reach hear");
            return;
        }
        updateChipsContainer(type, row);
    }

    // Marks each chip of the row by whether a certificate is known for its address
    private void updateChipsContainer(int type, EmailChipsContainer row) {
        // An empty list is stored for the account, so from here on the dialogs see a non-null list
        // and decide through canEncSend.
        ArrayList<String> certStates = this.mCertTableMap.get(Long.valueOf(this.mAccount.getId()));
        if (certStates == null) {
            certStates = new ArrayList<>();
            this.mCertTableMap.put(Long.valueOf(this.mAccount.getId()), certStates);
        }
        Editable oldStr = row.getChipsEditText().getText();
        ChipsTextSpan[] spans = oldStr.getSpans(0, oldStr.length(), ChipsTextSpan.class);
        boolean isAllSpanEnc = true;
        boolean isExistSpan = false;
        int length = spans.length;
        int i = 0;
        while (i < length) {
            isExistSpan = true;
            ChipsTextSpan span = spans[i];
            boolean isChipRed = false;
            int j = 0;
            int len = certStates.size();
            while (j < len) {
                String remotePath = certStates.get(j);
                // Table entries are matched to the chip's source by exact equals; empty entries
                // never match.
                if (TextUtils.isEmpty(remotePath) || !remotePath.equals(span.getSource())) {
                    j++;
                } else {
                    isChipRed = true;
                    break;
                }
            }
            LogUtils.info(TAG, "ChipsTextSpan setHasCert isChipRed: " + isChipRed);
            // A chip counts as certified when its address is in the table or when encryption is
            // off, so no chip is marked while not encrypting.
            span.setHasCert(isChipRed ? true : !this.mSmimeFragment.isEncrypted());
            // The row flag is cleared for an uncertified chip even when encryption is off;
            // showSmimeWarningDialog reads the flags only while encrypting.
            if (!isChipRed) {
                switch (type) {
                    case 1:
                        this.mIsToCert = false;
                        break;
                    case 2:
                        this.mIsCcCert = false;
                        break;
                    case 3:
                        this.mIsBccCert = false;
                        break;
                }
                isAllSpanEnc = false;
            }
            i++;
        }
        boolean hasCert = true;
        // The row gets the warning color only if it has chips, encryption is on and some chip
        // lacks a certificate. Example: Cc chips a (certified) and b (not), encrypting, gives
        // setChipColor(false).
        if (isExistSpan && this.mSmimeFragment.isEncrypted() && !isAllSpanEnc) {
            hasCert = false;
        }
        row.setChipColor(hasCert);
    }

    public void setGalCallback() {
        if (this.mIsSmimeEnabled) {
            // The type given to each callback becomes the type that loadCertificates and
            // doUpdateEncUi use for that row.
            this.mToRow.setGalCallBack(new MessageGalCallback(1));
            this.mCcRow.setGalCallBack(new MessageGalCallback(2));
            this.mBccRow.setGalCallBack(new MessageGalCallback(3));
        }
    }

    public void setSecurityState(EmailContent.Message message) {
        if (!this.mIsSmimeEnabled) {
            return;
        }
        if (!(message == null || this.mSmimeFragment == null)) {
            this.mSmimeFragment.setMessage(message);
        }
    }

    public void setMessageContent(Context context, EmailContent.Message message) {
        if (!this.mIsSmimeEnabled) {
            return;
        }
        // mHtml is filled only when empty. An encrypted message whose mSecurity has bit 32 clear
        // gets the encrypted placeholder text; any other message gets an empty string.
        if (message == null || !TextUtils.isEmpty(message.mHtml)) {
            return;
        }
        if (context != null && message.isEncrypted() && (message.mSecurity & 32) == 0) {
            message.mHtml = context.getResources().getString(R.string.email_encrypted);
        } else {
            message.mHtml = "";
        }
    }

    public void setAddresses(EmailContent.Message message) {
        // The three recipient fields are cleared first. If the account has no table entry they
        // stay null; otherwise each keeps only its certified addresses.
        if (this.mIsSmimeEnabled && this.mIsNeedRemoveReciver && this.mCertTableMap != null && message != null) {
            message.mToAddress = null;
            message.mCcAddress = null;
            message.mBccAddress = null;
            ArrayList<String> certStates = this.mCertTableMap.get(Long.valueOf(this.mAccount.getId()));
            if (certStates != null) {
                message.mToAddress = getAddresses(certStates, this.mToRow);
                message.mCcAddress = getAddresses(certStates, this.mCcRow);
                message.mBccAddress = getAddresses(certStates, this.mBccRow);
            }
        }
    }

    /**
     * Keeps the row's order and drops addresses without a certificate: row [a, b, c] with table
     * [c, a] gives [a, c].
     */
    private ArrayList<Address> getAddresses(ArrayList<String> certStates, EmailChipsContainer row) {
        ArrayList<Address> result = new ArrayList<>();
        ArrayList<Address> addrs = row.getAddresses();
        int size = addrs.size();
        for (int i = 0; i < size; i++) {
            if (certStates.contains(addrs.get(i).getAddress())) {
                result.add(addrs.get(i));
            }
        }
        return result;
    }

    public void setMessageSecurity(EmailContent.Message message) {
        if (!this.mIsSmimeEnabled) {
            return;
        }
        if (message != null) {
            message.mThreadTopic = message.mSubject;
            // Security bits are rebuilt from zero from the fragment's current signed and encrypted
            // choices, so flags copied from an earlier draft do not survive.
            message.mSecurity = 0;
            if (this.mSmimeFragment != null) {
                if (this.mSmimeFragment.isSigned()) {
                    message.setSecuritySigned();
                }
                if (this.mSmimeFragment.isEncrypted()) {
                    message.setSecurityEncrypted();
                }
            }
        }
    }

    public void setIsNeedRemoveReciver(boolean isNeed) {
        if (this.mIsSmimeEnabled) {
            this.mIsNeedRemoveReciver = isNeed;
        }
    }

    /**
     * true for any secured message while S/MIME is enabled, whatever else the message holds.
     */
    public boolean isDirty(EmailContent.Message message) {
        if (this.mIsSmimeEnabled && message != null && message.isSecured()) {
            return true;
        }
        return false;
    }

    /**
     * Secured means signed or encrypted on the fragment; with no fragment, false.
     */
    private boolean isSecured() {
        if (this.mSmimeFragment == null) {
            return false;
        }
        if (this.mSmimeFragment.isSigned()) {
            return true;
        }
        return this.mSmimeFragment.isEncrypted();
    }

    public void rmInlineAttachment(EmailContent.Message curMessage, ArrayList<EmailContent.Attachment> orgInlineAttachements,
            ArrayList<EmailContent.Attachment> attachments) {
        // The original inline attachments are removed from the list only when the message or the
        // current compose choices are secured; removal matches by equals.
        if (orgInlineAttachements != null && attachments != null && this.mIsSmimeEnabled
                && ((isDirty(curMessage) || isSecured()) && orgInlineAttachements.size() > 0)) {
            int size = orgInlineAttachements.size();
            for (int i = 0; i < size; i++) {
                attachments.remove(orgInlineAttachements.get(i));
            }
        }
    }

    private boolean isEncrypted() {
        if (this.mSmimeFragment == null) {
            return false;
        }
        return this.mSmimeFragment.isEncrypted();
    }

    private void addAddressToCertTable(long acctId, String address) {
        ArrayList<String> list = this.mCertTableMap.get(Long.valueOf(acctId));
        if (list == null) {
            list = new ArrayList<>();
            this.mCertTableMap.put(Long.valueOf(acctId), list);
        }
        list.add(address);
    }

    /**
     * update is false for a newly committed entry and true when an existing chip is re-checked.
     */
    private void loadCertificates(String address, int type, boolean update) {
        if (this.mAccount == null || this.mContext == null) {
            LogUtils.warn(TAG, "account or context is null, do not update");
            return;
        }
        boolean isEncrypted = isEncrypted();
        LogUtils.info(TAG, "loadCertificates type: %d, isEncrypted: %b, isUpdate %b",
                Integer.valueOf(type), Boolean.valueOf(isEncrypted), Boolean.valueOf(update));
        boolean isCertExist = false;
        if (!isEncrypted) {
            LogUtils.debug(TAG, "encryption is disabled");
            return;
        } else if (TextUtils.isEmpty(address)) {
            LogUtils.warn(TAG, "address is empty, could not load certificate");
            return;
        }
        long accountId = this.mAccount.getId();
        // The own address on the main thread is answered from the fragment's signature certificate state
        if (address.equalsIgnoreCase(this.mAccount.getEmailAddress())
                && Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // With no fragment the own address is treated as having a certificate.
            if (this.mSmimeFragment == null || this.mSmimeFragment.isSignatureCertExist()) {
                isCertExist = true;
            }
        } else {
            // Other addresses, and the own address off the main thread, are checked through the
            // controller.
            isCertExist = this.mSmimeController.checkIfHasCertificates(this.mContext, address, accountId, this.mAccount);
        }
        if (isCertExist) {
            addAddressToCertTable(accountId, address);
        }
        // Only EAS accounts start the background lookup, and only for new entries with no
        // certificate found here; its result comes back through onLoaded with the type as state.
        if (this.mIsEasAccount && !update && !isCertExist) {
            CertStatAsync task = new CertStatAsync(this.mContext, address, type);
            task.setCallback(this);
            task.executeOnExecutor(sSingleTaskExecutor, new Long[]{Long.valueOf(accountId)});
        }
        // Re-checks recolor the row as soon as the chip for this address is found.
        if (update) {
            doUpdateUiByAddr(address, type);
        }
    }

    // Type is 1 for To, 2 for Cc and 3 for Bcc
    private class MessageGalCallback implements ChipsContainer.GalCallback {
        /**
         * Stays -1 only until the constructor sets it; code paths that switch on the type ignore
         * values other than 1 to 3.
         */
        private int mType = -1;

        MessageGalCallback(int type) {
            this.mType = type;
        }

        public void commitOneEntry(String address) {
            // A newly committed entry checks certificates without an immediate redraw; an EAS
            // lookup may start.
            HwMessageComposeSmimeExImpl.this.loadCertificates(address, this.mType, false);
        }

        public void updateOnEntry(String address) {
            // A re-check of an existing chip also redraws its row.
            HwMessageComposeSmimeExImpl.this.loadCertificates(address, this.mType, true);
        }

        public void updateEncUi() {
            HwMessageComposeSmimeExImpl.this.doUpdateEncUi(this.mType);
        }
    }

    /**
     * onPostExecute runs checkAllCert and then redraws every row, both on the main thread, as they
     * change the certificate table and the chips that the main thread uses.
     */
    private static class RefreshCertTask extends AsyncTask<Void, Void, Boolean> {
        private HwMessageComposeSmimeExImpl mComposeSmimeEx;

        private RefreshCertTask(HwMessageComposeSmimeExImpl composeSmimeEx) {
            this.mComposeSmimeEx = composeSmimeEx;
        }

        protected Boolean doInBackground(Void... args) {
            return Boolean.valueOf(true);
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            this.mComposeSmimeEx.checkAllCert();
            this.mComposeSmimeEx.updateEncChips();
        }
    }
}
