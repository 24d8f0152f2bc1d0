/*
 * Shows the attachments of one message below its body, as a list of attachment bars with an
 * optional collapsible "collect" header above them. bind() chooses the attachment loader for the
 * message, and onLoadFinished passes the cursor to renderAttachments(). That method refreshes
 * download and inline-image state through the bar callback, sorts images first, keeps the
 * attachments that count as non-inline and totals their sizes. renderBarAttachments() then fills
 * the list shared with the nested adapter. With two or more such attachments on a non-POP3 account
 * the view starts shrunk, and tapping the collect header switches between the shrunk and the full
 * list. The callback from setInlineLoadedCallback and the LoaderManager from initialize must be
 * set before rendering or loading, because both are used without null checks.
 */
package com.android.mail.browse;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.HwCustUtility;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.mail.providers.Account;
import com.android.mail.providers.Attachment;
import com.android.mail.ui.SecureConversationViewControllerCallbacks;
import com.android.mail.ui.SecureConversationViewFragment;
import com.android.mail.utils.AttachmentUtils;
import com.android.mail.utils.MimeType;
import com.android.mail.utils.Utils;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.AccessibilityUtils;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.ui.AttachmentBar;
import com.huawei.mail.ui.NoneScrollingListView;
import com.huawei.mail.utils.AttachmentHelper;
import com.huawei.mail.utils.AttachmentThumbnail;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements AutoPreviewCallback so that each attachment bar created by the adapter can read and
 * write its auto-preview flag, the account and fragment visibility through this view.
 */
public class MessageFooterView extends LinearLayout implements
        AttachmentBar.AutoPreviewCallback, LoaderManager.LoaderCallbacks<Cursor> {

    private MessageHeaderItem mMessageHeaderItem;
    private LoaderManager mLoaderManager;
    private AttachmentLoader.AttachmentCursor mAttachmentsCursor;
    /**
     * Set in onFinishInflate; most methods dereference it, so they assume the view has been
     * inflated.
     */
    private NoneScrollingListView mAttachmentBarList;
    /**
     * Backing list held by reference inside the adapter; renderBarAttachments refills it in place
     * and then calls notifyDataSetChanged, so it must never be replaced with a new list.
     */
    private List<Attachment> mBarAttachments = new ArrayList<Attachment>();
    private AttachmentAdpter mAttachmentAdpter;
    // Attachment entrance view
    private LinearLayout mAttachmentBarCollect;
    private TextView mAttachmentCollectTitle;
    private ImageView mAttachmentCollectArrow;
    /**
     * Attachments that survive the inline filter in renderAttachments, in images-first order; this
     * full list sizes mAutoPreviewList and supplies the collect count.
     */
    private List<Attachment> mAttachmentsWithoutInline = Lists.newArrayList();
    /**
     * List bound while shrunk; the shown code only ever clears it, so a shrunk footer shows the
     * collect header with no rows under it.
     */
    private List<Attachment> mShrinkedAttachmentsWithoutInline = Lists.newArrayList();
    private TextView mAttachmentCollectSize;
    /**
     * Sum of the sizes of the filtered attachments, shown in the collect header.
     */
    private int mTotalAttachmentSize;
    // The mark is using for distinguish whether it is display the collect bar,
    // or display the attachment list.
    private boolean mIsCollectShrinked = true;
    /**
     * One flag per entry of mAttachmentsWithoutInline, indexed by list position, marking bars
     * whose auto-preview was clicked; null until the first render with attachments.
     */
    private boolean[] mAutoPreviewList;
    private SecureConversationViewControllerCallbacks mViewControllerCallback;
    private MessageAttachmentBar.Callback mMessageAttachmentBarCallback;
    private OnAttBarCollectVisibilityChangeListener mOnAttBarCollectVisibilityChangeListener;
    private Account mAccount;
    /**
     * Set on every bind; its last path segment is parsed as the account id.
     */
    private Uri mAccountUri;
    private LinearLayout mAttachmentCollectInfo;

    public interface OnAttBarCollectVisibilityChangeListener {
        public void onAttBarCollectVisibilityChange(boolean isVisible);
    }

    public MessageFooterView(Context context) {
        this(context, null);
    }

    public MessageFooterView(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    public void setOnAttBarCollectVisibilityChangeListener(OnAttBarCollectVisibilityChangeListener l) {
        mOnAttBarCollectVisibilityChangeListener = l;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mAttachmentBarList = (NoneScrollingListView) findViewById(
                R.id.attachment_bar_list);
        // When the view is not displayed on its own display, the list gives up focus.
        if (!Utils.isDisplayOnSelf(this.getContext())) {
            mAttachmentBarList.setFocusable(false);
        }
        ItemClickListener listener = new ItemClickListener();
        mAttachmentBarList.setOnItemClickListener(listener);

        ItemLongClickListener itemLongListener = new ItemLongClickListener();
        mAttachmentBarList.setOnItemLongClickListener(itemLongListener);

        mAttachmentBarCollect = (LinearLayout) findViewById(R.id.attachment_bar_collect);
        mAttachmentCollectTitle = (TextView) findViewById(R.id.attachment_bar_collect_title);
        mAttachmentCollectSize = (TextView) findViewById(R.id.attachment_bar_collect_size);
        mAttachmentCollectArrow = (ImageView) findViewById(R.id.attachment_bar_collect_arrow);
        // With a large font scale the collect info stacks vertically, and the size text wraps its
        // content with zero weight so it is not stretched.
        if (Utils.isBigFontScale()) {
            mAttachmentCollectInfo = (LinearLayout) findViewById(R.id.attachment_bar_collect_info);
            mAttachmentCollectInfo.setOrientation(VERTICAL);
            LayoutParams lpTxt = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
            mAttachmentCollectSize.setLayoutParams(lpTxt);
        }
    }

    static private class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // A long press on a row that is not an AttachmentBar still reports the event as
            // consumed.
            boolean result = true;
            if (view instanceof AttachmentBar) {
                result = ((AttachmentBar)view).startHandleDragData();
            }

            return result;
        }
    };

    static private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (view instanceof AttachmentBar) {
                ((AttachmentBar)view).onClickAttachmentBar();
            }
        }
    }

    /**
     * Only the LoaderManager is kept; bind() uses it to create and destroy attachment loaders.
     */
    public void initialize(LoaderManager loaderManager, FragmentManager fragManager) {
        mLoaderManager = loaderManager;
    }

    /**
     * Checks only the rows currently bound, so in shrunk mode it checks the shrunk list. It stops
     * at the first attachment not present locally and returns true for an empty list.
     */
    public boolean isAllAttLoaded() {
        boolean isAllAttLoaded = true;
        int attListSize = mBarAttachments.size();
        for (int i = 0; i < attListSize; i++) {
            Attachment att = mBarAttachments.get(i);
            isAllAttLoaded = att.isPresentLocally();
            if (!isAllAttLoaded) {
                break;
            }
        }

        return isAllAttLoaded;
    }

    /**
     * Counts child views of the list, not the data. With includeDummy false, only
     * MessageAttachmentBar children whose attachment is not a dummy are counted; other child views
     * are skipped.
     */
    public int getAttachmentCount(boolean includeDummy) {
        int count = mAttachmentBarList.getChildCount();
        if (includeDummy) {
           return count;
        } else {
            int realCount = 0;
            for (int i = 0; i < count; i++) {
                View child = mAttachmentBarList.getChildAt(i);
                if (!(child instanceof MessageAttachmentBar)) {
                    continue;
                }
                Attachment att = ((MessageAttachmentBar)child).getAttachment();
                if (!AttachmentUtils.isDummyAtt(att)) {
                    realCount++;
                }
            }

            LogUtils.info(LOG_TAG, "getAttachmentCount->count is " + count + ", realCount is "
                    + realCount);
            return realCount;
        }
    }

    public void bind(MessageHeaderItem item, Uri accountUri,  boolean measureOnly) {
        mAccountUri = accountUri;

        // When the new message's attachment list URI differs from the old one, the old rows and
        // auto-preview flags are dropped and the list hidden, so stale bars do not show while the
        // new loader runs.
        if (null != item && null != mMessageHeaderItem) {
            ConversationMessage oldConvMsg = mMessageHeaderItem.getMessage();
            if (oldConvMsg != null && oldConvMsg.attachmentListUri != null) {
            ConversationMessage newConvMsg = item.getMessage();
            if (!oldConvMsg.attachmentListUri.equals(newConvMsg.attachmentListUri)) {
                mAttachmentBarList.removeAllViewsInLayout();
                mAutoPreviewList = null;
                showOrHideAttachmentBarList(false);
                }
            }
        }

        // The id is read before and after swapping the item. The old loader is destroyed only if
        // the id changed, so rebinding the same message keeps its loader and cursor.
        Integer oldAttachmentLoaderId = getAttachmentLoaderId();
        mMessageHeaderItem = item;
        Integer newAttachmentLoaderId = getAttachmentLoaderId();
        if (oldAttachmentLoaderId != null &&
                !Objects.equal(oldAttachmentLoaderId, newAttachmentLoaderId)) {
            // Loader changing; destroy old one.
            mLoaderManager.destroyLoader(oldAttachmentLoaderId);
        }
        // measureOnly binds skip loading. initLoader with an id that already exists reuses that
        // loader and redelivers its data to this view instead of querying again.
        if (!measureOnly && newAttachmentLoaderId != null) {
            LogUtils.debug(LOG_TAG, "binding footer view, calling initLoader for message %d",
                    newAttachmentLoaderId);
            mLoaderManager.initLoader(
                    newAttachmentLoaderId, Bundle.EMPTY, this);
        }
        // mMessageHeaderItem is assumed non-null here; the footer is visible only while the
        // message is expanded.
        setVisibility(mMessageHeaderItem.isExpanded() ? VISIBLE : GONE);
    }

    private void renderAttachments() {
        List<Attachment> attachments;
        if (mAttachmentsCursor == null || mAttachmentsCursor.isClosed()) {
            // While the cursor is loading or closed, fall back to pre-existing attachment info
            attachments = mMessageHeaderItem.getMessage().getAttachments();
        } else {
            attachments = Lists.newArrayList();
            // moveToPosition returns false once i passes the last row, which ends the copy; each
            // cursor row becomes one Attachment.
            for (int i = 0; mAttachmentsCursor.moveToPosition(i); i++) {
                attachments.add(mAttachmentsCursor.get());
            }
        }
        // Runs on the unfiltered list, so inline images are registered with the callback even
        // though the list never shows them.
        updateAttachmentsStatus(attachments);

        // sort attachment list, images first
        List<Attachment> sortedList = sortAttachmentsByImage(attachments);
        // A non-empty input comes back as a new list, so clearing before addAll loses nothing and
        // the sorted order is written back into the same list object.
        attachments.clear();
        attachments.addAll(sortedList);

        mAttachmentsWithoutInline.clear();
        mShrinkedAttachmentsWithoutInline.clear();
        // Example: non-inline attachments of 100, 200 and 300 bytes give mTotalAttachmentSize 600
        // and a collect count of 3.
        final int attachmentCount = attachments.size();
        int attachmentSizes = 0;
        for (int i = 0; i < attachmentCount; i++) {
            final Attachment attachment = attachments.get(i);
            boolean isExcluded = !AttachmentUtilities.isInlineImage(attachment.mContentId,
                    attachment.getContentType());
            // showInlineAsAtt receives whether the attachment is not an inline image and decides
            // whether it joins the displayed list; contains() keeps a repeated attachment from
            // being listed twice.
            if (HwCustUtility.getInstance().showInlineAsAtt(isExcluded)) {
                if (!mAttachmentsWithoutInline.contains(attachment)) {
                    String attName = attachment.getName();
                    attName = AttachmentHelper.replaceSlashIfNeeded(attName);
                    attachment.setName(attName);
                    mAttachmentsWithoutInline.add(attachment);
                }
                attachmentSizes += attachment.size;
            }
        }
        mTotalAttachmentSize = attachmentSizes;
        mMessageAttachmentBarCallback.setHasAttWithoutInline(mAttachmentsWithoutInline.size() > 0);
        // With zero or one attachment, or on POP3, the view switches to the full list. Nothing
        // here sets it back to shrunk; only resetState or a collect tap does that.
        if (mAttachmentsWithoutInline.size() <= 1 || isPop3Account()) {
            mIsCollectShrinked = false;
        }
        List<Attachment> copiedList = mIsCollectShrinked ? mShrinkedAttachmentsWithoutInline
                : mAttachmentsWithoutInline;
        renderAttachments(copiedList);
    }

    /**
     * Reads the protocol from the account id parsed out of mAccountUri; a missing or unparsable
     * URI gives id -1.
     */
    private boolean isPop3Account() {
        long accountId = getAccountId(mAccountUri);
        return HwUtils.isPop3Account(HwUtils.getAccountProtocolById(getContext(), accountId));
    }

    /**
     * Example: a URI ending in "/5" gives 5; a non-numeric last segment is logged and gives -1, as
     * does a null URI.
     */
    private static long getAccountId(Uri accountUri) {
        long accountId = -1;
        try {
            if (accountUri != null) {
                accountId = Long.parseLong(accountUri.getLastPathSegment());
            }
        } catch (NumberFormatException e) {
            LogUtils.warn(LOG_TAG,"getAccountId->accountUri=" + accountUri);
        }
        return accountId;
    }

    private void renderAttachments(List<Attachment> attachments) {
        // The test uses the full list, not the list passed in. An empty shrunk list still goes
        // through renderBarAttachments, so the collect bar is shown. The message's attachment JSON
        // is built from the full list.
        if (null != mAttachmentsWithoutInline && !mAttachmentsWithoutInline.isEmpty()) {
            mMessageHeaderItem.setAttachmentsJson(Attachment.toJSONArray(mAttachmentsWithoutInline));
            if (mAutoPreviewList == null
                    || mAutoPreviewList.length != mAttachmentsWithoutInline.size()) {
                // This is reallocated whenever the attachment count changes, or after a new
                // message or resetState clears it.
                mAutoPreviewList = new boolean[mAttachmentsWithoutInline.size()];
            }
            renderBarAttachments(attachments);
        } else {
            // No attachments to show, hide the collect bar.
            showOrHideAttachmentBarCollect(0);
        }

    }

    public List<Attachment> getAllAttWithoutInline(){
        return mAttachmentsWithoutInline;
    }
    /**
     *  APK attachment cache exist or not
     */
    private boolean isApkAttachmentExist(Attachment attch) {
        // calculate the attachment path in external storage cache
        String attExternalPath = HwUtils.getAttPathInExternalCache(attch.contentUri, attch.getName());
        return !MimeType.isInstallable(attch.getContentType())
            || AttachmentHelper.isFileSaved(attch.getName(), attch.size)
            || HwUtils.isAttExistsInStorage(attExternalPath);
    }

    /**
     * Walks every attachment once. It resets the state of installable attachments with no local
     * copy, registers undownloaded inline images and reports downloaded inline image URIs to the
     * callback. It then reports policy denial and inline completeness.
     */
    private void updateAttachmentsStatus(List<Attachment> attachments) {
        int attachmentCount = attachments.size();
        boolean hasAttachmentDenyByPolicy = false;
        boolean isAttachmentDownloading = false;
        int inlineNotLoaded = 0;
        int inlineLoaded = 0;
        boolean inlineLoadedAllRight = false;
        try {
            for (int i = 0; i < attachmentCount; i++) {
                Attachment attch = attachments.get(i);
                if (attch.isAttachmentDenyByPolicy()) {
                    hasAttachmentDenyByPolicy = true;
                }

                // State 0 is set only when the attachment is not currently downloading, so an
                // active download keeps its state.
                if (!attch.isAttachmentDownloading() && !isApkAttachmentExist(attch)) {
                    // make cache not match download record
                    attch.setState(0);
                }

                // register heavy size inline pics, inline download manager will download in auto-fit
                // web content view, after image view get info, it will update the attachment file
                // name, this value will pass to web content view to load right inline pics.
                boolean isInlinePics = AttachmentUtilities.isInlineImage(attch.mContentId,attch.getContentType());
                if (isInlinePics) {
                    if (!attch.isDownloaded()) {
                        mMessageAttachmentBarCallback.registeInlinePicsAttachment(attch,getContext(),
                                mAccountUri);
                        inlineNotLoaded++;
                    } else {
                        mMessageAttachmentBarCallback.updateInlinePicsAttachment(attch.mContentId,
                                attch.mRealContentUri.toString());
                        inlineLoaded++;
                    }

                    // Only inline images set this flag; a downloading regular attachment does not
                    // block loadInlineIfNeed.
                    if (attch.isAttachmentDownloading()) {
                        isAttachmentDownloading = true;
                    }
                }
            }
        } catch(Exception ex) {
            LogUtils.warn(LOG_TAG,"updateAttachmentsStatus->Exception ex: ", ex);
        }

        LogUtils.info(LOG_TAG,"updateAttachmentsStatus-> atts count %d, "
                + "inlineLoaded %d, inlineNotloaded %d",attachmentCount,inlineLoaded,inlineNotLoaded);

        mMessageAttachmentBarCallback.setHasAttachmentDenyByPolicy(hasAttachmentDenyByPolicy);
        // True only when there is at least one inline image and all are downloaded. Example: 2
        // loaded and 0 pending gives true; no inline images at all gives false.
        inlineLoadedAllRight = inlineNotLoaded == 0 && inlineLoaded > 0;
        mMessageAttachmentBarCallback.setIsAllInlineAttLoaded(inlineLoadedAllRight);
        // Inline loading is requested unless an inline image is already downloading or all of them
        // are loaded.
        if (!isAttachmentDownloading && !inlineLoadedAllRight) {
            mMessageAttachmentBarCallback.loadInlineIfNeed(getContext());
        }

        LogUtils.debug(LOG_TAG,"setAttachmentInfo()-->hasAttachmentDenyByPolicy = " + hasAttachmentDenyByPolicy);
    }

    private void renderBarAttachments(List<Attachment> copiedList) {
        // The header count comes from the full list, not from the list being bound, so it stays
        // the same in both modes.
        showOrHideAttachmentBarCollect(mAttachmentsWithoutInline.size());
        // Init attachment collect and attachment bar list show state
        // Delay to show view
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showOrHideAttachmentBarList(true);
            }
        }, 400);

        // In shrunk mode, flags are cleared for indexes of the shrunk list whose attachments are
        // present locally.
        if (mIsCollectShrinked) {
            disableAutoPreview(copiedList);
        }
        mBarAttachments.clear();
        mBarAttachments.addAll(copiedList);
        // The adapter is built once and keeps the callback, account URI and account from that
        // moment; resetState drops it so the next render builds a new one.
        if (null == mAttachmentAdpter) {
            mAttachmentAdpter = new AttachmentAdpter(this.getContext(), mBarAttachments,
                    mMessageAttachmentBarCallback, mAccountUri, this);
            mAttachmentBarList.setAdapter(mAttachmentAdpter);
        } else {
            mAttachmentAdpter.notifyDataSetChanged();
        }
    }

    /**
     * Returns null when no item or message is bound, which makes bind() skip both destroying and
     * creating loaders.
     */
    private Integer getAttachmentLoaderId() {
        final MessageHeaderItem headerItem = mMessageHeaderItem;
        final ConversationMessage message = headerItem != null ? headerItem.getMessage() : null;
        return message != null ? message.getAttachmentLoaderId() : null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        LogUtils.debug(LOG_TAG,"onCreateLoader->uri="
                + mMessageHeaderItem.getMessage().attachmentListUri);
        return new AttachmentLoader(
                getContext(), mMessageHeaderItem.getMessage().attachmentListUri);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        LogUtils.debug(LOG_TAG,"onLoadFinished->");
        mAttachmentsCursor = (AttachmentLoader.AttachmentCursor) data;
        if (null != mAttachmentsCursor && !mAttachmentsCursor.isClosed()) {
            renderAttachments();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        LogUtils.debug(LOG_TAG,"onLoaderReset->");
        mAttachmentsCursor = null;
    }

    /**
     * Besides showing or hiding the header, it gives the list a middle vertical top padding when
     * the header is hidden and none when shown. The listener is told either way, but not when the
     * header view is missing.
     */
    private void setAttachmentBarCollectVisiblity(boolean isVisiblity) {
        int visibilityValue = GONE;
        if (null == mAttachmentBarCollect) {
            LogUtils.warn(LOG_TAG, "setAttachmentBarCollectVisiblity-> collect view is null");
            return;
        }

        if (isVisiblity) {
            visibilityValue = VISIBLE;
        }
        mAttachmentBarCollect.setVisibility(visibilityValue);
        int paddingTop = 0;
        if (!isVisiblity) {
            paddingTop = getResources().getDimensionPixelSize(
                    R.dimen.emui_dimens_element_vertical_middle);
        }
        mAttachmentBarList.setPadding(mAttachmentBarList.getPaddingLeft(), paddingTop,
                mAttachmentBarList.getPaddingRight(), mAttachmentBarList.getPaddingBottom());
        if (mOnAttBarCollectVisibilityChangeListener != null) {
            mOnAttBarCollectVisibilityChangeListener.onAttBarCollectVisibilityChange(isVisiblity);
        }
    }

    /**
     * Does nothing when the list view is missing.
     */
    private void showOrHideAttachmentBarList(boolean isVisiblity) {
        int visibilityValue = GONE;
        if (null == mAttachmentBarList) {
            LogUtils.warn(LOG_TAG, "showOrHideAttachmentBarList-> AttachmentBarList is null");
            return;
        }

        if (isVisiblity) {
            visibilityValue = VISIBLE;
        }
        mAttachmentBarList.setVisibility(visibilityValue);
    }

    /**
     * Example: a count of 3 shows the header with the plural title for 3, the total size and the
     * tap handler; counts of 0 and 1 hide it.
     */
    private void showOrHideAttachmentBarCollect(int count) {
        if (0 < count) {
            if(count > 1) {
                setAttachmentBarCollectVisiblity(true);
                setAttachmentCollectTitle(count);
                setAttachmentCollectSize(mTotalAttachmentSize);
                setCollectOnClickListener();
            } else {
                setAttachmentBarCollectVisiblity(false);
            }
        } else {
            setAttachmentBarCollectVisiblity(false);
        }

    }

    /**
     * Each tap flips the mode and rebinds the matching list, shows it immediately, turns the
     * arrow, clears auto-preview flags over the full list and announces the new state to TalkBack.
     */
    private OnClickListener mCollectClickListener = new OnClickListener() {
        public void onClick(View v) {
            LogUtils.debug(LOG_TAG,"CollectClickListener->onClick-> " +
                    "IsCollectShrink = " + mIsCollectShrinked);
            mIsCollectShrinked = !mIsCollectShrinked;
            List<Attachment> copiedList = mIsCollectShrinked ? mShrinkedAttachmentsWithoutInline :
                    mAttachmentsWithoutInline;
            renderBarAttachments(copiedList);
            showOrHideAttachmentBarList(true);
            changeArrowIcon(mIsCollectShrinked);
            disableAutoPreview(mAttachmentsWithoutInline);
            AccessibilityUtils.sendTalkBackEvent(HwUtils.getAppContext(),
                    (mIsCollectShrinked ? getResources().getString(R.string.collapse_completion_status) :
                            getResources().getString(R.string.expand_completion_status))
                            + getResources().getString(R.string.attachment_title));
        }
    };

    /*
     * clear the auto preview mark of attachments present locally
     */
   private void disableAutoPreview(List<Attachment> copiedList) {
        // The index in the given list is used as the flag index; for the full list it matches the
        // position each bar receives from the adapter.
        int size = copiedList.size();
        for (int i = 0; i < size; i++) {
            Attachment att = copiedList.get(i);
            if (att.isPresentLocally()) {
                if (isClickedAutoPreview(i)) {
                    setClickedAutoPreview(i,false);
                }
            }
        }
    }

    /**
     * Arrow down means shrunk; arrow up means the full list is shown.
     */
    private void changeArrowIcon(boolean isCollect) {
        if (null == mAttachmentCollectArrow) {
            LogUtils.warn(LOG_TAG, "changeArrowIcon-> arrow view is null");
            return;
        }
        if (isCollect) {
            mAttachmentCollectArrow.setImageResource(R.drawable.ic_public_arrow_down);
        } else {
            mAttachmentCollectArrow.setImageResource(R.drawable.ic_public_arrow_up);
        }
    }

    private void setAttachmentCollectTitle(int count) {
        if (null == mAttachmentCollectTitle) {
            LogUtils.warn(LOG_TAG, "setAttachmentCollectTitle-> collect title view is null");
            return;
        }

        mAttachmentCollectTitle.setText(getResources().getQuantityString(
                R.plurals.message_show_attachments_action, count, count));
    }


    private void setCollectOnClickListener() {
        if (null == this.mAttachmentBarCollect) {
            LogUtils.warn(LOG_TAG, "setCollectOnClickListener-> collect view is null");
            return;
        }

        this.mAttachmentBarCollect.setOnClickListener(mCollectClickListener);
    }

    private void setAttachmentCollectSize(int size) {
        if (null == mAttachmentCollectSize) {
            LogUtils.warn(LOG_TAG, "setAttachmentCollectSize-> collect size view is null");
            return;
        }
        mAttachmentCollectSize.setText(
                AttachmentHelper.formatSize(getContext(), size, false, false));
    }

    public void setInlineLoadedCallback(MessageAttachmentBar.Callback callback){
        mMessageAttachmentBarCallback = callback;
    }

    public void setFragmentControllerCallback(SecureConversationViewControllerCallbacks callback){
        mViewControllerCallback = callback;
    }

    /**
     * Returns false when no controller callback is set or its fragment is not a
     * SecureConversationViewFragment.
     */
    private boolean isFragmentUserVisibleInternal(){
        boolean isUserVisible = false;
        if (null != mViewControllerCallback) {
            Fragment fragment = mViewControllerCallback.getFragment();
            if (fragment instanceof SecureConversationViewFragment) {
                SecureConversationViewFragment conversationViewFragment = (SecureConversationViewFragment)fragment;
                isUserVisible = conversationViewFragment.isUserVisible();
            } else {
                LogUtils.warn(LOG_TAG,"isFragmentIsUserVisible->is not SecureConversationViewFragment");
            }
        }else{
            LogUtils.warn(LOG_TAG,"isFragmentIsUserVisible->callback is null");
        }
        return isUserVisible;
    }

    /**
     * An array that is null or of length zero makes both flag accessors do nothing.
     */
    private boolean isAutoPreviewListValid() {
        if (null == mAutoPreviewList) {
            LogUtils.warn(LOG_TAG, "isAutoPreviewListValide->has not been initialized");
            return false;
        }

        // no attachment in the conversation
        if (mAutoPreviewList.length == 0) {
            LogUtils.debug(LOG_TAG, "isAutoPreviewListValide->has on attachment");
            return false;
        }
        return true;
    }

    /**
     * Indexes at or past the end of the array log a warning and return false, as does an array
     * that is not valid.
     */
    public boolean isClickedAutoPreview(int index) {
        if (!isAutoPreviewListValid()) {
            LogUtils.warn(LOG_TAG, "isCanAutoPreview->has not been valide");
            return false;
        }

        if (index >= mAutoPreviewList.length) {
            LogUtils.warn(LOG_TAG, "isCanAutoPreview->index " + index + " has been out of bounds");
            return false;
        }

        LogUtils.debug(LOG_TAG, "isCanAutoPreview->mAutoPreviewList[index] = " +
                mAutoPreviewList[index] + ", index = " + index);
        return mAutoPreviewList[index];
    }

    /**
     * Out-of-range writes and writes to an invalid array are ignored with a log entry.
     */
    public void setClickedAutoPreview(int index, boolean value) {
        if (!isAutoPreviewListValid()) {
            LogUtils.warn(LOG_TAG, "setAutoPreview->has not been valide");
            return;
        }

        if (index >= mAutoPreviewList.length) {
            LogUtils.warn(LOG_TAG, "setAutoPreview->index " + index + " has been out of bounds");
            return;
        }

        LogUtils.debug(LOG_TAG, "setClickedAutoPreview->mAutoPreviewList[index] = " +
                        value + ", index = " + index);
        mAutoPreviewList[index] = value;
    }

    @Override
    public boolean isFragmentUserVisible() {
        return isFragmentUserVisibleInternal();
    }

    /**
     * Returns the account set through setAccount; the adapter reads it once in its constructor, so
     * a later setAccount does not reach an existing adapter.
     */
    @Override
    public Account getAccount() {
        return mAccount;
    }

    /**
     * Shows each attachment as one of two bar types: an image bar for image attachments already
     * present locally, and a regular bar for everything else.
     */
    private static class AttachmentAdpter extends BaseAdapter implements OnClickListener{
        private Context mContext = null;
        /**
         * The same list object as mBarAttachments in the outer view, so the outer view's refills
         * show up here after notifyDataSetChanged.
         */
        private final List<Attachment> mList;
        private final AttachmentThumbnail mAttachmentThumbnail;
        private MessageAttachmentBar.Callback mCallback = null;
        private Uri mUriOfAccount = null;
        private AttachmentBar.AutoPreviewCallback mAutoPreviewCallback;


        private final String mProtocol;
        private Account mAccount;
        private long mAccountKey;

        /**
         * Protocol and account key are read once at construction. When the callback is null the
         * account key stays 0.
         */
        public AttachmentAdpter(Context context, List<Attachment> list,
                MessageAttachmentBar.Callback callback, Uri uriOfAccount,
                AttachmentBar.AutoPreviewCallback autoPreviewCallback) {
            mContext = context;
            mList = list;
            mCallback = callback;
            mUriOfAccount = uriOfAccount;
            mAutoPreviewCallback = autoPreviewCallback;
            mAccount = mAutoPreviewCallback.getAccount();
            mAttachmentThumbnail = new AttachmentThumbnail(this, mContext);

            final long accountId = getAccountId(uriOfAccount);
            mProtocol = HwUtils.getAccountProtocolById(mContext, accountId);
            if (null != mCallback) {
                mAccountKey = mCallback.getAccountKeyOfConversation();
            }
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int pos) {
            return mList.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            final Attachment att = mList.get(pos);
            if (null == att) {
                return null;
            }

            View prev = view;
            int itemType = getItemViewType(pos);

            LayoutInflater inflater = LayoutInflater.from(mContext);
            if (ITEM_VIEW_TYPE_HEAD_PIC == itemType) {
                view = inflater.inflate(
                        R.layout.conversation_message_image_attachement_bar, null);
                MessageImageAttachmentBar attBar = (MessageImageAttachmentBar)view;
                attBar.setAccount(mAccount);
                attBar.render(att, mUriOfAccount, mAttachmentThumbnail,
                        mAccountKey);
            } else if (ITEM_VIEW_TYPE_NON_HEAD_PIC == itemType) {
                view = inflater.inflate(R.layout.conversation_message_attachment_bar, null);
                if (view instanceof MessageAttachmentBar) {
                    try {
                        if (null != mCallback) {
                            ((MessageAttachmentBar) view).setInlineLoadedCallback(mCallback);
                        }
                        ((MessageAttachmentBar)view).setPosition(pos);
                        ((MessageAttachmentBar)view).setAutoPreviewCallback(mAutoPreviewCallback);
                        ((MessageAttachmentBar)view).setAccount(mAccount);
                        ((MessageAttachmentBar)view).render(att, mUriOfAccount, mProtocol);
                        // show divider if not the last one.
                        int visibilityValue = pos < getCount() - 1 ? View.VISIBLE : View.GONE;
                        ((MessageAttachmentBar)view).setDividerVisible(visibilityValue);
                        if (MimeUtility.mimeTypeMatches(att.getContentType(), CONTENT_TYPE_IMAGE)
                                && att.isPresentLocally()) {
                            ImageView attIcon = ((MessageAttachmentBar)view).getAttachmentIcon();
                            long attachmentId = att.getAttachmentId();
                            // A missing content URI is passed to the thumbnail loader as an empty
                            // string.
                            String contentUri = "";
                            if (att.contentUri != null) {
                                contentUri = att.contentUri.toString();
                            }
                            mAttachmentThumbnail.updateThumbnail(mContext, mAccountKey,
                                    attachmentId, contentUri, attIcon, null);
                        }

                    } catch (RuntimeException ex) {
                        LogUtils.warn(LOG_TAG,"AttachmentAdpter->getView->RuntimeException ex: ", ex);
                    }
                }
            } else {
                view = prev;
                LogUtils.warn(LOG_TAG,"This is an illegal item!");
            }

            return view;
        }

        @Override
        public int getViewTypeCount() {
            return ITEM_VIEW_TYPE_COUNT;
        }

        /**
         * Example: "image/png" present locally gives the head-picture type, the same type not yet
         * local gives the regular type, and "application/pdf" always gives the regular type.
         */
        @Override
        public int getItemViewType(int position) {
            int type = ITEM_VIEW_TYPE_NON_HEAD_PIC;
            final Attachment att = mList.get(position);
            boolean isImage = MimeUtility.mimeTypeMatches(att.getContentType(),
                    CONTENT_TYPE_IMAGE);
            boolean isLoadedPic = att.isPresentLocally();
            if (isImage && isLoadedPic) {
                type = ITEM_VIEW_TYPE_HEAD_PIC;
            }
            return type;
        }

        @Override
        public void onClick(View v) {
        }

        public void clearBitmapCache() {
            mAttachmentThumbnail.clearCache();
        }
    }

    /**
     * Frees the thumbnail cache of the current adapter, if one was built.
     */
    public void destroy() {
        if (null != mAttachmentAdpter) {
            mAttachmentAdpter.clearBitmapCache();
        }
    }

    public void setAccount(Account account) {
        mAccount = account;
    }

    /**
     * A stable partition: [pdf, jpg, doc, png] becomes [jpg, png, pdf, doc]. Null or empty input
     * is returned as the same object.
     */
    private List<Attachment> sortAttachmentsByImage(List<Attachment> attachments) {
        if (attachments == null || attachments.isEmpty()) {
            LogUtils.debug(LOG_TAG, "sortAttachments input is null, return directly!");
            return attachments;
        }
        List<Attachment> imageList = new ArrayList<Attachment>();
        List<Attachment> otherList = new ArrayList<Attachment>();
        for (Attachment att : attachments) {
            if (MimeUtility.mimeTypeMatches(att.getContentType(), CONTENT_TYPE_IMAGE)) {
                imageList.add(att);
            } else {
                otherList.add(att);
            }
        }
        otherList.addAll(0, imageList);
        return otherList;
    }

    public NoneScrollingListView getAttachmentBarList() {
        return mAttachmentBarList;
    }
    /**
     * Returns the view to its first-bind state: shrunk, arrow down, no adapter, no auto-preview
     * flags and no bound rows. It also tells the callback that there are no non-inline
     * attachments.
     */
    public void resetState(){
        mIsCollectShrinked = true;
        mAttachmentCollectArrow.setImageResource(R.drawable.ic_public_arrow_down);
        mBarAttachments.clear();
        mAttachmentAdpter = null;
        mAutoPreviewList = null;
        mAttachmentsWithoutInline.clear();
        mAttachmentsWithoutInline.clear();
        mAttachmentBarList.setAdapter(null);
        if(mMessageAttachmentBarCallback != null) {
            mMessageAttachmentBarCallback.setHasAttWithoutInline(false);
        }
    }

    private static final String LOG_TAG = "MessageFooterView";
    // One for attachment list head picture, the other for non-head picture
    private static final int ITEM_VIEW_TYPE_COUNT = 2;
    /**
     * A wildcard type passed to mimeTypeMatches, so any image subtype matches.
     */
    private static final String CONTENT_TYPE_IMAGE = "image/*";
    private static final int ITEM_VIEW_TYPE_HEAD_PIC = 0;
    private static final int ITEM_VIEW_TYPE_NON_HEAD_PIC = 1;
}
