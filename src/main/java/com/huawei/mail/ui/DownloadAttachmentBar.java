/*
 * Drives the download button of an attachment row through a progress-and-state callback that the
 * inflated download widget implements. A tap on the widget or on the bar reads the widget's state.
 * One state schedules a delayed load, another cancels the running download, and another opens the
 * local file or shows a deny-info dialog; each of these paths reports an analytics event.
 * updateProgress turns downloaded and total byte counts into widget progress and disables the
 * widget once progress is full. mIsCancelFinished is cleared whenever a load or cancel starts, and
 * it is set again through setCancelFinished, the callback this bar hands to HwUtils.
 */
package com.huawei.mail.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.android.baseutils.LogUtils;
import com.android.email.Preferences;
import com.android.mail.browse.AttachmentDenyDialog;
import com.android.mail.providers.Attachment;
import com.android.mail.utils.AttachmentUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.utils.EmailConnectivityManager;

public abstract class DownloadAttachmentBar extends AttachmentBar implements HwUtils.CancelAttachmentCallback {
    private static final String LOG_TAG = "DownloadAttachmentBar";

    private View mDownLoadWidget;

    /**
     * Created when the view is constructed, so posted runnables run on the looper of the
     * constructing thread, normally the UI thread.
     */
    private Handler mButtonClickHandler = new Handler();

    /**
     * True when this bar has no load or cancel pending; false from the start of a load or cancel
     * until setCancelFinished reports otherwise.
     */
    private boolean mIsCancelFinished = true;

    private DownloadState.DownloadCallback mDownloadCallback;

    public DownloadAttachmentBar(Context context) {
        super(context, null);
    }

    public DownloadAttachmentBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public DownloadAttachmentBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mDownLoadWidget = findViewById(R.id.download_widget);
        // Later methods call mDownloadCallback without a null check, so they rely on
        // download_widget implementing DownloadCallback; otherwise the field stays null.
        if (mDownLoadWidget instanceof DownloadState.DownloadCallback) {
            mDownloadCallback = (DownloadState.DownloadCallback) mDownLoadWidget;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.download_widget) {
            onLoadProgressButtonClicked();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void updateProgress() {
        if (mAttachment == null) {
            return;
        }
        LogUtils.debug(LOG_TAG, "updateProgress->" + mAttachment.detailString());
        // Attachments flagged as not saved or failed get no progress update.
        if (mAttachment.isAttachmentNotSaved() || mAttachment.isAttachmentFailed()) {
            LogUtils.info(LOG_TAG, "updateProgress-> att is saved or failed");
            return;
        }
        // Progress is pushed only while bytes remain; once downloadedSize reaches size, this
        // branch does nothing. The widget is disabled when the computed progress equals the
        // maximum, for example at 198 of 200 bytes, which clamps to full.
        if (mAttachment.size > 0) {
            if (mAttachment.downloadedSize < mAttachment.size) {
                int downloadProgress = getDownloadProgress(mAttachment);
                mDownLoadWidget.setEnabled(downloadProgress < mDownloadCallback.getMaxProgress());
                mDownloadCallback.setProgress(downloadProgress);
            }
        } else if (AttachmentUtils.isDummyAtt(mAttachment)) {
            mDownLoadWidget.setVisibility(VISIBLE);
            mDownLoadWidget.setEnabled(true);
            getTitle().setText(R.string.message_view_attachment_loading_more);
        }
    }

    @Override
    public void setCancelFinished(boolean isFinished) {
        mIsCancelFinished = isFinished;
    }

    public boolean isCancelFinished() {
        return mIsCancelFinished;
    }

    /**
     * Scales the widget maximum by downloaded/size, truncated by the int cast of the compound
     * assignment. With a maximum of 100, 50 of 200 bytes gives 25, and 198 of 200 gives 0.99,
     * which clamps to 1 and so gives 100. A zero size or a locally present file returns the full
     * maximum.
     */
    private int getDownloadProgress(Attachment attachment) {
        int result = mDownloadCallback.getMaxProgress();
        if ((attachment.size != 0) && !attachment.isPresentLocally()) {
            float progress = ((float) attachment.downloadedSize) / attachment.size;
            result *= (progress >= 0.99f ? 1f : progress);
        }
        return result;
    }

    @Override
    public void onClickAttachmentBar() {
        onLoadProgressButtonClicked();
    }

    @Override
    public void loadAttachment() {
    }

    private void onLoadProgressButtonClicked() {
        if (mAttachment == null) {
            LogUtils.info(LOG_TAG,"mDownLoadCallback is null");
            return;
        }
        LogUtils.info(LOG_TAG, "onLoadProgressButtonClicked state %d, attachment uri %s",
            mDownloadCallback.getState(), mAttachment.uri.toString());
        // Stays -1 for any state other than 0, 1 and 3, so those states do nothing and report
        // nothing; state 0 reports from clickLoadAttachment instead.
        int operating = -1;
        switch (mDownloadCallback.getState()) {
            case 0:
                clickLoadAttachment();
                break;
            case 1:
                cancelLoadAttachment();
                operating = 4;
                break;
            case 3:
                if (mAttachment.isPresentLocally()) {
                    viewAttachment();
                } else {
                    doAttachmentInfo();
                }
                operating = 3;
                break;
        }
        if (operating != -1) {
            EmailBigDataReport.reportData(1070,
                "{OPERATING:%d,EXTENSION:%s,TYPE:%s,IS_CHAT_MODE:%b}", operating,
                mAttachment.getAttachmentExtension(), mAttachment.getContentType(),
                Preferences.getPreferences(HwUtils.getAppContext()).isChatMode());
        }
    }

    @Override
    public void doAttachmentLoad() {
        mIsCancelFinished = false;
        // Auto-preview is marked only when the file still has to be fetched.
        setClickedAutoPreviewInternal(!mAttachment.isPresentLocally());
        super.doAttachmentLoad();

        int accountNetType = EmailConnectivityManager.getActiveNetworkType(getContext());

        // If network info is not accessible, or HwUtils judges the attachment too large for the
        // current network type, a visible widget is re-enabled. This undoes the disable from
        // clickLoadAttachment, so the user can tap again.
        if ((!HwUtils.isNetworkInfoAccessable(getContext()) ||
                HwUtils.attachmentTooLargeWithoutWIFI(getContext(),
                        mAttachment.size, 5242880, accountNetType))
                && (mDownLoadWidget.getVisibility() == VISIBLE)) {
            mDownLoadWidget.setEnabled(true);
        }
    }

    private void doAttachmentInfo() {
        int denyFlags = mAttachment.getDenyFlags();

        AttachmentDenyDialog attachmentDenyDialog =
            new AttachmentDenyDialog(getContext(), denyFlags);

        attachmentDenyDialog.builder().show();

        // The widget is re-enabled once the dialog is shown.
        mDownLoadWidget.setEnabled(true);
    }

    private void cancelLoadAttachment() {
        LogUtils.info(LOG_TAG, "cancelLoadAttachment " + mAttachment.detailString());
        mIsCancelFinished = false;
        // Passes this as the callback so that setCancelFinished can report completion; the widget
        // moves to state 2 at once, without waiting for that report.
        HwUtils.cancelAttachmentDownloading(mAttachment.uri, getContext(), this);
        mDownloadCallback.updateState(2);
    }

    private void clickLoadAttachment() {
        // Disabled during the delay so the widget can't be tapped again before the load starts;
        // doAttachmentLoad may enable it again.
        mDownLoadWidget.setEnabled(false);
        handleLoadClick();
        EmailBigDataReport.reportData(1070,
            "{OPERATING:%d,EXTENSION:%s,TYPE:%s,IS_CHAT_MODE:%b}", 0,
            mAttachment.getAttachmentExtension(), mAttachment.getContentType(),
            Preferences.getPreferences(HwUtils.getAppContext()).isChatMode());
    }

    private void handleLoadClick() {
        mIsCancelFinished = false;
        // delay 200ms to execute download click event
        Runnable canceler = new Runnable() {
            @Override
            public void run() {
                LogUtils.info(LOG_TAG, "handleLoadClick");
                doAttachmentLoad();
            }
        };
        mButtonClickHandler.postDelayed(canceler, 200L);
    }

    /**
     * True when download is disallowed, when the attachment is an unknown IMAP dummy, or when it
     * is neither downloading nor legitimate.
     */
    public boolean isShowAttachmentInfo() {
        return mAttachment.isDisallowedDownload() || isUnknownImapDummyAtt()
                || (!mAttachment.isAttachmentDownloading() && !mAttachment.isAttachmentLegitimate());
    }

    @Override
    boolean hasDownLoadView() {
        return true;
    }
}
