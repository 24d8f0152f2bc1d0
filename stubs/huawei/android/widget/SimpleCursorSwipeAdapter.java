// Stands in for the device vendor's framework SimpleCursorSwipeAdapter: Android's SimpleCursorAdapter for
// SwipeLayout items; items here are never swiped open, so there is none to close.
package huawei.android.widget;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.List;

public class SimpleCursorSwipeAdapter extends SimpleCursorAdapter {
    public SimpleCursorSwipeAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    /** Positions of the items swiped open: none. */
    public List<Integer> getOpenItems() {
        return new ArrayList<>();
    }

    public void closeItem(int position) {
    }

    public void closeAllItems() {
    }
}
