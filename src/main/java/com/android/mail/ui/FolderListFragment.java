/*
 * Lists the current account's folders as a tree flattened into rows, with collapsed parents hiding
 * their children, followed by one row per other account. The account comes from the host
 * `EmailModule`'s account controller through an observer, so a change rebuilds the account rows
 * and restarts the folder loader. The loader's cursor goes to `FolderAdapter`, which rebuilds its
 * rows. A click on a folder goes to the module's `FolderSelector`; a click on an account closes
 * the folder window and switches to that account.
 */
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
import android.widget.TextView;

import com.android.mail.content.ObjectCursor;
import com.android.mail.content.ObjectCursorLoader;
import com.android.mail.providers.Account;
import com.android.mail.providers.AccountObserver;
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
 * Parents with children expand and collapse in place. With more than one account, the other
 * accounts and the combined account follow the folders: picking one switches to it, and the list
 * follows the current account.
 */
public class FolderListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<ObjectCursor<Folder>> {
    /**
     * Id of the only loader, so `restartLoader` replaces the previous account's load.
     */
    private static final int LOADER_FOLDERS = 0;
    /** Whether this list is the drawer (popup) variant. */
    protected boolean mIsDrawer;
    private FolderAdapter mAdapter;
    private Account mAccount;
    /**
     * Called when the current account changes; the list then rebuilds for the new account.
     */
    private final AccountObserver mAccountObserver = new AccountObserver() {
        @Override
        public void onChanged(Account newAccount) {
            setAccount(newAccount);
        }
    };

    /**
     * Subclasses can override this to let rows be checked. It is applied in `onActivityCreated`.
     */
    protected int getListViewChoiceMode() {
        return AbsListView.CHOICE_MODE_NONE;
    }

    /**
     * Null when the host is not an `AllInOneActivity`. In that case the account stays null and no
     * folders load.
     */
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
        // `initialize` registers the observer and returns the current account.
        setAccount(module == null ? null : mAccountObserver.initialize(module.getAccountController()));
    }

    /**
     * Rebuilds the account rows and restarts the folder load for the given account. A null account
     * leaves no account rows.
     */
    private void setAccount(Account account) {
        mAccount = account;
        mAdapter.setCurrentAccount(mAccount);
        final List<Account> others = new ArrayList<>();
        final EmailModule module = getEmailModule();
        if (module != null && mAccount != null) {
            for (Account other : module.getAccountController().getAllAccounts()) {
                // The current account is left out, as is the combined account below when it is the
                // current one. The combined account always comes last.
                if (!other.matches(mAccount)) {
                    others.add(other);
                }
            }
            final Account combined = module.getController().getCombinedAccount();
            if (combined != null && !combined.matches(mAccount)) {
                others.add(combined);
            }
        }
        mAdapter.setAccounts(others);
        // The load starts only when the account has a folder list URI, because `onCreateLoader`
        // reads it without checking.
        if (mAccount != null && mAccount.folderListUri != null) {
            getLoaderManager().restartLoader(LOADER_FOLDERS, Bundle.EMPTY, this);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the view goes, so account changes no longer reach this list.
        mAccountObserver.unregisterAndDestroy();
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        EmailModule module = getEmailModule();
        // Positions below the folder row count are `Folder`s; the rest are `Account`s.
        Object item = mAdapter.getItem(position);
        if (module != null && item instanceof Folder) {
            module.getFolderSelector().onFolderSelected((Folder) item);
        } else if (module != null && item instanceof Account) {
            // The folder window is closed first, then the account is switched.
            module.getController().dismissFolderWindowIfNeeded();
            module.getController().switchToAccount((Account) item);
        }
    }

    @Override
    public Loader<ObjectCursor<Folder>> onCreateLoader(int id, Bundle args) {
        return new ObjectCursorLoader<>(getActivity(), mAccount.folderListUri, UIProvider.FOLDERS_PROJECTION,
                Folder.FACTORY);
    }

    @Override
    public void onLoadFinished(Loader<ObjectCursor<Folder>> loader, ObjectCursor<Folder> data) {
        // The adapter rebuilds its folder tree and rows from the new cursor.
        mAdapter.setCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<ObjectCursor<Folder>> loader) {
        // With a null cursor the folder lists are cleared, so only account rows remain.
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

    /**
     * Rows are the visible folders followed by the other accounts. For example, with 5 folder rows
     * and 2 accounts, `getCount` is 7 and position 6 maps to `mAccounts.get(1)`.
     */
    private class FolderAdapter extends FolderListCursorAdapter {
        private final List<Folder> mTopFolders = new ArrayList<>();
        private final List<Folder> mRows = new ArrayList<>();
        private final List<Account> mAccounts = new ArrayList<>();

        FolderAdapter() {
            super(getActivity());
        }

        void setAccounts(List<Account> accounts) {
            mAccounts.clear();
            mAccounts.addAll(accounts);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mRows.size() + mAccounts.size();
        }

        @Override
        public Object getItem(int position) {
            return position < mRows.size() ? mRows.get(position) : mAccounts.get(position - mRows.size());
        }

        @Override
        public long getItemId(int position) {
            return position < mRows.size() ? mRows.get(position).id : mAccounts.get(position - mRows.size()).id;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is a folder row and type 1 an account row, so a recycled view is only reused
            // for a row of its own kind.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position < mRows.size() ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= mRows.size()) {
                // An account row: its name, as the account list names it.
                TextView view = convertView instanceof TextView ? (TextView) convertView : (TextView) LayoutInflater
                        .from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
                view.setText(mAccounts.get(position - mRows.size()).getDisplayName());
                return view;
            }
            FolderItemView view = convertView instanceof FolderItemView ? (FolderItemView) convertView
                    : (FolderItemView) LayoutInflater.from(mContext).inflate(R.layout.folder_item, parent, false);
            // Set the adapter and type before `bind`, which reads the depth and last-row state
            // from the adapter.
            view.setAdapter(this);
            view.setType(1);
            view.bind(mRows.get(position), null, HwUtils.getBidiFormatter(), 0);
            return view;
        }

        @Override
        public void setCursor(ObjectCursor<Folder> cursor) {
            mCursor = cursor;
            mTopFolders.clear();
            // No folder is excluded, hidden top folders are skipped, and children nest under their
            // parents.
            recalculateListFolders(mTopFolders, null, false, false);
            rebuildRows();
        }

        private void rebuildRows() {
            mRows.clear();
            // Because `followExpanded` is true, the children of a collapsed parent stay out of the
            // rows.
            setVisibleFolderList(mRows, mTopFolders, true);
            dismissLastFolderDivider(mRows);
            notifyDataSetChanged();
        }

        @Override
        public void onExpanderClick(View view, Folder folder) {
            // The expanded state is kept on the `Folder` itself; rebuilding the rows makes its
            // children appear or disappear.
            folder.isExpanded = !folder.isExpanded;
            rebuildRows();
        }
    }
}
