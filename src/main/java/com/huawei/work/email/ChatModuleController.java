package com.huawei.work.email;

import android.app.Fragment;
import android.os.Bundle;

import com.android.mail.providers.Conversation;
import com.android.mail.ui.ViewMode;
import com.huawei.mail.conversation.ConversationChatFragment;
import com.huawei.work.activity.AllInOneActivity;

import java.util.Collection;

/**
 * Mail module controller with the chat view of conversations: in chat mode a conversation of the
 * list opens as its chat, and a mail tapped in the chat opens in the conversation view.
 */
public class ChatModuleController extends EmailModuleController {
    private ConversationChatFragment mChatFragment;

    public ChatModuleController(EmailModule module) {
        super(module);
    }

    @Override
    public void showConversation(Conversation conversation) {
        final ViewMode viewMode = getViewMode();
        if (conversation == null || !isChatMode() || !(getActivity() instanceof AllInOneActivity)) {
            super.showConversation(conversation);
            return;
        }
        if (viewMode.isChatListMode() && mChatFragment != null) {
            super.showConversation(conversation);
            viewMode.enterChatConversationMode();
            return;
        }
        final Bundle chatContext = new Bundle(3);
        chatContext.putParcelable("account", getAccount());
        chatContext.putParcelable("folder", getFolder());
        chatContext.putParcelable("aggregation_conversation", conversation);
        mChatFragment = ConversationChatFragment.newInstance(chatContext);
        setCurrentConversation(conversation);
        viewMode.enterChatListMode();
        ((AllInOneActivity) getActivity()).switchRightFragment(mChatFragment, "chat", null);
    }

    /** A mail shows in place of the chat shown (its bubble's, or one left when chat mode went off), hidden under it. */
    @Override
    protected Fragment getShownRightFragment() {
        final Fragment chat = getActivity().getFragmentManager().findFragmentByTag("chat");
        return chat != null && chat.isAdded() && !chat.isHidden() ? chat : super.getShownRightFragment();
    }

    /** A row of the list opens its chat, also in place of the chat open; only a bubble's tap opens its mail. */
    @Override
    public void onConversationSelected(Conversation conversation) {
        mChatFragment = null;
        super.onConversationSelected(conversation);
    }

    /** The chat's header icon reads the new mode too, also when going back to the list ends it. */
    @Override
    public void changeFullScreenAndUpdateActionbar(boolean fullScreen) {
        super.changeFullScreenAndUpdateActionbar(fullScreen);
        Fragment chat = getActivity().getFragmentManager().findFragmentByTag("chat");
        if (chat instanceof ConversationChatFragment) {
            ((ConversationChatFragment) chat).updateExtendIcon();
        }
    }

    /** Mails marked unread while their chat is open stay unread there, not marked read again as shown. */
    @Override
    public void markConversationsRead(Collection<Conversation> targets, boolean read, boolean viewed,
            boolean showNext, boolean isChat) {
        if (!read && mChatFragment != null) {
            mChatFragment.cacheManuallyMarkUnreadRecord(targets);
        }
        super.markConversationsRead(targets, read, viewed, showNext, isChat);
    }

    /** A delete ends the selection of the chat open. */
    @Override
    protected void delete(Collection<Conversation> targets) {
        super.delete(targets);
        if (mChatFragment != null) {
            mChatFragment.onDestructiveActionEnd();
        }
    }

    /** A move asks for the refresh once it is written: it ends the selection of the chat open too. */
    @Override
    public void requestFolderRefresh(boolean isNonUserInitiated) {
        super.requestFolderRefresh(isNonUserInitiated);
        if (mChatFragment != null) {
            mChatFragment.onDestructiveActionEnd();
        }
    }

    /**
     * A chat that loads with no mails left (deleted, moved away) goes back to the list. Any chat
     * left empty calls this, also one gone back that still listens to its mails: only the chat open
     * whose own mails are gone goes back, not one just opened that has not loaded them yet.
     */
    @Override
    public void handleEmptyChatListIfNeeded() {
        super.handleEmptyChatListIfNeeded();
        if (mChatFragment != null && mChatFragment.isEmpty()) {
            mChatFragment.onDestructiveActionEnd();
        }
    }

    /**
     * Back from a mail of the chat shows the chat again; back from the chat shows the list (the search results),
     * or in two panes, where the chat stays beside the list, only ends its full screen.
     */
    @Override
    public boolean onBackPressed() {
        final ViewMode viewMode = getViewMode();
        if (viewMode.isChatConversationMode() && mChatFragment != null
                && getActivity() instanceof AllInOneActivity) {
            viewMode.enterChatListMode();
            ((AllInOneActivity) getActivity()).switchRightFragment(mChatFragment, "chat",
                    getActivity().getFragmentManager().findFragmentByTag("conversation"));
            // A chat left empty while hidden under one of its mails (its last mail moved away) goes on to the list.
            if (mChatFragment.isEmpty()) {
                mChatFragment.onDestructiveActionEnd();
            }
            return true;
        }
        if (viewMode.isChatListMode() && !isInCabMode()) {
            if (!isTwoPane()) {
                mChatFragment = null;
                super.showConversation(null);
                return true;
            }
            // In two panes the chat stays beside the list, as a mail does there: back only ends its full screen.
            if (isCurrentFullScreenMode()) {
                changeFullScreenAndUpdateActionbar(false);
                return true;
            }
        }
        return super.onBackPressed();
    }
}
