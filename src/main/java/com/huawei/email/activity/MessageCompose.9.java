package com.huawei.email.activity;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.AttachmentUtilities;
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
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.AccessibilityUtils;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.chips.ChipsEditText;
import com.huawei.mail.chips.EmailChipsContainer;
import com.huawei.mail.compose.ClipboardAttachmentPasteCallback;
import com.huawei.mail.compose.EditableWebView;
import com.huawei.mail.conversation.RecipientAddressUtils;
import com.huawei.mail.ui.HwSubjectEditText;
import com.huawei.mail.ui.MessageWebViewListener;
import com.huawei.mail.ui.TranslateContentView;
import com.huawei.mail.utils.AttachmentHelper;
import com.huawei.mail.utils.ClipboardAttachmentUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MessageCompose extends BaseHwToolbarActivity implements View.OnClickListener, View.OnFocusChangeListener,
        DeleteMessageConfirmationDialog.Callback, EmailChipsContainer.Callback,
        AttachmentTypeSelectDialog.AddAttachmentCallback, TranslateContentView.Callback,
        LoaderManager.LoaderCallbacks<List<EmailContent.Attachment>>, EditableWebView.HandleDragDataCallback,
        EditorMainMenu.Callback, EditorTextFormatMenu.Callback, ColorPalette.Callback,
        ImageUtil.LoadRotatedImageTaskCallback, ClipboardAttachmentPasteCallback,
        ClipboardAttachmentUtils.ClipboardAttCallBack,
        MessageWebViewListener.CopyImageOfAttachmentCallback {

    private boolean mDraftNeedsSaving;

    private ChipsEditText mToView;
    private ChipsEditText mCcView;
    private ChipsEditText mBccView;
    private HwSubjectEditText mSubjectView;
    private EmailChipsContainer mToRow;
    private EmailChipsContainer mCcRow;
    private EmailChipsContainer mBccRow;
    private ImageView mExpansionAttachmentBtn;
    private ListView mAttachmentContentView;
    private TextView mAttachmentsSummary;
    private ViewGroup mAttachmentsHeaderContainer;
    private ArrayList<EmailContent.Attachment> mAttachments = new ArrayList<>();
    private final ArrayList<EmailContent.Attachment> mNeedResizedImageAttachment = new ArrayList<>();
    private ArrayList<EmailContent.Attachment> mInitAttachments = new ArrayList<>();
    private int mMaxAttachmentSize;
    private boolean mWithAttachment = false;

    private EditableWebView mMessageHtmlContentView;
    private Context mMessageComposeContext;

    private Account mAccount;
    private ArrayList<Account> mSenders;
    private InitialMessage mInitialMessage = new InitialMessage();
    private String mAction;

    @VisibleForTesting
    void setupAddressViews(EmailContent.Message refMessage, Account account, boolean replyAll) {
        // Clear the current addresses
        clearAddressViews();

        // Process To: addresses
        Address[] toAddresses = Address.fromHeader(refMessage.mReplyTo);
        // Stays null on a plain reply, so the initial Cc is built from null.
        Address[] ccAddresses = null;
        if (!replyAll) {
            if (toAddresses.length == 0) {
                // No Reply-To, reply to the sender
                toAddresses = Address.fromHeader(refMessage.mFrom);
            }
            for (Address address : toAddresses) {
                RecipientAddressUtils.updateAddressDisplayName(address);
            }
            mToView.addAddressesAndCommitChips(toAddresses, true);
        } else {
            // Process ReplyAll
            final String ourAddress = account.mEmailAddress;
            // Keyed by the lowercased address so entries differing only in case collapse into one;
            // a later put for the same key replaces the earlier address.
            final HashMap<String, Address> replyToMap = new HashMap<>();
            if (toAddresses.length != 0) {
                // Remember the Reply-To addresses
                for (Address address : toAddresses) {
                    replyToMap.put(address.getAddress().toLowerCase(Locale.ENGLISH), address);
                }
            }

            // Add the From: addresses
            toAddresses = Address.fromHeader(refMessage.mFrom);
            for (Address address : toAddresses) {
                // Do not add current user address or addresses already in the list
                if (!replyToMap.containsKey(address.getAddress().toLowerCase(Locale.ENGLISH))
                        && !address.getAddress().equalsIgnoreCase(ourAddress)) {
                    replyToMap.put(address.getAddress().toLowerCase(Locale.ENGLISH), address);
                }
            }
            // The To list must be built before the Cc list below, because this call adds every
            // kept To address to replyToMap, so a Cc entry already in Reply-To, From or To is
            // dropped. Example: our address me@x, From a@x, To me@x and b@x, Cc b@x and c@x gives
            // To a@x, b@x and Cc c@x.
            Address[] replyToAddresses = getAddressesFromSourceMessage(refMessage.mTo,
                    ourAddress, replyToMap, true);
            // If nothing is left (no Reply-To, and From and To hold only our own address), the raw
            // From list is kept, which may then hold our own address.
            if (replyToAddresses.length != 0) {
                toAddresses = replyToAddresses;
            }
            mToView.addAddressesAndCommitChips(toAddresses, true);

            ccAddresses = getAddressesFromSourceMessage(refMessage.mCc,
                    ourAddress, replyToMap, false);
            mCcView.addAddressesAndCommitChips(ccAddresses, true);
        }

        mInitialMessage.setTo(setInitialMessageAddress(toAddresses));
        mInitialMessage.setCc(setInitialMessageAddress(ccAddresses));

        showCcBccFieldsIfFilled();
    }

    /**
     * Returns the addresses for ReplyAll, filtering out the primary address and duplicates
     */
    private static Address[] getAddressesFromSourceMessage(String source, String primary,
        HashMap<String, Address> replyToMap, boolean replyToMapAdded) {
        // Keys of replyToMap are addresses lowercased with Locale.ENGLISH; every address kept here
        // is also put into the map, so the caller's map grows with each call.
        ArrayList<Address> addressList = new ArrayList<>();
        final Address[] sourceAddresses = Address.fromHeader(source);
        if (replyToMapAdded) {
            // Reply-To and From entries come first, in HashMap order rather than header order; the
            // source addresses follow in header order.
            for (Map.Entry<String, Address> entry : replyToMap.entrySet()) {
                Address replyToMapValue = entry.getValue();
                RecipientAddressUtils.updateAddressDisplayName(replyToMapValue);
                addressList.add(replyToMapValue);
            }
        }

        for (Address address : sourceAddresses) {
            //Make sure the source is not forwarding to their own account
            // and we do not add duplicates
            if (!address.getAddress().equalsIgnoreCase(primary)
                    && !replyToMap.containsKey(address.getAddress().toLowerCase(Locale.ENGLISH))) {
                RecipientAddressUtils.updateAddressDisplayName(address);
                replyToMap.put(address.getAddress().toLowerCase(Locale.ENGLISH), address);

                addressList.add(address);
            }
        }
        return addressList.toArray(new Address[addressList.size()]);
    }

    private void clearAddressViews() {
        mToView.setText("");
        mCcView.setText("");
        mBccView.setText("");
    }

    /**
     * Fills the address, subject and quoted text fields from the source message for a reply or forward.
     */

    @VisibleForTesting
    void processSourceMessage(EmailContent.Message message, Account account, boolean bodyIsTruncated) {
        // A null subject becomes empty before the reply or forward prefix is added.
        String subject = message.mSubject;
        if (subject == null) {
            subject = "";
        }
        if ("com.android.email.intent.action.REPLY".equals(mAction)
                || "com.android.email.intent.action.REPLY_ALL".equals(mAction)) {
            // We're replying to an existing message
            setupAddressViews(message, account, "com.android.email.intent.action.REPLY_ALL".equals(mAction));
            subject = ComposeUtil.constructReplyForwardSubject(subject, getString(R.string.message_reply_ex));
            mSubjectView.setText(subject);
            // Quoted text is shown only when bodyIsTruncated is true.
            if (bodyIsTruncated) {
                displayQuotedText(message.mText, message.mHtml);
                setIncludeQuotedText(true, false);
            }
        } else if ("com.android.email.intent.action.FORWARD".equals(mAction)) {
            // Forward.
            clearAddressViews();
            subject = ComposeUtil.constructReplyForwardSubject(subject, getString(R.string.message_forward_ex));
            mSubjectView.setText(subject);
            if (bodyIsTruncated) {
                displayQuotedText(message.mText, message.mHtml);
                setIncludeQuotedText(true, false);
            }
        } else {
            // An unexpected action is only logged; the Cc/Bcc fields and focus are still updated
            // below.
            LogUtils.warn("MessageCompose", "Unexpected action for a call to processSourceMessage" + mAction);
        }
        showCcBccFieldsIfFilled();
        setNewMessageFocus();
    }

    /**
     * Merges source attachments into the given list, or removes same-named ones from it, mutating
     * that list. Returns true if any attachment was added or deleted.
     */
    @VisibleForTesting
    boolean processSourceMessageAttachments(List<EmailContent.Attachment> attachments,
            List<EmailContent.Attachment> sourceAttachments, boolean allowUnnamedAttachments) {
        // Build & use a map of Attachments for quick & easy lookup
        HashMap<String, EmailContent.Attachment> nameOnlyMap = new HashMap<>();
        // Keyed by file name only; with duplicate names the later attachment wins, so only that
        // one can be deleted below.
        for (EmailContent.Attachment att : attachments) {
            nameOnlyMap.put(att.mFileName, att);
        }
        boolean haveAttachments = false;
        if (allowUnnamedAttachments) {
            // Add source attachments not already present, skipping inline images
            for (EmailContent.Attachment attachment : sourceAttachments) {
                // The map is not updated in this loop, so two source attachments sharing a name
                // not yet present are both added.
                if (!nameOnlyMap.containsKey(attachment.mFileName) &&
                        !AttachmentUtilities.isInlineImage(attachment.mContentId,attachment.mMimeType)) {
                    attachments.add(attachment);
                    haveAttachments = true;
                }
            }
        } else {
            // Delete the attachments whose names match a source attachment
            for (EmailContent.Attachment attachment : sourceAttachments) {
                if (nameOnlyMap.containsKey(attachment.mFileName)) {
                    deleteAttachment(attachments, nameOnlyMap.get(attachment.mFileName));
                    haveAttachments = true;
                }
            }
        }
        // Snapshot of the list after merging or deleting, taken on both paths.
        mInitAttachments.clear();
        mInitAttachments.addAll(attachments);
        return haveAttachments;
    }

    /**
     * Focus priority: empty To row, then empty subject, then the body only if visible; otherwise
     * focus is left unchanged.
     */
    private void setNewMessageFocus() {
        if (mToRow.isEmpty()) {
            mToView.requestFocus();
        } else if (mSubjectView.length() == 0) {
            mSubjectView.requestFocus();
        } else if (mMessageHtmlContentView.getVisibility() == View.VISIBLE) {
            setMessageHtmlContentViewFocus();
        }
    }

    /**
     * Focus is requested 200 ms later; the view field is checked again because it may be null by
     * then. With TalkBack on, accessibility focus follows after another 200 ms, 400 ms in all.
     */
    private void setMessageHtmlContentViewFocus() {
        // Focus the body after a short delay
        mMessageHtmlContentView.postDelayed(() -> {
            if (mMessageHtmlContentView == null) {
                return;
            }
            mMessageHtmlContentView.requestFocus();
            if (isReply() || isReplyAll()) {
                mMessageHtmlContentView.needToUpdateToolbarState();
                if (AccessibilityUtils.isTalkBackEnable(MessageCompose.this)) {
                    mMessageHtmlContentView.postDelayed(() -> {
                        if (mMessageHtmlContentView != null) {
                            mMessageHtmlContentView
                                    .performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                        }
                    }, 200L);
                }
            }
        }, 200L);
    }

    private boolean isForward() {
        return "com.android.email.intent.action.FORWARD".equals(mAction);
    }

    private boolean isReplyWithAttachment() {
        return "com.android.email.intent.action.REPLY".equals(mAction) && mWithAttachment;
    }

    private boolean isReplyAllWithAttachment() {
        return "com.android.email.intent.action.REPLY_ALL".equals(mAction) && mWithAttachment;
    }

    private boolean isReply() {
        return "com.android.email.intent.action.REPLY".equals(mAction);
    }

    private boolean isReplyAll() {
        return "com.android.email.intent.action.REPLY_ALL".equals(mAction);
    }

    private static String getAccountSignature(Account account) {
        // A null account gives a null signature.
        return account == null ? null : account.mSignature;
    }

    private static String getAccountSignatureWithWebView(Context context, Account account) {
        return RichSignatureHelper.getImageSignatureWithLocalPath(context, account);
    }

    private void restoreAccountById(long accountId) {
        Account account = Account.restoreAccountWithId(this, accountId);
        setAccount(account);
    }

    private static boolean isExistAttachementInBodyHtml(String bodyHtml, String imgRef) {
        // Plain substring match; an empty body or reference gives false.
        if(TextUtils.isEmpty(bodyHtml) || TextUtils.isEmpty(imgRef)) {
            return false;
        }
        return bodyHtml.contains(imgRef);
    }

    private String constructAttachemntsSummary() {
        Context context = getApplicationContext();
        if (context == null) {
            return "";
        }
        int totalAttachments = mAttachmentContentView.getCount();
        String totalAttachmentsSize = getFormatTotalAttachmentsSize();
        String maxAttachmentsSize = getFormatMaxAttachmentsSize();
        // The count is passed twice: once to pick the plural form, once as a format argument.
        return ComposeUtil.safeGetString(context, R.plurals.total_attachments_info_compose,
                totalAttachments, totalAttachments, totalAttachmentsSize, maxAttachmentsSize);
    }

    private String getFormatTotalAttachmentsSize() {
        long totalAttachmentsSize = AttachmentUtils.getTotalAttachmentsSize(mAttachments);
        return AttachmentHelper.safeFormatSize(getApplicationContext(),
                totalAttachmentsSize, false);
    }

    private String getFormatMaxAttachmentsSize() {
        return AttachmentHelper.safeFormatSize(getApplicationContext(), mMaxAttachmentSize,
                true);
    }

    private void setAttachmentsSummaryVisibility(boolean visible) {
        mAttachmentsHeaderContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updateAttachmentsListVisibility() {
        // Toggles: a visible list is collapsed, a hidden or gone one is expanded.
        updateAttachmentsListVisibility(mAttachmentContentView.getVisibility() != View.VISIBLE);
    }

    private void updateAttachmentsListVisibility(boolean visible) {
        if (visible) {
            mAttachmentContentView.setVisibility(View.VISIBLE);
            mExpansionAttachmentBtn.setImageResource(R.drawable.ic_public_arrow_up);
            mExpansionAttachmentBtn
                .setContentDescription(getResources().getString(R.string.expand_completion_status));
            AccessibilityUtils.sendTalkBackEvent(HwUtils.getAppContext(), getResources()
                    .getString(R.string.expand_completion_status) + getResources()
                    .getString(R.string.attachment_title));
        } else {
            mAttachmentContentView.setVisibility(View.GONE);
            mExpansionAttachmentBtn.setImageResource(R.drawable.ic_public_arrow_down);
            mExpansionAttachmentBtn
                .setContentDescription(getResources().getString(R.string.collapse_completion_status));
            AccessibilityUtils.sendTalkBackEvent(HwUtils.getAppContext(), getResources()
                    .getString(R.string.collapse_completion_status) + getResources()
                    .getString(R.string.attachment_title));
        }
    }

    private void updateAttachmentsSummary() {
        // The summary header shows only for two or more attachments, and then the list is
        // expanded.
        if (mAttachmentContentView.getCount() >= 2) {
            setAttachmentsSummaryVisibility(true);
            String attachmentsSummary = constructAttachemntsSummary();
            mAttachmentsSummary.setText(attachmentsSummary);
            // Attachments count >= 2, set list view default expanded.
            updateAttachmentsListVisibility(true);
        } else {
            setAttachmentsSummaryVisibility(false);
        }
    }

    private boolean onSendWithSanityChecks(boolean isForwardSync, boolean isActivityTerminate) {
        // Always returns true; an empty subject shows a confirmation dialog instead of going on to
        // the image check.
        if (isSubjectEmpty()) {
            showSendConfirmDialog(R.string.confirm_send_message_with_no_subject_new,
                    isForwardSync, isActivityTerminate);
            return true;
        }
        onSendWithCheckImageNeedResize();
        return true;
    }

    private void onSenderAccountChanged() {
        if (isOutMaxAttachmentsSize()) {
            AttachmentUtils.showAttachmentsReachedLimitToast(mMessageComposeContext,
                    mMaxAttachmentSize);
        }
        updateAttachmentUi();
    }

    private boolean isOutMaxAttachmentsSize() {
        LogUtils.info("MessageCompose", "isOutMaxAttachmentsSize ->" + mMaxAttachmentSize);
        // A total equal to the limit is still allowed.
        return AttachmentUtils.getTotalAttachmentsSize(mAttachments) > mMaxAttachmentSize;
    }

    private void showSendConfirmDialog(int messageId, boolean isForwardSync, boolean isActivityTerminate) {
        SendConfirmDialogFragment fragment =
                SendConfirmDialogFragment.newInstance(messageId, isForwardSync, isActivityTerminate);
        fragment.show(getFragmentManager(), "send confirm");
    }

    private void finishSendConfirmDialog(boolean isForwardSync, boolean isActivityTerminate) {
        // The confirm path continues into the same image check as a send that has a subject.
        onSendWithCheckImageNeedResize();
    }

    private void onSendOrDelaySendMessage(int syncType) {
        // If any chip row is still loading, sending is retried once after 500 ms; the retry does
        // not check the chips again. The Handler uses the looper of the calling thread.
        if (mToView.isLoadingChips() || mCcView.isLoadingChips()
                || mBccView.isLoadingChips()) {
            LogUtils.debug("MessageCompose", "chips are loading, send delay 500ms");
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        onSendWithoutCheck(syncType);
                    }
                }
            }.sendEmptyMessageDelayed(1, 500);
        } else {
            onSendWithoutCheck(syncType);
        }
    }

    private void onSendWithoutCheck(int syncType) {
        // The changed flag is cleared only after the message has been passed to sendOrSaveMessage.
        sendOrSaveMessage(true, syncType);
        setMessageChanged(false);
        hideSoftInputFrame();
        // Only sync types 0 and 100 finish the activity here; any other value keeps it open until
        // the compression conversion completes.
        boolean isCompressionUp = syncType != 0 && syncType != 100;
        if (isCompressionUp) {
            LogUtils.info("MessageCompose", "Exit MessageCompose after the compression conversion is complete.");
        } else {
            finish();
        }
    }

    private void onSendWithCheckImageNeedResize() {
        hideSoftInputFrame();
        // The field is reused across send attempts, so candidates from an earlier attempt are
        // dropped first.
        mNeedResizedImageAttachment.clear();
        ArrayList<EmailContent.Attachment> needCompressImgAttachment = new ArrayList<>();
        if (mAttachments == null || mAttachments.size() == 0) {
            // Do nothing
        } else {
            for (EmailContent.Attachment attachment : mAttachments) {
                boolean isImageFile = !TextUtils.isEmpty(attachment.mMimeType)
                        && ImageUtil.isImage(attachment.mMimeType);

                if (isImageFile) {
                    // Every image goes into the list shown by the dialog, even one without a
                    // content URI; only the resize list decides whether the dialog appears.
                    needCompressImgAttachment.add(attachment);
                }
                String contentUri = attachment.filterContentUri();
                if (TextUtils.isEmpty(contentUri)) {
                    continue;
                }
                String fileName = Utility.getContentFileName(this, Uri.parse(contentUri));
                boolean isHeifImg = HeifImageUtils.isHeifFormatImage(fileName);
                // 1 MiB (1024 * 1024 bytes). Images strictly larger than this, with a content URI
                // and not HEIF, trigger the resize dialog.
                long maxSize = 1048576L;
                if (isImageFile && attachment.mSize > maxSize && !isHeifImg) {
                    mNeedResizedImageAttachment.add(attachment);
                }
            }
        }
        if (mNeedResizedImageAttachment.size() != 0) {
            // Ask whether to resize the large images before sending
            FragmentManager fragmentManager = getFragmentManager();
            HwUtils.showFragment(fragmentManager,
                    ResizeImageDialogFragment.newInstance(needCompressImgAttachment,
                            mNeedResizedImageAttachment), null);
        } else {
            // With nothing to resize the message goes out with sync type 0, which finishes the
            // activity.
            onSendOrDelaySendMessage(0);
        }
    }

    /**
     * Returns whether the subject is blank.
     */
    public boolean isSubjectEmpty() {
        // A subject of only whitespace counts as empty.
        return TextUtils.getTrimmedLength(mSubjectView.getText()) == 0;
    }

    private void onAccountSpinnerItemClicked(int position) {
        // A missing sender list or an out-of-range position is ignored.
        if (mSenders == null || position >= mSenders.size()) {
            return;
        }

        Account account = mSenders.get(position);
        modifySignatureIfNeeded(mAccount, account);
        // Reported only when switching from an existing account to a different one.
        if (mAccount != null && mAccount.mId != account.mId) {
            EmailBigDataReport.reportData(1090,"");
        }
        // Must run before setAccount, since it compares the current mAccount with the new one.
        setMessageChangedAfterAccountChange(account);
        setAccount(account);
        onSenderAccountChanged();
    }

    private void setMessageChangedAfterAccountChange(Account account) {
        if (mAccount == null || account == null) {
            LogUtils.warn("MessageCompose", "setMessageChangedAfterAccountChange->mAccount or account is null.");
            return;
        }
        if (mAccount.mId != account.mId) {
            mDraftNeedsSaving = true;
        }
    }

    private void setMessageChangedAfterPriorityChange(boolean needSaving) {
        mDraftNeedsSaving = needSaving;
    }

    private void modifySignatureIfNeeded(Account oldAccount, Account account) {
        String oldSignature = getAccountSignature(oldAccount);
        String signature = getAccountSignature(account);
        if (oldSignature == null || signature == null) {
            // Only logs; the body text is not changed here.
            LogUtils.error("MessageCompose","modifySignatureIfNeeded->oldSign or newSign is null." + (oldSignature == null) + (signature == null));
        }
    }

    @Override
    public void moveChipsTo(int currContainerType, Address address) {
        // 0 is To, 1 Cc, 2 Bcc; other types are ignored. The Cc and Bcc cases force the fields
        // visible so the moved chip can be seen.
        switch (currContainerType) {
            case 0:
                mToView.appendAndCommit(address.getDisplayString());
                showOrHideCcBccFields();
                mToView.requestFocus();
                break;
            case 1:
                mCcView.appendAndCommit(address.getDisplayString());
                showCcBccFields();
                mCcView.requestFocus();
                break;
            case 2:
                mBccView.appendAndCommit(address.getDisplayString());
                showCcBccFields();
                mBccView.requestFocus();
                break;
        }
    }

    private void saveAddressesAndFocus(Bundle map) {
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            int type = -1;
            // Focus types: -1 when the view is not listed or no EmailChipsContainer ancestor is
            // found, the container type for a chip field, -5 quoted text, 3 subject, 5 body.
            switch (currentFocus.getId()) {
                case R.id.chips_edit:
                    ViewGroup parent = (ViewGroup) currentFocus.getParent();
                    while (parent != null) {
                        if (parent instanceof EmailChipsContainer) {
                            type = ((EmailChipsContainer) parent).getType();
                            break;
                        } else {
                            parent = (ViewGroup) parent.getParent();
                        }
                    }
                    break;
                case R.id.quoted_text:
                    type = -5;
                    break;
                case R.id.subject:
                    type = 3;
                    break;
                case R.id.message_compose_body_edit:
                    type = 5;
                    break;
                default:
                    break;
            }
            // Written only when some view has focus; with none, no focus key is stored.
            map.putInt("state_key_focus_view_type", type);
        }
        ArrayList<Address> toAdrs = mToRow != null ? mToRow.getAddresses() : null;
        // Missing or empty rows are not stored, so an absent key means no addresses for that row.
        if (toAdrs != null && !toAdrs.isEmpty()) {
            map.putParcelableArrayList("state_key_to_addresses", toAdrs);
        }
        ArrayList<Address> ccAdrs = mCcRow != null ? mCcRow.getAddresses() : null;
        if (ccAdrs != null && !ccAdrs.isEmpty()) {
            map.putParcelableArrayList("state_key_cc_addresses", ccAdrs);
        }
        ArrayList<Address> bccAdrs = mBccRow != null ? mBccRow.getAddresses() : null;
        if (bccAdrs != null && !bccAdrs.isEmpty()) {
            map.putParcelableArrayList("state_key_bcc_addresses", bccAdrs);
        }
    }
}
