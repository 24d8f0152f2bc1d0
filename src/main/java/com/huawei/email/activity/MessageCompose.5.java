package com.huawei.email.activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.mail.internet.EmailHtmlUtil;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.emailcommon.utility.Utility;
import com.android.mail.ui.BaseHwToolbarActivity;
import com.android.mail.utils.AttachmentUtils;
import com.google.common.annotations.VisibleForTesting;
import com.huawei.email.R;
import com.huawei.email.richeditor.ColorPalette;
import com.huawei.email.richeditor.EditorMainMenu;
import com.huawei.email.richeditor.EditorTextFormatMenu;
import com.huawei.email.utils.ComposeUtil;
import com.huawei.email.utils.HeifImageUtils;
import com.huawei.email.utils.ImageUtil;
import com.huawei.email.utils.RichSignatureHelper;
import com.huawei.emailcommon.utility.AccessibilityUtils;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.QuotedTextOperations;
import com.huawei.emailcommon.utility.SafeIntent;
import com.huawei.mail.chips.ChipsEditText;
import com.huawei.mail.chips.EmailChipsContainer;
import com.huawei.mail.compose.ClipboardAttachmentPasteCallback;
import com.huawei.mail.compose.EditableWebView;
import com.huawei.mail.ui.HwSubjectEditText;
import com.huawei.mail.ui.MessageWebViewListener;
import com.huawei.mail.ui.TranslateContentView;
import com.huawei.mail.utils.AttachmentHelper;
import com.huawei.mail.utils.ClipboardAttachmentUtils;
import java.util.ArrayList;
import java.util.List;

public class MessageCompose extends BaseHwToolbarActivity implements View.OnClickListener, View.OnFocusChangeListener,
        DeleteMessageConfirmationDialog.Callback, EmailChipsContainer.Callback,
        AttachmentTypeSelectDialog.AddAttachmentCallback, TranslateContentView.Callback,
        LoaderManager.LoaderCallbacks<List<EmailContent.Attachment>>, EditableWebView.HandleDragDataCallback,
        EditorMainMenu.Callback, EditorTextFormatMenu.Callback, ColorPalette.Callback,
        ImageUtil.LoadRotatedImageTaskCallback, ClipboardAttachmentPasteCallback,
        ClipboardAttachmentUtils.ClipboardAttCallBack, MessageWebViewListener.CopyImageOfAttachmentCallback {
    /**
     * Guards sNextSaveTaskId and the start of each save task. It is static, so task ids are unique
     * across every compose screen in the process.
     */
    private static final Object ACTIVE_SAVED_TASKS_LOCK;

    /**
     * Next id to hand out. It is read and incremented only while ACTIVE_SAVED_TASKS_LOCK is held.
     */
    private static long sNextSaveTaskId;

    private EditableWebView mMessageHtmlContentView;
    private boolean mMessageLoaded;

    /** The message being replied to or forwarded. */
    private EmailContent.Message mSource;

    private Account mAccount;
    private String mAction;
    private int mBccChipsId;
    private EmailChipsContainer mBccRow;
    private ChipsEditText mBccView;
    private int mCcChipsId;
    private EmailChipsContainer mCcRow;
    private ChipsEditText mCcView;
    private boolean mIsQuicklyReplyFromChat;
    private ProgressDialog mProgressDialog;
    private EditableWebView mQuotedText;
    private View mQuotedTextArea;
    private EditText mQuotedTextEdit;
    private View mSubjectRow;
    private HwSubjectEditText mSubjectView;
    private EmailChipsContainer mToRow;
    private ChipsEditText mToView;
    /**
     * -1 means no send or save task has been started from this screen yet.
     */
    private long mLastSaveTaskId = -1L;

    private ArrayList<EmailContent.Attachment> mAttachments = new ArrayList<EmailContent.Attachment>();
    private final ArrayList<EmailContent.Attachment> mDeletedAttachment = new ArrayList<EmailContent.Attachment>();
    private final ArrayList<EmailContent.Attachment> mDeletedHeifAttachment = new ArrayList<EmailContent.Attachment>();

    /** Inline attachments **/
    private ArrayList<EmailContent.Attachment> mInlineAttachments = new ArrayList<EmailContent.Attachment>();

    /** Source Attachments **/
    private ArrayList<EmailContent.Attachment> mSourceAttachments = new ArrayList<EmailContent.Attachment>();

    private EmailContent.Message mDraft = new EmailContent.Message();

    private HwCustMessageCompose mCustMessageCompose;

    /** True once a send or save has been started. */
    private boolean mIsSendOrSave;

    // If the quoted html has been dirtied (e.g. edited by the user) this will be true.
    private boolean mIsHtmlReplyDirty = false;

    private boolean mIsAttachmentDirty = false;
    private boolean mWithAttachment = false;

    private Context mMessageComposeContext;

    private final EmailAsyncTask.Tracker mTaskTracker = new EmailAsyncTask.Tracker();

    private HwMessageComposeSmimeEx mHwComposeSmimeEx = HwMessageComposeSmimeEx.getInstance();

    private interface AttachmentLoadedCallback {
        public void onAttachmentLoaded(EmailContent.Attachment[] attachments);
    }

    private interface OnMessageLoadHandler {
        void onLoadFailed();

        void onMessageLoaded(EmailContent.Message message, EmailContent.Body body);
    }

    /**
     * Loads the source message in the background. Only when restoreViews is true are the quote,
     * signature and source attachments pushed into the views, and only then does a load failure
     * close the screen.
     */
    private void loadSourceMessage(long messageId, final boolean restoreViews) {
        new LoadMessageTask(messageId, null, new OnMessageLoadHandler() {
            @Override
            public void onMessageLoaded(EmailContent.Message message, EmailContent.Body body) {
                initializationMessage(message, body);
                mSource = message;
                // Reset before loadAttachment refills it, so a repeated load does not duplicate
                // source attachments.
                mSourceAttachments = new ArrayList<EmailContent.Attachment>();

                if (restoreViews) {
                    processSourceMessage(mSource, mAccount, true);

                    String signature = getAccountSignatureWithWebView(MessageCompose.this, mAccount);
                    String text = null;

                    if (mIsQuicklyReplyFromChat) {
                        text = SafeIntent.getStringExtra(getIntent(), "input_text");
                        setMessageChanged(!TextUtils.isEmpty(text));
                        mMessageHtmlContentView.setHasMessageContent(!TextUtils.isEmpty(text));
                    }
                    setInitialComposeTextWithWebView(text, signature);
                    RichSignatureHelper.updateInlineAttFromSignature(
                            MessageCompose.this, mAccount, mInlineAttachments, signature);
                }
                loadAttachment(message, restoreViews);

                // A reopened draft has no stored reply or forward action, so it is inferred from
                // the subject. Any other action is shown as is.
                if (mAction.equals("com.android.email.intent.action.EDIT_DRAFT")) {
                    String inferredAction = inferAction();
                    if (inferredAction != null) {
                        setAction(inferredAction);
                    }
                } else {
                    updateActionSelector();
                }
            }

            @Override
            public void onLoadFailed() {
                if (restoreViews) {
                    HwUtils.showToastLong(mMessageComposeContext, R.string.error_loading_message_body_toast);
                    finish();
                }
            }
        }).executeParallel((Void[])null);
    }

    /**
     * Replaces the message's html with the quoted block (intro plus original body) and clears its
     * reply fields, so nothing from an earlier reply leaks in.
     */
    private void initializationMessage(EmailContent.Message message, EmailContent.Body body){
        message.mHtml = body.mHtmlContent;
        message.mText = body.mTextContent;
        message.mHtmlReply = null;
        message.mTextReply = null;
        message.mIntroText = null;
        // A plain-text-only body is escaped to html so the quote always has html to show.
        if (TextUtils.isEmpty(message.mHtml) && !TextUtils.isEmpty(message.mText)) {
            message.mHtml = EmailHtmlUtil.escapeCharacterToDisplay(message.mText);
        }
        String introText = getIntroText(message);
        mHwComposeSmimeEx.setMessageContent(mMessageComposeContext, message);
        // If either the intro or the body is right-to-left, both are wrapped, so the quote keeps a
        // single direction.
        if (ComposeUtil.isMirrorLanguage(introText)
                || ComposeUtil.isMirrorLanguage(message.mHtml)) {
            introText = ComposeUtil.wrapRightToLeftTags(introText);
            message.mHtml = ComposeUtil.wrapRightToLeftTags(message.mHtml);
        }
        String html = message.mHtml;
        message.mHtml = ComposeUtil.getQuotedText(introText, html == null ? "" : html);
    }

    private void loadAttachment(final EmailContent.Message message, final boolean restoreViews) {
        loadAttachments(message.mId, mAccount, new AttachmentLoadedCallback() {
            @Override
            public void onAttachmentLoaded(EmailContent.Attachment[] attachments) {
                // 0x80: account supports smart send
                boolean supportsSmartSend = (mAccount.mFlags & 0x80) != 0;
                LogUtils.debug("MessageCompose", "loadSourceMessage->supportsSmartSend: "+supportsSmartSend);
                for (EmailContent.Attachment attachment : attachments) {
                    attachment.mFileName = AttachmentHelper.replaceSlashIfNeeded(attachment.mFileName);
                    if (supportsSmartSend) {
                        // Mark attachment for smart send.
                        attachment.mFlags |= 0x100;
                    }

                    // Re-read on every pass because mSource.mHtml is rewritten below, so cid
                    // replacements from earlier attachments carry forward.
                    String srcHtml = HwUtils.escapeIllgalChar(mSource.mHtml);
                    // On any reply or forward, an attachment whose content id appears in the body
                    // html is shown inline instead of in the attachment list.
                    if (isExistAttachementInBodyHtml(srcHtml, attachment.mContentId)
                            && (isForward() || isReplyWithAttachment()
                            || isReplyAllWithAttachment() || isReply() || isReplyAll())) {
                        LogUtils.warn("MessageCompose", "loadSourceMessage->onAttachmentLoaded->if isForward and isExistInBody"
                                + " are true, we won't show it in attach tab.");
                        // Without a content uri the cid reference is left unchanged, but the
                        // attachment is still treated as inline.
                        if (!TextUtils.isEmpty(attachment.mContentUri)) {
                            String contentUri = attachment.filterContentUri();
                            mSource.mHtml = replaceCidInSrc(srcHtml, attachment.mContentId, contentUri);
                            mSource.mHtml = replaceCidInBackground(mSource.mHtml, attachment.mContentId, contentUri);
                        }
                        mInlineAttachments.add(attachment);
                    } else {
                        mSourceAttachments.add(attachment);
                    }
                }

                // The quote is redrawn only when inline attachments exist, because only then has
                // the html been changed.
                if (mInlineAttachments.size() >= 1) {
                    LogUtils.warn("MessageCompose", "loadSourceMessage->onMessageLoaded refresh Message");
                    displayQuotedText(mSource.mText, mSource.mHtml);
                }

                // For forwards and replies with attachments, carry over the source attachments.
                if ((isForward() || isReplyWithAttachment()
                    || isReplyAllWithAttachment()) && restoreViews) {
                    // The attachment list UI is refreshed only when the carry-over reports a
                    // change.
                    if(processSourceMessageAttachments(mAttachments,
                            mSourceAttachments, true)) {
                        updateAttachmentUi();
                    }
                }
                // Load extra attachments after the source ones are loaded.
                loadExtraAttachments();
            }
        });
    }

    @VisibleForTesting
    String inferAction() {
        String subject = mSubjectView.getText().toString();
        if (TextUtils.isEmpty(subject)) {
            return null;
        }

        if (subject.startsWith(getString(R.string.message_forward_ex))) {
            return "com.android.email.intent.action.FORWARD";
        }
        if (subject.startsWith(getString(R.string.message_reply_ex))) {
            if (mToRow.getAddresses().size() + mCcRow.getAddresses().size() + mBccRow.getAddresses().size() > 1) {
                return "com.android.email.intent.action.REPLY_ALL";
            } else {
                return "com.android.email.intent.action.REPLY";
            }
        }

        return null;
    }

    private EmailContent.Attachment[] getAttachmentListWithoutDummy(EmailContent.Attachment[] attachments) {
        // Null or empty input is returned unchanged. The caller in onSuccess turns null into an
        // empty array.
        if (null != attachments && attachments.length != 0) {
            List<EmailContent.Attachment> list = new ArrayList<>();
            for (EmailContent.Attachment attachment : attachments) {
                if (!AttachmentUtils.isDummyAtt(attachment.mFlags)) {
                    list.add(attachment);
                }
            }
            return list.toArray(new EmailContent.Attachment[list.size()]);
        } else {
            return attachments;
        }
    }
    private void loadAttachments(final long messageId, final Account account, final AttachmentLoadedCallback callback) {
        new EmailAsyncTask<Void, Void, EmailContent.Attachment[]>(mTaskTracker) {
            @Override
            protected EmailContent.Attachment[] doInBackground(Void... params) {
                EmailContent.Attachment[] attachments = EmailContent.Attachment.restoreAttachmentsWithMessageId(MessageCompose.this, messageId);
                return getAttachmentListWithoutDummy(attachments);
            }

            @Override
            protected void onSuccess(EmailContent.Attachment[] result) {
                callback.onAttachmentLoaded(result == null ? new EmailContent.Attachment[0] : result);
            }
        }.executeParallel((Void[]) null);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            showOrHideCcBccFields();
            mCcRow.shrink();
            mBccRow.shrink();
            autoShrinkAttList();
            switch (v.getId()) {
                case R.id.compose_chips_expender:
                    handleCommand(R.id.compose_chips_expender);
                    break;

                case R.id.subject:
                    // Moving focus up from the subject lands on the Cc chips when they are
                    // visible, and on Bcc otherwise.
                    if (mCcRow.getVisibility() == View.VISIBLE) {
                        mSubjectView.setNextFocusUpId(mCcChipsId);
                    } else {
                        mSubjectView.setNextFocusUpId(mBccChipsId);
                    }
                    // The subject row is unclickable while the subject has focus. Any view losing
                    // focus makes it clickable again.
                    mSubjectRow.setClickable(false);

                    break;
            }
        } else {
            mSubjectRow.setClickable(true);
        }
    }

    private void updateMessage(EmailContent.Message message, Account account,
                               boolean hasAttachments) {
        // Without an account the message is left untouched.
        if (account == null) {
            LogUtils.warn("MessageCompose", "updateMessage->account == null");
            return;
        }
        // An id is generated only when missing, so repeated saves of one draft keep the same
        // message id.
        if (message.mMessageId == null || message.mMessageId.length() == 0) {
            message.mMessageId = Utility.generateMessageId();
        }
        message.mTimeStamp = System.currentTimeMillis();
        message.mFrom = new Address(account.getEmailAddress(),
                account.getSenderName()).pack();
        message.mToAddress = mToRow.getAddresses();
        message.mCcAddress = mCcRow.getAddresses();
        message.mBccAddress = mBccRow.getAddresses();
        mHwComposeSmimeEx.setAddresses(message);
        message.mSubject = mSubjectView.getText().toString();

        if (mMessageHtmlContentView != null) {
            String htmlContent = mMessageHtmlContentView.getHtml();
            message.mHtml = RichSignatureHelper.getHtmlContentWithDeleteUselessContent(htmlContent);
            message.mHtml = ComposeUtil.wrapAutoTags(message.mHtml);
            // For right-to-left content, mHtml is rebuilt from the editor html with dir="auto"
            // removed. This replaces the auto-tagged value set above.
            if (ComposeUtil.isMirrorLanguage(htmlContent)) {
                htmlContent = htmlContent.replace("dir=\"auto\"", "");
                message.mHtml = ComposeUtil.wrapRightToLeftTags(htmlContent);
            }
        } else {
            LogUtils.info("MessageCompose", "updateMessage-mMessageHtmlContentView is null");
        }
        updateMessagePriority(message);

        message.mAccountKey = account.mId;
        message.mFlagRead = true;
        // 1: fully loaded
        message.mFlagLoaded = 1;

        // Must run before isAccountChanged, which reads mSource.
        if (mCustMessageCompose != null) {
            mSource = mCustMessageCompose.getSourceForEml(mSource, message);
        }

        // False is the default. The result is true only when a source exists, the quote area is
        // visible and the account keys differ.
        boolean accountChanged = isAccountChanged(message, hasAttachments, false);
        updateMessageSnippet(message, hasAttachments, accountChanged);
    }

    private void updateMessageSnippet(EmailContent.Message message, boolean hasAttachments, boolean accountChanged) {
        if (mCustMessageCompose != null) {
            mCustMessageCompose.updateMessageExtend(message, hasAttachments);
        }

        // Flag the body as dirty when the quote, the attachments or the account changed.
        if (mIsHtmlReplyDirty || mIsAttachmentDirty || accountChanged) {
            LogUtils.debug("MessageCompose", "updateMessage->mIsHtmlReplyDirty:"
                    + mIsHtmlReplyDirty + "; mIsAttachmentDirty:" + mIsAttachmentDirty +
                    "; isAccountChanged:" + accountChanged + "; add dirty flag. -sendmail-");
            message.mHtml = QuotedTextOperations.addDirtyFlag(message.mHtml);
        }
        // 0x20000: quoted text not included
        if (includeQuotedText()){
            message.mFlags &= ~0x20000;
        }  else {
            message.mFlags |= 0x20000;
            // Only the reply fields of mDraft are cleared here, not those of the message passed
            // in.
            if(hasAttachments) {
                mDraft.mIntroText = null;
                mDraft.mTextReply = null;
                mDraft.mHtmlReply = null;
            }
        }
        updateSnippet(message);
        mHwComposeSmimeEx.setMessageSecurity(message);
    }

    private boolean isAccountChanged(EmailContent.Message message, boolean hasAttachments,
            boolean accountChanged) {
        // Requires mQuotedTextArea to be set. This branch and the one below are exclusive, since
        // one needs mSource and the other needs it null.
        if (mSource != null && mQuotedTextArea.getVisibility() == View.VISIBLE) {
            accountChanged = (message.mAccountKey != mSource.mAccountKey);
            message.mSourceKey = mSource.mId;
            message.mHtmlReply = HwUtils.escapeIllgalChar(mSource.mHtml);
            if (mCustMessageCompose != null) {
                mCustMessageCompose.setEmlMessagebody(message);
            }

            // updateHtml is true when no quoted html exists, so the plain quoted text is used
            // instead.
            updatePlainText(message, hasAttachments, TextUtils.isEmpty(message.mHtmlReply));
            mIsHtmlReplyDirty |= mHwComposeSmimeEx.isDirty(mSource);
            // 2: forward, 1: reply
            if (isForward()) {
                message.mFlags |= 2;
            } else {
                message.mFlags |= 1;
            }
            // 0x8000000: reply or forward with attachments
            if(mWithAttachment){
                message.mFlags |= 0x8000000;
            }
        }
        if (mSource == null && mQuotedTextArea.getVisibility() == View.VISIBLE) {
            updateReply(message, TextUtils.isEmpty(message.mHtmlReply));
        }
        return accountChanged;
    }

    /**
     * With no html reply, the quoted text comes from the plain editor. Otherwise the quoted html
     * is taken only if the user edited it, and that edit marks the reply dirty.
     */
    private void updateReply(EmailContent.Message message, boolean updateHtml) {
        if (mQuotedTextEdit != null && updateHtml) {
            message.mTextReply = mQuotedTextEdit.getText().toString();
        }
        if (mQuotedText != null && !updateHtml) {
            if(mQuotedText.isBodyDirty()) {
                message.mHtmlReply = mQuotedText.getHtml();
            }
            mIsHtmlReplyDirty |= mQuotedText.isBodyDirty();
        }
    }

    private void updatePlainText(EmailContent.Message message, boolean hasAttachments,
                                 boolean updateHtml) {
        // When there is no plain editor or an html reply exists, the source's own text is quoted.
        if (mQuotedTextEdit != null && updateHtml) {
            message.mTextReply = mQuotedTextEdit.getText().toString();
        }  else {
            message.mTextReply = mSource.mText;
            // Wrap right-to-left quoted text in direction tags.
            if (hasAttachments && ComposeUtil.isMirrorLanguage(message.mTextReply)) {
                message.mTextReply = ComposeUtil.wrapRightToLeftTags(message.mTextReply);
            }
        }

        // Use the edited quoted html if the user changed it.
        if (mQuotedText != null && !updateHtml) {
            if(mQuotedText.isBodyDirty()) {
                message.mHtmlReply = RichSignatureHelper.getHtmlContentWithDeleteUselessContent(
                        mQuotedText.getHtml());
            }
            mIsHtmlReplyDirty |= mQuotedText.isBodyDirty();
            // Right-to-left quoted html is always treated as dirty, even if unedited.
            if (ComposeUtil.isMirrorLanguage(message.mHtmlReply)) {
                mIsHtmlReplyDirty = true;
            }
        }
    }

    private void updateSnippet(EmailContent.Message message) {
        if (message == null) {
            return;
        }
        message.mSnippet = ComposeUtil.makeMessageSnippet(message.mText, message.mHtml);
    }

    private void exitCompose() {
        // The dialog is dismissed before finish() so it does not outlive the activity window.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        // finish() is skipped when the activity is already finishing or destroyed.
        if (!(isFinishing() || isDestroyed())) {
            LogUtils.info("MessageCompose","exitCompose: finish compose activity.");
            finish();
        }
    }

    private void sendOrSaveMessage(boolean send, int type) {
        // Nothing is sent or saved until the message state is fully loaded.
        if (!mMessageLoaded) {
            LogUtils.warn("MessageCompose", "sendOrSaveMessage->Attempted to save draft message prior to the state being fully loaded");
            return;
        }
        mIsSendOrSave = true;
        // The id is taken and the task started under one lock, so ids rise in the same order the
        // tasks are started. mLastSaveTaskId always holds the newest one.
        synchronized (ACTIVE_SAVED_TASKS_LOCK) {
            mLastSaveTaskId = sNextSaveTaskId++;
            processInlineImage();
            new SendOrSaveMessageTask(mLastSaveTaskId, send, type).executeParallel(new Void[0]);
        }
        // Files derived from removed attachments are deleted once per send or save. Clearing the
        // list keeps them from being processed again.
        if (!mDeletedAttachment.isEmpty()) {
            ImageUtil.deleteResizedImage(mDeletedAttachment, this);
            for (EmailContent.Attachment attachment : mDeletedAttachment) {
                ImageUtil.deleteRotatedPicFile(mMessageComposeContext,
                        attachment.getContentUri(), mAccount.mId);
            }
            mDeletedAttachment.clear();
        }
        deleteHeifAttachment();
    }

    public void deleteHeifAttachment() {
        for (EmailContent.Attachment attachment : mDeletedHeifAttachment) {
            HeifImageUtils.deleteHeifFile(mMessageComposeContext, attachment.mContentUri);
        }
        mDeletedHeifAttachment.clear();
    }

    @VisibleForTesting
    boolean isAddressAllValid() {
        boolean isAllValid = true;
        // Records whether this call set a new error on any field.
        boolean isHasSendalertted = false;
        TextView[] views = {mToView, mCcView, mBccView};
        for (TextView view : views) {
            if (!Address.isAllValid(view.getText().toString().trim())) {
                isAllValid = false;
                // A field that already shows an error keeps it, so no new error is set.
                if (TextUtils.isEmpty(view.getError())) {
                    view.setError(getString(R.string.message_compose_error_invalid_email_single));
                    isHasSendalertted = true;
                }
            }
        }
        // If fields are invalid but all already showed errors, TalkBack still announces the
        // problem, since no new error was raised.
        if (!isAllValid && !isHasSendalertted) {
            AccessibilityUtils.sendTalkBackEvent(HwUtils.getAppContext(),
                    getString(R.string.message_compose_error_invalid_email_single));
        }
        return isAllValid;
    }

    private void onSend() {
        LogUtils.debug("MessageCompose", "onSend %s", "-spot-");

        // Checks run in order: no recipients, invalid addresses, then the S/MIME warning. The
        // first hit stops the send. Only when all pass is the message sent and reported.
        if ((mToRow.isEmpty() && mCcRow.isEmpty() && mBccRow.isEmpty()) || isAllAddressEmpty()) {
            mToView.setError(getString(R.string.message_compose_error_no_recipients_toast));
        } else if (!isAddressAllValid()) {
            LogUtils.warn("MessageCompose", "toAddress or ccAddress or bccAddress invalid");
        } else if (mHwComposeSmimeEx.showSmimeWarningDialog(this)) {
            LogUtils.debug("MessageCompose", "onSend -> showSmimeWarningDialog");
        } else {
            onSendWithSanityChecks(false, true);
            reportInputNum();
            AttachmentUtils.reportAddedAttachments(mAttachments, false);
        }
        // Reset on every path, whether or not the send went ahead.
        mHwComposeSmimeEx.setIsNeedRemoveReciver(false);
    }
}
