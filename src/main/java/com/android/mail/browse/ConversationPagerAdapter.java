/*
 * Supplies a ViewPager with one conversation-view fragment per row of the controller's
 * conversation cursor, or with a single page for the current or initial conversation when paging
 * is disabled. List and folder observers registered on the controller send every data change
 * through postNotifyDataChangeDelayIfNeeded. Until the first page is marked finished, getCount
 * reports 1 and those changes are merged into one delayed handler message, which waits until the
 * initial fragment has loaded. notifyDataSetChanged keeps the controller's current conversation in
 * step with the cursor, and switches to detached mode when that conversation leaves the cursor.
 * Page selection updates the controller and per-page UI, and stopListening freezes the page count
 * at a snapshot.
 */
package com.android.mail.browse;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.android.baseutils.LogUtils;
import com.android.mail.providers.Account;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.android.mail.providers.FolderObserver;
import com.android.mail.ui.AbstractConversationViewFragment;
import com.android.mail.ui.ActivityController;
import com.android.mail.ui.SecureConversationViewFragment;
import com.android.mail.utils.FragmentStatePagerAdapter2;
import com.android.mail.utils.NotchAdapterUtils;
import com.android.mail.utils.Utils;
import com.huawei.work.email.EmailModuleController;

/**
 * A pager adapter for the currently viewed {@link Conversation}.
 */
public class ConversationPagerAdapter extends FragmentStatePagerAdapter2 implements ViewPager.OnPageChangeListener {
    private static final String LOG_TAG = "ConversationPagerAdapter";
    /**
     * One observer is registered for both the chat list and the conversation list; any change from
     * either takes the same refresh path.
     */
    private final DataSetObserver mListObserver = new ListObserver();
    /**
     * Folder changes take the same refresh path as list changes, so a delayed refresh is posted if
     * the first page is not finished yet.
     */
    private final FolderObserver mFolderObserver = new FolderObserver() {
        @Override
        public void onChanged(Folder newFolder) {
            postNotifyDataChangeDelayIfNeeded();
        }
    };
    /**
     * Either this flag or mDetachedMode makes isPagingDisabled true, which limits the pager to a
     * single page at position 0.
     */
    private boolean mSingletonMode = false;
    private boolean mDetachedMode = false;
    /**
     * Guards notifyDataSetChanged against re-entry while a refresh is already running, for example
     * the nested call made by setDetachedMode(true).
     */
    private boolean mInDataSetChange = false;
    /**
     * Key under which detached mode is stored in the bundle returned by saveState.
     */
    private static final String BUNDLE_DETACHED_MODE = ConversationPagerAdapter.class.getName() + "-detachedmode";
    private final Bundle mCommonFragmentArgs;
    private final Conversation mInitialConversation;
    private final Account mAccount;
    private final Folder mFolder;
    /**
     * Set once by stopListening. After that, getCount returns mLastKnownCount, and
     * setActivityController neither unregisters nor registers observers.
     */
    private boolean mStopListeningMode = false;
    private int mLastKnownCount;
    private ActivityController mController;
    private ViewPager mPager;
    /**
     * Set by onPageSelected to true when the first or last cursor row is selected, and false
     * otherwise; exposed through isNeedDestroy.
     */
    private boolean mIsNeedDestroy;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the adapter. If the
     * initial conversation's secure fragment has not finished loading, the message re-posts
     * itself. The message being handled is no longer queued, so hasMessages is false and a new one
     * is sent 500 ms later. This repeats until loading finishes. It then marks the first page
     * finished, which lets getCount report the full cursor count.
     */
    private Handler mMainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_PAGER_ONLY_CONV:
                    AbstractConversationViewFragment fragment = (AbstractConversationViewFragment) getFragmentAt(getConversationPosition(getInitialConversation()));
                    if (fragment instanceof SecureConversationViewFragment) {
                        if (!((SecureConversationViewFragment) fragment).isLoadFinished()) {
                            postNotifyDataChangeDelayIfNeeded();
                            return;
                        }
                    }
                    mIsInitialFinished = true;
                    notifyDataSetChanged();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };
    private static final int MSG_SET_PAGER_ONLY_CONV = 10501;
    /**
     * While false, getCount reports a single page and data changes are delayed through
     * mMainHandler.
     */
    private boolean mIsInitialFinished = false;
    /**
     * Page count recorded at the end of each notifyDataSetChanged; stopListening compares its
     * snapshot against it.
     */
    private int mPagerCount = 0;
    /**
     * Last state received from onPageScrollStateChanged; read by isPageIdle.
     */
    private int mScrollState = 0;

    /**
     * Refreshes unconditionally, so passing false returns the pager to a single page until the
     * flag is set again.
     */
    public void setInitialFinished(boolean isFinished) {
        mIsInitialFinished = isFinished;
        notifyDataSetChanged();
    }

    private class ListObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            postNotifyDataChangeDelayIfNeeded();
        }

        /**
         * We do nothing in here, because we're alerted to most of the things we care about in
         * onChanged.
         */
        @Override
        public void onInvalidated() {
        }
    }

    /**
     * The fragment arguments are built once from the account and shared by every fragment this
     * adapter creates.
     */
    public ConversationPagerAdapter(final Resources res,
            final FragmentManager fm, final Account account,
            final Folder folder, final Conversation initialConversation) {
        super(fm, false);
        mCommonFragmentArgs = AbstractConversationViewFragment.makeBasicArgs(account);
        mInitialConversation = initialConversation;
        mAccount = account;
        mFolder = folder;
    }

    /**
     * Matches the account and folder set for this adapter.
     */
    public boolean matches(Account account, Folder folder) {
        // False whenever the adapter's own account or folder is null. The account is compared with
        // matches and the folder with equals.
        final boolean matches = mAccount != null && mFolder != null &&
                mAccount.matches(account) && mFolder.equals(folder);

        return matches;
    }

    /**
     * If the cursor is null or effectively-null; i.e. closed.
     * Singleton conversation pagers only allow one page
     *
     * @param cursor
     * @return true if this pager does not allow the user to swipe between items, false otherwise
     */
    public boolean isPagingDisabled(final Cursor cursor) {
        // A null or closed cursor counts the same as singleton or detached mode.
        return mSingletonMode || mDetachedMode || cursor == null || cursor.isClosed();
    }

    /**
     * Sets whether this pager shows only a single conversation.
     */
    public void setSingletonMode(final boolean enabled) {
        // Notifies only when the value actually changes.
        if (mSingletonMode != enabled) {
            mSingletonMode = enabled;
            notifyDataSetChanged();
        }
    }

    /**
     * Whether this pager has detached from the cursor.
     */
    public boolean isDetached() {
        return mDetachedMode;
    }

    /**
     * Returns null in detached mode or without a controller; otherwise asks the controller for the
     * cursor that belongs to the default conversation.
     */
    ConversationCursor getCursor() {
        if (mDetachedMode) {
            return null;
        }
        if (mController != null) {
            return mController.getConversationCursor(getDefaultConversation());
        } else {
            LogUtils.debug(LOG_TAG, "Pager adapter has a null controller. If the conversation " +
                    "view is going away, this is fine.  Otherwise, the state is inconsistent");
        }
        return null;
    }

    @Override
    public Fragment getItem(final int position) {
        // With paging disabled, every position gets a fragment for the default conversation, and
        // that object's position field is overwritten with 0. Otherwise the cursor is moved to the
        // row and a null fragment is returned if the seek fails.
        final Conversation conv;
        final ConversationCursor cursor = getCursor();

        if (isPagingDisabled(cursor)) {
            if (position != 0) {
                LogUtils.error(LOG_TAG, "pager cursor is null and position is non-zero: %d", position);
            }

            conv = getDefaultConversation();
            conv.position = 0;
        } else {
            if (!cursor.moveToPosition(position)) {
                LogUtils.error(LOG_TAG, "unable to seek to ConversationCursor pos=%d (%s)", position, cursor);
                return null;
            }
            // Tells the cursor which row the UI is now on before the conversation is read from it.
            cursor.notifyUIPositionChange();
            conv = cursor.getConversation();
            conv.position = position;
        }

        return getConversationViewFragment(conv);
    }

    private AbstractConversationViewFragment getConversationViewFragment(Conversation conv) {
        LogUtils.info(LOG_TAG, "getConversationViewFragment-->newInstance");
        return SecureConversationViewFragment.newInstance(mCommonFragmentArgs, conv);
    }

    @Override
    public int getCount() {
        // The checks run in a fixed order: unfinished first page gives 1, then the stop-listening
        // snapshot, then 1 for the unread box, then 1 when paging is disabled, else the cursor
        // count. For example, after stopListening with 20 rows, 20 is returned even if the cursor
        // later changes.
        if (!mIsInitialFinished) {
            LogUtils.info(LOG_TAG, "first pager is not finished, return 1");
            return 1;
        }
        if (mStopListeningMode) {
            LogUtils.info(LOG_TAG, "cursor is stop update: %d", mLastKnownCount);
            return mLastKnownCount;
        }

        // watch pager for unread box
        if (mFolder != null && mFolder.isUnreadBox()) {
            return 1;
        }

        final Cursor cursor = getCursor();
        // If cursor is null or closed, it's effectively a singleton.
        if (isPagingDisabled(cursor)) {
            LogUtils.info(LOG_TAG, "IN CPA.getCount, returning 1 (effective singleton). cursor=%s", cursor);
            return 1;
        }
        return cursor.getCount();
    }

    // Returns the fragment's current conversation position in the data set.
    @Override
    public int getItemPosition(Object item) {
        // The value comes from getConversationPosition, so a conversation no longer in the data
        // set yields -2, which is PagerAdapter.POSITION_NONE and makes the pager remove that
        // fragment. A null fragment yields -1, POSITION_UNCHANGED.
        if (!(item instanceof AbstractConversationViewFragment)) {
            LogUtils.error(LOG_TAG, "getItemPosition received unexpected item: %s", item);
        }
        AbstractConversationViewFragment fragment = (AbstractConversationViewFragment) item;
        if (fragment == null) {
            LogUtils.warn(LOG_TAG, "getItemPosition fragment is null;");
            return -1;
        }

        final Conversation conv = fragment.getConversation();
        final int position = getConversationPosition(conv);

        return position;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public Parcelable saveState() {
        LogUtils.debug(LOG_TAG, "IN PagerAdapter.saveState. this=%s", this);
        // The superclass may return null, so a new bundle is made to make sure the detached flag
        // is always saved.
        Bundle bundle = (Bundle) super.saveState();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putBoolean(BUNDLE_DETACHED_MODE, mDetachedMode);
        return bundle;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            // Restored through setDetachedMode, so entering detached mode also informs the
            // controller and refreshes the pager.
            setDetachedMode(bundle.getBoolean(BUNDLE_DETACHED_MODE));

        }
        LogUtils.debug(LOG_TAG, "OUT PagerAdapter.restoreState. this=%s", this);
    }

    /**
     * Does nothing if the mode is unchanged. Only entering detached mode tells the controller;
     * leaving it just refreshes.
     */
    void setDetachedMode(final boolean detachMode) {
        if (mDetachedMode == detachMode) {
            return;
        }

        mDetachedMode = detachMode;
        if (mDetachedMode) {
            mController.setDetachedMode();
        }
        notifyDataSetChanged();
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder(super.toString());

        // Drops the last character of the superclass string so the extra fields sit inside its
        // closing brace, which is added back at the end.
        builder.setLength(builder.length() - 1);

        builder.append(" detachedMode=");
        builder.append(mDetachedMode);
        builder.append(" singletonMode=");
        builder.append(mSingletonMode);
        builder.append(" mController=");
        builder.append(mController);
        builder.append(" mPager=");
        builder.append(mPager);
        builder.append(" mStopListening=");
        builder.append(mStopListeningMode);
        builder.append(" mLastKnownCount=");
        builder.append(mLastKnownCount);
        builder.append(" cursor=");
        // getCursor may log when there is no controller, so printing this adapter can produce a
        // log line.
        builder.append(this.getCursor());
        builder.append("}");
        return builder.toString();
    }

    @Override
    public void notifyDataSetChanged() {
        if (mInDataSetChange) {
            LogUtils.info(LOG_TAG, "CPA ignoring dataset change generated during dataset change");
            return;
        }
        mInDataSetChange = true;
        // Reconciliation needs a controller, a pager and an attached cursor; otherwise only the
        // superclass refresh runs.
        if (mController != null && !mDetachedMode && mPager != null) {
            final Conversation oldDefault = mController.getCurrentConversation();
            final int position = getConversationPosition(oldDefault);
            final ConversationCursor cursor = getCursor();
            // A result of -2 while a cursor exists means the controller's current conversation is
            // gone from the cursor. Detached mode then makes getCursor return null, and the
            // visible fragment is told about it.
            if (position == -2 && cursor != null && oldDefault != null) {
                // We have just lost the current conversation!
                setDetachedMode(true); // DataSetChane already notifying, so ok
                LogUtils.info(LOG_TAG, "CPA: current conv is gone, reverting to detached mode. c=%s",
                        oldDefault.uri);
                final int currentItem = mPager.getCurrentItem();
                final Fragment frag =
                        (AbstractConversationViewFragment) getFragmentAt(currentItem);
                // Notify current fragment that it is detached
                if (frag != null) {
                    ((AbstractConversationViewFragment) frag).onDetachedModeEntered();
                } else {
                    LogUtils.error(LOG_TAG, "CPA: notifyDataSetChanged: fragment null, current item: %d", currentItem);
                }
            } else {
                // If the fragment at the conversation's position is user-visible, the controller
                // receives a fresh Conversation read from that cursor row, carrying current data
                // and the position.
                final AbstractConversationViewFragment frag =
                        cursor == null ? null : (AbstractConversationViewFragment) getFragmentAt(position);
                if (frag != null && cursor != null && cursor.moveToPosition(position)) {
                    if (frag.isUserVisible()) {
                        final Conversation newDefault = cursor.getConversation();
                        newDefault.position = position;
                        LogUtils.info(LOG_TAG, "notifyDataSetChanged -> setCurrentConversation");
                        mController.setCurrentConversation(newDefault);
                    }
                }
            }
        } else {
            LogUtils.debug(LOG_TAG, "in CPA.notifyDataSetChanged, doing nothing. this=%s", this);
        }
        // The superclass makes the pager call getCount and getItemPosition. The guard is cleared
        // only after that, so refreshes triggered during it are ignored.
        super.notifyDataSetChanged();
        mInDataSetChange = false;

        // Recorded for stopListening, which refreshes again only if its frozen count differs from
        // this value.
        mPagerCount = getCount();
    }

    @Override
    public void setItemVisible(Fragment fragment, boolean visible) {
        // Visibility is also passed to the fragment as its extra user-visible hint.
        super.setItemVisible(fragment, visible);
        AbstractConversationViewFragment frag = (AbstractConversationViewFragment) fragment;
        if (frag == null) {
            LogUtils.warn(LOG_TAG, "setItemVisible->fragment is null");
            return;
        }
        frag.setExtraUserVisibleHint(visible);
    }

    private Conversation getDefaultConversation() {
        // Falls back to the conversation given at construction when there is no controller or it
        // has no current conversation.
        final Conversation current = (mController != null) ? mController.getCurrentConversation() : null;
        return current == null ? mInitialConversation : current;
    }

    @Override
    public int getConversationPosition(final Conversation conv) {
        if (conv == null) {
            LogUtils.warn(LOG_TAG, "current conversation is null, return -2");
            return -2;
        }
        final ConversationCursor cursor = getCursor();
        if (isPagingDisabled(cursor)) {
            final Conversation defaultConv = getDefaultConversation();
            if (conv.equals(defaultConv)) {
                LogUtils.info(LOG_TAG, "in CPA.getConversationPosition returning 0, conv=%s this=%s",
                        conv, this);
                return 0;
            }
            LogUtils.info(LOG_TAG, "unable to find conversation in singleton mode. c=%s def=%s",
                    conv, defaultConv);
            return -2;
        }
        final int posn = cursor.getConversationPosition(conv.id);
        return (posn >= 0) ? posn : -2;
    }

    @Override
    public Conversation getInitialConversation() {
        return mInitialConversation;
    }

    /**
     * Sets the pager to listen for page change events
     */
    public void setPager(final ViewPager vp) {
        // The listener is removed from the previous pager first so that pager no longer drives
        // page selection here.
        if (mPager != null) {
            mPager.setOnPageChangeListener(null);
        }
        mPager = vp;
        if (mPager != null) {
            mPager.setOnPageChangeListener(this);
        }
    }

    public void setActivityController(final ActivityController controller) {
        // Observers are removed from the old controller only while still listening, because
        // stopListening has already removed them otherwise.
        if (mController != null && !mStopListeningMode) {
            mController.unregisterChatListObserver(mListObserver);
            mController.unregisterConversationListObserver(mListObserver);
            mController.unregisterFolderObserver(mFolderObserver);
        }

        final boolean firstController = mController == null;
        mController = controller;

        if (mController != null && !mStopListeningMode) {
            mController.registerChatListObserver(mListObserver);
            mController.registerConversationListObserver(mListObserver);
            // The folder observer is attached through initialize rather than a register call.
            mFolderObserver.initialize(mController);

            // The first controller does not trigger a refresh; replacing an existing one refreshes
            // against the new controller's data.
            if (!firstController) {
                notifyDataSetChanged();
            }
        }
    }

    public void stopListening() {
        if (mStopListeningMode) {
            return;
        }

        // The folder observer is destroyed here, not just unregistered as in
        // setActivityController.
        if (mController != null) {
            mController.unregisterChatListObserver(mListObserver);
            mController.unregisterConversationListObserver(mListObserver);
            mFolderObserver.unregisterAndDestroy();
        }

        // The snapshot is taken before the flag is set, because getCount returns mLastKnownCount
        // once the flag is true.
        mLastKnownCount = getCount();
        mStopListeningMode = true;


        LogUtils.info(LOG_TAG, "CPA.stopListening, count %d, pager %d, this=%s", mLastKnownCount, mPagerCount, this);
        // Refreshes only when the frozen count differs from what the pager last saw. For example,
        // the pager showed 5 pages and the snapshot is 4.
        if (mIsInitialFinished && mLastKnownCount != mPagerCount) {
            LogUtils.info(LOG_TAG, "refresh pager after stop listener");
            notifyDataSetChanged();
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (mController == null) {
            // We don't know anything about the existing list or conversation, so we can't do
            // anything interesting anyway.
            return;
        }

        // Nothing happens when the cursor is null or the seek fails, so detached or singleton
        // pages skip all of the updates below.
        final ConversationCursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            final Conversation conv = cursor.getConversation();
            conv.position = position;
            // The first or last cursor row sets the need-destroy flag read through isNeedDestroy.
            if (position == (cursor.getCount() - 1) || position == 0) {
                LogUtils.info(LOG_TAG, "onPageSelected is last or first postion , then setIsNeedDestory true");
                setIsNeedDestroy(true);
            } else {
                setIsNeedDestroy(false);
            }

            LogUtils.info(LOG_TAG, "onPageSelected %d, current conv: %d", position, conv.id);
            // On tablets with at least 10 rows, the controller update waits 400 ms. The controller
            // is checked again when the delay runs because it may have been cleared by then, while
            // conv is the row captured now.
            if (Utils.isTabletDevice()
                    && cursor.getCount() >= 10) {
                mMainHandler.postDelayed(() -> {
                    if (mController != null) {
                        mController.setCurrentConversation(conv);

                        mController.setCurrentConversationToLocatePosition(conv);
                    }
                }, 400);
            } else {
                mController.setCurrentConversation(conv);

                mController.setCurrentConversationToLocatePosition(conv);
            }
            mController.onToTopVisible(null, 0);
            // Any page selection ends the initial single-page phase immediately.
            cancelNotifyDelayIfNeeded();

            adaptSettings(position);
        }
    }

    private void adaptSettings(int pos) {
        // Only an EmailModuleController gets these updates. Without an activity, the method also
        // skips the toolbar update.
        if (mController instanceof EmailModuleController) {
            EmailModuleController emailController = (EmailModuleController) mController;
            emailController.resumeActionBar();
            Activity activity = emailController.getActivity();
            if (activity == null) {
                return;
            }
            Fragment fragment = getFragmentAt(pos);
            boolean isNeedAdapt = fragment instanceof SecureConversationViewFragment;
            if (isNeedAdapt) {
                //update second pager notch setting
                SecureConversationViewFragment conversationViewFragment = (SecureConversationViewFragment) fragment;
                // Padding is applied to the newly selected secure fragment's message scroll view,
                // using the controller's check for whether the screen needs that adaptation.
                NotchAdapterUtils.setNotchScreenViewPadding(conversationViewFragment.getMessageScrollView(), activity,
                        emailController::shouldAdaptNotchScreen);

            }
            updateToolBarVisibilityForPad(emailController, pos);
            if (isNeedAdapt) {
                SecureConversationViewFragment conversationViewFragment = (SecureConversationViewFragment) fragment;
                conversationViewFragment.setActionClickedListener();
                conversationViewFragment.updateExtendIcon();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        mScrollState = state;
        // Any scroll state change also ends the initial single-page phase.
        cancelNotifyDelayIfNeeded();
    }

    /**
     * Runs its body at most once per initial phase: it marks the phase finished, drops any pending
     * delayed message and refreshes immediately.
     */
    private void cancelNotifyDelayIfNeeded() {
        if (!mIsInitialFinished) {
            mIsInitialFinished = true;
            removeDataChangeMessageIfNeeded();
            notifyDataSetChanged();
        }
    }

    public void postNotifyDataChangeDelayIfNeeded() {
        // Until the first page is finished, data changes are delayed and coalesced
        if (mIsInitialFinished) {
            notifyDataSetChanged();
        } else {
            // At most one delayed message is pending at a time, so a burst of changes inside 500
            // ms leads to one refresh.
            if (!mMainHandler.hasMessages(MSG_SET_PAGER_ONLY_CONV)) {
                mMainHandler.sendEmptyMessageDelayed(MSG_SET_PAGER_ONLY_CONV, 500);
            }
        }
    }

    public void removeDataChangeMessageIfNeeded() {
        if (mMainHandler.hasMessages(MSG_SET_PAGER_ONLY_CONV)) {
            mMainHandler.removeMessages(MSG_SET_PAGER_ONLY_CONV);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public boolean isPageIdle() {
        // True only while the pager is not being dragged or settling.
        return mScrollState == ViewPager.SCROLL_STATE_IDLE;

    }

    /**
     * Update toolBar visibility in actionMode according to position
     * @param controller EmailModuleController
     * @param pos position
     */
    protected void updateToolBarVisibilityForPad(EmailModuleController controller, int pos) {
        // If no fragment is found at pos, the current primary item is used instead, but only when
        // the controller's current conversation claims that same position.
        SecureConversationViewFragment sf = (SecureConversationViewFragment) getFragmentAt(pos);
        if (sf == null) {
            if (controller != null && controller.getCurrentConversation() != null
                    && controller.getCurrentConversation().position == pos) {
                if (getCurrentPrimaryItem() != null) {
                    sf = (SecureConversationViewFragment) getCurrentPrimaryItem();
                }
            }
        }
        if (sf == null) {
            LogUtils.warn(LOG_TAG, "updateToolBarVisibilityForPad-->sf is null.");
            return;
        }
        sf.updateToolBarVisibilityForPad();
    }

    public boolean isStopListening() {
        return mStopListeningMode;
    }

    /**
     * refresh fragment of involved position
     * @param fragment current or preload fragment
     * @param position  refresh position
     */
    @Override
    public void refreshData(Fragment fragment, int position) {
        // Mirrors getItem, but rebinds an existing fragment to the conversation instead of
        // creating a new one. A failed cursor seek returns without changing the fragment.
        LogUtils.debug(LOG_TAG, "refreshData-->fragment = "+ fragment+" position = "+position);

        if (fragment == null) {
            LogUtils.warn(LOG_TAG, "refreshData-->fragment is null ");
            return;
        }
        final Conversation conv;
        final ConversationCursor cursor = getCursor();

        if (isPagingDisabled(cursor)) {
            if (position != 0) {
                LogUtils.error(LOG_TAG, "refreshData->pager cursor is null and position is non-zero: %d", position);
            }

            conv = getDefaultConversation();
            conv.position = 0;
        } else {
            if (!cursor.moveToPosition(position)) {
                LogUtils.error(LOG_TAG, "refreshData->unable to seek to ConversationCursor pos=%d (%s)", position, cursor);
                return;
            }
            cursor.notifyUIPositionChange();
            conv = cursor.getConversation();
            conv.position = position;
        }


        ((SecureConversationViewFragment)fragment).refreshData(conv);
    }

    @Override
    public boolean isNeedDestroy() {
        // Reflects the last page chosen through onPageSelected: true for the first or last cursor
        // row.
        return mIsNeedDestroy;
    }

    public void setIsNeedDestroy(boolean isNeedDestroy) {
        mIsNeedDestroy = isNeedDestroy;
    }

    /**
     * With paging disabled, only the default conversation matches, and its fragment is the one at
     * page 0. Otherwise the conversation's stored position field is used directly, without looking
     * it up in the cursor.
     */
    SecureConversationViewFragment getCurrentConversationViewFragment(Conversation current) {
        final SecureConversationViewFragment sf;
        final ConversationCursor cursor = getCursor();

        if (isPagingDisabled(cursor)) {
            final Conversation defaultConv = getDefaultConversation();
            if (current.equals(defaultConv)) {
                LogUtils.info(LOG_TAG, "in CPA.getCurrentConversationViewFragment returning fragment at 0, conv=%s this=%s",
                        current, this);
                sf = (SecureConversationViewFragment) getFragmentAt(0);
            }else{
                LogUtils.info(LOG_TAG, "getCurrentConversationViewFragment unable to find conversation in singleton mode. c=%s def=%s",
                        current, defaultConv);
                return null;
            }
        }else{
            sf = (SecureConversationViewFragment) getFragmentAt(current.position);
        }

        if (sf == null) {
            LogUtils.warn(LOG_TAG, "getCurrentConversationViewFragment-->sf is null.");
        }
        return sf;
    }
}
