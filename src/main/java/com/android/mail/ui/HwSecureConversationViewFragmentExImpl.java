/*
 * Drives the S/MIME side of a secure conversation view. It tracks which message is on screen and
 * keeps that message's body hidden until a background task has decrypted and/or verified it.
 * Progress is reported through toasts and banner views on the controller. updateMessage is the
 * entry point: when the shown id changes it resets state, seeds mVerifyStatus, and starts one
 * LoadMessageTask once the message is loaded. That task decodes through SmimeController, whose
 * callback moves mVerifyStatus through decrypting and verifying, then writes the decoded content
 * to the provider and ends at status 3. saveSecurity records a message with bit 0x10 so that
 * onDestroy can blank its stored body on a worker thread.
 */
package com.android.mail.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.SparseArrayCompat;

import com.android.baseutils.LogUtils;
import com.android.email.provider.Utilities;
import com.android.email.security.SmimeController;
import com.android.email.security.SmimeControllerFactory;
import com.android.emailcommon.internet.MimeMessage;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.CertTrust;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.security.SmimeUtilities;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.mail.browse.ConversationMessage;
import com.android.mail.browse.ConversationPager;
import com.android.mail.browse.ConversationPagerAdapter;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Message;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class HwSecureConversationViewFragmentExImpl extends HwSecureConversationViewFragmentEx {
    private static final String LOG_TAG = "HwSecureConversationViewFragmentExImpl";
    /**
     * Set by onDestroy. The posted UI runnables check it so that late results from the background
     * task leave the views alone after destruction.
     */
    private boolean mIsDestroy = false;
    /**
     * Id recorded by saveSecurity for clearing on destroy. The value -1 means there is nothing to
     * clear, and the clearing thread resets it to -1 when done.
     */
    private long mEncryptedId = -1;
    /**
     * Security bits of the message recorded by saveSecurity. clearEncryptMessage reads this value
     * and may overwrite it.
     */
    private int mSecutiy = -1;
    private SecureConversationViewController mViewController;
    /**
     * Lets updateMessage start LoadMessageTask only once per message. resetSecurity sets it back
     * to true, and reLoadEncryptedMessage sets it to false because that method starts its own
     * task.
     */
    private boolean mIsFirtLoadSmimeTask = true;
    /**
     * Set to true only in the finally block of decodeMessage. Until then showLoadingStatus keeps
     * reporting loading for a loaded secured message.
     */
    private boolean mIsSmimeLoadComplete = false;
    private LoadMessageTask mLoadMessageTask;
    private Handler mHandler = new Handler();
    /**
     * Id of the message last passed to updateMessage. isSameMsgId compares it with mMessageInTask
     * so that results from a task for another message do not touch the current views.
     */
    private long mMessageId;
    /**
     * Message restored by the most recent LoadMessageTask. It is assigned on the background thread
     * and read by the UI runnables.
     */
    private EmailContent.Message mMessageInTask;
    private boolean mIsUserVisible;
    /**
     * Read once when the object is built. Most public hooks below do nothing or return false when
     * it is false.
     */
    private boolean mIsSmimeEnabled = SmimeUtilities.isSmimeEnabled();
    /**
     * Reset to 0 at each task start and set to 1 when decryption succeeds. It becomes 2 when the
     * decoded message is enveloped data without a reported decrypt success, and at 2 updateMessage
     * clears hasAttachments.
     */
    private int mShowSmimeAttach = 0;
    // -1: not verified, 1: decrypting, 2: verifying, 3: load finished
    private int mVerifyStatus = -1;
    /**
     * Set by verifyOk and cleared by resetSecurity. It is exposed through isLocalTrust.
     */
    private boolean mIsLocalTrust = false;

    @Override
    public void setController(SecureConversationViewController controller) {
        mViewController = controller;
    }

    @Override
    public void onDestroy(final Context context) {
        // The clearing thread is started before mIsDestroy is set; it reads mEncryptedId when it
        // runs, not at this point.
        if (mIsSmimeEnabled) {
            clearEncryptMessage(context);
            mIsDestroy = true;
            // For a secured message, its id is dropped from the shared failed-fetch map so the
            // entry does not outlive this view.
            if(null != mViewController && null != mViewController.getMessage()
                    && mViewController.getMessage().security > 0) {
                HwUtils.getFetchEasMessageFailedMap().remove(mViewController.getMessage().id);
            }
        }
    }

    private void clearEncryptMessage(final Context context) {
        // Nothing was recorded by saveSecurity, so there is no stored body to blank.
        if (mEncryptedId < 0) {
            return;
        }
        // The provider reads, deletes and updates below run off the calling thread. mEncryptedId
        // is reset to -1 only after they finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                clearEncryptMessage(context,mEncryptedId);
                mEncryptedId = -1;
            }
        }).start();
    }

    /**
     * Blanks the stored content of an encrypted message by id. It returns early for id -1, a null
     * context, a missing or unencrypted message, or low storage.
     */
    private void clearEncryptMessage(Context context, long messageId) {
        LogUtils.info("HwSecureConversationViewFragmentExImpl",
                "ClearEncryptMessage message.mId:" + messageId);

        if (messageId == -1 || context == null) {
            LogUtils.warn(LOG_TAG, "messageId not valid or context is null");
            return;
        }

        EmailContent.Message message = EmailContent.Message.restoreMessageWithId(context, messageId);
        if (null == message || !message.isEncrypted()) {
            LogUtils.debug("HwSecureConversationViewFragmentExImpl",
                    "message is null or is not Encrypted ,so return");
            return ;
        }
        if (HwUtils.isStorageLow()) {
            LogUtils.warn(LOG_TAG, "clearEncryptMessage failed because Storage is low. ");
            return;
        }
        // Attachment rows for the message are deleted only when mFlagLoaded equals 1.
        if (message.mFlagLoaded == 1) {
            context.getContentResolver().delete
                    (EmailContent.Attachment.ATT_CONTENT_URI,
                            "messageKey=?",
                            new String[] { Long.toString(messageId) }
                    );
        }

        // All five body columns are set to empty strings; the body row itself is kept and only its
        // content is emptied.
        ContentValues cv = new ContentValues();
        cv.put("htmlContent", "");
        cv.put("textContent", "");
        cv.put("htmlReply", "");
        cv.put("textReply", "");
        cv.put("introText", "");

        context.getContentResolver().update(
                        EmailContent.Body.BODY_CONTENT_URI, cv,
                        "messageKey = ?",
                        new String[] { Long.toString(messageId) }
                );

        // Example: a saved security of 18 has bit 2 set, so the message's stored security becomes
        // 17. A saved value of 16 lacks bit 2 and the row is left unchanged.
        if((mSecutiy & 2) != 0){
            mSecutiy = 17;
            ContentValues contentValues = new ContentValues();
            contentValues.put("security", mSecutiy);
            Uri updateUri = ContentUris.withAppendedId(EmailContent.Message.MESSAGE_CONTENT_URI, messageId);
            context.getContentResolver().update(updateUri,
                    contentValues, null, null);
        }
    }

    @Override
    public boolean showLoadingStatus(Context context,
                                        SecureConversationViewController controller) {
        if (mIsSmimeEnabled) {
            if (controller == null || controller.getMessage() == null) {
                return false;
            }
            String protocol = HwUtils.getAccountProtocolById(context,
                    HwUtils.parseLong(controller.getMessage().accountUri.getLastPathSegment(), -1));
            // The local flag is true when the message's security field is 0, so the branch below
            // runs only for secured messages.
            boolean security = !(controller.getMessage() != null && (controller
                    .getMessage().security != 0));

            if (!("pop3".equals(protocol)) && !security) {
                if (controller.getMessage().mLoadedStatus == 1) {
                    if (!mIsSmimeLoadComplete) {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean smimeHandleClick(Activity activity) {
        if (mIsSmimeEnabled) {
            if (mViewController != null) {
                Message message = mViewController.getMessage();
                if (null != message
                        && message.security > 0) {
                    if (mViewController.isLoadMoreViewVisible()) {
                        return false;
                    }
                    LogUtils.info(LOG_TAG, "smimeHandleClick mVerifyStatus: " + mVerifyStatus);
                    if (mVerifyStatus == 1) {
                        showDecryptToast(activity);
                        return true;
                    } else if (mVerifyStatus == 2) {
                        showVerifyingToast(activity);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void showDecryptToast(final Activity activity) {
        showToast(activity, R.string.deciphering, View.GONE);
    }

    /**
     * Runs on the UI thread and hides the email type view shown by uiUpdateEmailSecurity during
     * decryption.
     */
    private void showDecryptOk(final Activity activity) {
        if (null != activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!(mIsDestroy || mViewController == null)) {
                        setViewVisibility(mViewController.getDisplayEmailTypeView(), View.GONE);
                    }
                }
            });
        }
    }

    private void showDecryptFailed(final Activity activity) {
        if (null != activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!(mIsDestroy || mViewController == null)) {
                        if (isUserVisible() && activity != null) {
                            Toast.makeText(activity, R.string.decipher_fail_toast, Toast.LENGTH_SHORT).show();
                        }
                        // The non-certificate banner (getLinearLayout(false)) is revealed only
                        // when the task's message is encrypted and is still the one on screen.
                        if (mMessageInTask != null) {
                            if(mMessageInTask.isEncrypted() && isSameMsgId()) {
                                setViewVisibility(mViewController.getLinearLayout(false), View.VISIBLE);
                            }
                        }
                    }
                }
            });
        }
    }

    private void showVerifyingToast(final Activity activity) {
        showToast(activity, R.string.checking_certification, View.GONE);
    }

    private void showVerifyOkToast(final Activity activity) {
        showToast(activity, R.string.signature_success_certification_trust, View.GONE);
    }

    private void showVerifyFailToast(final Activity activity) {
        showToast(activity, R.string.verify_fail_toast, View.VISIBLE);
    }

    private void showVerifyUntrustToast(final Activity activity) {
        showToast(activity, R.string.signature_success_certification_untrust, View.VISIBLE);
    }

    private void showToast(final Activity activity, final int resId, final int visibility) {
        // isSameMsgId is checked on the calling thread before posting, so a result for a message
        // no longer shown posts nothing.
        if(null != activity && isSameMsgId()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The toast needs the fragment to be user-visible, but the banner below is
                    // updated whether or not the user can see it.
                    if (isUserVisible() && !mIsDestroy && activity != null) {
                        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
                    }
                    if (!(mIsDestroy || mViewController == null) &&
                            mViewController.getLinearLayout(true) != null) {
                        mViewController.getLinearLayout(true).setVisibility(visibility);
                        // Only the failure and untrusted results show the banner. Success and
                        // progress messages pass GONE and hide it.
                        if (visibility == View.VISIBLE) {
                            TextView textView = (TextView)mViewController.getLinearLayout(true).findViewById(R.id.cert_info);
                            if(null != textView){
                                int certRes = resId;
                                // For a verification failure the banner text uses a different
                                // string from the toast; the other results reuse the toast text.
                                if(resId == R.string.verify_fail_toast){
                                    certRes = R.string.sigature_verify_fail;
                                }
                                textView.setText(certRes);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Posted when decryption begins. It shows the email type view and hides the web view until
     * decodeMessage's delayed runnable makes it visible again.
     */
    private void uiUpdateEmailSecurity(Activity activity) {
        if ((activity != null)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mIsDestroy && mViewController != null && isSameMsgId()) {
                        setViewVisibility(mViewController.getDisplayEmailTypeView(), View.VISIBLE);
                        mViewController.changeWebViewVisState(false);
                    }
                }
            });
        }
    }

    private boolean isSameMsgId() {
        // Returns false when no task has restored a message yet, so the UI helpers that call this
        // do nothing before the first task result.
        if (mMessageInTask == null) {
            LogUtils.error(LOG_TAG, "message is null");
            return false;
        }
        if (mMessageInTask.mId == mMessageId) {
            return true;
        }
        LogUtils.info(LOG_TAG, "messageId is not same, mMessageIdInTask = " +
                mMessageInTask.mId + " mMessageId = " + mMessageId);
        return false;
    }

    @Override
    public void updateMessage(Activity activity, ConversationMessage message) {
        if (activity != null) {
            if (message != null && mIsSmimeEnabled) {
                long messageId = message.getId();
                // Switching to another message clears all per-message state. mMessageId starts at
                // 0, so the first message with a nonzero id also resets.
                if (mMessageId != messageId) {
                    resetSecurity();
                }
                if (message.security > 0) {
                    if (mVerifyStatus == -1) {
                        // Seeded only while -1, so values set later by the task callbacks survive
                        // repeated updates. Example: security 0x11 gives 1 (decrypting), 0x02
                        // gives 2 (verifying).
                        mVerifyStatus = (message.security & 0x10) != 0 ? 1 : 2;
                        LogUtils.info(LOG_TAG,
                                "update VerifyStatus to " + mVerifyStatus);
                    }
                    // The task waits until mLoadedStatus is 1, and the flag keeps later updates
                    // for the same message from starting a second task.
                    if ((message.mLoadedStatus == 1)
                            && mIsFirtLoadSmimeTask) {
                        mIsFirtLoadSmimeTask = false;
                        mLoadMessageTask = new LoadMessageTask(activity, messageId);
                        mLoadMessageTask.executeParallel();
                    }
                }
                mMessageId = messageId;
                // The value 2 is set by decodeMessage for enveloped data without a decrypt
                // success; the attachment indicator is suppressed in that case.
                if (mShowSmimeAttach == 2) {
                    message.hasAttachments = false;
                }
                String protocol = HwUtils.getAccountProtocolById(activity,
                        HwUtils.parseLong(message.accountUri.getLastPathSegment(), -1));
                // Until mVerifyStatus reaches 3, a secured message from a non-POP3 account is
                // shown with no body and no attachments.
                if (!("pop3".equals(protocol)) && mVerifyStatus != 3 && message.security > 0) {
                    message.hasAttachments = false;
                    message.bodyHtml = "";
                    message.bodyText = "";
                }
            }
        }
    }

    /**
     * Requires mViewController to be set, because it is dereferenced without a check. It hides
     * both banners and the email type view along with clearing the flags.
     */
    private void resetSecurity() {
        mIsFirtLoadSmimeTask = true;
        mIsSmimeLoadComplete = false;
        mVerifyStatus = -1;
        mIsLocalTrust = false;
        setViewVisibility(mViewController.getLinearLayout(false), View.GONE);
        setViewVisibility(mViewController.getLinearLayout(true), View.GONE);
        setViewVisibility(mViewController.getDisplayEmailTypeView(), View.GONE);
        mViewController.changeSyncNotComViewVisible(false);
    }

    @Override
    public void saveSecurity(ConversationMessage message) {
        // only do clear(when onDestroy) for the first load
        if (message != null && (mIsSmimeEnabled)) {
            if (((message.security & 0x10) != 0)) {
                mEncryptedId = message.getId();
                mSecutiy = message.security;
            }
        }
    }

    @Override
    public void cancelTask() {
        // toCancel is called first so that checkIfThreadCancelled throws inside decoding.
        // cancel(true) then cancels the task itself.
        if (mIsSmimeEnabled) {
            if (null != mLoadMessageTask) {
                mLoadMessageTask.toCancel();
                mLoadMessageTask.cancel(true);
                mLoadMessageTask = null;
            }
        }
    }

    @Override
    public void doCheckMenuEvent(SecureConversationViewController controller) {
        if (mIsSmimeEnabled && null != controller) {
            controller.checkCertEvent();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data,
                                    Activity activity, Conversation conversation) {
        if (mIsSmimeEnabled) {
            switch (requestCode) {
                case 1:
                    // Request 1 with result 1 carries a trust flag. The certificate banner is
                    // hidden only when that flag is true and the message has bit 4 set; otherwise
                    // it is shown.
                    if (resultCode == 1 &&
                            data != null) {
                        boolean trustedFlag = data.getBooleanExtra(
                                "trustStatus", false);
                        if (mViewController == null) {
                            return;
                        }
                        boolean isMessageTrusted = false;
                        if (mViewController.getMessage() != null &&
                                ((mViewController.getMessage().security & 4) != 0)) {
                            isMessageTrusted = true;
                        }
                        setViewVisibility(mViewController.getLinearLayout(true), (trustedFlag &&
                                isMessageTrusted) ? View.GONE : View.VISIBLE);
                    }
                    break;
                case 2:
                    // A result of -1, which is Activity.RESULT_OK, reloads every cached encrypted
                    // fragment in the pager, not just this one.
                    if (resultCode == -1) {
                        reLoadMessage(activity);
                    }
                    break;
                default:
                    LogUtils.warn(LOG_TAG, "unknown requestCode " + requestCode);
                    break;
            }
        }
    }

    @Override
    public void reLoadEncryptedMessage(Activity activity, Conversation conversation) {
        if (mIsSmimeEnabled) {
            // Unlike updateMessage, this starts a task directly. It clears the first-load flag so
            // updateMessage does not start another one, and the task is not stored in
            // mLoadMessageTask.
            if (null != activity && null != conversation && (conversation.security & 0x10) != 0) {
                setViewVisibility(mViewController.getLinearLayout(false), View.GONE);
                setViewVisibility(mViewController.getLinearLayout(true), View.GONE);
                mIsFirtLoadSmimeTask = false;
                mIsSmimeLoadComplete = false;
                new LoadMessageTask(activity, conversation.id).executeParallel();
            }
        }
    }

    /**
     * Walks from the controller's root view to its parent pager. It does nothing when that parent
     * is not a ConversationPager.
     */
    private void reLoadMessage(Activity activity) {
        Object parent = mViewController.getRootView().getParent();
        if (parent instanceof ConversationPager) {
            reloadMessagePager(activity, (ConversationPager) parent);
        }
    }

    private void reloadMessagePager(Activity activity, final ConversationPager pager) {
        Object adapter = pager.getAdapter();
        if ((adapter instanceof ConversationPagerAdapter)) {
            reloadFragment(activity, ((ConversationPagerAdapter) adapter).getCachedFragments());
        }
    }

    /**
     * Iterates the sparse array by index. Only SecureConversationViewFragment entries whose
     * conversation has bit 0x10 are reloaded.
     */
    private void reloadFragment(Activity activity, SparseArrayCompat<Fragment> cachedFragments) {
        final int count = cachedFragments.size();
        for (int i = 0; i < count; i++) {
            if (cachedFragments.valueAt(i) instanceof SecureConversationViewFragment) {
                SecureConversationViewFragment fragment = (SecureConversationViewFragment)cachedFragments.valueAt(i);
                Conversation conversation = fragment.getConversation();
                if (null != conversation && (conversation.security & 0x10) != 0) {
                    fragment.reLoadEncryptedMessage(activity, conversation);
                }
            }
        }
    }

    public boolean isUserVisible() {
        // Reports false whenever S/MIME is disabled, which also blocks every toast.
        if (mIsSmimeEnabled) {
            return mIsUserVisible;
        }
        return false;
    }

    @Override
    public void setUserVisible(boolean isUserVisible) {
        if (mIsSmimeEnabled) {
            mIsUserVisible = isUserVisible;
        }
    }

    @Override
    public boolean isLocalTrust() {
        if (mIsSmimeEnabled) {
            return mIsLocalTrust;
        }
        return false;
    }

    private void setViewVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    @Override
    public void shouldHideWebView(ConversationMessage message) {
        if (mIsSmimeEnabled && message != null) {
            int securityMm = message.security;
            // The web view is hidden only when bit 0x10 is set and bit 0x20 is clear. Example:
            // 0x10 hides it, 0x30 does not.
            if ((securityMm & 0x10) != 0 && (securityMm & 0x20) == 0) {
                mViewController.changeWebViewVisState(false);
            }
        }
    }

    /**
     * Restores a message and decodes it through SmimeController on a background thread. UI effects
     * come from the callback and the finally block rather than from onSuccess.
     */
    private class LoadMessageTask extends EmailAsyncTask<Void, Void, EmailContent.Message> {
        private long mId;
        private Activity mActivity;
        private boolean mIsCancelled ;
        LoadMessageTask(Activity activity, long messageId) {
            super(null);
            mId = messageId;
            mActivity = activity;
        }

        @Override
        protected EmailContent.Message doInBackground(Void... params) {
            LogUtils.info(LOG_TAG, "start LoadMessageTask");
            // Cleared on every run so that a previous message's attachment state does not carry
            // over.
            mShowSmimeAttach = 0;
            Activity activity = mActivity;
            if (null == activity || activity.isDestroyed()) {
                LogUtils.warn(LOG_TAG, "activity null");
                return null;
            }

            EmailContent.Message message = EmailContent.Message.restoreMessageWithId(activity, mId);
            // Assigned before the mailbox check, so isSameMsgId sees this message even when the
            // task stops early.
            mMessageInTask = message;
            if (message != null
                    && Mailbox.restoreMailboxWithId(activity, message.mMailboxKey) == null) {
                LogUtils.warn(LOG_TAG, "mailbox removed ?");
                return null;
            }
            if (message != null && message.isSecured()) {
                SmimeController smimeController = SmimeControllerFactory.getInstance();
                if (null != smimeController) {
                    decodeMessage(activity, message, smimeController);
                }
            }
            return message;
        }

        private void decodeMessage(Activity activity, EmailContent.Message message, SmimeController smimeController) {
            try {
                // Existing attachment files and attachment rows for the message are removed before
                // decoding. copyOneMessageToProvider later writes the decoded content back.
                AttachmentUtilities.deleteAllAttachmentFiles(activity, message.mAccountKey, message.mId);
                message.mFlagAttachment = false;
                if (message.isEncrypted()) {
                    uiUpdateEmailSecurity(activity);
                }

                Uri uri = ContentUris.withAppendedId(EmailContent.Attachment.MESSAGE_ID_URI, message.mId);
                activity.getContentResolver().delete(uri, null, null);

                // Keeps only bits 0x01, 0x02 and 0x10 of the security field. Example: 0x37 & 0x13
                // = 0x13, and 0x24 & 0x13 = 0.
                message.mSecurity = (message.mSecurity & 0x13);
                SmimeController.SmimeCallback smimeCallback = getSmimeCallback(activity, message, smimeController);
                MimeMessage decodedMessage =
                        smimeController.getDecodedMimeMessage(activity, message, smimeCallback);
                // A decoded result is discarded when cancellation was requested while decoding
                // ran.
                if (decodedMessage != null && !mIsCancelled) {
                    if (SmimeUtilities.isEnvelopedData(decodedMessage) && mShowSmimeAttach != 1) {
                        mShowSmimeAttach = 2;
                    }
                    Utilities.copyOneMessageToProvider(activity,
                            decodedMessage, message, 1,
                            Mailbox.getMailboxType(activity, message.mMailboxKey),true);
                }
            } catch (MessagingException e) {
                LogUtils.error(LOG_TAG, "Exception while decoding message", e);
            } catch (InterruptedException ie) {
                LogUtils.error(LOG_TAG, "LoadMessageTask is canceled", ie);
            } finally {
                // Runs after success, a decoding error or cancellation, so mVerifyStatus always
                // reaches 3. The web view is shown again 4000 ms later through mHandler, which is
                // bound to the looper of the thread that created this object.
                mIsSmimeLoadComplete = true;
                mVerifyStatus = 3;
                LogUtils.info(LOG_TAG, "Verify Completed:" + mId);
                if (message != null) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mViewController) {
                                mViewController.dismissLoadingStatus();
                                mViewController.changeWebViewVisState(true);
                            }
                        }
                    }, 4000);
                }
            }
        }


        private SmimeController.SmimeCallback getSmimeCallback(Activity activity, EmailContent.Message message, SmimeController smimeController) {
            // The sender's first address is the key under which certificate chains are removed and
            // saved.
            final String userName = Address.getFirstMailAddress(message.mFrom);

            return new SmimeController.SmimeCallback() {
                     @Override
                     public void onDecryptStart() {
                          showDecryptToast(activity);
                          mVerifyStatus = 1;
                          LogUtils.info(LOG_TAG, "Decrypt start:" + mId);
                      }

                     @Override
                     public void onDecryptOk() {
                          mShowSmimeAttach = 1;
                          showDecryptOk(activity);
                          LogUtils.info(LOG_TAG, "Decrypt Successful:" + mId);
                      }

                     @Override
                     public void onDecryptFailed() {
                         showDecryptFailed(activity);
                         LogUtils.info(LOG_TAG, "Decrypt Failed:" + mId);
                      }

                      @Override
                      public void onVerifyStart() {
                          showVerifyingToast(activity);
                          mVerifyStatus = 2;
                          LogUtils.info(LOG_TAG, "Verify start:" + mId);
                      }

                      @Override
                      public void onVerifyOk() {
                          verifyOk(activity, message, smimeController, userName);
                      }

                      @Override
                      public void onVerifyOkButNotTrust() {
                          verifyOkButNotTrust(activity, message, smimeController, userName);
                      }

                      @Override
                      public void onVerifyError() {
                          showVerifyFailToast(activity);
                          LogUtils.info(LOG_TAG, "Verify Error:" + mId);
                      }

                     @Override
                     public void checkIfThreadCancelled() throws InterruptedException{
                         if (mIsCancelled) {
                             throw new InterruptedException("the thread is canceled");
                         }
                      }
              };
        }

        private void verifyOk(Activity activity, EmailContent.Message message, SmimeController smimeController, String userName) {
            // Local trust is set even when no certificate is found for the message.
            mIsLocalTrust = true;
            X509Certificate tempX509Certificate = SmimeController
                    .getCertByMessageId(activity, message.mAccountKey, message.mId);

            if (tempX509Certificate != null) {
                try {
                    // Any stored chain for the sender is replaced by a one-element chain holding
                    // the message's certificate.
                    if (smimeController.getCertificateChain(userName, activity, message.mAccountKey) != null) {
                        smimeController.removeCertificateChain(userName, activity, message.mAccountKey);
                    }
                    X509Certificate[] certificates = {tempX509Certificate};
                    smimeController.saveCertificateChain(certificates, userName,
                            activity, message.mAccountKey);
                } catch (CertificateException ce) {
                    LogUtils.error(LOG_TAG, "CertificateChain exception", ce);
                }
            }
            showVerifyOkToast(activity);
            LogUtils.info(LOG_TAG, "Verify Successful:" + mId);
        }

        private void verifyOkButNotTrust(Activity activity, EmailContent.Message message, SmimeController smimeController, String userName) {
            if (message == null) {
                return;
            }
            boolean trusted = false;
            X509Certificate x509Certificate = null;
            Cursor cursor = null;
            try {
                x509Certificate = SmimeController.getCertByMessageId(activity, message.mAccountKey, message.mId);
                if (x509Certificate != null) {
                    String selection = "serialNumber=?";
                    // The serial number is matched as BigInteger.toString(16), which is lowercase
                    // hex; for example, serial 255 is looked up as "ff". Any matching CertTrust
                    // row counts as trusted.
                    String[] selectionArgs = { x509Certificate.getSerialNumber().toString(16)};
                    cursor = activity.getContentResolver().query(CertTrust.CONTENT_URI, null, selection, selectionArgs, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        trusted = true;
                    }
                }
            } finally {
                 if (cursor != null) {
                     cursor.close();
                 }
            }
            // The sender's stored chain is removed whether or not the certificate is trusted. It
            // is saved again only in the trusted branch.
            try {
                if (smimeController.getCertificateChain(userName, activity, message.mAccountKey) != null)
                 {
                    smimeController.removeCertificateChain(userName, activity, message.mAccountKey);
                }
            } catch (CertificateException ce) {
                LogUtils.error(LOG_TAG, "remove certificate exception", ce);
            }
            if (trusted) {
                showVerifyOkToast(activity);
                if (message != null && x509Certificate != null) {
                    try {
                        X509Certificate[] certificates = { x509Certificate};
                        smimeController.saveCertificateChain(certificates, userName, activity, message.mAccountKey);
                    } catch (CertificateException e) {
                        LogUtils.error(LOG_TAG, "save certificate exception", e);
                    }
                }
            } else {
                showVerifyUntrustToast(activity);
            }
        }

        @Override
        protected void onSuccess(EmailContent.Message message) {
        }

        /**
         * Sets the flag read by decodeMessage and checkIfThreadCancelled. cancelTask calls it
         * before cancel(true).
         */
        public void toCancel() {
            mIsCancelled = true;
        }

    }
}
