/*
 * Shows and drives a "load more" row for a POP conversation whose attachment is only partly
 * loaded. After setLoaderManager and bindView, initialize creates the action handler and starts an
 * attachment loader keyed on the conversation's attachment list URI. onLoadFinished picks the
 * first attachment, from the cursor or else from the conversation's JSON, hands it to the handler
 * and passes its state to updateLoadMoreState. A tap on the bound view calls startLoadMoreAction,
 * which asks the handler to download. destroy stops the loader, detaches the view and clears the
 * references.
 */
package com.huawei.mail.ui;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.android.baseutils.LogUtils;
import com.android.mail.browse.AttachmentActionHandler;
import com.android.mail.browse.AttachmentLoader;
import com.android.mail.providers.Attachment;
import com.android.mail.providers.Conversation;

import java.util.List;

/**
 * pop conversation viewer attachment loading more if only partial loaded
 */
public class PopLoadMoreController extends AbstractLoadMoreController implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Attachment chosen by the latest onLoadFinished. It is not reset between loads, so a load
     * that yields nothing new leaves the earlier one in place.
     */
    private Attachment mAttachment;

    private Conversation mConversation;

    private Context mContext;

    /**
     * Created only in initialize, so onLoadFinished and startLoadMoreAction rely on initialize
     * having run first.
     */
    private AttachmentActionHandler mActionHandler;

    /**
     * @param context Context
     * @param conv conversation require loadmore
     */
    public PopLoadMoreController(Context context, Conversation conv) {
        mConversation = conv;
        mContext = context;
    }

    @Override
    protected void updateViewTitle(int state) {
        // A call that arrives while no view is bound is dropped, not queued, so the view shows
        // nothing for that state.
        if (mPopLoadMoreView == null) {
            LogUtils.warn("PopLoadMoreController", "updateViewTitle->mPopLoadMoreView is null, may be destroy already");
            return;
        }
        // State 0 leaves the title exactly as it was; every other state goes to setTextStyle,
        // which treats 1 as loading, 3 as failed and anything else as not loaded.
        if (state == 0) {
            LogUtils.debug("PopLoadMoreController", "updateViewTitle->message is already loaded, should do nothing");
            return;
        }
        mPopLoadMoreView.setTextStyle(state);
    }

    @Override
    protected void updateViewAction(int state) {
        if (mPopLoadMoreView == null) {
            LogUtils.warn("PopLoadMoreController", "updateViewAction->mPopLoadMoreView is null, may be destroy already");
            return;
        }
        if (state == 0) {
            LogUtils.debug("PopLoadMoreController", "updateViewAction->this branch should do nothing");
            return;
        }
        mPopLoadMoreView.setViewVisibility(state);
        LogUtils.debug("PopLoadMoreController","updateViewAction->state is = " + state);
    }

    /**
     * The loader id is the hash of the attachment list URI, so the same conversation always maps
     * to the same loader. A result of 0 means no loader is used.
     */
    private int getAttachmentLoaderId() {
        int loaderId = 0;
        if (mConversation != null && mConversation.hasAttachments && mConversation.attachmentListUri != null) {
            loaderId = mConversation.attachmentListUri.hashCode();
        }
        return loaderId;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Reached only through initLoader, which initialize calls only with a non-zero id, so
        // attachmentListUri is non-null here.
        return new AttachmentLoader(mContext, mConversation.attachmentListUri);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Any cursor of another type is handled like a missing cursor and goes down the JSON
        // fallback.
        AttachmentLoader.AttachmentCursor cursor = data instanceof AttachmentLoader.AttachmentCursor
                ? (AttachmentLoader.AttachmentCursor) data : null;
        if (cursor == null || cursor.isClosed()) {
            LogUtils.debug("PopLoadMoreController","onLoadFinished->get attachment info in the message's attachmentsJSON!");

            // do failback here, use message's attachmentsJson for attachmentList
            List<Attachment> attaList = Attachment.fromJSONArray(mConversation.attachmentsJson);
            // Only the first attachment is used. With an empty list, mAttachment keeps any value
            // from an earlier load.
            if (!attaList.isEmpty()) {
                mAttachment = attaList.get(0);
            }
        } else {
            // An open but empty cursor ends here without a state update and without touching the
            // fallback.
            if (cursor.getCount() == 0) {
                LogUtils.warn("PopLoadMoreController", "onLoadFinished-> data is empty");
                return;
            }
            if (cursor.moveToFirst()) {
                mAttachment = cursor.get();
            }
        }

        if (mAttachment == null) {
            LogUtils.error("PopLoadMoreController", "onLoadFinished->attachment is null");
            return;
        }
        // The handler must hold the attachment before a tap reaches startLoadMoreAction, which
        // downloads through it.
        mActionHandler.setAttachment(mAttachment);
        updateLoadMoreState(mAttachment.state);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private void destoryLoaderIfNeeded(int loaderId) {
        if (loaderId != 0) {
            Loader<Cursor> loader = mLoaderManager.getLoader(loaderId);
            if (loader != null) {
                mLoaderManager.destroyLoader(loaderId);
            }
        }
    }

    @Override
    public void destroy() {
        LogUtils.debug("PopLoadMoreController","destroy");
        if (mPopLoadMoreView == null) {
            LogUtils.debug("PopLoadMoreController","destroy->mPopLoadMoreView is null,return !!");
            return;
        }
        // The loader id is derived from mConversation, so the loader is destroyed before the
        // conversation and loader manager are cleared below.
        destoryLoaderIfNeeded(getAttachmentLoaderId());
        mPopLoadMoreView.unregisterLoadMoreCallback();
        mPopLoadMoreView.setVisibility(View.GONE);
        mLoaderManager = null;
        mConversation = null;
        mContext = null;
    }

    /**
     * bind view
     *
     * @param loadMoreView loadMore View
     */
    @Override
    public void bindView(PopLoadMoreView loadMoreView) {
        if (loadMoreView == null) {
            LogUtils.debug("PopLoadMoreController","bindView->mPopLoadMoreView is null,return !!");
            return;
        }
        mPopLoadMoreView = loadMoreView;
        mPopLoadMoreView.registerLoadMoreCallback(this);
    }

    @Override
    public void initialize() {
        final int attachmentLoaderId = getAttachmentLoaderId();
        // The handler is created before initLoader because a loader with this id that has already
        // finished delivers its result at once, and onLoadFinished uses mActionHandler.
        mActionHandler = new AttachmentActionHandler(mContext, null /** attachment */);

        // With id 0 no loader starts, so the view never receives a state update from this
        // controller. A loader of this id that runs already is kept: initLoader hands its results
        // to this controller from now on, and its loaded attachment at once.
        if (attachmentLoaderId != 0) {
            LogUtils.debug("PopLoadMoreController",
                    "initialize-->binding load more controller, calling initLoader for message %d", attachmentLoaderId);
            mLoaderManager.initLoader(attachmentLoaderId, Bundle.EMPTY, this);
        }
    }

    @Override
    public void startLoadMoreAction() {
        // Throws if initialize has not run, since mActionHandler is only assigned there.
        mActionHandler.downloadAttachment(0);
    }

    @Override
    public void setLoaderManager(LoaderManager loaderManager) {
        mLoaderManager = loaderManager;
    }

    @Override
    public int convertStateCode(int attachmentState) {
        int result;
        switch (attachmentState) {
            case 0:
                result = 2;
                break;

            case 1:
                result = 3;
                break;

            case 2:
            case 5:
                result = 1;
                break;

            case 3:
                result = 0;
                break;

            default:
                result = -1;
                break;
        }
        return result;
    }

}
