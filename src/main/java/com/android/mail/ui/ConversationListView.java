/*
 * Extends a pull-to-refresh layout so that pulling the conversation list requests a folder sync,
 * and the pull text shows the folder's last sync time. mIsSyncing links the two ends:
 * showSyncStatusBar sets it, and onSyncFinished or updateStatus clear it and play the finish
 * animation. updateHeader loads the sync time off the main thread through the content resolver and
 * writes the formatted time into the header texts. supportSwipeToRefresh and handleDropData use
 * mEmailModule without a null check, so setModule and setConversationContext must run before
 * setRefreshLayoutCallback and setDragListener take effect. Mostly horizontal drags are left to
 * child views, and dropped clip data opens the composer.
 */
package com.android.mail.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.android.baseutils.LogUtils;
import com.android.email.ui.HwConversationListViewEx;
import com.android.mail.ConversationListContext;
import com.android.mail.browse.ConversationCursor;
import com.android.mail.compose.ComposeActivity;
import com.android.mail.preferences.AccountPreferences;
import com.android.mail.preferences.MailPrefs;
import com.android.mail.providers.Account;
import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;
import com.android.mail.utils.SortCursorManager;
import com.android.mail.utils.Utils;
import com.huawei.cust.HwCustUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.AccessibilityUtils;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.sort.SortTypeChooseDialog;
import com.huawei.uikit.phone.hwswiperefreshlayout.widget.HwSwipeRefreshLayout;
import com.huawei.work.email.EmailModule;
import com.huawei.work.email.EmailModuleController;

import huawei.android.widget.SimpleCursorSwipeAdapter;

import java.util.Locale;

/**
 * Conversation list view with pull-to-refresh support, based on HwSwipeRefreshLayout.
 **/
public class ConversationListView extends HwSwipeRefreshLayout {

    /**
     * Global preferences that hold the dismiss counter for the auto-sync-off case in
     * showToastIfSyncIsOff.
     */
    private final MailPrefs mMailPrefs;

    /**
     * Set by showSyncStatusBar and cleared by startFinishRefreshingAnimIfNeed; while it is set,
     * new pulls are ignored, and only one finish animation plays per sync.
     */
    private boolean mIsSyncing = false;

    /**
     * Holds -1 until the first load, so updateHeader fetches it at least once; getSyncTime yields
     * 0 on failure, and getTimeStr only formats values above 0.
     */
    private long mFolderSyncTime = -1;

    /**
     * closeSwipeLayout casts this to SimpleCursorSwipeAdapter, so the adapter set here must be of
     * that type.
     */
    private AnimatedAdapter mAnimatedAdapter;

    private EmailModule mEmailModule;

    private ConversationListContext mConvListContext;

    private AccountPreferences mAccountPreferences;

    /**
     * Created through HwCustUtils; getTimeStr uses it to give the last-refresh label its final
     * date format.
     */
    private HwCustConversationListView mCustConversationListView = (HwCustConversationListView) HwCustUtils
            .createObj(HwCustConversationListView.class, new Object[]{});

    /**
     * Collects items across a run of drops whose label contains "windowscast ", and is cleared
     * once the end or cancel drop has opened the composer.
     */
    private ClipData mClipData;

    private HwConversationListViewEx mHwConversationListViewEx = HwConversationListViewEx.getInstance();

    private OnScrollUpListener mOnScrollUpListener;

    public interface OnScrollUpListener {
        public void onScrollUp();
    }

    public ConversationListView(Context context) {
        this(context, null);
    }

    public ConversationListView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * The pull texts start as the default strings and are replaced by the sync time once one is
     * known; horizontal padding is zeroed while vertical padding is kept.
     */
    public ConversationListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMailPrefs = MailPrefs.get(context);
        LogUtils.debug("ConversationListView", "ConversationListView construction set Text");
        setPullDownText(getResources().getString(R.string.pull_to_refresh));
        setCanRefreshText(getResources().getString(R.string.release_to_refresh));
        setIsShowText(true);
        setPadding(0, getPaddingTop(), 0, getPaddingBottom());
        setNestedScrollingEnabled(true);
    }

    public void setModule(EmailModule module) {
        mEmailModule = module;
    }

    public void setAnimatedAdapter(AnimatedAdapter animatedAdapter) {
        mAnimatedAdapter = animatedAdapter;
    }

    /**
     * convListContext must not be null; its account's email address selects the per-account
     * preferences used by the sync-off counter.
     */
    public void setConversationContext(final ConversationListContext convListContext) {
        mConvListContext = convListContext;
        mAccountPreferences = AccountPreferences.get(getContext(), convListContext.account.getEmailAddress());
    }

    /**
     * Trigger the sync of the current mailbox
     */
    private void triggerSync() {
        LogUtils.info("ConversationListView",
                "triggerSync->-mailboxsync-;-syncstatus- start.-spot-");
        mEmailModule.getFolderController().requestFolderRefresh(true);
    }

    public void showSyncStatusBar() {
        LogUtils.info("ConversationListView",
                "showSyncStatusBar->-syncstatus-->ConversationListView show sync status bar.");
        // The guard means repeated start notifications during one sync update the dismiss counter
        // only once.
        if (mIsSyncing == false) {
            mIsSyncing = true;
            showToastIfSyncIsOff();
        }
    }

    /**
     * Asks ConversationSyncDisabledTipView for the sync-off state and bumps the matching dismiss
     * counter: state 1 updates the global counter in MailPrefs, state 2 the per-account one. A
     * counter moves only while it is between 1 and 5, so 0 stays 0, and 5 becomes 6 and then
     * stops.
     */
    private void showToastIfSyncIsOff() {
        final int syncState = ConversationSyncDisabledTipView.calculateReasonSyncOff(getContext(),
                mMailPrefs, mConvListContext.account, mAccountPreferences);
        switch (syncState) {
            case 1:
                int dismisses0 = mMailPrefs.getNumOfDismissesForAutoSyncOff();
                if (dismisses0 > 0
                        && dismisses0 <= 5) {
                    mMailPrefs.incNumOfDismissesForAutoSyncOff();
                }
                break;
            case 2:
                int dismisses = mAccountPreferences.getNumOfDismissesForAccountSyncOff();
                if (dismisses > 0
                        && dismisses <= 5) {
                    mAccountPreferences.incNumOfDismissesForAccountSyncOff();
                }
                break;
            default:
                break;
        }
    }

    public void onSyncFinished() {
        startFinishRefreshingAnimIfNeed();
    }

    public void updateHeader(final int cursorStatus, final Folder folder) {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        String sort = "";
        if (folder != null) {
            int sortType = SortCursorManager.getSortTypeByFolderType(context, folder.type,
                    folder.folderUri.fullUri);
            sort = context.getResources().getString(SortTypeChooseDialog.getSortNameIdByType(sortType));
            sort = sort.toUpperCase(Locale.ENGLISH);
        }
        LogUtils.debug("ConversationListView", "updateHeader mFolderSyncTime =" + mFolderSyncTime);
        // Reloads when the cursor has a nonzero status that is not waiting for results, or when
        // nothing has been loaded yet; for example, status 0 with a cached time skips the reload,
        // while the first call at -1 always reloads.
        if ((cursorStatus != 0 && !UIProvider.CursorStatus.isWaitingForResults(cursorStatus))
                || mFolderSyncTime < 0) {
            new GetSyncTimeAsyncTask(sort).execute();
        }

        // The cached time is shown at once; the task sets the texts again when its fresh value
        // arrives.
        String timeStr = getTimeStr();
        // Empty means no sync time above 0, so the default pull texts stay.
        if (timeStr != null && !timeStr.isEmpty()) {
            this.setPullDownText(timeStr);
            this.setCanRefreshText(timeStr);
            this.setRefreshPushText(timeStr);
        }
    }

    /**
     * Builds the last-refresh label from mFolderSyncTime, or returns an empty string when that
     * time is 0 or less.
     */
    private String getTimeStr() {
        final Context context = getContext();
        String timeStr = "";
        if (this.mFolderSyncTime > 0) {
            String timeString = Utils.convertTimeToBeDetailer(context, mFolderSyncTime,
                    R.string.time_drawn, R.string.time_night);
            if (HwUtils.isSysLanguageURIN()) {
                // A left-to-right mark (U+200E) is put before the time so it keeps its direction
                // inside the localized sentence.
                timeString = "\u200E" + timeString;
            }
            timeString = context.getResources().getString(R.string.last_refresh_time, timeString);
            timeStr = mCustConversationListView.getCustDateFormat(this.mFolderSyncTime, context, timeString);
        }

        return timeStr;
    }

    /**
     * Reads the sync time in doInBackground on a worker thread and updates the header texts in
     * onPostExecute on the main thread.
     */
    private class GetSyncTimeAsyncTask extends AsyncTask<Void, Void, Void> {
        GetSyncTimeAsyncTask(String sort) {
        }

        @Override
        protected Void doInBackground(Void... params) {
            mFolderSyncTime = getSyncTime();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            String timeStr = getTimeStr();
            if (timeStr != null && !timeStr.isEmpty()) {
                ConversationListView.this.setPullDownText(timeStr);
                ConversationListView.this.setCanRefreshText(timeStr);
                ConversationListView.this.setRefreshPushText(timeStr);
            }
        }
    }

    public void updateStatus(final ConversationCursor cursor) {
        if (cursor == null) {
            LogUtils.warn("ConversationListView", "updateStatus->cursor == null");
            return;
        }
        // The cursor's extras must carry "cursor_status"; the refresh animation ends only once
        // that status is no longer waiting for results.
        final int status = cursor.getExtras().getInt("cursor_status");
        boolean isRefreshedToLocal = UIProvider.CursorStatus.isWaitingForResults(status);
        LogUtils.debug("ConversationListView", "updateStatus->isRefreshing:" + isRefreshedToLocal + ";-syncstatus-");
        if (!isRefreshedToLocal) {
            startFinishRefreshingAnimIfNeed();
        }
    }

    /**
     * Get current folder the last sync time.
     *
     * @return the last sync time, or 0 if it is unavailable
     */
    private long getSyncTime() {
        // The folder URI's last path segment is parsed as the mailbox id and passed to the
        // provider's get_sync_time call, so a URI ending in 12 sends mailbox_id 12. A non-numeric
        // segment, a null result bundle or any other exception is logged and gives 0.
        long syncTime = 0l;
        try {
            if (mConvListContext != null) {
                Uri convUri = mConvListContext.folder.folderUri.fullUri;
                String uriLastPartStr = convUri.getLastPathSegment();
                Bundle b = new Bundle();
                long mailboxId = Long.parseLong(uriLastPartStr);
                b.putLong("mailbox_id", mailboxId);
                Bundle syncTimeBundel = getContext().getContentResolver().call(convUri,
                        "get_sync_time", convUri.toString(), b);
                syncTime = syncTimeBundel.getLong("sync_time", 0);
            }
        } catch (Exception e) {
            LogUtils.warn("ConversationListView", "getSyncTime->" , e);
        }
        return syncTime;
    }

    /**
     * Judging whether the folder need to sync.
     *
     * @return true if a folder refresh should be requested
     */
    private boolean canSwipeToRefresh() {
        // Without an EmailModuleController, no refresh can be requested, so the pull is refused.
        if (mEmailModule == null || !(mEmailModule.getFolderController() instanceof EmailModuleController)) {
            return false;
        }

        // need do sync
        if (HwUtility.isEnableSyncDraft()) {
            // With draft sync enabled, the pull is refused with a toast when no account needs a
            // sync for the current folder type.
            if (mConvListContext != null && !isNeedDoSyncForDraft(mConvListContext.account)) {
                Toast.makeText(getContext(), R.string.sync_draft_not_support, Toast.LENGTH_LONG).show();
                return false;
            }
        }

        if (mEmailModule.getFolderController() instanceof EmailModuleController) {
            return ((EmailModuleController) mEmailModule.getFolderController()).shouldRequestFolderRefresh();
        }

        return false;
    }

    /**
     * For a combined account, the result is true if any real account needs a sync for the current
     * folder type; otherwise only the given account is checked. mConvListContext must be set.
     */
    private boolean isNeedDoSyncForDraft(Account account) {
        boolean isNeed = false;
        if (account.isCombinedAccount()) {
            Account[] entityAccounts = mEmailModule.getAccountController().getAllAccounts();
            for (Account entityAccount : entityAccounts) {
                if (mHwConversationListViewEx.needDoSync(getContext(), entityAccount.getEmailAddress(),
                        mConvListContext.folder.type)) {
                    isNeed = true;
                }
            }
        } else {
            isNeed = mHwConversationListViewEx.needDoSync(getContext(), account.getEmailAddress(),
                    mConvListContext.folder.type);
        }
        return isNeed;
    }

    /**
     * check view mode and folder (support refresh)
     *
     * @return true, support swipe to refresh
     */
    private boolean supportSwipeToRefresh() {
        // Gates the pull gesture itself. It is off in search, while entering search, in
        // multi-select mode, with no folder, on drafts when draft sync is off, and while a row is
        // being swiped.
        EmailModuleController controller = mEmailModule.getController();
        if (controller == null) {
            return false;
        }
        final ViewMode viewMode = controller.getViewMode();
        if (viewMode.isSearchMode() || viewMode.isEnterSearchMode()) {
            return false;
        } else if (controller.getSelectedSet().isCabMode()) {
            return false;
        }

        Folder folder = controller.getFolder();
        if (folder == null) {
            LogUtils.warn("ConversationListView", "ignoring swipe to refresh on null folder");
            return false;
        }

        if (folder.isDraft() && !HwUtility.isEnableSyncDraft()) {
            LogUtils.debug("ConversationListView", "ignoring swipe to refresh on DRAFT folder");
            return false;
        }

        // virtual folder capability
        if (folder.supportsCapability(4096)) {
            LogUtils.debug("ConversationListView", "ignoring swipe to refresh on virtual folder");
            // A folder with this capability can be pulled only under a combined account, and only
            // if the folder is syncable.
            return mEmailModule.getAccountController().getAccount().isCombinedAccount()
                    && Utils.isFolderSyncable(folder);
        }

        return !mIsSwipe;
    }

    public void setRefreshLayoutCallback() {
        LogUtils.debug("ConversationListView", "setRefreshLayoutCallback");
        com.huawei.uikit.hwswiperefreshlayout.widget.HwSwipeRefreshLayout.Callback callback = new RefreshCallback();
        this.setCallback(callback);
    }

    /**
     * Closes any rows left open by a swipe.
     */
    private void closeSwipeLayout() {
        SimpleCursorSwipeAdapter swipeAdapter = (SimpleCursorSwipeAdapter) mAnimatedAdapter;
        swipeAdapter.closeAllItems();
    }

    /**
     * Connects the layout's gesture to this view: isEnabled decides whether a pull may start, and
     * onRefreshStart either starts a sync or ends the animation at once.
     */
    private class RefreshCallback implements com.huawei.uikit.hwswiperefreshlayout.widget.HwSwipeRefreshLayout.Callback {

        @Override
        public boolean isEnabled() {
            return supportSwipeToRefresh();
        }

        @Override
        public boolean needToWait() {
            return true;
        }

        @Override
        public void onRefreshStart() {
            // A pull during a running sync is ignored, so the folder refresh is not requested
            // twice; the running sync's finish ends the animation.
            if (mIsSyncing) {
                LogUtils.info("ConversationListView", "onRefreshStart-> refresh is started, return");
                return;
            }
            LogUtils.info("ConversationListView", "onRefreshStart");

            // mIsSyncing is not set here; showSyncStatusBar sets it when the sync starts.
            // Search-type editing stays off until startFinishRefreshingAnimIfNeed turns it back
            // on.
            if (canSwipeToRefresh()) {
                mEmailModule.getController().setSearchTypeEditEnable(false);
                triggerSync();
                if (getContext() != null) {
                    AccessibilityUtils.sendTalkBackEvent(getContext(), getContext().getResources()
                            .getString(R.string.refreshing_tip));
                }
            } else {
                // When no refresh may be requested, the finish animation runs at once.
                startFinishRefreshingAnim();
            }
        }

        @Override
        public void onScrollUp() {
            // Open rows are closed when the list scrolls up, except while a row swipe is in
            // progress.
            if (!mIsSwipe) {
                closeSwipeLayout();
            }
            if (mOnScrollUpListener != null) {
                mOnScrollUpListener.onScrollUp();
            }
        }
    }

    public void setDragListener() {
        OnDragListener onDragListener = new OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent event) {
                // True is returned for every drag event so the view keeps receiving the drag up to
                // the drop; only ACTION_DROP is acted on.
                if (event.getAction() == DragEvent.ACTION_DROP) {
                    handleDropData(event);
                }
                return true;
            }
        };
        setOnDragListener(onDragListener);
    }

    /**
     * A combined account passes null instead of an account to the composer.
     */
    private void handleDropData(DragEvent event) {
        ClipData clipdata = event.getClipData();
        if (clipdata == null || mConvListContext == null) {
            return;
        }
        Activity activity = mEmailModule.getActivity();
        Account mAccount = mConvListContext.account;
        ClipDescription cDescription = clipdata.getDescription();
        // Drops with this label are batched: the first clip is kept and later drops add their
        // items to it. A drop labelled end or cancel adds its own items, then composes with all of
        // them; for example, drops of 2, 1 and then an end drop of 1 compose with 4 items.
        if (cDescription != null && cDescription.getLabel() != null
                && cDescription.getLabel().toString().contains("windowscast ")) {
            String label = cDescription.getLabel().toString();
            if (mClipData == null) {
                mClipData = clipdata;
            } else {
                int itemCount = clipdata.getItemCount();
                // Collect the items of further drops into mClipData
                for (int i = 0; i < itemCount; i++) {
                    ClipData.Item mItem = clipdata.getItemAt(i);
                    mClipData.addItem(mItem);
                }
            }
            if (label.contains("windowscast end ") || label.contains("windowscast cancel ")) {
                ComposeActivity.composeWithClipData(activity,
                        mAccount.isCombinedAccount() ? null : mAccount, mClipData);
                mClipData = null;
            }
        } else {
            // Any other drop opens the composer at once with its own clip data.
            ComposeActivity.composeWithClipData(activity,
                    mAccount.isCombinedAccount() ? null : mAccount, clipdata);
        }

    }

    public void setSwipe(boolean mIsSwipe) {
        this.mIsSwipe = mIsSwipe;
    }

    private boolean mIsSwipe = false;

    /**
     * Clears mIsSyncing before animating, so later updateStatus or onSyncFinished calls do nothing
     * until showSyncStatusBar sets it again.
     */
    private void startFinishRefreshingAnimIfNeed() {
        if (mIsSyncing) {
            LogUtils.info("ConversationListView", "startFinishRefreshingAnim");
            mIsSyncing = false;
            startFinishRefreshingAnim();
            mEmailModule.getController().setSearchTypeEditEnable(true);
        }
    }

    /**
     * True only while super.onInterceptTouchEvent handles an ACTION_DOWN, so startNestedScroll can
     * refuse a nested scroll started during that call.
     */
    private boolean mIsInterceptNestedScroll = false;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        mIsInterceptNestedScroll = ev.getAction() == MotionEvent.ACTION_DOWN;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float endX = ev.getX();
                float endY = ev.getY();
                // A move that is more horizontal than vertical from the down point is not
                // intercepted and goes to the child; for example, dx 40 with dy 10 returns false.
                if (Math.abs(endX - mStartX) > Math.abs(endY - mStartY)) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                mStartX = ev.getX();
                mStartY = ev.getY();
                break;
        }
        boolean result = super.onInterceptTouchEvent(ev);
        // Cleared after the superclass call so that later nested scrolls are not refused.
        mIsInterceptNestedScroll = false;
        return result;
    }

    private float mStartX;

    private float mStartY;

    @Override
    public boolean startNestedScroll(int axes, int type) {
        // A nested scroll started during an intercepted ACTION_DOWN is refused once and the flag
        // is cleared; every other call goes to the superclass.
        if (mIsInterceptNestedScroll) {
            mIsInterceptNestedScroll = false;
        } else {
            return super.startNestedScroll(axes, type);
        }
        return false;
    }

    public void setOnScrollUpListener(OnScrollUpListener listener) {
        this.mOnScrollUpListener = listener;
    }
}
