/*
 * Shows the folder list as a focusable popup whose background area closes it when tapped. Each
 * show and dismiss turns an optional indicator view, set through setRotationView, to 180 degrees
 * and back. Before a drop-down show it refreshes the drawer's folder list fragment, and on
 * curved-side screens in landscape it moves the drop-down by the display's left safe inset.
 */
package com.android.mail.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Rect;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.android.mail.utils.CurvedSideAdaptUtils;
import com.huawei.android.view.ExtDisplaySizeUtilEx;
import com.huawei.email.R;

public class FolderListWindow extends PopupWindow {
    /**
     * The view turned on show and dismiss; while null, showing and dismissing play no animation.
     */
    private View mRotationView;
    /**
     * Null when the window was built from a Context that is not an Activity; the fragment refresh
     * and inset offset are then skipped.
     */
    private Activity mActivity;

    public FolderListWindow(Context context) {
        super(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.folder_list_window_layout, null);
        setContentView(view);
        setAnimationStyle(R.style.spinner_anim_style);
        setFocusable(true);
        setBackgroundDrawable(null);
        View listBackgroundView = view.findViewById(R.id.list_background_view);
        listBackgroundView.setVisibility(View.VISIBLE);
        listBackgroundView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        listBackgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        playAnimation(false);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        playAnimation(true);
    }

    @Override
    public void showAsDropDown(View anchor, int xOffset, int yOffset, int gravity) {
        if (mActivity != null) {
            FragmentManager manager = mActivity.getFragmentManager();
            Fragment fragment = manager.findFragmentById(R.id.drawer_pullout);
            if (fragment instanceof FolderListFragment) {
                FolderListFragment folderListFragment = (FolderListFragment) fragment;
                folderListFragment.setSystemUiVisibility();
                folderListFragment.updateListViewBackground();
            }
        }
        // The offset is adjusted before super.showAsDropDown so the popup is placed with it.
        yOffset = landscapeUpdate(yOffset);
        super.showAsDropDown(anchor, xOffset, yOffset, gravity);
        playAnimation(true);
    }

    private int landscapeUpdate(int offset) {
        if (CurvedSideAdaptUtils.isCurvedSideScreen() && mActivity != null && mActivity.getWindow() != null) {
            Rect safeInset = ExtDisplaySizeUtilEx.getDisplaySafeInsets();
            Display display = mActivity.getWindow().getWindowManager().getDefaultDisplay();
            int rotation = display.getRotation();
            // Rotations 1 and 3 are the 90 and 270 degree landscape turns; the left safe inset is
            // then added to the vertical offset passed in.
            if (rotation == 1 || rotation == 3) {
                offset += safeInset.left;
            }
        }
        return offset;
    }

    public void setRotationView(View rotationView) {
        mRotationView = rotationView;
    }

    private void playAnimation(boolean isShowAnimation) {
        if (mRotationView != null) {
            playRotationAnimation(mRotationView, isShowAnimation);
        }
    }

    /**
     * Returns early when the view already sits at the target angle, 180 when showing and 0 when
     * hiding, so repeated calls do not replay the turn. Each animation starts from the fixed
     * opposite angle, not the current one, and lasts 300 ms.
     */
    private void playRotationAnimation(View rotationView, boolean isShow) {
        ObjectAnimator animator;
        float fromObj = rotationView.getRotation();
        if (isShow) {
            if (fromObj == 180.0f) {
                return;
            }
            animator = ObjectAnimator.ofFloat(rotationView, "rotation", new float[]{0.0f, 180.0f});
        } else {
            if (fromObj == 0.0f) {
                return;
            }
            animator = ObjectAnimator.ofFloat(rotationView, "rotation", new float[]{180.0f, 0.0f});
        }
        animator.setDuration(300L);
        animator.start();
    }
}
