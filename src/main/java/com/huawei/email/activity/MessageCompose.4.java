package com.huawei.email.activity;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.ClipData;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.activity.UiUtilities;
import com.android.email.mail.internet.EmailHtmlUtil;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.mail.browse.CustomScrollView;
import com.android.mail.ui.BaseHwToolbarActivity;
import com.android.mail.utils.AttachmentUtils;
import com.android.mail.utils.PermissionUtils;
import com.google.common.annotations.VisibleForTesting;
import com.huawei.email.R;
import com.huawei.email.richeditor.ColorPalette;
import com.huawei.email.richeditor.EditorMainMenu;
import com.huawei.email.richeditor.EditorTextFormatMenu;
import com.huawei.email.utils.ImageUtil;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwActionBarExHelper;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.QuotedTextOperations;
import com.huawei.mail.chips.AccountSpecifier;
import com.huawei.mail.chips.ChipsEditText;
import com.huawei.mail.chips.EmailChipsContainer;
import com.huawei.mail.chips.EmailChipsEditText;
import com.huawei.mail.chips.EmailRecipientAdapter;
import com.huawei.mail.compose.ClipboardAttachmentPasteCallback;
import com.huawei.mail.compose.EditableWebView;
import com.huawei.mail.ui.HwSubjectEditText;
import com.huawei.mail.ui.MessageWebViewListener;
import com.huawei.mail.ui.TranslateContentView;
import com.huawei.mail.utils.ClipboardAttachmentUtils;

import huawei.android.widget.ScrollView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Compose screen for new messages, replies and drafts, with a rich-text body and drop and paste
 * support.
 */
public class MessageCompose extends BaseHwToolbarActivity
        implements View.OnClickListener, View.OnFocusChangeListener,
                DeleteMessageConfirmationDialog.Callback, EmailChipsContainer.Callback,
                AttachmentTypeSelectDialog.AddAttachmentCallback, TranslateContentView.Callback,
                LoaderManager.LoaderCallbacks<List<EmailContent.Attachment>>,
                EditableWebView.HandleDragDataCallback,
                EditorMainMenu.Callback, EditorTextFormatMenu.Callback, ColorPalette.Callback,
                ImageUtil.LoadRotatedImageTaskCallback, ClipboardAttachmentPasteCallback,
                ClipboardAttachmentUtils.ClipboardAttCallBack,
                MessageWebViewListener.CopyImageOfAttachmentCallback {
    private Account mAccount;

    private ChipsEditText mToView;

    private ChipsEditText mCcView;

    private ChipsEditText mBccView;

    private HwSubjectEditText mSubjectView;

    private TextView mComposeTitle;

    private View mComposeTitleView;

    private ImageView mAddattachmentBtn;

    private ImageView mSendbtn;

    private EditorMainMenu mEditorMainMenuForLand;

    private AccountSpecifier mAddressAdapterTo;

    private AccountSpecifier mAddressAdapterCc;

    private AccountSpecifier mAddressAdapterBcc;

    private HwCustMessageCompose mCustMessageCompose;

    private String mSelectedItem;

    private EditableWebView mMessageHtmlContentView;

    private ListView mAttachmentContentView;

    private Context mMessageComposeContext;

    private CustomScrollView mScrollView;

    private boolean mIsProcessingImage;
    private MessageWebViewListener mWebViewListener;

    private EmailContent.Message mDraft = new EmailContent.Message();

    private ArrayList<EmailContent.Attachment> mAttachments = new ArrayList<>();

    private ArrayList<EmailContent.Attachment> mInlineAttachments = new ArrayList<>();

    private ArrayList<EmailContent.Attachment> mInitAttachments = new ArrayList<>();

    private String mAction;

    private boolean mIsHtmlReplyDirty = false;

    private HwMessageComposeSmimeEx mHwComposeSmimeEx = HwMessageComposeSmimeEx.getInstance();
    private HwMessageComposeEx mHwComposeEx = HwMessageComposeEx.getInstance();

    private ArrayList<Uri> mUriListFromDrop = new ArrayList<>();

    private Map<String, EmailContent.Attachment> mCacheAttachmentOfHtml = new HashMap<>();

    /**
     * The title-bar send icon runs the same command as the send menu item.
     */
    private View.OnClickListener mSendIconListener = view ->
        handleCommand(R.id.send);

    private InitialMessage mInitialMessage = new InitialMessage();

    private boolean mIsAlwaysBccSelf;

    /**
     * Receives the attachments loaded for a message.
     */
    private interface AttachmentLoadedCallback {
        void onAttachmentLoaded(EmailContent.Attachment[] attachments);
    }

    /**
     * Receives a loaded message and its body, or is told that loading failed.
     */
    private interface OnMessageLoadHandler {
        void onMessageLoaded(EmailContent.Message message, EmailContent.Body body);
        void onLoadFailed();
    }

    private void initMessageHtmlContentView() {
        mMessageHtmlContentView =
                UiUtilities.getView(this, R.id.message_compose_body_edit);
        LogUtils.info("MessageCompose", "richeditor->disable webview scroll");
        // The editor itself does not scroll. The outer scroll view scrolls the whole compose
        // screen.
        mMessageHtmlContentView.setScrollContainer(false);
        mMessageHtmlContentView.setVerticalScrollBarEnabled(false);
        mMessageHtmlContentView.setHorizontalScrollBarEnabled(false);
        mMessageHtmlContentView.initHandleDragDataCallBack(MessageCompose.this);
        mMessageHtmlContentView.initClipboardAttachmentPasteCallback(MessageCompose.this);
        mMessageHtmlContentView
                .initRichTextStateChangedCallback(mRichTextStateChangedCallback);
        mMessageHtmlContentView.setOnTouchListener(new View.OnTouchListener() {

            private float mLastTouchX = 0;

            private float mLastTouchY = 0;

            private float mCurrentTouchX = 0;

            private float mCurrentTouchY = 0;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (mWebViewListener != null) {
                    mWebViewListener.onTouch(view, event);
                }
                if (mScrollView == null) {
                    return false;
                }
                // While an image is being processed, or during a mostly horizontal move, the outer
                // scroll view must not steal the gesture from the editor. Returning false always
                // lets the web view handle the event itself.
                if (mIsProcessingImage || disallowInterceptHorizontalTouch(event)) {
                    ((ScrollView)mScrollView).requestDisallowInterceptTouchEvent(true);
                } else {
                    ((ScrollView)mScrollView).requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }

            // Moves are measured from the last point that was not a horizontal move, because the
            // stored point is not updated while this returns true. Example: last (100,100), move
            // to (130,110) gives 30 > 10 and returns true; the next move to (160,115) is still
            // measured from (100,100).
            private boolean disallowInterceptHorizontalTouch(MotionEvent event) {
                mCurrentTouchX = event.getX();
                mCurrentTouchY = event.getY();
                float offsetX = mCurrentTouchX - mLastTouchX;
                float offsetY = mCurrentTouchY - mLastTouchY;
                if ((event.getAction() == MotionEvent.ACTION_MOVE)
                        && (Math.abs(offsetX) > Math.abs(offsetY))) {
                    return true;
                }
                mLastTouchX = mCurrentTouchX;
                mLastTouchY = mCurrentTouchY;
                return false;
            }
        });
        mMessageHtmlContentView.getSettings().setDefaultFontSize(16);
    }

    @Override
    public void onWebViewActionDrop(DragEvent event) {
        // A text drop only marks the message changed. Every other drop is handled as possible
        // attachments.
        if (isTextDropData(event)) {
            setMessageChanged(true);
        } else {
            handleDropData(event);
        }
    }

    private boolean isTextDropData(DragEvent event) {
        ClipData clipData = event.getClipData();
        // Only the first item is checked, so a mixed drop is classed by its first item.
        return clipData != null && clipData.getItemCount() > 0
                && clipData.getItemAt(0).getText() != null;
    }

    private void insertTextContentFromDrop(CharSequence txtContent) {
        if (mMessageHtmlContentView != null
                && mMessageHtmlContentView.getVisibility() == View.VISIBLE) {
            // Both settings are turned off only while the dropped text is inserted. Afterward they
            // always end up on, whatever they were before.
            mMessageHtmlContentView.getSettings().setGeolocationEnabled(false);
            mMessageHtmlContentView.getSettings().setAllowContentAccess(false);
            // set cursor at the beginning of body
            mMessageHtmlContentView.loadUrl("javascript:setCursorAtBodyBeginIfNeed(true);");
            String txtStr = txtContent.toString();
            String htmlEscapedString = EmailHtmlUtil.escapeCharacterToDisplay(txtStr);

            insertStringToWebView(mMessageHtmlContentView, htmlEscapedString);
            setMessageChanged(true);

            mMessageHtmlContentView.getSettings().setGeolocationEnabled(true);
            mMessageHtmlContentView.getSettings().setAllowContentAccess(true);
        }
    }

    private void insertStringToWebView(EditableWebView webView, String htmlEscapedString) {
        // Backslashes are doubled and the result is percent-encoded before it is spliced into the
        // script. Example: a\b becomes a\\b, then a%5C%5Cb.
        webView.evaluateJavascript("javascript:insertHtmlAtSelectionEnd('"
                + Uri.encode(htmlEscapedString.replaceAll("\\\\", "\\\\\\\\"), "UTF-8")
                + "', false)", null);
    }

    private void handleDropData(DragEvent event) {
        ClipData clipData = event.getClipData();
        // The clip label carries the cast marker. It stays empty when the description or label is
        // missing, which sends the drop down the plain path.
        String allMimeType = "";
        if (event.getClipDescription() != null
                && event.getClipDescription().getLabel() != null
                && !TextUtils.isEmpty(event.getClipDescription().getLabel().toString())) {
            allMimeType = event.getClipDescription().getLabel().toString();
        }

        handleClipDataFromDrop(allMimeType, clipData);
    }

    private void handleClipDataFromDrop(String allMimeType, ClipData clipData) {
        if (clipData != null) {
            int count = clipData.getItemCount();
            ArrayList<Uri> uriListFromDroppingImage = new ArrayList<>();
            ClipData.Item item;
            for (int i = 0; i < count; i++) {
                item = clipData.getItemAt(i);
                // An item with text is treated as text even if it also carries a URI. Text is
                // inserted right away, while URIs are collected and handled as one batch.
                if (item.getText() != null) {
                    insertTextContentFromDrop(item.getText());
                } else if (item.getUri() != null) {
                    uriListFromDroppingImage.add(item.getUri());
                }
            }

            if (uriListFromDroppingImage.size() > 0) {
                // The startsWith check must come before the contains check, because "windowscast
                // end" also contains "windowscast". Cast drops are gathered across several events
                // and inserted together only when the end label arrives.
                if (!TextUtils.isEmpty(allMimeType) && allMimeType.startsWith("windowscast end")) {
                    mUriListFromDrop.addAll(uriListFromDroppingImage);
                    insertAttachmentFromDrop(mUriListFromDrop, true);
                } else if (!TextUtils.isEmpty(allMimeType) && allMimeType.contains("windowscast")) {
                    mUriListFromDrop.addAll(uriListFromDroppingImage);
                } else {
                    insertAttachmentFromDrop(uriListFromDroppingImage, false);
                }
            }
        }
    }

    private void insertAttachmentFromDrop(ArrayList<Uri> uriListFromDroppingImage,
            boolean isWindowsCastEnd) {
        String[] permission = new String[] {"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"};
        // Without storage permission the URIs are kept in mUriListFromDrop while the request (code
        // 200) is pending. On a cast end they are already in that list, so adding them again would
        // duplicate them.
        if (!PermissionUtils.isPermissionListGranted(permission, MessageCompose.this)) {
            if (!isWindowsCastEnd) {
                mUriListFromDrop.addAll(uriListFromDroppingImage);
            }
            PermissionUtils.checkPermissions(MessageCompose.this, permission, 200);
        } else {
            boolean isNeedSetMessageChanged = false;
            // The body's screen position is taken before attachments are added. The posted
            // runnable runs after layout and scrolls down by however much the body moved, so it
            // stays in view. It never scrolls up.
            final int messageHtmlContentViewPosY = getMessageHtmlContentViewLocationY();
            for (int i = 0, count = uriListFromDroppingImage.size(); i < count; i++) {
                Uri uri = uriListFromDroppingImage.get(i);
                // A non-short-circuit OR is used so that every URI is attempted even after one has
                // already reported a change.
                isNeedSetMessageChanged |= addAttachmentFromUri(uri, true);
            }
            if (isNeedSetMessageChanged) {
                setMessageChanged(true);
            }
            new Handler().post(() -> {
                int scrollY = getMessageHtmlContentViewLocationY() - messageHtmlContentViewPosY;
                if (scrollY > 0) {
                    LogUtils.info("MessageCompose", "smoothScrollBy %d", scrollY);
                    ((ScrollView) mScrollView).smoothScrollBy(0, scrollY);
                }
            });
            // The gathered cast list is cleared only after a cast end with permission granted. On
            // denial it is kept for the retry.
            if (isWindowsCastEnd) {
                mUriListFromDrop.clear();
            }
        }
    }

    private int getMessageHtmlContentViewLocationY() {
        int[] loc = new int[2];
        if (mMessageHtmlContentView != null) {
            mMessageHtmlContentView.getLocationOnScreen(loc);
        }
        // Returns 0 when the editor view is missing.
        return loc[1];
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
                    ActionBar.DISPLAY_HOME_AS_UP);
            initActionBarEndIcon();
        }
    }

    public void smimeSendMessage() {
        onSendWithSanityChecks(false, true);
        // Input counts and added attachments are reported after the send is started.
        reportInputNum();
        AttachmentUtils.reportAddedAttachments(mAttachments, false);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        initActionBar();
    }

    private void initActionBarComposeTitleView() {
        mComposeTitleView = getLayoutInflater().inflate(R.layout.compose_title_view, null);
        mEditorMainMenuForLand = mComposeTitleView.findViewById(R.id.compose_rich_editor_menu);
        mEditorMainMenuForLand.setCallback(this);
        mComposeTitle = mComposeTitleView.findViewById(R.id.compose_title);
        mAddattachmentBtn = mComposeTitleView.findViewById(R.id.add_attachment_btn);
        mSendbtn = mComposeTitleView.findViewById(R.id.send_email_btn);
        mSendbtn.setOnClickListener(mSendIconListener);
        // Send is enabled only when at least one address is present and the attachments are within
        // the size limit.
        mSendbtn.setEnabled((!isAllAddressEmpty()) && (!isOutMaxAttachmentsSize()));
        mAddattachmentBtn.setOnClickListener(view -> {
            showOrHideCcBccFields();
            showAttTypeSelectDialog();
            EmailBigDataReport.reportData(1042, "");
        });
    }

    private void initActionBarEndIcon() {
        HwActionBarExHelper.setCustomTitle(getActionBar(), getHwToolbar(), mComposeTitleView);
    }

    private void addListeners() {
        mToView.addTextChangedListener(mAddressWatcher);
        mCcView.addTextChangedListener(mAddressWatcher);
        mBccView.addTextChangedListener(mAddressWatcher);
        mSubjectView.addTextChangedListener(mSubjectWatcher);
    }

    private void removeListeners() {
        mToView.removeTextChangedListener(mAddressWatcher);
        mCcView.removeTextChangedListener(mAddressWatcher);
        mBccView.removeTextChangedListener(mAddressWatcher);
        mSubjectView.removeTextChangedListener(mSubjectWatcher);
    }

    private void autoShrinkAttList() {
        int attListCount = mAttachmentContentView.getCount();
        // The list collapses once it holds two or more attachments.
        if (attListCount >= 2) {
            updateAttachmentsListVisibility(false);
        }
    }

    private void setupAddressAdapters() {
        // Each recipient field has its own adapter. The casts require the chip fields to be
        // EmailChipsEditText.
        mAddressAdapterTo = new EmailRecipientAdapter(this, true);
        ((EmailRecipientAdapter) mAddressAdapterTo).setCallback((EmailChipsEditText) mToView);
        mToView.setAdapter((EmailRecipientAdapter) mAddressAdapterTo);
        mAddressAdapterCc = new EmailRecipientAdapter(this, true);
        ((EmailRecipientAdapter) mAddressAdapterCc).setCallback((EmailChipsEditText) mCcView);
        mCcView.setAdapter((EmailRecipientAdapter) mAddressAdapterCc);
        mAddressAdapterBcc = new EmailRecipientAdapter(this, true);
        ((EmailRecipientAdapter) mAddressAdapterBcc).setCallback((EmailChipsEditText) mBccView);
        mBccView.setAdapter((EmailRecipientAdapter) mAddressAdapterBcc);
        mHwComposeSmimeEx.setGalCallback();
        mCustMessageCompose.setAdapterSearchObserver((EmailRecipientAdapter) mAddressAdapterTo,
                (EmailRecipientAdapter) mAddressAdapterCc,
                (EmailRecipientAdapter) mAddressAdapterBcc);
    }

    /**
     * Loads the draft with the given id and fills the compose screen with it.
     */
    private void resumeDraft(long messageId, SendOrSaveMessageTask sendOrSaveTask,
            final boolean restoreViews) {
        // The id is set before loading starts, and Bcc-to-self is reset for a resumed draft.
        mDraft.mId = messageId;
        mIsAlwaysBccSelf = false;
        LoadMessageTask task = new LoadMessageTask(messageId, sendOrSaveTask,
                new OnMessageLoadHandler() {
                    @Override
                    public void onMessageLoaded(EmailContent.Message message, EmailContent.Body body) {
                        message.mHtml = body.mHtmlContent;
                        message.mText = body.mTextContent;
                        message.mSourceKey = body.mSourceKey;
                        message.mQuotedTextStartPos = body.mQuotedTextStartPos;
                        mHwComposeEx.markDraftRead(MessageCompose.this, message);
                        int endIndex = message.mQuotedTextStartPos;
                        // Worked example with mQuotedTextStartPos = 0: with draft sync on, 0 > 0
                        // is false and the whole body stays as the editable text; with sync off, 0
                        // > -1 is true, so the editable text is empty and all of it becomes the
                        // quoted reply. A value of -1 never splits.
                        int startIndex = HwUtility.isEnableSyncDraft() ? 0 : -1;

                        setBody(message, endIndex, startIndex);
                        mCustMessageCompose.resumeDraftMessageInfomation(message);
                        // mDraft must be replaced before processDraftMessage, which reads
                        // mDraft.mFlags, and before shouldLoadSourceMsg, which checks the id of
                        // the message just loaded rather than the requested id.
                        mDraft = message;
                        processDraftMessage(message, restoreViews);
                        loadDraftAttachment(message, endIndex, startIndex);

                        // Load the referenced message if we haven't loaded it yet
                        final boolean needsToLoadSourceMsg = shouldLoadSourceMsg();
                        // The source message is never reloaded when editing a draft, and -1 means
                        // the draft has no source.
                        if (!"com.android.email.intent.action.EDIT_DRAFT".equals(mAction)
                                && message.mSourceKey != -1L
                                && needsToLoadSourceMsg) {
                            LogUtils.info("MessageCompose",
                                "loadSourceMessage action " + mAction
                                        + " mSourceKey " + message.mSourceKey);
                            loadSourceMessage(message.mSourceKey, false);
                        }
                    }

                    private boolean shouldLoadSourceMsg() {
                        return mDraft.mId == -1L;
                    }

                    @Override
                    public void onLoadFailed() {
                        HwUtils.showToastLong(mMessageComposeContext,
                                R.string.error_loading_message_body_toast);
                        // A draft that cannot be loaded closes the screen after the toast.
                        finish();
                    }
                });
        task.executeParallel(null);
    }

    private void setBody(EmailContent.Message message, int endIndex, int startIndex) {
        if (!TextUtils.isEmpty(message.mHtml)) {
            // The dirty flag is read from the full HTML before it is split into body and reply.
            mIsHtmlReplyDirty = QuotedTextOperations.hasDirtyFlag(message.mHtml);
            String htmlReplyContent = message.mHtml;
            if (endIndex > startIndex) {
                // The editable text is the HTML before endIndex, and the quoted reply is
                // everything from endIndex on.
                htmlReplyContent = message.mHtml.substring(0, endIndex);
                message.mHtmlReply = message.mHtml.substring(endIndex);
            }
            LogUtils.debug("MessageCompose",
                    "resumeDraft-->message.mHtmlReply = " + message.mHtmlReply);
            LogUtils.debug("MessageCompose",
                    "resumeDraft-->contentText = " + htmlReplyContent);
            message.mText = QuotedTextOperations.removeDirtyFlag(htmlReplyContent);
        } else {
            String mTextIsNull = "";
            if(!TextUtils.isEmpty(message.mText)) {
                // Plain text is cut only when it is longer than endIndex. Empty or missing text
                // becomes the HTML form of an empty string.
                if ((endIndex > startIndex) && (message.mText.length() > endIndex)) {
                    mTextIsNull = message.mText.substring(0, endIndex);
                } else {
                    mTextIsNull = message.mText;
                }
            }
            message.mText = QuotedTextOperations.toHtml(mTextIsNull);
        }
    }

    private void loadDraftAttachment(EmailContent.Message message, int endIndex, int startIndex) {
        MessageCompose.this.loadAttachments(message.mId, mAccount,
                new AttachmentLoadedCallback() {
                    @Override
                    public void onAttachmentLoaded(EmailContent.Attachment[] attachments) {
                        reloadContent(attachments);
                        // Only when inline images were found are the quoted text and body shown
                        // again, since their cid references now point to content URIs.
                        if (mInlineAttachments.size() >= 1) {
                            LogUtils.warn("MessageCompose",
                                    "resumeDraft->onMessageLoaded refresh processDraftMessage");
                            if (endIndex > startIndex) {
                                displayQuotedText(mDraft.mTextReply, mDraft.mHtmlReply);
                            }
                            if (mMessageHtmlContentView != null
                                    && mMessageHtmlContentView.getVisibility() == View.VISIBLE
                                    && !TextUtils.isEmpty(mDraft.mText)) {
                                showHtmlContentView(mDraft.mText);
                            }
                        }
                        if (HwUtility.isEnableSyncDraft()) {
                            // Loader id 1 is started only when draft sync is enabled.
                            getLoaderManager().initLoader(1, null, MessageCompose.this);
                        }
                    }
                });
    }

    private void reloadContent(EmailContent.Attachment[] attachments) {
        // Only mInitAttachments is reset here. mInlineAttachments keeps earlier entries.
        mInitAttachments.clear();
        for (EmailContent.Attachment attachment : attachments) {
            // The reply is re-read from mDraft for every attachment, so replacements build up. The
            // escaped form is stored back only when an attachment is found in it.
            String mHtmlReply = mDraft.mHtmlReply;
            if (mHtmlReply != null) {
                mHtmlReply = HwUtils.escapeIllgalChar(mHtmlReply);
            }
            if (isExistAttachementInBodyHtml(mHtmlReply, attachment.mContentId)) {
                LogUtils.warn("MessageCompose",
                        "resumeDraft->onMessageLoaded->if isExistInBody are true, should"
                        + " reload content");
                String tempUri = attachment.filterContentUri();
                // The cache is keyed by content URI, so an attachment found in both reply and body
                // stays a single entry.
                mCacheAttachmentOfHtml.put(tempUri, attachment);
                mHtmlReply = replaceCidInSrc(mHtmlReply, attachment.mContentId, tempUri);
                mDraft.mHtmlReply = replaceCidInBackground(mHtmlReply, attachment.mContentId,
                        tempUri);
                mInlineAttachments.add(attachment);
            }
            if (isExistAttachementInBodyHtml(mDraft.mText, attachment.mContentId)) {
                LogUtils.warn("MessageCompose",
                        "resumeDraft->onMessageLoaded->if isExistInRichText true, should"
                                + " reload content");
                String tempUri = attachment.filterContentUri();
                mCacheAttachmentOfHtml.put(tempUri, attachment);
                mDraft.mText = replaceCidInSrc(mDraft.mText, attachment.mContentId,
                        tempUri);
                mDraft.mText = replaceCidInBackground(mDraft.mText, attachment.mContentId,
                        tempUri);
                mInlineAttachments.add(attachment);
            }
            // Only attachments that are neither an inline image type nor referenced from the body
            // are listed as regular attachments and remembered as initial ones.
            if (!AttachmentUtilities.isInlineImage(attachment.mContentId, attachment.mMimeType)
                    && !mInlineAttachments.contains(attachment)) {
                addAttachment(attachment, true);
                mInitAttachments.add(attachment);
            }
        }
    }

    @VisibleForTesting
    void processDraftMessage(EmailContent.Message message, boolean restoreViews) {
        // Each header is parsed once and used for both the initial-message snapshot and the
        // recipient chips.
        Address[] to = Address.fromHeader(message.mTo);
        Address[] cc = Address.fromHeader(message.mCc);
        Address[] bcc = Address.fromHeader(message.mBcc);
        mInitialMessage.setTo(setInitialMessageAddress(to));
        mInitialMessage.setCc(setInitialMessageAddress(cc));
        mInitialMessage.setBcc(setInitialMessageAddress(bcc));

        // Restore the subject and recipient fields from the draft only when asked to.
        if (restoreViews) {
            mSubjectView.setText(message.mSubject);
            mHwComposeSmimeEx.setSecurityState(message);
            // To is always committed, even when empty. Cc and Bcc are committed only when they
            // have addresses.
            mToView.addAddressesAndCommitChips(to, false);
            if (cc.length > 0) {
                mCcView.addAddressesAndCommitChips(cc, false);
            }
            if (bcc.length > 0) {
                mBccView.addAddressesAndCommitChips(bcc, false);
            }
        }
        showHtmlContentView(message.mText);
        setNewMessageFocus();
        // An explicitly selected priority is applied to the message first, then the draft's own
        // priority is set.
        if (!TextUtils.isEmpty(mSelectedItem)) {
            updateMessagePriority(message);
        }
        setPriorityForDraftMessage(message);
        displayQuotedText(message.mTextReply, message.mHtmlReply);
        // 0x20000: the draft does not include the quoted text
        setIncludeQuotedText((mDraft.mFlags & 0x20000) == 0, false);
        // The send button here depends only on the draft's addresses, not on attachment size.
        mSendbtn.setEnabled(!isDraftMessageAllAddressEmpty());
    }
}
