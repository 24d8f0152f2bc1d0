/*
 * Builds the long-press menu for one chat conversation, with entries picked from that
 * conversation's state and the forwarding policy when the menu is created. Choosing an entry
 * dismisses the menu, runs the matching action and reports which action was used. Actions run
 * through the compose screen, the module controller, or the anchor item view when the anchor is a
 * ChatItemView.
 */
package com.huawei.mail.conversation;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.android.mail.compose.ComposeActivity;
import com.android.mail.providers.Conversation;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.ChatUtils;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailmdm.MdmUtils;
import com.huawei.mail.ui.HwPopupMenu;
import com.huawei.work.email.EmailModuleController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ChatPopupMenu extends HwPopupMenu {

    private EmailModuleController mController;

    private Conversation mConversation;

    /**
     * ChatPopupMenu
     *
     * @param context         context
     * @param anchor          anchor
     * @param controller      controller
     * @param conversation    conversation
     * @param chatReadController chatReadController
     */
    public ChatPopupMenu(Context context, View anchor, EmailModuleController controller,
            Conversation conversation, ChatReadController chatReadController) {
        // getData is static because it is evaluated as a super constructor argument, before this
        // object's fields can be used.
        super(context, anchor, null, getData(context, conversation,
            controller, chatReadController));
        mController = controller;
        mConversation = conversation;
    }

    private static List<Integer> getData(Context context, Conversation conversation,
            EmailModuleController controller, ChatReadController chatReadController) {
        // Entries are added in this order: forward, only with a controller and forwarding allowed
        // for its account; reply; reply all unless it is a single aggregation; add or remove star
        // by the current flag; delete; the list entry; then a read-state entry for received
        // conversations only.
        List<Integer> result = new ArrayList<>();
        if (controller != null && MdmUtils.isAllowForward(context, controller.getAccount())) {
            result.add(R.string.forward);
        }
        result.add(R.string.reply);
        if (!conversation.isSingleAggregation()) {
            result.add(R.string.reply_all);
        }
        if (conversation.isStarred()) {
            result.add(R.string.remove_star);
        } else {
            result.add(R.string.add_star);
        }
        result.add(R.string.delete);
        result.add(R.string.easymail_press_menu_list);
        if (!ChatUtils.isSelfChat(conversation.mailboxType)) {
            if (conversation.isRead()) {
                result.add(R.string.mark_unread);
            } else {
                // An unread conversation whose id is already waiting to be marked read gets no
                // mark-read entry, so it gets no read-state entry at all.
                if (!chatReadController.checkoutIdInWaitinMarkIds(conversation.id)) {
                    result.add(R.string.mark_read);
                }
            }
        }
        return result;
    }

    private void handleItemClick(int selectItem, Context context, View anchor) {
        switch (selectItem) {
            case R.string.forward:
                // Forwarding is checked again when clicked; if it is denied, a short toast is
                // shown instead, and the choice is still reported.
                if (MdmUtils.isAllowForward(context, mController.getAccount())) {
                    ComposeActivity.forwardChatList(context, mController.getAccount(), mConversation.id);
                } else {
                    HwUtils.showToastShort(mController.getActivity(), R.string.mdm_prohibits_forward_email);
                }
                EmailBigDataReport.reportBubbleOperate(1);
                break;
            case R.string.reply:
                ComposeActivity.replyChatList(context, mController.getAccount(), mConversation.id);
                EmailBigDataReport.reportBubbleOperate(2);
                break;
            case R.string.reply_all:
                ComposeActivity.replyAllChatList(context, mController.getAccount(), mConversation.id);
                EmailBigDataReport.reportBubbleOperate(3);
                break;
            case R.string.add_star:
            case R.string.remove_star:
                // The star, delete and list actions work only through a ChatItemView anchor; with
                // any other anchor nothing happens, but the report is still sent.
                if (anchor instanceof ChatItemView) {
                    ((ChatItemView) anchor).toggleStar();
                }
                EmailBigDataReport.reportBubbleOperate(selectItem == R.string.add_star
                        ? 5
                        : 6);
                break;
            case R.string.delete:
                if (anchor instanceof ChatItemView) {
                    ((ChatItemView) anchor).deleteItem();
                }
                EmailBigDataReport.reportBubbleOperate(7);
                break;
            case R.string.mark_read:
            case R.string.mark_unread:
                HashSet<Conversation> conversations = new HashSet<>();
                conversations.add(mConversation);
                // The new state is the inverse of the current read flag, so one branch serves both
                // mark read and mark unread.
                mController.markConversationsRead(conversations, !mConversation.isRead(),
                        true, false, false);
                EmailBigDataReport.reportBubbleOperate(selectItem == R.string.mark_unread
                        ? 8
                        : 9);
                break;
            case R.string.easymail_press_menu_list:
                if (anchor instanceof ChatItemView) {
                    ((ChatItemView) anchor).toggleSelectedStateOrBeginDrag();
                }
                EmailBigDataReport.reportBubbleOperate(4);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The item id is cast to int and matched against the string ids that getData supplied; an
        // id that matches none falls to default and does nothing after the menu closes.
        dismiss();
        handleItemClick((int) adapterView.getAdapter().getItemId(position), getContext(), getAnchor());
    }
}
