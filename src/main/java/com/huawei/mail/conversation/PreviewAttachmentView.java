/*
 * Frame view that previews one attachment in the chat compose screen and has a delete button. A
 * caller picks the layout from the MIME type with getLayoutResourceId, and inflation wires both
 * buttons in onFinishInflate. bind then stores the callback and attachment and fills the preview:
 * a square thumbnail for images, a decoded frame for videos, or a file-type icon and the file name
 * for anything else. Clicks are passed back to the owner through Callback.
 */
package com.huawei.mail.conversation;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.provider.EmailContent;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.utils.AttachmentHelper;
import com.huawei.mail.utils.AttachmentThumbnail;

import java.io.IOException;

/**
 * @ModuleName PreviewAttachmentView.
 *
 */
public class PreviewAttachmentView extends FrameLayout implements View.OnClickListener {
    private Callback mCallback;

    private ImageView mPreviewImage;

    private View mDeleteView;

    private EmailContent.Attachment mAttachment;

    /**
     * Implemented by the owner of the preview; both methods receive the attachment that was passed
     * to bind.
     */
    public interface Callback {
        void onAttachmentClick(EmailContent.Attachment attachment);

        void deleteAttachmentView(EmailContent.Attachment attachment);
    }

    public PreviewAttachmentView(Context context) {
        this(context, null);
    }

    public PreviewAttachmentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreviewAttachmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Uses the same three categories as bind, so the inflated layout matches the preview bind
     * draws; anything that is neither image nor video gets the generic file layout.
     */
    public static int getLayoutResourceId(String mimeType) {
        if (MimeUtility.isImage(mimeType)) {
            return R.layout.attachment_multiple_image;
        } else if (MimeUtility.isVideo(mimeType)) {
            return R.layout.attachment_multiple_vedio;
        } else {
            // file
            return R.layout.attachment_multiple_other_file;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated layout must contain both preview_image and delete_btn, because the
        // listeners below are set on them without a null check.
        mPreviewImage = (ImageView) findViewById(R.id.preview_image);
        mDeleteView = findViewById(R.id.delete_btn);
        mDeleteView.setContentDescription(HwUtils.getAppContext().getString(
                R.string.account_settings_sync_disable_possitive_button));
        mPreviewImage.setOnClickListener(this);
        mDeleteView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both branches use mCallback, so bind must run before the user can click.
        if (id == R.id.delete_btn) {
            // The view hides and detaches itself before the callback runs, so the owner only has
            // to drop the attachment from its own data.
            setVisibility(GONE);
            ViewParent parent = getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(this);
            }
            mCallback.deleteAttachmentView(mAttachment);
        } else if (id == R.id.preview_image) {
            mCallback.onAttachmentClick(mAttachment);
        }
    }

    /**
     * bind the attachment info
     * @param callback  callback interface
     * @param attachment  attachment
     */
    public void bind(Callback callback, EmailContent.Attachment attachment) {
        mCallback = callback;
        mAttachment = attachment;
        if (MimeUtility.isImage(mAttachment.mMimeType)) {
            // Width and height both come from this one dimension, so image thumbnails are square.
            int thumbnailPreviewWidth = getContext().getResources().getDimensionPixelOffset(
                    R.dimen.chat_compose_preview_attachment);
            AttachmentThumbnail thumbnail = new AttachmentThumbnail(thumbnailPreviewWidth,
                    thumbnailPreviewWidth);
            thumbnail.updateThumbnail(getContext(), attachment.mAccountKey, attachment.mId,
                    attachment.mContentUri, mPreviewImage, null);
        } else if (MimeUtility.isVideo(mAttachment.mMimeType)) {
            mPreviewImage.setImageBitmap(createVideoThumbnail(getContext(),
                    Uri.parse(attachment.mContentUri)));
        } else {
            mPreviewImage.setImageResource(AttachmentHelper.getMapId(attachment.mFileName));
            // The null check lets a layout without this view show just the icon.
            TextView fileNameView = (TextView) findViewById(R.id.attachment_file_name);
            if (fileNameView != null) {
                fileNameView.setText(attachment.mFileName);
            }
        }
    }

    private Bitmap createVideoThumbnail(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            // A negative time asks the retriever for any representative frame rather than the
            // frame at a given position.
            return retriever.getFrameAtTime(-1);
        } catch (IllegalArgumentException e) {
            LogUtils.error("PreviewAttachmentView", "bad uri");
        } catch (SecurityException e) {
            LogUtils.error("PreviewAttachmentView", "permission deny to read the uri");
        } catch (Exception e) {
            LogUtils.error("PreviewAttachmentView", "failed to read the data");
        } finally {
            // Release runs on success and on failure, including after the return above. On any
            // failure the method falls through and returns null, which leaves the preview with no
            // image.
            try {
                retriever.release();
            } catch (IOException e) {
                LogUtils.error("PreviewAttachmentView", "failed to release the retriever");
            }
        }
        return null;
    }
}
