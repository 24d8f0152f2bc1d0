/*
 * An image attachment tile in a message view. Once inflated, it restacks its title and subtitle
 * vertically when the font scale is large, then caches the preview image and the more button. The
 * four-argument render stores a thumbnail loader and an account key before the shared render runs.
 * Each later download update refreshes the preview through that loader. A drag shadow is built
 * from the preview image, which is dimmed during a drag.
 */
package com.android.mail.browse;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.mail.providers.Attachment;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.mail.ui.AttachmentBar;
import com.huawei.mail.utils.AttachmentImageDragShadowBuilder;
import com.huawei.mail.utils.AttachmentThumbnail;
import com.huawei.mail.utils.CustomImageView;

import java.util.Optional;

public class MessageImageAttachmentBar extends AttachmentBar {
    private CustomImageView mImagePreview;
    private AttachmentThumbnail mThumbnail;
    private long mAccountKey;
    private ImageView mPictureMore;
    private TextView mTitle;
    private TextView mSubTitle;
    private LinearLayout mAttachmentInfo;

    public MessageImageAttachmentBar(Context context) {
        super(context);
    }

    public MessageImageAttachmentBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageImageAttachmentBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void onUpdateStatus() {
    }

    public void updateProgress() {
    }

    /**
     * The large-font branch runs before the preview and more-button lookups, and those lookups run
     * in every case, so the more button always gets this bar as its click listener.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (Utils.isBigFontScale()) {
            this.mAttachmentInfo = this.findViewById(R.id.attachment_info);
            this.mAttachmentInfo.setOrientation(LinearLayout.VERTICAL);
            this.mTitle = this.findViewById(R.id.attachment_title_name);
            // Wrap-content size with zero weight lets the title take only its own height once the
            // info container is vertical.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
            this.mTitle.setLayoutParams(params);
            this.mSubTitle = this.findViewById(R.id.attachment_subtitle);
            ViewGroup.LayoutParams layoutParams = this.mSubTitle.getLayoutParams();
            // The start margin is cleared only when the subtitle's layout params support margins.
            // Other layout params are left as they are.
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
                marginParams.setMarginStart(0);
                this.mSubTitle.setLayoutParams(marginParams);
            }
        }
        this.mImagePreview = this.findViewById(R.id.image_preview);
        this.mPictureMore = this.findViewById(R.id.picture_more);
        this.mPictureMore.setOnClickListener(this);
    }

    /**
     * Returns empty unless the preview is attached to a window. Otherwise it installs a listener
     * on the preview that answers true to every drag event and restores the preview's opacity only
     * for action code 4.
     */
    public Optional<DragShadowBuilder> getDragShadowBuilder() {
        if (this.mImagePreview != null && this.mImagePreview.isAttachedToWindow()) {
            this.mImagePreview.setOnDragListener((view, event) -> {
                if (event.getAction() != 4) {
                    return true;
                } else {
                    this.mImagePreview.setAlpha(1.0F);
                    return true;
                }
            });
            return Optional.of(new AttachmentImageDragShadowBuilder(this.mImagePreview));
        } else {
            LogUtils.error("MessageImageAttachmentBar", "getDragShadowBuilder mImagePreview is null");
            return Optional.empty();
        }
    }

    /**
     * Only the preview is dimmed, to half opacity. The listener from getDragShadowBuilder sets it
     * back to 1.0.
     */
    public void startDragAndDropEnd() {
        this.mImagePreview.setAlpha(0.5F);
    }

    /**
     * The thumbnail loader and account key are stored before rendering, because
     * updateAttachmentPreview reads both of them. The conversation id is passed as an empty
     * string.
     */
    public void render(Attachment attachment, Uri folderUri, AttachmentThumbnail thumbnail, long accountKey) {
        this.mThumbnail = thumbnail;
        this.mAccountKey = accountKey;
        this.render(attachment, folderUri, "");
    }

    /**
     * The superclass applies the download result first, then the preview is refreshed from the
     * attachment passed in.
     */
    public void updateAttachmentBar(boolean isDownloadResult, Attachment attachment, Attachment attachmentTemp) {
        super.updateAttachmentBar(isDownloadResult, attachment, attachmentTemp);
        this.updateAttachmentPreview(attachment);
    }

    private void updateAttachmentPreview(Attachment attachment) {
        // Skips the refresh when the four-argument render has not supplied a thumbnail loader, or
        // when the attachment is null. A null contentUri is sent as an empty string.
        if (this.mThumbnail != null && attachment != null) {
            long attachmentId = attachment.getAttachmentId();
            String contentUri = attachment.contentUri != null ? attachment.contentUri.toString() : "";
            Context context = this.getContext();
            this.mThumbnail.updateThumbnail(context, this.mAccountKey, attachmentId, contentUri, this.mImagePreview, null);
        }

    }

    public void loadAttachment() {
    }

    /**
     * Always reports -1, whatever the attachment.
     */
    @Override
    public int getPosition() {
        return -1;
    }
}
