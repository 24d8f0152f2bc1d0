// Stands in for the device vendor's framework HwBottomNavigationView: a bar of tabs (icon over title); a
// click checks the tab and tells the listener which was selected, unselected or reselected.
package huawei.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public class HwBottomNavigationView extends LinearLayout {
    public interface BottemNavListener {
        void onBottemNavItemSelected(MenuItem item, int position);

        void onBottemNavItemUnselected(MenuItem item, int position);

        void onBottemNavItemReselected(MenuItem item, int position);
    }

    private final Menu mMenu;
    private BottemNavListener mListener;
    private int mChecked = -1;

    public HwBottomNavigationView(Context context) {
        super(context);
        mMenu = new PopupMenu(context, this).getMenu();
    }

    public void setPortLayout(boolean isPortLayout) {
        setOrientation(HORIZONTAL);
    }

    public void addMenu(CharSequence title, Drawable icon) {
        MenuItem item = mMenu.add(title).setIcon(icon).setCheckable(true);
        final int position = mMenu.size() - 1;
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setCompoundDrawablesRelativeWithIntrinsicBounds(null, icon, null, null);
        tab.setOnClickListener(v -> select(position));
        addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        item.setChecked(position == mChecked);
    }

    public void setBottemNavListener(BottemNavListener listener) {
        mListener = listener;
    }

    /** Checks the tab at position without telling the listener. */
    public void setItemChecked(int position) {
        mChecked = position;
        for (int i = 0; i < mMenu.size(); i++) {
            mMenu.getItem(i).setChecked(i == position);
            getChildAt(i).setSelected(i == position);
        }
    }

    private void select(int position) {
        int old = mChecked;
        setItemChecked(position);
        if (mListener == null) {
            return;
        }
        if (old == position) {
            mListener.onBottemNavItemReselected(mMenu.getItem(position), position);
            return;
        }
        if (old >= 0) {
            mListener.onBottemNavItemUnselected(mMenu.getItem(old), old);
        }
        mListener.onBottemNavItemSelected(mMenu.getItem(position), position);
    }
}
