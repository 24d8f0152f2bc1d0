package com.huawei.email.activity;
import android.Manifest;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.mail.internet.EmailHtmlUtil;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.TextUtilities;
import com.android.mail.ui.BaseHwToolbarActivity;
import com.android.mail.utils.AttachmentUtils;
import com.android.mail.utils.PermissionUtils;
import com.android.mail.utils.Utils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.huawei.email.R;
import com.huawei.email.richeditor.ColorPalette;
import com.huawei.email.richeditor.EditorMainMenu;
import com.huawei.email.richeditor.EditorTextFormatMenu;
import com.huawei.email.utils.ComposeUtil;
import com.huawei.email.utils.ImageUtil;
import com.huawei.email.utils.RichSignatureHelper;
import com.huawei.email.utils.SetupUtil;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.AccessibilityUtils;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.QuotedTextOperations;
import com.huawei.emailcommon.utility.SafeIntent;
import com.huawei.emailcommon.utility.SecureUriUtils;
import com.huawei.mail.chips.ChipsEditText;
import com.huawei.mail.chips.EmailChipsContainer;
import com.huawei.mail.compose.ClipboardAttachmentPasteCallback;
import com.huawei.mail.compose.EditableWebView;
import com.huawei.mail.ui.HwSubjectEditText;
import com.huawei.mail.ui.MessageWebViewListener;
import com.huawei.mail.ui.TranslateContentView;
import com.huawei.mail.utils.ClipboardAttachmentUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import src.com.huawei.email.utils.HwNotpadUtils;

/**
 * Screen for editing/composing email messages.
 */
public class MessageCompose extends BaseHwToolbarActivity implements View.OnClickListener, View.OnFocusChangeListener,
        DeleteMessageConfirmationDialog.Callback, EmailChipsContainer.Callback,
        AttachmentTypeSelectDialog.AddAttachmentCallback,
        TranslateContentView.Callback, LoaderManager.LoaderCallbacks<List<EmailContent.Attachment>>,
        EditableWebView.HandleDragDataCallback, EditorMainMenu.Callback, EditorTextFormatMenu.Callback,
        ColorPalette.Callback, ImageUtil.LoadRotatedImageTaskCallback,
        ClipboardAttachmentPasteCallback, ClipboardAttachmentUtils.ClipboardAttCallBack,
        MessageWebViewListener.CopyImageOfAttachmentCallback {
    private Account mAccount;
    private String mAction;
    private AttachmentAdpter mAttachmentAdpter;
    private ChipsEditText mBccView;
    private EmailChipsContainer mCcRow;
    private ChipsEditText mCcView;
    private TextView mComposeTitle;
    private HwCustMessageCompose mCustMessageCompose;
    private boolean mDraftNeedsSaving;
    private CheckBox mIncludeQuotedTextCheckBox;
    private Context mMessageComposeContext;
    private EditableWebView mMessageHtmlContentView;
    private EditableWebView mQuotedText;
    private View mQuotedTextArea;
    private EditText mQuotedTextEdit;
    private EmailContent.Message mSource;
    private HwSubjectEditText mSubjectView;
    private ChipsEditText mToView;
    private ArrayList<EmailContent.Attachment> mAttachments = new ArrayList<>();
    private ArrayList<EmailContent.Attachment> mInlineAttachments = new ArrayList<>();
    private ArrayList<EmailContent.Attachment> mSourceAttachments = new ArrayList<>();
    private ArrayList<EmailContent.Attachment> mInitAttachments = new ArrayList<>();
    private boolean mIsShowCcBccFields = false;
    private boolean initAccountSignatureWithWebview = false;
    private InitialMessage mInitialMessage = new InitialMessage();

    private boolean handleCommand(int id) {
        switch (id) {
            case android.R.id.home:
                hideSoftInputFrame();
                onBack(true);
                break;
            case R.id.send:
                String[] sendPermissions = { Manifest.permission.READ_EXTERNAL_STORAGE };
                // The storage permission is requested only when there are attachments, the utility
                // says sending needs it and it is not yet granted; otherwise the message is sent
                // at once.
                if (mAttachments != null && !mAttachments.isEmpty() && AttachmentUtils.isNeedPermissionOnlyForSend(
                        getApplicationContext(), mAttachments)
                        && !PermissionUtils.isPermissionListGranted(sendPermissions, this)) {
                    hideSoftInputFrame();
                    PermissionUtils.checkPermissions(this, sendPermissions, 202);
                } else {
                    onSend();
                }
                // The send entry is reported in both branches, whether the send happens now or
                // waits for the permission result.
                EmailBigDataReport.reportClickSendEmailEntry(0);
                break;
            case R.id.compose_chips_expender:
                setCcBccFromFiledsState();
                break;
            case R.id.include_quoted_text:
                if (mIncludeQuotedTextCheckBox != null) {
                    setIncludeQuotedText(mIncludeQuotedTextCheckBox.isChecked(), true);
                }
                break;
            default:
                return false;
        }
        return true;
    }

    private void setCcBccFromFiledsState() {
        if (mCcRow.getVisibility() == View.VISIBLE) {
            hideCcBccFields();
        } else {
            showCcBccFields();
        }
    }

    /**
     * Handle the Back action. If the message has been changed, onDiscard decides what happens to it;
     * otherwise the activity is closed.
     */
    private void onBack(boolean systemBack) {
        LogUtils.debug("MessageCompose", "onBack");
        // This only ever raises the changed flag and never clears it, so one earlier change keeps
        // onDiscard as the outcome.
        setMessageChanged();
        if (mDraftNeedsSaving) {
            onDiscard();
        } else {
            finish();
        }
        // onDiscard or finish has already run; in-app launches return here, so hideSoftInputIfNeed
        // is skipped for them.
        if (isOpenedFromWithinApp()) {
            // Opened from inside the app, so we head back to the previous activity
            return;
        }
        // If opened from a widget or not via system back, head to the account inbox
        if (isOpenedFromWidget() || !systemBack) {
            // With no account there is no inbox to open; launch failures are logged and the back
            // action still completes.
            if (mAccount != null) {
                try {
                    startActivity(SetupUtil.createOpenAccountInboxIntent(this, mAccount.mId));
                } catch (final ActivityNotFoundException | SecurityException e) {
                    LogUtils.warn("MessageCompose", "onBack->startActivity fail", e);
                }
            }
        }
        hideSoftInputIfNeed();
    }

    /**
     * Mark the message as changed if the recipients, quoted text, body or attachments differ from
     * their initial state.
     */
    private void setMessageChanged() {
        // Trimmed comparison means whitespace-only edits to To or Cc do not count as changes.
        if (!mToView.getText().toString().trim().equals(mInitialMessage.getTo().trim()) || !mCcView
                .getText().toString().trim().equals(mInitialMessage.getCc().trim())
                || isBccChanged()) {
            setMessageChanged(true);
        }

        if (isQuotedTextChanged()) {
            setMessageChanged(true);
        }
        if (mMessageHtmlContentView != null) {
            if (mMessageHtmlContentView.isBodyChanged()) {
                setMessageChanged(true);
            }
        }

        // Check if attachments are added
        if (isAttachmentChanged()) {
            setMessageChanged(true);
        }
    }

    /**
     * The comparison is by position, so the same attachments in a different order count as
     * changed; a size difference alone is enough to report a change.
     */
    private boolean isAttachmentChanged() {
        // Check if attachments are added, removed or changed
        if (mAttachments == null || mInitAttachments == null) {
            return false;
        }
        if (mAttachments.size() != mInitAttachments.size()) {
            return true;
        }
        for (int i = 0; i < mAttachments.size(); i++) {
            String mAttUri = mAttachments.get(i).getContentUri();
            if (mAttUri == null) {
                return false;
            }
            if (!mAttUri.equals(mInitAttachments.get(i).getContentUri())) {
                return true;
            }
        }
        return false;
    }

    private boolean isQuotedTextChanged() {
        return mQuotedText != null && mQuotedText.isBodyChanged();
    }

    /**
     * Set the action method.
     * <p>
     * onActionChanged -> processSourceMessage re-applies the source message for the new action.
     * Most of the work is in processSourceMessage, which handles the parsing of a source message
     * based on the requested action.
     *
     * @param action The new action method.
     */
    private void setAction(String action) {
        // The same action, including two nulls, is a no-op, so the source is not re-processed.
        if (Objects.equal(action, mAction)) {
            return;

        }
        // The adapter receives the new mode before mAction is updated.
        if (mAttachmentAdpter != null) {
            mAttachmentAdpter.setActionMode(action);
        }
        mAction = action;
        onActionChanged();
    }

    private void onActionChanged() {
        // Without a source message only mAction and the adapter change; the title is not updated.
        if (!hasSourceMessage()) {
            return;
        }
        // Listeners are removed before the source is re-applied and restored only after the title
        // is updated; keep that pairing when adding steps.
        removeListeners();
        // Re-process the source message for the new action.
        processSourceMessage(mSource, mAccount, false);
        // Source attachments are only carried over for forward and the two reply-with-attachment
        // actions; a reported change refreshes the list and marks the draft changed.
        if (processSourceMessageAttachments(mAttachments, mSourceAttachments,
                isForward() || isReplyWithAttachment() || isReplyAllWithAttachment())) {
            updateAttachmentUi();
            setMessageChanged(true);
        }
        updateActionSelector();
        addListeners();
    }

    private void updateActionSelector() {
        String title = getActionDisplayValue(mAction);
        if (mComposeTitle != null) {
            mComposeTitle.setText(title);
        }
        updateTitleForTalkBack(title);
    }

    private void updateTitleForTalkBack(String title) {
        // The action title is used only with TalkBack on and a non-empty title; every other case
        // shows the generic compose title.
        if (AccessibilityUtils.isTalkBackEnable(this) && !TextUtils.isEmpty(title)) {
            setTitle(title);
        } else {
            setTitle(getString(R.string.compose));
        }
    }

    /**
     * Returns the string to display for the given action value.
     *
     * @param action The action value to generate a display string for
     * @return The display string (guaranteed non-null)
     */
    public String getActionDisplayValue(String action) {
        // The reply and forward checks use the activity's current state; the action argument is
        // only consulted for the compose case.
        if (isReply()) {
            return getString(R.string.reply);
        }
        if (isReplyAll()) {
            return getString(R.string.reply_all);
        }
        if (isForward()) {
            return getString(R.string.forward);
        }
        // Compose action, or opened from other apps or FA, shows the compose title
        if("com.android.email.intent.action.COMPOSE".equals(action)||isEnterFromOtherApps()||Utils.getIsEnterFromFa()){
            return  getString(R.string.compose);
        }
        LogUtils.warn("MessageCompose", "getActionPosition->Invalid action type for spinner");
        // An empty string rather than null keeps the non-null contract; updateTitleForTalkBack
        // then falls back to the generic title.
        return "";
    }

    @VisibleForTesting
    void setInitialComposeText(CharSequence text, String signature) {
        // The account's WebView signature is looked up here rather than taken from the caller.
        setInitialComposeTextWithWebView(text, getAccountSignatureWithWebView(this, mAccount));
    }

    void setInitialComposeTextWithWebView(CharSequence text, String signature) {
        StringBuilder sb = new StringBuilder();
        // Only non-empty text marks the message changed; a body holding just the signature does
        // not.
        if (!TextUtils.isEmpty(text)) {
            sb.append("" + text.toString());
            setMessageChanged(true);
        }
        String content = sb.toString();

        // Five line breaks always go between the body and the signature, even with no text; for
        // example "Hi" and signature S give "Hi<br><br><br><br><br>S".
        content += "<br><br><br><br><br>";

        String signatureRTL = signature;
        if (!TextUtils.isEmpty(signatureRTL)) {
            // Signatures in a mirror language are wrapped in an RTL block so they render right to
            // left.
            if (ComposeUtil.isSignatureMirrorLanguage(signatureRTL)) {
                content += "<div style=\"direction: rtl; unicode-bidi: embed\">" + signatureRTL + "</div>";
            } else {
                content += signature;
            }
        }

        // Marks the signature as placed so updateCustMessageCompose does not insert it a second
        // time.
        initAccountSignatureWithWebview = true;

        showHtmlContentView(content);
    }

    /**
     * Initialize the message fields from an Intent.
     * <p>
     * Values from the Intent are used to fill in the UI elements.
     */
    @VisibleForTesting
    private void initFromIntent(final Intent intent, CharSequence originalText) {
        // Any exception while reading the intent closes the activity; only parcel and index errors
        // log their details.
        try {
            setAccount(intent);
            ArrayList<String> res = getExtra(intent);
            String meetingForward = SafeIntent.getStringExtra(intent, "meeting_forward");
            boolean isCalendarFwdEnabled = HwUtility.isCalendarFwdEnabled(mMessageComposeContext);
            // A meeting forward needs both the enabled feature and this exact marker value.
            boolean isMeetingForward = !TextUtils.isEmpty(meetingForward) && "::meeting_forward::".equals(meetingForward);
            boolean isCalendarFwd = isCalendarFwdEnabled && isMeetingForward;
            if (isCalendarFwd) {
                setMeetingForwardInfo(intent);
            }
            mCustMessageCompose.parseIntent(intent);
            mCustMessageCompose.updateCcFieldForEMLMessage(mCcRow);
            mCustMessageCompose.setMessageControls(res, mSubjectView, null, getAccountSignature(mAccount));
            updateCustMessageCompose(intent, originalText, res, isCalendarFwd);

            // The default of -1 means the launch did not come from the widget.
            if (intent.getIntExtra("widget_enter_action", -1) != -1) {
                EmailBigDataReport.reportWidgetClick(intent);
            } else {
                EmailBigDataReport.reportData(1052, "{HASANYACCOUNT:%d}", 1);
            }
        } catch (BadParcelableException | IndexOutOfBoundsException e) {
            LogUtils.error("MessageCompose", "initFromIntent->exception: " + e.toString());
            finish();
        } catch (Exception e) {
            LogUtils.error("MessageCompose", "initFromIntent->Unkown exception");
            finish();
        }
    }

    private void updateCustMessageCompose(Intent intent, CharSequence originalText, ArrayList<String> res, boolean isCalendarFwd) {
        Uri dataUri = intent.getData();
        if (dataUri != null) {
            String scheme = dataUri.getScheme();
            // mailto data fills subject, body and addresses; the ui.email2 authority is ignored;
            // any other scheme is read as a comma-separated address list.
            if ("mailto".equals(scheme)) {
                initializeFromMailTo(dataUri.toString());
            } else {
                if ("ui.email2.android.com".equals(dataUri.getAuthority())) {
                    LogUtils.debug("MessageCompose", "initFromIntent -> do nothing");
                } else {
                    addAddressIfNeed(res, dataUri.getSchemeSpecificPart());
                }
            }
        }
        // Addresses from EXTRA_EMAIL and the data Uri are appended in one batch; mailto addresses
        // arrive later from InitializeAddressesTask.
        mToView.batchAppend(res.toArray(new String[0]), true, true);
        // Original text is skipped for a calendar forward; if it parses as EML reply or forward
        // data it goes to the quoted history view, otherwise it becomes the body.
        if (!TextUtils.isEmpty(originalText) && !isCalendarFwd) {
            if (mCustMessageCompose.setEmlReplyFwdData(originalText)) {
                mCustMessageCompose.setEmlHistoryView(mQuotedTextEdit,
                        mQuotedTextArea, mQuotedText, mIncludeQuotedTextCheckBox);
            } else {
                String signature = getAccountSignatureWithWebView(this, mAccount);
                setInitialComposeTextWithWebView(originalText, signature);
                RichSignatureHelper.updateInlineAttFromSignature(this, mAccount, mInlineAttachments, signature);
            }
        }
        // This runs only if neither the mailto body nor the original text already built the body,
        // so exactly one signature is inserted.
        if (!initAccountSignatureWithWebview) {
            String signature = getAccountSignatureWithWebView(this, mAccount);
            setInitialComposeTextWithWebView(null, signature);
            RichSignatureHelper.updateInlineAttFromSignature(
                    this, mAccount, mInlineAttachments, signature);
        }
        // Notepad adaption
        ArrayList<Uri> hwNotepadAttList = new ArrayList<Uri>();
        // A notepad intent is recognised by non-empty notepad HTML content alone.
        boolean isNotepadIntent = !TextUtils.isEmpty(HwNotpadUtils.getNotepadHtmlContent(intent)) ?
                true : false;
        hwNotepadAttList = HwNotpadUtils.getNotepadExtraAttachment(intent);

        // SEND and SEND_MULTIPLE are checked separately, and each requires EXTRA_STREAM to be
        // present.
        if (Intent.ACTION_SEND.equals(mAction) && intent.hasExtra(Intent.EXTRA_STREAM)) {
            handleAttForSend(intent, hwNotepadAttList, isNotepadIntent);
        }
        if (Intent.ACTION_SEND_MULTIPLE.equals(mAction)
                && intent.hasExtra(Intent.EXTRA_STREAM)) {
            handleAttForMultiSend(intent, hwNotepadAttList, isNotepadIntent);
        }
        // The Cc and Bcc fields stay hidden unless the flag is set or they already hold text.
        mIsShowCcBccFields = SafeIntent.getBooleanExtra(intent, "isShowCcBccFields", false);
        showCcBccFieldsIfFilled();
        setNewMessageFocus();
        setMessageLoaded(true);
        mCustMessageCompose.updateMessageComposeTitle();
    }

    /**
     * To addresses are returned for a later batch append, while Cc, Bcc and subject are applied at
     * once; absent extras are skipped.
     */
    private ArrayList<String> getExtra(Intent intent) {
        ArrayList<String> res = new ArrayList<String>();
        // Use the fields found in the Intent to prefill as much as possible.
        final String[] tos = SafeIntent.getStringArrayExtra(intent, Intent.EXTRA_EMAIL);
        if (tos != null) {
            for (String to : tos) {
                res.add(to);
            }
        }
        final String[] ccs = SafeIntent.getStringArrayExtra(intent, Intent.EXTRA_CC);
        if (ccs != null) {
            mCcView.batchAppend(ccs, true);
        }
        final String[] bccs = SafeIntent.getStringArrayExtra(intent, Intent.EXTRA_BCC);
        if (bccs != null) {
            mBccView.batchAppend(bccs, true);
        }
        final String subject = SafeIntent.getStringExtra(intent, Intent.EXTRA_SUBJECT);
        if (subject != null) {
            mSubjectView.setText(subject);
        }
        return res;
    }

    private void handleAttForMultiSend(Intent intent, ArrayList<Uri> hwNotepadAttList,
            boolean isNotepadIntent) {
        if (isNotepadIntent) {
            LogUtils.info("MessageCompose", "ACTION_SEND_MULTIPLE-->hwNotepadAttList.size() = "
                    + hwNotepadAttList.size());
            addAttachmentFromUriOrIntent(hwNotepadAttList, true);
        } else {
            final List<? extends Parcelable> list = intent
                    .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) {
                // At most 20 streams are taken; sharing 25 keeps the first 20 and shows the limit
                // toast once.
                final int attachmentLimit = 20;
                List<? extends Parcelable> formattedList = list;
                if (formattedList.size() > attachmentLimit) {
                    formattedList = formattedList.subList(0, attachmentLimit);
                    HwUtils.showToast(mMessageComposeContext, mMessageComposeContext
                                    .getResources().getString(R.string.attachment_max_multipick_tip,
                                            attachmentLimit),
                            true);
                }
                boolean isPermissionDenied = false;
                // Handling attachments
                ArrayList<Uri> attachmentUris = new ArrayList<>();
                for (Parcelable parcelable : formattedList) {
                    // Entries that are not Uris are dropped without notice.
                    final Uri uri = parcelable instanceof Uri ? (Uri) parcelable : null;
                    if (uri != null) {
                        // Files in the data directory are rejected unless they are APKs; a single
                        // toast after the loop covers any number of rejections.
                        if (ComposeUtil.isFileAtDataDirectory(uri) && !isApkFileUri(uri)) {
                            isPermissionDenied = true;
                            continue;
                        }
                        attachmentUris.add(uri);
                    }
                }
                if (attachmentUris.size() > 0) {
                    addAttachmentFromUriOrIntent(attachmentUris, true);
                }
                if (isPermissionDenied) {
                    HwUtils.showToastLong(mMessageComposeContext, R.string.attachment_permission_denied);
                }
            }
        }
    }

    private void handleAttForSend(Intent intent, ArrayList<Uri> hwNotepadAttList,
            boolean isNotepadIntent) {
        final Parcelable extra = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Handling attachments
        Uri att = extra instanceof Uri ? (Uri) extra : null;
        if (att != null) {
            if (ComposeUtil.isFileAtDataDirectory(att) && !isApkFileUri(att)) {
                HwUtils.showToastLong(mMessageComposeContext, R.string.attachment_permission_denied);
            } else {
                ArrayList<Uri> atts = new ArrayList<Uri>();
                atts.add(att);
                // Without the extra, the attachment is treated as needing permission.
                boolean needPermission = intent.getBooleanExtra("shareAttachmentFromEmail", true);
                // The notepad list replaces the stream Uri, but only after that Uri has passed the
                // data-directory check.
                if (isNotepadIntent) {
                    LogUtils.info("MessageCompose", "ACTION_SEND-->hwNotepadAttList.size() = "
                            + hwNotepadAttList.size());
                    addAttachmentFromUriOrIntent(hwNotepadAttList, true, needPermission);
                } else {
                    addAttachmentFromUriOrIntent(atts, true, needPermission);
                }
            }
        }
    }

    /**
     * Get text from Intent and fix text format as HTML if needed.
     *
     * @param intent The intent find text.
     * @return The string text, or empty string if no text found.
     */
    private String getExtraTextFromIntent(Intent intent) {
        String intentText = SafeIntent.getStringExtra(intent, Intent.EXTRA_TEXT);
        if (TextUtils.isEmpty(intentText)) {
            return "";
        }
        // Any type other than text/html is escaped so the text shows literally instead of being
        // parsed as markup.
        if (!"text/html".equalsIgnoreCase(intent.getType())) {
            return EmailHtmlUtil.escapeCharacterToDisplay(intentText);
        }
        return intentText;
    }

    /**
     * Add the address to mailto list if it is valid.
     *
     * @param mailboxStringList The mailbox string list to add address.
     * @param addressString     The address string which may contains one or more mailbox.
     */
    private void addAddressIfNeed(ArrayList<String> mailboxStringList, String addressString) {
        if (addressString == null) {
            return;
        }
        String[] addressStringArray = addressString.split(",");
        for (String address : addressStringArray) {
            if (Address.isValidAddress(address)) {
                mailboxStringList.add(address);
            }
        }
    }

    private boolean isApkFileUri(Uri attUri) {
        return AttachmentUtils.isApkFileUri(attUri);
    }
    /**
     * When a uri is found, parse it and retrieve the message data pointed to.
     */
    private void initializeFromMailTo(String mailToString) {
        // We need to disguise this string as a URI in order to parse it
        Uri uri = Uri.parse("foo://" + mailToString);
        List<String> params = SecureUriUtils.getQueryParameters(uri, "subject");
        // Only the first subject and body parameters are used.
        if (params.size() > 0) {
            mSubjectView.setText(params.get(0));
        }
        String signature;
        params = SecureUriUtils.getQueryParameters(uri, "body");
        if (params.size() > 0) {
            signature = getAccountSignatureWithWebView(this, mAccount);
            // The mailto body is escaped as plain text before it becomes HTML content.
            setInitialComposeTextWithWebView(
                    EmailHtmlUtil.escapeCharacterToDisplay(params.get(0)), signature);
            RichSignatureHelper.updateInlineAttFromSignature(
                    this, mAccount, mInlineAttachments, signature);
        }
        new InitializeAddressesTask(mailToString).executeParallel((Void) null);
    }

    /**
     * Decode value from url param format.
     *
     * @param value The value to be decoded.
     * @return The decoded string.
     * @throws UnsupportedEncodingException The exception.
     * @throws IllegalArgumentException     The exception.
     */
    private String decode(String value) throws UnsupportedEncodingException,
            IllegalArgumentException {
        // URLDecoder turns '+' into a space and throws IllegalArgumentException on a malformed
        // percent escape.
        return URLDecoder.decode(value, "UTF-8");
    }

    private void displayQuotedText(String text, String htmlText) {
        String addQuotedTextSource = text;
        boolean isHtmlContent = false;
        // The HTML body wins whenever it is non-empty; the plain text is used only when it is
        // missing.
        boolean isBodyEmpty = TextUtils.isEmpty(htmlText);
        if (!isBodyEmpty) {
            isHtmlContent = true;
            addQuotedTextSource = htmlText;
        }

        // Strip HTML styles when HTML display isn't allowed
        if (!isAllowHtmlDisplay() && !isBodyEmpty) {
            addQuotedTextSource = Utils.filterHtmlStyle(htmlText);
        }

        // Returning here leaves the quoted area hidden when there is nothing to show.
        if (addQuotedTextSource == null) {
            LogUtils.error("MessageCompose", "displayQuotedText text is empty");
            return;
        }
        String existedQuotedText;
        // Plain text is escaped so it displays literally inside the HTML view.
        if (!isHtmlContent) {
            existedQuotedText = EmailHtmlUtil.escapeCharacterToDisplay(addQuotedTextSource);
        } else {
            existedQuotedText = addQuotedTextSource;
        }
        mQuotedTextArea.setVisibility(View.VISIBLE);
        if (mQuotedText != null) {
            existedQuotedText = TextUtilities.excludeBlockquoteTag(QuotedTextOperations
                    .updateBlockquoteTag(removeOriginInvalidateCode(existedQuotedText)));

            // Density is read before posting so the runnable only captures plain values.
            final float density = getResources().getDisplayMetrics().density;

            String finalExistedQuotedText = existedQuotedText;
            mQuotedText.post(() -> {
                mQuotedText.loadSecureHtmlData(null, finalExistedQuotedText, "text/html", "utf-8",
                        null);
                if (HwUtils.isRunningLOrLater()) {
                    // The scale is a percentage of density; a density of 2.75 gives 275.
                    mQuotedText.setInitialScale((int) Math.floor(density * 100));
                }
            });
        }

        // The plain edit field is filled only when there was no HTML body.
        if (mQuotedTextEdit != null && isBodyEmpty) {
            mQuotedTextEdit.setText(Html.fromHtml(existedQuotedText));
        }
    }

}
