package com.huawei.mail.conversation;

import android.os.Handler;
import android.os.Looper;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.mail.browse.ConversationCursor;
import com.android.mail.providers.Conversation;
import com.huawei.work.email.EmailModuleController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Marks the unread mails of the chat list read once they have been on screen for a moment, except
 * those the user marked unread by hand.
 */
public class ChatReadController {
    /** How long an unread mail must stay visible before it counts as read. */
    private static final long READ_DELAY_MS = 1000L;

    /** The chat list whose mails are watched. */
    public interface ReadChangeListener {
        /** The mail conversationId was seen and may be marked read. */
        void read(long conversationId);

        ConversationCursor getCursor();

        RecyclerView getRecyclerView();
    }

    private final EmailModuleController mController;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<Long> mUnReadIds = new HashSet<>();
    private final Set<Long> mManuallyUnreadIds = new HashSet<>();
    private final Set<Long> mWaitingMarkIds = new HashSet<>();
    private ReadChangeListener mListener;
    private boolean mIsObserving = true;

    public ChatReadController(EmailModuleController controller) {
        mController = controller;
    }

    public void registerReadListener(ReadChangeListener listener) {
        mListener = listener;
        mIsObserving = true;
    }

    public void unRegisterReadListener() {
        mListener = null;
        mHandler.removeCallbacksAndMessages(null);
        mWaitingMarkIds.clear();
    }

    /** Remembers a newly arrived unread mail, shown highlighted until read. */
    public void cacheUnReadId(Conversation conversation) {
        mUnReadIds.add(conversation.id);
    }

    public boolean isInUnReadIdList(long conversationId) {
        return mUnReadIds.contains(conversationId);
    }

    /** Mails the user marked unread are left unread however long they stay on screen. */
    public void cacheManuallyMarkUnreadRecord(Collection<Conversation> conversations) {
        for (Conversation conversation : conversations) {
            mManuallyUnreadIds.add(conversation.id);
            mWaitingMarkIds.remove(conversation.id);
        }
    }

    /** Whether the mail is about to be marked read. */
    public boolean checkoutIdInWaitinMarkIds(long conversationId) {
        return mWaitingMarkIds.contains(conversationId);
    }

    /** Stops marking mails read, e.g. while mails are selected. */
    public void stopObservation() {
        mIsObserving = false;
        mHandler.removeCallbacksAndMessages(null);
        mWaitingMarkIds.clear();
    }

    /** The list scrolled: the unread mails now between first and last will be marked read. */
    public void dealScrollEvent(int firstVisiblePosition, int lastVisiblePosition) {
        if (!mIsObserving || mListener == null || mListener.getCursor() == null) {
            return;
        }
        final ConversationCursor cursor = mListener.getCursor();
        final List<Long> seen = new ArrayList<>();
        for (int position = Math.max(0, firstVisiblePosition); position <= lastVisiblePosition; position++) {
            if (!cursor.moveToPosition(position)) {
                break;
            }
            final Conversation conversation = cursor.getConversation();
            if (conversation != null && !conversation.isRead() && !mManuallyUnreadIds.contains(conversation.id)
                    && mWaitingMarkIds.add(conversation.id)) {
                seen.add(conversation.id);
            }
        }
        if (!seen.isEmpty()) {
            mHandler.postDelayed(() -> {
                for (Long id : seen) {
                    if (mListener != null && mWaitingMarkIds.contains(id)) {
                        mListener.read(id);
                    }
                }
            }, READ_DELAY_MS);
        }
    }

    /** Marks read the mail at position of the list, if still waiting for it. */
    public void markCursorAsReadInView(int position) {
        if (mListener == null || mListener.getCursor() == null || !mListener.getCursor().moveToPosition(position)) {
            return;
        }
        final Conversation conversation = mListener.getCursor().getConversation();
        if (conversation == null || !mWaitingMarkIds.remove(conversation.id)) {
            return;
        }
        mUnReadIds.remove(conversation.id);
        final List<Conversation> single = new ArrayList<>(1);
        single.add(conversation);
        mController.markConversationsRead(single, true, false, false, true);
    }

    /**
     * Starts watching again after the list changed.
     *
     * @param isRefresh whether the visible mails are checked at once
     * @param isOnlyUpdateCache true to forget the hand-made marks without checking the list
     */
    public void reInitUnReadListener(boolean isRefresh, boolean isOnlyUpdateCache) {
        mIsObserving = true;
        if (isOnlyUpdateCache) {
            mManuallyUnreadIds.clear();
            return;
        }
        reInitUnReadListener(isRefresh);
    }

    public void reInitUnReadListener(boolean isRefresh) {
        mIsObserving = true;
        if (!isRefresh || mListener == null || mListener.getRecyclerView() == null) {
            return;
        }
        final RecyclerView.LayoutManager layoutManager = mListener.getRecyclerView().getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            final LinearLayoutManager linear = (LinearLayoutManager) layoutManager;
            dealScrollEvent(linear.findFirstVisibleItemPosition(), linear.findLastVisibleItemPosition());
        }
    }
}
