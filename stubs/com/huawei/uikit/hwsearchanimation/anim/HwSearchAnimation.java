// Stands in for the vendor UI kit's HwSearchAnimation: entering search fades the app bar out and the search
// views in; leaving does the reverse.
package com.huawei.uikit.hwsearchanimation.anim;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import huawei.android.widget.appbar.HwExpandedAppbarController;

import java.util.ArrayList;
import java.util.List;

public class HwSearchAnimation {
    public interface AnimationCallBack {
        void onAppbarExpandableChanged(boolean expandable);
    }

    /** The views that take part: the search view, the cover under it, and the back button. */
    public static class AnimationParams {
        final View mSearchView;
        final View mCover;
        final View mBackView;

        public AnimationParams(View searchView, View cover, View searchBar, View backView, View extra) {
            mSearchView = searchView;
            mCover = cover;
            mBackView = backView;
        }
    }

    private final View mAppbar;
    private final AnimationParams mParams;
    private AnimationCallBack mCallBack;
    private boolean mIsAppbarExpandable;

    public HwSearchAnimation(HwExpandedAppbarController controller, View appbar, AnimationParams params) {
        mAppbar = appbar;
        mParams = params;
    }

    public void setAnimationCallBack(AnimationCallBack callBack) {
        mCallBack = callBack;
    }

    public void setAppbarExpandable(boolean expandable) {
        mIsAppbarExpandable = expandable;
    }

    public boolean isAppbarExpandable() {
        return mIsAppbarExpandable;
    }

    /** The app bar and the search views always fade together here. */
    public void setTransformTogetherEnabled(boolean enabled) {
    }

    /** The views here take their state from the animators alone, so there is no state to keep. */
    public void setStatusWithoutAnimator(boolean withoutAnimator) {
    }

    /** The animation into (enter true) or out of search. */
    public Animator getAnimator(boolean enter) {
        float from = enter ? 0f : 1f;
        float to = enter ? 1f : 0f;
        List<Animator> animators = new ArrayList<>();
        for (View view : new View[] {mParams.mSearchView, mParams.mCover, mParams.mBackView}) {
            if (view != null) {
                animators.add(ObjectAnimator.ofFloat(view, View.ALPHA, from, to));
            }
        }
        if (mAppbar != null) {
            animators.add(ObjectAnimator.ofFloat(mAppbar, View.ALPHA, to, from));
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        if (mCallBack != null) {
            mCallBack.onAppbarExpandableChanged(isAppbarExpandable());
        }
        return set;
    }
}
