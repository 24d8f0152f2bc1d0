/*
 * Abstract chat-style row that shows one conversation as a message bubble with a contact photo,
 * date, star, body text, attachments or a load-more control, a selection checkbox and a tip about
 * recipients added or removed since the previous message. bind() is the entry point and must run
 * after onFinishInflate() has looked up the child views; it fills each part in turn from the
 * Conversation and the ChatCallback. Attachments arrive asynchronously through the LoaderManager
 * callbacks, keyed by a loader id derived from the conversation's attachment URI, and are cached
 * in mAttachments for later rebinds of the same conversation. The body text of the last item is
 * loaded by a background task and written back only if the view still shows that conversation.
 * Subclasses supply updateContactNameIfNeed() and can use the recipient lists and counts that
 * bind() computes.
 */
package com.huawei.mail.conversation;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.provider.Utilities;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.security.SmimeUtilities;
import com.android.emailcommon.utility.TextUtilities;
import com.android.mail.browse.AttachmentLoader;
import com.android.mail.browse.ToggleableItem;
import com.android.mail.photomanager.ContactPhotoManager;
import com.android.mail.photomanager.PhotoManager;
import com.android.mail.providers.Attachment;
import com.android.mail.providers.Conversation;
import com.android.mail.ui.DividedImageCanvas;
import com.android.mail.utils.NotificationUtils;
import com.android.mail.utils.Utils;
import com.google.common.base.Joiner;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.ChatUtils;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.conversation.attachment.CalendarCardView;
import com.huawei.mail.ui.AbstractLoadMoreController;
import com.huawei.mail.ui.ContactDataInfo;
import com.huawei.mail.ui.LoadMoreControllerFactory;
import com.huawei.mail.utils.CommonHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public abstract class ChatItemView extends RelativeLayout implements ToggleableItem,
    LoaderManager.LoaderCallbacks<Cursor> {

    protected ImageView mContactPhoto;

    protected LinearLayout mBubble;

    ImageView mStar;

    TextView mDate;

    /**
     * Addresses in the current conversation's To and Cc that the penultimate one lacked, minus the
     * sender and the penultimate sender; rebuilt by initAddOrRemoveAddressTips only when a
     * penultimate conversation exists.
     */
    List<Address> toAddAddressList;

    /**
     * Addresses in the penultimate conversation's To and Cc that the current one lacks, minus the
     * current sender; may also gain the penultimate sender for a self-chat reply.
     */
    List<Address> toRemoveAddressList;

    /**
     * Hidden by initAddOrRemoveAddressTips for single aggregations or when there is no penultimate
     * conversation; made visible by obtainTipsMsg.
     */
    TextView mAddOrRemoveAddressTips;

    protected LinearLayout mContent;

    private LinearLayout mTextArea;

    private LinearLayout mAttachmentArea;

    private ChatLoadMoreView mLoadMore;

    private TextView mMessageContent;

    private LinearLayout mNoContentMessage;

    private TextView mNoContentMessageTextView;

    private ChatItemAttachmentsView mAttachmentsView;

    /**
     * Non-null only while the load-more view is in use; destroyLoadMore() destroys and clears it
     * before the attachment area is shown another way.
     */
    private AbstractLoadMoreController mLoadMoreController;

    // Contact Photo manager
    private static ContactPhotoManager sContactPhotoManager = ContactPhotoManager.getInstance();
    /**
     * Holds the photo canvas and cached contact data; its per-address timestamp is compared with
     * the photo cache to decide whether the photo must be reloaded.
     */
    protected ContactDataInfo mContactInfoHolder;

    /**
     * When non-empty, replaces the generated sender name as the display name used to load the
     * contact photo.
     */
    private String mTipsDisplayName;

    protected Conversation mConversation;

    /**
     * Conversation shown just before this one; compared with the current one to build the
     * recipient tips, and null disables the tips.
     */
    private Conversation mPenultimateConv;

    /**
     * Conversation bound to this view before the current bind; null on the first bind, which
     * forces a contact refresh.
     */
    private Conversation mOldConversation;

    protected Context mContext;

    ChatCallback mCallback;

    int mPosition;

    private ChatController mChatController;

    private CheckBox mCheckBox;

    private boolean mIsSelected = false;

    /**
     * Set by performLongClick and cleared on each ACTION_DOWN, so toggleSelectedState can ignore
     * the toggle that follows a long press.
     */
    private boolean mIsLongClick;

    /**
     * Search cursor into the tips text, so each display name is matched after the previous one.
     */
    private int endIndex = 0;

    /**
     * URI read by onCreateLoader; it must be set before initLoader is called.
     */
    private Uri mLoadAttachmentUri;

    /**
     * Zero means no attachment loader is registered for this view; otherwise it is the hash of
     * mLoadAttachmentUri.
     */
    private int mAttachmentLoaderId = 0;

    /**
     * Attachments from the last finished load, reused when the same conversation is rebound
     * without reloading.
     */
    private List<Attachment> mAttachments = null;

    protected boolean mIsEink;

    private CalendarCardView mCalendarCardView;

    /**
     * Number of addresses in toAddAddressList after the overlap is removed; reset to zero on each
     * bind.
     */
    int addSize;

    /**
     * Number of addresses in toRemoveAddressList after the overlap is removed; reset to zero on
     * each bind.
     */
    int removeSize;

    /**
     * Each constructor keeps the context in mContext, which later supplies resources, colors and
     * the contact dialogs.
     */
    public ChatItemView(Context context) {
        super(context);
        this.mContext = context;
    }

    public ChatItemView(Context context, AttributeSet attr) {
        super(context, attr);
        this.mContext = context;
    }

    public ChatItemView(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
        this.mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        // Every later bind step uses these child views, so the row must be fully inflated before
        // bind() is called.
        super.onFinishInflate();
        mContactPhoto = (ImageView) findViewById(R.id.contact_icon);
        mBubble = (LinearLayout) findViewById(R.id.bubble);
        mDate = (TextView) findViewById(R.id.date);
        mStar = (ImageView) findViewById(R.id.star);
        mTextArea = (LinearLayout) findViewById(R.id.text_area);
        mMessageContent = (TextView) findViewById(R.id.message_content);
        mAttachmentArea = (LinearLayout) findViewById(R.id.attachment_area);
        mAttachmentsView = (ChatItemAttachmentsView) findViewById(R.id.message_attachment);
        mLoadMore = (ChatLoadMoreView) findViewById(R.id.load_more_view);
        mCalendarCardView = (CalendarCardView) findViewById(R.id.calendar_card);

        // The canvas callback redraws the photo whenever the divided bitmap changes, and the
        // holder callback lets the subclass refresh the sender name when contact data updates.
        DividedImageCanvas imageCanvas = new DividedImageCanvas(getContext(),
            new ChatImageCanvasCallback());
        mContactInfoHolder = new ContactDataInfo(imageCanvas, new ChatContactViewCallback());

        mCheckBox = (CheckBox) findViewById(R.id.chat_selection);
        mContent = (LinearLayout) findViewById(R.id.content);
        mNoContentMessage = (LinearLayout) findViewById(R.id.no_content_message);
        mNoContentMessageTextView = (TextView) findViewById(R.id.no_content_text);
        mAddOrRemoveAddressTips = (TextView) findViewById(R.id.add_or_remove_tips);
        mIsEink = HwUtils.isEink();
    }

    public View getContentView() {
        return mTextArea;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader id is ignored; the URI set by initAttachments identifies the attachments to
        // load.
        LogUtils.debug("ChatItemView", "onCreateLoader->uri=" + mLoadAttachmentUri);
        return new AttachmentLoader(getContext(), mLoadAttachmentUri);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        LogUtils.debug("ChatItemView", "onLoadFinished-> " + mLoadAttachmentUri);
        if (loader == null || data == null) {
            LogUtils.warn("ChatItemView", "loader is null or cursor is null");
            return;
        }
        // Loader ids are the hash of the conversation's attachment URI, so a load started for an
        // earlier conversation bound to this recycled view no longer matches and its result is
        // dropped.
        if (getLoaderId(getAttachmentListUri(mConversation)) != loader.getId()) {
            LogUtils.warn("ChatItemView", "conversation changed, the data is not matched");
            return;
        }
        List<Attachment> attachments = new ArrayList<Attachment>();
        // Reads rows from position 0 until moveToPosition fails, so an empty or closed cursor
        // yields an empty list.
        if (data instanceof AttachmentLoader.AttachmentCursor && !data.isClosed()) {
            int position = 0;
            AttachmentLoader.AttachmentCursor cursor = (AttachmentLoader.AttachmentCursor) data;
            while (data.moveToPosition(position)) {
                position++;
                attachments.add(cursor.get());
            }
        }
        // Cached so that initAttachments can reuse the list when the same conversation is bound
        // again.
        mAttachments = attachments;
        // cache attachmentsJson, avoid attachmentsJson is empty in PopWindow
        mConversation.attachmentsJson = Attachment.toJSONArray(attachments);

        // The calendar card and the attachment area are both redrawn from the same freshly loaded
        // list.
        initCardView(mCallback, mConversation, attachments);
        initAttachmentArea(mCallback, mConversation, attachments);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        LogUtils.debug("ChatItemView", "onLoaderReset->");
    }

    public void bind(ChatCallback callback, Conversation conversation,
        Conversation penultimateConv, int position, View itemView) {
        // A row without conversation or callback is hidden rather than left showing data from a
        // previous bind.
        if (conversation == null || callback == null) {
            // 逻辑保护
            LogUtils.warn("ChatItemView", "callback or conversation is null");
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        mPenultimateConv = penultimateConv;
        mCallback = callback;
        mPosition = position;
        mChatController = mCallback.getChatController();
        // The previous conversation is kept before replacing it so isNeedRefreshContactCache can
        // compare ids.
        mOldConversation = mConversation;
        mConversation = conversation;

        // The same flag decides both the photo reload and, in initAttachments, whether cached
        // attachments may be reused.
        boolean isNeedRefreshContactCache = isNeedRefreshContactCache(conversation);
        if (isNeedRefreshContactCache) {
            initContactPhoto();
        }
        mDate.setText(conversation.dateText);
        mDate.setContentDescription(
            DateUtils.formatDateTime(this.getContext(), new Date(conversation.dateMs).getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        mStar.setVisibility(conversation.starred ? VISIBLE : GONE);

        // 加密邮件列表正文显示
        if (isEncryptMessage()) {
            mMessageContent.setVisibility(View.GONE);
            mNoContentMessage.setVisibility(View.VISIBLE);
            mNoContentMessageTextView.setText(R.string.encrypt_eamil);
            mAttachmentArea.setVisibility(View.GONE);
            initCardView(callback, conversation, null);
            mCalendarCardView.setVisibility(View.GONE);
        } else {
            initMsgContent(conversation, mCallback.isLastItem(mPosition), itemView);
            initAttachments(callback, conversation, isNeedRefreshContactCache);
        }

        // Selection state, bubble alignment and recipient tips are set after the content, whatever
        // branch ran above.
        initCheckBox();
        initDartThemeAndBubble();
        initAddOrRemoveAddressTips();

        // Only the last item gets the extra list bottom margin; other rows get top padding alone,
        // which also clears a margin left from earlier use.
        if (this.mCallback.isLastItem(mPosition)) {
            setPadding(0, (int) (mContext.getResources()
                .getDimension(R.dimen.chat_item_padding_top)), 0,
                (int) (mContext.getResources().getDimension(R.dimen.chat_list_margin_bottom)));
        } else {
            setPadding(0, (int) (mContext.getResources()
                .getDimension(R.dimen.chat_item_padding_top)), 0, 0);
        }
    }

    /**
     * 邮件是否加密
     */
    private boolean isEncryptMessage() {
        // True only when S/MIME support is enabled and the tested bit is set in the conversation's
        // security flags.
        return SmimeUtilities.isSmimeEnabled() &&
            (mConversation.security & 0x10) != 0;
    }

    /**
     * 根据timestamp判断是否需要刷新联系人头像缓存
     *
     * @param conversation
     */
    private boolean isNeedRefreshContactCache(Conversation conversation) {
        // Returns true on the first bind, when the conversation id changed, or when the sender
        // address is empty. Otherwise it compares the timestamp cached in the photo manager with
        // the one in the holder: for example, holder 100 and cache 100 gives false, while cache -1
        // (the default) gives true even if the holder also has -1.
        if (mOldConversation == null) {
            return true;
        }
        if (mOldConversation.id != conversation.id) {
            return true;
        }
        String senderEmail = conversation.getSenderAddress();
        if (TextUtils.isEmpty(senderEmail)) {
            LogUtils.debug("ChatItemView", "sender email is null");
            return true;
        }
        long newCacheTimeStamp = PhotoManager.getCachedTimeStamp(senderEmail);
        long oldTimeStamp = mContactInfoHolder.getTimeStamp(senderEmail);
        boolean result = (oldTimeStamp != newCacheTimeStamp || newCacheTimeStamp == -1L);
        if (result) {
            LogUtils.info("ChatItemView",
                "isNeedRefreshContactCache->true, timestamp is not same or is default");
        } else {
            LogUtils.info("ChatItemView",
                "isNeedRefreshContactCache->false, no need to refresh contact cache info");
        }
        return result;
    }

    /**
     * 当联系人信息改变时，对ContactDataInfo中的值重置，通知ContactPhotoManager
     */
    private void resetContactInfo() {
        // The division map is taken before reset(); each entry's key and value are hashed with the
        // holder to remove the matching request from the shared photo manager.
        Map<String, Integer> dividerMap = mContactInfoHolder.getImageCanvas().getDivisionMap();
        mContactInfoHolder.reset();
        // 清空ContactPhotoManager的缓存
        for (Map.Entry<String, Integer> entry : dividerMap.entrySet()) {
            sContactPhotoManager
                .removeRequest(ContactPhotoManager.generateHash(mContactInfoHolder,
                    entry.getValue(), entry.getKey()));
        }
    }

    /**
     * 初始化联系人头像
     */
    private void initContactPhoto() {
        // Shows the default photo at once while the real photo loads. The click listener reads
        // mConversation at click time, so it always acts on the conversation bound when clicked.
        mContactPhoto
            .setImageDrawable(mContext.getResources().getDrawable(R.drawable.single_default_photo));
        loadContactInfo();
        mContactPhoto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(mConversation.getSenderAddress())) {
                    LogUtils.debug("ChatItemView", "sender email is null");
                    return;
                }
                toContactAddress(mConversation.getSenderAddress());
                EmailBigDataReport.reportWithoutData(1173);
            }
        });
    }

    /**
     * 更新联系人头像
     */
    private void updateContactPhoto() {
        // Called from the canvas invalidate callback; a null bitmap leaves the current drawable in
        // place.
        Bitmap dividedBitmap = mContactInfoHolder.getImageCanvas().getDividedBitmap();
        if (dividedBitmap != null) {
            mContactPhoto.setImageBitmap(dividedBitmap);
        }
    }

    /**
     * 联系人已存在时弹出修改联系人对话框，否则弹出新增联系人对话框
     *
     * @param address
     */
    private void toContactAddress(String address) {
        // An address already in the contacts opens the change dialog, which needs the fragment;
        // otherwise the add dialog opens. The address is passed as both name and address.
        if (HwUtils.queryContactAddress(mContext, address) != null) {
            CommonHelper.dialogToChangeContact(mCallback.getFragment(), mContext, address, address);
        } else {
            CommonHelper.dialogToAddContact(mContext, address, address);
        }
    }

    /**
     * 加载联系人头像
     */
    private void loadContactInfo() {
        /* 当ContactDataInfo中联系人字段有改动时，进行重置并通知ContactPhotoManager */
        resetContactInfo();
        /* init parameters */
        ArrayList<String> addresses = new ArrayList<String>();
        ArrayList<String> displayNames = new ArrayList<String>();
        if (!TextUtils.isEmpty(mConversation.getSenderAddress())) {
            addresses.add(mConversation.getSenderAddress());
        }

        /* make displayNames initialize state align with email addresses */
        if (TextUtils.isEmpty(mTipsDisplayName)) {
            // mTipsDisplayName, set through setSenderName, takes priority over the name derived
            // from the conversation.
            if (!TextUtils.isEmpty(generateSenderName())) {
                displayNames.add(generateSenderName());
            }
        } else {
            displayNames.add(mTipsDisplayName);
        }
        sContactPhotoManager.loadContactInfo(mContactInfoHolder, addresses, displayNames, true);
    }

    /**
     * @param senderName
     */
    public void loadContactInfoSenderName(String senderName) {
        /* init parameters */
        ArrayList<String> addresses = new ArrayList<String>();
        ArrayList<String> displayNames = new ArrayList<String>();
        if (!TextUtils.isEmpty(mConversation.getSenderAddress())) {
            addresses.add(mConversation.getSenderAddress());
        }
        /* make displayNames initialize state align with email addresses */
        displayNames.add(senderName);
        sContactPhotoManager.loadContactInfo(mContactInfoHolder, addresses, displayNames, true);
    }

    /**
     * 设置联系人名称
     *
     * @param tipsSenderName
     */
    public void setSenderName(final String tipsSenderName) {
        mTipsDisplayName = tipsSenderName;
    }

    /**
     * 生成邮件显示名称
     *
     * @return 显示名称
     */
    private String generateSenderName() {
        // For mailbox types 4 and 5 the raw sender address is shown; every other type uses the
        // sender display name.
        if (mConversation.mailboxType == 4
            || mConversation.mailboxType == 5) {
            return mConversation.getSenderAddress();
        } else {
            return mConversation.getSenderDisplayName();
        }
    }

    private void initMsgContent(Conversation conversation, boolean isLastItem, View itemView) {
        // The body load starts first; its result arrives later through LoadBodyTask.
        loadBodyContent(isLastItem, conversation);
        // Initialize message content view
        mMessageContent.setMaxLines(2);
        mMessageContent.setTextColor(getContext().getColor(R.color.primary_text_color));
        // If conversation is the last loaded more conversation
        if (isLastItem || !TextUtils.isEmpty(conversation.getChatText())
            || mCallback.getChatReadController().isInUnReadIdList(conversation.id)) {
            int maxLines = getMessageContentMaxLines(itemView, conversation.hasAttachments);
            mMessageContent.setMaxLines(maxLines);
        }
        setMessageContent(conversation, isLastItem);
    }

    /**
     * 获取邮件最大展示行数
     *
     * @param itemView
     * @param hasAttahcment
     * @return 最大行数
     */
    private int getMessageContentMaxLines(View itemView, boolean hasAttahcment) {
        // Takes a share of the space below the item and divides it by the line height, with
        // distanceLimit as a floor. For example, with a base height of 1600 and a line height of
        // 40, a phone message without attachments gets 0.75*1600/40 = 30 lines, and with an
        // attachment gets 0.5*1600/40 = 20 lines. When either value is 0 the default 12 is used,
        // which the floor raises to 20 on the no-attachment phone path.
        int maxHeight = getBaseHeight(itemView);
        float percentage;
        int distanceLimit;

        // Check has attachment or not
        if (hasAttahcment || Utils.isTabletDevice()) {
            percentage = 0.5f;
            distanceLimit = 12;
        } else {
            percentage = 0.75f;
            distanceLimit = 20;
        }
        int maxLines = 12;
        int lineHeight = mMessageContent.getLineHeight();
        if (lineHeight > 0 && maxHeight > 0) {
            maxLines = (int) ((percentage * maxHeight) / lineHeight);
        }
        return maxLines >= distanceLimit ? maxLines : distanceLimit;
    }

    /**
     * 获取用于计算当前邮件最大可显示高度的基准值
     *
     * @param view
     * @return 基准高度
     */
    private int getBaseHeight(View view) {
        // Returns 0 for a null view or in landscape (height smaller than width), which makes the
        // caller fall back to its line floor.
        if (view == null) {
            return 0;
        }
        DisplayMetrics screenDisplayMetrics = getResources().getDisplayMetrics();
        if (screenDisplayMetrics.heightPixels < screenDisplayMetrics.widthPixels) {
            return 0;
        }
        int[] itemLocation = new int[2];
        // The result is the parent's bottom minus the item's on-screen top plus its top padding,
        // clamped to 0 when the parent ends above that point.
        view.getLocationOnScreen(itemLocation);
        if (view.getParent() instanceof View) {
            View parentView = (View) view.getParent();
            int fadermentBottom = parentView.getBottom();
            int bodyTop = itemLocation[1] + view.getPaddingTop();
            return fadermentBottom > bodyTop ? fadermentBottom - bodyTop : 0;
        }
        return 0;
    }

    /**
     * 设置聊天正文，正文无内容时显示无内容提示
     *
     * @param conversation
     */
    private void setMessageContent(Conversation conversation, boolean isLastItem) {
        String textContent;
        // Chat text wins; otherwise the snippet is formatted and the signature stripped before
        // display.
        if (!TextUtils.isEmpty(conversation.getChatText())) {
            textContent = conversation.getChatText();
        } else {
            textContent = TextUtilities.excludeHuaweiSignature(Utilities
                .initMsgFormat(conversation.getSnippet()));
        }
        // Whitespace-only text counts as empty, so the placeholder is shown instead of a blank
        // bubble.
        if (TextUtils.isEmpty(textContent)
            || TextUtils.isEmpty(textContent.replaceAll("\\s*", ""))) {
            mMessageContent.setVisibility(View.GONE);
            mNoContentMessage.setVisibility(View.VISIBLE);
            mNoContentMessageTextView.setText(R.string.no_content_info);
            // The report records whether the bubble shows real content (true) or the placeholder
            // (false).
            EmailBigDataReport.reportChatListBubbleShowMore(false, String.valueOf(conversation.id));
            return;
        }

        mMessageContent.setVisibility(View.VISIBLE);
        mNoContentMessage.setVisibility(View.GONE);
        mMessageContent.setText(textContent);
        EmailBigDataReport.reportChatListBubbleShowMore(true, String.valueOf(conversation.id));
    }

    private void initAttachments(final ChatCallback callback, Conversation conversation,
        boolean isNeedRefreshContactCache) {
        // 无需刷新且无需重新加载附件时，直接使用缓存的附件列表
        boolean isLoadAttachment =
            conversation.hasAttachments && mAttachmentLoaderId == 0;
        if (!isNeedRefreshContactCache && !isLoadAttachment) {
            initCardView(callback, conversation, mAttachments);
            initAttachmentArea(callback, conversation, mAttachments);
        } else {
            // 每次绑定新数据前都要清空缓存的附件列表
            clearCache();
            // 同一行View在对应多条数据时，destroy loader保证每次只加载绑定数据的附件
            if (conversation.hasAttachments) {
                final LoaderManager loaderManager = callback.getLoaderManager();
                // The previous loader is destroyed and unregistered from the callback so a
                // recycled row never keeps a loader for its former conversation.
                if (mAttachmentLoaderId != 0) {
                    loaderManager.destroyLoader(mAttachmentLoaderId);
                    // 删除缓存的loaderID
                    callback.addOrRemoveLoaderId(mAttachmentLoaderId, false);
                }
                // The URI must be stored before initLoader because onCreateLoader reads it.
                mLoadAttachmentUri = getAttachmentListUri(conversation);
                mAttachmentLoaderId = getLoaderId(mLoadAttachmentUri);
                loaderManager.initLoader(mAttachmentLoaderId, Bundle.EMPTY, this);
                // 缓存生成的loaderID
                callback.addOrRemoveLoaderId(mAttachmentLoaderId, true);
            } else {
                // Without attachments any old loader is destroyed and the id reset to 0, so a
                // later bind with attachments starts a fresh load.
                if (mAttachmentLoaderId != 0) {
                    callback.getLoaderManager().destroyLoader(mAttachmentLoaderId);
                    callback.addOrRemoveLoaderId(mAttachmentLoaderId, false);
                }
                // 没有附件，清空附件的loader id
                mAttachmentLoaderId = 0;
                initCardView(callback, conversation, null);
                initAttachmentArea(callback, conversation, null);
            }
        }
    }

    private void clearCache() {
        // Empties the cached list in place and drops the reference, so the next display waits for
        // the loader.
        if (mAttachments != null) {
            mAttachments.clear();
            mAttachments = null;
        }
    }

    private Uri getAttachmentListUri(Conversation conversation) {
        // One URI per conversation id, so rebinding the same conversation gives the same URI and
        // therefore the same loader id.
        return Uri.parse(EmailContent.CONTENT_URI + "/uiattachments" + "/" + conversation.id
            + "?MessageLoaded=true");
    }

    private int getLoaderId(Uri uri) {
        return uri.hashCode();
    }

    private void initCardView(final ChatCallback callback,
        final Conversation conversation, List<Attachment> attachments) {
        mCalendarCardView.bind(callback, conversation, attachments, this);
    }

    private void initAttachmentArea(final ChatCallback callback,
        final Conversation conversation, List<Attachment> attachments) {
        // The load-more view replaces the attachment list only when the loaded status is 2 and the
        // account protocol is pop3; otherwise the attachment view is bound, and without
        // attachments the whole area is hidden.
        if (conversation.hasAttachments) {
            // 附件列表区域可见
            mAttachmentArea.setVisibility(View.VISIBLE);
            // 判断是否可以显示load more或附件区域
            boolean showLoadMore = (conversation.getLoadedStatus() == 2);
            boolean isPop3 = "pop3".equals(callback.getAccount().protocol);
            if (showLoadMore && isPop3) {
                // destroy() of an earlier controller hides the view, so it runs before it is shown.
                destroyLoadMore();
                mLoadMore.setVisibility(VISIBLE);
                mAttachmentsView.setVisibility(View.GONE);

                initLoadMore(callback);
            } else {
                destroyLoadMore();

                mLoadMore.setVisibility(View.GONE);

                mAttachmentsView.bind(callback, conversation, mTextArea, attachments, this);
            }
        } else {
            // 附件列表区域不可见,包括loadmore视图和附件视图
            destroyLoadMore();
            mAttachmentArea.setVisibility(View.GONE);
        }
    }

    private void initLoadMore(final ChatCallback callback) {
        // The factory may return null, in which case the load-more view is shown without a
        // controller.
        mLoadMoreController = LoadMoreControllerFactory.createLoadMoreController(mContext,
            mConversation, callback.getAccount().protocol);
        if (mLoadMoreController != null) {
            mLoadMoreController.setLoaderManager(callback.getLoaderManager());
            mLoadMoreController.bindView(mLoadMore);
            mLoadMoreController.initialize();
        } else {
            LogUtils.warn("ChatItemView",
                "initLoadMore->mLoadMoreController is null, return!!");
        }
    }

    private void destroyLoadMore() {
        if (mLoadMoreController != null) {
            mLoadMoreController.destroy();
            mLoadMoreController = null;
        }
    }

    private void loadBodyContent(boolean isLastItem, Conversation conversation) {
        // Only the last item with a null chat text starts a load; once LoadBodyTask stores text,
        // even an empty string, it is not loaded again.
        if (isLastItem && conversation.getChatText() == null) {
            // 只为最后一项且未加载正文的邮件加载正文
            new LoadBodyTask(getContext(), conversation).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void setCheckBoxChecked(boolean isChecked) {
        // Guards against a call before inflation has found the checkbox.
        if (mCheckBox != null) {
            mCheckBox.setChecked(isChecked);
        }
    }

    protected boolean isInCabMode() {
        // Multi-select mode is active only when the controller has a selected set that reports CAB
        // mode.
        return mChatController.getSelectedSet() != null && mChatController.getSelectedSet().isCabMode();
    }

    private void initCheckBox() {
        if (isInCabMode()) {
            // setChecked below also fires this listener, but then isChecked already equals the
            // selection state, so the comparison prevents a second toggle.
            mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked != isConversationSelected()) {
                        // Don't toggle if the the state is the same
                        toggleSelectedState();
                    }
                }
            });
            mCheckBox.setVisibility(View.VISIBLE);
            mCheckBox.setChecked(isConversationSelected());
            // In multi-select mode the row shows selection through the checkbox, so the activated
            // highlight is cleared.
            if (isActivated()) {
                // 多选模式下取消item的激活状态
                setActivated(false);
            }
        } else {
            mCheckBox.setVisibility(View.GONE);
        }
    }

    private boolean isConversationSelected() {
        // Without a selected set nothing counts as selected.
        if (mChatController.getSelectedSet() != null) {
            return mChatController.getSelectedSet().contains(mConversation);
        }
        return false;
    }

    @Override
    public boolean performLongClick() {
        // Marks the gesture as a long press so the toggle that may follow it is ignored once.
        mIsLongClick = true;
        return super.performLongClick();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Each new touch clears the long-press mark left by the previous gesture.
            mIsLongClick = false;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean toggleSelectedStateOrBeginDrag() {
        // Long-press selection always toggles, ignoring mIsLongClick.
        return toggleSelectedState("long_press");
    }

    @Override
    public boolean toggleSelectedState() {
        // The first toggle after a long press only clears the flag and returns false, so the long
        // press does not select and then deselect the row.
        if (mIsLongClick) {
            mIsLongClick = false;
            return false;
        }
        return toggleSelectedState(null);
    }

    private boolean toggleSelectedState(String reason) {
        // Returns false without a bound conversation or a selected set; otherwise it flips the
        // conversation in the shared set and redraws the checkbox.
        if (mConversation == null || mChatController.getSelectedSet() == null) {
            return false;
        }
        mIsSelected = !mIsSelected;
        mChatController.getSelectedSet().toggle(mConversation);
        initCheckBox();
        return true;
    }

    /**
     * 初始化dart主题气泡样式和位置
     */
    private void initDartThemeAndBubble() {
        // Only self-sent conversations get new layout params aligning the bubble to the end; other
        // conversations leave the params as they are.
        if (ChatUtils.isSelfChat(mConversation.mailboxType)) {
            // 如果是自己给自己的邮件，则在右侧显示
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.END;
            mBubble.setLayoutParams(layoutParams);
        }
    }

    /**
     * 多选模式下拦截子View的触摸事件
     *
     * @param ev
     * @return 是否拦截
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // In multi-select mode child views get no touch events, so touches select the row instead
        // of triggering links or buttons.
        if (isInCabMode()) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    // 增加/移除“收邮件人”提示语
    private void initAddOrRemoveAddressTips() {
        // The counts are cleared before the early return so a recycled row never keeps counts from
        // its previous conversation.
        removeSize = 0;
        addSize = 0;
        if (mConversation.isSingleAggregation() || mPenultimateConv == null) {
            mAddOrRemoveAddressTips.setVisibility(View.GONE);
            return;
        }
        String toAddress = mConversation.toAddress;
        String penultimateToAddress = mPenultimateConv.toAddress;
        String ccAddress = mConversation.ccAddress;
        String penultimateCcAddress = mPenultimateConv.ccAddress;

        getToCcAddressRequireList(toAddress, penultimateToAddress, ccAddress,
            penultimateCcAddress);
        // 把toAdd和toRemove做一下交集，如果有相同的，去掉，这样显示的时候不显示这部分
        List<Address> interList = getIntersectionList(toAddAddressList, toRemoveAddressList);
        toAddAddressList.removeAll(interList);
        toRemoveAddressList.removeAll(interList);

        removeSize = toRemoveAddressList.size();
        addSize = toAddAddressList.size();
    }

    private void getToCcAddressRequireList(String toAddress, String penultimateToAddress,
        String ccAddress, String penultimateCcAddress) {
        List<Address> toAddAddressList = ChatUtils.getAddressList(toAddress);
        List<Address> penultimateToAddressList = ChatUtils.getAddressList(penultimateToAddress);

        List<Address> ccAddressList = ChatUtils.getAddressList(ccAddress);
        List<Address> penultimateCcAddressList = ChatUtils.getAddressList(penultimateCcAddress);

        // Common To and Cc entries are removed and then added back once, so an address in both
        // fields is counted only once.
        List<Address> interList1 = getIntersectionList(toAddAddressList, ccAddressList);
        List<Address> interList2 = getIntersectionList(penultimateToAddressList,
            penultimateCcAddressList);
        toAddAddressList.addAll(ccAddressList);
        penultimateToAddressList.addAll(penultimateCcAddressList);
        toAddAddressList.removeAll(interList1);
        penultimateToAddressList.removeAll(interList2);
        toAddAddressList.addAll(interList1);
        penultimateToAddressList.addAll(interList2);

        List<Address> interList3 = getIntersectionList(toAddAddressList, penultimateToAddressList);
        Address myAddress = Address.getEmailAddress(mConversation.getSenderAddress());
        toAddAddressList.removeAll(interList3);
        if (toAddAddressList.contains(myAddress)) {
            toAddAddressList.remove(myAddress);
        }
        penultimateToAddressList.removeAll(interList3);
        if (penultimateToAddressList.contains(myAddress)) {
            penultimateToAddressList.remove(myAddress);
        }
        Address penultimateAddress = Address
            .getEmailAddress(mPenultimateConv.getSenderAddress());
        if (penultimateAddress != null && ChatUtils.isSelfChat(mConversation.mailboxType)
            && !toAddAddressList.contains(penultimateAddress)
            && !ChatUtils.isSelfChat(mPenultimateConv.mailboxType)) {
            penultimateToAddressList.add(penultimateAddress);
        }

        if (toAddAddressList.contains(penultimateAddress)) {
            toAddAddressList.remove(penultimateAddress);
        }
        this.toAddAddressList = toAddAddressList;
        // Deduplicated through a HashSet, which also drops the original address order.
        this.toAddAddressList = new ArrayList<>(new HashSet<>(this.toAddAddressList));
        this.toRemoveAddressList = penultimateToAddressList;
        this.toRemoveAddressList = new ArrayList<>(new HashSet<>(this.toRemoveAddressList));
    }

    private List<Address> getIntersectionList(List<Address> l1, List<Address> l2) {
        // Returns a new list with the elements of l1, duplicates included, that are also in l2;
        // neither input is changed.
        List<Address> interList = new ArrayList<>(l1);// 获取交集
        interList.retainAll(l2);
        return interList;
    }

    /**
     * 解析ToList到emailList
     *
     * @param toAddressList
     */
    private List<String> getEmailAddress(List<Address> toAddressList) {
        // Maps each address to its display string; a null list gives an empty one.
        List<String> tipAddress = new ArrayList<String>();
        if (toAddressList == null) {
            return tipAddress;
        }
        for (int i = 0; i < toAddressList.size(); i++) {
            tipAddress.add(RecipientAddressUtils
                .getDisplayName(toAddressList.get(i).getAddress(),
                    toAddressList.get(i).getPersonal()));
        }
        return tipAddress;
    }

    /**
     * initAddressHighlightAndClick(设置高亮显示)
     *
     * @param tipAddress tipAddress
     * @param tips tips
     */
    public void initAddressHighlightAndClick(List<Address> tipAddress,
        String tips, String addOrRemovePersonal) {
        if (tipAddress == null) {
            return;
        }
        // Each display name is looked up from the end of the previous match, so the names must
        // appear in tips in the same order as in tipAddress. For example, with tips "P added Q"
        // and names [P, Q], P matches 0 to 1 and the search for Q starts at 1.
        endIndex = 0;
        SpannableStringBuilder builder = new SpannableStringBuilder(tips);
        // The tip color comes from a theme attribute, with tips_blue_text as the fallback
        // resource.
        int chatTipsBlueColor = HwUtils.getAttrResId(getContext(),
            33620227, R.color.tips_blue_text);
        for (Address address : tipAddress) {
            String addInfo = address.getAddress();

            AddressClick addressClick = new AddressClick(addInfo);
            String mDisplayName = RecipientAddressUtils
                .getDisplayName(address.getAddress(), address.getPersonal());
            int startIndex = tips.indexOf(mDisplayName, endIndex);
            // If a name is missing from the text, the method returns before setText, so the view
            // keeps its previous text.
            if (startIndex < 0) {
                return;
            }
            endIndex = startIndex + mDisplayName.length();
            builder.setSpan(addressClick, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(mContext.getColor(chatTipsBlueColor)),
                startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        mAddOrRemoveAddressTips.setText(builder);
        // The custom movement method lets taps outside the spans still reach the row.
        mAddOrRemoveAddressTips.setMovementMethod(new CustomLinkMovementMethod());
    }

    /**
     * 获取提醒信息
     */
    void obtainTipsMsg(List<Address> addressList, List<Address> removeAddressList, int formatId, String personal) {
        // Joins the display names with commas. The format receives the added names, then the
        // removed ones when there are any, with personal put first when it is non-empty, so the
        // resource must take that many arguments.
        mAddOrRemoveAddressTips.setVisibility(View.VISIBLE);
        String tips;
        String addResult = "";
        String removeResult;
        if (addressList != null && addressList.size() > 0) {
            addResult = Joiner.on(",").join(getEmailAddress(addressList));
        }
        if (removeAddressList != null && removeAddressList.size() > 0) {
            removeResult = Joiner.on(",").join(getEmailAddress(removeAddressList));
            if (TextUtils.isEmpty(personal)) {
                tips = mContext.getResources().getString(formatId, addResult, removeResult);
            } else {
                tips = mContext.getResources().getString(formatId, personal, addResult, removeResult);
            }
            if (addressList != null) {
                // The removed addresses are appended to the caller's add list so they are
                // highlighted too, in the same order as they appear in the text.
                addressList.addAll(removeAddressList);
            }
        } else {
            if (TextUtils.isEmpty(personal)) {
                tips = mContext.getResources().getString(formatId, addResult);
            } else {
                tips = mContext.getResources().getString(formatId, personal, addResult);
            }
        }
        // 把sender地址加进addressList的首位，用于高亮和点击
        if (addressList != null && !TextUtils.isEmpty(personal)) {
            // The sender goes first because personal is the first format argument, and
            // highlighting searches the text in list order.
            addressList.add(0, new Address(mConversation.getSenderAddress(), personal));
        }
        initAddressHighlightAndClick(addressList, tips, personal);
    }

    /**
     * 切换星标
     */
    public void toggleStar() {
        LogUtils.info("ChatItemView", "toggleStar old conversation.starred " + mConversation.starred);
        // The callback does the toggling; this view only reports the star state it showed.
        mCallback.toggleStar(mConversation);
    }

    /**
     * 删除item
     */
    public void deleteItem() {
        LogUtils.info("ChatItemView",  "deleteItem mPosition " + mPosition);
        // The callback receives this view and removes the item for it.
        mCallback.deleteItem(this);
    }

    public int getPosition() {
        return mPosition;
    }

    /**
     * Clickable span that opens the contact dialog for one address.
     */
    class AddressClick extends ClickableSpan {
        private String mEmailAddress;

        private AddressClick(String address) {
            this.mEmailAddress = address;
        }

        /**
         * updateDrawState(去掉下划线)
         *
         * @param ds ds
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            // The underline is removed after the default styling, while the text keeps the color
            // set by the ForegroundColorSpan.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }

        /**
         * onClick(跳转通讯录联系人)
         *
         * @param widget widget
         */
        @Override
        public void onClick(View widget) {
            toContactAddress(mEmailAddress);
        }
    }

    /**
     * 解决系统自带的LinkMovementMethod导致的ClickableSpan优先响应问题
     */
    private static class CustomLinkMovementMethod extends LinkMovementMethod {
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            // When ACTION_UP does not land on a span, the tap is passed to the text view's parent
            // as a click and its result returned; touches on spans keep their normal link
            // handling.
            boolean isTouchSpan = super.onTouchEvent(widget, buffer, event);
            if (!isTouchSpan && event.getAction() == MotionEvent.ACTION_UP) {
                ViewParent viewParent = widget.getParent();
                if (viewParent instanceof ViewGroup) {
                    return ((ViewGroup) viewParent).performClick();
                }
            }
            return isTouchSpan;
        }
    }

    class ChatImageCanvasCallback implements DividedImageCanvas.InvalidateCallback {

        @Override
        public void invalidate() {
            // Runs when the divided photo canvas changes, so the new bitmap is shown.
            updateContactPhoto();
        }

    }

    class ChatContactViewCallback implements ContactDataInfo.ContactDataUpdateCallback {

        @Override
        public void onContactNameUpdate(String displayName) {
            // The new name is ignored here; the subclass decides what to refresh.
            updateContactNameIfNeed();
        }
    }

    /**
     * Called whenever the contact data reports a name change.
     */
    protected abstract void updateContactNameIfNeed();

    /**
     * 附件绘制完成后重置标签行宽度，子类可按需重写
     */
    public void resetTagLineWidthAfterAttachmentDrawing() {
    }

    /**
     * Reads the message body off the main thread and writes it back as chat text. It holds its own
     * conversation reference, so the result always goes to the conversation that started the load.
     */
    private class LoadBodyTask extends AsyncTask<Void, Void, String> {
        private Context mContext;

        private Conversation mConversation;

        private LoadBodyTask(Context context, Conversation conversation) {
            mContext = context;
            mConversation = conversation;
        }

        @Override
        protected String doInBackground(Void... params) {
            EmailContent.Body body = EmailContent.Body.restoreBodyWithMessageId(mContext, mConversation.id);
            // With no stored body it returns null and onPostExecute changes nothing.
            if (body == null) {
                return null;
            }

            String text;
            // HTML bodies have the quoted part removed and elided text stripped; otherwise the
            // plain text body is used.
            if (!TextUtils.isEmpty(body.mHtmlContent)) {
                String quotedMessageText = mContext.getString(R.string.quoted_message_info);
                text = NotificationUtils.getMessageBodyWithoutElidedText(
                    TextUtilities.excludeMsgQuotedText(body.mHtmlContent, quotedMessageText));
            } else {
                text = body.mTextContent;
            }
            // 处理换行符
            text = !TextUtils.isEmpty(text)
                ? (text.replaceAll("\\n\\s+", "\n\n").replaceAll("\\s\\n+", "\n\n").trim())
                : "";
            return text;
        }

        @Override
        protected void onPostExecute(String text) {
            super.onPostExecute(text);
            // A null result leaves the chat text unset, so the next bind of the last item tries
            // the load again.
            if (text == null) {
                LogUtils.info("ChatItemView", "body is null");
                return;
            }
            LogUtils.info("ChatItemView", "onPostExecute " + mConversation.id);
            // The text is written to the conversation captured when the task started. It is drawn
            // into this view's message area as the last item only while the view still shows it.
            mConversation.setChatText(text);
            if (ChatItemView.this.mConversation != null
                && ChatItemView.this.mConversation.id == mConversation.id) {
                setMessageContent(mConversation, true);
            }
        }
    }
}
