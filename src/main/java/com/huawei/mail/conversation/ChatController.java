/*
 * Holds the multi-selection of chat conversations and runs bulk actions on it. Callers share the
 * selection set through getSelectedSet. performAllItemsSelected toggles between selecting
 * everything and nothing, updates a toolbar text view to match, and records the state in
 * mSelectedMode. markConversationsRead and moveto first strip conversations the action should
 * skip, such as self-chat entries, then pass the rest to the module controller or to a folder
 * selection dialog. When the current folder reports capability 4096, the move uses the account of
 * the selected conversations and is refused if they come from different accounts.
 */
package com.huawei.mail.conversation;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.mail.providers.Account;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.MailAppProvider;
import com.android.mail.ui.ConversationSelectionSet;
import com.android.mail.ui.FolderSelectionDialog;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.AccessibilityUtils;
import com.huawei.emailcommon.utility.ChatUtils;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.work.email.EmailModuleController;

import java.util.Collection;
import java.util.Iterator;
import java.util.Optional;

public class ChatController {
    private Activity mActivity;
    private EmailModuleController mEmailModuleController;

    /**
     * The field is final, so every caller of getSelectedSet works on this one instance.
     */
    private final ConversationSelectionSet mSelectedSet = new ConversationSelectionSet();

    // 1 means all items are selected, 0 means none
    private int mSelectedMode = 0;

    public ChatController(Activity activity, EmailModuleController controller) {
        mActivity = activity;
        mEmailModuleController = controller;
    }

    public ConversationSelectionSet getSelectedSet() {
        return mSelectedSet;
    }

    public void performAllItemsSelected(TextView textView) {
        // Any mode other than 1 counts as "not all selected", so the first call selects everything
        // and sets mode 1, and the next call deselects everything and resets to 0.
        if (mSelectedMode != 1) {
            mSelectedSet.selectAll();
            updateSelectMenu(textView, true);
            mSelectedMode = 1;
        } else {
            mSelectedMode = 0;
            updateSelectMenu(textView, false);
            mSelectedSet.deselectAll();
        }
    }

    private void updateSelectMenu(TextView textView, boolean selected) {
        Drawable drawable;
        int contentId;
        if (selected) {
            drawable = mActivity.getDrawable(R.drawable.ic_menu_selectall_checked);
            contentId = R.string.action_mode_deselect_all;
            textView.setTextColor(mActivity.getColor(R.color.primary_activated_text_color));
        } else {
            drawable = mActivity.getDrawable(R.drawable.ic_menu_selectall);
            contentId = R.string.action_mode_select_all;
            textView.setTextColor(mActivity.getColor(R.color.toolbar_text_color));
        }
        textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        textView.setText(contentId);
    }

    public void markConversationsRead(boolean read) {
        Collection<Conversation> target = mSelectedSet.values();
        // If every selected conversation already has the requested state, nothing is sent and the
        // selection is just cleared. An empty selection also takes this path, because the check
        // passes when there is nothing to compare.
        if (isAllSelectSameReadState(read)) {
            mSelectedSet.clear();
            return;
        }
        // Conversations already in the target state and self-chat entries are removed, so the
        // controller receives only the ones that need a change.
        filterAlreadyExpectedStateMessages(target, read);
        mEmailModuleController.markConversationsRead(target, read, false, false, false);
        mEmailModuleController.refreshConversationList();
        Resources res = mActivity.getResources();
        int stringId = read ? R.string.marked_read : R.string.marked_unread;
        // The result is announced through TalkBack so screen-reader users hear the outcome of the
        // action.
        AccessibilityUtils.sendTalkBackEvent(HwUtils.getAppContext(), res.getString(stringId));
    }

    private boolean isAllSelectSameReadState(boolean untilRead) {
        boolean isAllReadInOneStat = true;
        for (Conversation c : mSelectedSet.values()) {
            if (c.isRead() != untilRead) {
                isAllReadInOneStat = false;
                break;
            }
        }
        return isAllReadInOneStat;
    }

    private void filterAlreadyExpectedStateMessages(Collection<Conversation> value, boolean needRead) {
        if (value == null) {
            return;
        }
        Iterator<Conversation> it = value.iterator();
        while (it.hasNext()) {
            Conversation conversation = it.next();
            if (conversation.isRead() == needRead || ChatUtils.isSelfChat(conversation.mailboxType)) {
                it.remove();
            }
        }
    }

    /**
     * Returns true on every path, including when no account could be resolved and no dialog is
     * shown.
     */
    public boolean moveto() {
        Account currentAccount;
        Optional<Account> account = getActualAccount(mEmailModuleController.getAccount());
        if (!account.isPresent()) {
            return true;
        } else {
            currentAccount = account.get();
        }

        Collection<Conversation> conversations = mSelectedSet.values();
        // Self-chat entries are dropped before the conversations reach the folder dialog.
        filterReceive(conversations);
        FolderSelectionDialog dialog = FolderSelectionDialog.getInstance(mActivity, currentAccount,
                mEmailModuleController, conversations, true, mEmailModuleController.getFolder(), true);
        if (dialog != null) {
            LogUtils.debug("ChatController", "onActionItemClicked->move");
            LogUtils.debug("ChatController",  "onActionItemClicked->setMoveToCallback");
            dialog.setMoveToCallback(mEmailModuleController);
            dialog.show();
        }
        return true;
    }

    private Optional<Account> getActualAccount(Account currentAccount) {
        // Example: if conversations from accounts X and Y are both selected, the loop hits the
        // second URI, shows a toast and returns empty, so moveto opens no dialog.
        if (mEmailModuleController.getFolder().supportsCapability(4096)) {
            Uri accountUri = null;
            for (Conversation conversation : mSelectedSet.values()) {
                if (accountUri == null) {
                    accountUri = conversation.accountUri;
                } else if (!accountUri.equals(conversation.accountUri)) {
                    HwUtils.showToastLong(mActivity, R.string.cant_move_or_change_labels_toast);
                    return Optional.empty();
                }
            }
            return MailAppProvider.getAccountFromAccountUri(accountUri);
        }
        return Optional.ofNullable(currentAccount);
    }

    /**
     * Returns true as soon as one selected conversation is not a self chat. A null or empty
     * selection gives false.
     */
    public boolean isSelectContainsReceive() {
        if (mSelectedSet == null || mSelectedSet.isEmpty()) {
            return false;
        }

        for (Conversation conversation : mSelectedSet.values()) {
            if (!ChatUtils.isSelfChat(conversation.mailboxType)) {
                return true;
            }
        }
        return false;
    }

    private void filterReceive(Collection<Conversation> value) {
        if (value == null) {
            return;
        }
        Iterator<Conversation> it = value.iterator();
        while (it.hasNext()) {
            Conversation conversation = it.next();
            if (ChatUtils.isSelfChat(conversation.mailboxType)) {
                it.remove();
            }
        }
    }

    /**
     * Lets callers resync the toggle state when the selection changes outside
     * performAllItemsSelected. A value of 1 means everything is selected.
     */
    public void setSelectedMode(int mode) {
        mSelectedMode = mode;
    }
}
