/*
 * Drives the contact header shown above a conversation on pads: the sender name with an optional
 * VIP icon, a star toggle, a chat icon, and a corner icon that either toggles full screen or acts
 * as a back button. The constructor reads from resources whether the header is used at all.
 * initializePhotoViewForPad binds the views; most later updates return early while those views are
 * null. The conversation, fragment and folder are always read through the callbacks object, while
 * the message set by setMessage supplies the starred flag for redrawing the star.
 * onConfigurationChangedForPad recomputes visibility, height, icon role and star drawable from the
 * new resources.
 */
package com.android.mail.ui;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.BidiFormatter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.Preferences;
import com.android.emailcommon.mail.Address;
import com.android.mail.ContactInfo;
import com.android.mail.ContactInfoSource;
import com.android.mail.browse.ConversationMessage;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.ConversationInfo;
import com.android.mail.providers.Folder;
import com.android.mail.providers.MessageInfo;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.ChatUtils;
import com.huawei.hwcollectdrawable.HwCollectDrawable;
import com.huawei.mail.conversation.RecipientAddressUtils;
import com.huawei.mail.utils.CommonHelper;
import com.huawei.work.activity.AllInOneActivity;
import com.huawei.work.email.EmailModuleController;

import java.util.ArrayList;

public class ContactViewControllerForPad {
    /**
     * vip图片占位符
     */
    private String mVipIconPlaceholder = "  ";

    /**
     * 控制类
     */
    private EmailModuleController mController;

    /**
     * the content view for this controller
     */
    private View mContactViewForPad;

    /**
     * 联系人名称
     */
    private TextView mContactNameForPad;

    /**
     * 联系人收藏
     */
    private ImageView mContactStarForPad;

    /**
     * 联系人Chat
     */
    private ImageView mHiTalkForPad;

    /**
     * callbacks to owner of this controller
     */
    private final SecureConversationViewControllerCallbacks mCallbacks;

    /**
     * Whether the header is visible. It stays false when the constructor gets null resources, and
     * it is recomputed on every configuration change.
     */
    private boolean mIsUseTabletContactViewForPad = false;

    /**
     * 最外层ViewGroup
     */
    private ViewGroup mViewGroupForPad;

    /**
     * 全屏缩小的Icon
     */
    private ImageView mExtendIcon;

    /**
     * 构造函数
     *
     * @param resources 上下文
     * @param callbacks 回调句柄
     */
    public ContactViewControllerForPad(Resources resources, SecureConversationViewControllerCallbacks callbacks) {
        if (resources != null) {
            mIsUseTabletContactViewForPad = Utils.useTabletContactViewForPad(resources);
        }
        this.mCallbacks = callbacks;
    }

    /**
     * 初始化contact view相关数据
     *
     * @param contentView 对应的上层viewgroup内容
     */
    public void initializePhotoViewForPad(View contentView, ViewGroup viewGroup) {
        if (contentView == null || viewGroup == null) {
            return;
        }
        mViewGroupForPad = viewGroup;
        // The found views are kept for every later update, and the header's visibility follows the
        // resource-derived flag set in the constructor.
        mContactViewForPad = contentView.findViewById(R.id.contact_view);
        mContactViewForPad.setVisibility(mIsUseTabletContactViewForPad ? View.VISIBLE : View.GONE);
        mContactNameForPad = (TextView) contentView.findViewById(R.id.contact_name);
        mContactStarForPad = (ImageView) contentView.findViewById(R.id.contact_star);
        mHiTalkForPad = (ImageView) contentView.findViewById(R.id.hi_talk);
        mExtendIcon = (ImageView) contentView.findViewById(R.id.fullscreen);
        // This runs only after the name view is bound, because updateContactViewHeight takes its
        // resources from that view and does nothing while it is null.
        updateContactViewHeight();

        // In the outbox the star is hidden, and neither the star nor the chat listener is
        // attached; the chat icon keeps the visibility it has in the layout.
        Folder folder = getFolder();
        if (folder != null && folder.isOutbox()) {
            mContactStarForPad.setVisibility(View.GONE);
        } else {
            // 设置联系人收藏监听
            mCallbacks.setContactStarListener(mContactStarForPad);

            // 设置Chat监听
            mCallbacks.setContactTalkListener(mHiTalkForPad);
        }
    }

    /**
     * ContactViewForPad 获取
     *
     * @return ContactViewForPad
     */
    public View getContactViewForPad() {
        return mContactViewForPad;
    }

    public void setController(EmailModuleController controller) {
        this.mController = controller;
    }

    /**
     * 密邮会话初始化，将提前获取的contact数据显示在舒服上
     */
    public void initSecureConversationContactViewForPad() {
        Conversation conversation = getConversation();
        if (conversation == null) {
            LogUtils.warn("ContactViewControllerForPad", "initSecureConversationContactViewForPad()->getConversation() is null");
            return;
        }

        try {
            // 设置上下文
            Context context = mCallbacks.getFragment().getActivity();
            // The header always describes the first message of the conversation. A null info or an
            // empty list throws here and is caught below, which leaves the header unchanged apart
            // from the log.
            MessageInfo messageInfo = conversation.conversationInfo.messageInfos.get(0);
            if (mContactNameForPad != null && mContactStarForPad != null) {
                mContactNameForPad.setText(getContactNameForPad(messageInfo));
                boolean isStarred = messageInfo.starred;

                // 设置收藏图标
                HwCollectDrawable hwCollectDrawable = new HwCollectDrawable(context, isStarred,
                        R.drawable.star_filled_for_conversation, R.drawable.star_cancel_for_conversation);
                mContactStarForPad.setImageDrawable(hwCollectDrawable);
                mContactStarForPad.setContentDescription(isStarred ? context.getResources().getString(R.string.remove_star) : context
                        .getResources().getString(R.string.add_star));
            }
            // The corner icon is updated even when the name or star view is missing.
            updateExtendIcon(context);
        } catch (Exception exception) {
            LogUtils.warn("ContactViewControllerForPad", "initSecureConversationContactViewForPad->Exception e: ", exception);
        }
    }

    /**
     * 设置焦点到名称（易用性专用接口）
     */
    public void setFirstFocusForAccessibility() {
        if (mContactNameForPad == null) {
            LogUtils.warn("ContactViewControllerForPad", "setFirstFocusForAccessibility->mContactNameForPad is null!");
            return;
        }
        // A hover-enter event on the name moves accessibility focus there first.
        mContactNameForPad.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
    }

    public void updateContactName() {
        Conversation conversation = getConversation();
        if (conversation == null || conversation.conversationInfo == null || conversation.conversationInfo.messageInfos == null
                || conversation.conversationInfo.messageInfos.isEmpty()) {
            return;
        }
        // VIP state is decided by the first message's sender address.
        // setContactVipVisibilityForPad rebuilds the name text in both branches, so this call also
        // refreshes the shown name.
        setContactVipVisibilityForPad(CommonHelper.isVip(conversation.conversationInfo.messageInfos.get(0).senderEmail) ? View.VISIBLE : View.GONE);
    }

    /**
     * In draft, outbox and sent folders, the message's own sender field is shown without a lookup.
     * Elsewhere, a non-empty contact name from the callbacks' source wins. For example, when the
     * looked-up contact has an empty name, the result falls back to the sender field.
     */
    private String getContactNameForPad(MessageInfo messageInfo) {
        if (isDraftboxOutboxSentbox()) {
            return messageInfo.sender;
        }
        ContactInfoSource contactInfoSource = mCallbacks.getContactInfoSource();
        if (contactInfoSource != null) {
            ContactInfo ci = contactInfoSource.getContactInfo(messageInfo.senderEmail);
            if (ci != null && !TextUtils.isEmpty(ci.name)) {
                return ci.name;
            }
        }

        return messageInfo.sender;
    }

    /**
     * A null folder counts as none of these folders. This check, which leaves out drafts, decides
     * whether tapping the name opens a recipient instead of the sender.
     */
    private boolean isOutboxOrSentboxForPad() {
        Folder folder = getFolder();
        if (folder == null) {
            return false;
        }
        return folder.isOutbox() || folder.isSentbox();
    }

    /**
     * This also counts drafts. It only decides whether the raw sender field is shown instead of a
     * looked-up contact name.
     */
    private boolean isDraftboxOutboxSentbox() {
        Folder folder = getFolder();
        if (folder == null) {
            return false;
        }

        return folder.isOutbox() || folder.isSentbox() || folder.isDraft();
    }

    public void setContactPhotoOnClickListenerForPad(final Context context, ConversationInfo conversationInfo,
            final ConversationMessage conversationMessage) {
        if (conversationInfo == null) {
            LogUtils.error("ContactViewControllerForPad", "setContactPhotoOnClickListenerForPad->conversationInfo is null.");
            return;
        }

        // The first message is captured when the listener is bound, so the tapped contact changes
        // only when this method is called again.
        final MessageInfo messageInfo = conversationInfo.messageInfos.get(0);
        if (mContactNameForPad == null) {
            return;
        }

        // 为联系人姓名设置单击事件
        mContactNameForPad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String senderEmail = messageInfo.senderEmail;
                    String senderName = messageInfo.sender;
                    boolean isFromSender = true;
                    Conversation conversation = conversationMessage.getConversation();
                    // For a self-chat mailbox in chat mode, the display name is resolved from the
                    // address instead of the stored sender field.
                    if (isChatMode(context) && conversation != null && ChatUtils.isSelfChat(conversation.mailboxType)) {
                        senderName = RecipientAddressUtils.getDisplayName(senderEmail, null);
                    }
                    // For sent or outbox mail, the dialog shows the main contact that
                    // Address.getFirstMailAddress picks from the To, Cc and Bcc lists, and
                    // isFromSender becomes false. If no address comes back, the tap is ignored.
                    if (isOutboxOrSentboxForPad()) {
                        Address mainContact = Address.getFirstMailAddress(messageInfo.mTo, messageInfo.mCc, messageInfo.mBcc, senderName,
                                senderEmail);
                        if (mainContact == null) {
                            LogUtils.warn("ContactViewControllerForPad", "ContactNameForPad setOnClickListener address illegal");
                            return;
                        }
                        senderEmail = mainContact.getAddress();
                        senderName = mainContact.getPersonal();
                        isFromSender = false;
                    }
                    Uri accountUri = conversationMessage.accountUri;

                    CommonHelper.createContactDialog(context, mViewGroupForPad, senderEmail, senderName, accountUri, isFromSender,
                            0);
                } catch (RuntimeException exception) {
                    LogUtils.warn("ContactViewControllerForPad", "getContactPhotoView->Exception ex: ", exception);
                }
            }
        });
    }

    /**
     * Used in chat mode or single-pane layout: the icon becomes a back arrow, and a tap is
     * delegated to the controller's onBackPressed.
     */
    private void setExtendIconAsBackButton() {
        if (mExtendIcon == null) {
            return;
        }
        mExtendIcon.setImageResource(R.drawable.ic_public_back);
        mExtendIcon.setContentDescription(mCallbacks.getFragment().getActivity().getResources().getString(R.string.back_up_navi));
        mExtendIcon.setOnClickListener(mBackIconClickListener);
    }

    /**
     * Set extend icon resource as follows:
     *
     * [in full screen] display ic_email_exit_full_screen;
     *
     * [not in full screen] display ic_email_enter_full_screen;
     */
    private void setExtendIconResource() {
        if (mExtendIcon == null) {
            return;
        }
        // The full-screen state is read twice here, so the icon and its description always
        // describe the action a tap performs. Resetting the listener replaces any back-arrow
        // listener left from an earlier layout.
        int iconId = mController.isCurrentFullScreenMode() ? R.drawable.ic_email_exit_full_screen : R.drawable.ic_email_enter_full_screen;
        mExtendIcon.setImageResource(iconId);

        Resources resources = mCallbacks.getFragment().getActivity().getResources();
        mExtendIcon.setContentDescription(mController.isCurrentFullScreenMode() ? resources.getString(R.string.conversation_exit_full_screen_button) : resources
                .getString(R.string.conversation_full_screen_button));
        mExtendIcon.setOnClickListener(mFullScreenViewClickListenerForPad);
    }

    /**
     * Before setController is called, or with a null context, the icon keeps its layout default.
     * Chat mode or single pane gives a back arrow, and two-pane non-chat mode gives the
     * full-screen toggle.
     */
    public void updateExtendIcon(Context context) {
        if (mController == null || context == null) {
            return;
        }
        if (mController.isChatMode() || !mController.isTwoPane()) {
            setExtendIconAsBackButton();
        } else {
            setExtendIconResource();
        }
    }

    /**
     * 为ContactView设置单击监听，单击时，最大化/最小化ContactView
     */
    private View.OnClickListener mFullScreenViewClickListenerForPad = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks that arrive after the fragment is detached are dropped, since the steps below
            // reach activity resources through the fragment.
            if (mCallbacks.getFragment() != null && mCallbacks.getFragment().isAdded()) {
                // 判断是否需要收起搜索框
                int viewMode = mController.getViewMode().getMode();
                // In two-pane layout with the mask showing during search entry or search mode, a
                // tap only collapses the search; toggling full screen then needs a second tap.
                if (mController.isTwoPane() && mController.isHasMask() && (ViewMode.isEnterSearchMode(viewMode) || ViewMode.isSearchMode(viewMode))) {
                    mController.collapseSearch();
                    return;
                }

                // The mode flips first so that setExtendIconResource reads the new state. For
                // example, entering full screen then shows the exit icon. Read-marking and the
                // bottom margin are updated afterwards for the new mode.
                mController.changeFullScreenAndUpdateActionbar(!mController.isCurrentFullScreenMode());
                setExtendIconResource();
                mController.markConversationReadInFullScreen();
                mController.setInitBottomMargin();
            } else {
                LogUtils.error("ContactViewControllerForPad", "fragment is destroyed, ignore click event.");
            }
        }
    };

    private View.OnClickListener mBackIconClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (mController != null) {
                mController.onBackPressed();
            }
        }
    };

    /**
     * Everything here depends on resources, so it is redone after rotation or a size change. An
     * exception, such as one from a detached fragment, is logged and the remaining steps are
     * skipped.
     */
    public void onConfigurationChangedForPad() {
        try {
            Context context = mCallbacks.getFragment().getActivity();
            updateExtendIcon(context);
            mIsUseTabletContactViewForPad = Utils.useTabletContactViewForPad(context.getResources());
            if (mContactViewForPad != null) {
                mContactViewForPad.setVisibility(mIsUseTabletContactViewForPad ? View.VISIBLE : View.GONE);
                updateContactViewHeight();
            }
            // The star is redrawn only once setMessage has supplied a message, because its starred
            // flag is the source.
            if (mMessage != null && mContactStarForPad != null) {
                HwCollectDrawable hwCollectDrawable = new HwCollectDrawable(context, mMessage.starred, R.drawable.star_filled_for_conversation,
                        R.drawable.star_cancel_for_conversation);
                mContactStarForPad.setImageDrawable(hwCollectDrawable);
            } else {
                LogUtils.warn("ContactViewControllerForPad", "onConfigurationChangedForPad()->getConversation is null");
            }
        } catch (Exception exception) {
            LogUtils.warn("ContactViewControllerForPad", "onConfigurationChangedForPad()->Exception ex: ", exception);
        }
    }

    public Conversation getConversation() {
        return mCallbacks.getConversation();
    }

    /**
     * 当前显示消息
     */
    private ConversationMessage mMessage;

    /**
     * Keeps the message whose starred flag later redraws the star. With a star-animation listener
     * registered, the icon change is left to that listener; otherwise a static on or off drawable
     * is set. The content description is updated either way, so the message must be non-null
     * whenever the star view is bound.
     */
    public void setMessage(ConversationMessage message) {
        this.mMessage = message;
        if (mContactStarForPad != null) {
            // 收藏逻辑
            if (mOnStartAnimListener != null) {
                mOnStartAnimListener.onStarAnim();
            } else {
                mContactStarForPad.setImageResource(mMessage.starred ? R.drawable.btn_star_on_convo_holo_light
                        : R.drawable.btn_star_off_convo_holo_light_for_secure);
            }
            mContactStarForPad.setContentDescription(mMessage.starred ? mCallbacks.getFragment().getActivity().getResources().getString(R.string.remove_star) : mCallbacks
                    .getFragment().getActivity().getResources().getString(R.string.add_star));
        }
    }

    /**
     * 设置ContactVip是否可见
     *
     * @param visibility visibility
     */
    public void setContactVipVisibilityForPad(int visibility) {
        // The name is wrapped as a left-to-right run so right-to-left text does not reorder around
        // the placeholder. For example, "Ann" becomes wrapped text plus two spaces, and the span
        // covers only the final character (length - 1 to length), so one space is drawn as the VIP
        // icon. The content description adds the VIP label to the name.
        Context context = mCallbacks.getFragment().getActivity();

        Conversation conversation = getConversation();
        if (conversation == null) {
            return;
        }
        if (mContactNameForPad == null) {
            return;
        }
        String name = getContactNameForPad(conversation.conversationInfo.messageInfos.get(0));
        if (name != null) {
            name = BidiFormatter.getInstance().unicodeWrap(name, TextDirectionHeuristics.LTR);
        } else {
            name = "";
        }
        ImageSpan imageSpan = new ImageSpan(context, R.drawable.ic_vip);

        if (visibility == View.VISIBLE) {
            name += mVipIconPlaceholder;
            SpannableString spannable = new SpannableString(name);
            spannable.setSpan(imageSpan, name.length() - 1, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mContactNameForPad.setText(spannable);
            mContactNameForPad.setContentDescription(name + context.getString(R.string.header_label_vip_contacts_preferences));
        } else {
            mContactNameForPad.setText(name);
        }
    }

    /**
     * The folder comes only from an AllInOneActivity's folder controller. Any other activity type,
     * or a missing controller, yields null, and the folder checks then treat the folder as an
     * ordinary one.
     */
    private Folder getFolder() {
        Folder folder = null;
        // 必须使用allinoneActivity
        if (mCallbacks.getFragment().getActivity() instanceof AllInOneActivity) {
            AllInOneActivity activity = (AllInOneActivity) mCallbacks.getFragment().getActivity();
            if (activity != null && activity.getEmailModule().getFolderController() != null) {
                folder = activity.getEmailModule().getFolderController().getFolder();
            } else {
                LogUtils.warn("ContactViewControllerForPad", "getFolder->activity is null");
            }
        }
        return folder;
    }

    /**
     * When set, setMessage hands the star change to this listener instead of swapping drawables.
     */
    private StartAnimListener mOnStartAnimListener;

    public void setOnStartAnimListener(StartAnimListener onStartAnimListener) {
        this.mOnStartAnimListener = onStartAnimListener;
    }

    /**
     * The height comes from a dimension resource, so calling this again after a configuration
     * change picks up the new value.
     */
    private void updateContactViewHeight() {
        if (mContactNameForPad == null) {
            return;
        }
        ViewGroup.LayoutParams params = mContactViewForPad.getLayoutParams();
        params.height = mContactNameForPad.getResources().getDimensionPixelSize(R.dimen.conversation_contact_view_height);
        mContactViewForPad.setLayoutParams(params);
    }

    /**
     * Chat mode needs both the user preference and a current folder that supports it, and it reads
     * the controller, so setController must have been called.
     */
    private boolean isChatMode(Context context) {
        return Preferences.getPreferences(context).isChatMode() && mController.getFolder() != null && mController.getFolder().supportChatMode();
    }
}
