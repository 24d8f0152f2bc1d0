package com.huawei.email.activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.android.baseutils.LogUtils;
import com.android.common.contacts.DataUsageStatUpdater;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.mail.ui.BaseHwToolbarActivity;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.email.richeditor.ColorPalette;
import com.huawei.email.richeditor.EditorMainMenu;
import com.huawei.email.richeditor.EditorTextFormatMenu;
import com.huawei.email.utils.ComposeUtil;
import com.huawei.email.utils.HeifImageUtils;
import com.huawei.email.utils.ImageUtil;
import com.huawei.emailcommon.AggregationStrategy;
import com.huawei.emailcommon.utility.DataSecUtil;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.chips.EmailChipsContainer;
import com.huawei.mail.compose.ClipboardAttachmentPasteCallback;
import com.huawei.mail.compose.EditableWebView;
import com.huawei.mail.ui.MessageWebViewListener;
import com.huawei.mail.ui.TranslateContentView;
import com.huawei.mail.utils.ClipboardAttachmentUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.regex.PatternSyntaxException;

public class MessageCompose extends BaseHwToolbarActivity implements View.OnClickListener,
        View.OnFocusChangeListener, DeleteMessageConfirmationDialog.Callback, EmailChipsContainer.Callback,
        AttachmentTypeSelectDialog.AddAttachmentCallback,
        LoaderManager.LoaderCallbacks<List<EmailContent.Attachment>>, EditableWebView.HandleDragDataCallback,
        EditorMainMenu.Callback, EditorTextFormatMenu.Callback, ColorPalette.Callback,
        ImageUtil.LoadRotatedImageTaskCallback, ClipboardAttachmentPasteCallback,
        ClipboardAttachmentUtils.ClipboardAttCallBack, MessageWebViewListener.CopyImageOfAttachmentCallback,
        TranslateContentView.Callback {
    /**
     * Running send/save tasks, keyed by task id. A task adds itself in its constructor and removes
     * itself in onSuccess. This lets a later load wait on a save that is still in progress.
     */
    private static final ConcurrentHashMap<Long, SendOrSaveMessageTask> ACTIVE_SAVED_TASKS;

    private EmailChipsContainer mToRow;
    private EmailChipsContainer mCcRow;
    private EmailChipsContainer mBccRow;
    private Bundle mOutState;
    private EditableWebView mMessageHtmlContentView;
    private EmailContent.Message mSource;
    /**
     * Send/save tasks lock on this object while they build and store the draft.
     */
    private EmailContent.Message mDraft = new EmailContent.Message();
    private Account mAccount;
    private String mAction;
    private boolean mIsSendOrSave;
    private ProgressDialog mProgressDialog;

    private EditableWebView mQuotedText;
    private ArrayList<EmailContent.Attachment> mAttachments = new ArrayList<>();
    private ArrayList<EmailContent.Attachment> mSaveAttachments = new ArrayList<>();
    private boolean mIsQuicklyReplyFromChat;
    private HwCustMessageCompose mCustMessageCompose;
    private final ArrayList<EmailContent.Attachment> mNeedResizedImageAttachment = new ArrayList<>();
    /**
     * These ids are deleted during the next send or save.
     */
    private List<Long> mAttachmentToBeDeletedDelay = new ArrayList<>();
    private ArrayList<EmailContent.Attachment> mInlineAttachments = new ArrayList<>();
    private final EmailAsyncTask.Tracker mTaskTracker = new EmailAsyncTask.Tracker();
    private HwMessageComposeSmimeEx mHwComposeSmimeEx = HwMessageComposeSmimeEx.getInstance();
    /**
     * This maps an inline attachment's content URI to the attachment. It is filled in when
     * downloaded inline attachments arrive.
     */
    private Map<String, EmailContent.Attachment> mCacheAttachmentOfHtml = new HashMap<String, EmailContent.Attachment>();

    private interface AttachmentLoadedCallback {
        void onAttachmentLoaded(EmailContent.Attachment[] attachments);
    }

    private interface OnMessageLoadHandler {
        public void onMessageLoaded(EmailContent.Message message, EmailContent.Body body);

        public void onLoadFailed();
    }

    /**
     * Async task for loading a single message outside the UI thread
     */
    private class LoadMessageTask extends EmailAsyncTask<Void, Void, Object[]> {

        private long mMessageId;
        private final SendOrSaveMessageTask mSaveTask;
        private final OnMessageLoadHandler mCallback;

        /**
         * Passing -1 together with a save task makes the load wait for that save and use the id it
         * produces.
         */
        private LoadMessageTask(long messageId, SendOrSaveMessageTask saveTask, OnMessageLoadHandler
                callback) {
            super(mTaskTracker);
            mMessageId = messageId;
            mSaveTask = saveTask;
            mCallback = callback;
        }

        /**
         * Returns the id of the message to load, waiting for the pending save task if the
         * message has not been saved yet.
         * @return long : the mMessageId
         * @throws InterruptedException : the exception InterruptedException
         * @throws ExecutionException : the exception ExecutionException
         */
        private long getIdToLoad() throws InterruptedException, ExecutionException {
            // An id of -1 means the draft has no row yet. get() blocks this background thread
            // until the pending save finishes, then uses the draft id that save returned. Without
            // a save task, -1 is passed on and the restore below is expected to find nothing.
            if (mMessageId == -1L && mSaveTask != null) {
                mMessageId = mSaveTask.get();
            }
            return mMessageId;
        }

        /**
         * Loads the message, its body and its account.
         * @param params : the Void... params
         * @return Object[] : the messages Object.
         */
        @Override
        protected Object[] doInBackground(Void... params) {
            long idToLoad;
            try {
                idToLoad = getIdToLoad();
            } catch (InterruptedException e) {
                LogUtils.warn("MessageCompose", "LoadMessageTask->doInBackground->Unable to load draft message since existing save task failed: e:" + e.getMessage(), e);
                return null;
            } catch (ExecutionException e) {
                LogUtils.warn("MessageCompose", "LoadMessageTask->doInBackground->Unable to load draft message since existing save task failed: e:" + e.getMessage(), e);
                return null;
            }
            EmailContent.Message message = EmailContent.Message.restoreMessageWithId(MessageCompose.this, idToLoad);
            if (message == null) {
                return null;
            }
            long accountKey = message.mAccountKey;
            Account account = Account.restoreAccountWithId(MessageCompose.this, accountKey);
            EmailContent.Body body;
            try {
                body = EmailContent.Body.restoreBodyWithMessageId(MessageCompose.this, message.mId);
            } catch (IllegalStateException e) {
                LogUtils.warn("MessageCompose", "LoadMessageTask->doInBackground->Exception while loading message body:" + e.getMessage(), e);
                return null;
            } catch (IllegalArgumentException e) {
                LogUtils.warn("MessageCompose", "LoadMessageTask->doInBackground->Exception while loading message body:" + e.getMessage(), e);
                return null;
            } catch (SQLException e) {
                LogUtils.warn("MessageCompose", "LoadMessageTask->doInBackground->Exception while loading message body:" + e.getMessage(), e);
                return null;
            } catch (Exception e) {
                LogUtils.warn("MessageCompose", "LoadMessageTask->doInBackground->Exception while loading message body Unknown exception");
                return null;
            }
            return new Object[]{message, body, account};
        }

        /**
         * Hands the loaded message to the callback, or reports the failure.
         * @param results : the params results
         */
        @Override
        protected void onSuccess(Object[] results) {
            // A null result means a step in doInBackground failed. Anything other than exactly
            // message, body and account is also treated as a failure.
            if (results == null || results.length != 3) {
                mCallback.onLoadFailed();
                return;
            }

            EmailContent.Message message = (EmailContent.Message) results[0];
            EmailContent.Body body = (EmailContent.Body) results[1];
            Account account = (Account) results[2];

            // A missing message, body or account counts as a failed load, and the action and
            // account are left unchanged.
            if (message == null || body == null || account == null) {
                mCallback.onLoadFailed();
                return;
            } else if ("com.android.email.intent.action.EDIT_DRAFT".equals(MessageCompose.this.mAction)) {
                // Rebuild the appropriate action for our newly loaded message based on what type of
                // message we were editing before
                int flags = message.mFlags;
                // The checks run in order and the first set bit wins. Reordering them changes the
                // rebuilt action when more than one of these flags is set.
                if ((flags & 1) != 0) {
                    MessageCompose.this.mAction = "com.android.email.intent.action.REPLY";
                } else if ((flags & 0x200000) != 0) {
                    MessageCompose.this.mAction = "com.android.email.intent.action.REPLY_ALL";
                } else if ((flags & 2) != 0) {
                    MessageCompose.this.mAction = "com.android.email.intent.action.FORWARD";
                } else {
                    MessageCompose.this.mAction = "android.intent.action.SEND";
                }
            }

            // The account is set before the callback runs, so the handler sees the account of the
            // loaded message.
            setAccount(account);
            mCallback.onMessageLoaded(message, body);

            setMessageLoaded(true);
        }
    }

    private class SendOrSaveMessageTask extends
            EmailAsyncTask<Void, Void, Long> {

        private final long mTaskId;
        private final boolean mSend;
        private final Context mContext;
        private final int mQuality;
        private final boolean mEnableResized;

        /**
         * Async task for sending or saving the message while the user is waiting
         *
         * @param taskId : the long taskId
         * @param send : the boolean send
         * @param quality : the int quality
         */
        private SendOrSaveMessageTask(long taskId, boolean send, int quality) {
            // The task is not registered with mTaskTracker, so cancelling the tracked tasks does
            // not stop a send or save already under way.
            super(null);
            mTaskId = taskId;
            mSend = send;
            mContext = getApplicationContext();
            mQuality = quality;
            // Resizing is on for any quality other than 0 or 100. For example, 50 enables it,
            // while 0 and 100 skip both the resize and the progress dialog.
            mEnableResized = (mQuality != 0) && (mQuality != 100);
            // The task is registered before it executes, so a LoadMessageTask created right after
            // it can find it and wait for its id.
            ACTIVE_SAVED_TASKS.put(mTaskId, this);
            // The constructor runs on the calling thread, before doInBackground. The web views and
            // recipient rows are asked to get their content ready here, so it is in place when
            // updateMessage reads it.
            if (mQuotedText != null) {
                mQuotedText.getHtmlByJs();
            }
            if (mMessageHtmlContentView != null) {
                mMessageHtmlContentView.getHtmlByJs();
            }
            mToRow.getReadyToSendOrSave();
            mCcRow.getReadyToSendOrSave();
            mBccRow.getReadyToSendOrSave();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mEnableResized) {
                mProgressDialog = ImageUtil.initProgressDialog(MessageCompose.this, mProgressDlgTimeoutCallback, R.string.progress_dialog_converting);
            }
        }

        /**
         * Sends or saves the draft together with its attachments.
         * @param params : the Void... params
         * @return Long : the mDraft.mId
         */
        @Override
        protected Long doInBackground(Void... params) {
            LogUtils.info("MessageCompose", "SendOrSaveMessageTask");
            // Holding the mDraft lock keeps two send/save tasks from interleaving their changes to
            // the same draft and the shared attachment lists.
            synchronized (mDraft) {
                // The list is rebuilt on every run. Clearing it first stops attachments from an
                // earlier save being counted twice.
                mSaveAttachments.clear();
                updateMessage(mDraft, mAccount, mSend);
                mCustMessageCompose.setMessageInfo(mDraft);
                setMeetingForwardInfo(mDraft);
                if (mSend) {
                    AggregationStrategy.setAggregationInfo(mContext, mDraft, mSource);
                }
                // reconvertDraftContent must run before the content-id lookups below, because
                // those search the converted mHtml and mHtmlReply for each mContentId.
                if (mInlineAttachments.size() >= 1) {
                    reconvertDraftContent();
                    // Inline attachments referenced by the quoted reply are always kept when
                    // saving. When sending, they are kept only if the quoted text is included.
                    if (includeQuotedText() || !mSend) {
                        pushIntoAttachmentList();
                    }
                    pushInlineAttToAttachmentListWithHtmlContent();
                }
                handleRemainingInlineAttachment(mDraft);

                // Images are resized only on send. Saving a draft keeps the originals.
                if (mNeedResizedImageAttachment.size() != 0 && mQuality != 0
                        && mQuality != 100 && mSend) {
                    resizeImage();
                }

                if (!mAttachmentToBeDeletedDelay.isEmpty()) {
                    ComposeUtil.deleteAttachments(mAttachmentToBeDeletedDelay, mContext);
                }
                String action = mCustMessageCompose.modifyActionString(mAction, "::emlaction::");
                // Regular attachments are merged in last. The contains check skips any already
                // added from the inline lists.
                if (mAttachments.size() > 0) {
                    for (EmailContent.Attachment att : mAttachments) {
                        if (!mSaveAttachments.contains(att)){
                            mSaveAttachments.add(att);
                        }
                    }
                }
                ComposeUtil.sendOrSaveMessage(MessageCompose.this, mDraft, action, mSend, mSaveAttachments);
                updateRecipientStats();
                mHwComposeSmimeEx.rmInlineAttachment(mSource, mInlineAttachments, mAttachments);
                // This id is the result that getIdToLoad waits on.
                return mDraft.mId;
            }
        }

        private void updateRecipientStats() {
            if (!mSend) {
                return;
            }
            // Only recipients of sent messages are counted as contacted.
            ArrayList<Address> toAddresses = new ArrayList<Address>();
            toAddresses.addAll(mDraft.mToAddress);
            toAddresses.addAll(mDraft.mCcAddress);
            toAddresses.addAll(mDraft.mBccAddress);
            incrementRecipientsTimesContacted(mContext, toAddresses);
        }

        /**
         * Each image is replaced at its existing position in mAttachments. If loading the resized
         * image gives null, the original stays. The HEIF file is deleted either way, and entries
         * without a content URI are skipped.
         */
        private void resizeImage() {
            LogUtils.info("MessageCompose", "SendOrSaveMessageTask-doInBackground--begin to resizeImage-->quality :" + mQuality);
            for (EmailContent.Attachment resizeAttObject : mNeedResizedImageAttachment) {
                String uriString = resizeAttObject.filterContentUri();
                if (uriString == null) {
                    continue;
                }
                Uri originalImgUri = Uri.parse(uriString);
                long mOriginalImageSize = MessageCompose.this.getFileSizeFromUri(originalImgUri);
                EmailContent.Attachment resizeImageAttachment = null;
                if (DataSecUtil.isActiving()) {
                    LogUtils.debug("MessageCompose", "start to resize attachment: attachment = " + resizeAttObject);
                    Uri mResizedImgUri = ImageUtil.getResizedImageUriInSece(MessageCompose.this.getApplicationContext(), resizeAttObject, mQuality, mOriginalImageSize);
                    resizeImageAttachment = MessageCompose.this.loadAttachmentInfo(mResizedImgUri);
                    DataSecUtil.updateUri(mContext, resizeImageAttachment, resizeAttObject, mAccount.mId);
                    LogUtils.debug("MessageCompose", "end to resize attachment: resizeImageAttachment  = " + resizeImageAttachment);
                } else {
                    Uri mResizedImgUri = ImageUtil.getResizedImageUri(MessageCompose.this.getApplicationContext(), originalImgUri, mQuality, mOriginalImageSize, mAccount.mId);
                    resizeImageAttachment = MessageCompose.this.loadAttachmentInfo(mResizedImgUri);
                }
                HeifImageUtils.deleteHeifFile(MessageCompose.this.getApplicationContext(), resizeAttObject.mContentUri);

                if (resizeImageAttachment != null) {
                    if (mAttachments.contains(resizeAttObject)) {
                        int pos = mAttachments.indexOf(resizeAttObject);
                        mAttachments.set(pos, resizeImageAttachment);
                    }
                }
            }
            LogUtils.warn("MessageCompose", "SendOrSaveMessageTask-doInBackground--end to resizeImage--->quality :" + mQuality);
        }
        /**
         * This is a plain substring test: any occurrence of the content id in the quoted reply
         * counts.
         */
        private boolean isCidContainsInSourceMessage(String cid) {
            // A draft without a quoted reply never matches.
            if (mDraft.mHtmlReply == null) {
                return false;
            }

            if (mDraft.mHtmlReply.contains(cid)) {
                LogUtils.debug("MessageCompose", "isCidContainsInSourceMessage->mHtmlReply contains Inline att , contentId = " + cid);
                return true;
            } else {
                return false;
            }
        }

        private boolean isCidContainsInHtmlContent(String cid) {
            if (mDraft.mHtml == null) {
                return false;
            }
            return mDraft.mHtml.contains(cid);
        }

        private void pushIntoAttachmentList() {
            for (EmailContent.Attachment inlineAtt : mInlineAttachments) {
                if (isCidContainsInSourceMessage(inlineAtt.mContentId) && !mSaveAttachments.contains(inlineAtt)) {
                    mSaveAttachments.add(inlineAtt);
                }
            }
        }

        private void pushInlineAttToAttachmentListWithHtmlContent() {
            for (EmailContent.Attachment inlineAtt : mInlineAttachments) {
                if (isCidContainsInHtmlContent(inlineAtt.mContentId) && !mSaveAttachments.contains(inlineAtt)) {
                    mSaveAttachments.add(inlineAtt);
                }
            }
        }

        /**
         * For each inline attachment, references in the reply, text and HTML bodies are rewritten
         * using its content id. An exception ends the loop, leaving later attachments unconverted,
         * and the save still goes on.
         */
        private void reconvertDraftContent() {
            try {
                for (EmailContent.Attachment att : mInlineAttachments) {
                    String uri = att.filterContentUri();
                    String contentId = att.mContentId;
                    if (mDraft.mHtmlReply != null) {
                        mDraft.mHtmlReply = MessageCompose.this.replaceUriInSrc(mDraft.mHtmlReply, contentId, uri);
                        mDraft.mHtmlReply = MessageCompose.this.replaceUriInBackground(mDraft.mHtmlReply, contentId, uri);
                    }
                    if (mDraft.mText != null) {
                        mDraft.mText = MessageCompose.this.replaceUriInSrc(mDraft.mText, contentId, uri);
                        mDraft.mText = MessageCompose.this.replaceUriInBackground(mDraft.mText, contentId, uri);
                    }
                    if (mDraft.mHtml != null) {
                        mDraft.mHtml = MessageCompose.this.replaceUriInSrc(mDraft.mHtml, contentId, uri);
                        mDraft.mHtml = MessageCompose.this.replaceUriInBackground(mDraft.mHtml, contentId, uri);
                    }
                }
            } catch (PatternSyntaxException e) {
                LogUtils.warn("MessageCompose", "reconvertDraftContent->PatternSyntaxException e: " + e);
            } catch (Exception e) {
                LogUtils.warn("MessageCompose", "reconvertDraftContent Unknown exception");
            }
        }

        /**
         * An empty or null list does nothing. Database or argument failures are logged so that
         * contact statistics never fail a send.
         */
        private void incrementRecipientsTimesContacted(Context context, ArrayList<Address> addresses) {
            if (addresses == null || addresses.isEmpty()) {
                return;
            }
            ArrayList<String> emails = new ArrayList<String>(addresses.size());
            int size = addresses.size();
            for (Address address : addresses) {
                emails.add(address.getAddress());
            }
            DataUsageStatUpdater updater = new DataUsageStatUpdater(context);
            try {
                updater.updateWithAddress(emails);
            } catch (SQLException e) {
                LogUtils.warn("MessageCompose", "incrementRecipientsTimesContacted->Exception e: " + e);
            } catch (IllegalArgumentException e) {
                LogUtils.warn("MessageCompose", "incrementRecipientsTimesContacted->Exception e: " + e);
            } catch (IllegalStateException e) {
                LogUtils.warn("MessageCompose", "incrementRecipientsTimesContacted->Exception e: " + e);
            } catch (Exception e) {
                LogUtils.warn("MessageCompose", "incrementRecipientsTimesContacted Unknown exception");
            }

        }

        /**
         * The dialog timeout and the closing of the compose screen only apply when resizing was
         * enabled, because only then was a progress dialog shown.
         */
        @Override
        protected void onCancelled(Long result) {
            super.onCancelled(result);
            if (mEnableResized) {
                HwUtils.getMainThreadHandler().removeCallbacks(mProgressDlgTimeoutCallback);
                exitCompose();
            }
        }

        @Override
        protected void onSuccess(Long result) {
            if (mEnableResized) {
                HwUtils.getMainThreadHandler().removeCallbacks(mProgressDlgTimeoutCallback);
                exitCompose();
            }
            ACTIVE_SAVED_TASKS.remove(mTaskId);
            if (mSend) {
                // The flag is false only for a quick reply from chat to the same chat as the
                // source message. Every other send passes true.
                boolean chatIsTheSame = mSource != null && mDraft != null && mSource.chatId != null
                        && mDraft.chatId != null && mSource.chatId.equals(mDraft.chatId);
                boolean isQuickReplyFromAssistant = !mIsQuicklyReplyFromChat || !chatIsTheSame;
                Utils.showToastWhenSend(HwUtils.getAppContext(), mAccount.mId,
                        isQuickReplyFromAssistant);
            } else {
                LogUtils.debug("MessageCompose", "onSuccess-->save as draft->draftId = " + result);
            }
            // The activity may have been destroyed while the task ran. In that case only the web
            // view is released. Otherwise the draft id is stored so a restored state points at the
            // saved draft.
            if (!isDestroyed()) {
                mIsSendOrSave = false;
                if (mOutState != null) {
                    mOutState.putLong("com.android.email.activity.MessageCompose.draftId", result);
                }
            } else {
                destroyWebView();
            }
        }
    }

    /**
     * The HTML is requested by script in the constructor, on the calling thread, and then read in
     * the background.
     */
    private class UpdateDraftContent extends EmailAsyncTask<Void, Void, String> {

        private List<EmailContent.Attachment> mData;

        public UpdateDraftContent(List<EmailContent.Attachment> data) {
            super(mTaskTracker);
            this.mData = data;
            if (mMessageHtmlContentView != null) {
                mMessageHtmlContentView.getHtmlByJs();
            }
        }

        @Override
        protected String doInBackground(Void... p) {

            return mMessageHtmlContentView.getHtml();
        }

        @Override
        protected void onSuccess(String result) {
            super.onSuccess(result);
            // Attachment updates are applied only when draft sync is enabled. A null list leaves
            // the draft untouched.
            if (HwUtility.isEnableSyncDraft()) {
                if (mData == null) {
                    return;
                }
                mDraft.mHtml = result;
                boolean uiChange = false;
                for (EmailContent.Attachment delta : mData) {
                    // Entries whose size is below their downloaded size are ignored.
                    if (delta == null || delta.mSize < delta.mUiDownloadedSize) {
                        continue;
                    }
                    ArrayList<EmailContent.Attachment> tmp = new ArrayList<>(mAttachments);
                    for (EmailContent.Attachment ptr : tmp) {
                        // A regular attachment is swapped for the update with the same id unless
                        // the update is already in the list. The replacement moves to the end of
                        // the list.
                        if (ptr != null && ptr.mId == delta.mId && !mAttachments.contains(delta)) {
                            uiChange = true;
                            mAttachments.remove(ptr);
                            mAttachments.add(delta);
                        }
                    }

                    // Iterate over a copy, the list is modified inside the loop
                    tmp = new ArrayList<>(mInlineAttachments);
                    for (EmailContent.Attachment ptr : tmp) {
                        // An inline attachment is swapped only when it is fully downloaded,
                        // meaning size equals downloaded size, and its content id still appears in
                        // the body HTML.
                        if (ptr != null && ptr.mId == delta.mId && mDraft != null
                                && isExistAttachementInBodyHtml(mDraft.mHtml, ptr.mContentId)
                                 && delta.mSize == delta.mUiDownloadedSize) {
                            mInlineAttachments.remove(ptr);
                            mInlineAttachments.add(delta);
                            String originContentUri = delta.filterContentUri();
                            // The cache is keyed by content URI, so a later attachment with the
                            // same URI overwrites the earlier one.
                            mCacheAttachmentOfHtml.put(originContentUri, delta);
                            mDraft.mHtml = MessageCompose.this.replaceCidInSrc(mDraft.mHtml, delta.mContentId, originContentUri);
                            mDraft.mHtml = MessageCompose.this.replaceCidInBackground(mDraft.mHtml, delta.mContentId, originContentUri);
                            LogUtils.debug("MessageCompose", "onLoadFinished-->mInlineAttachments.add -->attachment.mFileName ="
                                    + delta.mFileName + " newAtt.mId =" + delta.mId);
                            // The threshold is 0 when draft sync is on and -1 otherwise. The body
                            // view is refreshed only when the quoted text starts at or before it.
                            int quotedTextStartPos = HwUtility.isEnableSyncDraft() ? 0 : -1;
                            if (mDraft.mQuotedTextStartPos <= quotedTextStartPos) {
                                showHtmlContentView(mDraft.mHtml);
                            }
                        }
                    }
                }
                // The attachment UI is redrawn only if the regular list changed. Inline swaps
                // refresh the body view instead.
                if (uiChange) {
                    updateAttachmentUi();
                }
            }
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
            LogUtils.info("MessageCompose", "onCancel");
        }
    }
}
