/*
 * Hosts a document list fragment and holds the selection state that the lists report back to it:
 * whether select mode is on and how many files are selected. Share, forward and select-all menu
 * actions are carried out by looping over every registered FilesListInterface. Selections are
 * merged in the order the lists were registered. When started from compose, the end toolbar icon
 * returns the selected URIs as the activity result, and the title shows a count against the
 * maximum. On start it also asks the media scanner to scan some folders, and reloads the list once
 * the last path has been scanned.
 */
package com.huawei.mail.ui;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.baseutils.LogUtils;
import com.android.mail.compose.ComposeActivity;
import com.android.mail.ui.BaseHwToolbarActivity;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.mail.ui.document.DocumentListFragment;
import com.huawei.mail.ui.grouped.FileInfoElement;
import com.huawei.mail.utils.CommonHelper;
import com.huawei.mail.utils.FileDisplayUtils;
import com.huawei.mail.utils.OptionsMenuHelper;
import com.huawei.pluginresources.LanguageInstallHelper;

import huawei.android.widget.ActionBarEx;
import huawei.android.widget.HwToolbar;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Define File List View Activity<br>
 */
public class FilesActivity extends BaseHwToolbarActivity implements View.OnClickListener {
    private static final String TAG = "FilesActivity";

    /**
     * Relative folder paths; FileDisplayUtils.fillFilePath expands them into the path list that is
     * handed to the media scanner.
     */
    private static final String[] THIRD_APP_MAIN_DIRS = {"/tencent/MicroMsg/Download", "/Tencent/QQfile_recv", "/Tencent/QQ_Images/QQEditPic"};

    private MenuItem mShareMenu;

    private MenuItem mForwardMenu;

    private MenuItem mSelectedAllMenu;

    /**
     * Lists that register through setFilesListInterface; every selection query and command is
     * fanned out to each of them.
     */
    private ArrayList<FilesListInterface> mFilesListInterfaces = new ArrayList<>();

    private boolean mIsEnterFromCompose;

    private boolean mIsSelectMode;

    /**
     * Zero or below means no limit: the title shows no counter and isEqualMaxCount stays false.
     */
    private int mMaxSelectCount;

    private int mSelectedCount;

    private ActionBar mActionBar;

    private HwToolbar mHwToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files);
        LogUtils.info("FilesActivity", "onCreate");
        Intent intent = getIntent();
        if (intent == null) {
            LogUtils.warn(TAG, "onCreate illegal intent");
            finish();
            return;
        }

        // This flag picks the toolbar layout, the title format, whether menu items are shown, and
        // how back behaves.
        mIsEnterFromCompose = intent.getBooleanExtra("extra_enter_from_compose", false);
        mMaxSelectCount = intent.getIntExtra("max-select-count", 0);

        initHwToolbar();
        // Toolbar setup runs first so the fragment sees the toolbar already in place.
        addFragment();
        scanThirdAppMainDirs(FilesActivity.this);
    }

    @Override
    public void initHwToolbar() {
        super.initHwToolbar();
        mActionBar = getActionBar();
        mHwToolbar = getHwToolbar();
        updateToolbarIcon();
        updateToolbarTitle();
    }

    private void addFragment() {
        DocumentListFragment documentListFragment = null;
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        LogUtils.info(TAG, "addFragment %s", fragment == null ? "null" : fragment.isAdded());
        // If the container already holds an attached fragment, for example after the activity is
        // recreated, nothing is added, so the list is not duplicated.
        if (fragment == null || !fragment.isAdded()) {
            documentListFragment = DocumentListFragment.newInstance(mIsEnterFromCompose);
        } else {
            return;
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, documentListFragment);
        transaction.commitAllowingStateLoss();
    }

    private void scanThirdAppMainDirs(Context context) {
        ArrayList<String> filePathList = new ArrayList<>();
        FileDisplayUtils.fillFilePath(filePathList, THIRD_APP_MAIN_DIRS);
        int count = filePathList.size();
        LogUtils.info(TAG, "scanThirdAppMainPaths size=%s", count);
        if (count == 0) {
            return;
        }
        // onScanCompleted is called once per path and can arrive off the main thread.
        MediaScannerConnection.scanFile(context, filePathList.toArray(new String[count]),
            null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // Only the completion for the last path in the list triggers a reload; the
                    // comparison ignores case.
                    if (filePathList.get(filePathList.size()-1).equalsIgnoreCase(path)) {
                        restartLoader();
                    }
                }
            });
    }

    private void restartLoader() {
        // Posted to the UI thread because the scan callback may run on another thread, and
        // fragment work must happen on the main thread.
        runOnUiThread(() -> {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof FilesListInterface) {
                ((FilesListInterface) fragment).restartLoader();
            } else {
                LogUtils.warn(TAG, "fragment not illegal, %s", fragment == null);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_action_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // These cached items are later used by updateSelectedCount, which therefore needs this
        // method to have run at least once.
        mShareMenu = menu.findItem(R.id.share);
        mForwardMenu = menu.findItem(R.id.forward);
        mSelectedAllMenu = menu.findItem(R.id.select_all);

        // Menu actions only apply in select mode and outside compose; otherwise every item is
        // hidden.
        if (mIsEnterFromCompose || !mIsSelectMode) {
            OptionsMenuHelper.setAllMenuItemInvisible(menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.share:
                shareFiles();
                // Back here exits select mode rather than closing the activity, because
                // onBackPressed checks the mode.
                onBackPressed();
                return true;
            case R.id.forward:
                Intent forwardIntent = new Intent(this, ComposeActivity.class);
                forwardIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                forwardIntent.putExtra("fromemail", true);
                forwardIntent.putExtra(Intent.EXTRA_STREAM, getSelectedFileUri());
                Utils.safeStartActivity(this, forwardIntent, TAG);
                onBackPressed();
                return true;
            case R.id.select_all:
                // A toggle: if every list is fully selected, this clears all; otherwise it selects
                // all in each list.
                selectedAll(!isSelectedAll());
                updateSelectAllIcon(menuItem);
                return true;
            default:
                return false;
        }
    }

    private void shareFiles() {
        Intent intent = new Intent();
        ArrayList<FileInfoElement> selectedFileInfoElement = getSelectedFileElements();
        // One file is sent with ACTION_SEND, its own MIME type and its URI. Any other count,
        // including zero, uses ACTION_SEND_MULTIPLE with a generic type. Elements and URIs are
        // gathered from the lists in the same order, so index 0 of each refers to the same pick.
        if (selectedFileInfoElement.size() == 1) {
            intent.setAction(Intent.ACTION_SEND);
            intent.setType(selectedFileInfoElement.get(0).getMimeType());
            intent.putExtra(Intent.EXTRA_STREAM, getSelectedFileUri().get(0));
        } else {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("application/*");
            intent.putExtra(Intent.EXTRA_STREAM, getSelectedFileUri());
        }
        Intent choiceIntent = Intent.createChooser(intent, TAG);
        Utils.safeStartActivity(FilesActivity.this, choiceIntent, TAG);
    }

    @Override
    public void onClick(View view) {
        // Only the end icon (icon2) confirms and returns the selected URIs; any other click, such
        // as the start icon, leaves without setting a result.
        if (view.getId() == android.R.id.icon2) {
            ArrayList<Uri> selectedList = getSelectedFileUri();
            Intent intent = new Intent();
            intent.putExtra("select-item-list", selectedList);
            setResult(RESULT_OK, intent);
        }
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Outside compose, back first leaves select mode in every list; only a later back closes
        // the activity.
        if (!mIsEnterFromCompose && mIsSelectMode) {
            exitSelectMode();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Updates the toolbar start and end icons for the current mode.
     */
    public void updateToolbarIcon() {
        if (mActionBar == null || mHwToolbar == null) {
            LogUtils.warn(TAG, "initHwToolbar illegal");
            return;
        }
        // From compose both icons are shown, for cancel and confirm. In select mode only the start
        // icon replaces home-up. In normal mode only home-up is shown.
        if (mIsEnterFromCompose) {
            ActionBarEx.setStartIcon(mActionBar, mHwToolbar, true, null, this);
            ActionBarEx.setEndIcon(mActionBar, mHwToolbar, true, null, this);
        } else if (mIsSelectMode) {
            mActionBar.setDisplayHomeAsUpEnabled(false);
            ActionBarEx.setStartIcon(mActionBar, mHwToolbar, true, null, this);
            ActionBarEx.setEndIcon(mActionBar, mHwToolbar, false, null, this);
        } else {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            ActionBarEx.setStartIcon(mActionBar, mHwToolbar, false, null, this);
            ActionBarEx.setEndIcon(mActionBar, mHwToolbar, false, null, this);
        }
    }

    /**
     * Updates the toolbar title for the current mode.
     */
    public void updateToolbarTitle() {
        if (mActionBar == null) {
            LogUtils.warn(TAG, "updateToolbarTitle illegal");
            return;
        }
        String title = "";
        // Example: with count 3 and maximum 10 the title is the selected label followed by 3/10.
        // In right-to-left languages the arguments are swapped and read 10/3, so the numbers still
        // appear in reading order.
        if (mIsEnterFromCompose && mMaxSelectCount > 0) {
            String format = "%1$s %2$d/%3$d";
            if (CommonHelper.isDeviceUsingRtlLanguage(this)) {
                format = "%1$s %3$d/%2$d";
            }
            title = String.format(Locale.getDefault(), format,
                getString(R.string.message_multiselection_actionbar_selected), mSelectedCount,
                mMaxSelectCount);
        } else if (mIsSelectMode) {
            title = getResources().getQuantityString(R.plurals.conversation_selected_title,
                mSelectedCount, mSelectedCount);
        } else {
           title = getString(R.string.documents);
        }
        mActionBar.setTitle(title);
    }

    public void updateSelectedCount(int selectedCount) {
        mSelectedCount = selectedCount;
        updateToolbarTitle();
        // Share and forward need at least one selected file.
        mShareMenu.setEnabled(mSelectedCount > 0);
        mForwardMenu.setEnabled(mSelectedCount > 0);
        updateSelectAllIcon(mSelectedAllMenu);
    }

    public boolean isEqualMaxCount() {
        // Example: maximum 10 with 10 selected gives true; a maximum of 0 always gives false.
        return mMaxSelectCount > 0 && mSelectedCount >= mMaxSelectCount;
    }

    public void setSelectMode(boolean isSelectMode) {
        // Only stores the flag; the toolbar and menu show it once they are next updated or
        // prepared.
        mIsSelectMode = isSelectMode;
    }

    /**
     * Joins each list's URIs in registration order; an empty list adds nothing.
     */
    private ArrayList<Uri> getSelectedFileUri() {
        ArrayList<Uri> uris = new ArrayList<>();
        int count = mFilesListInterfaces.size();
        for (int i = 0; i < count; i++) {
            ArrayList<Uri> selectedFileUris = mFilesListInterfaces.get(i).getFileUris();
            if (!selectedFileUris.isEmpty()) {
                uris.addAll(selectedFileUris);
            }
        }
        return uris;
    }

    private ArrayList<FileInfoElement> getSelectedFileElements() {
        ArrayList<FileInfoElement> infoElements = new ArrayList<>();
        int count = mFilesListInterfaces.size();
        for (int i = 0; i < count; i++) {
            ArrayList<FileInfoElement> selectedElements = mFilesListInterfaces.get(i).getSelectedFileElements();
            if (!selectedElements.isEmpty()) {
                infoElements.addAll(selectedElements);
            }
        }
        return infoElements;
    }

    private void exitSelectMode() {
        int count = mFilesListInterfaces.size();
        for (int i = 0; i < count; i++) {
            mFilesListInterfaces.get(i).exitSelectMode();
        }
    }

    /**
     * True only if every list reports all selected; with no lists registered, the loop never runs
     * and the result is true.
     */
    private boolean isSelectedAll() {
        int count = mFilesListInterfaces.size();
        for (int i = 0; i < count; i++) {
            if (!mFilesListInterfaces.get(i).isSelectedAll()) {
                return false;
            }
        }
        return true;
    }

    private void selectedAll(boolean isChecked) {
        int count = mFilesListInterfaces.size();
        for (int i = 0; i < count; i++) {
            mFilesListInterfaces.get(i).selectedAll(isChecked);
        }
    }

    private void updateSelectAllIcon(MenuItem menuItem) {
        if (isSelectedAll()) {
            menuItem.setTitle(R.string.action_mode_deselect_all);
            menuItem.setIcon(R.drawable.ic_menu_selectall_checked);
        } else {
            menuItem.setTitle(R.string.action_mode_select_all);
            menuItem.setIcon(R.drawable.ic_menu_selectall);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mShareMenu = null;
        mForwardMenu = null;
        mSelectedAllMenu = null;
        // Drops the menu references and the list registry once the activity is destroyed.
        mFilesListInterfaces = null;
    }

    public void setFilesListInterface(FilesListInterface filesListInterface) {
        mFilesListInterfaces.add(filesListInterface);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Plugin language resources are refreshed before the base class handles the change, so it
        // works with the updated resources.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(config);
    }

    /**
     * Define Files List Interface<br>
     *
     */
    public interface FilesListInterface {
        /**
         * selected all files
         *
         * @param isChecked isChecked
         */
        void selectedAll(boolean isChecked);

        /**
         * get file info elements
         *
         * @return the file info elements
         */
        ArrayList<FileInfoElement> getSelectedFileElements();

        /**
         * get file uris
         *
         * @return the file uris
         */
        ArrayList<Uri> getFileUris();

        /**
         * restart loader
         */
        void restartLoader();

        /**
         * is selected all files
         *
         * @return true - the files is selected all, false - not selected
         */
        boolean isSelectedAll();

        /**
         * exit select mode
         */
        void exitSelectMode();
    }
}
