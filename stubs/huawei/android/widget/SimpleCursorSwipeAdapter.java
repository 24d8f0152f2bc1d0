// Stands in for the device vendor's framework SimpleCursorSwipeAdapter: Android's SimpleCursorAdapter whose
// item views are SwipeLayouts; it knows which shown items are swiped open and closes them.
package huawei.android.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class SimpleCursorSwipeAdapter extends SimpleCursorAdapter {
    /** The item views handed out, each with the position it was last shown at. */
    private final Map<SwipeLayout, Integer> mShownItems = new WeakHashMap<>();

    public SimpleCursorSwipeAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (view instanceof SwipeLayout) {
            mShownItems.put((SwipeLayout) view, position);
        }
        return view;
    }

    /** Positions of the items swiped open, wholly or in part. */
    public List<Integer> getOpenItems() {
        List<Integer> open = new ArrayList<>();
        for (Map.Entry<SwipeLayout, Integer> item : mShownItems.entrySet()) {
            if (item.getKey().getOpenStatus() != SwipeLayout.Status.Close) {
                open.add(item.getValue());
            }
        }
        return open;
    }

    public void closeItem(int position) {
        for (Map.Entry<SwipeLayout, Integer> item : new ArrayList<>(mShownItems.entrySet())) {
            if (item.getValue() == position) {
                item.getKey().close();
            }
        }
    }

    public void closeAllItems() {
        for (SwipeLayout item : new ArrayList<>(mShownItems.keySet())) {
            item.close();
        }
    }
}
