package com.android.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A bar over the bottom of the screen with one action (such as "back to top") and the translate
 * icon. It moves down while the bottom toolbar hides, and back up when it shows.
 */
public class ActionableToastBar extends LinearLayout {
    private boolean mMoveDown;
    private int mDefaultBottomMargin = -1;

    public ActionableToastBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Told when the bar's action is clicked. */
    public interface ActionClickedListener {
        void onActionClicked(Context context);
    }

    /** The bar's translate icon: its first image child, or null. */
    public ImageView getTranslateIcon() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ImageView) {
                return (ImageView) child;
            }
        }
        return null;
    }

    public boolean isTranslateVisible() {
        ImageView icon = getTranslateIcon();
        return getVisibility() == VISIBLE && icon != null && icon.getVisibility() == VISIBLE;
    }

    /** Whether the bar sits at the bottom edge (the bottom toolbar is hidden). */
    public void setMoveDownAction(boolean moveDown) {
        mMoveDown = moveDown;
    }

    public void updateToastBarMargin() {
        if (!(getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        if (mDefaultBottomMargin < 0) {
            mDefaultBottomMargin = params.bottomMargin;
        }
        params.bottomMargin = mMoveDown ? 0 : mDefaultBottomMargin;
        setLayoutParams(params);
    }
}
