/*
 * Adapts a conversation cursor for a swipeable list, placing up to two special item views at the
 * top positions, then one row per cursor conversation, then one or two footer rows at the end.
 * getCount recomputes the footer count that getItemViewType, getView and getItemId rely on.
 * getPositionOffset turns a list position into a cursor position by subtracting the special views
 * placed before it. Each conversation row is a swipe layout holding a ConversationItemView, bound
 * in getView rather than in bindView. An account observer rebuilds rows when display settings
 * change, and notifyDataSetChanged holds back refreshes while the list animates or a row's options
 * are open.
 */
package com.android.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.bitmap.AltBitmapCache;
import com.android.bitmap.BitmapCache;
import com.android.mail.browse.ConversationCursor;
import com.android.mail.browse.ConversationItemView;
import com.android.mail.browse.ConversationListFooterView;
import com.android.mail.providers.Account;
import com.android.mail.providers.AccountObserver;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.android.mail.providers.Settings;
import com.android.mail.providers.UIProvider;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.work.email.EmailModule;

import huawei.android.widget.ListView;
import huawei.android.widget.SimpleCursorSwipeAdapter;
import huawei.android.widget.SwipeDismissCallback;
import huawei.android.widget.SwipeLayout;

import java.util.ArrayList;
import java.util.List;

public class AnimatedAdapter extends SimpleCursorSwipeAdapter implements SwipeDismissCallback {

    private static final String TAG = "AnimatedAdapter";

    private final Context mContext;

    private final ConversationSelectionSet mBatchConversations;

    private final EmailModule mEmailModule;

    private Folder mFolder;

    private View mFooter;

    private final SwipeableListView mListView;

    /**
     * Every candidate special view given to the constructor; each one receives the lifecycle calls
     * forwarded below, whether or not it is currently shown.
     */
    private final List<ConversationSpecialItemView> mFleetingViews;

    /**
     * The special views currently shown, keyed by list position 0, 1 and so on; rebuilt on each
     * updateSpecialViews call and limited to MAX_SPECIAL_VIEWS_TO_DISPLAY entries.
     */
    private final SparseArray<ConversationSpecialItemView> mSpecialViews;

    private final BitmapCache mBitmapCache;

    private boolean mShowFooter;

    private Account mAccount;

    /**
     * Number of trailing footer rows, set as a side effect of getCount, so the methods that read
     * it call getCount first.
     */
    private int mFooterCount;

    private LayoutInflater mLayoutInflater;

    private final AccountObserver mAccountListener = new AccountObserver() {
        @Override
        public void onChanged(Account newAccount) {
            // clearRecyclerView runs before setAccount because it compares the settings of the
            // account still held in mAccount with the new one; once setAccount stores the new
            // account, the old settings are gone. The list is notified only when setAccount
            // reports a change.
            clearRecyclerView(newAccount);
            if (setAccount(newAccount)) {
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Creates a new conversation list adapter.
     * @param context the context
     * @param c the conversation cursor
     * @param batchConversations the selected conversations
     * @param controller the email module, may be null
     * @param mListView the list view showing this adapter
     * @param specialViews the special views shown in the list
     */
    public AnimatedAdapter(
            Context context, ConversationCursor c, ConversationSelectionSet batchConversations,
            EmailModule controller, SwipeableListView mListView,
            List<ConversationSpecialItemView> specialViews) {
        // The layout id is -1 and no from-columns are mapped, because this class inflates and
        // binds rows itself in newView and createConversationItemView.
        super(context, -1, c, UIProvider.CONVERSATION_PROJECTION,
                null /* from */, 0 /* flags */);
        mContext = context;
        mBatchConversations = batchConversations;
        // Account and folder are read only when an email module is given; destroy later
        // unregisters the account observer set up here.
        if (null != controller) {
            setAccount(mAccountListener.initialize(controller.getAccountController()));
            final Folder folder = controller.getController().getFolder();
            if (folder != null) {
                setFolder(folder);
            }
        }
        mEmailModule = controller;
        mShowFooter = false;
        this.mListView = mListView;
        // onScrollStateChanged switches this cache into blocking mode while the list scrolls.
        mBitmapCache = new AltBitmapCache(0, 0.1f);

        int size = 0;
        if (specialViews != null) {
            // The given list is copied into a new ArrayList, so later changes to the caller's list
            // do not alter the candidates.
            mFleetingViews = new ArrayList<ConversationSpecialItemView>(specialViews);
        } else {
            mFleetingViews = new ArrayList<ConversationSpecialItemView>(size);
        }
        size = mFleetingViews.size();
        mSpecialViews = new SparseArray<ConversationSpecialItemView>(size);
        // Every candidate is linked to this adapter before updateSpecialViews asks it whether to
        // display.
        for (ConversationSpecialItemView view : mFleetingViews) {
            view.setAdapter(this);
        }
        updateSpecialViews();
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    /**
     * Releases the cursor and unregisters the account listener
     */
    public final void destroy() {
        // Detaching the cursor and unregistering the observer stop further account callbacks from
        // reaching this adapter.
        swapCursor(null);
        mAccountListener.unregisterAndDestroy();
    }

    public interface Listener {}

    public interface ConversationListListener {}

    @Override
    public int getCount() {
        // The row count is special views plus cursor rows plus footers: one footer when there is
        // any content, and one more while the loading footer is on. For example, 10 conversations,
        // 1 special view and the loading footer give 10 + 1 + 2 = 13, while an empty list without
        // the loading footer gives 0. A failing cursor count is logged and treated as 0.
        final int specialCount = mSpecialViews.size();
        int numw = 0;
        try {
            numw = super.getCount();
        } catch (Exception e) {
            LogUtils.warn(TAG, "getCount Unknown exception");
        }
        int counts = numw + specialCount;
        mFooterCount = 0;
        if (counts > 0) {
            // Add a footer for the list contents.
            ++mFooterCount;
        }
        if (mShowFooter) {
            // Showing the "Loading..." footer.
            ++mFooterCount;
        }
        return counts + mFooterCount;
    }

    public int getConversationCount() {
        // Unlike getCount, this returns only cursor rows, and returns 0 for a missing or closed
        // cursor instead of calling the superclass.
        int numw = 0;
        Cursor cursor = getCursor();
        if (cursor == null || cursor.isClosed()) {
            LogUtils.warn(TAG, "invalid cursor");
            return 0;
        }
        numw = super.getCount();
        return numw;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(final int position) {
        // Type -2 marks footers and 2 marks special views, so both are refused here before a
        // special view is asked itself.
        final int type = getItemViewType(position);
        // Footer views and special views do not work on tap.
        if (-2 == type || 2 == type) {
            return false;
        }
        // A special view decides itself whether it accepts user taps.
        final ConversationSpecialItemView iv = mSpecialViews.get(position);
        if (iv != null) {
            final boolean enabled = iv.acceptsUserTaps();
            LogUtils.debug(TAG, "isEnabled(%d) = %b", position, enabled);
            return enabled;
        }
        return true;
    }

    @Override
    public int getViewTypeCount() {
        // Six types are reported although getItemViewType returns only -2, 0 and 2; -2 equals
        // AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER, which keeps footer rows out of ordinary
        // type-based recycling.
        return 6;
    }

    /**
     * Left empty because conversation rows are already bound in createConversationItemView before
     * getView passes them to the superclass.
     */
    public void bindView(View view, Context context, Cursor cursor) {
        // Views are bound in getView() through createConversationItemView().
    }

    @Override
    public int getItemViewType(int position) {
        // getCount is called both for its result and to refresh mFooterCount; positions at or past
        // count minus the footer count are footers.
        final int count = getCount();
        if (position >= count - mFooterCount) {
            // If this is the last X items, they're the footer views.
            return -2;
        } else if (mSpecialViews.get(position) != null) {
            return 2;
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int count = getCount();
        // Example with count 13 and two footer rows: position 11 returns mFooter while the loading
        // footer is shown, and position 12 gets a blank footer. With only the content footer, the
        // single last row is blank.
        if (position >= count - mFooterCount && mFooterCount > 0) {
            // This is a footer view.
            if ((mShowFooter) && (position == (count - mFooterCount))) {
                // show the "loading" footer to the user
                return mFooter;
            }
            // show the blank footer
            return getBlankFooterView(convertView);
        }
        final ConversationSpecialItemView iv = mSpecialViews.get(position);
        // Special views are returned as they are, after onGetView lets them refresh, and never go
        // through the cursor.
        if (iv != null) {
            iv.onGetView();
            return (View) iv;
        }
        final View newConvertView;
        int currentPosition = position;
        // getItem moves the cursor to the row shifted past the special views and returns the
        // cursor, from which this position's conversation is read.
        final Conversation conv = ((ConversationCursor) getItem(currentPosition))
                .getConversation();
        // On phone layouts in selection mode, the selection set is updated with the freshly read
        // conversation.
        if (!Utils.useTabletUI(mContext.getResources())) {
            if (mBatchConversations != null) {
                if (isInCabMode()) {
                    mBatchConversations.update(conv);
                }
            }
        }
        // The row is built and bound here using the list position; the position is then shifted by
        // the number of special views so the superclass works with the cursor row. For example,
        // list position 4 with two special views becomes cursor row 2.
        newConvertView = createConversationItemView(mContext, conv, convertView, currentPosition);
        currentPosition -= mSpecialViews.size();
        return super.getView(currentPosition, newConvertView, parent);
    }

    public SwipeableListView getListView() {
        return mListView;
    }

    @Override
    public long getItemId(int position) {
        int count = getCount();
        // Footer ids are negative: with count 13, positions 11 and 12 give -2 and -1.
        if (position >= count - mFooterCount) {
            // If this is the last X items, they're the footer views.
            return position - count;
        }
        // Special views use their hash code as id.
        final ConversationSpecialItemView iv = mSpecialViews.get(position);
        if (iv != null) {
            return iv.hashCode();
        }
        // Conversation rows use the cached conversation id. If the cursor cannot move there or has
        // no cached object, the superclass id is used, and an IllegalStateException from it yields
        // 0.
        final int adjustedPosition = position - getPositionOffset(position);
        ConversationCursor cursor = getConversationCursor();
        if (cursor != null && cursor.moveToPosition(adjustedPosition)) {
            Conversation conversation = cursor.getCachedConversation();
            if (conversation != null) {
                return conversation.id;
            }
        }
        try {
            return super.getItemId(adjustedPosition);
        } catch (IllegalStateException e) {
            LogUtils.error(TAG, "IllegalStateException--->getItemId");
            return 0;
        }
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflates the same swipe row that createConversationItemView builds when it has no view
        // to reuse, wiring it to the module, folder, this adapter and the account address.
        EmailSwipeLayout emailSwipeLayout = (EmailSwipeLayout) mLayoutInflater.inflate(
                R.layout.swipelayout_item, null);
        emailSwipeLayout.init(mEmailModule, this);
        emailSwipeLayout.getConversationItemView().init(mEmailModule, mFolder, this,
                mAccount.getEmailAddress());
        return emailSwipeLayout;
    }

    public View createConversationItemView(Context context, Conversation conversation,
            View convertView, int position) {
        EmailSwipeLayout emailSwipeLayout = null;
        // Only a recycled EmailSwipeLayout is reused, after its swipe state is reset so an open
        // swipe from the previous row does not carry over; any other view is replaced by a new
        // inflation.
        if (convertView != null) {
            if (convertView instanceof EmailSwipeLayout) {
                emailSwipeLayout = (EmailSwipeLayout) convertView;
                emailSwipeLayout.resetSwipeStatus();
                emailSwipeLayout.addSwipeAnimation();
            }
        }
        if (emailSwipeLayout == null) {
            emailSwipeLayout = (EmailSwipeLayout) mLayoutInflater.inflate(
                    R.layout.swipelayout_item, null);
            emailSwipeLayout.init(mEmailModule, this);
            emailSwipeLayout.getConversationItemView().init(mEmailModule, mFolder, this,
                    mAccount.getEmailAddress());
        }
        // If this is a combined account, add an identifier to this view.
        if (mAccount.isCombinedAccount() && !HwUtils.isEink()) {
            View accountStripe = ((SwipeLayout) emailSwipeLayout)
                    .findViewById(R.id.account_identifier);
            accountStripe.setVisibility(View.VISIBLE);
            accountStripe.setBackgroundColor(conversation.color);
        }
        // Binding uses the account's snippet line count, and swiping is then enabled only outside
        // search and selection modes.
        ConversationItemView conversationItemView = emailSwipeLayout
                .getConversationItemView();
        if (conversationItemView != null) {
            conversationItemView.bind(conversation, mBatchConversations, getSnippetLines());
            // Set up the snippet view for the configured line count.
            emailSwipeLayout.initConversationItemSnippetView(getSnippetLines());
        }
        ((SwipeLayout) emailSwipeLayout).setSwipeEnabled(!isInSearchMode() && !isInCabMode());
        // Handle big font.
        if (Utils.isBigFontScale()) {
            // With a large font scale, the unread-count badge takes large-font width, height and
            // text size from dimension resources, and its text is centered.
            TextView textView = (TextView) ((SwipeLayout) emailSwipeLayout)
                    .findViewById(R.id.unread_count);
            textView.setWidth(mContext.getResources().getDimensionPixelSize(
                    R.dimen.unread_count_width_large_font));
            textView.setHeight(mContext.getResources().getDimensionPixelSize(
                    R.dimen.unread_count_height_large_font));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources()
                    .getDimensionPixelSize(R.dimen.unread_count_text_size_large_font));
            textView.setGravity(Gravity.CENTER);
        }
        return emailSwipeLayout;
    }

    private int getCheckboxSetting() {
        // Without an account, the setting falls back to 1.
        return mAccount != null ? mAccount.settings.convListIcon : 1;
    }

    public boolean isTimeAxisDisplay() {
        // True when the icon setting is anything other than 1, or when the photo switch does not
        // take effect for these resources.
        return (getCheckboxSetting() != 1)
                || !Utils.shouldPhotoSwitchEffective(mContext.getResources());
    }

    @Override
    public Object getItem(int position) {
        // Example: with special views at positions 0 and 1, position 5 has offset 2 and maps to
        // cursor row 3.
        final int specialViewsBeforePosition = getPositionOffset(position);
        final int cursorPos = position - specialViewsBeforePosition;
        return super.getItem(cursorPos);
    }

    /**
     * Sets if we want to show the "loading" footer. Calls
     * notifyDataSetChanged() if there is a change in state.
     * @param value the boolean value to determine if we need the footer or not
     */
    public void setFooterVisibility(boolean value) {
        // we check if the visibility changed, because if not, there is no need
        // to notify change.
        // If there is a change, we add or remove the footer.
        if (mShowFooter != value) {
            mShowFooter = value;
            notifyDataSetChanged();
        }
    }

    public boolean isListCountEqualAdaptCount() {
        boolean isEqual = true;
        if (mListView == null) {
            // With no list view, the counts match only when this adapter is empty; otherwise its
            // count is compared with the list view's count.
            isEqual = (getCount() != 0) ? false : true;
        } else {
            isEqual = (getCount() != mListView.getCount()) ? false : true;
        }
        return isEqual;
    }

    public void addFooter(View view) {
        mFooter = view;
    }

    public void triggerLoadMoreAction() {
        // Load-more is triggered only while the loading footer is shown and that footer is a
        // ConversationListFooterView.
        if (mShowFooter && null != mFooter && mFooter instanceof ConversationListFooterView) {
            ((ConversationListFooterView) mFooter).triggerLoadMoreAction();
        }
    }

    /**
     * Sets the folder shown by this adapter.
     */
    public void setFolder(Folder folder) {
        mFolder = folder;
    }

    public ConversationCursor getConversationCursor() {
        return (ConversationCursor) getCursor();
    }

    private static final int MAX_SPECIAL_VIEWS_TO_DISPLAY = 2;

    private void updateSpecialViews() {
        mSpecialViews.clear();
        // Filter the views that should not be displayed.
        int numActive = 0;
        // Candidates are scanned from last to first. Each is refreshed with onUpdate and asked
        // whether to display, given how many are already shown, and accepted ones take positions 0
        // and 1 in that order. For example, if candidates A, B and C all accept, C goes to 0 and B
        // to 1, and the loop stops before A, which gets no onUpdate call.
        for (int i = mFleetingViews.size() - 1; i >= 0; i--) {
            final ConversationSpecialItemView v = mFleetingViews.get(i);
            v.onUpdate(mFolder, getConversationCursor());
            if (v.getShouldDisplayInList(numActive)) {
                // Reset the animated height of tip views shown in the list.
                if (v instanceof ConversationSyncDisabledTipView) {
                    ((ConversationSyncDisabledTipView) v).setAnimatedHeight(-1);
                } else if (v instanceof ConversationReadUnReadSortTipView) {
                    ((ConversationReadUnReadSortTipView) v).setAnimatedHeight(-1);
                }
                mSpecialViews.put(numActive++, v);
                if (numActive >= MAX_SPECIAL_VIEWS_TO_DISPLAY) {
                    break;
                }
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Calls from other threads are only logged; the refresh still goes ahead.
        if(Looper.getMainLooper() != Looper.myLooper()){
            LogUtils.warn(TAG, "notifyDataSetChanged() called off the main thread");
        }
        // While the list animates, a refresh with an unchanged count is dropped; a changed count
        // clears the animation flag and the refresh goes ahead at once.
        if (mListView.isPlayingAnimation()) {
            if (getCount() == mListView.getCount()) {
                LogUtils.info(TAG, "ListView is playing animation, update later");
                return;
            }
            LogUtils.warn(TAG, "adapter count changed, notifyDataSetChanged");
            mListView.setPlayingAnimation(false);
        }
        // While a row's options are open, search mode or a count change closes the options and the
        // refresh continues; otherwise the refresh is skipped and the delay flag records that one
        // is pending.
        if (getOptionsViewShowingState()) {
            if (isInSearchMode() || (getCount() != mListView.getCount())) {
                resetOption();
            } else {
                LogUtils.info(TAG, "Options View is showing, delay refresh");
                setIfNeedDelayRefreshList(true);
                return;
            }
        }
        setIfNeedDelayRefreshList(false);
        // Special views are recomputed before the superclass notifies observers, so the list reads
        // positions from the new layout.
        updateSpecialViews();
        super.notifyDataSetChanged();
    }

    public void onDismiss(int position) {
    }

    public void notifyDatasetChanged() {
    };

    /**
     * Set when notifyDataSetChanged skipped a refresh because options were open, and cleared by
     * the next refresh that goes through.
     */
    private boolean mDelayRefreshList = false;

    public void setIfNeedDelayRefreshList(boolean needDelay) {
        mDelayRefreshList = needDelay;
    }

    public boolean getIfNeedDelayRefreshList() {
        return mDelayRefreshList;
    }

    /**
     * Returns the offset that should be applied to the adapter position to
     * determine the cursor position.
     * @param position the position of the item
     */
    public int getPositionOffset(int position) {
        // Counts the special views at or before the position. With specials at 0 and 1, position 0
        // gives 1, position 1 gives 2 and position 5 gives 2.
        final int numViews = mSpecialViews.size();
        int adjustment = 0;
        for (int i = 0; i < numViews; i++) {
            final int specialPos = mSpecialViews.keyAt(i);
            if (specialPos <= position) {
                adjustment++;
            }
        }
        return adjustment;
    }

    /**
     * Call this when a conversation has been selected by the user.
     */
    public void onConversationSelected() {
        // Forwarded to every candidate, including those not currently displayed.
        for (ConversationSpecialItemView v : mFleetingViews) {
            v.onConversationSelected();
        }
    }

    public void onCabModeEntered() {
        for (ConversationSpecialItemView v : mFleetingViews) {
            v.onCabModeEntered();
        }
    }

    public void onCabModeExited() {
        for (ConversationSpecialItemView v : mFleetingViews) {
            v.onCabModeExited();
        }
    }

    public void onConversationListVisibilityChanged(boolean visible) {
        for (ConversationSpecialItemView v : mFleetingViews) {
            v.onConversationListVisibilityChanged(visible);
        }
    }

    public void onScrollStateChanged(int newState) {
        // Bitmap loading blocks while the list is being scrolled and resumes once it is idle.
        mBitmapCache.setBlocking(newState != OnScrollListener.SCROLL_STATE_IDLE);
    }

    public int getViewMode() {
        return mEmailModule.getController().getViewMode().getMode();
    }

    public boolean isInCabMode() {
        return mBatchConversations.isCabMode();
    }

    public int getSpecialViewSize() {
        return mSpecialViews.size();
    }

    private int getSnippetLines() {
        // Without an account or settings, one snippet line is used.
        if(mAccount != null){
            Settings settings = mAccount.settings;
            if (settings != null) {
                return settings.mSnippetLines;
            }
        }
        return 1;
    }

    public boolean isAggregationGroupMode() {
        return ViewMode.isAggregationGroupMode(getViewMode());
    }

    public boolean isSearchResultsAggregationMode() {
        return ViewMode.isSearchResultsAggregationGroupMode(getViewMode());
    }

    /**
     * @return true if the device uses the tablet UI, is in two-pane mode, the
     *         current mode is conversation mode and the previous mode was an
     *         aggregation group mode.
     */
    public boolean isPreviousAggregationModeForPad() {
        return Utils.useTabletUI(mContext.getResources())
                && mEmailModule.isTwoPane()
                && mEmailModule.getController().getViewMode().isCurrentConversationModeAndPreviousAggregationGroupMode();
    }

    /**
     * @return true if the previous mode was an aggregation mode and the
     *         current mode is the enter search mode.
     */
    public boolean isPreviousAggregationCurrentEnterSearch() {
        return mEmailModule.getController().getViewMode().isPreviousAggregationModeCurrentEnterSearchMode();
    }

    public boolean getOptionsViewShowingState() {
        List<Integer> openItems = getOpenItems();
        LogUtils.debug(TAG, "getOptionsViewShowingState->getOpenItems:---" + openItems);
        // An open-items list whose first entry is -1 counts as no open row.
        return null != openItems && openItems.size() != 0 && openItems.get(0) != -1;
    }

    public void resetOption() {
        List<Integer> openItems = getOpenItems();
        if (null != openItems && openItems.size() != 0 && openItems.get(0) != -1) {
            // Open positions are turned into child indexes relative to the first visible row. The
            // loop stops at the first open position above the visible range, and only
            // EmailSwipeLayout children are reset.
            int firstPosition = mListView.getFirstVisiblePosition();
            for (int i = 0, size = openItems.size(); i < size
                    && openItems.get(i) - firstPosition >= 0; i++) {
                View view = mListView.getChildAt(openItems.get(i) - firstPosition);
                if (view instanceof EmailSwipeLayout) {
                    ((EmailSwipeLayout) view).resetOption();
                }
            }
        }
    }

    public void closeShownOptionsView() {
        // Every open row is closed; setAccount calls this when the account or its display settings
        // change.
        for (Integer i : getOpenItems()) {
            closeItem(i);
        }
    }

    boolean isInSearchMode() {
        boolean isSearch = false;
        // Without a module, search mode is reported as false.
        if (null != mEmailModule) {
            ViewMode viewMode = mEmailModule.getController().getViewMode();
            isSearch = viewMode.isEnterSearchMode()
                    || viewMode.isSearchResultListMode()
                    || viewMode.isSearchResultsAggregationGroupMode();
        }
        return isSearch;
    }

    /**
     * @return whether the tip should be shown in the current view mode
     */
    public boolean isCurrentModeShowTip() {
        return mEmailModule.getController().getViewMode().isCurrentModeShowTip(!mEmailModule.isTwoPane());
    }

    public void refreshTipsIfNeeded(){
        // Tips are checked from last to first, and the first change found triggers one full
        // refresh. A sync-disabled tip counts as changed when getShouldDisplayInList alters its
        // sync-off reason; any other tip counts as changed when being shown differs from wanting
        // to display.
        final int numViews = mFleetingViews.size();
        for (int i = numViews-1; i >= 0; i--) {
            ConversationSpecialItemView v = mFleetingViews.get(i);
            if (null != v) {
                if (v instanceof ConversationSyncDisabledTipView) {
                    ConversationSyncDisabledTipView view = (ConversationSyncDisabledTipView) v;
                    int currentReason = view.getReasonSyncOff();
                    v.getShouldDisplayInList(i);
                    if (currentReason != view.getReasonSyncOff()){
                        notifyDataSetChanged();
                        break;
                    }
                } else {
                    boolean shouldDisplay = v.getShouldDisplayInList(i);
                    if (((mSpecialViews.indexOfValue(v) >= 0) != shouldDisplay)) {
                        notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }

    private boolean setAccount(Account newAccount) {
        // A different uri, or no previous account, counts as a change; for the same uri, only the
        // list icon, snippet lines or aggregation setting count. Any change closes open row
        // options before the new account is stored.
        boolean accountChanged = true;
        if (mAccount != null && mAccount.uri.equals(newAccount.uri)) {
            final Settings accountSetting = mAccount.settings;
            final Settings newAccountSetting = newAccount.settings;
            accountChanged = accountSetting.convListIcon != newAccountSetting.convListIcon
                    || accountSetting.mSnippetLines != newAccountSetting.mSnippetLines
                    || accountSetting.mConversationAggregation != newAccountSetting.mConversationAggregation;

            if (accountChanged) {
                closeShownOptionsView();
            }
        } else {
            closeShownOptionsView();
        }
        LogUtils.debug(TAG, "setAccount->accountChanged:" + accountChanged);
        mAccount = newAccount;
        return accountChanged;
    }

    private View getBlankFooterView(View convertView) {
        View blankView;
        // A convertView is reused only if it is already a blank footer; otherwise a new footer is
        // inflated.
        if (convertView == null
                || (convertView != null && convertView.getId() != R.id.blank_footer_view)) {
            blankView = mLayoutInflater.inflate(R.layout.animator_footer_view, null);
        } else {
            return convertView;
        }
        return blankView;
    }

    private boolean clearRecyclerView(Account newAccount) {
        // Only a change in the list icon setting triggers this. Setting the same adapter again
        // makes ListView clear its recycled views, so every row is recreated for the new setting.
        boolean reDrawListView = mAccount.settings.convListIcon != newAccount.settings.convListIcon;
        if (reDrawListView) {
            ListAdapter adapter = mListView.getAdapter();
            if (adapter != null) {
                mListView.setAdapter(adapter);
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean hasStableIds() {
        // Ids are conversation ids for rows, hash codes for special views and negative numbers for
        // footers, as built in getItemId.
        return true;
    }

    public int getSwipeLayoutResourceId(int position) {
        // Every position uses the same swipe layout id.
        return R.id.swipe_layout;
    }
}
