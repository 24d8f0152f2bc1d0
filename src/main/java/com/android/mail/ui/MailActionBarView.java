package com.android.mail.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.Preferences;
import com.android.mail.browse.ConversationCursor;
import com.android.mail.providers.Account;
import com.android.mail.providers.AccountObserver;
import com.android.mail.providers.Folder;
import com.android.mail.providers.Settings;
import com.android.mail.utils.CurvedSideAdaptUtils;
import com.android.mail.utils.NotchAdapterUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.AccessibilityUtils;
import com.huawei.emailcommon.utility.HwActionBarExHelper;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.utils.ActionBarHelper;
import com.huawei.mail.utils.OptionsMenuHelper;
import com.huawei.mail.utils.SearchHelper;
import com.huawei.work.email.EmailControllableModule;
import com.huawei.work.email.EmailModule;
import com.huawei.work.email.EmailModuleController;

import huawei.android.widget.HwToolbar;
import huawei.android.widget.appbar.HwExpandedAppbarController;

public class MailActionBarView extends LinearLayout implements
        SearchView.OnQueryTextListener, SearchHelper.Callbacks {

    private final RealtimeSearchHandler mRealtimeSearchHandler;

    protected ActionBar mActionBar;

    protected ActivityController mController;

    /**
     * The handler is created on the thread that constructs the view, so searches run there.
     * msg.obj holds the query text.
     */
    private final class RealtimeSearchHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            String query = (String) msg.obj;
            SearchHelper.i("MailActionBarView", "handleMessage->start executeLocalSearch");
            executeLocalSearch(query);
            super.handleMessage(msg);
        }
    }

    private int mMode = 0;

    private boolean mIsDoMenuItemActionExpand = false;

    private final TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (mSearchWidget == null) {
                LogUtils.error("MailActionBarView", "OnEditorActionListener mSearchWidget is null");
                return false;
            }
            // The query is taken from SearchHelper, not from the widget. A blank or
            // whitespace-only query shows a toast instead. The action is always consumed.
            String query = SearchHelper.getCurrentQuery();
            if (query != null && TextUtils.getTrimmedLength(query) > 0) {
                HwUtils.hideSoftInput(getContext(), mSearchWidget);
            } else {
                HwUtils.showToastLong(getContext(), R.string.search_query_is_empty);
            }
            return true;
        }
    };

    public void expandSearch() {
        onMenuItemActionExpand();
    }

    public void collapseSearch() {
        onMenuItemActionCollapse();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // No options menu is shown in mode 0.
        if (mMode == 0) {
            return false;
        }
        LogUtils.info("MailActionBarView", "onCreateOptionsMenu->mMode:" + mMode);
        return true;
    }

    /**
     * Get a resource id for the options menu depending on the view mode.
     */
    public int getOptionsMenuId() {
        String folderStr = mFolder != null ? mFolder.toString() : " null ";
        LogUtils.info("MailActionBarView",
                "getOptionsMenuId->ViewMode is " + mMode + " ;mFolder:" + folderStr);
        // This cast assumes the controller is an EmailModuleController. Other methods check with
        // instanceof first; this one does not.
        EmailModuleController controller = (EmailModuleController) mController;
        if (controller.isInCabMode()) {
            LogUtils.info("MailActionBarView", "getOptionsMenuId->isInCabMode");
            return R.menu.conversation_list_selection_actions_menu;
        } else if (mMode == 2) {
            return R.menu.conversation_list_menu;
        } else if (mMode == 3 || mMode == 7) {
            return R.menu.conversation_list_enter_search;
        } else {
            return R.menu.conversation_list_menu;
        }
    }

    public MailActionBarView(Context context) {
        this(context, null);
    }

    public MailActionBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MailActionBarView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        HwMailActionBarViewEx.getInstance();
        mRealtimeSearchHandler = new RealtimeSearchHandler();

        final Resources resources = getResources();
        mIsOnTablet = Utils.useTabletUI(resources);
        Utils.useTabletContactViewForPad(resources);
        UNREAD_LIMIT = resources.getInteger(R.integer.maxUnreadCount);
    }

    public void initialize(EmailControllableModule emailModule, HwToolbar toolbar,
                           ActivityController controller, ActionBar actionBar,
                           boolean enableHideAuto, HwExpandedAppbarController appbarController) {
        mActionBar = actionBar;
        mController = controller;
        mEmailModule = (EmailModule) emailModule;
        mHwToolbar = toolbar;
        mAppbarController = appbarController;
        // mAppbarController, mHwToolbar, mActionBar and mController are used without null checks
        // throughout this class, so initialize must run before the other public methods.
        mAppbarController.setOnDragListener(mDragListener);
        // The order matters here. updateAppbarView, called below, needs the spinner view, the
        // account, the folder and mMode to be set already.
        initExpandedSpinnerView();
        mAccountObserver = new AccountObserver() {
            @Override
            public void onChanged(Account newAccount) {
                // When the snippet line setting changes, only the account is stored and the
                // subtitle is left alone. Otherwise the new account's address is shown as the
                // subtitle.
                int newSettingLines = getSnippetLines(newAccount);
                int oldSettingLines = getSnippetLines(mAccount);
                if (newSettingLines != oldSettingLines) {
                    mAccount = newAccount;
                    return;
                }
                mAccount = newAccount;
                updateSubTittle();
            }
        };
        mAccount = mAccountObserver.initialize(mEmailModule.getAccountController());
        EmailModuleController emailModuleController = mEmailModule.getController();
        mFolder = emailModuleController.getFolder();
        ViewMode mode = emailModuleController.getViewMode();
        mMode = mode.getMode();
        updateBackIcon();
        updateAppbarView(true);
        if (mode.isConversationList()
                && mode.isPreviousAggregationGroupMode()) {
            mAppbarController.setExpanded(false, false);
        }
        // The search layout must exist before initSearchViewType, because getSearchView looks up
        // the SearchView inside it.
        initialSearchTypeViewIfNeeded();

        if (mSearchWidget == null) {
            initSearchViewType();
            setCustomSearchViewForActionbar();
            if (ViewMode.isEnterSearchMode(mMode) || ViewMode.isSearchResultListMode(mMode)
                || ViewMode
                    .isSearchResultConversationMode(mMode)) {
                initFocus();
            }
            // Opening directly in a search result mode starts a search with an empty query. The
            // controller receives the current search type with it.
            if (ViewMode.isSearchResultListMode(mMode)
                || ViewMode.isSearchResultConversationMode(mMode)) {
                executeLocalSearch("");
            }
        }
    }

    /**
     * A missing account or settings counts as 1 snippet line, so a null account can be compared
     * with a real one.
     */
    private int getSnippetLines(Account account) {
        if (account == null || account.settings == null) {
            return 1;
        } else {
            return account.settings.mSnippetLines;
        }
    }

    public void setFolder(Folder folder) {
        mFolder = folder;
        updateAppbarView(false);
    }

    public void onDestroy() {
        // A queued realtime search would otherwise run executeLocalSearch after this view has been
        // torn down.
        mRealtimeSearchHandler.removeMessages(1001);
        if (mAccountObserver != null) {
            mAccountObserver.unregisterAndDestroy();
            mAccountObserver = null;
        }
    }

    public void onViewModeChanged(int newMode) {
        mMode = newMode;
        int previousMode = getPreviousMode();
        handleViewModeChange();
        updateBackIcon();
        exitSearchSendTalkBackEvent(mMode, previousMode);
        // Any realtime search still queued from the previous mode is dropped, so text typed there
        // is not searched in the new mode.
        mRealtimeSearchHandler.removeMessages(1001);
        switch (mMode) {
            case 0:
                updateAppbarView(true);
                break;
            case 1:
                closeSearchField();
                break;
            case 2:
                if (ViewMode.isWaitingForSync(previousMode)) {
                    updateAppbarView(true);
                } else {
                    // Returning to mode 2 from a search expands the app bar only in landscape.
                    // Returning after a wait for sync always expands it.
                    boolean isLand = HwUtils.isOrientationLandscape(getResources());
                    boolean isExpansion = isLand
                            && (ViewMode.isEnterSearchMode(previousMode) || ViewMode.isSearchMode(previousMode));
                    updateAppbarView(isExpansion);
                }
                break;
            case 4:
                break;
            case 5:
                updateAppbarView(true);
                break;
            case 6:
                closeSearchField();
                break;
            case 8:
                updateAppbarView(true);
                break;
            case 10:
                updateAppbarView(true);
                break;
            case 11:
                updateAppbarView(true);
                break;
        }
    }
    private boolean mIsReportSearchQuery;

    private void exitSearchSendTalkBackEvent(int newMode, int oldMode) {
        if (ViewMode.isConversationListMode(newMode) && (ViewMode.isAllSearchMode(oldMode))) {
            AccessibilityUtils.sendTalkBackEvent(
                    getContext().getApplicationContext(),
                    getContext().getString(R.string.app_name));
        }
    }

    private void closeSearchField() {
        onMenuItemActionCollapse();
    }

    protected int getMode() {
        return mMode;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        LogUtils.debug("MailActionBarView", "onPrepareOptionsMenu->ViewMode is " + mMode);
        switch (mMode) {
            case 2:
                HwActionBarExHelper.setStartContentDescription(mHwToolbar,
                        getResources().getString(R.string.cancel));
                break;
            case 3:
                Utils.setMenuItemVisibility(menu, R.id.compose, false);
                break;
            default:
                break;
        }
        restoreSearchStatusIfNeeded();
        if (mIsOnTablet && mMode == 4) {
            SearchHelper.setIsFocusSearchView(false);
            SearchHelper.setIsDoLocalSearch(false);
        }
        setHwAppBarLayoutInCabMode();
        return false;
    }

    private void setHwAppBarLayoutInCabMode() {
        if (isCabMode()) {
            if (mAppbarController.isActived()) {
                showHwAppBarLayoutTitle();
            } else {
                initConversationSelectedTitleViewIfNeeded();
                hideHwAppBarLayout();
                // When the app bar is inactive in selection mode, the selection title is shown as
                // the action bar custom view. It is created only once.
                mActionBar.setCustomView(mConversationSelectedTitleView);
                updateSelectedCount();
            }
        }
    }


    public void removeBackButton() {
        if (mActionBar == null) {
            return;
        }
        // The first argument holds the flags to set and the second the mask. The custom view is
        // shown, and the title and up arrow are cleared.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM
                | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
    }

    public void setBackButton() {
        if (mActionBar == null) {
            return;
        }
        // The custom view and the up arrow are both turned on. The title flag is outside the mask,
        // so it is left unchanged.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return handleQueryTextSubmit(query);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Clearing the text brings the soft keyboard back so the user can type again.
        if (TextUtils.isEmpty(query)) {
            HwUtils.showSoftInput(getContext(), mSearchWidget);
        }
        return handleQueryTextChange(query);
    }

    public void onMenuItemActionExpand() {
        mIsReportSearchQuery = true;
        SearchHelper.i("MailActionBarView", "onMenuItemActionExpand itemId=search");
        if (mIsDoMenuItemActionExpand) {
            SearchHelper.i("MailActionBarView",
                    "onMenuItemActionExpand, mIsDoMenuItemActionExpand is true, return true;");
            return;
        }
        processSearchMenuClick();
    }

    public void onMenuItemActionCollapse() {
        setVisibility(VISIBLE);
        mIsReportSearchQuery = false;
        if (mSearchWidget != null) {
            mSearchWidget.onActionViewCollapsed();
        }
        mController.onMenuItemActionCollapse(null);
    }

    private void setSearchQuery(String query) {
        if (mSearchWidget != null) {
            SearchHelper.i("MailActionBarView", "setSearchQuery");
            mSearchWidget.setQuery(query, false);
        }
    }

    public SearchHelper.SearchStatus getSearchStatus() {
        // With no widget yet, the status is saved with an empty query.
        String query = mSearchWidget != null ? mSearchWidget.getQuery().toString() : "";
        int searchtype = SearchHelper.getSearchType();
        return new SearchHelper.SearchStatus(query, searchtype);

    }

    public void clearFocusOnSearchView() {
        SearchHelper.clearFocusOnSearchView(mSearchWidget);
    }

    protected MenuItem getSearch() {
        return null;
    }

    private void initSearchType() {
        try {
            SearchHelper.addSearchTypeChangeListener(this);
            SearchHelper.setDefaultSearchType();
        } catch (Exception e) {
            SearchHelper.w("MailActionBarView", "initSearchType Unknown exception");
        }
    }

    @Override
    public void onSearchTypeChange() {
        // A change of search type triggers a new search only in mode 3, or in modes 3 and 4 on a
        // tablet.
        if (mIsOnTablet) {
            if (mMode != 3
                    && mMode != 4) {
                LogUtils.debug("MailActionBarView", "onSearchTypeChange -> do search in " +
                        "SEARCH_RESULTS_LIST and SEARCH_RESULTS_CONVERSATION for pad");
                return;
            }
        } else {
            if (mMode != 3) {
                SearchHelper
                        .i("MailActionBarView",
                                "onSearchTypeChange->won't in SEARCH_RESULTS_LIST, return directly.");
                return;
            }
        }
        int newSearchType = SearchHelper.getSearchType();
        int oldSearchType = SearchHelper.getCurrentSearchType();
        // A new search runs only if the type really changed and the field holds text. An empty
        // query is never searched here.
        if (oldSearchType != newSearchType) {
            if (mSearchWidget != null) {
                String query = mSearchWidget.getQuery().toString();
                if (TextUtils.isEmpty(query)) {
                    SearchHelper
                            .i("MailActionBarView",
                                    "onSearchTypeChange->query is empty , won't do local search.");
                    return;
                }
                SearchHelper.i("MailActionBarView", "onSearchTypeChange->getSearchType(): "
                        + newSearchType);
                executeLocalSearch(query);
                EmailBigDataReport.reportData(1054,
                        "{SEARCH_TYPE:%d}", newSearchType);
                return;
            }
        }
        SearchHelper
                .i(
                        "MailActionBarView",
                        "onSearchTypeChange->search type won't change or mSearchWidget is null, won't do local search");
    }

    protected SearchView getSearchActionView() {
        return (SearchView) mSearchActionbarView.findViewById(R.id.search_layout);
    }

    protected SearchView getSearchView() {
        SearchView searchView = (SearchView) mSearchActionbarView.findViewById(R.id.search_layout);
        View searchTextView = null;
        // getIdentifier returns 0 if the platform has no such id. The length limit and editor
        // listener are then not attached, but the SearchView is still returned.
        int editId = getResources().getIdentifier(
                "android:id/search_src_text", null, null);
        if (editId != 0) {
            searchTextView = searchView.findViewById(editId);
        }
        if (searchTextView instanceof EditText) {
            int textLimit = getResources().getInteger(R.integer.email_search_view_text_max_length);
            InputFilter[] filters = new InputFilter[] {
                    new InputFilter.LengthFilter(textLimit)
            };
            EditText searchSrcText = (EditText) searchTextView;
            searchSrcText.setFilters(filters);
            searchSrcText.setOnEditorActionListener(mOnEditorActionListener);
        } else {
            LogUtils.warn("MailActionBarView", "getSearchView search_src_text is not edit text");
        }
        return searchView;
    }

    private void executeLocalSearch(String submitQuery) {
        if (mController != null) {
            int searchtype = SearchHelper.getSearchType();
            mController.executeSearch(submitQuery, searchtype);
        } else {
            SearchHelper
                    .w("MailActionBarView",
                            "executeLocalSearch->mController is null, won't execute search!");
        }
    }

    boolean processSearchMenuClick() {
        if (!(mController instanceof EmailModuleController)) {
            return false;
        }
        EmailModuleController emailModuleController = (EmailModuleController) mController;
        boolean expandSuc = emailModuleController.processSearchMenuClick();
        if (expandSuc) {
            SearchHelper.i("MailActionBarView", "processSearchMenuClick->expandSearchView");
            emailModuleController.enterSearchMode();
            expandSearchView();
            return true;
        } else {
            return false;
        }
    }

    public void setSearchHint(String hint) {
        if (mSearchWidget != null) {
            SearchHelper.i("MailActionBarView", "setSearchHint->hint:" + hint);
            mSearchWidget.setQueryHint(hint);
        }
    }

    private int getPreviousMode() {
        if (!(mController instanceof EmailModuleController)) {
            return 0;
        }
        EmailModuleController controller = (EmailModuleController) mController;
        return controller.getViewMode().getPreviousMode();
    }

    private void handleQueryChanged(String newText) {
        SearchHelper.i("MailActionBarView", "handleQueryChanged");
        // Debounce for realtime search: any pending search is dropped before a new one is queued,
        // so only the last text that stays unchanged for 50 ms is searched. Typing "a" then "ab"
        // within 50 ms runs one search, for "ab".
        if (mRealtimeSearchHandler.hasMessages(1001)) {
            mRealtimeSearchHandler.removeMessages(1001);
        }
        Message msg = mRealtimeSearchHandler
                .obtainMessage(1001, newText);
        mRealtimeSearchHandler.sendMessageDelayed(msg,
                50L);
        // Only the first query change after the search is expanded is reported.
        // onMenuItemActionExpand sets the flag and onMenuItemActionCollapse clears it.
        if (mIsReportSearchQuery) {
            mIsReportSearchQuery = false;
            EmailBigDataReport.reportData(1011, "{TYPE:%s}",
                    SearchHelper.getSearchType() + "");
        }
    }

    private boolean handleQueryTextChange(String newText) {
        // A non-empty query typed in enter-search mode is always searched.
        if ((mMode != 7 || TextUtils.isEmpty(newText))
                && mMode != 3
                && !(mIsOnTablet && mMode == 4)) {
            SearchHelper
                    .i("MailActionBarView",
                            "onQueryTextChange->won't in SEARCH_RESULTS_LIST or SEARCH_ENTER_SEARCH with empty query, return directly.");
            return true;
        }
        handleQueryChanged(newText);
        return true;

    }

    private void restoreFromSearchStatus() {
        SearchHelper.SearchStatus searchStatus = SearchHelper.getSearchStatus();
        if (searchStatus != null) {
            SearchHelper.i("MailActionBarView",
                    "restoreSearchStatusIfNeeded->start expandActionView,searchtype:"
                            + searchStatus.getSearchType());
            SearchHelper.setSearchType(searchStatus.getSearchType());
            setSearchQuery(searchStatus.getQuery());
        }
    }

    private void restoreSearchStatusIfNeeded() {
        if (!(mController instanceof EmailModuleController)) {
            return;
        }
        // On a tablet, opening a conversation from an aggregation group inside search results
        // keeps the current search view as is.
        if (mIsOnTablet && ViewMode.isSearchResultConversationMode(mMode)
                && ViewMode.isSearchResultsAggregationGroupMode(getPreviousMode())) {
            LogUtils.debug("MailActionBarView", "restoreSearchStatusIfNeeded -> return when" +
                    " isSearchResultConversationMode and previous SearchResultsAggregationGroupMode");
            return;
        }
        // In modes 3 and 7, and mode 4 on a tablet, the search view is re-expanded and the saved
        // query and search type are restored each time the menu is prepared.
        if (mMode == 3 || mMode == 7
                || (mIsOnTablet && mMode == 4)) {
            int preMode = getPreviousMode();
            SearchHelper.i("MailActionBarView", "restoreSearchStatusIfNeeded->mMode:"
                    + ViewMode.getModeString(mMode) + ";previousMode:"
                    + ViewMode.getModeString(preMode));

            expandActionViewIfNeeded();
            restoreFromSearchStatus();
            EmailModuleController emailModuleController = (EmailModuleController) mController;
            // In selection mode the search field gives up focus, so the keyboard does not cover
            // the selection actions.
            if (emailModuleController.isInCabMode()) {
                clearFocusOnSearchView();
            }
        }
    }

    private void expandActionViewIfNeeded() {
        if (mSearchWidget != null) {
            SearchHelper.i("MailActionBarView", "expandActionViewIfNeeded");
            // The results and their mail keep their mode and search type: only the search view is shown again.
            if (ViewMode.isSearchMode(mMode)) {
                setCustomSearchViewForActionbar();
                initFocus();
            } else {
                onMenuItemActionExpand();
            }
        }
    }

    private void expandSearchView() {
        initSearchViewType();
        setCustomSearchViewForActionbar();
        initFocus();
    }

    private void initFocus() {
        if (mSearchWidget == null) {
            return;
        }
        View mSearchTextView = null;
        // Focus is switched off on the text field before expanding, so the expand call cannot take
        // focus by itself. It is switched back on below, and focus is requested only in
        // enter-search mode.
        if (!SearchHelper.getIsFocusSearchView() || (ViewMode.isEnterSearchMode(mMode))
                || (ViewMode.isSearchResultListMode(mMode))
                || ViewMode.isSearchResultConversationMode(mMode)) {
            int editId = getResources().getIdentifier(
                    "android:id/search_src_text", null, null);
            mSearchTextView = mSearchWidget.findViewById(editId);
            if (mSearchTextView != null) {
                mSearchTextView.setFocusable(false);
                mSearchTextView.setFocusableInTouchMode(false);
            }
            SearchHelper.setIsFocusSearchView(true);
        }
        // SearchView.onActionViewExpanded clears the text field, so any query already typed is
        // saved first and put back afterwards without submitting it.
        CharSequence oldQuery = mSearchWidget.getQuery();
        mSearchWidget.onActionViewExpanded();
        if (!TextUtils.isEmpty(oldQuery)) {
            mSearchWidget.setQuery(oldQuery, false);
        }
        if (mSearchTextView != null) {
            mSearchTextView.setFocusable(true);
            mSearchTextView.setFocusableInTouchMode(true);
            if (!mSearchTextView.isFocused() && ViewMode.isEnterSearchMode(mMode)) {
                mSearchTextView.requestFocus();
            }
        }
    }

    public void setCustomSearchViewForActionbar() {
        if (ViewMode.isEnterSearchMode(mMode)
                || ViewMode.isSearchResultListMode(mMode)
                || ViewMode.isSearchResultConversationMode(mMode)) {
            int height = 0;
            try {
                height = mHwToolbar.getHeight();
                // Before the first layout, getHeight() returns 0. measure(0, 0) passes UNSPECIFIED
                // specs, so the toolbar reports its natural height instead.
                if (height == 0) {
                    mHwToolbar.measure(0, 0);
                    height = mHwToolbar.getMeasuredHeight();
                }
                hideHwAppBarLayout();
                // With a large font scale the search bar wraps its content instead of being fixed
                // to the toolbar height.
                int appbarheight = Utils.isBigFontScale() ?
                        ViewGroup.LayoutParams.WRAP_CONTENT : height;
                mActionBar.setCustomView(mSearchActionbarView, new ActionBar.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, appbarheight));
            } catch (RuntimeException ex) {
                LogUtils.warn("MailActionBarView", "setConversationModeOptions->RuntimeException ex: ", ex);
            }
        } else {
            LogUtils.warn("MailActionBarView",
                    "this ViewMode should not enter this branch, mMode = " + mMode);
        }
    }

    private void initialSearchTypeViewIfNeeded() {
        if (mSearchActionbarView == null) {
            mSearchActionbarView = ActionBarHelper.getSearchTypeView(getContext());
        }
    }

    private void initSearchViewType() {
        // The same tablet case as in restoreSearchStatusIfNeeded: the search widget is not built
        // again.
        if (mIsOnTablet && ViewMode.isSearchResultConversationMode(mMode)
                && ViewMode.isSearchResultsAggregationGroupMode(getPreviousMode())) {
            LogUtils.debug("MailActionBarView", "initSearchViewType -> return when" +
                    " isSearchResultConversationMode and previous SearchResultsAggregationGroupMode");
            return;
        }
        SearchHelper.i("MailActionBarView", "initSearchViewType start");
        initSearchType();
        mSearchWidget = getSearchView();

        int closeButtonId = getResources().getIdentifier(
                "android:id/search_close_btn", null, null);
        ImageView closeButton = (ImageView) mSearchWidget
                .findViewById(closeButtonId);
        if (closeButton != null) {
            closeButton.setContentDescription(getResources().getString(
                    R.string.clear));
        }
        SearchHelper.updateSearchFramePadding(mSearchWidget);

        SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            // The query listener is attached only if the search service is available.
            mSearchWidget.setOnQueryTextListener(this);
        }
        setSearchHint();
        SearchHelper.i("MailActionBarView", "initSearchViewType end");
    }

    private void handleViewModeChange() {
        int preMode = getPreviousMode();
        String showLogInfo = "new mode:" + mMode + ":" + ViewMode.getModeString(mMode)
                + ";previousMode:" + ViewMode.getModeString(preMode);
        SearchHelper.i("MailActionBarView", "handleViewModeChange->onViewModeChanged->" + showLogInfo);
        // Going from mode 7 to mode 3 (or to mode 4 on a tablet) does not rebuild the options
        // menu. A rebuild would run onPrepareOptionsMenu, which re-expands the search view and
        // rewrites the query from the saved search status.
        boolean needInvalidateOptionsMenu = true;
        if (mIsOnTablet) {
            if ((mMode == 4 || mMode == 3)
                    && preMode == 7) {
                needInvalidateOptionsMenu = false;
            }
        } else {
            if (mMode == 3 && preMode == 7) {
                needInvalidateOptionsMenu = false;
            }
        }
        if (needInvalidateOptionsMenu) {
            SearchHelper.i("MailActionBarView", "handleViewModeChange->start invalidateOptionsMenu");
            mEmailModule.getActivity().invalidateOptionsMenu();
        }

        // Leaving mode 7 for mode 2 removes focus from the search field, which hides the input
        // method.
        if (mMode == 2 && preMode == 7) {
            SearchHelper.i("MailActionBarView", "handleViewModeChange->hide inputmethod");
            clearFocusOnSearchView();
        }

        // Coming back to mode 3 from mode 4 or 9 resets both search flags. The next focus or local
        // search then starts from scratch.
        if (mMode == 3
                && (preMode == 4
                || preMode == 9)) {
            SearchHelper.i(
                    "MailActionBarView",
                    "onViewModeChanged->mMode is SEARCH_RESULTS_LIST and previousMode is "
                            + "SEARCH_RESULTS_CONVERSATION or SEARCH_RESULTS_AGGREGATION_GROUP; "
                            + "setIsDoLocalSearch(false)");
            SearchHelper.setIsFocusSearchView(false);
            SearchHelper.setIsDoLocalSearch(false);
        }

    }

    private boolean handleQueryTextSubmit(String query) {
        // Submitting only hides the keyboard. Searching already happens on each text change.
        if (!TextUtils.isEmpty(query)) {
            clearFocusOnSearchView();
        } else {
            HwUtils.showToastLong(getContext(), R.string.search_query_is_empty);
            SearchHelper
                    .i("MailActionBarView",
                            "onQueryTextSubmit->query is empty, won't do anything.");
        }
        return true;
    }

    private void setSearchHint() {
        String hint = String.format(getResources().getString(R.string.pressure_sensor_search_mail));
        setSearchHint(hint);
    }

    public void setDefaultSearchType() {
        SearchHelper.setDefaultSearchType();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtils.info("MailActionBarView", "onConfigurationChanged");
        // The app bar is expanded again after a configuration change, except in selection mode.
        updateAppbarView(!isCabMode());
        if (mMode == 3) {
            SearchHelper
                    .i("MailActionBarView",
                            "onConfigurationChanged->mMode is SEARCH_RESULTS_LIST; setIsDoLocalSearch(false)");
            SearchHelper.setIsDoLocalSearch(false);

        }
        // The popup is dismissed and dropped. The next click on the end icon builds a new one
        // through initOverFlowMenu.
        if (mOverFlowMenu != null) {
            mOverFlowMenu.dismiss();
            mOverFlowMenu = null;
        }
    }

    public void clearSearchStatus() {
        // This resets the saved query, search type, URI parameters and server-search flags, so the
        // next search starts from defaults.
        SearchHelper.setSearchStatus(null);
        setDefaultSearchType();
        SearchHelper.resetSearchUriParams();
        if (mSearchWidget != null) {
            mSearchWidget.onActionViewCollapsed();
        }
        SearchHelper.setSearchOnSeverFlag(false);
        SearchHelper.setIsFirstSearchOnServer(true);
    }

    protected HwToolbar mHwToolbar;
    private AccountObserver mAccountObserver;
    private View mConversationSelectedTitleView;
    private TextView mSelectedTitleView;
    private PopupMenu mOverFlowMenu;
    protected EmailModule mEmailModule;
    private View mSearchActionbarView;
    private SearchView mSearchWidget;

    private Account mAccount;

    protected final boolean mIsOnTablet;
    private Folder mFolder;
    private final int UNREAD_LIMIT;

    private static final int SHOW_SELECTED_TITLE = 1;

    private View mExpandedSpinnerView;
    private TextView mExpandedSpinnerTitle;
    private View mExpandedSpinnerArrow;

    HwExpandedAppbarController mAppbarController;

    View.OnClickListener mSelectedClearListener = new View.OnClickListener() {
        public void onClick(View v) {
            mController.getSelectedSet().clear();
            EmailBigDataReport.reportData(1029, "{CAB_CANCEL:%d}",
                    1);
        }
    };

    View.OnClickListener mOverFlowMenuOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            showOverFlowMenu(v);
            EmailBigDataReport.reportData(1118, "{MENU_TITLE:%d}",
                    16);
        }
    };

    private PopupMenu.OnMenuItemClickListener mMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            ((EmailModuleController) mController).onOptionsItemSelected(item);
            // The popup is closed after any item is handled. Returning false does not stop the
            // item from being processed.
            if (mOverFlowMenu != null) {
                mOverFlowMenu.dismiss();
            }
            return false;
        }
    };

    private void initOverFlowMenu(View v) {
        // Only one overflow popup exists at a time; any previous one is dismissed before a new one
        // is built.
        if (mOverFlowMenu != null) {
            mOverFlowMenu.dismiss();
            mOverFlowMenu = null;
        }
        mOverFlowMenu = new PopupMenu(getContext(), v);
        Menu menu = mOverFlowMenu.getMenu();

        if (ViewMode.isConversationList(mMode) || ViewMode.isSearchResultConversationMode(mMode)) {
            mEmailModule.getActivity().getMenuInflater()
                    .inflate(R.menu.conversation_list_menu, menu);
        } else if (mMode == 0 || ViewMode.isAggregationGroupMode(mMode)
                || ViewMode.isSearchResultsAggregationGroupMode(mMode)
                || ViewMode.isOnlyConversationMode(mMode)
                || ViewMode.isChatListMode(mMode)
                || ((ViewMode.isChatConversationMode(mMode)) && mEmailModule.isTwoPane())) {
            mEmailModule.getActivity().getMenuInflater()
                    .inflate(R.menu.conversation_list_menu, menu);
        } else {
            if (mController instanceof EmailModuleController
                    && ((EmailModuleController) mController).inWaitMode()) {
                mEmailModule.getActivity().getMenuInflater()
                        .inflate(R.menu.conversation_list_menu, menu);
            } else {
                LogUtils.debug("MailActionBarView", "not inflate conversation_list_menu");
            }
        }

        boolean isNeedToShowSendMenu = isNeedToShowSendMenu();
        boolean isGroupEnabled = HwUtils.isGroupEnabled();
        setVipContactsMenuVisibility(menu, showVipContactsMenu());
        updateSendMenuItem(menu, isNeedToShowSendMenu);
        if (!isGroupEnabled) {
            MenuItem item = menu.findItem(R.id.group);
            if (item != null) {
                item.setVisible(false);
            }
        }
        OptionsMenuHelper.setSortVisibility(menu, !isNeedToHideSortItem());
        OptionsMenuHelper.setSearchMenuVisibility(menu, false);
        MenuItem item = menu.findItem(R.id.mode_switching);
        if (item != null) {
            CharSequence[] mode_arrays = getResources().getTextArray(R.array.view_mode);
            // The mode-switch item shows entry 1 of the view mode array in chat mode and entry 0
            // otherwise.
            if (Preferences.getPreferences(mEmailModule.getActivity().getBaseContext()).isChatMode())
                item.setTitle(mode_arrays[1]);
            else item.setTitle(mode_arrays[0]);
        }
    }

    public void showOverFlowMenu(View v) {
        initOverFlowMenu(v);
        mOverFlowMenu.setOnMenuItemClickListener(mMenuItemClickListener);
        mOverFlowMenu.setGravity(Gravity.END);
        mOverFlowMenu.show();
    }

    private void updateSendMenuItem(Menu menu, boolean isNeedToShowSendMenu) {
        Utils.setMenuItemVisibility(menu, R.id.send, isNeedToShowSendMenu);
        if (isNeedToShowSendMenu) {
            Utils.setMenuItemEnabled(menu, R.id.send, isSendMenuEnable());
        }
    }

    private boolean isNeedToShowSendMenu() {
        boolean isNeedToShowSendMenu = false;
        if (mFolder != null) {
            isNeedToShowSendMenu = mFolder.isOutbox();
        }
        return isNeedToShowSendMenu;
    }

    private boolean isSendMenuEnable() {
        boolean enable = false;
        if (mController instanceof EmailModuleController) {
            EmailModuleController controller = (EmailModuleController) mController;
            ConversationCursor cursor = controller.getConversationListCursor();
            if (cursor != null && cursor.getCount() > 0) {
                enable = true;
            }
        }
        return enable;
    }

    private boolean isNeedToHideSortItem() {
        boolean hideSortItem = false;
        if (mFolder != null) {
            // Folders of type 8, and folders of type 2 in chat mode, never show sort, whatever the
            // view mode.
            if (mFolder.isType(8)) {
                return true;
            }

            if (Preferences.getPreferences(getContext()).isChatMode()
                    && mFolder.isType(2)) {
                return true;
            }
        }
        int preMode = mEmailModule.getController().getViewMode().getPreviousMode();
        boolean twoPaneMode = mEmailModule.isTwoPane();
        if (ViewMode.isAggregationGroupMode(mMode)
                || ViewMode.isSearchResultsAggregationGroupMode(mMode)) {
            hideSortItem = true;
        } else if (ViewMode.isOnlyConversationMode(mMode)
                && ViewMode.isAggregationGroupMode(preMode) && twoPaneMode) {
            hideSortItem = true;
        } else if (ViewMode.isSearchResultConversationMode(mMode)
                && ViewMode.isSearchResultsAggregationGroupMode(preMode) && twoPaneMode) {
            hideSortItem = true;
        }
        return hideSortItem;
    }

    private boolean showVipContactsMenu() {
        boolean showVipContactsMenu = false;
        if (mFolder != null) {
            showVipContactsMenu = mFolder.isVip();
        }
        return showVipContactsMenu;
    }

    private void setVipContactsMenuVisibility(Menu menu, boolean show) {
        Utils.setMenuItemVisibility(menu, R.id.vip_contacts, show);
    }

    private HwExpandedAppbarController.OnDragListener mDragListener = new HwExpandedAppbarController.OnDragListener() {
        @Override
        public void onDrag(int oldOffset, int newOffset) {
            // Each spinner arrow scale is set to the inverse of the parent's scale, so the arrow
            // keeps its size while the app bar is dragged. A parent scale of 1.25 gives an arrow
            // scale of 0.8. A zero scale is skipped to avoid an infinite factor.
            View folderView = (View) mExpandedSpinnerView.getParent();
            if (folderView == null) {
                return;
            }

            float curScaleX  = folderView.getScaleX();
            if (curScaleX != 0) {
                mExpandedSpinnerArrow.setScaleX(1 / curScaleX);
            }

            float curScaleY = folderView.getScaleY();
            if (curScaleY != 0) {
                mExpandedSpinnerArrow.setScaleY(1 / curScaleY);
            }

        }
    };

    public void updateAppbarView(boolean expand) {
        LogUtils.info("MailActionBarView", "updateAppbarView updateExpandedStatus = %s, mMode = %d, isCabMode = %s",
                expand, mMode, isCabMode());
        // make sure mHwToolbar paddingTop is 0
        if (mHwToolbar.getPaddingTop() != 0) {
            LogUtils.info("MailActionBarView",
                    "updateAppbarView mHwToolbar.getPaddingTop() =" + mHwToolbar.getPaddingTop());
            updateToolbarPadding(true, 0);
        }
        // In enter-search and search modes the app bar stays as the search layout left it. Only
        // the top padding reset above still runs.
        if (!isNeedUpdate()) {
            return;
        }
        if (!(mController instanceof EmailModuleController)) {
            return;
        }
        // hideHwAppBarLayout removes the toolbar icon layout from its parent. In that case the app
        // bar controller must lay it out again before it is shown.
        if (mHwToolbar.getIconLayout() == null || mHwToolbar.getIconLayout().getParent() == null) {
            mAppbarController.reLayout();
        }
        EmailModuleController controller  = (EmailModuleController) mController;
        if (controller.isHwAppBarExpandable(getResources())) {
            if (expand) {
                mAppbarController.setExpanded(true, false);
            }
            mAppbarController.setActived(true);
            showHwAppBarLayoutTitle();
            showOrHideToolbarEndIcon(!isCabMode());
            LogUtils.info("MailActionBarView", "updateAppbarView-> update appbar status");
        } else {
            mAppbarController.setExpanded(false, false);
            mAppbarController.setActived(false);
            if (isCabMode()) {
                setHwAppBarLayoutInCabMode();
            } else {
                if (controller.isAggregationGroup()) {
                    hideHwAppBarLayoutTitle();
                    mAppbarController.setTitle(getContext().getText(R.string.aggregation_list_title));
                } else {
                    showHwAppBarLayoutTitle();
                }
                showOrHideToolbarEndIcon(true);
            }
        }
    }

    private void showOrHideToolbarEndIcon(boolean cabMode) {
        // The end icon is shown only when the argument is true and the drawer is closed. Otherwise
        // it is removed.
        if (cabMode && !isShowPopupWindow()) {
            showToolbarEndIcon();
        } else {
            hideToolbarEndIcon();
        }
    }

    private void showToolbarEndIcon() {
        Resources r = getResources();
        View view = mHwToolbar.findViewById(android.R.id.icon2);
        if (view != null) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = r.getDimensionPixelSize(R.dimen.emui_actionbar_title_icon_size);
            } else {
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        r.getDimensionPixelSize(R.dimen.emui_actionbar_title_icon_size),
                        r.getDimensionPixelSize(R.dimen.emui_actionbar_title_icon_size)));
            }
            view.setContentDescription(getContext().getString(R.string.more_menu));
            if (mFolder != null) {
                // This sets the accessibility and keyboard order: folder spinner, then this icon,
                // then the search text field. The spinner link is set only when a folder is known.
                view.setAccessibilityTraversalAfter(R.id.folder_spinner);
                view.setNextFocusUpId(R.id.folder_spinner);
            }
            view.setNextFocusDownId(R.id.search_src_text);
            view.setAccessibilityTraversalBefore(R.id.search_src_text);
        }
        mHwToolbar.setEndIcon(true, getContext().getDrawable(R.drawable.ic_more_filled), mOverFlowMenuOnClickListener);
    }

    private void showOrHideToolbarStartIcon(boolean cabMode) {
        if (cabMode) {
            mHwToolbar.setStartIcon(true, null, mSelectedClearListener);
        } else {
            mHwToolbar.setStartIcon(false, null, null);
        }
    }

    private void hideToolbarEndIcon() {
        mHwToolbar.setEndIcon(false, null, null);
    }

    private void showHwAppBarLayoutTitle() {
        if (isCabMode()) {
            showHwAppBarLayoutSelectedTitle();
        } else {
            showHwAppBarLayoutFolderTitle();
        }
    }

    private void showHwAppBarLayoutSelectedTitle() {
        AccessibilityUtils.changeViewTypeAnnounce(mExpandedSpinnerView,
                TableLayout.class.getName());
        mExpandedSpinnerView.setEnabled(false);
        mExpandedSpinnerView.setContentDescription(null);
        mExpandedSpinnerArrow.setVisibility(GONE);
        // In selection mode the unread bubble is cleared, and the title becomes the selected
        // count.
        mAppbarController.setBubbleCount(0);
        updateSelectedCount();
        mAppbarController.setSubTitleBehavior(SHOW_SELECTED_TITLE);
        mAppbarController.setSubTitle(null);
        if (Utils.isLoadLandscapeLayout(getContext())) {
            mAppbarController.setSubTitle(null);
        } else {
            mAppbarController.setSubTitle("");
        }
        mAppbarController.setCustomView(mExpandedSpinnerView);
        showOrHideToolbarStartIcon(true);
        hideToolbarEndIcon();
    }

    private void showHwAppBarLayoutFolderTitle() {
        AccessibilityUtils.changeViewTypeAnnounce(mExpandedSpinnerView,
                Spinner.class.getName());
        if (mFolder != null) {
            String title = mFolder.name;
            mExpandedSpinnerTitle.setText(title);
            mExpandedSpinnerView.setContentDescription(title);
            int displayCount = 0;
            if (!mFolder.isUnreadCountHidden()) {
                displayCount = mFolder.unreadCount;
            }
            // Counts above the limit are shown as limit + 1. With a limit of 99, an unread count
            // of 250 shows as 100 and 99 shows as 99. A hidden unread count shows 0.
            displayCount = displayCount > UNREAD_LIMIT ?
                    UNREAD_LIMIT + 1 : displayCount;
            LogUtils.debug("MailActionBarView",
                    "showHwAppBarLayoutTitle-> dispaly count = " + displayCount);
            mAppbarController.setBubbleCount(displayCount);
        } else {
            LogUtils.info("MailActionBarView", "showHwAppBarLayoutTitle mFolder is null");
            // With no folder, modes 0 and 5 show the inbox name. Other modes keep whatever title
            // was there before.
            if (mMode == 0 || mMode == 5) {
                CharSequence title = getContext().getText(R.string.mailbox_name_display_inbox);
                mExpandedSpinnerTitle.setText(title);
                mExpandedSpinnerView.setContentDescription(title);
            }
            mAppbarController.setOnDragListener(mDragListener);
        }
        mExpandedSpinnerView.setEnabled(true);
        mExpandedSpinnerArrow.setVisibility(VISIBLE);
        mAppbarController.setCustomView(mExpandedSpinnerView);
        mAppbarController.setSubTitleBehavior(0);
        updateSubTittle();
        showOrHideToolbarStartIcon(false);
    }

    private void updateSubTittle() {
        if (mAccount != null) {
            mAppbarController.setSubTitle(mAccount.getEmailAddress());
        } else {
            LogUtils.info("MailActionBarView", "showHwAppBarLayoutTitle mAccount is null");
        }
    }

    private void hideHwAppBarLayoutTitle() {
        LogUtils.info("MailActionBarView", "hideTitle ");
        // A View can have only one parent. The spinner view is detached here so that a later
        // setCustomView can attach it again.
        ViewGroup folderParent = (ViewGroup) mExpandedSpinnerView.getParent();
        if (folderParent != null) {
            folderParent.removeView(mExpandedSpinnerView);
        }
        mAppbarController.setCustomView(null);
        mAppbarController.setBubbleCount(0);
        mAppbarController.setSubTitle(null);
        mAppbarController.setSubTitleBehavior(1);
        if (Utils.isLoadLandscapeLayout(getContext())) {
            mAppbarController.setSubTitle(null);
        } else {
            mAppbarController.setSubTitle("");
        }
    }

    private void removeToolbarIconLayoutParent(HwToolbar toolbar) {
        // The icon layout is removed only if it is attached to a ViewGroup; a detached layout is
        // left alone.
        if (toolbar instanceof HwToolbar) {
            View iconLayout = toolbar.getIconLayout();
            ViewParent parent = iconLayout == null ? null : iconLayout.getParent();
            if (parent != null && (parent instanceof ViewGroup)) {
                ((ViewGroup) parent).removeView(iconLayout);
            }
        }
    }

    private boolean isNeedUpdate() {
        return !ViewMode.isEnterSearchMode(mMode) && !ViewMode.isSearchMode(mMode);
    }

    private boolean isCabMode() {
        // A null selected set counts as not being in selection mode.
        return ((mController.getSelectedSet() != null) && (mController.getSelectedSet().isCabMode()));
    }

    private void initExpandedSpinnerView() {
        // The view is inflated without a parent, so it can be handed to the app bar controller or
        // the action bar later.
        mExpandedSpinnerView = LayoutInflater.from(getContext())
                .inflate(R.layout.folder_spinner, null);
        mExpandedSpinnerTitle = (TextView) mExpandedSpinnerView.findViewById(R.id.spinner_name);
        mExpandedSpinnerArrow = mExpandedSpinnerView.findViewById(R.id.spinner_arrow);
        mExpandedSpinnerView.setOnClickListener(mFolderSpinnerListener);
    }

    private boolean isShowPopupWindow() {
        boolean isShowPopupWindow = false;
        if (mController instanceof EmailModuleController) {
            isShowPopupWindow = ((EmailModuleController) mController).isDrawerOpen();
        }
        return isShowPopupWindow;
    }

    private View.OnClickListener mFolderSpinnerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!(mController instanceof EmailModuleController)) {
               return;
            }
            View spinnerArrow = view.findViewById(R.id.spinner_arrow);
            ((EmailModuleController) mController).onSpinnerClicked(spinnerArrow);
        }
    };

    public void updateSelectedCount() {
        setSelectedCount(mEmailModule.getController().getSelectedSet().countMember());
    }

    private void setSelectedCount(int count) {
        // The plural form is chosen by count, and the count is also the format argument; 0 and 1
        // may use different strings.
        String text = getResources().getQuantityString(R.plurals.conversation_selected_title,
                count, Integer.valueOf(count));
        // The count goes to whichever title is on screen: the expanded spinner title while the app
        // bar is active, or the custom selected title view otherwise.
        if (mAppbarController.isActived()) {
            if (mExpandedSpinnerTitle != null) {
                mExpandedSpinnerTitle.setText(text);
            }
        } else {
            if (mSelectedTitleView != null) {
                mSelectedTitleView.setText(text);
            }
        }
    }

    private void initializeConversationSelectedTitleView() {
        mConversationSelectedTitleView = ActionBarHelper.getConversationActionModeView(getContext());
        mSelectedTitleView = (TextView) mConversationSelectedTitleView
                .findViewById(R.id.folder_name);
        TextView conversationSelectedSubtitleView = (TextView) mConversationSelectedTitleView
                .findViewById(R.id.address);
        ImageView startIcon = (ImageView) mConversationSelectedTitleView
                .findViewById(R.id.start_icon);
        startIcon.setImageDrawable(getContext().getDrawable(
                R.drawable.ic_action_cancel));

        mSelectedTitleView.setText(getContext().getText(
                R.string.message_multiselection_actionbar_selected));
        startIcon.setVisibility(View.VISIBLE);
        conversationSelectedSubtitleView.setVisibility(View.GONE);
        startIcon.setOnClickListener(mSelectedClearListener);
    }

    private void initConversationSelectedTitleViewIfNeeded() {
        if (mConversationSelectedTitleView != null) {
            LogUtils.debug("MailActionBarView",
                    "initConversationSelectedTitleViewIfNeeded->no need to init mConversationSelectedTitleView!");
            return;
        }
        initializeConversationSelectedTitleView();
    }

    public void updateToolbarEndIcon(boolean cabMode) {
        if (!(mController instanceof EmailModuleController)) {
            return;
        }
        showOrHideToolbarEndIcon(cabMode);
    }

    public void hideHwAppBarLayout() {
        mAppbarController.setExpanded(false, false);
        mAppbarController.setActived(false);
        hideHwAppBarLayoutTitle();
        removeToolbarIconLayoutParent(mHwToolbar);
    }

    public View getExpandedSpinnerView() {
        return mExpandedSpinnerView;
    }

    public void updateBackIcon() {
        if (isHideBackIcon()) {
            removeBackButton();
        } else {
            setBackButton();
        }
    }

    private boolean isHideBackIcon() {
        return ViewMode.isConversationList(mMode)
                || ViewMode.isWaitingForSync(mMode)
                || isHideBackIconInConversationMode()
                || isCabMode()
                || ViewMode.isChatListMode(mMode)
                || ViewMode.isChatConversationMode(mMode);
    }

    private boolean isHideBackIconInConversationMode() {
        // The back icon is hidden for a conversation opened from enter-search mode or from a
        // conversation list.
        return ViewMode.isOnlyConversationMode(mMode)
                && (ViewMode.isEnterSearchMode(getPreviousMode())
                || (ViewMode.isConversationList(getPreviousMode())));
    }

    public void updateToolbarPadding(boolean needTopPadding, int padding) {
        if (mHwToolbar == null) {
            LogUtils.warn("MailActionBarView", "updateToolbarPadding -> mHwToolbar is null");
            return;
        }
        // When needTopPadding is true, the padding argument is ignored.
        if (needTopPadding) {
            // Reset the top padding of the toolbar to 0.
            mHwToolbar.setPaddingRelative(mHwToolbar.getPaddingStart(), 0,
                    mHwToolbar.getPaddingEnd(), mHwToolbar.getPaddingBottom());
            return;
        }
        // Mode 1 applies only on curved-side screens in natural rotation. It uses the left safe
        // inset for both start and end, so the toolbar stays symmetric.
        if (padding == 1 &&
                CurvedSideAdaptUtils.isCurvedSideScreen()) {
            Activity curActivity = mEmailModule.getActivity();
            if (curActivity == null) {
                LogUtils.warn("MailActionBarView", "updateToolbarPadding -> get window failed");
                return;
            }
            if (Utils.getCurrentRotation(curActivity) != Surface.ROTATION_0) {
                return;
            }
            Rect rect = CurvedSideAdaptUtils.getSafeInsets(curActivity);
            mHwToolbar.setPaddingRelative(rect.left, mHwToolbar.getPaddingTop(),
                    rect.left, mHwToolbar.getPaddingBottom());
        }
        // Mode 2 clears the end padding only on notch screens. Both modes can apply in one call.
        if (padding == 2
                && NotchAdapterUtils.isNotchScreen()) {
            mHwToolbar.setPaddingRelative(mHwToolbar.getPaddingStart(), mHwToolbar.getPaddingTop(),
                    0, mHwToolbar.getPaddingBottom());
        }
    }
}
