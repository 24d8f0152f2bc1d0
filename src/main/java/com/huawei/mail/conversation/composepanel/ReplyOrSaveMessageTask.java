/*
 * Builds a reply to a conversation's message and either sends it or saves it as a draft, doing all
 * database work on a background thread. The caller creates the task with the reply text and
 * attachments and may call setMessageId and setCallBack before running it. doInBackground calls
 * replyMessage, which fills in the sender, recipients, subject, quoted body and signature. It then
 * hands the message to ComposeUtil.sendOrSaveMessage. The resulting row id comes back to
 * onSuccess, which reports it to the callback.
 */
package com.huawei.mail.conversation.composepanel;

import android.content.Context;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.emailcommon.utility.Utility;
import com.android.mail.providers.Conversation;
import com.huawei.email.R;
import com.huawei.email.utils.ComposeUtil;
import com.huawei.email.utils.RichSignatureHelper;
import com.huawei.emailcommon.AggregationStrategy;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.QuotedTextOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ReplyOrSaveMessageTask extends EmailAsyncTask<Void, Void, Long> {
    private Context mContext;

    private Conversation mQuotedConversation;

    private String mReplyText;

    private final boolean mIsSend;

    /**
     * Holds the task's own copy of the caller's attachments, filled in the constructor, so later
     * changes to the caller's list do not reach the message.
     */
    private ArrayList<EmailContent.Attachment> mAttachments = new ArrayList<>();

    private Address mCurrentAccountAddress;

    private CallBack mCallBack;

    /**
     * Set through setCallBack; replyMessage reads it to decide whether a successful draft save
     * shows a toast, and a send never shows one.
     */
    private boolean mIsNeedShowToast;

    /**
    * Id for the updated Message in the database.
    */
    private long mMessageId = -1L;

    public interface CallBack {
        void onSaveSuccess(long messageId);
    }

    public ReplyOrSaveMessageTask(Context context, Conversation quotedConversation, String replyText,
                                  ArrayList<EmailContent.Attachment> attachments, boolean isSend) {
        super(null);
        this.mContext = context;
        this.mQuotedConversation = quotedConversation;
        this.mReplyText = replyText;
        this.mIsSend = isSend;
        mAttachments.addAll(attachments);
    }

    @Override
    protected Long doInBackground(Void... params) {
        long replyMessageId = replyMessage();
        // Emptied only after sendOrSaveMessage has used the list, so the task does not keep the
        // attachments once its work is done.
        mAttachments.clear();
        return replyMessageId;
    }

    @Override
    protected void onSuccess(Long messageId) {
        super.onSuccess(messageId);
        // -1 means no message was built because the conversation, its account URI or its account was missing,
        // so the callback only ever receives a real id.
        if (mCallBack != null && messageId != -1L) {
            mCallBack.onSaveSuccess(messageId);
        }
    }

    private long replyMessage() {
        LogUtils.info("ComposePanelPresenter -> ReplyMessageTask:", "begin to replyMessage");
        if (mQuotedConversation == null || mQuotedConversation.accountUri == null) {
            LogUtils.info("ComposePanelPresenter -> ReplyMessageTask:",
                    "replyMessage direct return lastestReceiveChatConversation");
            return -1;
        }
        // The account id is the last path segment of the conversation's account URI; a segment
        // that does not parse gives -1 as the id to look up.
        long accountId = HwUtils.parseLong(mQuotedConversation.accountUri.getLastPathSegment(), -1);
        Account account = Account.restoreAccountWithId(mContext, accountId);
        if (account == null) {
            LogUtils.info("ComposePanelPresenter -> ReplyMessageTask:",
                    "replyMessage direct return, account not found");
            return -1;
        }
        // Kept in a field because initReplyAddress and getAddressList compare every recipient
        // against its address to keep the user's own address out of To and Cc.
        mCurrentAccountAddress = new Address(account.getEmailAddress(), account.getDisplayName());
        EmailContent.Message message = new EmailContent.Message();
        message.mMessageId = Utility.generateMessageId();
        message.mTimeStamp = System.currentTimeMillis();
        message.mAccountKey = account.mId;
        message.mFrom = new Address(account.getEmailAddress(), account.getSenderName()).pack();
        initReplyAddress(message);
        // set the id of the existed Message
        if (mMessageId != -1) {
            message.mId = mMessageId;
        }

        message.mSubject = ComposeUtil.constructReplyForwardSubject(mQuotedConversation.subject,
                mContext.getResources().getString(R.string.message_reply_ex));
        // Get original Message with Body
        final EmailContent.Message quotedMessage =
                EmailContent.Message.restoreMessageWithId(mContext, mQuotedConversation.id);
        // Both the quoted message and its body are looked up by the conversation's id; with no
        // body found, the reply carries no quoted part.
        EmailContent.Body quotedBody =
                EmailContent.Body.restoreBodyWithMessageId(mContext, mQuotedConversation.id);
        if (quotedBody != null) {
            final String body;
            // HTML content is preferred, and plain text is used only when the HTML is empty, so a
            // body that has both is quoted as HTML.
            if (!TextUtils.isEmpty(quotedBody.mHtmlContent)) {
                body = quotedBody.mHtmlContent;
            } else {
                body = quotedBody.mTextContent;
            }
            message.mHtmlReply = ComposeUtil.getQuotedText(
                    ComposeUtil.getIntroText(mContext, quotedMessage), body);
        }
        AggregationStrategy.setAggregationInfo(mContext, message, quotedMessage);
        String richSignatureImageSource = RichSignatureHelper.getImageSignatureWithLocalPath(mContext, account);
        // The reply text is converted to HTML and followed by two line breaks and the account's
        // image signature, in that order; the quoted original stays separate in mHtmlReply.
        message.mHtml = QuotedTextOperations.toHtml(mReplyText) + "<br><br>" + richSignatureImageSource;

        // mIsSend chooses between sending and saving; after this call message.mId is read both for
        // the toast check and as the task's result.
        ComposeUtil.sendOrSaveMessage(mContext, message, null, mIsSend, mAttachments);
        // The draft toast appears only when the message has an id other than -1, the task is
        // saving rather than sending, and setCallBack asked for it.
        if (message.mId != -1 && !mIsSend && mIsNeedShowToast) {
            HwUtils.showToast(mContext, mContext.getResources().getString(R.string.easymail_save_display_drafts),
                    false);
        }

        message.toContentValues();
        LogUtils.info("ComposePanelPresenter -> ReplyMessageTask:", "end to replyMessage");

        return message.mId;
    }

    /**
     * Fills To and Cc from the quoted conversation, sharing one map keyed by lower-cased address
     * so that no address appears twice across both lists and the account's own address is dropped.
     * Example with account me@y, sender a@x, To "me@y, b@z" and Cc "B@z, c@w": To becomes a@x, b@z
     * and Cc becomes c@w.
     */
    private void initReplyAddress(EmailContent.Message message) {
        final HashMap<String, Address> toMap = new HashMap<String, Address>();
        Address replyToAddress = new Address(mQuotedConversation.getSenderAddress(),
                mQuotedConversation.getSenderDisplayName());
        String replyAddressName = replyToAddress.getAddress().toLowerCase(Locale.ENGLISH);
        // The sender enters the map only when it is not the account itself; getAddressList takes a
        // non-empty map as the sign that the sender should lead the To list.
        if (!replyToAddress.getAddress().equalsIgnoreCase(mCurrentAccountAddress.getAddress())) {
            toMap.put(replyAddressName, replyToAddress);
        }

        final ArrayList<Address> toList = getAddressList(toMap, mQuotedConversation.toAddress,
                mCurrentAccountAddress.getAddress(), replyToAddress);
        message.mToAddress = toList;
        // When every candidate was filtered out, for example a message the account sent only to
        // itself, the sender is used anyway so To is never empty.
        if (message.mToAddress.size() == 0) {
            message.mToAddress.add(replyToAddress);
        }

        // Reuses toMap, which now holds the sender and all To addresses, so Cc gets only new
        // addresses; passing null keeps the sender from being prepended.
        final ArrayList<Address> ccArray = getAddressList(toMap, mQuotedConversation.ccAddress,
                mCurrentAccountAddress.getAddress(), null);
        message.mCcAddress = ccArray;
    }

    /**
     * Parses a header string and returns the addresses that differ from the account, ignoring
     * case, and are not already keyed in toList; each returned address is also added to toList.
     */
    private ArrayList<Address> getAddressList(HashMap<String, Address> toList, String addresses,
            String account, Address replyToAddress) {
        Address addressArray[] = Address.fromHeader(addresses);
        ArrayList<Address> addressList = new ArrayList<Address>();
        // Only the To call passes a replyToAddress, and at that point the map is non-empty only if
        // initReplyAddress put the sender in it.
        if (replyToAddress != null && toList.size() > 0) {
            addressList.add(replyToAddress);
        }
        for (Address address : addressArray) {
            // Keys use lower case in Locale.ENGLISH, so one address written in different cases
            // maps to a single entry whatever the device locale.
            String addressName = address.getAddress().toLowerCase(Locale.ENGLISH);
            if (!address.getAddress().equalsIgnoreCase(account) && !toList.containsKey(addressName)) {
                toList.put(addressName, address);
                addressList.add(address);
            }
        }

        return addressList;
    }

    /**
     * Must be called before the task runs, since replyMessage reads the toast flag and onSuccess
     * reads the callback; a null callback means the id is not reported.
     */
    public void setCallBack(CallBack callback, boolean isNeedShowToast) {
        mCallBack = callback;
        mIsNeedShowToast = isNeedShowToast;
    }

    /**
     * Takes effect only if called before execution, because replyMessage reads the value while
     * building the message.
     */
    public void setMessageId(long messageId) {
        mMessageId = messageId;
    }
}
