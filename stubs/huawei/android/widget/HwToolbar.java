// Stands in for the device vendor's framework HwToolbar: Android's Toolbar whose start icon is the
// navigation button (android.R.id.icon1) and whose end icon is an image button at its end
// (android.R.id.icon2), the ids the device's toolbar gives them.
package huawei.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toolbar;

public class HwToolbar extends Toolbar {
    private ImageButton mEndIcon;

    public HwToolbar(Context context) {
        super(context);
    }

    public HwToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HwToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setStartIcon(boolean visible, Drawable icon, View.OnClickListener listener) {
        if (!visible) {
            setNavigationIcon(null);
            return;
        }
        if (icon != null) {
            setNavigationIcon(icon);
        }
        setNavigationOnClickListener(listener);
        if (getNavigationView() != null) {
            getNavigationView().setId(android.R.id.icon1);
        }
    }

    public void setEndIcon(boolean visible, Drawable icon, View.OnClickListener listener) {
        if (mEndIcon == null) {
            mEndIcon = new ImageButton(getContext());
            mEndIcon.setBackground(null);
            mEndIcon.setId(android.R.id.icon2);
            addView(mEndIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END));
        }
        mEndIcon.setVisibility(visible ? VISIBLE : GONE);
        if (icon != null) {
            mEndIcon.setImageDrawable(icon);
        }
        mEndIcon.setOnClickListener(listener);
    }

    public void setEndContentDescription(CharSequence description) {
        if (mEndIcon != null) {
            mEndIcon.setContentDescription(description);
        }
    }

    /** The view holding the end icon, null before there is one. */
    public View getIconLayout() {
        return mEndIcon;
    }
}
