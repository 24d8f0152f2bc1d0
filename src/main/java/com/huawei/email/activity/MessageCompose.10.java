package com.huawei.email.activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.activity.UiUtilities;
import com.android.email.activity.setup.HwCustEmailInviteResponse;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.android.mail.ui.BaseHwToolbarActivity;
import com.android.mail.ui.PanelPaddingController;
import com.android.mail.utils.NotificationActionUtils;
import com.android.mail.utils.NotificationUtils;
import com.android.mail.utils.Utils;
import com.huawei.aitranslation.AntiAttackHelper;
import com.huawei.aitranslation.LocaleHelper;
import com.huawei.aitranslation.TranslationPrefs;
import com.huawei.email.R;
import com.huawei.email.richeditor.ColorPalette;
import com.huawei.email.richeditor.EditorMainMenu;
import com.huawei.email.richeditor.EditorTextFormatMenu;
import com.huawei.email.utils.DocumentsUIUtil;
import com.huawei.email.utils.ImageUtil;
import com.huawei.email.utils.RichSignatureHelper;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.SafeIntent;
import com.huawei.emailmdm.MdmPolicyManager;
import com.huawei.mail.chips.ChipsEditText;
import com.huawei.mail.chips.EmailChipsContainer;
import com.huawei.mail.compose.ClipboardAttachmentPasteCallback;
import com.huawei.mail.compose.EditableWebView;
import com.huawei.mail.ui.HwSubjectEditText;
import com.huawei.mail.ui.MessageWebViewListener;
import com.huawei.mail.ui.TranslateContentView;
import com.huawei.mail.utils.ClipboardAttachmentUtils;
import com.huawei.pluginresources.LanguageInstallHelper;
import java.util.ArrayList;
import java.util.List;

public class MessageCompose extends BaseHwToolbarActivity implements View.OnClickListener, View.OnFocusChangeListener,
        DeleteMessageConfirmationDialog.Callback, EmailChipsContainer.Callback,
        AttachmentTypeSelectDialog.AddAttachmentCallback, TranslateContentView.Callback,
        LoaderManager.LoaderCallbacks<List<EmailContent.Attachment>>, EditableWebView.HandleDragDataCallback,
        EditorMainMenu.Callback, EditorTextFormatMenu.Callback, ColorPalette.Callback,
        ImageUtil.LoadRotatedImageTaskCallback, ClipboardAttachmentPasteCallback,
        ClipboardAttachmentUtils.ClipboardAttCallBack, MessageWebViewListener.CopyImageOfAttachmentCallback {
    private static final boolean SUPPORT_EMAIL_PRIORITY;
    private Account mAccount;
    private String mAction;
    private EmailChipsContainer mBccRow;
    private ChipsEditText mBccView;
    private int mCcChipsId;
    private EmailChipsContainer mCcRow;
    private ChipsEditText mCcView;
    private HwCustEmailInviteResponse mCust;
    private TextView mEmailPriority;
    private boolean mIsEas;
    private Context mMessageComposeContext;
    private EditableWebView mMessageHtmlContentView;
    private PanelPaddingController mPanelPaddingController;
    private int mPos;
    private ImageView mPriorityIcon;
    private Spinner mPrioritySpinner;
    private EditableWebView mQuotedText;
    private String mSelectedItem;
    private Spinner mSenderSpinner;
    private ArrayList<Account> mSenders;
    private HwSubjectEditText mSubjectView;
    private EmailChipsContainer mToRow;
    private ChipsEditText mToView;
    private ImageView mTranslateButton;
    private TranslateContentView mTranslateView;
    private ArrayList<EmailContent.Attachment> mInlineAttachments = new ArrayList<>();
    private MeetingForwardInfo mMeetingForward = null;
    private boolean mIsSavetoDrafts = true;
    private long mSourceMessageId = -1L;
    private InitialMessage mInitialMessage = new InitialMessage();

    /**
     * Restores the saved to/cc/bcc addresses and the focused view from the saved state.
     */
    private void restoreAddressesAndFocus(Bundle bundle) {
        ArrayList<?> toAddresses = bundle.getParcelableArrayList("state_key_to_addresses");
        if (toAddresses != null && !toAddresses.isEmpty()) {
            mToRow.addAddressesAndCommitChips(toAddresses.toArray(new Address[toAddresses.size()]), false);
            mToRow.shrink();
        }
        ArrayList<?> ccAddresses = bundle.getParcelableArrayList("state_key_cc_addresses");
        if (ccAddresses != null && !ccAddresses.isEmpty()) {
            mCcRow.addAddressesAndCommitChips(ccAddresses.toArray(new Address[ccAddresses.size()]), false);
            mCcRow.shrink();
        }
        ArrayList<?> bccAddresses = bundle.getParcelableArrayList("state_key_bcc_addresses");
        if (bccAddresses != null && !bccAddresses.isEmpty()) {
            mBccRow.addAddressesAndCommitChips(bccAddresses.toArray(new Address[bccAddresses.size()]), false);
            mBccRow.shrink();
        }
        int focusViewType = bundle.getInt("state_key_focus_view_type", -1);
        View focusView = null;
        switch (focusViewType) {
            case -5:
                focusView = mQuotedText;
                break;
            case 5:
                focusView = mMessageHtmlContentView;
                break;
            case 0:
                focusView = mToView;
                break;
            case 1:
                focusView = mCcView;
                break;
            case 2:
                focusView = mBccView;
                break;
            case 3:
                focusView = mSubjectView;
                break;
            default:
                break;
        }
        if (focusView != null) {
            focusView.requestFocus();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
        if (null != mPanelPaddingController) {
            mPanelPaddingController.onConfigurationChanged(newConfig);
        }
        updateRichEditorMenuLayout(Utils.isInMultiWindowMode());
        setTranslateButtonVisibility();
        dismissPalettePopupWindow();
    }

    @Override
    public void finish() {
        try {
            final boolean isEnterFromGlobalSearch = Utils.getIsEnterFromGlobalSearch();
            final boolean isEnterFromHiViVoiceSearch = Utils.getIsEnterFromHiVoiceSearch();
            if (isEnterFromGlobalSearch || isEnterFromHiViVoiceSearch) {
                Utils.setIsEnterFromGlobalSearch(false);
                Utils.setIsEnterFromHiVoiceSearch(false);
                moveTaskToBack(true);
                super.finish();
                return;
            }
            mIsSavetoDrafts = false;
            if (Utils.getIsEnterFromFa()) {
                Utils.setIsEnterFromFa(false);
                finishAffinity();
            } else {
                super.finish();
            }
        } catch (BadParcelableException | SecurityException e) {
            LogUtils.error("MessageCompose", "finish->BadParcelableException: ", e);
        } catch (Exception e) {
            LogUtils.error("MessageCompose", "finish->Unkown Exception: ", e);
        }
    }

    private EmailContent.Attachment loadDocumentsUiAttachmentInfo(final Uri mInitialUri) {
        EmailContent.Attachment loadAttInfo = null;
        try {
            Uri documentsUri = DocumentsUIUtil.convertUri(MessageCompose.this, mInitialUri);
            if (null != documentsUri && !documentsUri.equals(mInitialUri)) {
                LogUtils.warn("MessageCompose", "loadDocumentsUiAttachmentInfo->conver uri to DocumentsUi Uri, and try again.");
                loadAttInfo = loadAttachmentInfo(documentsUri);
            }
        } catch (Exception e) {
            LogUtils.warn("MessageCompose", "loadDocumentsUiAttachmentInfo->failed.", e);
        }

        return loadAttInfo;
    }

    public void openRestoreAccountById(final long mAccountId) {
        restoreAccountById(mAccountId);
    }

    private void setMeetingForwardInfo(Intent intent) {
        String meetingUid = SafeIntent.getStringExtra(intent, "sync_data2");
        String title = SafeIntent.getStringExtra(intent, Intent.EXTRA_TITLE);
        if (!TextUtils.isEmpty(meetingUid) && !TextUtils.isEmpty(title)) {
            mMeetingForward = new MeetingForwardInfo(meetingUid, title, "true");
        } else {
            LogUtils.debug("MessageCompose", "setMeetingForwardInfo-> not able to initialize the MeetingForwardInfo"
                    + " object. sync_data = " + meetingUid + " title = " + title);
            return;
        }
        String intentSubject = getExtraTextFromIntent(intent);
        String signature = getAccountSignatureWithWebView(this, mAccount);
        setInitialComposeTextWithWebView(intentSubject, signature);
        RichSignatureHelper.updateInlineAttFromSignature(this, mAccount, mInlineAttachments, signature);
        String fromAccount = SafeIntent.getStringExtra(intent, "FROM");
        if (!TextUtils.isEmpty(fromAccount)) {
            setSenderAccount(fromAccount);
        }
    }

    private void setMeetingForwardInfo(EmailContent.Message message) {
        if (mMeetingForward != null) {
            message.mMeetingInfo = mMeetingForward.pack();
        }
    }

    private static final class MeetingForwardInfo {
        private String mSyncData;
        private String mTitle;
        private String mIsCalendarFwd;

        private MeetingForwardInfo(String syncData, String title, String isCalendarFwd) {
            mSyncData = syncData;
            mTitle = title;
            mIsCalendarFwd = isCalendarFwd;
        }

        public String pack() {
            PackedString.Builder builder = new PackedString.Builder();
            builder.put("UID", String.valueOf(mSyncData));
            builder.put("TITLE", mTitle);
            builder.put("FORWARD", mIsCalendarFwd);

            return builder.toString();
        }
    }

    /**
     * Looks up the Exchange account of the given sender address in the background
     * and then sets it as the compose account.
     */
    private void setSenderAccount(final String fromAccount) {

        AsyncTask<Void, Void, Account> task = new AsyncTask<Void, Void, Account>() {
            Account account = null;

            @Override
            protected Account doInBackground(Void... params) {
                if (!TextUtils.isEmpty(fromAccount)) {
                    android.accounts.Account systemAccount = new android.accounts.Account(
                            fromAccount, "com.android.email.exchange");
                    account = Account.getExchangeAccount(mMessageComposeContext, systemAccount);
                }
                return account;
            }

            @Override
            protected void onPostExecute(Account result) {
                setAccount(result);
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

    }
    private boolean isEnterFromOtherApps() {
        return Intent.ACTION_VIEW.equals(mAction) || Intent.ACTION_SENDTO
                .equals(mAction) || Intent.ACTION_SEND.equals(mAction) ||
                Intent.ACTION_SEND_MULTIPLE.equals(mAction) || (mCust.isCustEnable()
                && mCust.isEqualMeetingAction(mAction)) || NfcAdapter.ACTION_NDEF_DISCOVERED
                .equals(mAction);
    }

    /**
     * This method removes the origin unsafe html code.
     */
    public String removeOriginInvalidateCode(String content) {
        if (TextUtils.isEmpty(content)) {
            return content;
        } else {
            //Remove js code
            String retContent = content.replaceAll("(?i)<script[\\s\\S]*?</script>", "");
            //Remove iframe code
            retContent = retContent.replaceAll("(?i)<iframe[\\s\\S]*?</iframe>", "");
            return retContent;
        }
    }

    private void inflateSenderView() {
        //inflate Sender SpinnerView
        mSenderSpinner = UiUtilities.getView(this, R.id.sender_address_spinner);
        CharSequence[] senderArray = getAllAccountsAddresses(mSenders);
        ArrayAdapter<CharSequence> aa = new SpinnerArrayAdapter<>(this, android.R.layout.simple_spinner_item, senderArray);
        int layout = Utils.isBigFontScale() ?
                R.layout.spinner_dropdown_item_large_font :
                android.R.layout.simple_spinner_dropdown_item;
        aa.setDropDownViewResource(layout);
        mSenderSpinner.setAdapter(aa);
        mSenderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                onAccountSpinnerItemClicked(arg2);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)  {
                //do nothing
            }
        });
    }

    private CharSequence[] getAllAccountsAddresses(ArrayList<Account> senders) {
        if (senders == null) {
            return new String[]{};
        }
        String[] accountAddresses = new String[senders.size()];
        int index = 0;
        for (Account account:senders) {
            accountAddresses[index]=account.mEmailAddress;
            index++;
        }
        return accountAddresses;
    }

    private void inflatePriorityView() {
        if (!SUPPORT_EMAIL_PRIORITY) {
            return;
        }
        mPrioritySpinner = UiUtilities.getView(this, R.id.email_priority_spinner);
        ArrayAdapter<CharSequence> aa = SpinnerArrayAdapter.createFromResource(this,
                R.array.priority_spinner_item, android.R.layout.simple_spinner_item);
        int layout = Utils.isBigFontScale() ? R.layout.spinner_dropdown_item_large_font :
                android.R.layout.simple_spinner_dropdown_item;
        aa.setDropDownViewResource(layout);
        mPrioritySpinner.setAdapter(aa);
        mPrioritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int mPos, long arg3) {
                MessageCompose.this.mPos = mPos;
                mPriorityIcon = (ImageView) findViewById(R.id.email_priority_icon);
                boolean isFirstItem = TextUtils.isEmpty(mSelectedItem);
                String previousItemValue = mSelectedItem;
                switch (MessageCompose.this.mPos) {
                    case 1:
                        mPriorityIcon.setImageResource(R.drawable.ic_email_priority_high);
                        mPriorityIcon.setVisibility(View.VISIBLE);
                        mSelectedItem = "High";
                        break;
                    case 2:
                        mPriorityIcon.setImageResource(R.drawable.ic_email_priority_low);
                        mPriorityIcon.setVisibility(View.VISIBLE);
                        mSelectedItem = "Low";
                        break;
                    default:
                        mPriorityIcon.setVisibility(View.INVISIBLE);
                        mSelectedItem = "Normal";
                        break;
                }
                if (!isFirstItem && !(mSelectedItem.equalsIgnoreCase(previousItemValue))) {
                    setMessageChangedAfterPriorityChange(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                //do nothing
            }
        });
    }

    private void setImportanceContainer() {
        LinearLayout priorityContainer = null;
        View importanceContainer = null;
        try {
            priorityContainer = UiUtilities.getView(this, R.id.importance_container);
            importanceContainer = UiUtilities.getView(this, R.id.priority_divider_line);
        } catch (IllegalArgumentException exception) {
            LogUtils.error("MessageCompose", "Exception in getting importance resource");
            return;
        }

        if (!SUPPORT_EMAIL_PRIORITY) {
            priorityContainer.setVisibility(View.GONE);
            importanceContainer.setVisibility(View.GONE);
        }
    }

    private void setPriorityForDraftMessage(EmailContent.Message message) {
        if (!SUPPORT_EMAIL_PRIORITY) {
            return;
        }
        int importance = message.mEmailPriority;
        if (importance == 1) {
            mPrioritySpinner.setSelection(1);
        } else if (importance == 5) {
            mPrioritySpinner.setSelection(2);
        } else {
            mPrioritySpinner.setSelection(0);
        }
    }

    private void updateMessagePriority(EmailContent.Message message) {
        if (!SUPPORT_EMAIL_PRIORITY) {
            return;
        }
        if ("Normal".equalsIgnoreCase(mSelectedItem)) {
            message.mEmailPriority = 3;
        } else if ("High".equalsIgnoreCase(mSelectedItem)) {
            message.mEmailPriority = 1;
        } else if ("Low".equalsIgnoreCase(mSelectedItem)) {
            message.mEmailPriority = 5;
        } else {
            LogUtils.debug("MessageCompose", "updateMessagePriority -> do nothing");
        }
    }

    /**
     * Marks the conversation of a notification as read and cancels its notification.
     */
    private void clearConversationNotification(Context context, Intent intent) {
        if (intent.getBooleanExtra("notification", false)) {
            com.android.mail.providers.Account account =
                    (com.android.mail.providers.Account) intent.getParcelableExtra("account");
            Folder folder = (Folder) intent.getParcelableExtra("extra-notification-folder");
            Conversation conversation = (Conversation) intent.getParcelableExtra("conversationUri");
            if (conversation != null) {
                NotificationUtils.markConversationAsReadAndSeen(context, conversation.uri);
                NotificationUtils.cancelNotification(context, (int) conversation.id);
                NotificationActionUtils.resendNotifications(context,
                        account == null ? null : account.uri,
                        folder != null ? folder.folderUri.fullUri : null, true);
            }
        }
    }

    @Override
    public void updateNewMessageFocus() {
        setNewMessageFocus();
    }

    public boolean isAllAddressEmpty() {
        String mToAddress = mToView.getText().toString().trim();
        String mCcAddress = mCcView.getText().toString().trim();
        String mBccAddress = mBccView.getText().toString().trim();
        if (TextUtils.isEmpty(mToAddress) && TextUtils.isEmpty(mCcAddress) &&
                TextUtils.isEmpty(mBccAddress)) {
            LogUtils.warn("MessageCompose", "isAllAddressEmpty-->all addresses(to,cc,bcc) is empty");
            return true;
        }
        return false;
    }

    private boolean isDraftMessageAllAddressEmpty() {
        if (TextUtils.isEmpty(mInitialMessage.getTo())
                && TextUtils.isEmpty(mInitialMessage.getCc())
                && TextUtils.isEmpty(mInitialMessage.getBcc())) {
            LogUtils.warn("MessageCompose", "isDraftMessageAllAddressEmpty-->all addresses(to,cc,bcc) is empty");
            return true;
        }
        return false;
    }

    /**
     * Is displaying the Html file allowed by MDM policy
     * @return true if it is allowed, else false.
     */
    private boolean isAllowHtmlDisplay() {
        if (!MdmPolicyManager.emailMdmEnabled()) {
            return true;
        }
        if (mAccount == null) {
            return true;
        }
        return MdmPolicyManager.getInstance()
                .isAllowHtmlDisplay(mMessageComposeContext, mAccount.getEmailAddress(), mIsEas);
    }

    private boolean isAllowForward() {
        if (!isForward()) {
            return true;
        }
        if (mAccount == null) {
            return true;
        }
        if (!MdmPolicyManager.emailMdmEnabled()) {
            return true;
        }
        return MdmPolicyManager.getInstance()
                .isAllowForward(mMessageComposeContext, mAccount.getEmailAddress(), mIsEas);
    }

    @Override
    public boolean isCcBccFromLayoutVisible() {
        return mCcRow.getVisibility() == View.VISIBLE;
    }

    @Override
    public int getCcChipsEditTextId() {
        return mCcChipsId;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        updateRichEditorMenuLayout(isInMultiWindowMode);
        if (mQuotedText != null && isInMultiWindowMode) {
            mQuotedText.evaluateJavascript("javascript:window.getSelection().empty()", null);
        }
    }

    // Implementation of TranslateContentView.Callback.
    @Override
    public void processTranslate() {
        if (AntiAttackHelper.isRestrictTranslation()) {
            mTranslateView.dismiss();
            String toastString = getResources().getString(R.string.translate_disable_toast);
            HwUtils.showToast(HwUtils.getAppContext(), toastString, true);
            return;
        }

        // When showing the translation pane, keyboard shall be hidden.
        hideSoftInputFrame();
        mTranslateButton.setEnabled(false);
        mTranslateView.showTranslateView(0);
        mMessageHtmlContentView.getHtmlByJs();

        mTranslateView.translateComposeAllText(null, mMessageHtmlContentView);
    }

    @Override
    public int getTargetLanguagePos(ArrayList<LocaleHelper.LocaleInfo> localeList) {
        TranslationPrefs prefs = TranslationPrefs.get(this.getApplicationContext());
        String srcLanguageWhenReply = prefs.getSrcLanguageWhenReply(this.mSourceMessageId);
        int targetPos = LocaleHelper.getTargetLanguagePos(localeList, srcLanguageWhenReply);

        if (targetPos == -1) {
            String targetLanguage = prefs.getTargetLanguageForEditMail();
            targetPos = LocaleHelper.getTargetLanguagePos(localeList, targetLanguage);
        }

        LogUtils.debug("MessageCompose", "getTargetLanguagePos targetPos: " + targetPos);
        // Get the first default language as target language.
        return ((targetPos == -1) ? 0 : targetPos);
    }

    // Implementation of TranslateContentView.Callback.
    @Override
    public void onTranslateFinished() {
        mTranslateButton.setEnabled(true);
    }

    @Override
    public void insertTranslatedContent(String data) {
        data = data.replace("\n", "<br>");
        // prepend "<br>" to the translated text
        data = "<br>" + data;
        LogUtils.debug("MessageCompose", "insertTranslatedContent->data: " + data);
        setMessageChanged(!TextUtils.isEmpty(data));
        // escape the text so it stays inside the JavaScript string literal
        String jsData = data.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r");
        mMessageHtmlContentView.loadUrl("javascript:insertContent(\"" + jsData + "\" , 'INSERT_AT_END');");
        hideSoftInputFrame();
    }

    private void showHtmlContentView(String htmlText) {
        String mHtmlText = htmlText;
        // Filter mHtmlText as configured.
        if (!isAllowHtmlDisplay()) {
            mHtmlText = Utils.filterHtmlStyle(htmlText);
        }

        if (mHtmlText == null) {
            return;
        }

        htmlText = removeOriginInvalidateCode(mHtmlText);
        mMessageHtmlContentView.loadSecureHtmlData(null, htmlText, "text/html", "utf-8", null);

        // Avoid html elements(height, width) larger than webview screen.
        if (HwUtils.isRunningLOrLater()) {
            int scale = (int) Math.floor(mMessageComposeContext.getResources().getDisplayMetrics().density * 100);
            mMessageHtmlContentView.setInitialScale(scale);
        }
    }

}
