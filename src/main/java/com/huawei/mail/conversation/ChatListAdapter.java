/*
 * Binds the rows of a ConversationCursor to a RecyclerView as chat bubbles, choosing a receive or
 * send layout for each row from the conversation's mailbox type. It also serves as the
 * ChatCallback through which each ChatItemView reaches the account, controllers, fragment, loader
 * manager and thumbnail manager. Every position-based read moves the one shared cursor, so binding
 * a row leaves the cursor wherever the last read put it. Clicks and long clicks on rows come back
 * to the adapter, which turns the view into an adapter position and forwards it, with the row's
 * stable id, to the registered listener. The fragment, loader manager and read controller stay
 * null until their setters run, and destroy drops the fragment and tears down the loaders that
 * items registered.
 */
package com.huawei.mail.conversation;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.baseutils.LogUtils;
import com.android.mail.browse.ConversationCursor;
import com.android.mail.providers.Account;
import com.android.mail.providers.Conversation;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.ChatUtils;
import com.huawei.mail.utils.AttachmentThumbnail;
import com.huawei.work.email.EmailModuleController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 智能聊天列表Adapter
 *
 */
public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatListViewHolder>
        implements ChatCallback, View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = "ChatListAdapter";

    private ConversationChatFragment mFragment;

    private ConversationCursor mConversationCursor;

    private Context mContext;

    private LayoutInflater mLayoutInflater;

    private Account mAccount;

    /**
     * Meeting message id from the latest requestPermissions call, read back through
     * getMeetingMessageId; 0 until that call.
     */
    private long mMeetingMessageId;

    private final AttachmentThumbnail mAttachmentThumbnail;

    private EmailModuleController mEmailModuleController;

    private ChatController mChatController;

    /**
     * Keyed by conversation uri; updateChatText adds entries and reads their chat text back on
     * later binds of the same uri.
     */
    private HashMap<Uri, Conversation> mCachedConversations = new HashMap<>();

    private ChatReadController mChatReadController;

    private LoaderManager mLoaderManager;

    /**
     * Loader ids reported through addOrRemoveLoaderId; being a set, an id added twice is kept once
     * and destroyed once.
     */
    private HashSet<Integer> mLoaderIdSet = new HashSet<>();

    private OnItemClickListener mOnItemClickListener;

    private OnItemLongClickListener mOnItemLongClickListener;

    public ChatListAdapter(Context context, ConversationCursor cursor, Account account,
            EmailModuleController controller, ChatController chatController) {
        this.mContext = context;
        this.mConversationCursor = cursor;
        this.mAccount = account;
        this.mLayoutInflater = LayoutInflater.from(mContext);
        mAttachmentThumbnail = new AttachmentThumbnail(context);
        mEmailModuleController = controller;
        mChatController = chatController;
        // Stable ids let RecyclerView match views to rows across notifyDataSetChanged; getItemId
        // supplies conversation.id for them.
        setHasStableIds(true);
    }

    public void setLoaderManager(LoaderManager loaderManager) {
        this.mLoaderManager = loaderManager;
    }

    @NonNull
    @Override
    public ChatListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LogUtils.info(TAG, "onCreateViewHolder viewType= " + viewType);

        final View view;
        final ChatListViewHolder chatListViewHolder;
        // Type 1 (self-sent) uses the send layout and 0 the receive layout; any other type gets a
        // plain TextView, whose holder has no ChatItemView, so bind does nothing for it.
        switch (viewType) {
            case 0:
                view = mLayoutInflater.inflate(R.layout.chat_list_item_receive, parent, false);
                chatListViewHolder = new ChatListViewHolder(view);
                break;
            case 1:
                view = mLayoutInflater.inflate(R.layout.chat_list_item_send, parent, false);
                chatListViewHolder = new ChatListViewHolder(view);
                break;
            default:
                final TextView textView = new TextView(mContext);
                textView.setText("onCreateViewHolder viewType illegal");
                view = textView;
                chatListViewHolder = new ChatListViewHolder(view);
                break;
        }

        long startTime = System.currentTimeMillis();
        // The adapter is the listener for every row; onClick and onLongClick recover the position
        // from the view's RecyclerView parent.
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        // parent is the RecyclerView creating this holder; the holder hands it to
        // ChatItemView.bind.
        chatListViewHolder.setRecyclerView(parent);
        LogUtils.debug(TAG, "onCreateViewHolder consume: " + (System.currentTimeMillis() - startTime));
        return chatListViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ChatListViewHolder holder, int position) {
        final Conversation conversation = getConversation(position);
        // The preceding row is passed to the item view as well; at position 0 there is none. This
        // second read leaves the shared cursor at position - 1.
        final Conversation preConversation = position > 0 ? getConversation(position - 1) : null;
        if (conversation != null) {
            // Only a readable conversation goes through the chat text cache, but a null one is
            // still passed to bind.
            updateChatText(conversation, isLastItem(position));
        }
        holder.bind(this, conversation, preConversation, position);
    }

    @Override
    public int getItemCount() {
        // A null or closed cursor counts as an empty list, so nothing is read from a closed
        // cursor.
        if (mConversationCursor == null || mConversationCursor.isClosed()) {
            return 0;
        }
        return mConversationCursor.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        final Conversation conversation = getConversation(position);
        if (conversation != null) {
            // 1: sent by me, 0: received
            return ChatUtils.isSelfChat(conversation.mailboxType) ? 1 : 0;
        }
        // RecyclerView's default type is 0, so an unreadable row gets the receive layout.
        return super.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        final Conversation conversation = getConversation(position);
        if (conversation != null) {
            return conversation.id;
        }
        // Without a conversation the default RecyclerView.NO_ID (-1) is returned.
        return super.getItemId(position);
    }

    /**
     * Moves the shared cursor to position and builds the conversation from that row. It returns
     * null with a warning if the cursor is null or closed, or if moveToPosition fails, as it does
     * for a position outside 0..count-1.
     */
    public Conversation getConversation(int position) {
        Conversation conversation = null;
        if (mConversationCursor != null && !mConversationCursor.isClosed() &&
                mConversationCursor.moveToPosition(position)) {
            conversation = mConversationCursor.getConversation();
        } else {
            LogUtils.warn(TAG, "cannot get conversation at position " + position);
        }
        return conversation;
    }

    public void changeCursor(ConversationCursor cursor) {
        // Passing the current cursor again is a no-op, so the cursor in use is never closed here.
        if (cursor == mConversationCursor) {
            return;
        }
        final Cursor oldCursor = mConversationCursor;
        if (oldCursor != null && !oldCursor.isClosed()) {
            oldCursor.close();
        }
        mConversationCursor = cursor;
        // A null cursor still closes the old one, and getItemCount then reports 0, but no change
        // notification is sent in that case.
        if (cursor != null) {
            notifyDataSetChanged();
        }
    }

    public void setAccount(Account account) {
        // A null account is ignored and the previous one is kept.
        if (account != null) {
            mAccount = account;
        }
    }

    @Override
    public Account getAccount() {
        return mAccount;
    }

    @Override
    public EmailModuleController getController() {
        return mEmailModuleController;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public Fragment getFragment() {
        return mFragment;
    }

    @Override
    public boolean isLastItem(int position) {
        // With 5 rows only position 4 matches; with an empty list the count is 0, so no valid
        // position matches.
        return position == getItemCount() - 1;
    }

    @Override
    public void toggleStar(Conversation conversation) {
        // Writes the inverse of the conversation's current starred flag through the cursor.
        mConversationCursor.updateBoolean(conversation, "starred", !conversation.starred);
    }

    @Override
    public void deleteItem(ChatItemView itemView) {
        if (itemView == null) {
            LogUtils.warn(TAG, "deleteItem itemView is null");
            return;
        }
        // The conversation is re-read at the item view's position, so whatever row the cursor
        // holds there now is what goes to confirmAndDelete.
        final int position = itemView.getPosition();
        final Conversation conversation = getConversation(position);
        if (conversation == null) {
            LogUtils.warn(TAG, "deleteItem conversation is null");
            return;
        }
        mEmailModuleController.confirmAndDelete(64,
                Arrays.asList(conversation));
    }

    @Override
    public AttachmentThumbnail getThumbnailManager() {
        return mAttachmentThumbnail;
    }

    /**
     * Set the last item's chat text according to the cache.
     *
     * @param conversation conversation
     * @param isLastItem isLastItem
     */
    private void updateChatText(Conversation conversation, boolean isLastItem) {
        // A cached uri copies its stored chat text onto the freshly read conversation, unless that
        // text is null. An uncached conversation is stored only when bound as the last row.
        // Example: the last row is bound first and stored; each later bind of that uri, at any
        // position, gets the chat text the stored object holds at that moment.
        if (mCachedConversations.containsKey(conversation.uri)) {
            final String chatText = mCachedConversations.get(conversation.uri).getChatText();
            if (chatText != null) {
                // reuse the cached chatText for this conversation
                conversation.setChatText(chatText);
            }
        } else {
            if (isLastItem) {
                // update cache
                mCachedConversations.put(conversation.uri, conversation);
            }
        }
    }

    @Override
    public ChatController getChatController() {
        return mChatController;
    }

    @Override
    public ChatReadController getChatReadController() {
        return mChatReadController;
    }

    @Override
    public LoaderManager getLoaderManager() {
        return mLoaderManager;
    }

    @Override
    public void addOrRemoveLoaderId(int loaderId, boolean isAddOrRemove) {
        // true adds the id and false removes it; removing an id that is not present does nothing.
        if (isAddOrRemove) {
            mLoaderIdSet.add(loaderId);
        } else {
            mLoaderIdSet.remove(loaderId);
        }
    }

    public void destroy() {
        // With the fragment cleared, later requestPermissions calls only log a warning.
        mFragment = null;
        destroyLoaders();
    }

    private void destroyLoaders() {
        // Without a loader manager the ids are still cleared, but no loader is destroyed.
        if (mLoaderManager != null) {
            for (int loaderId : mLoaderIdSet) {
                mLoaderManager.destroyLoader(loaderId);
            }
        }
        mLoaderIdSet.clear();
    }

    @Override
    public void requestPermissions(String[] permissions, int requestCode, long meetingMessageId) {
        // The id is stored even when there is no fragment to make the request.
        this.mMeetingMessageId = meetingMessageId;
        if (mFragment != null) {
            mFragment.requestPermissions(permissions, requestCode);
        } else {
            LogUtils.warn(TAG, "fragment is null");
        }
    }

    public void setFragment(ConversationChatFragment fragment) {
        this.mFragment = fragment;
    }

    public void setChatReadController(ChatReadController chatReadController) {
        this.mChatReadController = chatReadController;
    }

    public long getMeetingMessageId() {
        return mMeetingMessageId;
    }

    @Override
    public void onClick(View v) {
        // Without a listener the click is ignored. A view that is not a direct child of a
        // RecyclerView is also skipped, and getChildAdapterPosition returns NO_POSITION (-1) when
        // the view has no current adapter position.
        if (mOnItemClickListener == null) {
            return;
        }
        final ViewParent parent = v.getParent();
        if (!(parent instanceof RecyclerView)) {
            return;
        }
        final RecyclerView recyclerView = (RecyclerView) parent;
        final int position = recyclerView.getChildAdapterPosition(v);
        if (position < 0) {
            LogUtils.warn(TAG, "onClick-> position is %d", position);
            return;
        }
        mOnItemClickListener.onItemClick(recyclerView, v, position, getItemId(position));
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false reports the long press as not consumed; otherwise the listener's result
        // decides.
        if (mOnItemLongClickListener == null) {
            return false;
        }
        final ViewParent parent = v.getParent();
        if (!(parent instanceof RecyclerView)) {
            return false;
        }
        final RecyclerView recyclerView = (RecyclerView) parent;
        final int position = recyclerView.getChildAdapterPosition(v);
        if (position < 0) {
            LogUtils.warn(TAG, "onLongClick-> position is %d", position);
            return false;
        }
        return mOnItemLongClickListener.onItemLongClick(recyclerView, v, position, getItemId(position));
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.mOnItemLongClickListener = onItemLongClickListener;
    }

    /**
     * ItemClickListener.
     */
    public interface OnItemClickListener {

        /**
         * Callback method to be invoked when an item in this RecyclerView has been clicked.
         *
         * @param parent parent
         * @param view view
         * @param position position
         * @param id id
         */
        void onItemClick(RecyclerView parent, View view, int position, long id);
    }

    /**
     * ItemLongClickListener.
     */
    public interface OnItemLongClickListener {

        /**
         * Callback method to be invoked when an item in this RecyclerView has been long-clicked.
         *
         * @param parent parent
         * @param view view
         * @param position position
         * @param id id
         */
        boolean onItemLongClick(RecyclerView parent, View view, int position, long id);
    }

    /**
     * Holds one row view; only a root view that is a ChatItemView gets anything bound.
     */
    class ChatListViewHolder extends RecyclerView.ViewHolder {

        ChatItemView mChatItemView;

        View mRecyclerView;

        ChatListViewHolder(View view) {
            super(view);
            if (view instanceof ChatItemView) {
                mChatItemView = (ChatItemView) view;
            }
        }

        void setRecyclerView(View recyclerView) {
            this.mRecyclerView = recyclerView;
        }

        void bind(ChatCallback callback, Conversation conversation, Conversation pre, int position) {
            if (mChatItemView != null) {
                // Forwards the callback, the current and previous conversations, the position and
                // the RecyclerView to the item view.
                mChatItemView.bind(callback, conversation, pre, position, mRecyclerView);
            }
        }
    }
}
