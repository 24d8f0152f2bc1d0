/*
 * Lists documents from the MediaStore files collection of the external storage volume, loaded by a
 * DocumentLoader under LoaderManager id 1, and lets the user open one or pick several.
 * onActivityCreated reads the select-mode argument, wires the click listeners, registers the
 * fragment with the host FilesActivity and starts the loader. onLoadFinished turns the cursor into
 * FileInfoElement rows held by a FileListViewAdapter. The selection lives in the ListView's
 * checked positions, read and written by adapter index, while the activity holds the selected
 * count, the cap check and the toolbar state. mBaseUri must be set by startLoader before any row
 * URI is built.
 */
package com.huawei.mail.ui.document;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;

import androidx.annotation.Nullable;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.MimeType;
import com.huawei.email.R;
import com.huawei.email.activity.AttachmentInfoDialog;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.ui.FileListViewAdapter;
import com.huawei.mail.ui.FilesActivity;
import com.huawei.mail.ui.grouped.FileInfoElement;
import com.huawei.mail.utils.AttachmentHelper;

import huawei.android.widget.ListView;

import java.util.ArrayList;

/**
 * Display document fragment
 *
 */
public class DocumentListFragment extends Fragment
        implements AdapterView.OnItemClickListener, FilesActivity.FilesListInterface,
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener {
    private static final String TAG = "DocumentListFragment";

    /**
     * Reused across loads: it is cleared and refilled in place, and this same list object is what
     * the adapter is given.
     */
    private ArrayList<FileInfoElement> mDocumentList = new ArrayList<>();

    /**
     * Set from the newInstance argument and later by enterSelectMode and exitSelectMode. It
     * decides whether a click toggles a check or opens the file.
     */
    private boolean mIsSelectMode;

    private ListView mListView;

    /**
     * The last cursor turned into rows. It lets a repeat delivery of the same cursor be skipped,
     * and, together with mAdapter, it decides whether the adapter is updated or created.
     */
    private Cursor mCursor;

    private FileListViewAdapter mAdapter;

    private View mEmptyTipView;

    private View mEmptyProgress;

    private View mRootView;

    private AttachmentInfoDialog mDenyTipDialog;

    /**
     * Row ids are appended to this collection URI to form each file's content URI, both for
     * opening and for getFileUris.
     */
    private Uri mBaseUri;

    /**
     * Create an instance of document list fragment.
     *
     * @param isSelectMode is it select mode.
     * @return document list fragment.
     */
    public static DocumentListFragment newInstance(boolean isSelectMode) {
        Bundle args = new Bundle(1);
        LogUtils.info(TAG, "newInstance isSelectMode : %s", isSelectMode);
        // This key must match the one read back in onActivityCreated.
        args.putBoolean("extra_select_mode", isSelectMode);
        DocumentListFragment fragment = new DocumentListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_document_list, container, false);
        mListView = mRootView.findViewById(R.id.document_list);
        mEmptyTipView = mRootView.findViewById(R.id.no_document_tip);
        mEmptyProgress = mRootView.findViewById(R.id.no_document_progress);
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Until data arrives, the progress view acts as the list's empty view, so it shows while
        // loading and onLoadFinished later switches to the no-document tip.
        setListEmptyView(false);
        Bundle args = getArguments();
        if (args != null) {
            mIsSelectMode = args.getBoolean("extra_select_mode", false);
        }
        if (mIsSelectMode) {
            enterSelectMode();
        } else {
            // Outside select mode, a long click is the way into it; a select-mode argument enters
            // it directly above.
            mListView.setOnItemLongClickListener(this);
            mListView.setChoiceMode(8);
        }
        setFilesListInterface();
        mListView.setOnItemClickListener(this);
        startLoader();
    }

    private void startLoader() {
        LogUtils.info(TAG, "startLoader");
        LoaderManager loaderManager = getLoaderManager();
        // Only the first start resolves mBaseUri and creates the loader, and a second call while
        // loader 1 exists just logs.
        if (loaderManager.getLoader(1) == null) {
            mBaseUri = MediaStore.Files.getContentUri(HwUtils.getExternalStorageVolume(getActivity()));
            loaderManager.initLoader(1, null, this);
        } else {
            LogUtils.warn(TAG, "loader already init");
        }
    }

    @Override
    public void restartLoader() {
        LogUtils.info(TAG, "restartLoader");
        LoaderManager loaderManager = getLoaderManager();
        // Loader 1 is torn down and rebuilt through onCreateLoader, which reuses the current
        // mBaseUri.
        loaderManager.destroyLoader(1);
        loaderManager.restartLoader(1, null, this);
    }

    private void setFilesListInterface() {
        Activity activity = getActivity();
        if (activity instanceof FilesActivity) {
            FilesActivity filesActivity = (FilesActivity) activity;
            filesActivity.setFilesListInterface(this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Relies on startLoader having set mBaseUri before the loader is created.
        return new DocumentLoader(getActivity(), mBaseUri);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty or null result clears mDocumentList and the adapter and shows the empty tip.
        if (cursor == null || cursor.getCount() == 0) {
            LogUtils.warn(TAG, "onLoadFinished cursor null:%s ", cursor == null);
            mDocumentList.clear();
            if (mAdapter != null) {
                mListView.clearChoices();
                mAdapter.updateData(mDocumentList);
                updateSelectedCount();
            }
            setListEmptyView(true);
            return;
        }
        // The same cursor object arriving again is ignored: its rows are already shown, and the
        // loop below has already moved its position to the end.
        if (mCursor == cursor) {
            LogUtils.warn(TAG, "onLoadFinished equal data!");
            return;
        }
        mDocumentList.clear();
        // Each row becomes one FileInfoElement holding the id, display name, size, modified date
        // and MIME type.
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
            String name = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
            long size = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
            long date = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));
            String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
            mDocumentList.add(new FileInfoElement(id, name, size, date, mimeType));
        }
        // Reached when the cursor reports rows but moveToNext yields none, for example a cursor
        // already read to the end.
        if (mDocumentList.isEmpty()) {
            LogUtils.info(TAG, "onLoadFinished mDocumentList.isEmpty!");
            setListEmptyView(true);
            return;
        }
        // An adapter from an earlier load is refreshed in place; the first load, or the first
        // after onDestroyView reset both fields, creates and attaches a new one.
        if (mCursor != null && mAdapter != null) {
            LogUtils.info(TAG, "onLoadFinished updateData!");
            mAdapter.updateData(mDocumentList);
            updateSelectedCount();
        } else {
            LogUtils.info(TAG, "onLoadFinished new Adapter!");
            mAdapter = new FileListViewAdapter(getActivity(), mDocumentList, mListView);
            mListView.setAdapter(mAdapter);
        }
        // Recorded only after a non-empty load, so an empty result leaves the previous value.
        mCursor = cursor;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        LogUtils.info(TAG, "onLoaderReset");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In multiple-choice mode the ListView updates the checked state before calling this
        // listener. A position found checked here at the cap was therefore just checked by this
        // click, and unchecking it keeps the count at the activity's maximum.
        if (isEqualMaxCount() && mListView.isItemChecked(position)) {
            // when it is select mode, and selected count had been equal max count,
            // the user click a checked item, the checked item need be unchecked.
            mListView.setItemChecked(position, false);
            return;
        }
        if (mIsSelectMode) {
            // The row's checkbox is set straight from the ListView state, since the row is not
            // rebound here.
            updateCheckBox(view, mListView.isItemChecked(position));
            updateSelectedCount();
        } else {
            // normal mode
            Object object = mAdapter.getItem(position);
            if (!(object instanceof FileInfoElement)) {
                return;
            }
            FileInfoElement documentElement = (FileInfoElement) object;
            // A row with id 42, for example, gives mBaseUri followed by /42.
            Uri fileUri = ContentUris.withAppendedId(mBaseUri, documentElement.getId());
            String fileName = documentElement.getName();
            Intent intent = AttachmentHelper.createViewAttachmentIntent(fileUri,
                    MimeType.inferMimeType(fileName, null), fileName);
            Activity activity = getActivity();
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app can handle the intent, so a tip dialog is shown and kept so that
                // onDestroyView can dismiss it.
                mDenyTipDialog = AttachmentInfoDialog.newInstance(activity, 4);
                HwUtils.showFragment(getFragmentManager(), mDenyTipDialog, TAG);
            } catch (SecurityException e) {
                // A security failure is only logged, and the user sees nothing.
                LogUtils.error(TAG, "onListItemClick SecurityException");
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!mIsSelectMode) {
            enterSelectMode();
        }
        // At the cap, a long click on an unchecked item only enters select mode without checking
        // it, and returning true consumes the event so no item click follows.
        if (isEqualMaxCount() && !mListView.isItemChecked(position)) {
            return true;
        }
        // Select current item when long click to enter select mode
        mListView.setItemChecked(position, true);
        updateCheckBox(view, mListView.isItemChecked(position));
        updateSelectedCount();
        return true;
    }

    private void updateCheckBox(View view, boolean isChecked) {
        CheckBox checkBox = view.findViewById(R.id.check_box);
        if (checkBox != null) {
            checkBox.setChecked(isChecked);
        }
    }

    /**
     * true makes the no-document tip the empty view and false makes the progress view the empty
     * view. The other view is hidden explicitly, because setEmptyView only manages the visibility
     * of the view it is given. The method does nothing before onCreateView has set mListView.
     */
    private void setListEmptyView(boolean isNoneDoc) {
        if (mListView == null) {
            return;
        }
        if (isNoneDoc) {
            mEmptyProgress.setVisibility(View.GONE);
            mListView.setEmptyView(mEmptyTipView);
        } else {
            mEmptyTipView.setVisibility(View.GONE);
            mListView.setEmptyView(mEmptyProgress);
        }
    }

    private void updateSelectedCount() {
        Activity activity = getActivity();
        if (activity instanceof FilesActivity) {
            FilesActivity filesActivity = (FilesActivity) activity;
            // The count comes from the ListView's checked positions, so it stays correct after
            // selectedAll or clearChoices.
            filesActivity.updateSelectedCount(mListView.getCheckedItemCount());
        }
    }

    private boolean isEqualMaxCount() {
        Activity activity = getActivity();
        if (activity instanceof FilesActivity) {
            FilesActivity filesActivity = (FilesActivity) activity;
            return filesActivity.isEqualMaxCount();
        }
        // With no FilesActivity host there is no cap.
        return false;
    }

    private void enterSelectMode() {
        LogUtils.info(TAG, "enterSelectMode");
        mIsSelectMode = true;
        // Change choice mode to multiple when enter select mode
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Notify file activity select mode
        Activity activity = getActivity();
        if (activity instanceof FilesActivity) {
            FilesActivity filesActivity = (FilesActivity) activity;
            filesActivity.setSelectMode(true);
            filesActivity.updateToolbarTitle();
            filesActivity.updateToolbarIcon();
            filesActivity.invalidateOptionsMenu();
        }
    }

    @Override
    public ArrayList<Uri> getFileUris() {
        // Returns an empty list, not null, when no load has created an adapter yet.
        ArrayList<Uri> fileUris = new ArrayList<>();
        if (mAdapter == null) {
            return fileUris;
        }
        int totalCount = mAdapter.getCount();
        for (int i = 0; i < totalCount; ++i) {
            Object object = mAdapter.getItem(i);
            // Only checked FileInfoElement items contribute, and their URIs are built the same way
            // as in onItemClick.
            if (object instanceof FileInfoElement && mListView.isItemChecked(i)) {
                FileInfoElement documentElement = (FileInfoElement) object;
                fileUris.add(ContentUris.withAppendedId(mBaseUri, documentElement.getId()));
            }
        }
        return fileUris;
    }

    @Override
    public ArrayList<FileInfoElement> getSelectedFileElements() {
        ArrayList<FileInfoElement> selectedFileElement = new ArrayList<>();
        if (mAdapter == null) {
            return selectedFileElement;
        }
        int totalCount = mAdapter.getCount();
        for (int i = 0; i < totalCount; ++i) {
            Object object = mAdapter.getItem(i);
            if (object instanceof FileInfoElement && mListView.isItemChecked(i)) {
                selectedFileElement.add((FileInfoElement) object);
            }
        }
        return selectedFileElement;
    }

    @Override
    public void exitSelectMode() {
        LogUtils.info(TAG, "exitSelectMode");
        // Without an adapter nothing is reset and the activity is not told, so the select-mode
        // state stays as it is.
        if (mAdapter == null) {
            return;
        }
        mIsSelectMode = false;
        mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        mListView.clearChoices();
        // Rows are rebound so that their checkboxes drop the cleared state.
        mAdapter.notifyDataSetChanged();
        Activity activity = getActivity();
        if (activity instanceof FilesActivity) {
            FilesActivity filesActivity = (FilesActivity) activity;
            filesActivity.setSelectMode(false);
            filesActivity.updateToolbarTitle();
            filesActivity.updateToolbarIcon();
            filesActivity.invalidateOptionsMenu();
        }
    }

    @Override
    public boolean isSelectedAll() {
        // No adapter counts as not all selected, while an adapter with no enabled items counts as
        // all selected.
        if (mAdapter == null) {
            return false;
        }
        int totalCount = mAdapter.getCount();
        // An unchecked enabled item means not all items are selected.
        for (int i = 0; i < totalCount; ++i) {
            if (mAdapter.isEnabled(i) && !mListView.isItemChecked(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void selectedAll(boolean isChecked) {
        if (mAdapter == null) {
            return;
        }
        int totalCount = mAdapter.getCount();
        for (int i = 0; i < totalCount; ++i) {
            // Disabled positions are never checked or unchecked, which matches how isSelectedAll
            // skips them.
            if (mAdapter.isEnabled(i)) {
                mListView.setItemChecked(i, isChecked);
            }
        }
        mAdapter.notifyDataSetChanged();
        updateSelectedCount();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LoaderManager loaderManager = getLoaderManager();
        LogUtils.info(TAG, "onDestroyView destroyLoader");
        // Destroying loader 1 lets startLoader find none on the next view and initialise afresh.
        // Nulling mAdapter and mCursor makes the next onLoadFinished build a new adapter for the
        // new ListView.
        loaderManager.destroyLoader(1);
        mAdapter = null;
        mCursor = null;
        if (mDenyTipDialog != null) {
            // A dialog that is not resumed is only dropped. dismissAllowingStateLoss avoids the
            // state-loss exception if the fragment state has already been saved.
            if (mDenyTipDialog.isResumed()) {
                mDenyTipDialog.dismissAllowingStateLoss();
            }
            mDenyTipDialog = null;
        }
    }
}
