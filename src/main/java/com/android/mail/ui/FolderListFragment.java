package com.android.mail.ui;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.android.mail.content.ObjectCursor;
import com.android.mail.content.ObjectCursorLoader;
import com.android.mail.providers.Account;
import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.work.activity.AllInOneActivity;
import com.huawei.work.email.EmailModule;

import java.util.ArrayList;
import java.util.List;

/**
 * The folders of the current account; picking one hands it to the module's FolderSelector.
 * Parents with children expand and collapse in place.
 */
public class FolderListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<ObjectCursor<Folder>> {
    private static final int LOADER_FOLDERS = 0;
    /** Whether this list is the drawer (popup) variant. */
    protected boolean mIsDrawer;
    private FolderAdapter mAdapter;
    private Account mAccount;

    protected int getListViewChoiceMode() {
        return AbsListView.CHOICE_MODE_NONE;
    }

    private EmailModule getEmailModule() {
        Activity activity = getActivity();
        return activity instanceof AllInOneActivity ? ((AllInOneActivity) activity).getEmailModule() : null;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        getListView().setChoiceMode(getListViewChoiceMode());
        mAdapter = new FolderAdapter();
        setListAdapter(mAdapter);
        EmailModule module = getEmailModule();
        mAccount = module == null ? null : module.getAccountController().getAccount();
        mAdapter.setCurrentAccount(mAccount);
        if (mAccount != null && mAccount.folderListUri != null) {
            getLoaderManager().initLoader(LOADER_FOLDERS, Bundle.EMPTY, this);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        EmailModule module = getEmailModule();
        Folder folder = (Folder) mAdapter.getItem(position);
        if (module != null && folder != null) {
            module.getFolderSelector().onFolderSelected(folder);
        }
    }

    @Override
    public Loader<ObjectCursor<Folder>> onCreateLoader(int id, Bundle args) {
        return new ObjectCursorLoader<>(getActivity(), mAccount.folderListUri, UIProvider.FOLDERS_PROJECTION,
                Folder.FACTORY);
    }

    @Override
    public void onLoadFinished(Loader<ObjectCursor<Folder>> loader, ObjectCursor<Folder> data) {
        mAdapter.setCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<ObjectCursor<Folder>> loader) {
        mAdapter.setCursor(null);
    }

    /** Lays the list out under the status bar when the window is shown full screen. */
    public void setSystemUiVisibility() {
        View view = getView();
        if (view != null) {
            view.setFitsSystemWindows(true);
            view.requestApplyInsets();
        }
    }

    /** Gives the list the window's background, so the popup does not show through. */
    public void updateListViewBackground() {
        View view = getView();
        if (view != null && getActivity() != null) {
            view.setBackground(getActivity().getWindow().getDecorView().getBackground());
        }
    }

    private class FolderAdapter extends FolderListCursorAdapter {
        private final List<Folder> mTopFolders = new ArrayList<>();
        private final List<Folder> mRows = new ArrayList<>();

        FolderAdapter() {
            super(getActivity());
        }

        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public Object getItem(int position) {
            return mRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mRows.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FolderItemView view = convertView instanceof FolderItemView ? (FolderItemView) convertView
                    : (FolderItemView) LayoutInflater.from(mContext).inflate(R.layout.folder_item, parent, false);
            view.setAdapter(this);
            view.setType(1);
            view.bind(mRows.get(position), null, HwUtils.getBidiFormatter(), 0);
            return view;
        }

        @Override
        public void setCursor(ObjectCursor<Folder> cursor) {
            mCursor = cursor;
            mTopFolders.clear();
            recalculateListFolders(mTopFolders, null, false, false);
            rebuildRows();
        }

        private void rebuildRows() {
            mRows.clear();
            setVisibleFolderList(mRows, mTopFolders, true);
            dismissLastFolderDivider(mRows);
            notifyDataSetChanged();
        }

        @Override
        public void onExpanderClick(View view, Folder folder) {
            folder.isExpanded = !folder.isExpanded;
            rebuildRows();
        }
    }
}
