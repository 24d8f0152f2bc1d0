/*
 * Lets the user browse one account's folders and pick one, or switch into an edit mode that sets
 * which folders are visible and saves that choice. onCreate reads the account and start mode from
 * the intent and starts a one-shot loader; onLoadFinished hands the folder cursor to the inner
 * adapter, which flattens the folder tree into the rows on screen. Browse mode (0) returns the
 * tapped folder as the result, while edit mode (1) shows checkboxes whose changes spread through
 * the folder tree until save() writes them. mManagerMode is the shared state read by the menu,
 * back key, item clicks and row binding; switchFolderMode is the only place it changes after
 * onCreate.
 */
package com.android.mail.ui;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.BidiFormatter;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.mail.adapter.DrawerItem;
import com.android.mail.content.ObjectCursor;
import com.android.mail.content.ObjectCursorLoader;
import com.android.mail.providers.Account;
import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;
import com.android.mail.utils.ContentProviderTask;
import com.android.mail.utils.NotchAdapterUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.utils.ListViewHelper;
import com.huawei.pluginresources.LanguageInstallHelper;
import com.huawei.uikit.phone.hwscrollbarview.widget.HwScrollbarView;

import huawei.android.widget.ActionBarEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FolderListManagerActivity extends BaseHwToolbarActivity implements LoaderManager.LoaderCallbacks<ObjectCursor<Folder>> {
    private static final String TAG = "FolderListEditActivity";
    private BidiFormatter mBidiFormatter;
    private TextView mHintText;
    private ListView mListView;
    private FolderListEditAdapter mEditAdapter;
    private Account mAccount;
    /**
     * 0 is browse mode and 1 is edit mode, as tested by isEditMode.
     */
    private int mManagerMode;
    /**
     * True when the intent asked to open straight into edit mode; then leaving edit mode closes
     * the screen instead of going back to browsing.
     */
    private boolean mIsEditFromDrawer;
    /**
     * Screen width in pixels passed to each row's bind; 0 means not yet measured, so getItemWidth
     * measures it lazily.
     */
    private int mItemWidth = 0;
    private PanelPaddingController mPanelPaddingController;
    private ImageView mToolBarSaveView;
    /**
     * Visibility of each folder, keyed by folder id, taken when edit mode starts so an unsaved
     * edit can be undone when the mode is left.
     */
    private final Map<Long, Boolean> mVisibleBeforeEdit = new HashMap<Long, Boolean>();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.folder_list_manager);
        Utils.useTabletUI(getResources());

        Intent intent = getIntent();
        if (intent != null) {
            mAccount = intent.getParcelableExtra("selected_account");
            // The boolean "manager_mode" extra picks the starting mode: true gives edit mode (1),
            // false or absent gives browse mode (0).
            mIsEditFromDrawer = intent.getBooleanExtra("manager_mode", false);
        } else {
            finish();
            return;
        }

        // With no account there is no folder URI for the loader, so the screen closes before any
        // view is set up.
        if (mAccount == null) {
            LogUtils.warn(TAG, "onCreate-> The account is null, could not load folders");
            finish();
            return;
        }
        int intentManagerMode = mIsEditFromDrawer ? 1 : 0;
        mManagerMode = intentManagerMode;

        initHwToolbar();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(mAccount.getEmailAddress());
            setActionBarStartAndEndIcon(actionBar, mIsEditFromDrawer);
            int resId = getResources().getIdentifier("icon2", "id", "android");
            // The toolbar's second icon serves as the save button; it starts disabled and is
            // enabled by the first checkbox change in getView.
            mToolBarSaveView = (ImageView) getHwToolbar().findViewById(resId);
            mToolBarSaveView.setEnabled(false);
        }
        mBidiFormatter = HwUtils.getBidiFormatter();
        mHintText = (TextView) findViewById(R.id.description);
        if (Utils.isBigFontScale() && isInMultiWindowMode()) {
            Utils.adaptFontSize(mHintText);
        }
        NotchAdapterUtils.initNotchScreenListener(this, mHintText);
        mHintText.setVisibility(isEditMode(mManagerMode) ? View.VISIBLE : View.GONE);

        mListView = (ListView) findViewById(R.id.folder_list);
        mEditAdapter = new FolderListEditAdapter(this);
        mEditAdapter.setCurrentAccount(mAccount);
        mListView.setAdapter(mEditAdapter);
        HwScrollbarView hwScrollbarView = (HwScrollbarView) findViewById(R.id.folder_list_hwscrollbar_view);
        ListViewHelper.adapterHwScrollBarView(FolderListManagerActivity.this, mListView, hwScrollbarView);

        final LoaderManager loaderManager = getLoaderManager();
        // Loader id 1 is the only id onCreateLoader answers; onLoadFinished destroys it after the
        // first result, so the list is loaded once and later provider changes do not refresh it.
        loaderManager.initLoader(1, Bundle.EMPTY, this);
        mPanelPaddingController = new PanelPaddingController(this);
        mPanelPaddingController.onCreateView(findViewById(R.id.folder_list_manager_root));
    }

    /**
     * The start icon leaves edit mode and the end icon saves; this is called again from
     * switchFolderMode so the icons follow the current mode.
     */
    private void setActionBarStartAndEndIcon(ActionBar actionBar, boolean isEditFromDrawer) {
        ActionBarEx.setStartIcon(actionBar, getHwToolbar(), isEditFromDrawer, null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitEditMode();
            }
        });
        ActionBarEx.setEndIcon(actionBar, getHwToolbar(), isEditFromDrawer, null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    /**
     * Writes the edited visibility and closes with result -1 (RESULT_OK). A combined account
     * stores a type bitmask in preferences; any other account sends one provider operation per
     * folder as a single batch, addressed to the authority of the first folder's URI. An empty or
     * missing list closes the screen without setting a result and without reporting.
     */
    private void save() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        List<Folder> saveFolderList = mEditAdapter.getFolderList();
        if (saveFolderList == null || saveFolderList.isEmpty()) {
            LogUtils.warn(TAG, "folder save failed");
            finish();
            return;
        }
        if (mAccount.isCombinedAccount()) {
            mEditAdapter.saveCombinedAccountFolderVisibility(saveFolderList);
        } else {
            int size = saveFolderList.size();
            for (int i = 0; i < size; ++i) {
                Folder folder = saveFolderList.get(i);
                operations.add(folder.getFolderOperation());
            }
            final String authority = saveFolderList.get(0).folderUri.fullUri.getAuthority();
            new ContentProviderTask().run(getContentResolver(), authority, operations);
        }
        setResult(-1);
        finish();
        // Runs after finish(), which only requests the close, so the report still uses the list
        // just saved.
        reportSaveFolderChange(saveFolderList);
    }

    /**
     * Does nothing when the mode is unchanged, so entering edit mode twice cannot overwrite the
     * saved snapshot with values already edited.
     */
    private void switchFolderMode(int mode) {
        if (mManagerMode != mode) {
            mManagerMode = mode;
            boolean isEdit = isEditMode(mManagerMode);
            // Entering edit mode records each folder's visibility; leaving it unsaved puts it back.
            for (Folder folder : mEditAdapter.getFolderList()) {
                if (isEdit) {
                    mVisibleBeforeEdit.put(folder.id, folder.isVisible);
                } else if (mVisibleBeforeEdit.containsKey(folder.id)) {
                    // Folders absent from the snapshot, e.g. ones not in the list when edit mode
                    // began, keep their current value.
                    folder.isVisible = mVisibleBeforeEdit.get(folder.id);
                }
            }
            mHintText.setVisibility(isEdit ? View.VISIBLE : View.GONE);
            ActionBar actionBar = getActionBar();
            setActionBarStartAndEndIcon(actionBar, isEdit);
            // Makes the framework call onCreateOptionsMenu again, which hides the menu in edit
            // mode and restores it in browse mode.
            invalidateOptionsMenu();
            mEditAdapter.notifyDataSetChanged();
        }
    }

    private void exitEditMode() {
        // Opened straight into edit mode, there is no browse view to go back to, so the activity
        // closes and the edits are dropped.
        if (mIsEditFromDrawer) {
            finish();
        } else {
            switchFolderMode(0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isEditMode(mManagerMode)) {
            // Returning false shows no options menu while checkboxes are on screen.
            return false;
        }
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.folder_list_menu, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        CharSequence title = item.getTitleCondensed();
        // A condensed title that contains '@', such as an email address, is replaced by "*" before
        // the superclass handles the item.
        if (title != null && TextUtils.indexOf(title, '@') != -1) {
            item.setTitleCondensed("*");
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isEditMode(mManagerMode)) {
            return false;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.edit_folder_list) {
            // Mode 1 is edit mode; the call also snapshots each folder's visibility.
            switchFolderMode(1);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<ObjectCursor<Folder>> onCreateLoader(int id, Bundle bundle) {
        // No empty view is shown while folders load.
        mListView.setEmptyView(null);
        if (id == 1) {
            Uri allFolderListUri = mAccount.allFolderListUri;
            // Queries every folder of the account through its all-folders URI, turning each row
            // into a Folder with Folder.FACTORY.
            return new ObjectCursorLoader<Folder>(this, allFolderListUri, UIProvider.FOLDERS_PROJECTION, Folder.FACTORY);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<ObjectCursor<Folder>> loader, ObjectCursor<Folder> cursor) {
        // A null or empty cursor leaves the adapter as it was, so the list stays empty instead of
        // being cleared.
        if (cursor != null && cursor.getCount() > 0) {
            mEditAdapter.setCursor(cursor);
        }
        getLoaderManager().destroyLoader(1);
    }

    @Override
    public void onLoaderReset(Loader<ObjectCursor<Folder>> loader) {
    }

    /**
     * Keeps two lists: mFolderList, the full tree built from the cursor, and mVisibleFolderList,
     * the rows now shown. All row positions, counts and click lookups index into
     * mVisibleFolderList.
     */
    public class FolderListEditAdapter extends FolderListCursorAdapter {
        private List<Folder> mVisibleFolderList = new ArrayList<Folder>();
        private List<Folder> mFolderList = new ArrayList<Folder>();
        private LayoutInflater mInflater;

        public FolderListEditAdapter(Context context) {
            super(context);
            if (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) instanceof LayoutInflater) {
                mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
        }

        @Override
        public int getCount() {
            return mVisibleFolderList.size();
        }

        @Override
        public Object getItem(int position) {
            return mVisibleFolderList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, so it is not stable once rows are expanded or collapsed.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final FolderItemView itemView = (view == null)
                    ? (FolderItemView) mInflater.inflate(R.layout.folder_item, null, false)
                    : (FolderItemView) view;
            itemView.setClickable(true);
            // The listener captures this call's position, so a recycled view always opens the
            // folder it now shows.
            itemView.setOnClickListener(v -> folderItemClick(itemView, position));
            itemView.setAdapter(this);
            // Type 2 is used for edit mode and 1 for browse mode.
            itemView.setType(isEditMode(mManagerMode) ? 2 : 1);
            final Folder folder = mVisibleFolderList.get(position);
            itemView.bind(folder, null, mBidiFormatter, getItemWidth());
            Folder.setFolderBlockColor(folder, itemView.findViewById(R.id.color_block));
            CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.folder_selection);
            if (checkBox == null) {
                return itemView;
            }
            // The old listener must be removed before setChecked below; otherwise a recycled view
            // would fire the previous folder's listener and change that folder's visibility.
            checkBox.setOnCheckedChangeListener(null);
            if (isEditMode(mManagerMode)) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(folder.isVisible);
                // The inbox checkbox is shown but disabled, so the inbox can never be hidden here.
                if (folder.isInbox()) {
                    checkBox.setEnabled(false);
                    itemView.setEnabled(false);
                } else {
                    checkBox.setEnabled(true);
                    itemView.setEnabled(true);
                    checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (mToolBarSaveView != null) {
                            mToolBarSaveView.setEnabled(true);
                        }
                        setFolderCheckedChanged(folder, isChecked);
                        // Reports the folder type and the new state as 1 or 0; getFolderType gives
                        // -1 for a null folder.
                        EmailBigDataReport.reportData(1035, "{TYPE:%d,DISPLAY:%d}", getFolderType(folder), isChecked ? 1 : 0);
                    });
                }
            } else {
                itemView.setEnabled(true);
                checkBox.setVisibility(View.GONE);
            }
            return itemView;
        }

        private List<Folder> getFolderList() {
            return mAllFolderList;
        }

        /**
         * Does nothing when the state is unchanged, which also stops a loop when setChecked in
         * getView re-delivers the same value. The full list is refreshed only for folders in a
         * hierarchy, since only then do other rows' checkboxes change.
         */
        public void setFolderCheckedChanged(Folder folder, boolean checked) {
            if (folder == null || folder.isVisible == checked) {
                return;
            }
            folder.isVisible = checked;
            setParentFoldersVisible(folder, checked);
            setChildFoldersVisible(folder, checked);
            if (folder.hasChildren || folder.parentKey > 0) {
                LogUtils.debug(TAG, "setFolderCheckedChanged -> notifyDataSetChanged");
                notifyDataSetChanged();
            }
        }

        /**
         * Applies the value to the whole subtree by recursion, in both directions: unchecking a
         * parent hides every descendant and checking it shows them all.
         */
        private void setChildFoldersVisible(Folder folder, boolean visible) {
            if (!folder.hasChildren) {
                return;
            }
            List<Folder> childFolders = folder.childFolders;
            if (childFolders != null && !childFolders.isEmpty()) {
                for (Folder childFolder : folder.childFolders) {
                    childFolder.isVisible = visible;
                    setChildFoldersVisible(childFolder, visible);
                }
            }
        }

        /**
         * Only showing spreads upward: checking a folder whose parentKey is 5 makes folder 5
         * visible, then 5's own parent, until a key of 0 or less. Hiding a child leaves its
         * parents as they are.
         */
        private void setParentFoldersVisible(Folder folder, boolean visible) {
            long parentKey = folder.parentKey;
            if (visible && parentKey > 0) {
                Folder parentFolder = mAllFolderMap.get(parentKey);
                parentFolder.isVisible = visible;
                setParentFoldersVisible(parentFolder, visible);
            }
        }

        /**
         * ORs together the type values of the visible folders of the listed types. For example,
         * visible folders of type 4 and 32 with a hidden one of type 8 give 36. Other types are
         * ignored, and a null or empty list stores 0.
         */
        public void saveCombinedAccountFolderVisibility(List<Folder> list) {
            int folderVisibility = 0;
            if (list != null) {
                for (Folder folder : list) {
                    int type = folder.type;
                    if (type == 4 || type == 8 || type == 16 || type == 32 || type == 128 || type == 2048 || type == 8192) {
                        folderVisibility |= folder.isVisible ? folder.type : 0;
                    }
                }
            }
            mAccountPreferences.setFolderVisibility(folderVisibility);
        }

        @Override
        public void setCursor(ObjectCursor<Folder> cursor) {
            mCursor = cursor;
            mFolderList.clear();
            // Rebuilds the full folder list from the new cursor before the visible rows are
            // derived from it.
            this.recalculateListFolders(mFolderList, null, true, false);
            updateVisibleFolderList();
        }

        private void updateVisibleFolderList() {
            mVisibleFolderList.clear();
            setVisibleFolderList(mVisibleFolderList, mFolderList, true);
            // Runs on the freshly built list so it acts on the last row now shown.
            dismissLastFolderDivider(mVisibleFolderList);
            notifyDataSetChanged();
        }

        @Override
        public void onExpanderClick(View view, Folder folder) {
            if (folder == null) {
                LogUtils.debug(TAG, "onExpanderClick-> folder is null, return directly");
                return;
            }
            // Flips this folder's expanded flag, then rebuilds the visible rows from the full
            // list.
            folder.isExpanded = !folder.isExpanded;
            updateVisibleFolderList();
        }

        @Override
        public void destroy() {
        }

        @Override
        public void notifyAllAccountsChanged() {
        }

        @Override
        public Folder getDefaultInbox(Account account) {
            return null;
        }

        @Override
        public int getItemType(DrawerItem item) {
            // Every row in this list reports item type 3.
            return 3;
        }
    }

    /**
     * Sends the types of all listed folders, not only the changed ones, joined by '-': folders of
     * types 0 and 3 give "0-3", and CHANGE_NUM is the list size.
     */
    private void reportSaveFolderChange(List<Folder> folderList) {
        if (folderList == null || folderList.isEmpty()) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (Folder folder : folderList) {
            builder.append(getFolderType(folder)).append("-");
        }
        // Removes the trailing '-'; the list is known not to be empty here, so one is always
        // present.
        builder.deleteCharAt(builder.lastIndexOf("-"));
        EmailBigDataReport.reportData(1037, "{TYPES:%s,CHANGE_NUM:%d}", builder.toString(), folderList.size());
    }

    private int getFolderType(Folder folder) {
        if (folder == null) {
            return -1;
        }
        return folder.getCurrentFolderType();
    }

    /**
     * In edit mode a tap toggles the checkbox, whose listener then updates visibility; in browse
     * mode the tapped folder is returned with result code 1.
     */
    private void folderItemClick(View itemView, int position) {
        if (isEditMode(mManagerMode)) {
            updateCheckboxState(itemView);
            return;
        }
        // Indexes the visible list because position came from the adapter, which counts only
        // visible rows.
        List<Folder> folderList = mEditAdapter.mVisibleFolderList;
        Folder folder = folderList.get(position);
        Intent intent = new Intent();
        intent.putExtra("selected_folder", folder);
        setResult(1, intent);
        finish(); // Close folder selector
    }

    @Override
    public void onBackPressed() {
        // In edit mode the back key acts like the start icon and discards the edit.
        if (isEditMode(mManagerMode)) {
            exitEditMode();
        } else {
            super.onBackPressed();
        }
    }

    private int getItemWidth() {
        if (mItemWidth == 0) {
            setItemWidth();
        }
        return mItemWidth;
    }

    private void setItemWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        mItemWidth = display.getWidth();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
        // Measures the width again because rotation or resizing changes the display width used for
        // rows.
        setItemWidth();
        if (mPanelPaddingController != null) {
            mPanelPaddingController.onConfigurationChanged(newConfig);
        }
        // Detaching and reattaching the adapter makes the list rebuild every row view for the new
        // configuration.
        if (!Utils.isDisplayOnSelf(this) && mListView != null) {
            mListView.setAdapter(null);
            mListView.invalidate();
            mListView.setAdapter(mEditAdapter);
            mListView.invalidate();
        }
    }

    /**
     * Toggles the row's checkbox as a tap on it would, leaving the listener set in getView to
     * apply the change; null folders and the inbox are skipped to match the disabled inbox
     * checkbox.
     */
    private void updateCheckboxState(View itemView) {
        if (itemView instanceof FolderItemView) {
            FolderItemView folderView = (FolderItemView) itemView;
            Folder folder = folderView.getFolder();
            if (folder == null || folder.isInbox()) {
                return;
            }
            CheckBox checkBox = (CheckBox) folderView.findViewById(R.id.folder_selection);
            if (checkBox != null) {
                checkBox.setChecked(!checkBox.isChecked());
            }
        }
    }

    private boolean isEditMode(int managerMode) {
        return managerMode == 1;
    }
}
