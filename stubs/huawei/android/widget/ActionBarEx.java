// Stands in for the device vendor's framework ActionBarEx: start and end icons and the custom title view of a
// HwToolbar, else of the action bar.
package huawei.android.widget;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toolbar;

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

    public static void setStartContentDescription(HwToolbar toolbar, CharSequence description) {
        if (toolbar != null) {
            toolbar.setNavigationContentDescription(description);
        }
    }

    /** Shows the view in the title's place: in the toolbar, else as the action bar's custom view. */
    public static void setCustomTitle(ActionBar actionBar, HwToolbar toolbar, View customTitleView) {
        if (toolbar != null) {
            if (customTitleView == null || customTitleView.getParent() == toolbar) {
                return;
            }
            if (customTitleView.getParent() instanceof ViewGroup) {
                ((ViewGroup) customTitleView.getParent()).removeView(customTitleView);
            }
            toolbar.addView(customTitleView, new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,
                    Toolbar.LayoutParams.WRAP_CONTENT));
        } else if (actionBar != null) {
            actionBar.setCustomView(customTitleView);
            actionBar.setDisplayShowCustomEnabled(customTitleView != null);
        }
    }
}
