/*
 * Binds an outgoing message row. After the parent's bind, it picks the send bubble background by
 * layout direction and e-ink mode, hands the conversation to the send-status child when the layout
 * has one, and shows the recipient-change tip. `updateContactNameIfNeed` does nothing here, so
 * contact lookups never change this row's name.
 */
package com.huawei.mail.conversation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.android.mail.providers.Conversation;
import com.huawei.email.R;
import com.huawei.mail.utils.CommonHelper;

public class ChatSendItemView extends ChatItemView {

    private ChatSendStatusView mStatusView;

    public ChatSendItemView(Context context) {
        super(context);
    }

    public ChatSendItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatSendItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mStatusView = findViewById(R.id.send_status);
        // The avatar description has no per-conversation part, so it is set once at inflate time.
        mContactPhoto.setContentDescription(mContext.getString(R.string.chat_send_avatar));
    }

    @Override
    public void bind(ChatCallback callback, Conversation conversation,
            Conversation prevConversation, int position, View row) {
        super.bind(callback, conversation, prevConversation, position, row);
        if (CommonHelper.isDeviceUsingRtlLanguage(mContext)) {
            mBubble.setBackground(mIsEink ? mContext.getDrawable(R.drawable.msg_pop_send_bg_eink)
                    : mContext.getDrawable(R.drawable.msg_send_bubble_bg_selector));
        } else {
            mBubble.setBackground(mIsEink ? mContext.getDrawable(R.drawable.message_pop_send_bg_eink)
                    : mContext.getDrawable(R.drawable.chat_msg_send_bubble_bg_selector));
        }
        // The status view is looked up by id at inflate and may be absent from the layout, hence
        // the check.
        if (mStatusView != null) {
            mStatusView.bind(callback, conversation);
        }
        initTips();
    }

    @Override
    protected void updateContactNameIfNeed() {
    }

    /**
     * Same four-way split on `addSize` and `removeSize` as the receive row, using the "my" tip
     * strings and an empty string for the name argument.
     */
    private void initTips() {
        if (removeSize == 0 && addSize == 0) {
            mAddOrRemoveAddressTips.setVisibility(GONE);
        } else if (removeSize > 0 && addSize == 0) {
            obtainTipsMsg(toRemoveAddressList, null, R.string.easymail_conversation_my_tips2, "");
        } else if (removeSize == 0) {
            obtainTipsMsg(toAddAddressList, null, R.string.easymail_conversation_my_tips1, "");
        } else {
            obtainTipsMsg(toAddAddressList, toRemoveAddressList,
                    R.string.easymail_conversation_my_tips3, "");
        }
    }
}
