package com.huawei.mail.ui;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.mail.browse.AttachmentActionHandler;
import com.android.mail.browse.AttachmentViewInterface;
import com.android.mail.providers.Account;
import com.android.mail.providers.Attachment;
import com.android.mail.utils.AttachmentUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.utils.AttachmentHelper;

import java.util.Optional;

/**
 * Attachment bar view showing an attachment's title and size, with share menu and drag support.
 */
public abstract class AttachmentBar extends RelativeLayout implements View.OnClickListener,
        AttachmentViewInterface, HwPopupMenu.Callback {

    private final AttachmentActionHandler mActionHandler;

    /**
     * Stays -1 until setPosition is called.
     */
    private int mPosition = -1;

    protected Attachment mAttachment;

    private String mProtocol;

    private HwPopupMenu mShareMenu;

    private Account mAccount;

    private TextView mTitle;

    private TextView mSubTitle;

    private String mAttachmentSizeText;

    /**
     * Raw screen coordinates of the last ACTION_DOWN. They are recorded in onInterceptTouchEvent
     * and used to place the share menu.
     */
    private float mTouchX;
    private float mTouchY;

    /**
     * Optional callback for attachments to take certain actions when
     * preview button is clicked
     */
    public interface AutoPreviewCallback {
        /**
         * @param position of the clicked attachment card view
         */
        boolean isClickedAutoPreview(int position);

        /**
         * keeps track when user has clicked to preview an attachment in the list, but
         * to not auto-download more attachments below because user might be scrolling
         * and these views might not be laid out yet
         *
         * @param position of the clicked attachment card view
         * @param clicked whether the attachment view has been clicked to preview
         */
        void setClickedAutoPreview(int position, boolean clicked);

        Account getAccount();

        boolean isFragmentUserVisible();
    }

    public AttachmentBar(Context context) {
        this(context, null);
    }

    public AttachmentBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AttachmentBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // One handler is kept for the view's lifetime; render points it at each new attachment.
        mActionHandler = new AttachmentActionHandler(context, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitle = findViewById(R.id.attachment_title_name);
        mSubTitle = findViewById(R.id.attachment_subtitle);
    }

    @Override
    public void performAction(int id) {
        mActionHandler.performAction(id);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any open share menu is closed so it is not left showing across a configuration change or
        // after the view leaves the window.
        dismissShareMenuIfNeeded();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        dismissShareMenuIfNeeded();
    }

    /**
     * Creates a DragShadowBuilder for this attachment.
     *
     * @return Optional DragShadowBuilder, if the attachment supports dragging.
     */
    public Optional<DragShadowBuilder> getDragShadowBuilder() {
        // Subclasses override this to enable dragging. The empty default makes startHandleDragData
        // return false.
        return Optional.empty();
    }

    /**
     * Returns true only when a drag was started: there is an attachment, the device is not e-ink,
     * the attachment is downloaded and a shadow builder exists. Attachments not yet downloaded
     * show a toast instead.
     */
    public boolean startHandleDragData() {
        if (mAttachment == null || HwUtils.isEink()) {
            return false;
        }
        // If the attachment hasn't downloaded, don't drag
        if (mAttachment.isDownloaded()) {
            final Optional<DragShadowBuilder> dsb = getDragShadowBuilder();
            if (dsb.isPresent()) {
                final DragShadowBuilder dragShadowBuilder = dsb.get();
                Uri uri  =AttachmentHelper.getShareContentUri(getContext(), mAttachment);
                LogUtils.info("AttachmentBar", " startHandleDragData.");
                // The global flags let other apps receive the drop and read the shared
                // content URI.
                startDragAndDrop(ClipData.newUri(getContext().getContentResolver(), "uri", uri),
                        dragShadowBuilder, null,
                        View.DRAG_FLAG_GLOBAL | View.DRAG_FLAG_GLOBAL_URI_READ);
                // Hook that runs right after the drag starts; it does nothing by default.
                startDragAndDropEnd();
                return true;
            } else {
                LogUtils.info("AttachmentBar", " startHandleDragData shadow is empty");
                return false;
            }
        } else {
            AttachmentHelper.showDropDisableToast(getContext());
            return false;
        }
    }


    public void startDragAndDropEnd() {

    }


    /**
     * Render an attachment with the attachment as a Listable.
     *
     * @param attachment the attachment to display
     * @param attUri  the Uri corresponding to the Attachment in the provider
     * @param protocol use the protocol to build the different support
     */
    public void render(Attachment attachment,  Uri attUri, String protocol) {
        mProtocol = protocol;
        // The previous attachment is kept so the title and size text are only rewritten when the
        // name or size changed.
        Attachment old = mAttachment;
        mAttachment = attachment;
        updateAttachmentBar(AttachmentUtils.isDummyAtt(mAttachment), mAttachment, old);
        mActionHandler.setAccountUri(attUri);
        mActionHandler.setAttachment(mAttachment);
        // Passes whatever account setAccount stored, so setAccount must come before render for the
        // handler to see it.
        mActionHandler.setAccount(mAccount);
        // Status refresh and auto preview run only for subclasses that report a download view; the
        // base class returns false.
        if (hasDownLoadView()) {
            mActionHandler.updateStatus();
            mActionHandler.autoDoAttachmentPreview();
        }
        invalidate();
    }

    /**
     * Has new function that download attachment
     * @return false or download.
     */
    boolean hasDownLoadView() {
        return false;
    }

    public void updateAttachmentBar(boolean isDummy, Attachment attachment, Attachment old) {
        updateAttachmentTitle(isDummy, attachment, old);
    }

    private void updateAttachmentTitle(boolean isDummy, Attachment attachment, Attachment old) {

        // Dummy attachments always show the info or loading text, ellipsized at the end. Real
        // names use middle ellipsis, keeping both the start and the end of the name visible.
        if (isDummy) {
            mTitle.setEllipsize(TextUtils.TruncateAt.END);
            if (attachment.isAttachmentNotSaved() || attachment.isAttachmentFailed()) {
                mTitle.setText(R.string.message_view_attachment_info_dummy);
            } else {
                mTitle.setText(R.string.message_view_attachment_loading_more);
            }
        } else if (old == null || !TextUtils.equals(attachment.getName(), old.getName())) {
            mTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            // An empty name is replaced on the attachment object itself, using a default for its
            // content type, so later getName calls see the default too.
            if (TextUtils.isEmpty(attachment.getName())){
                attachment.setName(AttachmentUtilities.getDefaultAttName(attachment.getContentType()));
            }
            mTitle.setText(attachment.getName());
        }
        // The formatted size is cached so onUpdateStatus can redraw the subtitle without
        // formatting it again.
        if (old == null || attachment.size != old.size) {
            mAttachmentSizeText = AttachmentHelper.formatSize(getContext(), attachment.size, false, isDummy);
            updateSubtitleText();
        }
    }

    private void updateSubtitleText() {
        CharSequence text;
        // A failed download shows the failure message instead of the size. The cached size text
        // comes back on the next update that is not failed.
        if (mAttachment.isAttachmentFailed()) {
            text = getResources().getString(R.string.download_failed_ex);
        } else {
            text = mAttachmentSizeText;
        }
        mSubTitle.setText(text);
    }

    public TextView getTitle() {
        return mTitle;
    }

    public TextView getSubTitle() {
        return mSubTitle;
    }

    /**
     * Load the attachment.
     */
    void doAttachmentLoad() {
        mActionHandler.doAttachmentLoad();
    }

    /**
     * Click the AttachmentBar which is clickable.
     */
    public void doAttachmentPreview() {
        // An explicit preview clears the auto-preview click flag before showing the attachment.
        setClickedAutoPreviewInternal(false);
        mActionHandler.showAttachment();
    }

    public void setClickedAutoPreviewInternal(boolean clicked) {
        mActionHandler.setClickedAutoPreviewInternal(clicked);
    }

    /**
     * Called when the user intends to interact with the attachment, eg by
     * clicking the thumbnail.
     */
    public void onClickAttachmentBar() {
        doAttachmentPreview();
    }

    @Override
    public void onClick(View v) {
        LogUtils.info("AttachmentBar", "onClick " + v);
        int id = v.getId();
        // Both more buttons open the menu at the left edge, at the height of the last touch.
        if (id == R.id.file_more
                || id == R.id.picture_more) {
            showFileShareMenu(v, true);
        }
    }

    @Override
    public void viewAttachment() {
        mActionHandler.viewAttachment();
    }

    @Override
    public void onUpdateStatus() {
        updateSubtitleText();
    }

    public Attachment getAttachment() {
        return mAttachment;
    }

    public String getProtocol() {
        return mProtocol;
    }

    public void setPosition(int position){
        mPosition = position;
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    public void setAccount(Account account) {
        mAccount = account;
    }

    public void setAutoPreviewCallback(AutoPreviewCallback callback) {
        mActionHandler.setAutoPreviewCallback(callback);
    }

    /**
     * mAttachment is dereferenced directly, so this throws if nothing has been rendered yet.
     */
    public boolean isUnknownImapDummyAtt() {
        return TextUtils.isEmpty(mAttachment.getName())
                && AttachmentUtils.isDummyAtt(mAttachment)
                && mAttachment.isLocationEmpty()
                && "imap".equalsIgnoreCase(getProtocol());
    }

    @SuppressLint("RestrictedApi")
    public void showFileShareMenu(View anchor, boolean isOnMenuBox) {
        // Only one share menu is open at a time; any previous one is dismissed before a new one is
        // created.
        dismissShareMenuIfNeeded();
        mShareMenu = new AttachmentPopupMenu(getContext(), anchor, mAccount, this);
        if (isOnMenuBox) {
            // Menu box: x is 0 and y is the touch height. Otherwise the menu opens at the touch
            // point.
            mShareMenu.show(0.0F, mTouchY);
        } else {
            mShareMenu.show(mTouchX, mTouchY);
        }
    }

    private void dismissShareMenuIfNeeded() {
        if (mShareMenu != null) {
            mShareMenu.dismiss();
            mShareMenu = null;
        }
    }

    /**
     * for attachmentCard View Long click(show menu), get the (x,y) of touch moment.
     *
     * @param event MotionEvent
     * @return boolean
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only the down event's coordinates are stored. The super call still decides interception,
        // so recording them consumes no touches.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mTouchX = event.getRawX();
            mTouchY = event.getRawY();
        }
        return super.onInterceptTouchEvent(event);
    }
}
