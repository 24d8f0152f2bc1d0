package com.huawei.work.email;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.android.baseutils.LogUtils;
import com.android.email.Preferences;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.ConversationListContext;
import com.android.mail.browse.ConversationCursor;
import com.android.mail.browse.ConversationItemView;
import com.android.mail.browse.ConversationItemViewModel;
import com.android.mail.browse.ConversationListFooterView;
import com.android.mail.browse.SelectedConversationsActionMenu;
import com.android.mail.browse.ToggleableItem;
import com.android.mail.compose.ComposeActivity;
import com.android.mail.preferences.MailPrefs;
import com.android.mail.providers.Account;
import com.android.mail.providers.AccountObserver;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.android.mail.providers.FolderObserver;
import com.android.mail.ui.AnimatedAdapter;
import com.android.mail.ui.ConversationListCallbacks;
import com.android.mail.ui.ConversationListHelper;
import com.android.mail.ui.ConversationListView;
import com.android.mail.ui.ConversationSelectionSet;
import com.android.mail.ui.ConversationSetObserver;
import com.android.mail.ui.ConversationSpecialItemView;
import com.android.mail.ui.DestructiveAction;
import com.android.mail.ui.EmailSwipeLayout;
import com.android.mail.ui.ErrorListener;
import com.android.mail.ui.HwCustConversationListFragment;
import com.android.mail.ui.MailActionBarView;
import com.android.mail.ui.SwipeableListView;
import com.android.mail.ui.ViewMode;
import com.android.mail.utils.NotchAdapterUtils;
import com.android.mail.utils.NotificationUtils;
import com.android.mail.utils.Utils;
import com.google.common.collect.ImmutableList;
import com.huawei.android.util.HwPCUtilsEx;
import com.huawei.cust.HwCustUtils;
import com.huawei.email.R;
import com.huawei.email.utils.AnimationUtil;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.AccessibilityUtils;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.conversation.ChatGuideDialog;
import com.huawei.mail.ui.EmptyView;
import com.huawei.mail.ui.HwFloatingComposeButton;
import com.huawei.mail.ui.HwOverScrollLayoutEx;
import com.huawei.mail.ui.HwSearchSubTabWidget;
import com.huawei.mail.ui.SearchTypeView;
import com.huawei.mail.ui.vip.AddVipFragment;
import com.huawei.mail.utils.AttrUtils;
import com.huawei.mail.utils.CommonHelper;
import com.huawei.mail.utils.DoubleClickUtil;
import com.huawei.mail.utils.OptionsMenuHelper;
import com.huawei.mail.utils.SearchHelper;
import com.huawei.uikit.hwoverscrolllayout.widget.HwLinkageViewInfoCallBack;
import com.huawei.uikit.hwscrollbarview.widget.HwOverScrollProxy;
import com.huawei.uikit.hwscrollbarview.widget.HwScrollbarHelper;
import com.huawei.uikit.hwsearchanimation.anim.HwSearchAnimation;
import com.huawei.uikit.hwsubtab.widget.HwSubTab;
import com.huawei.uikit.hwsubtab.widget.HwSubTabListener;
import com.huawei.uikit.hwswiperefreshlayout.widget.HwOverSwipeRefreshListener;
import com.huawei.uikit.phone.hwscrollbarview.widget.HwScrollbarView;
import com.huawei.work.activity.AllInOneActivity;

import huawei.android.widget.HwToolbar;
import huawei.android.widget.ListView;
import huawei.android.widget.SimpleCursorSwipeAdapter;
import huawei.android.widget.appbar.HwExpandedAppbarController;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Besides the list callbacks, it implements both appbar-linkage callback interfaces and the
 * over-swipe refresh listener, so the list container and overscroll layout can query the appbar
 * through this fragment, and it implements the sub-tab listener for the four search-type tabs.
 */
public final class EmailConversationListFragment extends AddVipFragment implements
        AdapterView.OnItemLongClickListener, ViewMode.ModeChangeListener,
        SwipeableListView.OnScrollStateChangedListener,
        HwSubTabListener, HwLinkageViewInfoCallBack,
        com.huawei.uikit.hwswiperefreshlayout.widget.HwLinkageViewInfoCallBack,
        HwOverSwipeRefreshListener {

    private static final String TAG = "EmailConversationListFragment";

    /**
     * What code of the delayed header refresh message. onFolderStatusUpdated sends it during
     * start-up only when none is pending, so at most one is queued at a time.
     */
    private static final int MSG_CONVERSATION_LIST_FRAGMENT_UPDATE_HEADER = 10901;

    /**
     * Delay in milliseconds before the start-up header refresh runs.
     */
    private static final long MSG_CONVERSATION_LIST_FRAGMENT_UPDATE_HEADER_DELAY = 1000L;

    /**
     * Bundle key under which onSaveInstanceState stores mIsAggregationRelatedMode;
     * initSaveInstaince reads it back in onCreate.
     */
    private static final String IS_AGGREGATION_RELATED_MODE = "IS_AGGREGATION_RELATED_MODE";

    /**
     * Timestamp redraw period in milliseconds, shared by every instance because it is static; it
     * stays 0 until onCreate loads it from resources.
     */
    private static int sTimestampUpdateInterval = 0;

    /**
     * Handles the delayed header refresh. The same handler also runs the self-reposting timestamp
     * runnable and the post-CAB reselection task in onCabModeChanged.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_CONVERSATION_LIST_FRAGMENT_UPDATE_HEADER:
                try {
                    ConversationCursor conversationListCursor = getConversationListCursor();
                    // With no cursor the empty bundle yields status 0, the same default used when
                    // the extras are null, so the header is still refreshed with a neutral status.
                    Bundle extras = conversationListCursor != null ? conversationListCursor.getExtras() :
                            Bundle.EMPTY;
                    int cursorStatus = 0;
                    if (extras != null) {
                        cursorStatus = extras.getInt("cursor_status");
                    }
                    mConversationListView.updateHeader(cursorStatus, mFolder);
                } catch (RuntimeException e) {
                    // Any runtime failure during the refresh is logged here instead of escaping
                    // from the message dispatch.
                    LogUtils.warn(TAG, "handleMessage MSG_CONVERSATION_LIST_FRAGMENT_UPDATE_HEADER", e);
                }
            }
        }
    };

    /**
     * Built in onCreate: it invalidates the visible rows so relative timestamps redraw, then posts
     * itself again after sTimestampUpdateInterval. onStart starts the loop and onStop removes it.
     */
    private Runnable mUpdateTimestampsRunnable = null;

    /**
     * Selection observer added to mSelectedSet in onResume and removed in onPause, so selection
     * callbacks only arrive while the fragment is resumed.
     */
    private final ConversationSetObserver mConversationSetObserver = new ListConversationSetObserver();

    /**
     * Module of the hosting activity, assigned in onActivityCreated; almost every method reaches
     * the controller through it and relies on it being set.
     */
    private EmailModule mEmailModule;
    /**
     * Current folder, first read in initFolder and then replaced by each onFolderUpdated call;
     * null until the folder controller reports one.
     */
    private Folder mFolder;
    private FolderObserver mFolderObserver;
    private Account mAccount;
    /**
     * Keeps mAccount and the footer's account in step with the account controller. It is
     * initialized in onActivityCreated, whose return value seeds mAccount, and unregistered in
     * onDestroyView.
     */
    private final AccountObserver mAccountObserver = new AccountObserver() {
        @Override
        public void onChanged(Account newAccount) {
            mAccount = newAccount;
            if (mFooterView != null) {
                mFooterView.setAccount(newAccount);
            }
        }
    };
    /**
     * Registered on the application context in onCreateView and unregistered in onDestroyView. On
     * a connectivity change it updates whichever is on screen: the empty view when it is visible,
     * otherwise the adapter's tip rows.
     */
    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null) {
                LogUtils.warn(TAG, "NetworkReceiver onReceive intent == null direct return ");
                return;
            }
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // distinguished with and without network connection.
                // 1.hand off network change when search idle tip is showing.
                // 2.update search idle tip when search in offline mode, when network reconnected.
                if (mEmptyView.getVisibility() == View.VISIBLE) {
                    mEmptyView.handleNetworkChange();
                } else {
                    mListAdapter.refreshTipsIfNeeded();
                }
            }
        }
    };

    /**
     * Compose button handler. A second tap on the same view id within the double-click window is
     * dropped, so one gesture opens one compose screen; nothing happens before an activity and
     * account exist.
     */
    private View.OnClickListener mFloatingActionButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (DoubleClickUtil.isDoubleClick(view.getId())) {
                return;
            }
            if (getActivity() != null && mAccount != null) {
                // a combined account composes without a preset sender account
                ComposeActivity.compose(getActivity(), mAccount.isCombinedAccount() ? null : mAccount);
                // Records a usage statistic for the compose button.
                EmailBigDataReport.reportData(1013, "{MENU_TITLE:%d}", 2);
            }
        }
    };

    /**
     * Shared by the six buttons of the bottom multi-select toolbar, which initListToolBarForPad
     * wires up. Each click is turned into performIdentifierAction on the selection menu, so the
     * toolbar and the menu run the same action code.
     */
    private View.OnClickListener mListSelectToolbarOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final EmailModuleController controller = mEmailModule.getController();
            // The selection menu exists only after the controller has entered CAB mode and built
            // it; before that every toolbar click is ignored.
            if (controller == null || controller.getCabActionMenuForPad() == null
                    || controller.getCabActionMenuForPad().getOptionMenuForPad() == null) {
                LogUtils.debug(TAG, "Controller or getCabActionMenuForPad or getOptionMenuForPad is null");
                return;
            }
            // forward the toolbar click to the matching item of the selection menu
            final Menu optionMenu = controller.getCabActionMenuForPad().getOptionMenuForPad();
            switch (view.getId()) {
                case R.id.toolbar_delete_menu:
                    optionMenu.performIdentifierAction(R.id.delete, 0);
                    break;
                case R.id.toolbar_discard_drafts_menu:
                    optionMenu.performIdentifierAction(R.id.discard_drafts, 0);
                    break;
                case R.id.toolbar_mark_read_menu:
                    optionMenu.performIdentifierAction(R.id.read, 0);
                    // Read and unread also send an accessibility announcement, because the button
                    // swaps to its opposite and the result would otherwise go unspoken.
                    AccessibilityUtils.sendTalkBackEvent(HwUtils.getAppContext(),
                            getResources().getString(R.string.marked_read));
                    break;
                case R.id.toolbar_mark_unread_menu:
                    optionMenu.performIdentifierAction(R.id.unread, 0);
                    AccessibilityUtils.sendTalkBackEvent(HwUtils.getAppContext(),
                            getResources().getString(R.string.marked_unread));
                    break;
                case R.id.toolbar_move_to_menu:
                    optionMenu.performIdentifierAction(R.id.move_to, 0);
                    break;
                case R.id.toolbar_select_all_menu:
                    optionMenu.performIdentifierAction(R.id.select_all, 0);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Placeholder shown when the cursor is empty; it also reacts to network changes while visible
     * and hosts the add-VIP button for VIP folders.
     */
    private EmptyView mEmptyView;
    /**
     * Progress view used as the list's empty view while a cursor is still loading.
     */
    private View mEmptyProgress;
    /**
     * The control surface for the ListView associated with this fragment.
     */
    private ConversationListView mConversationListView;

    /**
     * The swipeable list inside mConversationListView; onCreateView fills it and many later
     * methods null-check it.
     */
    private SwipeableListView mListView;
    /**
     * Adapter created in onActivityCreated on the current cursor; methods that may run earlier
     * check it for null.
     */
    private AnimatedAdapter mListAdapter;
    private ConversationListFooterView mFooterView;
    /**
     * Hash of the cursor last given to the adapter, with 0 meaning no cursor. onCursorUpdated
     * compares it to spot the same cursor being delivered again.
     */
    private int mConversationCursorHash;
    /**
     * The controller's selection set, taken in onActivityCreated; it decides CAB mode and feeds
     * the bottom toolbar.
     */
    private ConversationSelectionSet mSelectedSet;
    /**
     * Observer registered with the controller in onActivityCreated and unregistered and nulled in
     * onDestroyView, so it is unregistered at most once.
     */
    private DataSetObserver mConversationCursorObserver;
    /**
     * Makes restoreLastScrolledPosition act once per fragment instance, so later cursor updates do
     * not move the list back to the saved position.
     */
    private boolean mIsScrollPositionRestored = false;
    /**
     * Records whether a time-axis list has already been refreshed for the current selection.
     * onSetChanged sets it and onSetEmpty clears it, so each change triggers one refresh.
     */
    private boolean mIsInCabMode = false;

    /**
     * Once set by setCurAsAggregationRelatedMode, the footer stays hidden; the value survives
     * recreation through the saved instance state.
     */
    private boolean mIsAggregationRelatedMode = false;

    /**
     * The callback methods that we override.
     */
    private ConversationListCallbacks mCallbacks;

    /**
     * The view context for this fragment.
     */
    private ConversationListContext mViewContext;
    /**
     * Told about the folder whenever onFolderUpdated sees that its last sync did not succeed.
     */
    private ErrorListener mErrorListener;

    /**
     * Scrollbar bound to mListView in setupHwScrollbar; its visibility is decided there from
     * mIsHideScrollBar.
     */
    private HwScrollbarView mHwScrollbarView;
    /**
     * Appbar controller, taken in onCreate; the linkage callbacks, empty-view layout and search
     * animations all read its state.
     */
    private HwExpandedAppbarController mAppbarController;
    /**
     * Toolbar whose start and end padding set the notch offsets for the back view and search box.
     */
    private HwToolbar mHwToolbar;
    /**
     * Search box above the list; the search animations move and pad it and the layout code
     * measures it.
     */
    private SearchTypeView mSearchTypeView;
    /**
     * Text that shows the number of search results; updateSearchResultHeader fills it.
     */
    private TextView mSearchStatusTextView;
    /**
     * Bar that holds the result count; its height is added to the list's top padding while it is
     * visible.
     */
    private View mSearchStatusView;
    /**
     * Overscroll container of the list; it receives the swipe-refresh state, appbar controller and
     * CAB checkbox touch inset.
     */
    private HwOverScrollLayoutEx mHwOverScrollLayout;
    /**
     * Tabs that pick the search type; they fade in with the enter-search animation and are hidden
     * again at the end of the exit animation.
     */
    private HwSearchSubTabWidget mSubTabWidget;
    /**
     * True while the pull-down refresh offset is non-zero; it keeps updateEmptyBtnTranslationY
     * from moving the add-VIP button during the gesture.
     */
    private boolean mIsOverSwipeRefresh = false;
    /**
     * Read only in setupHwScrollbar during onCreateView, so setHideScrollBar has an effect only if
     * called before the view is created.
     */
    private boolean mIsHideScrollBar = false;

    /**
     * Floating compose button; its visibility is set by isShowFloatingButton and it is animated
     * when CAB mode is entered or left.
     */
    private HwFloatingComposeButton mFloatingComposeButton;
    /**
     * Library animator that moves the search box between its collapsed and expanded positions; the
     * four extra animators copy its total duration.
     */
    private HwSearchAnimation mHwSearchAnimation;
    /**
     * Action bar view; it receives mode changes, the folder, configuration changes and option menu
     * calls.
     */
    private MailActionBarView mActionBarView;
    /**
     * Collapse button inside the search box; its width is part of the search margin and it is
     * hidden once the search has expanded.
     */
    private ImageView mBackView;
    /**
     * Translucent cover below the search box, fetched from the controller each time a search
     * animation starts; a tap on it collapses search only once it is clickable.
     */
    private LinearLayout mAnimCover;
    /**
     * Kept so a running enter animation can be cancelled by a new search animation, blocks list
     * clicks and is cancelled in onDestroyView.
     */
    private Animator mEnterSearchAnimation;
    /**
     * Kept for the same reasons as the enter animator; getExitSearchAnimation also exposes it to
     * other classes.
     */
    private Animator mExitSearchAnimation;

    /**
     * Customization hook created by HwCustUtils, possibly null; onStart retries creating it and it
     * handles the roaming tip receiver.
     */
    private HwCustConversationListFragment mCustConversationListFragment;
    /**
     * list toolBar for select mode
     */
    private View mListCustomBottomToolBar;
    /**
     * At most one tip popup is held; showPopupWindow dismisses the previous one before making a
     * new one.
     */
    private PopupWindow mPopupWindow;

    /**
     * Arguments key under which newInstance stores the serialized view context.
     */
    private static final String ARG_VIEW_CONTEXT = "container";

    /**
     * The back view's start margin from the layout, captured in onCreateView before any notch
     * change, and used as the base offset each time.
     */
    private int mBackViewStartMargin;

    /**
     * Gets whether the appbar linkage is active.
     * @return true if the appbar is actived, false otherwise.
     */
    @Override
    public boolean hasLinkageView() {
        return mAppbarController.isActived();
    }

    /**
     * Gets current linkageView state.
     * @return current linkageView state.
     */
    @Override
    public int getLinkageViewState() {
        return mAppbarController.getExpandedStatus();
    }

    /**
     * Called with the pull-down offset in pixels, where 0 means the gesture has ended. The offset
     * goes to the list and scrollbar and then to the appbar controller; a library without
     * notifyContentOverScroll throws NoSuchMethodError, which is only logged.
     */
    @Override
    public void onTopOverSwipeRefresh(int offset) {
        mIsOverSwipeRefresh = offset != 0;
        mHwOverScrollLayout.setSwipeRefresh(mIsOverSwipeRefresh);
        // Sync over offset to ListView
        mListView.setOverScrollY(offset);
        mListView.notifyHwScrollbarView();
        try {
            mAppbarController.notifyContentOverScroll(offset);
        } catch (NoSuchMethodError e) {
            LogUtils.error(TAG, "the api is not supported at this version");
        }
    }

    /**
     * Delegates to the appbar controller's over-expanded state.
     */
    @Override
    public boolean isLinkageViewOverScrolled() {
        return mAppbarController.isOverExpanded();
    }

    /**
     * Factory that serializes the view context into the arguments. A null context still gives an
     * empty arguments bundle, and onCreate then stops before reading an account, the appbar
     * controller or enabling the options menu.
     */
    public static EmailConversationListFragment newInstance(ConversationListContext viewContext) {
        final EmailConversationListFragment f = new EmailConversationListFragment();
        final Bundle args = new Bundle(1);
        if (viewContext != null) {
            args.putBundle(ARG_VIEW_CONTEXT, viewContext.toBundle());
        }
        f.setArguments(args);
        return f;
    }

    /**
     * display the number of searched conversations in search result.
     * because aggregation mode need show search result member conversation count,
     * just distinguish whether in search result folder not the status of Aggregation Mode.
     * @param cursor the cursor of searched conversations
     */
    private void updateSearchResultHeader(final ConversationCursor cursor) {
        if (mEmailModule == null) {
            LogUtils.warn(TAG, "updateSearchResultHeader:mEmailModule is null");
            return;
        }
        // A null cursor or any state other than search results hides the status bar, via
        // setSearchStatusViewVisibility(false), which also recomputes list padding.
        if (cursor == null || !SearchHelper.isInsearchResult()) {
            setSearchStatusViewVisibility(false);
            return;
        }
        // An empty query cannot yield a meaningful count, so the bar is hidden and padding reduced
        // to the sub-tab height only.
        if (TextUtils.isEmpty(SearchHelper.getCurrentQuery())) {
            hideSearchStatusViewForEmptyQuery();
            LogUtils.debug(TAG, "updateSearchResultHeader->query is empty.");
            return;
        }
        setSearchStatusViewVisibility(true);
        // The count is the sum of each row's member count, not the row count: rows with 2, 1 and 4
        // members show 7, and 7 also picks the plural form of the string.
        final int numberOfAggrConv = getTotalConversationCount(cursor);
        String text = String.format(Locale.getDefault(),
                getResources().getQuantityString(R.plurals.search_result_header_title, numberOfAggrConv),
                numberOfAggrConv);
        mSearchStatusTextView.setText(text);
    }

    /**
     * 搜索状态视图的值为空时，隐藏状态栏视图
     * 调整列表内容和搜索框的高度。
     */
    private void hideSearchStatusViewForEmptyQuery() {
        final Resources res = getResources();
        if (res == null) {
            SearchHelper.w(TAG, "hideSearchStatusViewForEmptyQuery->res is null.");
            return;
        }
        mSearchStatusView.setVisibility(View.GONE);
        // List top padding becomes just the sub-tab height when the tabs are visible and 0
        // otherwise, so the list sits directly under the search box.
        final int subTabHeight = mSubTabWidget != null
                && mSubTabWidget.getVisibility() == View.VISIBLE
                ? Utils.getSubTabHeight(getContext(), mSubTabWidget): 0;
        mListView.updatePadding(subTabHeight);
    }

    /**
     * 搜索类型视图大小改变时，调整列表内容和搜索框的高度
     * @param isShow true:显示搜索状态视图，false：隐藏搜索状态栏
     */
    public void setSearchStatusViewVisibility(boolean isShow) {
        // Layout changes need the fragment's resources and views, so nothing happens while it is
        // detached.
        if (!isAdded()) {
            LogUtils.error(TAG, "not attached to Activity");
            return;
        }
        final Resources res = getResources();
        if (res == null) {
            SearchHelper.w(TAG, "setSearchStatusViewVisibility->res is null.");
            return;
        }
        LogUtils.debug(TAG, "setSearchStatusViewVisibility---> isShow = " + isShow);
        // Coming back from a result list to a list that shows the tabs skips tab changes, so
        // subTabWidgetHeight stays 0 in that case.
        final int previousMode = getPreviousMode();
        final int currentMode = getCurrentMode();
        final boolean fromSearchResult = ViewMode.isSearchResultListMode(previousMode);
        final boolean toConversationList = ViewMode.isConversationList(currentMode);
        final boolean needSubTableWidget = toConversationList || ViewMode.isAggregationGroupMode(currentMode);
        int subTabWidgetHeight = 0;
        // 从搜索结果返回列表时，不更新选项卡布局
        if (!fromSearchResult || !needSubTableWidget) {
            // The tabs are made visible when the bar is being shown, or kept visible if they
            // already are; tabs that are hidden stay hidden when the bar is hidden. Their
            // selection is brought back in line with the stored search type.
            if (mSubTabWidget != null && (isShow || mSubTabWidget.getVisibility() == View.VISIBLE)) {
                mSubTabWidget.setVisibility(View.VISIBLE);
                if (SearchHelper.getSearchType() != mSubTabWidget.getSelectedSubTabPostion()) {
                    mSubTabWidget.setSubTabSelected(SearchHelper.getSearchType());
                }
                subTabWidgetHeight = Utils.getSubTabHeight(getContext(), mSubTabWidget);
            }
        }
        LogUtils.debug(TAG, "setSearchStatusViewVisibility---> subTabWidgetHeight = " + subTabWidgetHeight);
        // show or hide SearchStatusView
        if (mSearchStatusView != null) {
            final ViewGroup.LayoutParams layoutParams = mSearchStatusView.getLayoutParams();
            // Without margin params the status bar cannot be offset, so the method returns here
            // before the list padding is touched.
            if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
                return;
            }
            final ViewGroup.MarginLayoutParams searchStatusLayoutParams =
                    (ViewGroup.MarginLayoutParams) layoutParams;
            // The status bar sits directly below the tabs, so its top margin equals the tab
            // height, which is 0 when the tabs were not handled.
            searchStatusLayoutParams.topMargin = subTabWidgetHeight;
            LogUtils.debug(TAG,
                    "setSearchStatusViewVisibility--->searchStatusLayoutParams.topMargin = "
                            + searchStatusLayoutParams.topMargin);
            mSearchStatusView.setLayoutParams(searchStatusLayoutParams);
            final int searchStatusVisibility = isShow ? View.VISIBLE : View.GONE;
            mSearchStatusView.setVisibility(searchStatusVisibility);
        }
        // Calculate top row height of swipeable listview
        final int subTabWidgetAndStatusBarHeight;
        // In search state only the tab height counts toward the top offset; otherwise the search
        // box height from getSearchTypeViewHeight is used.
        final int subtabHeight = getSearchTypeViewHeight();
        subTabWidgetAndStatusBarHeight = mListView.isSearchState()
                ? subTabWidgetHeight : subtabHeight;

        // The status bar height is added only while it is visible: tabs of 48 px with a 32 px bar
        // give 80 px of top padding, and without the bar 48 px.
        final int listHeightInSearchMode;
        if (mSearchStatusView != null && mSearchStatusView.getVisibility() == View.VISIBLE) {
            listHeightInSearchMode = subTabWidgetAndStatusBarHeight + getSearchStatusViewHeight();
        } else {
            listHeightInSearchMode = subTabWidgetAndStatusBarHeight;
        }
        mListView.updatePadding(listHeightInSearchMode);
    }

    /**
     * Gravity.NO_GRAVITY is 0, which as a measure spec means unspecified with no size, so the view
     * reports its natural height.
     */
    private int getSearchStatusViewHeight() {
        mSearchStatusView.measure(Gravity.NO_GRAVITY, Gravity.NO_GRAVITY);
        return mSearchStatusView.getMeasuredHeight();
    }

    /**
     * Returns the fixed search container dimension unless a large font scale is active, in which
     * case the measured height is used because larger text can make the box taller.
     */
    private int getSearchTypeViewHeight() {
        final int defaultHeight = getResources().getDimensionPixelSize(R.dimen.search_container_height);
        if (mSearchTypeView == null) {
            return defaultHeight;
        }
        mSearchTypeView.measure(Gravity.NO_GRAVITY, Gravity.NO_GRAVITY);
        // The view is measured even when the default is returned; only the big-font case uses the
        // result.
        return Utils.isBigFontScale() ? mSearchTypeView.getMeasuredHeight() : defaultHeight;
    }

    /**
     * Leaves the footer in its empty state, with neither loading nor load-more shown.
     */
    public void hideFooterView() {
        if (mFooterView != null) {
            mFooterView.showNone();
        }
    }

    /**
     * Passing null detaches any empty view, which onFolderStatusUpdated does for search results; a
     * list failure when setting it is only logged.
     */
    private void setListEmptyView(View emptyView) {
        if (mListView != null) {
            try {
                mListView.setEmptyView(emptyView);
            }  catch (IllegalStateException e) {
                LogUtils.error(TAG, "IllegalStateException when setEmptyView",e.toString());
            }
        }
    }

    /**
     * Rebuilds the four search-type tabs from scratch; their order 0 to 3 must match the positions
     * that onSubTabSelected turns into search types, and the entries array needs at least four
     * items.
     */
    private void initializeSubTabs() {
        if (mSubTabWidget == null) {
            LogUtils.warn(TAG, "initializeSubTabs ---> mSubTabWidget == NULL direct return");
            return;
        }
        // Removing first keeps repeated calls from adding duplicate tabs.
        mSubTabWidget.removeAllSubTabs();
        final CharSequence[] entries = getContext().getResources().getTextArray(
                R.array.search_type_entries);
        // Passing this as the listener sends every tab's select events to onSubTabSelected.
        final HwSubTab subTabEntire = mSubTabWidget.newSubTab(entries[0], this, null);
        mSubTabWidget.addSubTab(subTabEntire, false);
        final HwSubTab subTabSender = mSubTabWidget.newSubTab(entries[1], this, null);
        mSubTabWidget.addSubTab(subTabSender, false);
        final HwSubTab subTabSubject = mSubTabWidget.newSubTab(entries[2], this, null);
        mSubTabWidget.addSubTab(subTabSubject, false);
        final HwSubTab subTabContent = mSubTabWidget.newSubTab(entries[3], this, null);
        mSubTabWidget.addSubTab(subTabContent, false);
        // 搜索结果恢复时, set selection of subtabs
        if (SearchHelper.isInsearchResult()) {
            mSubTabWidget.setSubTabSelected(SearchHelper.getCurrentSearchType());
            SearchHelper.setSearchType(SearchHelper.getCurrentSearchType());
        } else { // do other case will select Entire
            mSubTabWidget.setSubTabSelected(0);
        }
    }

    /**
     * Same selection rule as initializeSubTabs without rebuilding the tabs; onViewModeChanged
     * calls it on every mode change.
     */
    private void updateSubTabs() {
        if (mSubTabWidget == null) {
            LogUtils.warn(TAG, "updateSubTabs ---> mSubTabWidget == NULL direct return");
            return;
        }
        // 搜索结果恢复时, set selection of subtabs
        if (SearchHelper.isInsearchResult()) {
            mSubTabWidget.setSubTabSelected(SearchHelper.getCurrentSearchType());
            SearchHelper.setSearchType(SearchHelper.getCurrentSearchType());
        } else { // do other case will select Entire
            mSubTabWidget.setSubTabSelected(0);
        }
    }

    @Override
    public void onSubTabReselected(HwSubTab tab, FragmentTransaction ft) {
        LogUtils.debug(TAG, "onSubTabReselected");
    }

    /**
     * Stores the tab position as the current search type and tells search listeners, so a tab
     * change re-runs the search with the new type.
     */
    @Override
    public void onSubTabSelected(HwSubTab tab, FragmentTransaction ft) {
        final int position = tab.getPosition();
        switch (position) {
            case 0:
                SearchHelper.setSearchType(0);
                break;
            case 1:
                SearchHelper.setSearchType(1);
                break;
            case 2:
                SearchHelper.setSearchType(2);
                break;
            case 3:
                SearchHelper.setSearchType(3);
                break;
            // A position outside 0 to 3 falls back to type 0, the first tab.
            default:
                SearchHelper.setSearchType(0);
                break;
        }
        LogUtils.debug(TAG, "onSubTabSelected --->position =" + position);
        // Dispatched after the type is stored, so listeners read the new value.
        SearchHelper.dispatchSearchTypeChange();
    }

    @Override
    public void onSubTabUnselected(HwSubTab tab, FragmentTransaction ft) {
        LogUtils.debug(TAG, "onSubTabUnselected");
    }

    /**
     * Completes setup once the activity exists: links views to the module, creates the adapter and
     * footer, registers observers, then applies the current view mode before listening for
     * changes.
     */
    @Override
    public void onActivityCreated(Bundle savedState) {
        // Sets the shared internal state of fragments with their parent activity.
        LogUtils.info(TAG, "onActivityCreated-->begin");
        super.onActivityCreated(savedState);
        final Activity activity = getActivity();
        // Without an AllInOneActivity there is no module, so setup stops here and the module
        // fields stay null.
        if (!(activity instanceof AllInOneActivity)) {
            // We expect the containing activity to be the AllInOneActivity
            LogUtils.error(TAG, "fragment expects only AllInOneActivity");
            return;
        }
        // The list needs the activity before the controller and adapter are attached below.
        mListView.setActivity(activity);

        mEmailModule = ((AllInOneActivity) activity).getEmailModule();
        final EmailModuleController controller = mEmailModule.getController();

        // The action bar must be initialized before its view and toolbar are read on the next two
        // lines.
        initializeActionBar();
        mActionBarView = getActionBarView();
        mHwToolbar = getHwToolbar();
        mListView.setController(controller);
        // initialize registers the observer and returns the current account, so mAccount is valid
        // from here on.
        mAccount = mAccountObserver.initialize(mEmailModule.getAccountController());
        initFolder();
        // The list handler supplies the cursor for the adapter below, so it has to be set before
        // getConversationListCursor is called.
        mCallbacks = mEmailModule.getListHandler();
        mErrorListener = mEmailModule.getErrorListener();
        mConversationListView.setModule(mEmailModule);
        mSearchTypeView.setModule(mEmailModule);
        // Created here and again in onStart if this returned null.
        mCustConversationListFragment = (HwCustConversationListFragment) HwCustUtils.createObj(
              HwCustConversationListFragment.class, new Object[] {});
        Context context = activity;
        List<ConversationSpecialItemView> mSpecialItemViews =
                initSpecialItemView(context, savedState);
        ConversationCursor conversationListCursor = getConversationListCursor();
        // The adapter starts on whatever cursor exists now, which may be null; later cursors
        // arrive through onCursorUpdated.
        mListAdapter = new AnimatedAdapter(activity, conversationListCursor,
                                           mEmailModule.getController().getSelectedSet(), mEmailModule, mListView,
                                           mSpecialItemViews);
        mConversationListView.setAnimatedAdapter(mListAdapter);
        mSearchTypeView.setAdapter(mListAdapter);
        initFooterView(context, controller);
        // The footer is attached before the adapter is set on the list, but kept hidden until a
        // status update decides whether it shows.
        mListAdapter.addFooter(mFooterView);
        mListView.setAdapter(mListAdapter);
        // Taken from the controller so that the adapter and this fragment share one selection set.
        mSelectedSet = controller.getSelectedSet();
        mListAdapter.setFooterVisibility(false);
        mConversationCursorObserver = new ConversationCursorObserver();
        // From here on each controller cursor change runs onConversationListStatusUpdated.
        controller.registerConversationListObserver(mConversationCursorObserver);
        initializeSubTabs();

        // Needs to be done before any mode changes are processed so all the mode handlers
        // are correctly initialized.
        final ViewMode viewMode = controller.getViewMode();
        onViewModeChanged(viewMode.getMode());
        viewMode.addListener(this);
        // A finishing activity skips the remaining view setup; the mode listener is already
        // registered and is removed again in onDestroyView.
        if (getActivity().isFinishing()) {
            return;
        }
        // Seeds the hash so the first onCursorUpdated with the same cursor is seen as a
        // redelivery.
        mConversationCursorHash = conversationListCursor != null ? conversationListCursor.hashCode() : 0;
        // Single choice lets the open conversation stay highlighted in the list.
        setChoiceMode(getDefaultChoiceMode());
        // Registers notch listeners for the compose button, list and status bar.
        adapteNotchScreen();

        mConversationListView.setDragListener();
        // When the list container reports an upward scroll, the list's scrolling mode is reset.
        mConversationListView.setOnScrollUpListener(() -> {
            if (mListView != null) {
                mListView.mandatoryResetListScrollingMode();
            }
        });
        // Needs mListView, mSearchTypeView and mAppbarController, so it runs after all of them are
        // set.
        initOverScrollSettings();
        // The search animation needs mEmailModule and the search box, so it is built here rather
        // than in onCreateView.
        initParamsForSearchAnimation();
        // Draws the initial sync state, header, empty view and compose button before any cursor
        // change arrives.
        onFolderStatusUpdated();
        mSearchTypeView.updateVisibility();
        // Reads the id of the folder obtained in initFolder.
        ChatGuideDialog.showDialog(getContext(), getFragmentManager(), mFolder.id);
        LogUtils.info(TAG, "onActivityCreated-->end");
    }

    /**
     * 若文件夹列表弹窗正在显示，关闭它
     */
    private void closeFolderListWindowIfNeed() {
        // Called from onResume and onConfigurationChanged so the folder popup does not stay open
        // over a list that has changed.
        final EmailModuleController controller = mEmailModule.getController();
        if (controller.isShowFolderListWindow()) {
            controller.dismissFolderWindowIfNeeded();
        }
    }

    /**
     * In single-pane layout notch adaptation applies in every orientation. In two-pane layout it
     * applies unless the screen is landscape at 90 degrees or portrait at 270 degrees; landscape
     * at 90 in two-pane returns false.
     */
    private boolean shouldAdaptNotchScreen(final int rotation, final boolean isLandOrientation) {
        return !mEmailModule.isTwoPane()
                || !((isLandOrientation && rotation == Surface.ROTATION_90)
                || (!isLandOrientation && rotation == Surface.ROTATION_270));
    }

    /**
     * Exposes the adapter; it is null before onActivityCreated, which is why callers such as
     * onStop check it.
     */
    public AnimatedAdapter getAnimatedAdapter() {
        return mListAdapter;
    }

    /**
     * Loads the timestamp interval, builds the timestamp runnable, restores the view context and
     * the aggregation flag. Arguments without a view context stop it early.
     */
    @Override
    public void onCreate(Bundle savedState) {
        LogUtils.info(TAG, "onCreate-->begin");
        super.onCreate(savedState);
        // The interval is static, so each new instance loads it again from resources.
        setTimestampUpdateInterval(getResources().getInteger(
                R.integer.timestamp_update_interval));
        // The runnable posts itself, so one onStart post keeps the loop running until onStop
        // removes the callbacks.
        mUpdateTimestampsRunnable = () -> {
            if (mListView != null) {
                mListView.invalidateViews();
            }
            mHandler.postDelayed(mUpdateTimestampsRunnable, sTimestampUpdateInterval);
        };
        final Bundle args = getArguments();
        // newInstance omits the view context when it was null; the options menu and saved
        // aggregation flag are then left unset as well.
        if (args == null || args.getBundle(ARG_VIEW_CONTEXT) == null) {
            LogUtils.warn(TAG, "onCreate-->args = null or getBundle is empty");
            return;
        }
        mViewContext = ConversationListContext.forBundle(args.getBundle(ARG_VIEW_CONTEXT));
        mAccount = mViewContext.account;
        // Taken here so it is ready before onCreateView and the linkage callbacks run.
        mAppbarController = getAppbarController();
        setHasOptionsMenu(true);
        // Restores mIsAggregationRelatedMode when the fragment is recreated.
        initSaveInstaince(savedState);
        LogUtils.info(TAG, "onCreate-->end");
    }

    /**
     * Shows the appbar tip at most until it is first displayed: the preference flag must still be
     * set, the expanded spinner view must be visible, and the activity must not be finishing or
     * destroyed.
     */
    private void showPopupWindowIfNeed() {
        if (!showAppbarTip()) {
            return;
        }
        if (mActionBarView == null) {
            return;
        }
        // The tip is anchored to the expanded spinner view, so without a visible anchor there is
        // nothing to show it under.
        final View tipTextViewBar = mActionBarView.getExpandedSpinnerView();
        if (tipTextViewBar == null || tipTextViewBar.getVisibility() != View.VISIBLE) {
            return;
        }
        // A popup needs a live window; showing it over a finishing or destroyed activity is
        // avoided by this check.
        final Activity activity = getActivity();
        if (activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        LogUtils.info(TAG, "Begin to showPopupWindow");
        showPopupWindow(tipTextViewBar);
        LogUtils.info(TAG, "End to showPopupWindow");
    }

    /**
     * Builds a new tip popup anchored under the given view. The tip text closes it on tap; a tap
     * outside closes it too, since outside touch is enabled and a background is set.
     */
    private void showPopupWindow(final View tipTextViewBar) {
        Context context = getContext();
        // Replaces any earlier popup so only one tip is shown at a time.
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
        // 预初始化负责显示提示框的PopupWindow
        mPopupWindow = new PopupWindow(context);
        mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        View popupmenuView = LayoutInflater.from(context).inflate(
                R.layout.spinner_tip_pop, null);
        mPopupWindow.setContentView(popupmenuView);
        TextView textView = popupmenuView.findViewById(R.id.tip);
        // Tapping the tip closes it and drops the reference so it can be created again.
        textView.setOnClickListener(view -> {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        });
        LinearLayout popTextViewLayout = popupmenuView.findViewById(R.id.tip_layout);
        // In right-to-left languages the tip layout gets a start margin so it lines up from the
        // other side.
        if (CommonHelper.isDeviceUsingRtlLanguage(context)) {
            final ViewGroup.LayoutParams layoutParams = popTextViewLayout.getLayoutParams();
            if (layoutParams instanceof LinearLayout.LayoutParams) {
                final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
                int leftMarging = context.getResources()
                        .getDimensionPixelSize(R.dimen.emui_dimens_element_horizontal_xlarge);
                params.setMarginStart(leftMarging);
                popTextViewLayout.setLayoutParams(params);
            }
        }
        setPopTextViewMaxWidth(context, textView);
        // A background drawable is set together with outside touch below so taps outside the popup
        // close it.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable());
        mPopupWindow.setOutsideTouchable(true);
        // Posted to the anchor's queue so the anchor is laid out when the popup is placed; the
        // preference is re-checked because it may have changed in the meantime.
        tipTextViewBar.post(() -> {
            try {
                if (!showAppbarTip()) {
                    return;
                }
                final EmailModuleController controller = mEmailModule.getController();
                // Shown only when there is no controller or when the controller reports that the
                // conversation list is on screen.
                if (controller == null || controller.isConversationList()) {
                    int yOff = context.getResources().getDimensionPixelSize(
                            R.dimen.emui_dimens_element_vertical_middle);
                    mPopupWindow.showAsDropDown(tipTextViewBar, 0, yOff);
                    // Cleared after a successful show, so the tip appears at most once per
                    // installation of the preference.
                    MailPrefs.get(getContext()).setIsShowAppbarTip(false);
                }
            } catch (WindowManager.BadTokenException e) {
                // A bad window token happens when the window is already gone; this and any other
                // failure is only logged.
                LogUtils.error(TAG, "fail to showPopupWindow:", e);
            } catch (Exception e) {
                LogUtils.error(TAG, "fail to showPopupWindow:", e);
            }
        });
    }

    /**
     * Reads the preference flag that decides whether the appbar tip may still be shown.
     */
    private boolean showAppbarTip() {
        return MailPrefs.get(getContext()).isShowAppbarTip();
    }

    /**
     * Caps the tip width to the screen width minus two screen margins and two appbar input
     * paddings.
     */
    private void setPopTextViewMaxWidth(Context context, TextView textView) {
        final WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Example: a 1080 px screen with 24 px margins and 16 px appbar padding gives 1080 - 48 -
        // 32 = 1000 px of maximum text width.
        int textViewMaxWidth = windowManager.getDefaultDisplay().getWidth();
        // consider screen padding
        textViewMaxWidth -= 2 * getResources()
                .getDimensionPixelOffset(R.dimen.emui_dimens_element_horizontal_large);
        // consider appbar input bar maxPadding
        textViewMaxWidth -= 2 * AttrUtils.getMaxPadding(getActivity());
        textView.setMaxWidth(textViewMaxWidth);
    }

    /**
     * Inflates the root layout, appbar body, compose button and pad toolbar into one tree, looks
     * up each view, links list, scrollbar and search box, and registers the network receiver.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedState) {
        LogUtils.info(TAG, "onCreateView->begin %s", System.currentTimeMillis());
        // Inflated without a parent; the appbar controller places the content layout in it below.
        View rootView = inflater.inflate(R.layout.conv_list_frag_layout, null);
        if (!(rootView instanceof ViewGroup)) {
            LogUtils.warn(TAG, "onCreateView->not ViewGroup");
            return rootView;
        }
        HwExpandedAppbarController appbarController = getAppbarController();
        // The appbar controller chooses the body layout resource for its layout type.
        int layoutId = appbarController.getLayoutRes(2);
        ViewGroup rootGroup = (ViewGroup) rootView;
        // Inflating with a root attaches the layout to rootGroup and returns rootGroup itself, so
        // bodyView lookups search the whole tree.
        ViewGroup bodyView = (ViewGroup) inflater.inflate(layoutId, rootGroup);
        appbarController.setContentView(R.layout.email_conversation_list, rootView);

        // 加载悬浮按钮布局
        int composeViewLayoutId = HwUtils.isEink() ? R.layout.compose_button_eink : R.layout.compose_button;
        // E-ink devices get their own compose button layout.
        inflater.inflate(composeViewLayoutId, rootGroup);
        // 加载平板多选工具栏布局
        inflater.inflate(R.layout.conversation_list_toolbar_for_pad, rootGroup);

        // set compose floatingButton
        mFloatingComposeButton = (HwFloatingComposeButton) bodyView.findViewById(R.id.compose_button);
        // Focus moves from the compose button up to the footer's load-more container, and
        // initFooterView links the footer back down to the compose button.
        mFloatingComposeButton.setNextFocusUpId(R.id.load_more_container);
        mFloatingComposeButton.setOnClickListener(mFloatingActionButtonClickListener);
        // mEmptyView and mEmptyProgress are looked up here; onFolderStatusUpdated and
        // updateAppbarStatus choose between them later.
        mEmptyView = bodyView.findViewById(R.id.empty_view);
        mEmptyProgress = bodyView.findViewById(R.id.progress_in_empty_view);
        mConversationListView = (ConversationListView)bodyView.findViewById(R.id.conversation_list);
        mConversationListView.setConversationContext(mViewContext);
        mConversationListView.setLinkageViewInfoCallBack(this);
        mConversationListView.setOverSwipeRefreshListener(this);
        // Uses the standard list id that the list-fragment base expects.
        mListView = (SwipeableListView) bodyView.findViewById(android.R.id.list);
        // Rows may hold focusable children, which get focus before the row itself.
        mListView.setItemsCanFocus(true);
        mListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        mListView.setDefaultFocusHighlightEnabled(false);
        mListView.setHeaderDividersEnabled(false);
        mListView.setOnItemLongClickListener(this);
        // set ListView scroll listener
        mListView.setOnScrollStateChangedListener(this);
        mHwScrollbarView =  bodyView.findViewById(R.id.scrollbar);
        // Links the scrollbar and the list both ways so scrollbar drags and list overscroll stay
        // in step.
        setupHwScrollbar(mHwScrollbarView, mListView);
        // set search view
        mSearchTypeView = (SearchTypeView) bodyView.findViewById(R.id.mail_actionbar_searchview);
        mBackView = (ImageView) mSearchTypeView.findViewById(R.id.tmp_collapsebtn);
        // Must run before any notch or animation code changes the back view's margin, so the
        // layout value is kept as the base.
        getBackViewDefaultStartMargin();
        mHwOverScrollLayout = (HwOverScrollLayoutEx) bodyView.findViewById(R.id.overscroll_layout);
        mHwOverScrollLayout.setLinkageViewInfoCallBack(this);
        // The container wraps the list so the pull-down refresh gesture drives it.
        mConversationListView.setContentView(mListView);
        mConversationListView.setRefreshLayoutCallback();
        mListView.setSearchView(mSearchTypeView);
        mListView.setListContainer(mConversationListView);
        initHwToolbar(rootView);
        mSearchStatusView = rootGroup.findViewById(R.id.search_status_view);
        mSearchStatusTextView = rootGroup.findViewById(R.id.search_status_text_view);
        // Large font scales get a larger result count text size.
        if (Utils.isBigFontScale()) {
            mSearchStatusTextView.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX, getResources()
                            .getDimensionPixelSize(R.dimen.empty_image_text_large_font));
        }

        // The list keeps a reference to the tabs so its own top padding logic can read their
        // state.
        mSubTabWidget = (HwSearchSubTabWidget) rootGroup.findViewById(R.id.subTab_searchType);
        mListView.setSubTabWidget(mSubTabWidget);
        // 初始化多选工具栏
        mListCustomBottomToolBar = rootGroup.findViewById(R.id.conversation_list_toolbar_action);
        // Wires the six toolbar buttons to the shared click listener; registration of the network
        // receiver follows.
        initListToolBarForPad(mListCustomBottomToolBar);
        // 注册网络监听事件
        registerNetworkReceiver(getActivity().getApplication());
        LogUtils.info(TAG, "onCreateView->end %s", System.currentTimeMillis());
        return rootView;
    }

    /**
     * Binds the scrollbar to the list and tells it about overscroll, so the thumb follows a pulled
     * list.
     */
    private void setupHwScrollbar(HwScrollbarView hwScrollbarView, SwipeableListView listView) {
        HwScrollbarHelper.bindListView(listView, hwScrollbarView);
        // The proxy reports overscroll whenever the list's vertical offset is non-zero.
        hwScrollbarView.setHwOverScrollProxy(new HwOverScrollProxy() {
            @Override
            public boolean isOverScroll() {
                return listView.getOverScrollY() != 0;
            }

            @Override
            public int getOverScrollOffset() {
                // The sign is inverted: a list offset of -40 px is reported to the scrollbar as 40
                // px.
                return listView.getOverScrollY() * -1;
            }
        });
        // setScrollBarView:Distribute touch event to scrollbar view
        listView.setScrollBarView(hwScrollbarView);
        // Visibility is fixed here from the flag, so later setHideScrollBar calls do not reach an
        // existing scrollbar; showOrHideHwScrollBar changes it directly.
        hwScrollbarView.setVisibility(mIsHideScrollBar ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds the search animation from the search box, cover and back view. It needs mEmailModule,
     * so without a module it returns and the search animation stays null.
     */
    private void initParamsForSearchAnimation() {
        if (mEmailModule == null) {
            return;
        }
        // calculate left and right margins for hwsearchview
        ViewGroup.LayoutParams layoutParams = mSearchTypeView.getLayoutParams();
        // Start margin is reset to 0 because the margin animator moves it from 0 to the full
        // margin.
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layoutParams).setMarginStart(0);
        }

        HwSearchAnimation.AnimationParams params = new HwSearchAnimation.AnimationParams(
                mSearchTypeView, mAnimCover,
                null, mBackView, null);
        mHwSearchAnimation = new HwSearchAnimation(mAppbarController, mAppbarController.getAppbar(),
                params);
        // The animation reports whether the appbar is expandable, and the search box switches its
        // background to match.
        mHwSearchAnimation.setAnimationCallBack(expandable -> {
            if (mSearchTypeView != null) {
                mSearchTypeView.setBackGroundEx(expandable);
            }
        });
    }

    /**
     * Lets callers see or wait on the current exit animation; null before the first exit.
     */
    public Animator getExitSearchAnimation() {
        return mExitSearchAnimation;
    }

    /**
     * Exposes the search box to the module controller.
     */
    public SearchTypeView getSearchTypeView() {
        return mSearchTypeView;
    }

    /**
     * Assumes the view's parent is a FrameLayout; any other params type makes the cast fail.
     */
    private void setViewStartMargin(View view, int marginStart) {
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)view.getLayoutParams();
        layoutParams.setMarginStart(marginStart);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Fades the cover from 0 to 1 when entering and from 1 to 0 when leaving, on the shared
     * interpolator.
     */
    private Animator setAnimCoverSearchAnimationAlpha(long duration, boolean enter) {
        float startAlpha = 0;
        float endAlpha = 1;
        if (!enter) {
            startAlpha = 1;
            endAlpha = 0;
        }
        // The updates run only while the animator plays, and each frame copies the value straight
        // to the cover's alpha.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(startAlpha, endAlpha);
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(AnimationUtils.loadInterpolator(getContext(),
                android.R.interpolator.fast_out_slow_in));
        valueAnimator.setDuration(duration);
        valueAnimator.addUpdateListener(animation -> {
            if (animation == null || !(animation.getAnimatedValue() instanceof Float)) {
                LogUtils.warn(TAG, "setAnimCoverSearchAnimationAlpha -> "
                        + "animation is null or value abnormal.");
                return;
            }

            final float animatAlpha = (float) animation.getAnimatedValue();
            if (mAnimCover == null) {
                LogUtils.warn(TAG, "setAnimCoverSearchAnimationAlpha -> mAnimCover is null.");
                return;
            }
            mAnimCover.setAlpha(animatAlpha);
        });
        return valueAnimator;
    }

    /**
     * Fades the tabs in or out with the same interpolator as the other search animators.
     */
    private Animator setSubTabWidgetSearchAnimationAlpha(long duration, boolean enter) {
        float startAlpha = 0;
        float endAlpha = 1;
        if (!enter) {
           // 退出搜索时淡出时长减半
            duration = duration / 2;
            startAlpha = 1;
            endAlpha = 0;
        }
        // Example: a 300 ms exit gives the tabs 150 ms, so they are gone halfway through the rest
        // of the animation.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(startAlpha, endAlpha);
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(AnimationUtils.loadInterpolator(getContext(),
                android.R.interpolator.fast_out_slow_in));
        valueAnimator.setDuration(duration);
        valueAnimator.addUpdateListener(animation -> {
            if (animation == null || !(animation.getAnimatedValue() instanceof Float)) {
                LogUtils.warn(TAG, "setSubTabWidgetSearchAnimationAlpha -> "
                        + "animation is null or value abnormal.");
                return;
            }

            final float animatAlpha = (float) animation.getAnimatedValue();
            if (mSubTabWidget == null) {
                LogUtils.warn(TAG, "setSubTabWidgetSearchAnimationAlpha -> mSubTabWidget is null.");
                return;
            }
            mSubTabWidget.setAlpha(animatAlpha);
        });
        return valueAnimator;
    }

    /**
     * Animates the search layout's start padding. On enter the value runs from 0 to the maximum
     * and the start padding is maximum minus value, so it shrinks to 0; on exit it grows back, and
     * the end padding stays at the maximum.
     */
    private Animator setSearchPaddingAnimation(final long duration, boolean enter,
                                               final int searchTypeMaxPadding) {
        int startPadding = searchTypeMaxPadding;
        int endPadding = 0;
        if (enter) {
            startPadding = 0;
            endPadding = searchTypeMaxPadding;
        }
        // Example with a 16 px maximum on enter: the value 8 halfway through leaves a start
        // padding of 8.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(startPadding, endPadding);
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(AnimationUtils.loadInterpolator(getContext(),
                android.R.interpolator.fast_out_slow_in));
        valueAnimator.setDuration(duration);
        valueAnimator.addUpdateListener(animation -> {
            if (mSearchTypeView == null || animation == null
                    || !(animation.getAnimatedValue() instanceof Integer)) {
                LogUtils.warn(TAG, "setSearchPaddingAnimation -> "
                        + "onAnimationUpdate start status error.");
                return;
            }

            // The search layout is looked up on every frame rather than cached.
            final int animatPadding = (int) animation.getAnimatedValue();
            final SearchView searchLayout =
                    mSearchTypeView.findViewById(R.id.search_layout);
            // Only the start side animates; top and bottom are set to 0 on each frame.
            searchLayout.setPaddingRelative(searchTypeMaxPadding - animatPadding, 0,
                    searchTypeMaxPadding, 0);
        });
        return valueAnimator;
    }

    /**
     * Moves the search box start margin from 0 to the given margin on enter and back to 0 on exit,
     * making room for the back button beside it.
     */
    private Animator setSearchMarginAnimation(final long duration, boolean enter, final int margin) {
        int endMargin;
        int startMargin;
        if (enter) {
            endMargin = margin;
            startMargin = 0;
        } else {
            endMargin = 0;
            startMargin = margin;
        }
        // Uses the same duration and interpolator as the library animator so the margin follows
        // the box.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(startMargin, endMargin);
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(AnimationUtils.loadInterpolator(getContext(),
                android.R.interpolator.fast_out_slow_in));
        valueAnimator.setDuration(duration);
        valueAnimator.addUpdateListener(animation -> {
            if (mSearchTypeView == null || animation == null
                    || !(animation.getAnimatedValue() instanceof Integer)) {
                LogUtils.warn(TAG, "setSearchMarginAnimation -> "
                        + "onAnimationUpdate start status error.");
                return;
            }

            // The search box's parent must use FrameLayout params for setViewStartMargin.
            final int animatMargin = (int) animation.getAnimatedValue();
            setViewStartMargin(mSearchTypeView, animatMargin);
        });
        return valueAnimator;
    }

    /**
     * Runs the enter animation: the library animator plus margin, padding, cover and tab animators
     * share one duration and start together.
     */
    private void showEnterSearchAnimation(final int margin, final int searchTypeMaxPadding) {
        // A running enter animation is cancelled first so two enter sets never run at once.
        if (isAnimatorRunning(mEnterSearchAnimation)) {
            mEnterSearchAnimation.cancel();
        }

        // Without the search box or animation nothing can run, and the earlier animation stays
        // cancelled.
        if (mSearchTypeView == null || mHwSearchAnimation == null) {
            LogUtils.warn(TAG, "showEnterSearchAnimation -> "
                    + "mSearchTypeView or mHwSearchAnimation is null");
            return;
        }
        // A fresh animator is taken for every run because listeners are added to it below.
        mEnterSearchAnimation = mHwSearchAnimation.getAnimator(true);
        if (mEnterSearchAnimation == null) {
            LogUtils.warn(TAG, "showEnterSearchAnimation -> mMoveAnimation is null");
            return;
        }
        // The cover appears at once at the start of its alpha animation and is not clickable until
        // the end, so a tap cannot collapse a half-finished search.
        mAnimCover.setVisibility(View.VISIBLE);
        mAnimCover.setContentDescription(getResources().getString(R.string.exit_search_mode_tip));
        setAnimCoverClickable(false);
        // The search box is told it is animating from start to end or cancel, so it can ignore its
        // own state changes in that window.
        mEnterSearchAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mSearchTypeView.setPlayingEnterSearchAnimation(true);
                enterSearchAnimationStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                enterSearchAnimationEnd();
                mSearchTypeView.setPlayingEnterSearchAnimation(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                mSearchTypeView.setPlayingEnterSearchAnimation(false);
            }
        });

        // The companion animators copy the library animator's total duration so all five finish
        // together.
        final long totalDuration = mEnterSearchAnimation.getTotalDuration();
        final Animator searchMarginAnimator = setSearchMarginAnimation(totalDuration, true, margin);
        final Animator searchPaddingAnimator = setSearchPaddingAnimation(totalDuration, true,
                searchTypeMaxPadding);
        final Animator animCoverAlphaAnimator = setAnimCoverSearchAnimationAlpha(totalDuration,
                true);
        final Animator subTabWidgetAlphaAnimator = setSubTabWidgetSearchAnimationAlpha(
                totalDuration, true);

        // HwSearchAnimation and four animators run together
        AnimatorSet enterSearchAnimatorSet = new AnimatorSet();
        // Always true here, because a null animator returned earlier.
        if (mEnterSearchAnimation != null) {
            enterSearchAnimatorSet.playTogether(mEnterSearchAnimation,
                    searchMarginAnimator,
                    searchPaddingAnimator,
                    animCoverAlphaAnimator,
                    subTabWidgetAlphaAnimator);
            enterSearchAnimatorSet.start();
            LogUtils.info(TAG, "Run showEnterSearchAnimation set.");
        }
    }

    /**
     * Finishes entering search: hides the collapsed box and back view, puts the back button in the
     * action bar, sets toolbar and cover to full opacity, expands the real search, then lets a
     * cover tap collapse it.
     */
    private void enterSearchAnimationEnd() {
        if (mSearchTypeView == null || mBackView == null || mActionBarView == null) {
            LogUtils.warn(TAG, "searchMoveAnimationEnd -> "
                    + "mSearchTypeView or mBackView or mActionBarView is empty.");
            return;
        }

        // From here on the action bar's expanded search replaces the search box that was animated.
        mSearchTypeView.setVisibility(View.GONE);
        mBackView.setVisibility(View.GONE);
        mActionBarView.setBackButton();

        if (mHwToolbar == null || mAnimCover == null) {
            LogUtils.warn(TAG, "searchMoveAnimationEnd -> mActionBar "
                    + "or mHwToolbar or mAnimCover is empty.");
            return;
        }

        // The toolbar's parent and the cover are set back to full opacity in case an animator left
        // them faded.
        ViewParent parent = mHwToolbar.getParent();
        if (parent instanceof View) {
            ((View) parent).setAlpha(1);
        }
        mAnimCover.setAlpha(1);

        // Expanded before the cover becomes clickable, so a tap can only collapse a search that is
        // open.
        mActionBarView.expandSearch();
        setAnimCoverClickable(true);
    }

    /**
     * Toggles whether a cover tap collapses search; the listener is removed when not clickable.
     */
    private void setAnimCoverClickable(boolean clickable) {
        mAnimCover.setClickable(clickable);
        if (clickable) {
            mAnimCover.setOnClickListener(view -> {
                final EmailModuleController controller = mEmailModule.getController();
                if (controller != null) {
                    controller.collapseSearch();
                }
            });
        } else {
            mAnimCover.setOnClickListener(null);
        }
    }

    /**
     * Prepares the views when the enter animation starts: tabs made visible, notch padding
     * applied, the action bar back button removed when the appbar can expand, and the back view
     * sized to the toolbar.
     */
    private void enterSearchAnimationStart() {
        // The tabs are made visible here at alpha 0; their alpha animator fades them in.
        mSubTabWidget.setVisibility(View.VISIBLE);
        if (mBackView == null || mHwToolbar == null) {
            LogUtils.warn(TAG, "searchMoveAnimationStart -> mBackView or mHwToolbar is null");
            return;
        }
        // On notch screens the back view and search box take the toolbar's start and end padding
        // so they clear the cutout.
        if (NotchAdapterUtils.isNotchScreen()) {
            setBackViewMarginStart();
            mSearchTypeView.setPaddingRelative(mHwToolbar.getPaddingStart(),
                    mSearchTypeView.getPaddingTop(),
                    mHwToolbar.getPaddingEnd(),
                    mSearchTypeView.getPaddingBottom());
        }

        // appbar可展开时移除返回按钮
        if (mActionBarView != null && mHwSearchAnimation.isAppbarExpandable()) {
            mActionBarView.removeBackButton();
        }
        // match mBackView height to the toolbar height
        final ViewGroup.LayoutParams  layoutParams = mBackView.getLayoutParams();
        // The back view takes the toolbar's height so it lines up with the toolbar during the
        // move.
        layoutParams.height = mHwToolbar.getHeight();
        mBackView.setLayoutParams(layoutParams);
    }

    /**
     * Runs the exit animation with the same four companions. If the library returns no animator,
     * the end state is applied at once.
     */
    private void showExitSearchAnimation(final int margin, final int searchTypeMaxPadding) {
        if (mSearchTypeView == null) {
            LogUtils.warn(TAG, "showExitSearchAnimation -> mSearchTypeView is null");
            return;
        }
        // Cancels both animations so an exit started mid-enter begins from a still state.
        cancelSearchAnimationIfNeed();
        // Sets the back view and search box notch offsets before the search box moves back.
        setDistanceToAdaptNotch();
        // The status is set without animation before the exit animator is requested; it is set
        // back to false in the no-animator branch.
        mHwSearchAnimation.setStatusWithoutAnimator(true);
        mExitSearchAnimation = mHwSearchAnimation.getAnimator(false);
        // Looked up once so the end handler can restore the search layout's padding.
        final SearchView searchLayout =
                mSearchTypeView.findViewById(R.id.search_layout);
        if (mExitSearchAnimation != null) {
            // While the exit runs the search box and cover take no input; cancelling gives input
            // back.
            mExitSearchAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    mSearchTypeView.enableSearchTypeView(false);
                    setAnimCoverClickable(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    exitSearchAnimationEnd(searchLayout, searchTypeMaxPadding);
                }

                // A cancelled exit keeps search open, so the search box is re-enabled and the
                // cover becomes clickable again if still visible.
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    mSearchTypeView.enableSearchTypeView(true);
                    if (mAnimCover != null && mAnimCover.getVisibility() == View.VISIBLE) {
                        setAnimCoverClickable(true);
                    }
                }
            });
            // Uses the exit animator's duration for the companions; the tab fade takes half of it.
            final long totalDuration = mExitSearchAnimation.getTotalDuration();
            final Animator searchMarginAnimator = setSearchMarginAnimation(totalDuration, false, margin);
            final Animator searchPaddingAnimator = setSearchPaddingAnimation(totalDuration, false,
                    searchTypeMaxPadding);
            final Animator animCoverAlphaAnimator = setAnimCoverSearchAnimationAlpha(totalDuration,
                    false);
            final Animator subTabWidgetAlphaAnimator = setSubTabWidgetSearchAnimationAlpha(
                    totalDuration, false);

            // HwSearchAnimation and four animators run together
            AnimatorSet exitSearchAnimatorSet = new AnimatorSet();
            if (mExitSearchAnimation != null) {
                exitSearchAnimatorSet.playTogether(mExitSearchAnimation,
                        searchMarginAnimator,
                        searchPaddingAnimator,
                        animCoverAlphaAnimator,
                        subTabWidgetAlphaAnimator);
                exitSearchAnimatorSet.start();
                LogUtils.info(TAG, "Run exitSearchAnimation set.");
            }
        } else {
            // With no animator the end state is applied directly and the status flag is reset.
            exitSearchAnimationEnd(searchLayout, searchTypeMaxPadding);
            mHwSearchAnimation.setStatusWithoutAnimator(false);
        }
    }

    /**
     * Cancels whichever search animation is running so a new one starts from a known state.
     */
    private void cancelSearchAnimationIfNeed() {
        // cancel exit animation and enter animation when showing exit animation
        if (isAnimatorRunning(mExitSearchAnimation)) {
            LogUtils.warn(TAG, "showExitSearchAnimation -> mExitSearchAnimation is running");
            mExitSearchAnimation.cancel();
        }
        if (isAnimatorRunning(mEnterSearchAnimation)) {
            LogUtils.warn(TAG, "showExitSearchAnimation -> mEnterSearchAnimation is running");
            mEnterSearchAnimation.cancel();
        }
    }

    /**
     * Restores the collapsed layout after exit: symmetric padding on the search layout, tabs and
     * cover hidden, the search box enabled, and its horizontal padding cleared.
     */
    private void exitSearchAnimationEnd(SearchView searchLayout, final int searchTypeMaxPadding) {
        if (searchLayout == null || mSubTabWidget == null || mAnimCover == null) {
            LogUtils.warn(TAG, "exitSearchAnimationEnd -> "
                    + "searchView or mSubTabWidget or mAnimCover is null");
            return;
        }

        // Both sides get the maximum padding, the same as before the enter animation shrank the
        // start side.
        searchLayout.setPaddingRelative(searchTypeMaxPadding, 0, searchTypeMaxPadding, 0);
        mSubTabWidget.setVisibility(View.GONE);
        mAnimCover.setVisibility(View.GONE);
        mSearchTypeView.enableSearchTypeView(true);
        // Clears the notch start and end padding from setDistanceToAdaptNotch, keeping top and
        // bottom.
        mSearchTypeView.setPaddingRelative(0, mSearchTypeView.getPaddingTop(),
                0, mSearchTypeView.getPaddingBottom());
    }

    /**
     * When the list starts scrolling outside normal list mode, the keyboard is hidden, but only if
     * the list reports that input should be cleared.
     */
    @Override
    public void onScrollStateChanged(boolean scrolling) {
        final EmailModuleController controller = mEmailModule.getController();
        // In plain conversation list mode no search input exists, so scrolling there leaves the
        // keyboard alone.
        if (controller != null && scrolling && !controller.getViewMode().isConversationList()) {
            if (mListView.getIsNeedClearInput()) {
                controller.hideInputMethod();
            }
        }
    }

    /**
     * Sets the choice mode of the list view.
     *
     * @param choiceMode
     */
    private void setChoiceMode(int choiceMode) {
        mListView.setChoiceMode(choiceMode);
    }

    /**
     * Clears the current checked item and disables choice mode of the list.
     */
    public void setChoiceNone() {
        // clear the previous selection
        clearChoicesAndActivated();
        // set list choice mode
        setChoiceMode(ListView.CHOICE_MODE_NONE);
    }

    /**
     * Goes back to single choice after CAB mode, so the open conversation can be highlighted
     * again.
     */
    public void revertChoiceMode() {
        final int mode = getDefaultChoiceMode();
        setChoiceMode(mode);
    }

    /**
     * Undoes the registrations from onCreateView and onActivityCreated. Observers are nulled after
     * unregistering so a second call skips them, and super runs last.
     */
    @Override
    public void onDestroyView() {
        LogUtils.debug(TAG, "onDestroyView %s", this);
        // Closes the tip popup so it does not outlive the view it is anchored to.
        dismissPopupWindowIfNeeded();
        mListAdapter.destroy();
        EmailModuleController controller = mEmailModule.getController();
        controller.getViewMode().removeListener(this);
        if (mSearchTypeView != null) {
            controller.getViewMode().removeListener(mSearchTypeView);
        }
        if (mFolderObserver != null) {
            mFolderObserver.unregisterAndDestroy();
            mFolderObserver = null;
        }
        // Unregistered from the same controller it was registered with in onActivityCreated.
        if (mConversationCursorObserver != null) {
            controller.unregisterConversationListObserver(mConversationCursorObserver);
            mConversationCursorObserver = null;
        }
        // Stops account updates so the footer is no longer touched after the view is gone.
        mAccountObserver.unregisterAndDestroy();
        // Drops the search type listener that tab selections dispatch to.
        SearchHelper.removeSearchTypeChangeListener();
        // 注销网络监听事件
        unregisterNetworkReceiver(getActivity().getApplication());
        // 搜索动画
        if (isAnimatorRunning(mEnterSearchAnimation)) {
            // Cancelled and dropped so its listeners do not touch destroyed views.
            mEnterSearchAnimation.cancel();
            mEnterSearchAnimation = null;
        }
        if (isAnimatorRunning(mExitSearchAnimation)) {
            mExitSearchAnimation.cancel();
            mExitSearchAnimation = null;
        }
        // The folder popup belongs to this list, so it is closed with the view.
        EmailModuleController moduleController = mEmailModule.getController();
        moduleController.dismissFolderWindowIfNeeded();
        // super runs after cleanup because the steps above still use the views.
        super.onDestroyView();
    }

    /**
     * Long press starts selection. If swipe options are open it only closes them; during search
     * entry it is consumed without effect; rows that are not toggleable return false so the list
     * handles them itself.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        LogUtils.info(TAG, "onItemLongClick");
        // If options are showing, close them instead of starting the selection
        if (isOptionsViewShowing()) {
            ((SimpleCursorSwipeAdapter) mListAdapter).closeAllItems();
            return true;
        }
        // Special views and the footer are not ToggleableItem, so false lets the list deal with
        // them.
        if (!(view instanceof ToggleableItem)) {
            return false;
        }
        // forbidden list Item LongClick select conversation in search mode
        if (mEmailModule != null
                && mEmailModule.getController().getViewMode().isEnterSearchMode()) {
            // true consumes the press so no selection starts while the search box is active.
            return true;
        }
        // The row decides whether to toggle its selection or start a drag and returns whether it
        // handled the press.
        return ((ToggleableItem) view).toggleSelectedStateOrBeginDrag();
    }

    /**
     * Tap handling: draft double taps ignored outside CAB mode, PC double tap for full screen,
     * open options closed, taps ignored while a search animation runs; then the row's selection is
     * toggled in CAB mode or the conversation is opened.
     */
    @Override
    public void onListItemClick(android.widget.ListView listView, View view, int position, long id) {
        // Read once so every branch below sees the same CAB state even if the tap changes it.
        final boolean isCabMode = mSelectedSet.isCabMode();
        // Only in drafts are rapid repeat taps dropped, and only outside CAB mode, so selection
        // taps are not lost.
        if (mFolder != null && mFolder.isDraft()) {
            if (DoubleClickUtil.isDoubleClick(view.getId()) && !isCabMode) {
                return;
            }
        }
        // Runs before the checks below, so a double tap on PC can go full screen even when the
        // second tap is later ignored.
        enterFullScreenIfDoubleClickOnPc(position);
        // if options state showing, close options window when it is clicked
        if (isOptionsViewShowing()) {
            ((SimpleCursorSwipeAdapter) mListAdapter).closeAllItems();
            return;
        }

        // A null result covers special rows and cursor failures; such taps are ignored.
        Conversation conv = getConversationByCursor(position);
        if (conv == null) {
            LogUtils.warn(TAG, "onListItemClick-->conv is null!");
            return;
        }
        // if Animation is running when list item clicked, don't response
        if (isAnimatorRunning(mEnterSearchAnimation)
                || isAnimatorRunning(mExitSearchAnimation)) {
            LogUtils.warn(TAG, "onListItemClick-->Search Animation is Running!");
            return;
        }

        if (mFolder != null) {
            LogUtils.info(TAG, "onListItemClick-> position=%d, conv id=%d, folder id=%d, type=%d",
                    position, conv.id, mFolder.id, mFolder.type);
        }
        // Non-toggleable views such as special rows are not opened here.
        if (view instanceof ToggleableItem) {
            if (isCabMode) {
                ((ToggleableItem) view).toggleSelectedState();
            } else {
                final EmailModuleController controller = mEmailModule.getController();
                // Opening a single conversation from the unread box hides the select-email prompt;
                // aggregation groups leave it.
                if (controller != null && mFolder != null && mFolder.isUnreadBox() &&
                        !conv.isAggregationGroup()) {
                    controller.setSelectEmailPromptVisibility(View.GONE);
                }
                // An empty snippet means the body may be missing, so it is loaded in the
                // background first; the conversation opens only if a body exists, otherwise a
                // toast is shown.
                if (TextUtils.isEmpty(conv.getSnippet())) {
                    new LoadBodyTask(getContext(), conv, position)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showItemClickConversation(position, conv);
                }
            }
        }
    }

    /**
     * Opens the conversation at the position, highlights it on PC, and records a usage statistic:
     * one for chat mode, another for non-aggregated rows; aggregation groups record nothing here.
     */
    private void showItemClickConversation(int position, Conversation conv) {
        final EmailModuleController controller = mEmailModule.getController();
        // viewConversation sets the controller's current conversation and checks the row.
        viewConversation(position);
        // set the current conversation selected.
        setListItemSelectionOnPc(position);
        // The statistic id depends on the mode; aggregation items are left to another screen.
        if (controller != null && controller.isChatMode()) {
            EmailBigDataReport.reportWithoutData(1160);
        } else if (controller != null && !controller.isAggregationItem(conv)) {
            // aggregation group conversation is report at aggregation fragment
            EmailBigDataReport.reportWithoutData(1014);
        }
    }

    /**
     * Loads a message body off the main thread and opens the conversation only if a body exists.
     */
    private class LoadBodyTask extends AsyncTask<Void, Void, EmailContent.Body> {
        private Context mContext;
        private Conversation mConversation;
        private int mPosition;

        private LoadBodyTask(Context context, Conversation conversation, int position) {
            mContext = context;
            mConversation = conversation;
            mPosition = position;
        }

        /**
         * Runs on a pool thread and reads the body by the conversation id.
         */
        @Override
        protected EmailContent.Body doInBackground(Void... params) {
            return EmailContent.Body.restoreBodyWithMessageId(mContext, mConversation.id);
        }

        /**
         * Back on the main thread; the position saved at tap time is used, so the list must not
         * have shifted in between.
         */
        @Override
        protected void onPostExecute(EmailContent.Body body) {
            super.onPostExecute(body);
            // A missing body shows an error toast instead of opening an empty conversation.
            if (body == null) {
                LogUtils.info(TAG, "Draft folder body is null");
                HwUtils.showToastLong(mContext, R.string.error_loading_message_body_toast_in_list);
            } else {
                showItemClickConversation(mPosition, mConversation);
            }
        }
    }
    /**
     * If distance between this click and previous click is at most 500 milliseconds, and position equals to previous
     * position, next step is enter full screen mode, otherwise record this click time. For PC Mode only.
     * @param previousPosition
     */
    private void enterFullScreenIfDoubleClickOnPc(int previousPosition) {
        // Returns at once on the device's own display; the double-tap path is only for a projected
        // display.
        if (Utils.isDisplayOnSelf(getContext())) {
            return;
        }
        final long currentClickTimeMillis = System.currentTimeMillis();
        // Example: taps at 1000 ms and 1400 ms on row 4 are 400 ms apart, at most 500, so full
        // screen starts; a tap on row 5 or after 600 ms is stored as a new first tap.
        if (currentClickTimeMillis - mPreviousClickTimeMillis <= 500 && mPreviousClickPosition == previousPosition) {
            // Reset after a match so a third tap starts a new pair rather than toggling again.
            mPreviousClickTimeMillis = 0L;
            mPreviousClickPosition = -1;
            changeFullScreenWhenListItemDoubleClick(previousPosition);
        } else {
            mPreviousClickTimeMillis = currentClickTimeMillis;
            mPreviousClickPosition = previousPosition;
        }
    }

    //if two click has a interval 500 millisecond, then entry full screen
    private long mPreviousClickTimeMillis = 0L;
    /**
     * -1 matches no real row, so the first tap after a reset never counts as a double tap.
     */
    private int mPreviousClickPosition = -1;

    /**
     * 双击列表项会话进入全屏
     *
     * @param position position
     */
    private void changeFullScreenWhenListItemDoubleClick(int position) {
        // Open swipe options take priority, so the double tap does nothing.
        if (isOptionsViewShowing()) {
            return;
        }
        final Conversation conversationFirst = getConversationByCursor(position);
        // Only a single conversation outside CAB mode goes full screen; aggregation groups and
        // selection mode are skipped.
        if (conversationFirst != null && !mSelectedSet.isCabMode() && !conversationFirst.isAggregationGroup()) {
            final EmailModuleController moduleController = mEmailModule.getController();
            moduleController.changeFullScreenAndUpdateActionbar(true);
            moduleController.markConversationReadInFullScreen();
        }
    }

    /**
     * 根据给定位置获取邮件
     * @param position 给定位置
     * @return 邮件
     */
    private Conversation getConversationByCursor(int position) {
        // Returns the conversation at the adapter position, or null when there is no cursor row or
        // reading it fails with an index error.
        ConversationCursor cursor = getConversationCursor(position);
        if (cursor != null) {
            // The cursor is already positioned by the adapter, so reading it gives the row for the
            // position.
            try {
                return cursor.getConversation();
            } catch (CursorIndexOutOfBoundsException e) {
                LogUtils.info(TAG, "CursorIndexOutOfBoundsException:" + e.getMessage());
            } catch (ArrayIndexOutOfBoundsException e) {
                LogUtils.info(TAG, "ArrayIndexOutOfBoundsException:" + e.getMessage());
            }
        }
        return null;
    }

    /**
     * On PC the list scrolls the opened row into view; on the device's own display the list is
     * left where it is.
     */
    private void setListItemSelectionOnPc(int position) {
        if (!Utils.isDisplayOnSelf(getContext())) {
            mListView.setSelection(position);
        }
    }

    /**
     * Reapplies the divider, restores scroll once, adds the selection observer, clears
     * notifications and handles the tip and folder popup.
     */
    @Override
    public void onResume() {
        LogUtils.debug(TAG, "ListSaveRestore->onResume");
        super.onResume();
        // The divider depends on chat mode, which may have changed while paused.
        setListViewDivider();
        ConversationCursor cursor = getConversationListCursor();
        // Restoring needs a cursor; without one onCursorUpdated restores later.
        if (cursor != null) {
            // restore list's scroll position
            LogUtils.debug(TAG, "ListSaveRestore->onResume->restoreLastScrolledPosition start");
            restoreLastScrolledPosition();
        }
        // Paired with removal in onPause, so selection callbacks arrive only while resumed.
        mSelectedSet.addObserver(mConversationSetObserver);
        // Clears this account's notifications now that its list is on screen.
        sendClearNotificationMsg();
        // Runs after layout is back so the anchor can be visible.
        showPopupWindowIfNeed();
        closeFolderListWindowIfNeed();
    }

    /**
     * Passes the current account to the notification helper so it can clear notifications as
     * needed.
     */
    private void sendClearNotificationMsg() {
        LogUtils.info(TAG, "sendClearNotificationMsg->clear notifications if need");
        NotificationUtils.sendClearNotificationIfNeed(mAccount);
    }

    /**
     * Removes the selection observer and saves the scroll position for the folder.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Paired with the add in onResume.
        mSelectedSet.removeObserver(mConversationSetObserver);
        // Save the scroll position in the current list view
        saveLastScrolledPosition();
    }

    /**
     * Starts the timestamp loop and lets the customization hook register its roaming tip receiver
     * and request a refresh.
     */
    @Override
    public void onStart() {
        super.onStart();
        // One post starts the loop; each run posts the next.
        mHandler.postDelayed(mUpdateTimestampsRunnable, sTimestampUpdateInterval);
        // Created again here in case onActivityCreated returned before creating it.
        if (mCustConversationListFragment == null) {
            mCustConversationListFragment = (HwCustConversationListFragment) HwCustUtils
                    .createObj(HwCustConversationListFragment.class, new Object[] {});
        }
        if (mCustConversationListFragment != null) {
            mCustConversationListFragment.setRoamingTipReceiver(getContext(), this);
            mCustConversationListFragment.requestListRefreshIfNeeded(this);
        }
    }

    /**
     * 关闭已弹出的选项，若存在
     */
    @Override
    public void onStop() {
        super.onStop();
        // Stops the timestamp loop that onStart started.
        mHandler.removeCallbacks(mUpdateTimestampsRunnable);
        closeShownOptionsIfNeed();
        // The adapter's delayed refresh is switched off so it does not wait past stopping.
        AnimatedAdapter adapter = getAnimatedAdapter();
        if (adapter != null) {
            adapter.setIfNeedDelayRefreshList(false);
        }
        if (mCustConversationListFragment != null) {
            mCustConversationListFragment.unregisterRoamingTipReceiver(getContext());
        }
    }

    /**
     * get ListView previous page ViewMode
     * @return int ViewMode
     */
    private int getPreviousMode() {
        // Returns 0 when the controller is missing, so mode checks fall to the default.
        EmailModuleController emc = mEmailModule.getController();
        if (emc == null) {
            return 0;
        }
        return emc.getViewMode().getPreviousMode();
    }

    /**
     * Returns the current view mode, or 0 without a controller.
     */
    private int getCurrentMode() {
        EmailModuleController emc = mEmailModule.getController();
        if (emc == null) {
            return 0;
        }
        return emc.getViewMode().getMode();
    }

    /**
     * Updates everything that depends on the mode: action bar, tabs, cover, checked row, toolbar,
     * search box, list, footer, compose button, overscroll and accessibility.
     */
    @Override
    public void onViewModeChanged(int newMode) {
        LogUtils.info(TAG, "onViewModeChanged newMode = %s", newMode);
        // The action bar is updated first so its search state matches what the rest reads.
        mActionBarView.onViewModeChanged(newMode);
        // Tab selection follows the stored search type, or the first tab outside search results.
        updateSubTabs();
        updateHalfTransparentCoverVisibiliy(newMode);
        // List modes clear the checked row so no old highlight remains.
        if (ViewMode.isListMode(newMode)) {
            clearChoicesAndActivated();
        }
        // Toolbar buttons depend on mode; read, unread and move are hidden in search modes.
        setViewsOnListToolBar();
        // The search box is shown in search entry and result lists, and on two-pane for a
        // conversation opened from results.
        setSearchTypViewVisble(isShowSearchTypeView(newMode));
        mListView.onViewModeChanged(newMode);
        if (mFooterView != null) {
            mFooterView.isEnterSearchMode(ViewMode.isEnterSearchMode(newMode));
            mFooterView.setLoadMoreViewImportantForAccessibility();
        }
        // close the shown options for this mode
        if (newMode == 7) {
            closeShownOptionsIfNeed();
        }
        // The compose button is hidden in search modes and CAB mode.
        showOrHideFloatingButton();

        // set topOverSwipeRefreshEnabled,if view change mode from List to other,
        // set topOverSwipeRefreshEnabled false
        updateTopOverScrollEnableState();
        // While the search box is active the appbar and list are removed from accessibility, and
        // added back otherwise.
        if (ViewMode.isEnterSearchMode(newMode)) {
            getAppbarController().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mListView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        } else {
            getAppbarController().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            mListView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }

    /**
     * Computes the margin and padding for the enter animation and fetches the cover. Example: a 48
     * px back view and 24 px side margin give a 72 px margin.
     */
    public void showEnterSearchAnimation() {
        if (mBackView == null || mSearchTypeView == null || mHwSearchAnimation == null) {
            LogUtils.warn(TAG, "showEnterSearchAnimation() -> view is null.");
            return;
        }
        // Uses the layout width of the back view, since it may not be measured yet.
        final int backViewWidth = mBackView.getLayoutParams().width;
        final int marginLeftRight = (int) getResources().getDimension(R.dimen.search_result_margin_left_right);
        final int margin = marginLeftRight + backViewWidth;
        final SearchView searchView = mSearchTypeView.findViewById(R.id.search_layout);
        final int searchTypeMaxPadding = searchView.getPaddingEnd();

        // The animation needs to know whether the appbar is active to decide how it moves.
        mHwSearchAnimation.setAppbarExpandable(mAppbarController.isActived());
        final EmailModuleController controller = mEmailModule.getController();
        if (controller != null) {
            // The cover comes from the controller; without it the animation is not started.
            mAnimCover = controller.getAnimCover();
            if (mAnimCover == null) {
                LogUtils.warn(TAG, "showEnterSearchAnimation() -> mAnimCover is null");
                return;
            }
            // The controller moves the cover down so it does not cover the tabs.
            controller.setAnimCoverTopMarginAvoidSubTab();
        }
        showEnterSearchAnimation(margin, searchTypeMaxPadding);
    }

    /**
     * Computes the same margin and padding as the enter path and starts the exit animation;
     * without a cover it does nothing.
     */
    public void showExitSearchAnimation() {
        if (mBackView == null || mSearchTypeView == null || mHwSearchAnimation == null) {
            LogUtils.warn(TAG, "showBackSearchAnimation() -> view is null.");
            return;
        }

        final EmailModuleController controller = mEmailModule.getController();
        if (controller != null) {
            // The cover is fetched again because the controller may return a different instance.
            mAnimCover = controller.getAnimCover();
        }
        if (mAnimCover == null) {
            LogUtils.warn(TAG, "showExitSearchAnimation() -> mAnimCover is null");
            return;
        }

        final int backViewWidth = mBackView.getLayoutParams().width;
        final int marginLeftRight =
                (int) getResources().getDimension(R.dimen.search_result_margin_left_right);
        final int margin = marginLeftRight + backViewWidth;
        final SearchView searchView = mSearchTypeView.findViewById(R.id.search_layout);
        final int searchTypeMaxPadding = searchView.getPaddingEnd();

        // Same appbar flag as on enter, so the exit mirrors the enter.
        mHwSearchAnimation.setAppbarExpandable(mAppbarController.isActived());
        // Only the exit path sets transform-together, and only when the appbar is active.
        mHwSearchAnimation.setTransformTogetherEnabled(mAppbarController.isActived());

        showExitSearchAnimation(margin, searchTypeMaxPadding);
    }

    /**
     * Reports whether the list is scrolling; search animations are not counted.
     */
    public boolean isAnimating() {
        return mListView != null && mListView.isScrolling();
    }

    /**
     * Clears the checked item of the list.
     */
    private void clearChoicesAndActivated() {
        // Only a single-choice checked row is cleared; INVALID_POSITION means nothing is checked.
        final int current = mListView.getCheckedItemPosition();

        if (current != ListView.INVALID_POSITION) {
            mListView.setItemChecked(current, false);
        }
    }

    /**
     * Opens the conversation at an adapter position through the list callbacks and checks its row.
     */
    public void viewConversation(int position) {
        LogUtils.info(TAG, "viewConversation(%d)", position);
        ConversationCursor cursor = getConversationCursor(position);
        if (cursor == null) {
            LogUtils.debug(TAG, "viewConversation()-->cursor is null !");
            return;
        }
        // The cursor was moved to the row by the adapter, so this reads that row.
        Conversation conv = cursor.getConversation();
        // Stores the cursor row, not the adapter position.
        conv.position = cursor.getPosition();
        // setSelected adds the special row count back: with two special rows and cursor row 3, row
        // 5 of the list is checked.
        setSelected(conv.position, true);
        // A failure in the callbacks is logged so a tap cannot crash the list.
        try {
            mCallbacks.onConversationSelected(conv);
        } catch (Exception ex) {
            LogUtils.error(TAG, "viewConversation->Exception ex: ", ex);
        }
    }

    /**
     * Returns the adapter's cursor for the position, or null when the item is not a cursor, the
     * lookup throws, or the cursor has no valid row.
     */
    private ConversationCursor getConversationCursor(int position) {
        ConversationCursor cursor = null;
        Object item = null;
        try {
            // The adapter may throw for positions outside its items; that is treated as no cursor.
            item = getAnimatedAdapter().getItem(position);
        } catch (Exception ex) {
            LogUtils.error(TAG, "getConversationCursor->Exception ex: ", ex);
        }
        // Special rows and the footer return other items, which end up as null.
        if (item instanceof ConversationCursor) {
            cursor = (ConversationCursor) item;
        } else {
            LogUtils.error(TAG,
                    "getConversation->this item is not ConversationCursor position=" + position);
        }
        // A negative position means the cursor is before its first row, which cannot be read.
        if (cursor != null && cursor.getPosition() >= 0) {
            return cursor;
        }
        LogUtils.error(TAG,
                "unable to open conv at cursor pos=%s cursor=%s getPositionOffset=%s", position,
                cursor, getAnimatedAdapter().getPositionOffset(position));
        return null;
    }

    /**
     * Marks the conversation at the given position as being selected.
     * @param position
     */
    public void setSelected(int position, boolean allowMultiSelect) {
        // With no choice mode nothing is checked, which happens during CAB mode.
        if (mListView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
            LogUtils.debug(TAG,
                    "ListSaveRestore->setSelected->ListView.CHOICE_MODE_NONE return directly.");
            return;
        }
        // Moves from cursor row to list row by adding the special rows that lead the list.
        position += getAnimatedAdapter().getSpecialViewSize();

        // The second argument arrives as the on flag, which only decides whether the list scrolls
        // smoothly to the row.
        setRawSelected(position, allowMultiSelect);
    }

    private void setRawSelected(int position, boolean on) {
        // CAB mode uses the selection set, so the single checked row is left alone.
        if (mListView.getChoiceMode() == ListView.CHOICE_MODE_NONE || mSelectedSet.isCabMode()) {
            LogUtils.debug(
                    TAG,
                    "ListSaveRestore->setRawSelected->mListView.getChoiceMode() == ListView.CHOICE_MODE_NONE) return;");
            return;
        }
        // Scrolling happens only when on is true.
        if (on) {
            LogUtils.debug(TAG,
                           "keypoint->ListSaveRestore->setRawSelected->smoothScrollToPosition start");
            mListView.smoothScrollToPosition(position);
        }
        // Rows in the drafts folder are never checked, so drafts show no open highlight.
        if (mListView.getAdapter() != null && (mFolder == null || !mFolder.isDraft())) {
            mListView.setItemChecked(position, true);
        }
    }

    /**
     * Returns the checked list row, or INVALID_POSITION when there is no list.
     */
    public int getSelectItemPosition() {
        if (mListView != null) {
            return mListView.getCheckedItemPosition();
        }
        return ListView.INVALID_POSITION;
    }

    /**
     * Returns null before onActivityCreated sets the callbacks.
     */
    private ConversationCursor getConversationListCursor() {
        return mCallbacks != null ? mCallbacks.getConversationListCursor() : null;
    }

    /**
     * Asks the adapter to redraw; a list in a state where notifying fails is only logged.
     */
    public void requestListRefresh() {
        LogUtils.debug(TAG, "requestListRefresh.");
        if (mListAdapter != null) {
            try {
                mListAdapter.notifyDataSetChanged();
            } catch (IllegalStateException e) {
                LogUtils.warn(TAG, "IllegalStateException when mListAdapter.notifyDataSetChanged()",
                        e.toString());
            }
        }
    }

    /**
     * Delegates to the list, which animates the rows out before running the action.
     */
    public void deleteListItemsWithAnimation(DestructiveAction listener) {
        if (mListView != null) {
            mListView.deleteItemsWithAnimation(listener);
        }
    }

    /**
     * Folder change handler called through mFolderObserver. A null folder is stored and nothing
     * else runs; otherwise the folder goes to the adapter, footer, error listener, action bar and
     * item model, then status and overscroll are refreshed.
     */
    private void onFolderUpdated(Folder folder) {
        LogUtils.debug(
                TAG,
                "ListSaveRestore->onFolderUpdated->isOldFolderNull:"
                + (mFolder == null ? true : false)
                + "; isNewFolderNull:" + (folder == null ? true : false));
        mFolder = folder;
        // A null folder is kept so later checks see that no folder is set.
        if (mFolder == null) {
            LogUtils.warn(TAG,
                          "ListSaveRestore->onFolderUpdated->mFolder == null, return directly.");
            return;
        }
        // Adapter and footer get the folder first so the refresh below draws with it.
        mListAdapter.setFolder(mFolder);
        if (mFooterView != null) {
            mFooterView.setFolder(mFolder);
        }
        // A failed last sync is reported; the false flag is passed to the error listener.
        if (!mFolder.wasSyncSuccessful()) {
            mErrorListener.onError(mFolder, false);
        }
        mActionBarView.setFolder(mFolder);

        LogUtils.debug(TAG, "onFolderUpdated->start onFolderStatusUpdated->-syncstatus-");
        // Sync status and header depend on the folder, so they are refreshed now.
        onFolderStatusUpdated();
        // Item views read folder data through the shared item model.
        ConversationItemViewModel.onFolderUpdated(mFolder);
        // set refresh over scroll state
        updateTopOverScrollEnableState();
    }

    /**
     * Runs on each controller cursor change: swaps the cursor, refreshes folder status, toolbar
     * padding, footer, search box and list padding.
     */
    public void onConversationListStatusUpdated() {
        // The cursor swap comes first so the status methods below read the new cursor.
        onCursorUpdated();

        LogUtils.debug(TAG, "onConversationListStatusUpdated->start onFolderStatusUpdated->-syncstatus-");
        onFolderStatusUpdated();
        if (mActionBarView != null) {
            // Two-pane layouts use padding type 2 and single-pane layouts type 1.
            int paddingType = mEmailModule.isTwoPane() ? 2 : 1;
            mActionBarView.updateToolbarPadding(false, paddingType);
        }
        final EmailModuleController moduleController = mEmailModule.getController();
        ConversationCursor conversationListCursor = moduleController.getConversationListCursor();
        // The footer visibility is decided from the controller's cursor after the swap.
        mListAdapter.setFooterVisibility(shouldShowFootView(conversationListCursor));
        mSearchTypeView.updateVisibility();
        // When the search box visibility and the list's top padding disagree, visible with 0
        // padding or gone with padding, the list recomputes its top padding.
        if ((mSearchTypeView.getVisibility() == View.VISIBLE && mListView.getPaddingTop() == 0)
                || (mSearchTypeView.getVisibility() == View.GONE && mListView.getPaddingTop() != 0)) {
            mListView.setConvSyncDisabledTipTopPadding();
        }
        // The container updates its own status from the same cursor.
        mConversationListView.updateStatus(conversationListCursor);
    }

    /**
     * Updates sync state, result header, empty view and appbar, header and compose button from the
     * current cursor.
     */
    private void onFolderStatusUpdated() {
        LogUtils.debug(TAG, "onFolderStatusUpdated.");
        // May stop the refresh indicator, so it runs before the header is redrawn.
        checkSyncStatus();

        ConversationCursor cursor = getConversationListCursor();
        // Same neutral status 0 as the handler when the cursor or its extras are missing.
        Bundle extras = cursor != null ? cursor.getExtras() : Bundle.EMPTY;
        int cursorStatus = 0;
        if(extras != null){
            cursorStatus = extras.getInt("cursor_status");
        }

        // update search result header now.
        updateSearchResultHeader(cursor);
        // Search results never show the empty placeholder or progress; an empty result only shows
        // the count bar.
        if (SearchHelper.isInsearchResult()) {
            setListEmptyView(null);
            mEmptyView.setVisibility(View.GONE);
            mEmptyProgress.setVisibility(View.GONE);
        } else {
            // Outside search the appbar and empty view follow the cursor, and the toolbar is
            // refreshed.
            updateAppbarStatus(cursor);
            setViewsOnListToolBar();
        }

        // During start-up the header is refreshed after a delay; a pending message blocks a second
        // one.
        if (HwUtils.isStartUpTime()) {
            // header update is delayed during start up
            if (!mHandler.hasMessages(MSG_CONVERSATION_LIST_FRAGMENT_UPDATE_HEADER)) {
                mHandler.sendEmptyMessageDelayed(MSG_CONVERSATION_LIST_FRAGMENT_UPDATE_HEADER,
                        MSG_CONVERSATION_LIST_FRAGMENT_UPDATE_HEADER_DELAY);
            }
        } else {
            // After start-up the header is refreshed at once with the cursor status.
            mConversationListView.updateHeader(cursorStatus, mFolder);
        }

        // The compose button depends on whether the VIP empty view is visible, so it is updated
        // last.
        showOrHideFloatingButton();
    }

    /**
     * 根据游标状态更新空视图、加载进度和appbar状态
     *
     * @param cursor the ConversationCursor
     */
    private void updateAppbarStatus(final ConversationCursor cursor) {
        // Handles three cases: no cursor, or an empty cursor while a chat id upgrade runs in chat
        // mode; an empty open cursor; and a cursor with rows.
        if (cursor == null || (cursor.getCount() == 0 && isUpgradeChatIdInChatMode())) {
            AnimatedAdapter listAdapter = mListAdapter;
            // In aggregation-related states the adapter may still have conversations from before,
            // which should stay in view while loading.
            boolean previousStateIsAggregationGroupImportant = listAdapter != null
                    && (listAdapter.isAggregationGroupMode()
                    || listAdapter.isSearchResultsAggregationMode()
                    || listAdapter.isPreviousAggregationModeForPad()
                    || listAdapter.isPreviousAggregationCurrentEnterSearch());

            // Counts as cached only when the previous state was aggregation-related and the
            // adapter still holds conversations.
            boolean hadCachedConversation = previousStateIsAggregationGroupImportant
                    && listAdapter.getConversationCount() > 0;

            // A missing cursor with nothing cached shows the empty view; a missing cursor with
            // cached rows, or the chat upgrade case, shows progress.
            if (cursor == null && !hadCachedConversation) {
                showEmptyViewOnUpdateAppbarStatus();
            } else {
                // While loading, the progress is the list's empty view, and the appbar is
                // collapsed and deactivated so it does not expand over nothing.
                LogUtils.info(TAG, "onFolderStatusUpdated cursor is null, show the loading ProgressBar");
                setListEmptyView(mEmptyProgress);
                mEmptyView.setVisibility(View.GONE);
                mAppbarController.setExpanded(false, false);
                mAppbarController.setActived(false);
            }
            return;
        }

        // A closed cursor skips this branch and falls through to activation.
        if (!cursor.isClosed() && cursor.getCount() == 0) {
            showEmptyViewOnUpdateAppbarStatus();
            return;
        }

        final EmailModuleController controller = mEmailModule.getController();
        // Activates the expandable appbar once, outside CAB mode; later calls see it active and
        // skip. Tablets outside search also expand it.
        if (!mIsInCabMode && controller != null && controller.isHwAppBarExpandable(getResources())
                && !mAppbarController.isActived()) {
            // At most this action is executed once
            final ViewMode mode = controller.getViewMode();
            // setExpandedStatus on Tablet Mode
            if (Utils.isTabletDevice() && mode != null && !mode.isEnterSearchMode()
                    && !mode.isSearchMode()) {
                mAppbarController.setExpanded(true, false);
            }
            mAppbarController.setActived(true);
        }
    }

    /**
     * Shows the empty view and progress-free placeholder, activating and expanding the appbar when
     * expandable.
     */
    private void showEmptyViewOnUpdateAppbarStatus() {
        mEmptyProgress.setVisibility(View.GONE);
        showEmptyView();
        final EmailModuleController controller = mEmailModule.getController();
        // The appbar is expanded once here, when it is expandable and not yet active.
        if (controller != null && controller.isHwAppBarExpandable(getResources())
                && !mAppbarController.isActived()) {
            mAppbarController.setExpanded(true, false);
            mAppbarController.setActived(true);
        }
        if (mListAdapter != null) {
            mListAdapter.setFooterVisibility(false);
        }
        // Set last so the list shows the placeholder configured above.
        setListEmptyView(mEmptyView);
    }

    /**
     * Swaps the adapter to the current cursor. Returns before onActivityCreated has set the
     * callbacks and adapter.
     */
    private void onCursorUpdated() {
        if (mCallbacks == null || mListAdapter == null) {
            return;
        }
        ConversationCursor conversationListCursor = mCallbacks.getConversationListCursor();
        EmailModuleController controller = mEmailModule.getController();
        // The controller updates its conversation panel before the list changes.
        controller.updateConversationPanel();
        // We want to make sure the previous list position is saved before clearing the
        // adapter.
        if (conversationListCursor == null && mListAdapter.getCursor() != null) {
            saveLastScrolledPosition();
        }
        LogUtils.debug(TAG, "onCursorUpdated->start swapcursor.");
        try {
            // A swap failure is logged, leaving the previous cursor in the adapter.
            mListAdapter.swapCursor(conversationListCursor);
        } catch (Exception e) {
            LogUtils.error(TAG, "onCursorUpdated()-->Exception: ", e);
        }
        // The hash stands in for object identity; 0 means no cursor.
        int cursorHashCode = conversationListCursor == null ? 0 : conversationListCursor.hashCode();
        // The same non-zero hash means the same cursor came again, so the adapter is told that
        // data changed and the divider is reapplied.
        if (mConversationCursorHash == cursorHashCode && mConversationCursorHash != 0) {
            mListAdapter.notifyDataSetChanged();
            setListViewDivider();
        }
        // Stored for the next call.
        mConversationCursorHash = cursorHashCode;
        if (conversationListCursor != null) {
            try {
                // Only a non-empty cursor is marked seen and triggers the one-time scroll restore;
                // failures are logged.
                if (conversationListCursor.getCount() > 0) {
                    conversationListCursor.markContentsSeen();
                    restoreLastScrolledPosition();
                }
            } catch (Exception e) {
                LogUtils.warn(TAG, "onCursorUpdated Unknown exception");
            }
        }

        // Highlights the controller's current conversation in the refreshed list.
        Conversation conv = mCallbacks.getCurrentConversation(false);
        controller.setListSelectedItem(conv, true);
    }

    /**
     * Stops the pull-down refresh indicator, if the container exists.
     */
    void forceRefreshStop() {
        // Stop list refresh
        if (mConversationListView != null) {
            mConversationListView.onSyncFinished();
        }
    }

    /**
     * Stops the refresh indicator when syncing is over: at once without a folder; for combined
     * accounts only when the folder can sync and every account has finished; otherwise when the
     * folder is not syncing.
     */
    private void checkSyncStatus() {
        // Without a folder nothing is syncing, so the indicator stops.
        if (mFolder == null) {
            LogUtils.warn(TAG, "CLF.checkSyncStatus() mFolder == null");
            // Stop list refresh
            mConversationListView.onSyncFinished();
        } else if (mAccount.isCombinedAccount()) {
            // A combined account depends on all its accounts, so one finished sync is not enough.
            if (Utils.isFolderSyncable(mFolder) && HwUtils.isAllAccountSyncFinished(
                mEmailModule.getActivity().getContentResolver())) {
                // sync finished for all accounts, stop list refresh
                mConversationListView.onSyncFinished();
            }
        } else {
            // Remove progress wheel if syncing has stopped.
            if (mFolder.isSyncInProgress()) {
                // Still syncing, so the indicator stays.
                LogUtils.info(TAG, "CLF.checkSyncStatus still syncing->-syncstatus-");
            } else {
                LogUtils.info(TAG, "CLF.checkSyncStatus done syncing->-syncstatus-");
                // Stop list refresh
                mConversationListView.onSyncFinished();
                // In search results the footer keeps its own state, so only list mode hides its
                // loading state.
                if (mFooterView != null && !SearchHelper.isInsearchResult()) {
                    mFooterView.hideLoading(getConversationListCursor());
                }
            }
        }
    }

    /**
     * Lets the container show the sync status bar.
     */
    protected void showSyncStatusBar() {
        mConversationListView.showSyncStatusBar();
    }

    /**
     * 半透明遮罩层显示和隐藏的条件
     *
     * @param newMode newMode
     */
    private void updateHalfTransparentCoverVisibiliy(int newMode) {
        // The cover is shown exactly while the search box is active.
        final EmailModuleController controller = mEmailModule.getController();
        LogUtils.debug(TAG, "updateHalfTransparentCoverVisibiliy->"
                + ViewMode.isEnterSearchMode(newMode));
        controller.setCoverVisibility(ViewMode.isEnterSearchMode(newMode));
    }

    /**
     * Saves the list's state under the folder URI and this fragment's tag, so each folder keeps
     * its own position.
     */
    private void saveLastScrolledPosition() {
        // Without a folder URI there is no key, and without a cursor there is nothing worth
        // saving.
        if (mFolder == null || mFolder.conversationListUri == null || mListAdapter.getCursor() == null) {
            LogUtils.warn(TAG, "ListSaveRestore->saveLastScrolledPosition-> "
                    + "mListAdapter.getCursor() is null or mFolder is null or mFolder.conversationListUri is null, return directly.");
            return;
        }
        // Remember where the list was scrolled to so we can revert back.
        Parcelable savedState = mListView.onSaveInstanceState();

        LogUtils.debug(TAG, "ListSaveRestore->saveLastScrolledPosition->savedState:" + savedState);
        try {
            // A failure in the list handler is logged so pausing continues.
            mEmailModule.getListHandler().setConversationListScrollPosition(
                        mFolder.conversationListUri.toString(), savedState, getTag());
        } catch (Exception e) {
            LogUtils.warn(TAG, "ListSaveRestore->saveLastScrolledPosition, Unknown exception");
        }
    }

    /**
     * Applies the saved state for the current folder once per instance; a folder with no URI
     * leaves the flag unset so a later call can try again.
     */
    private void restoreLastScrolledPosition() {
        LogUtils.debug(TAG, "ListSaveRestore->restoreLastScrolledPosition");
        // Once restored, later cursor updates and resumes leave the position alone.
        if (mIsScrollPositionRestored) {
            return;
        }
        if (mFolder != null && mFolder.conversationListUri != null) {
            LogUtils.debug(
                    TAG,
                    "ListSaveRestore->restoreLastScrolledPosition, "
                            + "!mIsScrollPositionRestored && mFolder != null");
            // We need to check if we have a saved scroll position.
            String folderUri = mFolder.conversationListUri.toString();
            // Uses the same folder URI and tag key as saveLastScrolledPosition.
            Parcelable scrollPosition = mEmailModule.getListHandler()
                    .getConversationListScrollPosition(folderUri, getTag());
            // Attempt to restore list viewing position
            if (scrollPosition != null) {
                LogUtils.debug(
                        TAG,
                        "ListSaveRestore->restoreLastScrolledPosition, restore list,"
                                + "savedState:" + scrollPosition);
                mListView.onRestoreInstanceState(scrollPosition);
            } else {
                LogUtils.debug(TAG, "ListSaveRestore->restoreLastScrolledPosition check if from"
                        + " conversation to list.");
            }

            // Set even when nothing was saved, so a later save cannot make the list jump on the
            // next cursor update.
            mIsScrollPositionRestored = true;
        }
    }

    /**
     * True only when the adapter exists and shows the time axis; selection changes then need a
     * full refresh.
     */
    private boolean isTimeAxisDisplay() {
        return mListAdapter != null && mListAdapter.isTimeAxisDisplay();
    }

    /**
     * Refreshes the list, tips, search layout, action bar, empty view and popups for the new
     * configuration, and collapses any open search.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // On a projected display the list is redrawn at once for the new size.
        if (!Utils.isDisplayOnSelf(getActivity())) {
            requestListRefresh();
        }
        // Open swipe options are reset and tip rows refreshed for the new layout.
        if (mListAdapter != null) {
            mListAdapter.resetOption();
            mListAdapter.refreshTipsIfNeeded();
        }

        // Big font scales measure the container themselves in getSearchTypeViewHeight, so the
        // fixed height is set only for normal scales.
        if (mSearchTypeView != null && !Utils.isBigFontScale()) {
            mSearchTypeView.setSearchContainerHeight();
        }
        // Search box and count bar follow whether the view context is a search result, and the bar
        // needs a non-empty query.
        final boolean isShow = ConversationListContext.isSearchResult(mViewContext);
        setSearchTypViewVisble(isShow);
        if (mSearchTypeView != null) {
            // 通知索引视图样式切换后重新布局搜索列表区域
            setSearchStatusViewVisibility(isShow && !TextUtils.isEmpty(SearchHelper.getCurrentQuery()));
        }
        // super runs after the search layout has been set up again.
        super.onConfigurationChanged(newConfig);
        final EmailModuleController controller = mEmailModule.getController();
        // 若进入搜索模式，请求退出搜索模式
        if (controller.getViewMode().isEnterSearchMode()) {
            // An open search is collapsed because its layout does not carry over to the new
            // configuration.
            controller.collapseSearch();
        }
        mActionBarView.onConfigurationChanged(newConfig);
        controller.updateBottomNavigationViewVisibility();
        controller.updateConversationPanel();
        // 空邮件列表提示视图样式更新
        if (mEmptyView.getVisibility() == View.VISIBLE) {
            showEmptyView();
        }
        // The tip popup is closed because its anchor may have moved.
        dismissPopupWindowIfNeeded();
        updateListItemViemBackGround();
        closeFolderListWindowIfNeed();
    }

    /**
     * Multi-window changes clear any selection and refresh the toolbar.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        LogUtils.info(TAG, "onMultiWindowModeChanged > isInMultiWindowMode = " + isInMultiWindowMode);
        // The selection is dropped rather than kept across the layout change.
        if (mSelectedSet.isCabMode()) {
            mSelectedSet.clear();
        }
        setViewsOnListToolBar();
        // The multi-window flag is stored only on devices matching the is18V9 check.
        if (Utils.is18V9(getContext()) && mListAdapter != null) {
            Utils.setInMultiWindowMode(isInMultiWindowMode);
        }
    }

    /**
     * Sets the bottom toolbar's buttons from selection, folder, mode and chat state, then sizes
     * the button row by how many are visible.
     */
    private void setViewsOnListToolBar() {
        if (mListCustomBottomToolBar == null) {
            return;
        }
        // Buttons are enabled only when something is selected.
        boolean enable = !mSelectedSet.isEmpty();
        final TextView selectAll = (TextView) mListCustomBottomToolBar
                .findViewById(R.id.toolbar_select_all_menu);
        final View markRead = mListCustomBottomToolBar.findViewById(R.id.toolbar_mark_read_menu);
        final View markUnread = mListCustomBottomToolBar
                .findViewById(R.id.toolbar_mark_unread_menu);
        final View discardDrafts = mListCustomBottomToolBar
                .findViewById(R.id.toolbar_discard_drafts_menu);
        // delete message
        final View delete = mListCustomBottomToolBar.findViewById(R.id.toolbar_delete_menu);
        // move
        final View moveTo = mListCustomBottomToolBar.findViewById(R.id.toolbar_move_to_menu);
        final View line = mListCustomBottomToolBar.findViewById(R.id.toolbar_line_nova);
        // The divider line takes the toolbar line color from the activity.
        if (line != null) {
            line.setBackgroundColor(getActivity().getColor(R.color.toolbar_line_nova));
        }
        final EmailModuleController controller = mEmailModule.getController();
        boolean chatMode = controller != null && controller.isChatMode();
        // In chat mode read, unread and move need at least one selected conversation that contains
        // an inbox conversation.
        boolean containsInboxConversation = isContainsInboxConversation(chatMode);
        setSelectAllView(selectAll);
        setReadAndUnreadVisiblity(markRead, markUnread, enable, containsInboxConversation, chatMode);
        setDeleteAndDiscardViewVisiblity(delete, discardDrafts, enable);
        setMoveViewVisiblity(moveTo, enable, containsInboxConversation);

        LinearLayout gridLayout = (LinearLayout) mListCustomBottomToolBar.findViewById(R.id.toolbar_multi_select_menu);
        // Assumes every child of the button row is a TextView; it counts the visible ones.
        int heightRemoveCount = 0;
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            if (((TextView) gridLayout.getChildAt(i)).getVisibility() == View.VISIBLE) {
                heightRemoveCount++;
            }
        }
        // Two visible buttons get weight sum 3; other counts use the count itself, so four buttons
        // give 4.
        if (heightRemoveCount == 2) {
            gridLayout.setWeightSum(3);
        } else {
            gridLayout.setWeightSum(heightRemoveCount);
        }
        // In PC cast mode the button row is made visible.
        if (HwPCUtilsEx.isPcCastMode()) {
            gridLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Outside chat mode returns true. In chat mode returns true only if a selected conversation
     * contains an inbox conversation, so an empty selection gives false.
     */
    private boolean isContainsInboxConversation(boolean isConversationMode) {
        boolean containsInboxANDNeedToNotify = true;
        // Chat mode starts from false and stops at the first match.
        if (isConversationMode) {
            // in chat mode at least one selected conversation must contain an inbox conversation
            containsInboxANDNeedToNotify = false;
            Iterator<Conversation> iterator = mSelectedSet.values().iterator();
            while (iterator.hasNext()) {
                Conversation conversation = iterator.next();
                if (conversation.isContainsInboxConversation()) {
                    containsInboxANDNeedToNotify = true;
                    break;
                }
            }
        }
        return containsInboxANDNeedToNotify;
    }

    /**
     * Shows the deselect icon, text and color when everything is selected, and the select-all ones
     * otherwise.
     */
    private void setSelectAllView(TextView selectAllView) {
        final Drawable drawable;
        final int resId;
        // Full selection means the selected count equals the cursor count; an empty cursor with an
        // empty selection also counts as full.
        if (isFullSelectModeForPad()) {
            drawable = getContext().getDrawable(R.drawable.ic_menu_selectall_checked);
            resId = R.string.action_mode_deselect_all;
            selectAllView.setTextColor(getContext().getColor(R.color.primary_activated_text_color));
        } else {
            drawable = getContext().getDrawable(R.drawable.ic_menu_selectall);
            resId = R.string.action_mode_select_all;
            selectAllView.setTextColor(getContext().getColor(R.color.toolbar_text_color));
        }
        selectAllView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        selectAllView.setText(resId);
    }

    /**
     * Shows exactly one of read and unread: neither in search mode or drafts, unread when every
     * selected conversation is read, read when any is unread.
     */
    private void setReadAndUnreadVisiblity(View markRead, View markUnread, boolean enable,
                                           boolean containsInboxCollection, boolean isConversationMode) {
        // Needs a non-null folder and a controller.
        boolean allowReadOrUnread = !ViewMode
                .isSearchMode(mEmailModule.getController().getViewMode().getMode())
                && !mFolder.isDraft();
        if (!allowReadOrUnread) {
            markRead.setVisibility(View.GONE);
            markUnread.setVisibility(View.GONE);
        } else {
            // One unread conversation is enough to offer mark read; an empty selection counts as
            // all read and offers unread, which is then disabled.
            Collection<Conversation> values = mSelectedSet.values();
            Iterator<Conversation> iterator = values.iterator();
            while (iterator.hasNext()) {
                Conversation conversation = iterator.next();
                if (!conversation.isRead(isConversationMode)) {
                    allowReadOrUnread = false;
                    break;
                }
            }
            // The button shown is enabled only with a selection that passes the inbox check.
            if (allowReadOrUnread) {
                markUnread.setEnabled(enable && containsInboxCollection);
                markUnread.setVisibility(View.VISIBLE);
                markRead.setVisibility(View.GONE);
            } else {
                markRead.setEnabled(enable && containsInboxCollection);
                markRead.setVisibility(View.VISIBLE);
                markUnread.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Drafts show discard in place of delete; without a folder delete is shown. The shown button
     * follows the selection state.
     */
    private void setDeleteAndDiscardViewVisiblity(View delete, View discardDrafts, boolean enable) {
        if (mFolder == null || !mFolder.isDraft()) {
            discardDrafts.setVisibility(View.GONE);
            delete.setVisibility(View.VISIBLE);
            delete.setEnabled(enable);
        } else {
            delete.setVisibility(View.GONE);
            discardDrafts.setVisibility(View.VISIBLE);
            discardDrafts.setEnabled(enable);
        }
    }

    /**
     * Move is shown only when the folder supports it and not in search; it is enabled only with a
     * selection that passes the inbox check.
     */
    private void setMoveViewVisiblity(View moveTo, boolean enable, boolean containsInboxCollection) {
        boolean visible = mFolder.isSupportMove()
                && !ViewMode.isSearchMode(mEmailModule.getController().getViewMode().getMode());
        moveTo.setVisibility(visible ? View.VISIBLE : View.GONE);
        moveTo.setEnabled(enable && containsInboxCollection);
    }

    /**
     * Wires each toolbar button that exists in the layout to the shared listener.
     */
    private void initListToolBarForPad(View listToolBar) {
        final View discardDrafts = listToolBar.findViewById(R.id.toolbar_discard_drafts_menu);
        if (discardDrafts != null) {
            discardDrafts.setOnClickListener(mListSelectToolbarOnClickListener);
        }
        final View markRead = listToolBar.findViewById(R.id.toolbar_mark_read_menu);
        if (markRead != null) {
            markRead.setOnClickListener(mListSelectToolbarOnClickListener);
        }
        final View markUnread = listToolBar.findViewById(R.id.toolbar_mark_unread_menu);
        if (markUnread != null) {
            markUnread.setOnClickListener(mListSelectToolbarOnClickListener);
        }
        final View moveTo = listToolBar.findViewById(R.id.toolbar_move_to_menu);
        if (moveTo != null) {
            moveTo.setOnClickListener(mListSelectToolbarOnClickListener);
        }
        final View delete = listToolBar.findViewById(R.id.toolbar_delete_menu);
        if (delete != null) {
            delete.setOnClickListener(mListSelectToolbarOnClickListener);
        }
        final View selectAll = listToolBar.findViewById(R.id.toolbar_select_all_menu);
        if (selectAll != null) {
            selectAll.setOnClickListener(mListSelectToolbarOnClickListener);
        }
    }

    /**
     * Compares selected and cursor counts; no cursor gives false.
     */
    private boolean isFullSelectModeForPad() {
        final ConversationCursor conversationListCursor = getConversationListCursor();
        return (conversationListCursor != null && mSelectedSet.size() == conversationListCursor
                .getCount());
    }

    /**
     * 列表页面显示或者隐藏列表更多视图接口
     * @param cursor 会话列表游标
     * @return true:显示列表更多，false:隐藏列表更多视图
     */
    boolean shouldShowFootView(ConversationCursor cursor) {
        if (mFooterView == null) {
            return false;
        }
        if (mIsAggregationRelatedMode) {
            // 会话分组主页面永远不显示列表更多
            return false;
        }
        // 更新列表更多视图状态
        final boolean here = mFooterView.updateStatus(cursor);
        // The footer's updateStatus runs first and its result counts only if a folder exists and
        // it is not of the excluded type.
        return here && (mFolder != null && !mFolder.isType(8));
    }

    /**
     * Sums the member counts over every row; 0 for a null or empty cursor.
     */
    private int getTotalConversationCount(ConversationCursor cursor) {
        if (cursor == null) {
            LogUtils.warn(TAG, "getTotalConversationCount->cursor == null ");
            return 0;
        }
        if (cursor.getCount() <= 0) {
            return 0;
        }
        int totalConversationCount = 0;
        // Moves the shared cursor, so its position after this method is past the last row.
        cursor.moveToFirst();
        // Rows with 3 and 2 members give 5.
        do {
            final Conversation conversation = cursor.getConversation();
            totalConversationCount += conversation.aggregationMemberCount;
        } while (cursor.moveToNext());
        // Large sums are not capped.
        return totalConversationCount;
    }

    /**
     * Opens the first conversation after a delay on pad: row 0 plus the special rows, with the
     * controller told the request comes from the handler.
     */
    void handleDelayOpenFirstMessage() {
        LogUtils.debug(TAG, "padissue->handleDelayOpenFirstMessage");
        ConversationCursor cursor = getConversationListCursor();
        if (cursor == null || cursor.getCount() <= 0) {
            LogUtils.warn(TAG,
                    "padissue->handleDelayOpenFirstMessage->cursor == null || cursor.getCount() <=0");
            return;
        } else {
            LogUtils.debug(TAG,
                    "padissue->handleDelayOpenFirstMessage-cursor.getCount():" + cursor.getCount());
            // Example: two special rows put the first conversation at list position 2.
            int firstPosition = 0 + getAnimatedAdapter().getSpecialViewSize();
            LogUtils.debug(TAG, "padissue->handleDelayOpenFirstMessage-position:" + firstPosition);
            final EmailModuleController moduleController = mEmailModule.getController();
            // Set before viewConversation so the controller can tell this open apart from a tap.
            moduleController.setIsFromHandlerForPad(true);
            viewConversation(firstPosition);
        }
    }

    /**
     * Opens the conversation with the given id unless it is already current or not in the cursor.
     */
    void handleDelayOpenTargetMessage(long destConversationId) {
        LogUtils.debug(TAG, "deleteissue->handleDelayOpenTargetMessage");
        ConversationCursor cursor = getConversationListCursor();
        if (cursor == null || cursor.getCount() <= 0) {
            LogUtils.warn(TAG,
                    "deleteissue->handleDelayOpenTargetMessage->cursor == null || cursor.getCount() <=0");
            return;
        }
        final EmailModuleController moduleController = mEmailModule.getController();
        // The current conversation is left alone to avoid reopening it.
        if (moduleController.getCurrentConversation(false) != null
                && moduleController.getCurrentConversation(false).id == destConversationId) {
            LogUtils.warn(TAG,
                    "deleteissue->handleDelayOpenTargetMessage->dest conversation id is the same"
                    + " whit current conversation id;");
            return;
        } else {
            // A negative position means the id is not in this cursor, and nothing is opened.
            int cursorPosition = cursor.getConversationPosition(destConversationId);
            LogUtils.debug(TAG,
                    "deleteissue->handleDelayOpenTargetMessage:cursorPosition:" + cursorPosition
                    + ";conversationId:" + destConversationId);
            // The cursor position is moved to the list position by adding the special rows.
            if (cursorPosition >= 0) {
                int destPosition = cursorPosition + getAnimatedAdapter().getSpecialViewSize();
                LogUtils.debug(TAG, "deleteissue->handleDelayOpenTargetMessage-position:"
                        + destPosition);
                moduleController.setIsFromHandlerForPad(true);
                viewConversation(destPosition);
            }
        }
    }

    /**
     * Closes swipe options only when they are open.
     */
    void closeShownOptionsIfNeed() {
        if (isOptionsViewShowing()) {
            ((SimpleCursorSwipeAdapter) mListAdapter).closeAllItems();
        }
    }

    /**
     * Closes all swipe options whatever their state.
     */
    void closeShownOptions() {
        if (mListAdapter != null) {
            mListAdapter.closeAllItems();
        }
    }

    /**
     * False without an adapter.
     */
    private boolean isOptionsViewShowing() {
        return mListAdapter != null && mListAdapter.getOptionsViewShowingState();
    }

    /**
     * Called with true when CAB mode is entered and false when it is left; updates the back icon,
     * list choice mode, search box, toolbars, overscroll, scrollbar and checkbox touch area.
     */
    void onCabModeChanged(final boolean animateDisappearing) {
        mActionBarView.updateBackIcon();
        // Visible rows are marked to clear their animations before the CAB animation starts.
        processTheUnexpectedAnmiIfExisted();
        // Entering CAB clears single choice so the selection set alone marks rows.
        if (animateDisappearing) {
            mSearchTypeView.onCabModeEntered();
            setChoiceNone();
            startEnterCabModeAnimation();
        } else {
            mSearchTypeView.onCabModeExited();
            // revert current choice mode
            revertChoiceMode();
            // On two-pane the open conversation is checked again after leaving CAB, posted so it
            // runs after the current message.
            if (mEmailModule.isTwoPane()) {
                // The check runs only when adapter, cursor, callbacks and current conversation are
                // all present.
                mHandler.post(() -> {
                    if (mListAdapter != null && mListAdapter.getConversationCursor() != null
                            && mCallbacks != null && mCallbacks.getCurrentConversation(false) != null) {
                        // set exit CabMode selected item to current opened ConversationItem
                        final ConversationCursor cur = mListAdapter.getConversationCursor();
                        // A negative position means the open conversation is not in the list, and
                        // nothing is checked.
                        final int selectedPosition =
                                cur.getConversationPosition(mCallbacks.getCurrentConversation(false).id);
                        if (selectedPosition >= 0) {
                            setSelected(selectedPosition, false);
                        }
                    }
                });
            }
            // Toolbar hides and compose button returns with the exit animation.
            startExitCabModeAnimation();
        }
        // Pull-down refresh depends on CAB mode, so the state is recalculated.
        updateTopOverScrollEnableState();
        // Check current scrollbar position
        mListView.updateScrollbarBottomMargin(animateDisappearing);
        // The overscroll layout makes the checkbox area a touch inset during CAB, offset by the
        // special row count.
        mHwOverScrollLayout.setCheckboxAreaAsTouchInset(mListView, animateDisappearing,
                mListAdapter != null ? mListAdapter.getSpecialViewSize() : 0, animateDisappearing);
    }

    /**
     * Switch off the list item selection checkbox.
     */
    private void resetAllItemCheckBox() {
        if (mListView == null) {
            return;
        }
        int firstPosition = mListView.getFirstVisiblePosition();
        int lastPosition = mListView.getLastVisiblePosition();
        LogUtils.debug(TAG, "resetAllItemCheckBox->first =" + firstPosition + "  last =" + lastPosition);
        // Only visible children exist, so the list index is turned into a child index by
        // subtracting the first visible position.
        for (int i = firstPosition; i <= lastPosition; i++) {
            View child = mListView.getChildAt(i - firstPosition);
            if (child instanceof EmailSwipeLayout) {
                ConversationItemView item = ((EmailSwipeLayout) child).getConversationItemView();
                if (item != null) {
                    item.setCheckBoxChecked(false);
                }
            }
        }
    }

    /**
     * 设置所有列表项是否支持滑动
     *
     * @param enable 是否允许滑动
     */
    void setAllItemSwipeEnabled(boolean enable) {
        if (mListView == null) {
            return;
        }
        int firstPosition = mListView.getFirstVisiblePosition();
        int lastPosition = mListView.getLastVisiblePosition();
        LogUtils.debug(TAG, "setAllItemSwipeEnabled->first =" + firstPosition + "  last ="
                + lastPosition);
        // Only visible rows are changed; the same child index mapping is used.
        for (int i = firstPosition; i <= lastPosition; i++) {
            View child = mListView.getChildAt(i - firstPosition);
            if (child instanceof EmailSwipeLayout) {
                ((EmailSwipeLayout) child).setSwipeEnabled(enable);
            }
        }
    }

    /**
     * Static, so the new interval applies to every instance's next repost.
     */
    public static void setTimestampUpdateInterval(int timstampUpdateInterval) {
        EmailConversationListFragment.sTimestampUpdateInterval = timstampUpdateInterval;
    }

    /**
     * When true, puts the tabs directly under the search box, shows them and syncs their
     * selection; the top padding is computed but only logged. False does nothing.
     */
    private void setSearchTypViewVisble(boolean visble) {
        LogUtils.debug(TAG, "setSearchTypViewVisble--->isShow = " + visble);
        if (visble) {
            int subTabWidgetHeight = 0;
            // setMargin for subTabWidget
            if (mSubTabWidget != null) {
                // Non-margin params return before the tabs are shown.
                final ViewGroup.LayoutParams layoutParams = mSubTabWidget.getLayoutParams();
                if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
                    return;
                }
                final ViewGroup.MarginLayoutParams subTabWidgetParams =
                        (ViewGroup.MarginLayoutParams) layoutParams;
                // Top margin 0 puts the tabs directly under the search box.
                subTabWidgetParams.topMargin = 0;
                LogUtils.debug(TAG, "setSearchTypViewVisble--->subTabWidgetParams.topMargin = "
                        + subTabWidgetParams.topMargin);
                mSubTabWidget.setLayoutParams(subTabWidgetParams);
                mSubTabWidget.setVisibility(View.VISIBLE);
                // The selected tab follows the stored search type.
                if (SearchHelper.getSearchType() != mSubTabWidget.getSelectedSubTabPostion()) {
                    mSubTabWidget.setSubTabSelected(SearchHelper.getSearchType());
                }
                subTabWidgetHeight = Utils.getSubTabHeight(getContext(), mSubTabWidget);
            }
            // height above the list, only logged
            int statusTipHeight = 0;
            // The fixed status height counts only while the count bar is visible.
            if (mSearchStatusView != null && mSearchStatusView.getVisibility() == View.VISIBLE) {
                statusTipHeight = getResources().getDimensionPixelSize(R.dimen.search_result_status_height);

            }
            final int mListViewPaddingTop = subTabWidgetHeight + statusTipHeight;
            LogUtils.debug(TAG, "setSearchTypViewVisble--->set mListView.topMargin =  " + mListViewPaddingTop);
        }
    }

    /**
     * Search entry and result lists show the search box; on two-pane so does a conversation opened
     * from results.
     */
    private boolean isShowSearchTypeView(int newMode) {
        return ViewMode.isEnterSearchMode(newMode)
                || ViewMode.isSearchResultListMode(newMode)
                || (mEmailModule.isTwoPane() && ViewMode
                        .isSearchResultConversationMode(newMode));
    }

    /**
     * The list treats itself as at the top only when its first child is at the top edge, as the
     * caller reports.
     */
    void setListViewScrollState(boolean isOnTop) {
        if (mListView != null) {
            // 刷新列表时，以列表子布局是否在列表顶部为准
            mListView.setScrollTopEnable(isOnTop);
        }
    }

    /**
     * Sets the compose button's visibility from isShowFloatingButton; without a controller or
     * button it does nothing.
     */
    private void showOrHideFloatingButton() {
        final EmailModuleController controller = mEmailModule.getController();
        if (controller == null || mFloatingComposeButton == null) {
            LogUtils.warn(TAG, "showOrHideFloatingButton controller or view is null");
            return;
        }
        mFloatingComposeButton.setVisibility(isShowFloatingButton(controller)
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Hidden in search modes, in a VIP folder while its empty view is visible, and in CAB mode;
     * shown otherwise.
     */
    private boolean isShowFloatingButton(EmailModuleController controller) {
        final ViewMode viewMode = controller.getViewMode();
        // 编辑邮件按钮仅在非搜索、非VIP空列表、非多选模式下显示
        if (viewMode.isEnterSearchMode() || viewMode.isSearchMode()) {
            return false;
        }
        // A visible empty VIP view has its own add-VIP button, so compose is hidden.
        if (mFolder != null && mFolder.isVip()) {
            if (mEmptyView != null && mEmptyView.getVisibility() == View.VISIBLE) {
                return false;
            }
        }
        // Outside CAB mode the button is shown.
        if (!controller.isInCabMode()) {
            return true;
        }
        return false;
    }

    /**
     * Opens the VIP list after addresses are added.
     */
    @Override
    public void onAddedVipAddresses() {
        final EmailModuleController controller = mEmailModule.getController();
        // Passes a fixed constant value to the controller.
        controller.startVipListActivity(1152921504606846976L);
    }

    /**
     * Registered on the application context, so unregistering must use the application context
     * too.
     */
    private void registerNetworkReceiver(final Context context) {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(mNetworkReceiver, filter);
    }

    /**
     * Paired with registerNetworkReceiver in onCreateView.
     */
    private void unregisterNetworkReceiver(final Context context) {
        context.unregisterReceiver(mNetworkReceiver);
    }

    /**
     * Shows the empty placeholder laid out for the current status bar, appbar, orientation and
     * window mode; a VIP folder adds the add-VIP button.
     */
    private void showEmptyView() {
        mEmptyView.setVisibility(View.VISIBLE);
        // Status bar height plus the appbar's largest visible height gives the space above the
        // list.
        final int top = Utils.getStatusBarHeight(getActivity());
        final int titleBarHeight = mAppbarController.getMaxVisibleHeight();
        final int statusBarAndTitleBarHeight = top + titleBarHeight;
        // 紧凑模式显示空提示，appbars折叠高度超过1/4屏，视图位置调整
        final int screenHeight = Utils.getWindowHeight(getContext());
        // Example: a 2400 px screen gives 600; 100 px of status bar and 560 px of appbar give 660,
        // which is past the quarter.
        final int quarterHeight = Math.round(screenHeight * 0.25f);
        final boolean isBeyondQuarter = (statusBarAndTitleBarHeight > quarterHeight);
        // The placeholder counts as main-list layout except in landscape without tablet UI.
        final boolean isOrientationReverse = HwUtils.isOrientationLandscape(getResources());
        final boolean isInMultWindowMode = getActivity().isInMultiWindowMode();
        final int emptyImgResId = HwUtils.isEink() ? R.drawable.ic_no_email_eink
                : R.drawable.ic_no_email;
        //if folder is vip folder, we should display add vip button
        final boolean emptyVipfolder = mFolder != null && mFolder.isVip();
        // VIP folders get the add-contacts button and its position is updated after build.
        if (emptyVipfolder) {
            mEmptyView.setIsTitleBarOverQuarters(isBeyondQuarter)
                    .setStatusBarHeight(top)
                    .setTitleBarHeight(mAppbarController.getMaxVisibleHeight())
                    .setIsInMultWindowMode(isInMultWindowMode)
                    .setIsMainList(!isOrientationReverse || Utils.useTabletUIforPad(getResources()))
                    .setEmptyImage(emptyImgResId)
                    .setEmptyText(R.string.no_conversations)
                    .setEmptyBtnText(R.string.add_vip_contacts)
                    .setEmptyBtnClickListener(view -> handleAddVipContacts())
                    .build();
            // Runs after build so the button container exists.
            updateEmptyBtnTranslationY();
        } else {
            mEmptyView.setIsTitleBarOverQuarters(isBeyondQuarter)
                    .setStatusBarHeight(Utils.getStatusBarHeight(getActivity()))
                    .setTitleBarHeight(mAppbarController.getMaxVisibleHeight())
                    .setIsInMultWindowMode(isInMultWindowMode)
                    .setIsMainList(!isOrientationReverse || Utils.useTabletUIforPad(getResources()))
                    .setEmptyImage(emptyImgResId)
                    .setEmptyText(R.string.no_conversations)
                    .build();
        }
    }

    /**
     * Moves the add-VIP button by the appbar's collapse distance in portrait; skipped during
     * pull-down refresh.
     */
    private void updateEmptyBtnTranslationY() {
        // 下拉刷新时不更新按钮位置
        if (mIsOverSwipeRefresh) {
            LogUtils.info(TAG, "Do not update empty btn when refreshing");
            return;
        }
        final Resources res = getResources();
        // Landscape without tablet UI or multi-window keeps the button in place.
        if ((HwUtils.isOrientationLandscape(res) && !Utils.useTabletUIforPad(res))
                || getActivity().isInMultiWindowMode()) {
            mEmptyView.getBtnContainer().setTranslationY(0);
        } else {
            // Example: min 200 px and max 500 px give -300, moving the button up 300 px.
            int expandSpace = mAppbarController.getMinVisibleHeight() -
                    mAppbarController.getMaxVisibleHeight();
            int compensate = 0;
            // With app collaboration the bottom navigation height is taken away as well: 150 px
            // more turns -300 into -450.
            if (HwUtility.isAppCollaborationEnable()) {
                compensate = -Utils.getHwBottomNavigationViewHeight(res);
            }
            mEmptyView.getBtnContainer().setTranslationY(compensate + expandSpace);
        }
    }

    /**
     * Dismisses the tip only when it is showing; the field keeps the object.
     */
    private void dismissPopupWindowIfNeeded() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            LogUtils.info(TAG, "dismiss mPopupWindow");
            mPopupWindow.dismiss();
        }
    }

    /**
     * Scrolls an off-screen position into view after a short delay and checks it; with no choice
     * mode nothing happens.
     */
    public void scrollToPositionWithoutAnimation(int position) {
        if (mListView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
            LogUtils.warn(TAG, "scrollToPositionWithoutAnimation-> return directly.");
            return;
        }
        int firstVisiblePosition = mListView.getFirstVisiblePosition();
        int lastVisiblePosition = mListView.getLastVisiblePosition();
        // Visible positions are left where they are and only checked.
        if (position < firstVisiblePosition || position > lastVisiblePosition) {
            mListView.postDelayed(() -> {
                // Run 200 ms later so the list has laid out.
                final int height = mListView.getHeight();
                // 距离底部600像素
                final int shift = height - 600;
                // Example: a 1800 px list puts the row's top at 1200 px, 600 px above the bottom.
                mListView.setSelectionFromTop(position, shift);

            }, 200);
        }
        // Drafts are not checked, matching setRawSelected; needs a non-null folder.
        if (mListView.getAdapter() != null && !mFolder.isDraft()) {
            mListView.setItemChecked(position, true);
        }
    }

    /**
     * 设置滚动条显示或隐藏
     * @param visibility 可见性
     */
    public void showOrHideHwScrollBar(final int visibility) {
        // Changes the scrollbar directly, without the mIsHideScrollBar flag.
        if (mHwScrollbarView != null) {
            mHwScrollbarView.setVisibility(visibility);
        }
    }

    /**
     * Gives the overscroll layout the list, search box and appbar controller and sets the
     * pull-down state.
     */
    private void initOverScrollSettings() {
        mHwOverScrollLayout.initSettings(mListView, mSearchTypeView);
        updateTopOverScrollEnableState();
        mHwOverScrollLayout.setAppbarController(mAppbarController);
        mHwOverScrollLayout.setSwipeableListView(mListView);
    }

    /**
     * Pull-down refresh depends on module and folder; without the layout nothing changes.
     */
    private void updateTopOverScrollEnableState() {
        if (mHwOverScrollLayout != null) {
            mHwOverScrollLayout.updateTopOverScrollEnableState(mEmailModule, mFolder);
        }
    }

    /**
     * Inflates the action bar's menu unless the mode is ad or waiting for sync; without an action
     * bar or module the menu is left alone.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (mActionBarView != null && mEmailModule != null) {
            final ViewMode viewMode = mEmailModule.getController().getViewMode();
            // Those two modes show no menu.
            if (viewMode.isAdMode() || viewMode.isWaitingForSync()) {
                return;
            }
            inflater.inflate(mActionBarView.getOptionsMenuId(), menu);
            mActionBarView.onCreateOptionsMenu(menu);
            return;
        }
        LogUtils.warn(TAG, "onCreateOptionsMenu ActionBar or Module is null!");
    }

    /**
     * In CAB mode the selection menu updates its items; otherwise every item is hidden after the
     * action bar prepares them.
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (mEmailModule.getController().isInCabMode()) {
            final SelectedConversationsActionMenu actionMenu =
                    mEmailModule.getController().getCabActionMenuForPad();
            if (actionMenu != null) {
                actionMenu.updateSelectedModeMenu(menu);
            }
            mActionBarView.onPrepareOptionsMenu(menu);
        } else {
            mActionBarView.onPrepareOptionsMenu(menu);
            // Outside CAB the menu is kept but nothing is shown.
            OptionsMenuHelper.setAllMenuItemInvisible(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The controller gets the item first; super runs only if it did not handle it.
        return mEmailModule.getController().onOptionsItemSelected(item)
                || super.onOptionsItemSelected(item);
    }

    /**
     * Multi-window always adapts the compose button; otherwise only single-pane layouts in a notch
     * rotation do.
     */
    private boolean shouldAdaptNotchScreenForComposeButton(final int rotation,
                                                           final boolean isLandOrientation) {
        return mEmailModule.getController().isInMultiWindowMode()
                || (!mEmailModule.isTwoPane()
                && isInNotchScreen(rotation, isLandOrientation));
    }

    /**
     * Builds the special rows shown above the conversations and binds each to the loader manager
     * with the saved state.
     */
    private List<ConversationSpecialItemView> initSpecialItemView(Context context,
                                                                        Bundle savedState) {
        // copyOf rejects null elements with an exception, so the helper must return no nulls.
        final ImmutableList
                list = ImmutableList.copyOf(new ConversationListHelper()
                        .makeConversationListSpecialViews(context, mEmailModule, mAccount));
        if (list != null && !list.isEmpty()) {
            Iterator iter = list.iterator();
            // Each special row runs its own loaders through this fragment.
            while (iter.hasNext()) {
                ((ConversationSpecialItemView) iter.next()).
                        bindFragment(getLoaderManager(), savedState);
            }
        }
        return list;
    }

    /**
     * Inflates the footer and gives it the controller as click handler plus the current account
     * and folder.
     */
    private void initFooterView(Context context, EmailModuleController emc) {
        mFooterView = (ConversationListFooterView) LayoutInflater.from(context).
                inflate(R.layout.conversation_list_footer_view, null);
        LinearLayout loadMoreLayout = mFooterView.findViewById(R.id.load_more_container);
        // Focus moves from load-more down to the compose button, the reverse of onCreateView's
        // link.
        loadMoreLayout.setNextFocusDownId(R.id.compose_button);
        mFooterView.setClickListener(emc);
        mFooterView.setAccount(mAccount);
        mFooterView.setFolder(mFolder);
    }

    /**
     * Creates the folder observer and reads the current folder from the folder controller.
     */
    private void initFolder() {
        mFolderObserver = new FolderObserver() {
            @Override
            public void onChanged(final Folder newFolder) {
                onFolderUpdated(newFolder);
            }
        };
        // initialize returns the current folder; later changes go to onFolderUpdated.
        mFolder = mFolderObserver.initialize(mEmailModule.getFolderController());
    }

    /**
     * Registers notch listeners for the compose button's parent, the list container and the status
     * bar, each with its own predicate.
     */
    private void adapteNotchScreen() {
        // The compose button uses its own predicate, which also covers multi-window.
        NotchAdapterUtils.initNotchScreenListener(getActivity(),
                (View) mFloatingComposeButton.getParent(),
                this::shouldAdaptNotchScreenForComposeButton);
        NotchAdapterUtils.initNotchScreenListener(getActivity(),
                mConversationListView,
                this::shouldAdaptNotchScreen);
        NotchAdapterUtils.initNotchScreenListener(getActivity(),
                mSearchStatusView,
                this::shouldAdaptNotchScreen);
    }

    /**
     * Stops or allows the overscroll layout from intercepting touches, so inner gestures can keep
     * them.
     */
    void setHwOverScrollDisallowIntercept(boolean disallowIntercept) {
        if (mHwOverScrollLayout != null) {
            mHwOverScrollLayout.setDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    /**
     * Shows the toolbar and hides the compose button with animations, or at once when the
     * animation is off.
     */
    private void startEnterCabModeAnimation() {
        // Without animation the toolbar and button change at once.
        if (!HwUtility.isCabModeEnterOrExitAnimationEnable()) {
            LogUtils.info(TAG, "Current scene do not support cab mode enter animation");
            mListCustomBottomToolBar.setVisibility(View.VISIBLE);
            mFloatingComposeButton.setVisibility(View.GONE);
            return;
        }
        LogUtils.info(TAG, "Start the enter cab mode animation");
        // The compose button is animated only if it was visible, so a hidden button stays hidden.
        if (mFloatingComposeButton.getVisibility() == View.VISIBLE) {
            final Animation hideComposeButtonAnimation = AnimationUtil.getViewAnimation(getActivity(),
                    R.anim.zoom_in_disappear, mFloatingComposeButton, View.GONE);
            mFloatingComposeButton.startAnimation(hideComposeButtonAnimation);
        }
        final Animation showBottomToolbarAnimation = AnimationUtil.getViewAnimation(getActivity(),
                R.anim.show_from_bottom, mListCustomBottomToolBar, View.VISIBLE);
        // Made visible before the animation starts so the slide-in can be seen.
        mListCustomBottomToolBar.setVisibility(View.VISIBLE);
        mListCustomBottomToolBar.startAnimation(showBottomToolbarAnimation);
    }

    /**
     * Hides the toolbar and shows the compose button when allowed, animated or at once.
     */
    private void startExitCabModeAnimation() {
        if (!HwUtility.isCabModeEnterOrExitAnimationEnable()) {
            LogUtils.info(TAG, "Current scene do not support cab mode exit animation");
            mListCustomBottomToolBar.setVisibility(View.GONE);
            if (isShowFloatingButton(mEmailModule.getController())) {
                mFloatingComposeButton.setVisibility(View.VISIBLE);
            }
            return;
        }
        // A toolbar that is not visible is left as is, so an exit without a matching enter does
        // nothing.
        if (mListCustomBottomToolBar.getVisibility() != View.VISIBLE) {
            LogUtils.warn(TAG, "The bottom bar status is not expected(VISIBLE), "
                    + "not to start exit animation");
            return;
        }
        LogUtils.info(TAG, "Start the exit cab mode animation");
        // The compose button comes back only if isShowFloatingButton allows it.
        if (isShowFloatingButton(mEmailModule.getController())) {
            final Animation showComposeButtonAnimation = AnimationUtil.getViewAnimation(getActivity(),
                    R.anim.zoom_out_show, mFloatingComposeButton, View.VISIBLE);
            mFloatingComposeButton.startAnimation(showComposeButtonAnimation);
        }
        final Animation hideBottomToolbarAnimation = AnimationUtil.getViewAnimation(getActivity(),
                R.anim.disappear_to_bottom, mListCustomBottomToolBar, View.GONE);
        mListCustomBottomToolBar.startAnimation(hideBottomToolbarAnimation);

        if (mListView != null) {
            // Sends a focus accessibility event to the list after the toolbar goes.
            mListView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }

    /**
     * Marks visible rows to clear their animations before a CAB change; does nothing when CAB
     * animation is off.
     */
    private void processTheUnexpectedAnmiIfExisted() {
        if (!HwUtility.isCabModeEnterOrExitAnimationEnable()) {
            LogUtils.info(TAG, "Current scene do not support cab mode "
                    + "animation, no unexpected animation to process");
            return;
        }
        if (mListView == null) {
            return;
        }
        int firstPosition = mListView.getFirstVisiblePosition();
        int lastPosition = mListView.getLastVisiblePosition();
        // Only visible rows, mapped to child indexes, are marked.
        for (int i = firstPosition; i <= lastPosition; i++) {
            View child = mListView.getChildAt(i - firstPosition);
            if (child instanceof EmailSwipeLayout) {
                ConversationItemView item = ((EmailSwipeLayout) child).getConversationItemView();
                if (item != null) {
                    // 遍历当前可见列表项，标记需要清除动画
                    item.setIsNeedToClearAnim(true);
                }
            }
        }
    }

    /**
     * 列表切换动画
     * @param isCancel true:列表切换动画取消不显示列表头像动画，false：显示列表头像的动画
     */
    public void stopItemStarAnimIfNeed(boolean isCancel) {
        // Stops the star animation on each visible row, passing the cancel flag.
        if (mListView == null) {
            return;
        }
        final int firstPosition = mListView.getFirstVisiblePosition();
        final int lastPosition = mListView.getLastVisiblePosition();
        for (int i = firstPosition; i <= lastPosition; i++) {
            final View child = mListView.getChildAt(i - firstPosition);
            if (child instanceof EmailSwipeLayout) {
                final ConversationItemView item =
                        ((EmailSwipeLayout) child).getConversationItemView();
                if (item != null) {
                    // true skips the avatar animation; false shows it.
                    item.stopCurrentItemStarAnim(isCancel);
                }
            }
        }
    }

    /**
     * One-way flag; once set the footer stays hidden and the flag is saved.
     */
    public void setCurAsAggregationRelatedMode() {
        mIsAggregationRelatedMode = true;
    }

    /**
     * true for landscape at 90 degrees or portrait at 270 degrees.
     */
    private boolean isInNotchScreen(final int rotation, final boolean isLandOrientation) {
        return (isLandOrientation && rotation == Surface.ROTATION_90)
                || (!isLandOrientation && rotation == Surface.ROTATION_270);
    }

    /**
     * null counts as not running.
     */
    private boolean isAnimatorRunning(Animator animator) {
        return animator != null && animator.isRunning();
    }

    /**
     * Sets the back view's start margin to the toolbar's start padding plus the saved base,
     * editing the params object in place. Example: 32 + 8 = 40 px.
     */
    private void setBackViewMarginStart() {
        final ViewGroup.LayoutParams layoutParams = mBackView.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
            // The base from onCreateView keeps this from adding up on repeated calls.
            final int newLeftMargin = mHwToolbar.getPaddingStart() + mBackViewStartMargin;
            params.setMarginStart(newLeftMargin);
        }
    }

    /**
     * Before exit, moves the back view and search box by the toolbar's start padding on the side
     * where start lies.
     */
    private void setDistanceToAdaptNotch() {
        final ViewGroup.LayoutParams layoutParams = mBackView.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
            // In right-to-left layouts start is on the right, so right margin and padding are set.
            final boolean isRtlLocale = CommonHelper.isDeviceUsingRtlLanguage(getContext());
            final int newMargin = mHwToolbar.getPaddingStart() + mBackViewStartMargin;
            // Left margin, top and bottom are kept.
            if (isRtlLocale) {
                params.setMargins(params.leftMargin,
                        params.topMargin,
                        newMargin,
                        params.bottomMargin);
                mSearchTypeView.setPadding(mSearchTypeView.getPaddingLeft(),
                        mSearchTypeView.getPaddingTop(),
                        mHwToolbar.getPaddingStart(),
                        mSearchTypeView.getPaddingBottom());
            } else {
                // Left-to-right: the left margin takes the new value, the other margins are kept.
                params.setMargins(newMargin,
                        params.topMargin,
                        params.rightMargin,
                        params.bottomMargin);
                mSearchTypeView.setPadding(mHwToolbar.getPaddingStart(),
                        mSearchTypeView.getPaddingTop(),
                        mSearchTypeView.getPaddingRight(),
                        mSearchTypeView.getPaddingBottom());
            }
        }
    }

    /**
     * Stores the back view's layout start margin; without margin params the field stays 0.
     */
    private void getBackViewDefaultStartMargin(){
        final ViewGroup.LayoutParams layoutParams = mBackView.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
            mBackViewStartMargin = params.getMarginStart();
        }
    }

    /**
     * Sets the chat or normal divider and its height.
     */
    private void setListViewDivider() {
        final EmailModuleController controller = mEmailModule.getController();
        boolean chatMode = controller != null && controller.isChatMode();
        Drawable divider = chatMode
                ? getContext().getDrawable(R.drawable.list_conversation_chat_divider)
                : getContext().getDrawable(R.drawable.list_conversation_divider);
        // setDivider resets the list's divider height to the drawable's own height, so the height
        // is set after it.
        mListView.setDivider(divider);
        int heigthDivider = getContext().getResources()
                .getDimensionPixelOffset(R.dimen.divider_height);
        // Height comes from a dimension resource, not the drawable.
        mListView.setDividerHeight(heigthDivider);
    }

    /**
     * true only for a folder with chat mode, chat mode on, and a chat id upgrade pending.
     */
    private boolean isUpgradeChatIdInChatMode() {
        if (mFolder != null && mFolder.supportChatMode()) {
            final Preferences preferences = Preferences.getPreferences(getContext());
            EmailModuleController controller = mEmailModule.getController();
            return controller != null && controller.isChatMode()
                    && preferences.isUpgradeChatId();
        }
        return false;
    }

    /**
     * Saves the aggregation flag; save failures are logged.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored by initSaveInstaince on the next onCreate.
        try {
            outState.putBoolean(IS_AGGREGATION_RELATED_MODE, mIsAggregationRelatedMode);
        } catch (BadParcelableException e) {
            LogUtils.warn(TAG,"onSaveInstanceState -> BadParcelableException: " , e);
        } catch (Exception e) {
            LogUtils.warn(TAG,"onSaveInstanceState -> Exception: " , e);
        }
    }

    /**
     * Restores the aggregation flag from saved state; a missing key keeps it.
     */
    private void initSaveInstaince(final Bundle savedState) {
        if (savedState != null) {
            // Only a present key changes it, so false from the default is not used.
            if (savedState.containsKey(IS_AGGREGATION_RELATED_MODE)) {
                mIsAggregationRelatedMode = savedState.getBoolean(
                        IS_AGGREGATION_RELATED_MODE, false);
            }
            LogUtils.debug(TAG, "onCreate->savedInstanceState mIsAggregationRelatedMode:" +
                    mIsAggregationRelatedMode);
        }
    }

    /**
     * 设置隐藏或显示hwScrollbar
     */
    public void setHideScrollBar(boolean isHideScrollBar) {
        // Only takes effect when the next view is created.
        mIsHideScrollBar = isHideScrollBar;
    }

    /**
     * Set SwipeableListView swipe status.
     * @param enable whether listview can response the Swipe button
     */
    public void setListViewSwipeStatus(boolean enable) {
        // Lets the list container allow or block row swiping.
        mConversationListView.setSwipe(enable);
    }

    /**
     * Update item background
     */
    private void updateListItemViemBackGround() {
        // Redraws the background of each visible row.
        if (mListView == null) {
            return;
        }
        int firstPosition = mListView.getFirstVisiblePosition();
        int lastPosition = mListView.getLastVisiblePosition();
        // Negative or reversed positions mean no rows are visible.
        if (firstPosition > lastPosition || firstPosition < 0 || lastPosition < 0) {
            return;
        }
        for (int pos = firstPosition; pos < lastPosition + 1; pos++) {
            View item = mListView.getChildAt(pos - firstPosition);
            if (item instanceof EmailSwipeLayout) {
                ConversationItemView view = ((EmailSwipeLayout) item).getConversationItemView();
                if (view != null) {
                    view.setListViewBackGround();
                }
            }
        }
    }

    /**
     * @return default choice mode
     */
    private static int getDefaultChoiceMode() {
        // Single choice, so one open conversation is highlighted.
        return ListView.CHOICE_MODE_SINGLE;
    }

    /**
     * The CAB mode listener for the conversation items in this list.
     */
    private class ListConversationSetObserver implements ConversationSetObserver {

        /**
         * First selection: closes options and, outside search modes, turns off swiping on visible
         * rows.
         */
        @Override
        public void onSetPopulated(ConversationSelectionSet set) {
            // When a new conversation item is selected, any shown options menu should be dismissed
            closeShownOptionsIfNeed();
            // set all item swipeEnable(false) when enter Cab mode
            final ViewMode viewMode = mEmailModule.getController().getViewMode();
            // In search modes swiping is left as it is.
            if (!viewMode.isEnterSearchMode() && !viewMode.isSearchMode()) {
                setAllItemSwipeEnabled(false);
            }
        }

        /**
         * Selection emptied: refreshes time-axis lists, unchecks visible rows and, outside search,
         * turns swiping back on.
         */
        @Override
        public void onSetEmpty() {
            if (isTimeAxisDisplay()) {
                mIsInCabMode = false;
                requestListRefresh();
            }
            resetAllItemCheckBox();
            // set all item swipeEable(true) when exit Cab mode
            final ViewMode viewMode = mEmailModule.getController().getViewMode();
            if (!viewMode.isEnterSearchMode() && !viewMode.isSearchMode()) {
                setAllItemSwipeEnabled(true);
            }
        }

        /**
         * Each selection change: a time-axis list is refreshed once when selection starts, the
         * toolbar updated, and tabs made unclickable during CAB. A null set is only logged.
         */
        @Override
        public void onSetChanged(ConversationSelectionSet set) {
            if (set == null) {
                LogUtils.warn(TAG, "onSetChanged-> selection set is null");
            }
            if (isTimeAxisDisplay() && mSelectedSet.size() > 0 && !mIsInCabMode) {
                mIsInCabMode = true;
                requestListRefresh();
            }
            setViewsOnListToolBar();
            if (mSubTabWidget != null && mSubTabWidget.getVisibility() == View.VISIBLE) {
                mSubTabWidget.setClickable(!mSelectedSet.isCabMode());
            }
        }

        /**
         * Selects every cursor row and refreshes the list; without an adapter nothing happens.
         */
        @Override
        public void onSelectAll(ConversationSelectionSet set) {
            if (mListAdapter != null) {
                final ConversationCursor c = mListAdapter.getConversationCursor();
                final ConversationSelectionSet temp = new ConversationSelectionSet();
                // A closed or empty cursor adds nothing; the loop moves the shared cursor past its
                // last row.
                if (c != null && !c.isClosed() && c.moveToFirst()) {
                    do {
                        temp.put(c.getConversation());
                    } while (c.moveToNext());
                }
                // Rows collected first are added in one call.
                mSelectedSet.putAll(temp);
                mListAdapter.notifyDataSetChanged();
            }
        }

        /**
         * The selection is already empty; only the list is redrawn.
         */
        @Override
        public void onDeselectAll(ConversationSelectionSet set) {
            if (mListAdapter != null) {
                mListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends every controller cursor change to onConversationListStatusUpdated.
     */
    private class ConversationCursorObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            onConversationListStatusUpdated();
        }
    }
}
