/*
 * A floating compose button configured once inflation finishes. It raises its bottom margin when
 * app collaboration is on, fills an animator item with two animation drawables keyed "upAnimation"
 * and "downAnimation", and sets an add-icon drawable that uses that animator as its image. The
 * order matters: the map is filled inside initFloatingActionButtonAnimatorItem before
 * setDrawableParameters hands it to the animator item.
 */
package com.huawei.mail.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.hwfabengine.FloatingActionButtonAnimatorItem;
import com.huawei.hwfabengine.FloatingActionButtonDrawable;
import com.huawei.uikit.phone.hwfloatingactionbutton.widget.HwFloatingActionButton;

import java.util.HashMap;

public class HwFloatingComposeButton extends HwFloatingActionButton {
    private FloatingActionButtonDrawable mFloatingActionButtonAddDrawable;

    /**
     * Sized for its two entries, the up and down animation drawables.
     */
    private HashMap<String, Drawable> mResourceAddMap = new HashMap<>(2);

    private FloatingActionButtonAnimatorItem mFloatingActionButtonAnimatorItem = new FloatingActionButtonAnimatorItem();

    public HwFloatingComposeButton(Context context) {
        super(context);
    }

    public HwFloatingComposeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HwFloatingComposeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateFloatingComposeButtonBottom();
        initFloatingActionButtonAnimatorItem();
        setDrawableParameters();
    }

    /**
     * Raise the bottom margin of the fab by the bottom navigation height when app collaboration is enabled.
     */
    private void updateFloatingComposeButtonBottom() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (!(params instanceof ViewGroup.MarginLayoutParams)) {
            LogUtils.warn("ComposeButtonView", "updateFloatingComposeButtonBottom is illegal.");
            return;
        }
        Resources res = getResources();
        // Stays 0 when collaboration is off, leaving the margin unchanged.
        int bottomNavigationViewHeight = 0;
        if (HwUtility.isAppCollaborationEnable()) {
            bottomNavigationViewHeight = Utils.getHwBottomNavigationViewHeight(res);
        }
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
        // Adds to the margin already set by the layout instead of replacing it.
        mlp.bottomMargin += bottomNavigationViewHeight;
        setLayoutParams(mlp);
    }

    private void setResourceDrawable() {
        mResourceAddMap.put("downAnimation", getResources().getDrawable(R.drawable.hwfab_add_down_animation));
        mResourceAddMap.put("upAnimation", getResources().getDrawable(R.drawable.hwfab_add_up_animation));
    }

    private void initFloatingActionButtonAnimatorItem() {
        setResourceDrawable();
        // Sets the path interpolator with control points (0.4, 0) and (0.2, 1), a duration of 150,
        // and background values that run from a current 1.0 to 0.95.
        mFloatingActionButtonAnimatorItem.setPathInterpolator(new PathInterpolator(0.4f, 0f, 0.2f, 1f));
        // These keys must match the keys stored in mResourceAddMap by setResourceDrawable.
        mFloatingActionButtonAnimatorItem.setUpAnimationKey("upAnimation");
        mFloatingActionButtonAnimatorItem.setDownAnimationKey("downAnimation");
        mFloatingActionButtonAnimatorItem.setDuration(150);
        mFloatingActionButtonAnimatorItem.setBackgroundToValue(0.95f);
        mFloatingActionButtonAnimatorItem.setBackgroundCurrentValue(1.0f);
    }

    private void setDrawableParameters() {
        // Wraps the add icon in a drawable that receives the configured animator item. The map
        // must already be filled at this point.
        mFloatingActionButtonAddDrawable = new FloatingActionButtonDrawable(getContext(), getResources()
                .getDrawable(R.drawable.hwfab_add_icon));
        mFloatingActionButtonAnimatorItem.setResourceDrawableMap(mResourceAddMap);
        mFloatingActionButtonAddDrawable.setFloatingActionButtonAnimatorItem(mFloatingActionButtonAnimatorItem);
        setImageDrawable(mFloatingActionButtonAddDrawable);
    }
}
