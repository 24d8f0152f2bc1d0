/*
 * Holds the state shared by the fragments that show one conversation; subclasses supply the view
 * through the abstract hooks. onCreate takes the account and conversation from the fragment
 * arguments, keeps the activity, and builds a base URI from both. The callbacks that
 * getMessageLoaderCallbacks returns wrap each loaded cursor in a MessageCursor for the captured
 * conversation, keep it in mCursor, and pass the new and previous cursors to
 * onMessageCursorLoadFinished. Pager visibility changes reach onUserVisibleHintChanged only when
 * the flag flips while an activity is known. The read flag is written to the content resolver on a
 * background pool.
 */
package com.android.mail.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.android.mail.browse.ConversationAccountController;
import com.android.mail.browse.ConversationMessage;
import com.android.mail.browse.MessageCursor;
import com.android.mail.content.ObjectCursor;
import com.android.mail.content.ObjectCursorLoader;
import com.android.mail.providers.Account;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.ConversationInfo;
import com.android.mail.providers.UIProvider;
import com.android.mail.utils.NotificationUtils;
import com.huawei.work.activity.AllInOneActivity;

/**
 * Base of the fragments that show one conversation: reads the account and conversation from its
 * arguments, loads the conversation's messages (loader 0) and its senders' contacts, and tracks
 * whether its page is the one the user sees.
 */
public abstract class AbstractConversationViewFragment extends Fragment implements ConversationAccountController {
    /**
     * onCreate reads the account and conversation under these keys. makeBasicArgs writes only the
     * account, so arguments without a conversation leave mConversation null, and the methods below
     * check for that.
     */
    private static final String ARG_ACCOUNT = "account";
    private static final String ARG_CONVERSATION = "conversation";

    protected Account mAccount;
    protected Conversation mConversation;
    protected Activity mActivity;
    protected String mBaseUri;
    protected ViewState mViewState;
    protected AbstractConversationWebViewClient mWebViewClient;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * work posted through getHandler runs on that thread.
     */
    private final Handler mBaseHandler = new Handler();
    private ContactLoaderCallbacks mContactLoaderCallbacks;
    private MessageCursor mCursor;
    /**
     * Starts false and changes only in setExtraUserVisibleHint.
     */
    private boolean mUserVisible;

    /** Arguments shared by the pages of one account. */
    public static Bundle makeBasicArgs(Account account) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_ACCOUNT, account);
        return args;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Arguments must have been set before onCreate; with none, args is null and the next line
        // throws.
        Bundle args = getArguments();
        mAccount = args.getParcelable(ARG_ACCOUNT);
        mConversation = args.getParcelable(ARG_CONVERSATION);
        // ViewState gets null conversation info when there is no conversation.
        mViewState = new ViewState(mConversation == null ? null : mConversation.conversationInfo);
        mActivity = getActivity();
        // This must run after mAccount and mConversation are read, because the base URI is built
        // from both.
        setBaseUri();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    /** The base URI of the conversation's HTML, distinct per account and conversation. */
    protected void setBaseUri() {
        mBaseUri = "x-thread://" + (mAccount == null ? 0 : mAccount.getEmailAddress().hashCode()) + "/"
                + (mConversation == null ? 0 : mConversation.id);
    }

    public Conversation getConversation() {
        return mConversation;
    }

    @Override
    public Account getAccount() {
        return mAccount;
    }

    /** Whether the message HTML gets the dark theme: while the UI is in night mode. */
    public boolean shouldApplyTransforms() {
        // Masks uiMode to its night bits and compares them with UI_MODE_NIGHT_YES, so an unset or
        // "no" night mode gives false. It also gives false before an activity is known.
        return mActivity != null && (mActivity.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    public Handler getHandler() {
        return mBaseHandler;
    }

    public boolean isUserVisible() {
        return mUserVisible;
    }

    /** Called by the pager when this page becomes the shown one, or stops being it. */
    public void setExtraUserVisibleHint(boolean isVisibleToUser) {
        // Setting the same value again does nothing. If no activity is known yet, the flag changes
        // but the callback is skipped and is not replayed later.
        if (mUserVisible != isVisibleToUser) {
            mUserVisible = isVisibleToUser;
            if (mActivity != null) {
                onUserVisibleHintChanged();
            }
        }
    }

    /** The pager stopped following the list: this conversation left it. */
    public void onDetachedModeEntered() {
    }

    protected abstract void onUserVisibleHintChanged();

    public abstract void onAccountChanged(Account oldAccount, Account newAccount);

    protected abstract void onMessageCursorLoadFinished(Loader<ObjectCursor<ConversationMessage>> loader,
            MessageCursor newCursor, MessageCursor oldCursor);

    /** Told when the senders' contacts are loaded. */
    protected abstract DataSetObserver getContactInfoDatasetObserver();

    public ContactLoaderCallbacks getContactInfoSource() {
        // Created lazily, once an activity exists, and kept afterwards, so the subclass observer
        // is registered only once. Before attachment this returns null.
        if (mContactLoaderCallbacks == null && mActivity != null) {
            mContactLoaderCallbacks = new ContactLoaderCallbacks(mActivity);
            mContactLoaderCallbacks.registerObserver(getContactInfoDatasetObserver());
        }
        return mContactLoaderCallbacks;
    }

    public ConversationUpdater getListController() {
        // Returns null when the fragment is hosted by any activity other than AllInOneActivity, or
        // when it has none.
        Activity activity = getActivity();
        return activity instanceof AllInOneActivity
                ? ((AllInOneActivity) activity).getEmailModule().getConversationUpdater() : null;
    }

    public MessageCursor getMessageCursor() {
        return mCursor;
    }

    public LoaderManager.LoaderCallbacks<ObjectCursor<ConversationMessage>> getMessageLoaderCallbacks() {
        return new LoaderManager.LoaderCallbacks<ObjectCursor<ConversationMessage>>() {
            @Override
            public Loader<ObjectCursor<ConversationMessage>> onCreateLoader(int id, Bundle args) {
                // Captures the conversation when the loader is created, so a later change to
                // mConversation does not reach this loader. The conversation must be non-null
                // here.
                final Conversation conversation = mConversation;
                return new ObjectCursorLoader<ConversationMessage>(mActivity, conversation.messageListUri,
                        UIProvider.MESSAGE_PROJECTION, ConversationMessage.FACTORY) {
                    @Override
                    protected ObjectCursor<ConversationMessage> getObjectCursor(Cursor c) {
                        // Wraps each raw cursor the loader produces in a MessageCursor tied to the
                        // captured conversation.
                        return new MessageCursor(c, conversation);
                    }
                };
            }

            @Override
            public void onLoadFinished(Loader<ObjectCursor<ConversationMessage>> loader,
                    ObjectCursor<ConversationMessage> data) {
                // The previous cursor is kept so the subclass receives both and can compare them.
                // Data that is not a MessageCursor is stored as null.
                MessageCursor old = mCursor;
                mCursor = data instanceof MessageCursor ? (MessageCursor) data : null;
                onMessageCursorLoadFinished(loader, mCursor, old);
            }

            @Override
            public void onLoaderReset(Loader<ObjectCursor<ConversationMessage>> loader) {
                // Clears the reference when the loader resets its data, so getMessageCursor
                // returns null until the next load finishes.
                mCursor = null;
            }
        };
    }

    /** Marks the conversation read, in the provider too. */
    protected void markConversationRead() {
        Conversation conversation = mConversation;
        // Returns early when the conversation is already read, has no URI, or there is no
        // activity, so repeated calls write nothing.
        if (conversation == null || conversation.read || conversation.uri == null || mActivity == null) {
            return;
        }
        // The local flag is set before the background write, so a second call returns early even
        // if the update has not run yet. If the update fails, the flag stays true.
        conversation.read = true;
        ContentValues values = new ContentValues();
        values.put(UIProvider.ConversationColumns.READ, 1);
        // The task captures the application context rather than the activity.
        Context context = mActivity.getApplicationContext();
        // Runs the update on AsyncTask's shared thread pool, off the calling thread, and nothing
        // waits for its result.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(
                () -> context.getContentResolver().update(conversation.uri, values, null, null));
    }

    /** The user has seen the conversation: its notification can go. */
    protected void onConversationSeen() {
        if (mConversation != null && mActivity != null) {
            NotificationUtils.markSeen(mActivity, mConversation.uri);
        }
    }

    /** What the view knows of the conversation's state. */
    public static class ViewState {
        /**
         * Fixed at construction, and null when the fragment had no conversation.
         */
        private final ConversationInfo mConversationInfo;

        ViewState(ConversationInfo conversationInfo) {
            mConversationInfo = conversationInfo;
        }

        public ConversationInfo getConversationInfo() {
            return mConversationInfo;
        }
    }
}
