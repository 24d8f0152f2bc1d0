/*
 * Backs a list of quick responses from a cursor whose columns 0, 1 and 2 hold the id, text and
 * uri. The adapter registers itself with the shared selection set, so any change to the set
 * redraws the rows through onSetChanged. The multi-select flag decides whether bindView shows a
 * check box and ticks it from the set. Leaving the mode clears the set, and select-all is judged
 * by comparing the set's size with the row count.
 */
package com.huawei.email.activity.setup;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.huawei.email.R;

import java.util.HashSet;

/**
 * The rows of an account's quick responses; in multi-select mode each row shows a check box
 * bound to the selection set.
 */
public class QuickResponsesAdapter extends CursorAdapter implements QuickResponseSelectionSetObserver {
    /**
     * Positions in the cursor this adapter binds; its projection must list id, text and uri in
     * this order.
     */
    private static final int COLUMN_ID = 0;
    private static final int COLUMN_TEXT = 1;
    private static final int COLUMN_URI = 2;

    private final QuickResponseSelectionSet mSelectionSet;
    /**
     * Set only by activeMutilMode and quitMutilMode, and read by bindView on every redraw.
     */
    private boolean mIsInMutilMode;

    public QuickResponsesAdapter(Context context, QuickResponseSelectionSet selectionSet) {
        // Starts with no cursor and flags 0, so rows appear only once a cursor is supplied, and no
        // automatic requery is registered.
        super(context, null, 0);
        mSelectionSet = selectionSet;
        mSelectionSet.addObserver(this);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.quick_response_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final QuickResponseItem item = (QuickResponseItem) view;
        final long id = cursor.getLong(COLUMN_ID);
        item.setResponse(cursor.getString(COLUMN_TEXT));
        item.setResponseUri(Uri.parse(cursor.getString(COLUMN_URI)));
        item.setResponseId(id);
        // The last row draws no divider.
        item.showDivider(!cursor.isLast());
        if (mIsInMutilMode) {
            item.showSelectView();
            item.setItemSelected(mSelectionSet.containsId(id));
        } else {
            item.hidSelectView();
        }
    }

    public boolean isInMutilMode() {
        return mIsInMutilMode;
    }

    public void activeMutilMode() {
        mIsInMutilMode = true;
        notifyDataSetChanged();
    }

    public void quitMutilMode() {
        mIsInMutilMode = false;
        // Clearing the set here means re-entering the mode starts with nothing ticked.
        mSelectionSet.clear();
        notifyDataSetChanged();
    }

    /** Selects or unselects the row tapped in multi-select mode. */
    public void changeSelection(QuickResponseItem item) {
        mSelectionSet.toggle(item.getResponseId());
    }

    /** The ids of all rows. */
    public HashSet<Long> getAllIds() {
        final HashSet<Long> ids = new HashSet<>();
        final Cursor cursor = getCursor();
        // A null or empty cursor yields an empty set; otherwise the cursor is walked from its
        // first row and left past its last.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ids.add(cursor.getLong(COLUMN_ID));
            } while (cursor.moveToNext());
        }
        return ids;
    }

    /** All rows were selected: their check boxes show it. */
    public void activeSelectAll() {
        notifyDataSetChanged();
    }

    /** The selection was emptied: the check boxes clear. */
    public void quitSelectAll() {
        notifyDataSetChanged();
    }

    public boolean isSelectAll() {
        // Example: 3 rows and 3 selected ids gives true; with no rows it is false, although an
        // empty set's size would also equal 0.
        return getCount() > 0 && mSelectionSet.size() == getCount();
    }

    @Override
    public void onSetChanged(QuickResponseSelectionSet newSet) {
        notifyDataSetChanged();
    }

    @Override
    public void onSetPopulated(QuickResponseSelectionSet newSet) {
    }

    @Override
    public void onSetEmpty() {
    }

    @Override
    public void onSelectAll(QuickResponseSelectionSet newSet) {
    }

    @Override
    public void onUnselectAll() {
    }
}
