/*
 * Shows the VIPs of one account (mImmutableAccountId, inherited from AddVipFragment) through a
 * CursorLoader that feeds VipAdapter. The fragment observes its own VipSelectionSet: taps toggle
 * ids in the set, and every change redraws the rows so their check boxes follow the set. The
 * remove button is shown only while the set holds something. Confirming the dialog copies and
 * clears the selection, then deletes the chosen rows off the UI thread.
 */
package com.huawei.email.activity.vip;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.android.emailcommon.utility.EmailAsyncTask;
import com.huawei.email.R;
import com.huawei.email.activity.RemoveConfirmDialog;
import com.huawei.emailcommon.provider.VipMember;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.providers.UiVipMember;
import com.huawei.mail.ui.vip.AddVipFragment;

import java.util.ArrayList;

/**
 * The VIP list: one VipListItem a VIP, added through AddVipFragment's choices; tapping rows
 * selects them (VipSelectionSet), and the remove button removes the selected VIPs once confirmed.
 */
public class VipListFragment extends AddVipFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, VipSelectionSetObserver,
        RemoveConfirmDialog.Callback {
    /**
     * The order matters: VipAdapter.bindView reads _id, accountKey, emailAddress and displayName
     * by index 0 to 3, and CursorAdapter needs the _id column for row ids.
     */
    private static final String[] PROJECTION = {"_id", "accountKey", "emailAddress", "displayName"};

    private final VipSelectionSet mSelectionSet = new VipSelectionSet();

    private VipAdapter mAdapter;

    private View mRemoveButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vip_list_fragment, container, false);
        mAdapter = new VipAdapter(getActivity());
        ListView list = view.findViewById(android.R.id.list);
        list.setAdapter(mAdapter);
        view.findViewById(R.id.add_vip).setOnClickListener(v -> handleAddVipContacts());
        mRemoveButton = view.findViewById(R.id.remove_vips);
        // The dialog gets the number selected and the total row count, and this fragment is passed
        // as its callback.
        mRemoveButton.setOnClickListener(v -> HwUtils.showFragment(getFragmentManager(),
                RemoveConfirmDialog.newInstance(this, mSelectionSet.size(), mAdapter.getCount(), 1),
                "vip_remove_dialog"));
        // Registered here and removed in onDestroyView, so a set change never reaches views that
        // were torn down.
        mSelectionSet.addObserver(this);
        return view;
    }

    @Override
    public void onListItemClick(ListView list, View item, int position, long id) {
        // CursorAdapter supplies the row's _id as id, so the set holds VIP row ids.
        mSelectionSet.toggle(id);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started once the activity exists, because the loader takes getActivity() as its context;
        // initLoader reuses loader 0 if it already exists.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroyView() {
        mSelectionSet.removeObserver(this);
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Example: with mImmutableAccountId 5, the query selects the rows whose accountKey is '5'.
        return new CursorLoader(getActivity(), UiVipMember.UI_CONTENT_URI, PROJECTION,
                "accountKey=?", new String[] {Long.toString(mImmutableAccountId)}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor leaves the old cursor open, since the loader owns it and closes it.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onSetEmpty() {
        mRemoveButton.setVisibility(View.GONE);
    }

    @Override
    public void onSetPopulated(VipSelectionSet set) {
        mRemoveButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSetChanged(VipSelectionSet set) {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSelectAll(VipSelectionSet set) {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onUnselectAll() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRemoveConfirm() {
        // The application context outlives this fragment, so the deletions can finish after the
        // screen is gone.
        final Context context = getActivity().getApplicationContext();
        // Copied before clear() so the background loop keeps the chosen ids.
        final ArrayList<Long> ids = new ArrayList<>(mSelectionSet.getInternalSet());
        mSelectionSet.clear();
        EmailAsyncTask.runAsyncParallel(() -> {
            for (Long id : ids) {
                // One delete per id, each matching a single VipMember row by _id.
                context.getContentResolver().delete(VipMember.CONTENT_URI, "_id=?",
                        new String[] {Long.toString(id)});
            }
        });
    }

    private class VipAdapter extends CursorAdapter {
        VipAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.vip_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            VipListItem item = (VipListItem) view;
            item.setVipId(cursor.getLong(0));
            item.setAccountId(cursor.getLong(1));
            item.setVipName(cursor.getString(3));
            item.setVipEmailAddress(cursor.getString(2));
            // Every row shows its check box; whether it is ticked comes from the selection set.
            item.showSelectView();
            item.setItemSelected(mSelectionSet.containsId(cursor.getLong(0)));
            // The last row draws no divider.
            item.setDivider(!cursor.isLast());
        }
    }
}
