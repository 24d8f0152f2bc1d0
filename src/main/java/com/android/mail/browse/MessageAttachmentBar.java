/*
 * An attachment row in a message view, built on a download bar. Once inflated, it caches its child
 * views and routes clicks on the download widget and the more button to itself. render stores the
 * attachment. After each download update or cancel completion, updateAttachmentButtons picks which
 * controls to show and reports whether the attachment is a dummy to the registered callback. The
 * row can also supply a drag shadow built from its content view, and it dims itself during a drag.
 */
package com.android.mail.browse;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.android.baseutils.LogUtils;
import com.android.mail.providers.Attachment;
import com.android.mail.utils.AttachmentUtils;
import com.huawei.email.R;
import com.huawei.mail.ui.DownLoadWidget;
import com.huawei.mail.ui.DownloadAttachmentBar;
import com.huawei.mail.utils.AttachmentDragShadowBuilder;
import com.huawei.mail.utils.AttachmentHelper;

import java.util.Optional;

public class MessageAttachmentBar extends DownloadAttachmentBar {
    private ImageView mAttachmentIcon;
    private Callback mCallback;
    private Attachment mAttachment;
    private DownLoadWidget mDownLoadWidget;
    private ImageView mFileMore;
    private View mContent;
    private View mDividerView;

    public MessageAttachmentBar(Context context) {
        this(context, null);
    }

    public MessageAttachmentBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Every other method here uses the views cached below, so they are null until inflation
     * finishes. Passing this as the click listener means the superclass handles the clicks.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.mAttachmentIcon = this.findViewById(R.id.attachment_icon);
        this.mDividerView = this.findViewById(R.id.attachment_bar_divider);
        this.mDownLoadWidget = this.findViewById(R.id.download_widget);
        this.mContent = this.findViewById(R.id.content);
        this.mDownLoadWidget.setOnClickListener(this);
        this.mFileMore = this.findViewById(R.id.file_more);
        this.mFileMore.setOnClickListener(this);
    }

    /**
     * The button state is recomputed so that the load button can reappear once the cancel has
     * finished, which updateAttachmentButtons checks for.
     */
    @Override
    public void setCancelFinished(boolean finished) {
        super.setCancelFinished(finished);
        this.updateAttachmentButtons();
    }

    /**
     * mAttachment is assigned before delegating, so it is already set when any later button update
     * reads it.
     */
    @Override
    public void render(Attachment att, Uri folderUri, String conversationId) {
        this.mAttachment = att;
        super.render(att, folderUri, conversationId);
    }

    @Override
    public void updateAttachmentBar(boolean isDownloadResult, Attachment attachment, Attachment attachmentTemp) {
        // The superclass applies the update first, so the button choice below sees the new
        // download state.
        super.updateAttachmentBar(isDownloadResult, attachment, attachmentTemp);
        this.updateAttachmentButtons();
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE and passes it straight to
     * the divider.
     */
    public void setDividerVisible(int isVisible) {
        this.mDividerView.setVisibility(isVisible);
    }

    private void setMessageHasDummyAtt(boolean isHasDummyAtt) {
        // Until setInlineLoadedCallback is called, the dummy flag is only logged and then dropped.
        if (null == this.mCallback) {
            LogUtils.debug("MessageAttachmentBar", "setMessagehasDummyAtt->null == mCallback");
        } else {
            this.mCallback.setHasDummyAttachment(isHasDummyAtt);
        }
    }

    /**
     * Needs render to have set mAttachment first. Branches are checked in priority order: info,
     * then stored locally (save and preview), then not downloading (load, but only after a cancel
     * has finished), then downloading and complete (load). For example, a download at 500 of 1000
     * bytes matches no branch, so the widget keeps its current state.
     */
    private void updateAttachmentButtons() {
        int iconId = AttachmentHelper.getMapId(this.mAttachment.getName());
        this.mAttachmentIcon.setImageResource(iconId);
        LogUtils.debug("MessageAttachmentBar", "updateAttachmentButtons->" + this.mAttachment.detailString());
        this.setMessageHasDummyAtt(AttachmentUtils.isDummyAtt(this.mAttachment));
        if (this.isShowAttachmentInfo()) {
            LogUtils.debug("MessageAttachmentBar", "updateAttachmentButtons-> Attachment not Legitimate");
            this.showInfoButton();
        } else if (this.mAttachment.isPresentLocally()) {
            LogUtils.debug("MessageAttachmentBar", "updateAttachmentButtons-> isPresentLocally");
            this.showSaveAndPreviewBtn();
        } else if (!this.mAttachment.isAttachmentDownloading()) {
            LogUtils.debug("MessageAttachmentBar", "updateAttachmentButtons-> state is not donwloading");
            if (this.isCancelFinished()) {
                this.showLoadButton();
            }
        } else if (this.mAttachment.isAttachmentDownloading() && this.mAttachment.downloadedSize == this.mAttachment.size) {
            this.showLoadButton();
        }

    }

    public ImageView getAttachmentIcon() {
        return this.mAttachmentIcon;
    }

    /**
     * Returns empty unless both the content view and the more button are attached to a window. On
     * success it hides the more button and installs a drag listener on the bar. That listener
     * answers true to every drag event and restores full opacity only for action code 4.
     */
    public Optional<DragShadowBuilder> getDragShadowBuilder() {
        if (this.mContent != null && this.mFileMore != null && this.mContent.isAttachedToWindow() && this.mFileMore.isAttachedToWindow()) {
            this.mFileMore.setVisibility(View.INVISIBLE);
            this.setOnDragListener((view, event) -> {
                if (event.getAction() != 4) {
                    return true;
                } else {
                    this.setAlpha(1.0F);
                    return true;
                }
            });
            return Optional.of(new AttachmentDragShadowBuilder(this.mContent));
        } else {
            LogUtils.error("MessageAttachmentBar", "getDragShadowBuilder mContent is null");
            return Optional.empty();
        }
    }

    /**
     * Shows the more button again and dims the bar to half opacity. The listener set in
     * getDragShadowBuilder sets it back to 1.0 on action code 4.
     */
    public void startDragAndDropEnd() {
        this.mFileMore.setVisibility(View.VISIBLE);
        this.setAlpha(0.5F);
    }

    private void showInfoButton() {
        this.mDownLoadWidget.setVisibility(View.VISIBLE);
        this.mDownLoadWidget.setEnabled(true);
        this.mDownLoadWidget.finish();
    }

    /**
     * Hides the download widget and shows the more button instead, while still putting the widget
     * in its finished state.
     */
    private void showSaveAndPreviewBtn() {
        this.mDownLoadWidget.setVisibility(View.GONE);
        this.mFileMore.setVisibility(View.VISIBLE);
        this.mDownLoadWidget.finish();
    }

    private void showLoadButton() {
        this.mDownLoadWidget.setEnabled(true);
        this.mDownLoadWidget.idle();
    }

    public void setInlineLoadedCallback(Callback callback) {
        this.mCallback = callback;
    }

    /**
     * Starts a load only when the widget is visible, enabled and idle, as showLoadButton leaves
     * it. Calls made while the widget is busy or hidden do nothing.
     */
    public void loadAttachment() {
        if (this.mDownLoadWidget.getVisibility() == View.VISIBLE && this.mDownLoadWidget.isEnabled() && this.mDownLoadWidget.isIdle()) {
            LogUtils.info("MessageAttachmentBar", "loadAttachment->load enable, execute loading.");
            this.doAttachmentLoad();
        } else {
            LogUtils.info("MessageAttachmentBar", "loadAttachment->load disable, do nothing.");
        }

    }

    /**
     * Of these methods, this class itself calls only setHasDummyAttachment.
     */
    public interface Callback {
        long getAccountKeyOfConversation();

        void loadInlineIfNeed(Context context);

        void setIsAllInlineAttLoaded(boolean isAllLoaded);

        void setHasAttWithoutInline(boolean hasAttWithoutInline);

        void setHasDummyAttachment(boolean hasDummyAttachment);

        void updateInlinePicsAttachment(String oldValue, String newValue);

        void setHasAttachmentDenyByPolicy(boolean hasDenied);

        void registeInlinePicsAttachment(Attachment attachment, Context context, Uri uri);
    }
}
