/*
 * Binds an incoming conversation message into a chat row. `bind` lets the parent bind first, then
 * builds the To/Cc list without the sender and derives the shown sender name from it. It then
 * picks the bubble background by layout direction and e-ink mode, sets the VIP, unread and
 * priority icons, and shows the recipient-change tip. `recipientAddressList` and
 * `mTipsDisplayName` are filled in `bind` and read later by `updateContactName` and `initTips`, so
 * `bind` has to run before either. `onDraw` and `resetTagLineWidthAfterAttachmentDrawing` compare
 * the bubble width with the measured width of the name line's contents to decide whether the tag
 * line is stretched to the bubble width.
 */
package com.huawei.mail.conversation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.Address;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.ConversationInfo;
import com.android.mail.providers.MessageInfo;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.ChatUtils;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.mail.utils.CommonHelper;

import java.util.List;

public class ChatReceiveItemView extends ChatItemView {
    /**
     * Read once when the class loads; when it is false, `setPriorityImage` returns at once and the
     * priority icon is never shown.
     */
    private static final boolean SUPPORT_EMAIL_PRIORITY = HwUtility.isEmailPriorityEnable();
    /**
     * Shared by every instance and loaded lazily on first use, so each drawable is inflated at
     * most once per process.
     */
    private static Drawable sPriorityHigh;
    private static Drawable sPriorityLow;

    private TextView mContactName;

    private ImageView mVip;

    private ImageView mState;

    private LinearLayout mTagLine;

    private ImageView mPriority;

    /**
     * To and Cc addresses merged without entries present in both, minus the first entry matching
     * the sender; rebuilt on each `bind`.
     */
    private List<Address> recipientAddressList;

    /**
     * Text shown in the header, either the plain sender name or the plural "name plus recipient
     * count" form.
     */
    private String displayName;

    /**
     * Priority currently shown on this recycled row, 0 at first; lets `setPriorityImage` skip work
     * when a rebind brings the same value.
     */
    private int mLastPriority;

    /**
     * Sender name before plural formatting, passed into the tip text.
     */
    private String mTipsDisplayName;

    public ChatReceiveItemView(Context context) {
        super(context);
    }

    public ChatReceiveItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatReceiveItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContactName = findViewById(R.id.contact_name);
        mVip = findViewById(R.id.vip);
        mState = findViewById(R.id.state);
        mTagLine = findViewById(R.id.tag_line);
        mPriority = findViewById(R.id.priority_right);
    }

    @Override
    protected boolean isInCabMode() {
        return super.isInCabMode();
    }

    @Override
    public void bind(ChatCallback callback, Conversation conversation,
            Conversation prevConversation, int position, View row) {
        super.bind(callback, conversation, prevConversation, position, row);
        // View groups skip `onDraw` by default; clearing the flag makes the override below run so
        // the tag line width is adjusted.
        setWillNotDraw(false);
        // Must come before `initContactName`, which reads this list to choose the plural name
        // form.
        recipientAddressList = getToCcAddressList(conversation);
        initContactName();
        if (CommonHelper.isDeviceUsingRtlLanguage(mContext)) {
            mBubble.setBackground(mIsEink ? mContext.getDrawable(R.drawable.msg_pop_incoming_bg_eink)
                    : mContext.getDrawable(R.drawable.msg_receive_bubble_bg_selector));
        } else {
            mBubble.setBackground(mIsEink ? mContext.getDrawable(R.drawable.message_pop_incoming_bg_eink)
                    : mContext.getDrawable(R.drawable.chat_msg_receive_bubble_bg_selector));
        }

        mVip.setVisibility(conversation.isVip ? VISIBLE : GONE);
        mState.setVisibility(conversation.read ? GONE : VISIBLE);
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) mContent.getLayoutParams();
        // Selection mode uses a different end margin for the content block, so the value is reset
        // on every bind of a recycled row.
        if (isInCabMode()) {
            layoutParams.setMarginEnd(getResources().getDimensionPixelSize(
                    R.dimen.chat_item_margin_end_select));
            mContent.setLayoutParams(layoutParams);
        } else {
            layoutParams.setMarginEnd(getResources().getDimensionPixelSize(
                    R.dimen.chat_item_margin_end));
            mContent.setLayoutParams(layoutParams);
        }
        // Only the first message info decides the priority icon.
        ConversationInfo conversationInfo = mConversation.conversationInfo;
        if (conversationInfo != null && conversationInfo.messageInfos != null) {
            setPriorityImage(conversationInfo.messageInfos.get(0));
        }
        // Runs after `initContactName` because the tip text uses `mTipsDisplayName` set there.
        initTips();
    }

    @Override
    protected void updateContactNameIfNeed() {
        updateContactName();
    }

    private void initContactName() {
        String senderAddress = mConversation.getSenderAddress();
        // A name from the contact info holder wins; otherwise the sender display name is used, cut
        // at its first "@" so only the local part is shown.
        String senderName = mContactInfoHolder.getContactName(senderAddress);
        if (!TextUtils.isEmpty(senderName)) {
            displayName = senderName;
        } else {
            displayName = mConversation.getSenderDisplayName();
            // A null display name becomes empty so the `contains` call below cannot throw.
            if (displayName == null) {
                displayName = "";
            }
            if (displayName.contains("@")) {
                displayName = displayName.substring(0, displayName.indexOf("@"));
            }
        }
        // Captured before the plural formatting below, so tips show only the bare name.
        mTipsDisplayName = displayName;
        // For a non-single aggregation with a name and at least one recipient, the quantity string
        // gets the name and the count. For example, 3 recipients select the plural form for 3 and
        // format it with the name and 3.
        if (!mConversation.isSingleAggregation()
                && !TextUtils.isEmpty(displayName)
                && recipientAddressList != null && recipientAddressList.size() > 0) {
            displayName = mContext.getResources().getQuantityString(
                    R.plurals.easymail_multiplayer, recipientAddressList.size(), displayName,
                    recipientAddressList.size());
        }
        mContactPhoto.setContentDescription(mContext.getString(R.string.chat_receive_avatar,
                displayName));
        mContactName.setText(displayName);
    }

    /**
     * Unlike `initContactName`, this acts only when the contact holder has a name now; otherwise
     * the name from `bind` stays. `setSenderName` always runs, but the text update and
     * `loadContactInfoSenderName` are skipped when the header already holds the same string.
     */
    private void updateContactName() {
        String senderAddress = mConversation.getSenderAddress();
        String senderName = mContactInfoHolder.getContactName(senderAddress);
        if (TextUtils.isEmpty(senderName)) {
            return;
        }

        displayName = senderName;
        mTipsDisplayName = displayName;
        if (!mConversation.isSingleAggregation()
                && recipientAddressList != null && recipientAddressList.size() > 0) {
            displayName = mContext.getResources().getQuantityString(R.plurals.easymail_multiplayer,
                    recipientAddressList.size(), displayName, recipientAddressList.size());
        }
        setSenderName(displayName);
        if (displayName.equals(mContactName.getText())) {
            return;
        }

        mContactName.setText(displayName);
        loadContactInfoSenderName(displayName);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Tag line minimum width is the bubble width when the bubble is at least as wide as the
        // measured contents, else 0. The early returns skip setting a value that is already in
        // place.
        int bubbleWidth = mBubble.getWidth();
        if (bubbleWidth >= initTagLineLayout()) {
            if (mTagLine.getMinimumWidth() == bubbleWidth) {
                return;
            }
            mTagLine.setMinimumWidth(bubbleWidth);
        } else {
            if (mTagLine.getMinimumWidth() == 0) {
                return;
            }
            mTagLine.setMinimumWidth(0);
        }
    }

    /**
     * Sums the measured name and date text widths. VIP, starred and a visible priority icon each
     * add an icon width plus the VIP icon's start margin; starred reuses the VIP icon's width.
     * Example: name 120 px, date 60 px, VIP shown with a 24 px icon and 8 px margin, not starred,
     * priority hidden, gives 212.
     */
    private int initTagLineLayout() {
        int space = ((LinearLayout.LayoutParams) mVip.getLayoutParams()).getMarginStart();
        float vipWidth = mConversation.isVip ? mVip.getWidth() + space : 0;
        float starredWidth = mConversation.starred ? mVip.getWidth() + space : 0;
        float priorityWidth = mPriority.getVisibility() == VISIBLE ? mPriority.getWidth() + space
                : 0;
        float calculateTextWidth = mContactName.getPaint().measureText(
                mContactName.getText().toString());
        float calculateDateWidth = mDate.getPaint().measureText(mDate.getText().toString());
        float totalWidth = calculateTextWidth + calculateDateWidth + starredWidth + vipWidth
                + priorityWidth;
        return (int) totalWidth;
    }

    /**
     * Four cases from the inherited `removeSize` and `addSize`: no change hides the tip, only
     * removals, only additions (the first branch already excluded both being 0), or both.
     */
    private void initTips() {
        if (removeSize == 0 && addSize == 0) {
            mAddOrRemoveAddressTips.setVisibility(GONE);
        } else if (removeSize > 0 && addSize == 0) {
            obtainTipsMsg(toRemoveAddressList, null, R.string.easymail_conversation_tips_text2,
                    mTipsDisplayName);
        } else if (removeSize == 0) {
            obtainTipsMsg(toAddAddressList, null, R.string.easymail_conversation_receive_tips1,
                    mTipsDisplayName);
        } else {
            obtainTipsMsg(toAddAddressList, toRemoveAddressList,
                    R.string.easymail_conversation_receive_tips3, mTipsDisplayName);
        }
    }

    /**
     * `removeAll` then `addAll` appends Cc after To without keeping entries found in both. Only
     * the first address equal to the sender, ignoring case, is removed, and the `break` ends the
     * for-each loop before it can step over a list it has just changed.
     */
    private List<Address> getToCcAddressList(Conversation conversation) {
        String toAddress = conversation.toAddress;
        String ccAddress = conversation.ccAddress;
        List<Address> toArrayList = ChatUtils.getAddressList(toAddress);
        List<Address> ccArrayList = ChatUtils.getAddressList(ccAddress);
        toArrayList.removeAll(ccArrayList);
        toArrayList.addAll(ccArrayList);
        for (Address toAddressItem : toArrayList) {
            if (toAddressItem.getAddress().equalsIgnoreCase(conversation.getSenderAddress())) {
                toArrayList.remove(toAddressItem);
                break;
            }
        }
        return toArrayList;
    }

    // Priority 1 shows the high-priority icon, 5 the low-priority icon.
    private void setPriorityImage(MessageInfo item) {
        if (!SUPPORT_EMAIL_PRIORITY || item == null) {
            return;
        }
        // The default branch hides the icon only when a 1 or 5 icon was shown. A 3 after a 1 hides
        // it; a 3 after a 0 changes nothing and leaves `mLastPriority` at 0.
        switch (item.priority) {
            case 1:
                // Already showing the high icon, so nothing changes.
                if (mLastPriority == 1) {
                    return;
                }
                if (sPriorityHigh == null) {
                    sPriorityHigh = getContext().getDrawable(R.drawable.ic_email_priority_high);
                }
                mLastPriority = item.priority;
                mPriority.setImageDrawable(sPriorityHigh);
                mPriority.setVisibility(VISIBLE);
                break;
            case 5:
                if (mLastPriority == 5) {
                    return;
                }
                if (sPriorityLow == null) {
                    sPriorityLow = getContext().getDrawable(R.drawable.ic_email_priority_low);
                }
                mLastPriority = item.priority;
                mPriority.setImageDrawable(sPriorityLow);
                mPriority.setVisibility(VISIBLE);
                break;
            default:
                if (mLastPriority == 5 || mLastPriority == 1) {
                    mLastPriority = item.priority;
                    mPriority.setImageDrawable(null);
                    mPriority.setVisibility(GONE);
                }
                break;
        }
    }

    @Override
    public void resetTagLineWidthAfterAttachmentDrawing() {
        LogUtils.debug("ChatReceiveItemView", "Reset TagLine Width After Attachment Drawing");
        int bubbleWidth = mBubble.getWidth();
        if (bubbleWidth >= initTagLineLayout()) {
            mTagLine.setMinimumWidth(bubbleWidth);
        } else {
            mTagLine.setMinimumWidth(0);
        }
    }
}
