/*
 * Keeps a circular progress icon in this chat attachment bar in step with the attachment's
 * download state. After inflation it looks up the icon view. Each bar update or change of cancel
 * state repaints the icon with an image chosen from the attachment name and sets it to finished or
 * idle. A load request starts a download only when that icon is visible, enabled and idle. A
 * separate call recolors the title texts for the user's own chat entries under a dark theme.
 */
package com.huawei.mail.conversation;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.android.baseutils.LogUtils;
import com.android.mail.providers.Attachment;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.ChatUtils;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.ui.DownloadAttachmentBar;
import com.huawei.mail.utils.AttachmentHelper;

public class ChatAttachmentBar extends DownloadAttachmentBar {
    private CircleProcessBarImageView mDownLoadView;

    public ChatAttachmentBar(Context context) {
        this(context, null);
    }

    public ChatAttachmentBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // mDownLoadView stays null until this runs, so updateImageIcon and loadAttachment depend
        // on inflation having finished first.
        mDownLoadView =  (CircleProcessBarImageView) findViewById(R.id.download_widget);
    }

    @Override
    public void render(Attachment attachment, Uri attachmentsListUri, String folderUri) {
        super.render(attachment, attachmentsListUri, folderUri);
    }

    @Override
    public void updateAttachmentBar(boolean visibleChanged, Attachment oldAtt, Attachment attachment) {
        // The base update runs first because updateImageIcon reads getAttachment() and the cancel
        // state it leaves behind.
        super.updateAttachmentBar(visibleChanged, oldAtt, attachment);
        updateImageIcon();
    }

    @Override
    public void setCancelFinished(boolean isCancelFinished) {
        super.setCancelFinished(isCancelFinished);
        updateImageIcon();
    }

    /**
     * A local copy or shown info means finished. A download in progress resets to idle only once
     * the cancel has finished, and otherwise leaves the icon's current progress untouched. Any
     * other state means idle.
     */
    private void updateImageIcon() {
        Attachment attachment = getAttachment();
        int imageId = AttachmentHelper.getMapId(attachment.getName());
        mDownLoadView.setBackground(getContext().getDrawable(imageId));
        if (attachment.isPresentLocally() || isShowAttachmentInfo()) {
            mDownLoadView.finish();
        } else {
            if (attachment.isAttachmentDownloading()) {
                if (isCancelFinished()) {
                    mDownLoadView.idle();
                }
            } else {
                mDownLoadView.idle();
            }
        }
        LogUtils.debug(ChatAttachmentBar.class.getSimpleName(), "updateImageIcon mDownLoadView Enabled ==" +
                    mDownLoadView.isEnabled());
    }

    @Override
    public void loadAttachment() {
        LogUtils.info(ChatAttachmentBar.class.getSimpleName(), "loadAttachment");
        // Requiring the idle state keeps a second load from starting while the icon shows progress
        // or a finished download.
        if (mDownLoadView.getVisibility() == View.VISIBLE && mDownLoadView.isEnabled() &&
                mDownLoadView.isIdle()) {
            LogUtils.info(ChatAttachmentBar.class.getSimpleName(), "loadAttachment->load enable, " +
                    "execute loading:" + getAttachment().uri);
            doAttachmentLoad();
        }
    }

    public void renderDarkThemeTextColor(int mailboxType) {
        // Only self-chat entries shown under a dark theme are recolored; all others keep the
        // colors the base class set.
        if (!ChatUtils.isSelfChat(mailboxType) || !HwUtils.isDartTheme(getContext())) {
            return;
        }
        // Each color comes from the theme attribute, with the given resource as the fallback when
        // the attribute does not resolve.
        int colorForegroundId = HwUtils.getAttrResId(getContext(), android.R.attr.colorForeground, R.color.emui_color_fg);
        int textColorSecondary = HwUtils.getAttrResId(getContext(), android.R.attr.textColorSecondary, R.color.emui_color_secondary);
        getTitle().setTextColor(getContext().getColor(colorForegroundId));
        getSubTitle().setTextColor(getContext().getColor(textColorSecondary));
    }

    /**
     * Used to notify the task after the download attachment is finished.
     */
    public interface ImageAttachmentDownloadedCallback {

    }

    /**
     * Accepts a callback for when an image attachment finishes downloading; currently ignored.
     *
     * @param callback the interface of callback.
     */
    public void setImageAttachmentDownloadedCallback(ImageAttachmentDownloadedCallback callback) {

    }
}
