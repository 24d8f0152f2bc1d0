/*
 * Shows an account's quick responses in a list fed by a CursorLoader on the account's
 * quick-response URI, and lets the user add, edit and delete several at once. Tapping an item
 * opens an edit dialog outside mutil mode, or toggles its selection inside it. The shared
 * QuickResponseSelectionSet reports changes back through observer callbacks, which enter or leave
 * mutil mode, track select-all and rebuild the options menu. Deletion goes through a confirmation
 * dialog and then a background task that removes the chosen ids in batches. While in mutil mode,
 * that mode and the selection are saved across recreation along with the account.
 */
package com.android.email.activity.setup;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.QuickResponse;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.mail.providers.Account;
import com.android.mail.providers.UIProvider;
import com.android.mail.ui.BaseHwToolbarActivity;
import com.android.mail.ui.PanelPaddingController;
import com.android.mail.utils.NotchAdapterUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.email.activity.RemoveConfirmDialog;
import com.huawei.email.activity.setup.QuickResponseItem;
import com.huawei.email.activity.setup.QuickResponseSelectionSet;
import com.huawei.email.activity.setup.QuickResponseSelectionSetObserver;
import com.huawei.email.activity.setup.QuickResponsesAdapter;
import com.huawei.email.utils.SearchUtil;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwActionBarExHelper;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.utils.ImmersionStyleHelper;

import huawei.android.widget.ActionBarEx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Serves as the list's item-click listener, the remove dialog's callback and an observer of the
 * selection set; it is registered as that observer only between onResume and onPause.
 */
public class AccountSettingsEditQuickResponsesActivity extends
    BaseHwToolbarActivity implements AdapterView.OnItemClickListener, RemoveConfirmDialog.Callback,
    QuickResponseSelectionSetObserver {

    private static final String TAG = "AccountSettingsEditQuickResponsesActivity";

    private ActionBar mActionBar;
    private Button mAddResponse;
    private QuickResponsesAdapter mAdapter;
    private ListView mListView;
    private PanelPaddingController mPanelPaddingController;
    private Account mAccount;
    private View mEmptyView = null;

    private ImageView mNoReplyIcon;
    private TextView mNoReplyText;

    /**
     * All background tasks triggered by this Activity should use this Tracker.
     */
    private static final EmailAsyncTask.Tracker mTaskTracker = new EmailAsyncTask.Tracker();

    /**
     * Always this activity; it is assigned at the top of onCreate because initViews and
     * reloadEmptyView read it.
     */
    private Activity mContext;

    /**
     * One listener instance is reused each time the toolbar start icon is shown in mutil mode.
     */
    private StartClickListener mStartClickListener;

    /**
     * QuickResponseSelectionSet contains the list of Ids of selected Quick
     * Responses when the QuickResponsesAdapter is in select-mode.
     */
    private QuickResponseSelectionSet mResponseSelectionSet =
        new QuickResponseSelectionSet();

    /**
     * Mutil-mode keys are written only while in mutil mode, and the selection set only when it is
     * non-empty, so onCreate falls back to false and null for them. The account is always written
     * so the loader can be rebuilt without rereading the intent.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save all mutil mode related values for restore
        if (isInMutilMode()) {
            LogUtils.w(TAG, "onSaveInstanceState->it is in mutil mode");
            boolean isInMutilMode = isInMutilMode();
            boolean isSelectAll = isInSelectAll();
            LogUtils.d(TAG, "onSaveInstanceState->isInMutilMode = " + isInMutilMode,
                    "isSelectAll = " + isSelectAll);
            outState.putBoolean("in_mutil_mode", isInMutilMode);
            outState.putBoolean("is_select_all", isSelectAll);
            if (!mResponseSelectionSet.isEmpty()) {
                LogUtils.d(TAG, "onSaveInstanceState->mResponseSelectionSet is not null : "
                        + mResponseSelectionSet.size());
                outState.putParcelable("response_selection_set", mResponseSelectionSet);
            }
        }
        outState.putParcelable("account", mAccount);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d(TAG, "onCreate");
        // Set before initViews, which builds the PanelPaddingController and computes empty-view
        // margins with it.
        mContext = this;
        setContentView(R.layout.account_settings_edit_quick_responses_activity);
        initHwToolbar();
        initViews();
        mActionBar = getActionBar();
        if (mActionBar != null) {
            ActionBarEx.setStartIcon(mActionBar, getHwToolbar(), false, null, null);
            ActionBarEx.setEndIcon(mActionBar, getHwToolbar(), false, null, null);
            mActionBar.setTitle(R.string.account_settings_edit_quick_responses_label);
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_HOME);
        }
        // Create an Adapter
        mAdapter = new QuickResponsesAdapter(mContext, mResponseSelectionSet);
        // The adapter is given the same selection set object that the activity observes and saves.
        mListView.setAdapter(mAdapter);

        mStartClickListener = new StartClickListener();

        if (savedInstanceState == null) { // normal open the new one
            Intent intent = getIntent();
            if (intent != null) {
                try {
                    // If the account extra cannot be read, onCreate returns before the loader is
                    // started, so the list receives no data.
                    mAccount = intent.getParcelableExtra("account");
                } catch (BadParcelableException e) {
                    LogUtils.e(TAG, "onCreate->getParcelableExtra, BadParcelableException "
                            + e.toString());
                    return;
                } catch (RuntimeException re) {
                    LogUtils.e(TAG, "onCreate->RuntimeException: " + re.toString());
                    return;
                } catch (Exception e) {
                    LogUtils.e(TAG, "onCreate->Unkown Exception: " + e.toString());
                    return;
                }
            }
        } else { // restore the state saved before the activity was recreated
            // Restore order matters: the saved ids are copied into the existing set before mutil
            // mode and select-all are re-entered, so the refreshed list shows them. The observer
            // is only added in onResume, so putAll here triggers no callbacks.
            final boolean isInMutilMode = savedInstanceState.getBoolean(
                    "in_mutil_mode", false);
            final boolean isSelectAll = savedInstanceState.getBoolean(
                    "is_select_all", false);
            final QuickResponseSelectionSet selectedSet = savedInstanceState
                    .getParcelable("response_selection_set");
            mAccount = savedInstanceState.getParcelable("account");
            LogUtils.d(TAG, "onCreate->savedInstanceState is not null->"
                    + "isInMutilMode = " + isInMutilMode + "isSelectAll = " + isSelectAll);
            if ((selectedSet != null) && !selectedSet.isEmpty()) {
                LogUtils.d(TAG, "onCreate->savedInstanceState is not null->set size = "
                        + selectedSet.size());
                mResponseSelectionSet.putAll(selectedSet);
            }
            if (isInMutilMode) {
                startMutilModeIfNeed();
            }
            if (isSelectAll) {
                doSelectAll();
            }
        }

        // Loader id 0 is the only loader. initLoader reuses an existing loader across recreation,
        // and onCreateLoader returns null when the account or its URI is missing.
        getLoaderManager().initLoader(0, null, new QuickResponsesLoaderCallbacks());
    }

    public void initViews() {
        mListView = (ListView) findViewById(R.id.account_settings_quick_responses_list);
        mEmptyView = findViewById(R.id.empty_view);
        NotchAdapterUtils.initNotchScreenListener(this, mEmptyView);
        mNoReplyIcon = (ImageView) findViewById(R.id.no_responses_image);
        mNoReplyText = (TextView) findViewById(R.id.no_responses_text);
        mAddResponse = (Button) findViewById(R.id.add_responses);
        // With an empty view set, the list shows it whenever the adapter has no rows.
        mListView.setEmptyView(mEmptyView);
        // Runs after the icon and text lookups above, since reloadEmptyView returns early if
        // either is null.
        reloadEmptyView(mEmptyView);
        mListView.setOnItemClickListener(this);

        mAddResponse.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Does nothing until an account has been read. A null response, the account URI
                // and true are the same arguments the create_new menu item passes.
                if (mAccount != null) {
                    final EditQuickResponseDialog dialog = EditQuickResponseDialog.newInstance(null,
                            mAccount.quickResponseUri, true);
                    dialog.show(getFragmentManager(), null);
                }
            }
        });
        mPanelPaddingController = new PanelPaddingController(mContext);
        mPanelPaddingController.onCreateView(mListView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.quick_response_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // All three menu helpers read this one snapshot of the adapter's mode, so they agree
        // within a single pass.
        final boolean isInMutilMode = mAdapter.isInMutilMode();
        // Add menu
        setAddMenu(menu, isInMutilMode);

        // Select menu
        setSelectMenu(menu, isInMutilMode);

        // Delete menu
        setDeleteMenu(menu, isInMutilMode);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows the add item only outside mutil mode and only when the list has rows. For example, a
     * count of 0 hides it in either mode. The navigation bar color then follows its visibility.
     */
    private void setAddMenu(Menu menu, boolean isInMutilMode) {
        MenuItem menuItem = menu.findItem(R.id.create_new);
        if (menuItem == null) {
            LogUtils.w(TAG, "setAddMenu->add menu is null");
        } else {
            // Dark style in landscape gets a different icon; other cases keep the menu's default.
            if ((ImmersionStyleHelper.isSuggestDarkStyle(mContext))
                    && (HwUtils.isOrientationLandscape(getResources()))) {
                menuItem.setIcon(R.drawable.ic_email_menu_add_normal);
            }
            if (mAdapter.getCount() > 0) {
                menuItem.setVisible(!isInMutilMode);
            } else {
                menuItem.setVisible(false);
            }

            Utils.setNavigationBarColor(getWindow(), menuItem.isVisible());
        }
    }

    /**
     * Select-all is visible only in mutil mode, and its checked look mirrors the adapter's
     * select-all state.
     */
    private void setSelectMenu(Menu menu, boolean isInMutilMode) {
        MenuItem menuItemSelect = menu.findItem(R.id.select_all);
        if (menuItemSelect == null) {
            LogUtils.w(TAG, "setSelectMenu->select menu is null");
        } else {
            menuItemSelect.setVisible(isInMutilMode);
            ImmersionStyleHelper.setMenuSelectAllCheckedOrNot(mContext, isInSelectAll(),
                    menuItemSelect);
        }
    }

    /**
     * There are three cases. In mutil mode with nothing selected, the item is disabled and its
     * visibility is left as it was. Outside mutil mode with an empty list, it is hidden. Otherwise
     * it is visible and enabled. For example, mutil mode with two selected ids falls into the last
     * case.
     */
    private void setDeleteMenu(Menu menu, boolean isInMutilMode) {
        MenuItem menuItemDel = menu.findItem(R.id.delete);
        if (menuItemDel == null) {
            LogUtils.w(TAG, "setDeleteMenu->delete menu is null");
        } else {
            if ((ImmersionStyleHelper.isSuggestDarkStyle(mContext))
                    && (HwUtils.isOrientationLandscape(getResources()))) {
                menuItemDel.setIcon(R.drawable.ic_menu_trash_holo_light);
            }
            if (isInMutilMode && mResponseSelectionSet.isEmpty()) {
                menuItemDel.setEnabled(false);
                HwUtils.setIconEnableOrDisabled(menuItemDel);
            } else {
                if (!isInMutilMode && (mAdapter.getCount() == 0)) {
                    menuItemDel.setVisible(false);
                } else {
                    menuItemDel.setVisible(true);
                    menuItemDel.setEnabled(true);
                    HwUtils.setIconEnableOrDisabled(menuItemDel);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            // Delete works in two steps: the first tap only enters mutil mode, and a later tap in
            // mutil mode asks to remove the selection.
            case R.id.delete:
                if (!isInMutilMode()) {
                    startMutilModeIfNeed();
                } else {
                    removeResponses();
                    EmailBigDataReport.reportData(1120,
                            "{QUICK_RESPONSE_OPTIONS_TITLE:%d}", 3);
                }
                result = true;
                break;
            case R.id.select_all:
                // Ignored outside mutil mode or on an empty list, but the tap is still reported as
                // handled.
                if (isInMutilMode() && (mAdapter.getCount() != 0)) {
                    // Tap Select all toggles between all you select and nothing you select.
                    if (!isInSelectAll()) {
                        // When not everything is selected, all adapter ids go to the set; when
                        // everything is selected, clearing empties it. The set's observer
                        // callbacks then update the adapter and menu.
                        mResponseSelectionSet.toggleSelectAll(mAdapter.getAllIds());
                    } else {
                        mResponseSelectionSet.clear();
                    }
                }
                result = true;
                break;
            case R.id.create_new:
                final EditQuickResponseDialog dialog = EditQuickResponseDialog.
                        newInstance(null, mAccount.quickResponseUri, true);
                dialog.show(getFragmentManager(), null);
                EmailBigDataReport.reportData(1120,
                        "{QUICK_RESPONSE_OPTIONS_TITLE:%d}", 8);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * In mutil mode, back only leaves that mode; the activity closes on a later back press.
     */
    @Override
    public void onBackPressed() {
        boolean isBackPressedHandled = handleBackPressed();
        if (!isBackPressedHandled) {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        // The observer is attached only while resumed, so selection changes made while paused
        // produce no callbacks.
        mResponseSelectionSet.addObserver(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        mResponseSelectionSet.removeObserver(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.d(TAG, "onDestroy");
    }

    /**
     * Returns true only when it consumed the press by leaving mutil mode.
     */
    public boolean handleBackPressed() {
        if (isInMutilMode()) {
            forceQuitMutilMode();
            return true;
        }
        return false;
    }

    /**
     * Runs after the cursor swap. A null or empty result, such as after deleting every response,
     * forces the activity out of mutil mode.
     */
    private void onAfterDataChanged(Cursor data) {
        if (data == null || data.getCount() == 0) {
            // No responses are left, so leave mutil mode
            forceQuitMutilMode();
        }
    }

    /**
     * The method calls should happen before the adapter's data is swapped.
     */
    public void onBeforeDataChanged(Cursor data) {
        // The count is read from the old cursor, which is why this must run before swapCursor. For
        // example, going from 0 rows to 3 rebuilds the menu so the add and delete items can
        // appear.
        final boolean isDataEmpty = (mAdapter.getCount() == 0);
        // If list was empty, but new data is not empty,
        // then we need to refresh the menu
        if (isDataEmpty && data != null && data.getCount() > 0) {
            mContext.invalidateOptionsMenu();
        }
    }

    /**
     * Returns false until the adapter exists.
     */
    private boolean isInMutilMode() {
        if (null == mAdapter) {
            LogUtils.d(TAG, "isInMutilMode->null == mAdapter");
            return false;
        }
        return mAdapter.isInMutilMode();
    }

    /**
     * Returns false until the adapter exists; otherwise it reports the adapter's select-all state.
     */
    private boolean isInSelectAll() {
        if (null == mAdapter) {
            LogUtils.d(TAG, "isInMutilMode->null == mAdapter");
            return false;
        }
        return mAdapter.isSelectAll();
    }

    private class QuickResponsesLoaderCallbacks implements
            LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader loader = null;
            // Queries only when both the account and its quick-response URI are present; otherwise
            // it returns a null loader.
            if (mAccount != null && mAccount.quickResponseUri != null) {
                LogUtils.d(TAG, "QuickResponsesLoaderCallbacks->onCreateLoader->" + "uri="
                        + mAccount.quickResponseUri);
                loader = new CursorLoader(mContext, mAccount.quickResponseUri,
                        UIProvider.QUICK_RESPONSE_PROJECTION, null, null, null);
            } else {
                LogUtils.d(TAG,
                        "QuickResponsesLoaderCallbacks->onCreateLoader->mAccount == null || mAccount.quickResponseUri == null");
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            LogUtils.d(TAG, "QuickResponsesLoaderCallbacks->onLoadFinished->");
            // The order is check the old count, swap, then check the new data; each step depends
            // on the cursor state at that point.
            onBeforeDataChanged(data);
            mAdapter.swapCursor(data);
            onAfterDataChanged(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            LogUtils.d(TAG, "QuickResponsesLoaderCallbacks->onLoaderReset->");
            // The adapter drops its cursor; the selection and mode are left untouched here.
            mAdapter.swapCursor(null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Rows that are not QuickResponseItem views are logged and otherwise ignored.
        if (!(view instanceof QuickResponseItem)) {
            LogUtils.w(TAG, "onItemClick->is not QuickResponseItem");
        } else {
            QuickResponseItem qrItem = (QuickResponseItem) view;
            if (isInMutilMode()) {
                // in mutil mode, select or unselect it
                if (mAdapter != null) {
                    mAdapter.changeSelection(qrItem);
                }
            } else {
                // not in mutil mode, start the edit quick response dialog
                try {
                    // False marks an edit of the tapped item's response and URI; the add paths
                    // pass null and true. A RuntimeException while building or showing the dialog
                    // is logged and not rethrown.
                    final EditQuickResponseDialog dialog = EditQuickResponseDialog.newInstance(
                            qrItem.getResponse(), qrItem.getResponseUri(), false);
                    dialog.show(getFragmentManager(), null);
                    EmailBigDataReport.reportData(1120,
                            "{QUICK_RESPONSE_OPTIONS_TITLE:%d}", 9);
                } catch (RuntimeException ex) {
                    LogUtils.w(TAG, "onItemClick->Exception ex: ", ex);
                }
            }
        }
    }

    /**
     * Safe to call repeatedly; it does nothing if already in mutil mode. Otherwise it enables the
     * mode on the adapter, rebuilds the menu, shows the start icon wired to mStartClickListener,
     * and redraws.
     */
    private void startMutilModeIfNeed() {
        if (isInMutilMode()) {
            LogUtils.w(TAG, "startMutilModeIfNeed->no need to start mutil mode");
        } else {
            if (mAdapter != null) {
                mAdapter.activeMutilMode();
            }
            // notice the invalidated and the selection size
            onResponseChanged(true, mResponseSelectionSet.size());
            HwActionBarExHelper.setStartIcon(mActionBar, getHwToolbar(), true, null, mStartClickListener);
            refreshView();
        }
    }

    /**
     * Only the invalidate flag changes anything: true rebuilds the options menu so delete
     * enablement and the select-all check follow the selection.
     */
    private void onResponseChanged(boolean invalidate, int selectedSetSize) {

        if (mActionBar == null) {
            LogUtils.w(TAG, "onVipMemberChanged->actionbar is null");
        }

        if (invalidate) {
            mContext.invalidateOptionsMenu();
        }

    }

    /**
     * force quit mutil mode and clear all status
     */
    private void forceQuitMutilMode() {
        //send a notification to unselect all
        mResponseSelectionSet.clear();
        // The selection is cleared before the mode is left, so the redraw in quitMutilModeForce
        // shows no selected rows.
        quitMutilModeForce();
        // False is enough because quitMutilModeForce already rebuilt the menu through refreshView.
        onResponseChanged(false, 0);
        HwActionBarExHelper.setStartIcon(mActionBar, getHwToolbar(), false, null, null);
    }
    /**
     * quit mutilmode
     */
    private void quitMutilModeForce() {
        if (mAdapter != null) {
            // Skipped when there is no adapter, but the list and menu are still refreshed.
            mAdapter.quitMutilMode();
        }
        refreshView();
    }

    /**
     * Turns on the adapter's select-all state and redraws.
     */
    private void doSelectAll() {
        if (mAdapter != null) {
            mAdapter.activeSelectAll();
        }
        refreshView();
    }

    /**
     * Turns off the adapter's select-all state but keeps mutil mode.
     */
    private void doUnselectAll() {
        if (mAdapter != null) {
            mAdapter.quitSelectAll();
        }
        refreshView();
    }

    /**
     * Every mode or selection change goes through here so that rows and menu items redraw
     * together.
     */
    private void refreshView() {
        mListView.invalidate();
        if (mAdapter != null) {
            // Redraw the items so that the mutil mode and selection state is shown
            mAdapter.notifyDataSetChanged();
        }
        mContext.invalidateOptionsMenu();
    }

    /**
     * Remove a number of selected responses when activity is in mutilmode.
     */
    private void removeResponses() {
        // Needs mutil mode and at least one selected id; otherwise it returns without showing
        // anything.
        if (!isInMutilMode() || (mResponseSelectionSet.size() <= 0)) {
            LogUtils.d(TAG, "removeResponses->can not start remove responses");
            return;
        }
        if (mContext != null) {
            FragmentManager fragmentManager = mContext.getFragmentManager();
            // Show the confirm dialog only once
            if (fragmentManager.findFragmentByTag("VipRemoveDialog") == null) {
                // The tag lookup keeps repeated taps from stacking several confirmation dialogs.
                // The selected and total counts are passed to the dialog.
                final RemoveConfirmDialog dialog = RemoveConfirmDialog.newInstance(this,
                    mResponseSelectionSet.size(), mAdapter.getCount(), 2);
                dialog.show(fragmentManager, "VipRemoveDialog");
            }
        }
    }

    /**
     * An emptied set clears select-all but keeps mutil mode, so the user can keep selecting.
     */
    @Override
    public void onSetEmpty() {
        doUnselectAll();
    }

    @Override
    public void onSetPopulated(QuickResponseSelectionSet set) {
        // The first selection enters mutil mode if it is not already active.
        startMutilModeIfNeed();
    }

    @Override
    public void onSetChanged(QuickResponseSelectionSet set) {
        // Each change rebuilds the menu, so delete turns enabled or disabled as the set fills or
        // empties.
        onResponseChanged(true, set.size());
    }

    @Override
    public void onSelectAll(QuickResponseSelectionSet set) {
        doSelectAll();
    }

    @Override
    public void onUnselectAll() {
        doUnselectAll();
    }

    /**
     * The ids are copied into a new HashSet before forceQuitMutilMode clears the shared set, so
     * the task deletes exactly the ids chosen at confirmation.
     */
    @Override
    public void onRemoveConfirm() {
        new RemoveResponsesTask(mContext,
                new HashSet<Long>(mResponseSelectionSet.getInternalSet())).executeSerial();
        forceQuitMutilMode();
    }

    /**
     * Static, so it holds only the context and id copy it is given, not the activity's other
     * fields.
     */
    private static class RemoveResponsesTask extends EmailAsyncTask<Void, Void, Void> {

        private final Context mContext;
        private final HashSet<Long> mSelectSet;

        public RemoveResponsesTask(Context context, HashSet<Long> set) {
            // All instances register with the one static tracker declared on the activity.
            super(mTaskTracker);
            mContext = context;
            mSelectSet = set;
        }

        @Override
        protected Void doInBackground(Void... params) {
            LogUtils.d("RemoveResponsesTask", "doInBackground->begin");
            // The ids are split by getSegmentsList with a limit of 100, and one delete runs per
            // returned segment, each with a where clause on _id built from that segment.
            final int MAX_QUERY_NUM = 100;
            List<List<Long>> list = HwUtils.getSegmentsList(
                    new ArrayList<Long>(mSelectSet), MAX_QUERY_NUM);
            int size = list.size();
            String whereCase;
            for (int i = 0; i < size; i++) {
                whereCase = SearchUtil.constructInWhereClause(list.get(i), true, "_id");
                LogUtils.d("RemoveResponsesTask", "doInBackground->quickresponse delete, "
                        + "whereCase:" + whereCase);
                // Deletes go to QuickResponse.CONTENT_URI, not to the account URI the loader
                // reads.
                mContext.getContentResolver().delete(QuickResponse.CONTENT_URI, whereCase, null);
            }
            LogUtils.d("RemoveResponsesTask", "doInBackground->end");
            return null;
        }

        @Override
        protected void onSuccess(Void result) {

        }
    }

    /**
     * A tap on the toolbar start icon leaves mutil mode like back, but ignores the result, so it
     * never closes the activity.
     */
    private class StartClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            handleBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The empty-view margin is recomputed first, since the available height changes with the
        // configuration.
        reloadEmptyView(mEmptyView);
        super.onConfigurationChanged(newConfig);
        if (mPanelPaddingController != null) {
            mPanelPaddingController.onConfigurationChanged(newConfig);
        }
    }

    private void reloadEmptyView(View emptyView) {
        if (mNoReplyIcon == null || mNoReplyText == null) {
            return;
        }
        // The top margin is derived from the combined height of the icon and text.
        int viewsHeight = Utils.getEmptyViewsHeight(mNoReplyIcon, mNoReplyText);
        int iconTopMargin = Utils.getEmptyIconMarginTop(mContext, this.getResources(),
                viewsHeight, false);
        // Applied only when the empty view is showing and the computed margin is positive. The
        // view's layout params are replaced with MATCH_PARENT in both directions plus that top
        // margin.
        if (emptyView != null && emptyView.getVisibility() == View.VISIBLE
                && iconTopMargin > 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.topMargin = iconTopMargin;
            emptyView.setLayoutParams(params);
        }
    }
}
