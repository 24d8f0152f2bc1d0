/*
 * Shows the send state of an outgoing conversation as a spinner, a success tick or a failure icon,
 * and offers a resend. `bind` resets per-item status when the conversation changes, then
 * `updateSendView` maps `mailboxType` and `sendingState` to one of the three looks.
 * `mSendingStatus` is 0 idle, 1 progress seen and 2 tick waiting to hide, so a tick appears only
 * after progress was seen and `dismissSendSuccessStatus` later hides it. Tapping the failure icon
 * opens a confirm dialog whose positive button starts a sync with a send bundle; the dialog is
 * dropped on detach.
 */
package com.huawei.mail.conversation;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.providers.Conversation;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.utils.SyncUtils;

public class ChatSendStatusView extends FrameLayout implements View.OnClickListener {

    /**
     * Failure toasts shown since the last success, capped at 3.
     */
    private int mSendErrorShowCount;

    private AlertDialog mReSendConfirmDialog;

    private Conversation mConversation;

    /**
     * Set when the failure icon is tapped, so the next failed state shows a toast; cleared on
     * cancel, success and each failed state.
     */
    private boolean mIsSendErrorClick;

    private ImageView mSendResultView;

    private ProgressBar mProgress;

    private ChatCallback mCallback;

    /**
     * 0, 1 or 2 as described above; set only inside this class.
     */
    private int mSendingStatus;

    public ChatSendStatusView(@NonNull Context context) {
        super(context);
    }

    public ChatSendStatusView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatSendStatusView(@NonNull Context context,
                              @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSendResultView = findViewById(R.id.send_result);
        mProgress = findViewById(R.id.progress);
    }

    public void bind(ChatCallback callback, Conversation item) {
        mCallback = callback;
        // Rebinding the same conversation keeps `mSendingStatus`, so a progress-then-success
        // sequence on one item still shows the tick.
        if (mConversation == null || !mConversation.equals(item)) {
            mSendingStatus = 0;
        }
        mConversation = item;
        updateSendView(item);
    }

    private void updateSendView(Conversation conversation) {
        // `mailboxType` 5 counts as sent whatever the state; otherwise state 3 is success, -1 is
        // failure and any other value is progress. Example: type 4 with state -1 shows the failure
        // icon, and with state 1 the spinner.
        if (conversation.mailboxType != 5
                && !isSendSuccess(conversation.sendingState)) {
            if (isSendFailed(conversation.sendingState)) {
                setSentFailed();
            } else {
                setSendProgress();
                // Once the message is no longer failed, an open resend dialog has nothing to act
                // on and is closed.
                if (mReSendConfirmDialog != null && mReSendConfirmDialog.isShowing()) {
                    mReSendConfirmDialog.dismiss();
                }
            }
        } else {
            setSentSucceed();
            if (mReSendConfirmDialog != null && mReSendConfirmDialog.isShowing()) {
                mReSendConfirmDialog.dismiss();
            }
        }
    }

    @Override
    public void onClick(View v) {
        showReSendDialog();
        mIsSendErrorClick = true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (mSendResultView != null) {
            mSendResultView.setEnabled(enabled);
        }
    }

    private void setSentSucceed() {
        LogUtils.debug("ChatSendStatusView", "setSentSucceed");
        setOnClickListener(null);
        setEnabled(true);
        mProgress.setVisibility(GONE);
        // The tick shows only if this binding saw progress; a message already sent when bound just
        // hides the whole view.
        if (mSendingStatus != 0) {
            mSendResultView.setVisibility(VISIBLE);
            mSendResultView.setImageDrawable(getContext()
                    .getDrawable(R.drawable.ic_tips_send_success));
            dismissSendSuccessStatus();
        } else {
            setVisibility(GONE);
            mSendResultView.setVisibility(GONE);
        }
        mSendErrorShowCount = 0;
        mIsSendErrorClick = false;
    }

    private void setSendProgress() {
        LogUtils.debug("ChatSendStatusView", "setSendProgress");
        setEnabled(false);
        setVisibility(VISIBLE);
        mSendingStatus = 1;
        mSendResultView.setVisibility(GONE);
        mProgress.setVisibility(VISIBLE);
        setOnClickListener(null);
    }

    private void setSentFailed() {
        LogUtils.info("ChatSendStatusView", "setSentFailed");
        mSendingStatus = 0;
        setEnabled(true);
        setVisibility(VISIBLE);
        mProgress.setVisibility(GONE);
        mSendResultView.setVisibility(VISIBLE);
        setOnClickListener(this);
        mSendResultView.setImageDrawable(getContext()
                .getDrawable(R.drawable.ic_tips_send_fail));
        LogUtils.info("ChatSendStatusView", "setSentFailed===mIsSendErrorClick" + mIsSendErrorClick);
        LogUtils.info("ChatSendStatusView", "setSentFailed===mSendErrorShowCount" + mSendErrorShowCount);
        // A toast needs a tap on the failure icon and appears at most 3 times between successes.
        // The flag is cleared afterward so each tap yields at most one toast.
        if (mIsSendErrorClick && mSendErrorShowCount < 3) {
            HwUtils.showToastShort(getContext(), R.string.send_error_tip);
            mSendErrorShowCount = mSendErrorShowCount + 1;
        }
        mIsSendErrorClick = false;
    }

    private void resendConversation() {
        LogUtils.info("ChatSendStatusView", "resendConversation");
        // Retries only if the item is still failed and `mailboxType` is 4. The account id is the
        // last segment of the account URI, parsed with 0 as the fallback.
        if (isSendFailed(mConversation.sendingState)
                && mConversation.mailboxType == 4) {
            Bundle args = EmailContent.Message.createSendBundle(
                    mConversation.mailboxKey, mConversation.id);
            long accountId = HwUtils.parseLong(
                    mConversation.accountUri.getLastPathSegment(), 0L);
            Account account = mCallback.getAccount().getAccountManagerAccount();
            // The sync result is only logged; the view state changes on the next bind.
            if (SyncUtils.startSyncFromAidl(getContext(), account, accountId,
                    mCallback.getAccount().protocol, args)) {
                LogUtils.info("ChatSendStatusView", "start sync end");
            }
        }
    }

    private void dismissSendSuccessStatus() {
        // Stops a second delayed hide from being posted for the same success.
        if (mSendingStatus == 2) {
            return;
        }
        mSendingStatus = 2;
        // Captured so the delayed task can tell whether the view was rebound to another
        // conversation meanwhile.
        final Conversation shown = mConversation;
        // Hides the tick and the whole view 2000 ms after success, unless the view was rebound
        // or left the success state meanwhile.
        postDelayed(() -> {
            if (mSendingStatus != 2 || !shown.equals(mConversation)) {
                return;
            }
            LogUtils.info("ChatSendStatusView", "dismissSendSuccessStatus");
            mSendingStatus = 0;
            mSendResultView.setVisibility(GONE);
            setVisibility(GONE);
            setOnClickListener(null);
        }, 2000L);
    }

    private void showReSendDialog() {
        // The dialog needs the controller's activity, is built once, and is reused on later taps.
        Activity activity = mCallback.getController().getActivity();
        if (activity == null) {
            return;
        }
        if (mReSendConfirmDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.easymail_resend_dialog_text_body))
                    .setPositiveButton(R.string.easymail_resend_dialog_button,
                            getDialogListenerResend())
                    .setNegativeButton(R.string.cancel, getDialogListenerResend());
            mReSendConfirmDialog = builder.create();
        }

        if (!mReSendConfirmDialog.isShowing()) {
            mReSendConfirmDialog.show();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Nulling forces a rebuild on the next tap, using the activity current at that time.
        if (mReSendConfirmDialog != null) {
            if (mReSendConfirmDialog.isShowing()) {
                mReSendConfirmDialog.dismiss();
            }
            mReSendConfirmDialog = null;
        }
    }

    /**
     * Both buttons share this listener. Cancel clears the tap flag so a later failure shows no
     * toast.
     */
    private DialogInterface.OnClickListener getDialogListenerResend() {
        return (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                resendConversation();
            } else {
                mIsSendErrorClick = false;
            }
            mReSendConfirmDialog.dismiss();
        };
    }

    /**
     * -1 is the only state treated as failed.
     */
    private boolean isSendFailed(int state) {
        return state == -1;
    }

    /**
     * 3 is the only state treated as sent.
     */
    private boolean isSendSuccess(int state) {
        return state == 3;
    }

}
