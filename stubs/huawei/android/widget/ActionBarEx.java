// Stands in for the device vendor's framework ActionBarEx: start and end icons of a HwToolbar, else of the action bar.
package huawei.android.widget;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionBarEx {
    public static void setStartIcon(ActionBar actionBar, HwToolbar toolbar, boolean visible, Drawable icon,
            View.OnClickListener listener) {
        if (toolbar != null) {
            toolbar.setStartIcon(visible, icon, listener);
        } else if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(visible);
        }
    }

    public static void setEndIcon(ActionBar actionBar, HwToolbar toolbar, boolean visible, Drawable icon,
            View.OnClickListener listener) {
        if (toolbar != null) {
            toolbar.setEndIcon(visible, icon, listener);
        }
    }

    public static void setEndContentDescription(HwToolbar toolbar, CharSequence description) {
        if (toolbar != null) {
            toolbar.setEndContentDescription(description);
        }
    }
}
