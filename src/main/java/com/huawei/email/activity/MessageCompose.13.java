package com.huawei.email.activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.activity.UiUtilities;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.mail.ui.BaseHwToolbarActivity;
import com.android.mail.utils.AttachmentUtils;
import com.android.mail.utils.HtmlSanitizer;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.email.richeditor.ColorPalette;
import com.huawei.email.richeditor.EditorMainMenu;
import com.huawei.email.richeditor.EditorTextFormatMenu;
import com.huawei.email.utils.ImageUtil;
import com.huawei.emailcommon.utility.DataSecUtil;
import com.huawei.mail.chips.EmailChipsContainer;
import com.huawei.mail.compose.ClipboardAttachmentPasteCallback;
import com.huawei.mail.compose.EditableWebView;
import com.huawei.mail.ui.MessageWebViewListener;
import com.huawei.mail.ui.TranslateContentView;
import com.huawei.mail.utils.AttachmentHelper;
import com.huawei.mail.utils.AttachmentThumbnail;
import com.huawei.mail.utils.ClipboardAttachmentUtils;
import com.huawei.mail.utils.CustomImageView;
import java.util.ArrayList;
import java.util.List;

import src.com.huawei.email.utils.HwNotpadUtils;

public class MessageCompose extends BaseHwToolbarActivity implements View.OnClickListener, View.OnFocusChangeListener,
        DeleteMessageConfirmationDialog.Callback, EmailChipsContainer.Callback,
        AttachmentTypeSelectDialog.AddAttachmentCallback, TranslateContentView.Callback,
        LoaderManager.LoaderCallbacks<List<Attachment>>, EditableWebView.HandleDragDataCallback,
        EditorMainMenu.Callback, EditorTextFormatMenu.Callback, ColorPalette.Callback,
        ImageUtil.LoadRotatedImageTaskCallback, ClipboardAttachmentPasteCallback,
        ClipboardAttachmentUtils.ClipboardAttCallBack, MessageWebViewListener.CopyImageOfAttachmentCallback {

    private ArrayList<Attachment> mAttachments = new ArrayList<>();

    private Context mMessageComposeContext;

    private int mMaxAttachmentSize;

    private final EmailAsyncTask.Tracker mTaskTracker = new EmailAsyncTask.Tracker();

    /**
     * Adapter used to store attachments bar item.
     */
    private static class AttachmentAdpter extends BaseAdapter implements View.OnClickListener {

        static class ViewHolderImage {
            TextView nameView;

            TextView sizeView;

            ImageView deleteBtn;

            CustomImageView imagePreview;

            LinearLayout attachmentImageInfo;

            ViewHolderImage(View rootView) {
                imagePreview = (CustomImageView) UiUtilities.getView(rootView, R.id.image_preview);
                nameView = (TextView) UiUtilities.getView(rootView, R.id.attachment_title_name);
                sizeView = (TextView) UiUtilities.getView(rootView, R.id.attachment_info);
                deleteBtn = (ImageView) UiUtilities.getView(rootView, R.id.attachment_remove);
                attachmentImageInfo = (LinearLayout) UiUtilities.getView(rootView, R.id.attachment_image_info);
                adaptBigFontScale();
            }

            private void adaptBigFontScale() {
                // With a large font scale, the name and size are stacked vertically. The name gets
                // wrap_content with weight 0, and the size loses its start margin so it lines up
                // under the name.
                if (Utils.isBigFontScale()) {
                    attachmentImageInfo.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                            0);
                    nameView.setLayoutParams(param);

                    ViewGroup.LayoutParams infoParam = sizeView.getLayoutParams();
                    // The margin can only be cleared when the existing params support margins.
                    if (infoParam instanceof ViewGroup.MarginLayoutParams) {
                        ((ViewGroup.MarginLayoutParams) infoParam).setMarginStart(0);
                        sizeView.setLayoutParams((ViewGroup.MarginLayoutParams) infoParam);
                    }
                }

            }
        }

        static class ViewHoldeOther {
            ImageView attachmentIcon;

            TextView nameView;

            TextView sizeView;

            ImageView deleteBtn;

            View dividerView;

            ViewHoldeOther(View rootView) {
                attachmentIcon = (ImageView) UiUtilities.getView(rootView, R.id.attachment_icon);
                nameView = (TextView) UiUtilities.getView(rootView, R.id.attachment_title_name);
                sizeView = (TextView) UiUtilities.getView(rootView, R.id.attachment_info);
                deleteBtn = (ImageView) UiUtilities.getView(rootView, R.id.attachment_remove);
                dividerView = UiUtilities.getView(rootView, R.id.attachment_bar_item_divider);
            }
        }

        private String mActionMode;

        private Context mContext;

        private final List<Attachment> mList;

        private final AttachmentThumbnail mAttachmentThumbnail;

        private EmailAsyncTask.Tracker mThumbnailTaskTracker;

        AttachmentAdpter(Context context, List<Attachment> list, EmailAsyncTask.Tracker tracker) {
            mContext = context;
            mList = list;
            mAttachmentThumbnail = new AttachmentThumbnail(this, context);
            mThumbnailTaskTracker = tracker;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolderImage image = null;
            ViewHoldeOther holderOther = null;
            Attachment attachment = mList.get(pos);
            // A null entry yields no row view at all.
            if (attachment == null) {
                return null;
            }
            int type = getItemViewType(pos);
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                if (type == 0) {
                    view = inflater.inflate(R.layout.image_attachment_bar_item_compose, null);
                    image = new ViewHolderImage(view);
                    view.setTag(image);
                } else if (type == 1) {
                    view = inflater.inflate(R.layout.attachment_bar_item_compose, null);
                    holderOther = new ViewHoldeOther(view);
                    view.setTag(holderOther);
                }
            } else {
                // The list recycles views only within the same view type, so the tag of
                // convertView is the holder that was created for this type.
                view = convertView;
                if (type == 0) {
                    image = (ViewHolderImage) view.getTag();
                } else if (type == 1) {
                    holderOther = (ViewHoldeOther) view.getTag();
                }
            }

            if (type == 0) {
                imageType(attachment, image);
            } else if (type == 1) {
                otherType(pos, attachment, holderOther);
            }

            return view;
        }

        private void otherType(int pos, Attachment attachment, ViewHoldeOther holderOther) {
            if (holderOther == null) {
                LogUtils.debug("MessageCompose", "otherType holderOther is null");
                return;
            }
            int resId = AttachmentHelper.getMapId(attachment.mFileName);
            holderOther.attachmentIcon.setImageResource(resId);
            holderOther.nameView.setText(attachment.mFileName);
            // Every row except the last shows a divider below it.
            if (pos < getCount() - 1) {
                holderOther.dividerView.setVisibility(View.VISIBLE);
            } else {
                holderOther.dividerView.setVisibility(View.GONE);
            }
            if (attachment.mSize >= 0) {
                // The full size is shown once the download is complete, or whenever the screen is
                // not editing a draft. Download progress appears only in EDIT_DRAFT mode.
                if (attachment.mSize == attachment.mUiDownloadedSize
                        || !"com.android.email.intent.action.EDIT_DRAFT".equals(mActionMode)) {
                    holderOther.sizeView
                            .setText(AttachmentHelper.formatSize(mContext, attachment.mSize, false, false));
                } else {
                    // Percentage of the download done. The 100L forces long arithmetic before the
                    // division, so large sizes do not overflow; 512 of 2048 bytes gives 25.
                    holderOther.sizeView.setText(mContext.getResources().getString(R.string.downloading,
                            attachment.mUiDownloadedSize * 100L / attachment.mSize));
                }
            } else {
                // A negative mSize means there is no size to show, so the size line is hidden.
                holderOther.sizeView.setVisibility(View.GONE);
            }
            // The attachment is stored as the button's tag so the delete handler can tell which
            // entry was tapped. The same listener serves every row.
            holderOther.deleteBtn.setOnClickListener(this);
            holderOther.deleteBtn.setTag(attachment);
        }

        private void imageType(Attachment attachment, ViewHolderImage image) {
            if (image == null) {
                LogUtils.debug("MessageCompose", "imageType holderImage is null");
                return;
            }
            // The thumbnail loads asynchronously under the shared tracker, so pending loads can be
            // cancelled along with the other tracked tasks.
            mAttachmentThumbnail.updateThumbnail(mContext, attachment.mAccountKey, attachment.mId,
                    attachment.filterContentUri(), image.imagePreview,
                    mThumbnailTaskTracker);
            image.nameView.setText(attachment.mFileName);

            if (attachment.mSize >= 0) {
                if (attachment.mSize == attachment.mUiDownloadedSize
                        || !"com.android.email.intent.action.EDIT_DRAFT".equals(mActionMode)) {
                    image.sizeView.setText(AttachmentHelper.formatSize(mContext, attachment.mSize, false, false));
                } else {
                    // A zero size would make the percentage divide by zero, so that case only
                    // logs.
                    if (attachment.mSize > 0) {
                        image.sizeView.setText(mContext.getResources().getString(R.string.downloading,
                                attachment.mUiDownloadedSize * 100L / attachment.mSize));
                    } else {
                        LogUtils.debug("MessageCompose", "attachment size is ok");
                    }
                }
            } else {
                image.sizeView.setVisibility(View.GONE);
            }
            image.deleteBtn.setOnClickListener(this);
            image.deleteBtn.setTag(attachment);
        }

        @Override
        public int getItemViewType(int position) {
            Attachment item = mList.get(position);
            final boolean isImage = MimeUtility.mimeTypeMatches(item.mMimeType, "image/*");
            final int state = item.mUiState;
            // Only an image whose mUiState is 3 gets the preview row (type 0); every other
            // attachment, including images in any other state, uses the generic row (type 1). Any
            // new type value must stay below getViewTypeCount().
            boolean fastPreview = isImage && state == 3;
            return fastPreview ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the number of distinct values getItemViewType() returns (0 and 1).
            // Otherwise a recycled convertView could carry the wrong holder class.
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.attachment_remove) {
                // This cast requires the adapter to be built with the MessageCompose activity as
                // its context.
                MessageCompose activity = (MessageCompose) mContext;
                activity.onDeleteAttachmentIconClicked(v);
            }
        }

        private void clearBitmapCache() {
            mAttachmentThumbnail.clearCache();
        }

        private void setActionMode(String type) {
            mActionMode = type;
        }
    }

    /**
     * Copies the attachment into a cache on a background thread first. The attachment is added to
     * the message only if the copy succeeds and the size limit still allows it.
     */
    public class SecePreCopyTask extends AsyncTask<Void, Void, String> {

        Attachment attachment = null;

        public SecePreCopyTask(Attachment attachment) {
            this.attachment = attachment;
        }

        @Override
        protected String doInBackground(Void... params) {
            LogUtils.debug("MessageCompose", "SecePreCopyTask start to copy attachment from sece directory to  "
                    + "inneral cache directory");
            // Returns the cached file URI, or null when the copy fails.
            return DataSecUtil.copyAttachmentFile(mMessageComposeContext, attachment);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            LogUtils.debug("MessageCompose", "SecePreCopyTask start onPostExecute cachedFileUri = "
                    + result);
            if (result == null) {
                LogUtils.warn("MessageCompose", "SecePreCopyTask : copy file failed");
            } else {
                attachment.setCachedFileUri(result);
                // The limit is checked against the attachments already in the list plus this one,
                // using mMaxAttachmentSize.
                if (!AttachmentUtils.isAttachmentAddedOverSize(MessageCompose.this,
                        attachment, mAttachments, mMaxAttachmentSize)) {
                    mAttachments.add(attachment);
                    updateAttachmentUi();
                } else {
                    // A rejected attachment has its cached copy removed so it is not left behind
                    // while DataSec is active.
                    if (DataSecUtil.isActiving() && attachment.getCachedFileUri() != null) {
                        DataSecUtil.deleteCacheFile(attachment.getCachedFileUri());
                    }
                }
            }
        }

    }

    /**
     * Builds the initial body text from the intent off the UI thread. The compose fields are then
     * filled on the UI thread in onSuccess.
     */
    private class InitFromIntentTask extends EmailAsyncTask<Void, Void, CharSequence> {
        Intent mIntent;

        InitFromIntentTask(Intent intent) {
            // Registering with mTaskTracker lets this task be cancelled together with the
            // activity's other tasks.
            super(mTaskTracker);
            mIntent = intent;
        }

        @Override
        protected CharSequence doInBackground(Void... params) {
            CharSequence text;
            CharSequence hwNotepadHtmlContentText = HwNotpadUtils.getNotepadHtmlContent(mIntent);
            // HTML content from Notepad takes precedence over the plain extra text and is always
            // sanitized.
            if (!TextUtils.isEmpty(hwNotepadHtmlContentText)) {
                text = HtmlSanitizer.sanitizeHtml(hwNotepadHtmlContentText.toString());
            } else {
                String extraText = getExtraTextFromIntent(mIntent);
                text = extraText;
                // Extra text is sanitized only when the intent declares the text/html type; other
                // types pass through unchanged.
                if ("text/html".equalsIgnoreCase(mIntent.getType())) {
                    text = HtmlSanitizer.sanitizeHtml(extraText);
                }
            }
            return text;
        }

        @Override
        protected void onSuccess(CharSequence text) {
            LogUtils.debug("InitFromIntentTask", "text" + text.toString());
            super.onSuccess(text);
            // Runs on the UI thread, so initFromIntent may touch views directly.
            initFromIntent(mIntent, text);
        }

        @Override
        protected void onCancelled(CharSequence text) {
            super.onCancelled(text);
            LogUtils.warn("InitFromIntentTask", "onCancelled");
        }
    }
}
