/*
 * Animates the child views of a swipe layout's bottom view while the surface is dragged past its
 * open position. The constructor registers a drag listener and builds four ValueAnimators. The
 * margin, alpha and scale animators run together in one AnimatorSet, and a separate delete
 * animator slides the surface away. Each drag callback lazily measures the limits and the original
 * gaps between items, maps the swipe status to a stage, and then either sets item gaps directly or
 * starts animators that interpolate between stored start and end gap lists. Releasing in a limit
 * stage either notifies the delete listener or runs the delete, scale and alpha animations.
 */
package com.huawei.mail.utils;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.android.mail.ui.EmailSwipeLayout;
import com.huawei.drawable.delete.DeleteDrawable;

import huawei.android.widget.SwipeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Animations for the bottom view items of a SwipeLayout.
 */

public class BottomViewAnimationHelper {
    /**
     * Stage seen on the previous drag callback (0 to 5, see getValue); compared against 3 and 4 to
     * detect crossing between the viscous and limit stages.
     */
    private int mPreStage = 0;
    /**
     * Drags are processed only while the layout's drag edge equals this value; it also picks the
     * close/open limits and which end item is treated as the delete item.
     */
    private SwipeLayout.DragEdge mDragEdge;

    private View mSurfaceView;
    private View mCurrentBottomView;
    /**
     * Direct children of the bottom view in child order, refilled on each initialization after
     * reset clears it.
     */
    private List<View> mItemViews = new ArrayList<>();
    private AnimatorSet mAnimatorSet = new AnimatorSet();
    /**
     * Produces a 0 to 1 fraction used to interpolate mCurrentMargins from mAllStageStartMargins to
     * mAllStageEndMargins.
     */
    private ValueAnimator mValueAnimator;
    /**
     * Slides the surface off after release in a limit stage; while it runs, every drag callback
     * returns early so its layout is not overwritten.
     */
    private ValueAnimator mDeleteAnimator;
    private ValueAnimator mAlphaAnimator;
    private ValueAnimator mScaleAnimator;
    // Surface edge position when closed
    private int mCloseLimit;
    // OpenMode distance
    private int mDragDistance;
    // ActionMode distance
    private int mActionModeThreshold;
    // OpenMode slide limit
    private int mOpenLimit;
    // Indicate the index of the deleted item view and margin
    private int mDelMarginIndex;
    /**
     * Index of the delete item in mItemViews, while mDelMarginIndex indexes the gap lists, which
     * hold one more entry than there are items.
     */
    private int mDelItemViewIndex;
    /**
     * After initItemLimit, the sum of every gap except the delete gap; used as the denominator
     * when extra space is shared between gaps in proportion to their original size.
     */
    private int mAllItemMargin;
    /**
     * Edge coordinates of the surface at the start and end of the delete slide; the right edge is
     * used for a Right drag edge, the left edge otherwise.
     */
    private int mSurfaceViewEndPos;
    private int mSurfaceViewStartPos;
    // Indicate the initial margin of all object view
    private List<Integer> mOriginMargins = new ArrayList<>();
    // Indicate the margin of the current stage
    private List<Float> mCurrentMargins = new ArrayList<>();
    // Indicate the margin of the start and end stage
    private List<Float> mAllStageStartMargins;
    /**
     * Both stage lists are fixed-size lists over a Float array, so only set is used on them, and
     * they stay null until initItemLimit finds a delete view.
     */
    private List<Float> mAllStageEndMargins;

    private EmailSwipeLayout mSwipeLayout;
    /**
     * Durations are in milliseconds, as ValueAnimator.setDuration expects.
     */
    private int mDeleteAnimatorTime = 400;
    private int mAnimationTime = 200;
    private int mAlphaAnimationTime = 50;
    private int mScaleAnimationTime = 200;
    private float mStartAlpha;
    private float mEndAlpha;
    /**
     * Written by the alpha animator and reused as the start alpha of the next animation, so a fade
     * can reverse from wherever it stopped.
     */
    private float mCurrentAlpha;
    private float mScaleStart;
    private float mScaleEnd;
    /**
     * True when the device uses a right-to-left language; gaps are then measured and applied from
     * the bottom view's right edge.
     */
    private boolean mIsRightMode = false;
    /**
     * When true, isNeedInit reports once that initialization is needed and clears the flag.
     */
    private boolean mIsOrientationChanged = false;
    private boolean mIsInitialized = false;
    /**
     * Set once the listener has been notified on release, so the next release in a limit stage
     * runs the animations instead; cleared on returning to stage 2 or below or on touching again
     * in a limit stage.
     */
    private boolean mIsDeleteTrigger = false;
    /**
     * Latest touch flag from the drag callback; the margin animator applies its frames only while
     * this is true.
     */
    private boolean mIsTouched = false;

    /**
     * The child that scales up and moves to the centre; mDeleteDrawable is set only when this view
     * is an ImageView holding a DeleteDrawable.
     */
    private View mDelItemView;
    private DeleteDrawable mDeleteDrawable;
    private OnDeleteListener mListener;

    /**
     * Every animator is created before playTogether because the set takes references to them; drag
     * callbacks that use the animators arrive only later.
     */
    public BottomViewAnimationHelper(Context context, EmailSwipeLayout swipeLayout) {
        mSwipeLayout = swipeLayout;
        mSwipeLayout.addOnDragListener(mOnDragListener);
        initAnimation(context);
        initAnimationListener();
        initAlphaAnimation();
        initAlphaAnimationListener();
        initScaleAnimator(context);
        initScaleAnimationListener();
        initDeleteAnimator(context);
        initDeleteAnimationListener();
        mAnimatorSet.playTogether(mValueAnimator, mAlphaAnimator, mScaleAnimator);
    }

    /**
     * Whether the limits need to be initialized: before the first initialization
     * or after an orientation change.
     *
     * @return true/false.
     */
    private boolean isNeedInit() {
        // Nothing has been measured yet, including after an earlier attempt that stopped on a
        // missing view.
        if (!mIsInitialized) {
            return true;
        }

        // The flag is consumed here, so one orientation change triggers exactly one re-measure.
        if (mIsOrientationChanged) {
            mIsOrientationChanged = false;
            return true;
        }

        return false;
    }

    /**
     * Clears measured state so a re-measure starts from empty lists; without clearing,
     * initItemView and initOriginMargin would append duplicates.
     */
    private void reset() {
        mCloseLimit = 0;
        mOpenLimit = 0;
        mDragDistance = 0;
        mActionModeThreshold = 0;
        mDelMarginIndex = 0;
        mDelItemViewIndex = 0;
        mAllItemMargin = 0;
        mSurfaceViewEndPos = 0;
        mSurfaceViewStartPos = 0;
        mStartAlpha = 0;
        mEndAlpha = 0;
        mCurrentAlpha = 0;
        mPreStage = 0;
        mScaleStart = 0;
        mScaleEnd = 0;
        mIsTouched = false;
        mItemViews.clear();
        mAllStageStartMargins = null;
        mAllStageEndMargins = null;
        mOriginMargins.clear();
        mCurrentMargins.clear();
    }

    /**
     * Entry point for every drag frame: measures if needed, filters by edge and running delete,
     * then dispatches by stage.
     */
    private SwipeLayout.OnDragListener mOnDragListener = new SwipeLayout.OnDragListener() {
        @Override
        public void onDrag(float fraction, SwipeLayout.Status status, boolean isTouched) {
            // Initialize the limits when needed
            if (isNeedInit()) {
                reset();
                initLimitStatus();
            }

            // Initialization above still runs for a drag on the other edge, but no item is moved.
            if (mSwipeLayout.getDragEdge() != mDragEdge) {
                return;
            }

            if (mDeleteAnimator.isRunning()) {
                return;
            }

            mIsTouched = isTouched;

            int stage = getValue(status);
            // Distance of the drag beyond the open limit. Example: left edge, padding 0, drag
            // distance 300 gives mOpenLimit 300; fraction 0.42 on a 1000 wide layout gives
            // openOffset 420 and scrollOffset 120.
            int openOffset = (int) (fraction * mSwipeLayout.getMeasuredWidth());
            int scrollOffset = Math.abs(openOffset - mOpenLimit);

            // At stage 2 or below, alpha is restored and gaps and scale are computed for offset 0,
            // which returns the items to their original layout.
            if (stage <= 2) {
                // When in the default state, should update the current state directly
                mEndAlpha = 1.0f;
                updateAlpha();
                updateValueAnimation(isTouched, 0);
                updateScaleAnimation(isTouched, 0);
                mPreStage = stage;
                mIsDeleteTrigger = false;
            } else if (stage > 2 && stage <= 3) {
                processViscousAnimation(isTouched, scrollOffset);
                mPreStage = stage;
            } else {
                processLimitAnimation(isTouched, scrollOffset, stage);
                mPreStage = stage;
            }
        }
    };

    /**
     * Convert status to stage value:
     * 0-Close; 1-Middle; 2-Open; 3-Viscous; 4-Limit; 5-Full.
     *
     * @param status swipe status.
     * @return stage value.
     */
    private int getValue(SwipeLayout.Status status) {
        // Any unlisted status falls back to 0 and is handled like Close.
        int temp = 0;
        switch (status) {
            case Close:
                temp = 0;
                break;
            case Middle:
                temp = 1;
                break;
            case Open:
                temp = 2;
                break;
            case Viscous:
                temp = 3;
                break;
            case Limit:
                temp = 4;
                break;
            case Full:
                temp = 5;
                break;
            default:
                break;
        }

        return temp;
    }

    /**
     * Restore the alpha of the item views if it was already changed.
     */
    private void updateAlpha() {
        // Leaves alpha alone while a fade is running so the two do not fight.
        if (mAlphaAnimator.isRunning()) {
            return;
        }

        // With zero or one item the method returns, so a single item's alpha is never reset here.
        if (mItemViews.size() <= 1) {
            return;
        }

        // Samples the first item other than the delete item, because the alpha animator never
        // changes the delete item.
        int index = 0;
        for (int i = 0; i < mItemViews.size(); i++) {
            if (i != mDelItemViewIndex) {
                index = i;
                break;
            }
        }

        View checkView = mItemViews.get(index);
        float alpha = checkView.getAlpha();
        // Compares with a tolerance since alpha is a float; an item already at 1 means nothing was
        // faded.
        if (Math.abs(alpha - 1.0f) < 0.00001f) {
            return;
        }

        // Sets every item, the delete item included, back to fully opaque.
        for (View view : mItemViews) {
            view.setAlpha(1.0f);
        }
    }

    public void setDragEdge(SwipeLayout.DragEdge edge) {
        mDragEdge = edge;
    }

    /**
     * Measures limits and items; if the surface or bottom view is missing it returns before
     * setting mIsInitialized, so the next drag tries again.
     */
    private void initLimitStatus() {
        mSwipeLayout.initSwipeButton();

        mSurfaceView = mSwipeLayout.getSurfaceView();
        mCurrentBottomView = mSwipeLayout.getCurrentBottomView();
        mDragDistance = mSwipeLayout.getDragDistance();
        mActionModeThreshold = mSwipeLayout.getActionModeThreshold();

        if (mSurfaceView == null) {
            return;
        }

        if (mCurrentBottomView == null) {
            return;
        }

        // Example: width 1080, right padding 0 and drag distance 360 give a close limit of 1080
        // and an open limit of 720 for a Right edge.
        if (mDragEdge == SwipeLayout.DragEdge.Right) {
            mCloseLimit = mSwipeLayout.getMeasuredWidth() - mSwipeLayout.getPaddingRight();
            mOpenLimit = mCloseLimit - mDragDistance;
        } else {
            mCloseLimit = mSwipeLayout.getPaddingLeft();
            mOpenLimit = mCloseLimit + mDragDistance;
        }

        if (CommonHelper.isDeviceUsingRtlLanguage(mSwipeLayout.getContext())) {
            mIsRightMode = true;
        } else {
            mIsRightMode = false;
        }

        // Items must be collected first because initItemLimit derives the gaps from their
        // positions.
        initItemView();
        initItemLimit();
        mIsInitialized = true;
    }

    /**
     * Returns empty when the bottom view is not a ViewGroup or the index is past its last child.
     */
    private Optional<View> getDelView(int index) {
        if (!(mCurrentBottomView instanceof ViewGroup)) {
            return Optional.empty();
        }

        ViewGroup viewGroup = (ViewGroup) mCurrentBottomView;
        if (index >= viewGroup.getChildCount()) {
            return Optional.empty();
        }

        return Optional.of(viewGroup.getChildAt(index));
    }

    private void initItemView() {
        if (!(mCurrentBottomView instanceof ViewGroup)) {
            return;
        }

        ViewGroup viewGroup = (ViewGroup) mCurrentBottomView;

        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View itemView = viewGroup.getChildAt(i);
            mItemViews.add(itemView);
        }
    }

    /**
     * Records original gaps, picks the delete item, removes its gap from the shared total and
     * sizes the stage lists; if no delete view exists it returns early and the stage lists stay
     * null.
     */
    private void initItemLimit() {
        initOriginMargin();
        updateDelItemIndex();

        Optional<View> optional = getDelView(mDelItemViewIndex);
        if (!optional.isPresent()) {
            return;
        }

        mDelItemView = optional.get();

        if (mDelItemView instanceof ImageView) {
            ImageView deleteImage = (ImageView) mDelItemView;
            Drawable deleteDrawable = deleteImage.getDrawable();
            if (deleteDrawable instanceof DeleteDrawable) {
                mDeleteDrawable = (DeleteDrawable) deleteDrawable;
            }
        }

        // Taking the delete gap out of the total lets the other gaps share space in proportion
        // only among themselves.
        mAllItemMargin -= mOriginMargins.get(mDelMarginIndex);

        int size = mOriginMargins.size();
        // Sized to the gap count, which is one more than the item count because of the trailing
        // gap.
        mAllStageStartMargins = Arrays.asList(new Float[size]);
        mAllStageEndMargins = Arrays.asList(new Float[size]);
    }

    /**
     * Left-to-right: each gap is the distance from the previous item's right edge, plus a trailing
     * gap to the bottom view's width. Example: width 300, items at 20 to 80 and 100 to 160 give
     * gaps 20, 20 and 140, total 180.
     */
    private void initOriginMargin() {
        if (!mIsRightMode) {
            int right = 0;
            for (View view : mItemViews) {
                int margin = view.getLeft() - right;
                mAllItemMargin += margin;
                mOriginMargins.add(margin);
                mCurrentMargins.add((float) margin);
                right = view.getRight();
            }

            int lastMargin = mCurrentBottomView.getWidth() - right;
            // BottomViewGroup padding end.
            mOriginMargins.add(lastMargin);
            mCurrentMargins.add((float) lastMargin);
            mAllItemMargin += lastMargin;

        } else {
            // Right-to-left: gaps are measured leftwards from the bottom view's right edge, and
            // the leftover space at the left becomes the trailing gap.
            int left = mCurrentBottomView.getWidth();
            for (View view : mItemViews) {
                int margin = left - view.getRight();
                mAllItemMargin += margin;
                mOriginMargins.add(margin);
                mCurrentMargins.add((float) margin);
                left = view.getLeft();
            }

            // BottomViewGroup padding end.
            mOriginMargins.add(left);
            mCurrentMargins.add((float) left);
            mAllItemMargin += left;
        }
    }

    /**
     * Left-to-right with a Right edge, or right-to-left with a Left edge, picks the last item and
     * the last gap, which is the trailing gap; the other two combinations pick the first item and
     * the first gap.
     */
    private void updateDelItemIndex() {
        if (mIsRightMode) {
            if (mDragEdge == SwipeLayout.DragEdge.Right) {
                mDelMarginIndex = 0;
                mDelItemViewIndex = 0;
            } else {
                mDelMarginIndex = mOriginMargins.size() - 1;
                mDelItemViewIndex = mItemViews.size() - 1;
            }
        } else {
            if (mDragEdge == SwipeLayout.DragEdge.Right) {
                mDelMarginIndex = mOriginMargins.size() - 1;
                mDelItemViewIndex = mItemViews.size() - 1;
            } else {
                mDelMarginIndex = 0;
                mDelItemViewIndex = 0;
            }
        }
    }

    /**
     * Coming back from a limit stage animates the items back; otherwise the items follow the
     * finger directly.
     */
    private void processViscousAnimation(boolean isTouched, int scrollOffset) {
        if (mPreStage >= 4) {
            startViscousAnimation(scrollOffset);
        } else {
            updateValueAnimation(isTouched, scrollOffset);

            if (mSwipeLayout.getSwipeMode() == SwipeLayout.SwipeMode.ACTION) {
                updateScaleAnimation(isTouched, scrollOffset);
            }
        }
    }

    /**
     * On release the scale animator is cancelled and the scale is set for the current offset;
     * while touched, the scale follows the distance only in ACTION mode with no scale animation
     * running.
     */
    private void updateScaleAnimation(boolean isTouched, int scrollOffset) {
        mScaleEnd = computeViscousItemScale(scrollOffset);
        if (!isTouched) {
            mScaleAnimator.cancel();
            computeScaleSpringBack(scrollOffset);
        } else {
            if (mScaleAnimator.isRunning()) {
                return;
            }

            if (mSwipeLayout.getSwipeMode() != SwipeLayout.SwipeMode.ACTION) {
                return;
            }

            updateScaleWithDistance(scrollOffset);
        }
    }

    /**
     * Scale grows linearly from 1.0 toward mScaleEnd over mActionModeThreshold. Example: threshold
     * 200, offset 100 and mScaleEnd 1.025 give 1.0125.
     */
    private void computeScaleSpringBack(int scrollOffset) {
        float startScale = 1.0f;
        float offsetScale = scrollOffset * (mScaleEnd - startScale) / mActionModeThreshold;
        float finalScale = startScale + offsetScale;
        mDelItemView.setScaleX(finalScale);
        mDelItemView.setScaleY(finalScale);
        updateDeleteProgress(finalScale);
    }

    /**
     * While the margin animation runs, only its end target is moved to the new offset so the
     * animation ends under the finger; after release the current fraction is applied here, because
     * the animator's own listener applies frames only while touched.
     */
    private void updateValueAnimation(boolean isTouched, int scrollOffset) {
        if (mValueAnimator.isRunning()) {
            computeViscousItemMargin(scrollOffset, mAllStageEndMargins);
            if (!isTouched) {
                updateCurrentMargin(mValueAnimator.getAnimatedFraction());
                updateItemsPosition();
            }
        } else {
            computeViscousItemMargin(scrollOffset, mCurrentMargins);
            updateItemsPosition();
        }
    }

    /**
     * In ACTION mode the set animates from the current gaps, scale and alpha to the viscous
     * targets; other modes set the gaps immediately.
     */
    private void startViscousAnimation(int scrollOffset) {
        if (mSwipeLayout.getSwipeMode() == SwipeLayout.SwipeMode.ACTION) {
            if (mAnimatorSet.isRunning()) {
                mAnimatorSet.cancel();
            }

            initStartMargins(mAllStageStartMargins);
            computeViscousItemMargin(scrollOffset, mAllStageEndMargins);
            mScaleStart = mDelItemView.getScaleX();
            mScaleEnd = computeViscousItemScale(scrollOffset);
            mStartAlpha = mCurrentAlpha;
            mEndAlpha = 1.0f;
            mAnimatorSet.start();
        } else {
            computeViscousItemMargin(scrollOffset, mCurrentMargins);
            updateItemsPosition();
        }
    }

    /**
     * One sixth of the offset widens the delete gap and the rest is shared by the other gaps by
     * original size. Example: gaps 20, 20, 140 with delete index 2 and total 40, offset 120: the
     * delete gap becomes 160 and each other gap 70, adding exactly 120.
     */
    private void computeViscousItemMargin(int scrollOffset, List<Float> list) {
        float useableMargin = scrollOffset / 6.0f;
        for (int i = 0; i < mOriginMargins.size(); i++) {
            float margin = mOriginMargins.get(i);
            if (i == mDelMarginIndex) {
                margin = margin + useableMargin;
            } else {
                margin = margin + (scrollOffset - useableMargin) * (margin / mAllItemMargin);
            }

            list.set(i, margin);
        }
    }

    /**
     * Scale rises linearly by 0.05 per mActionModeThreshold and keeps rising past it. Example:
     * threshold 200 and offset 100 give 1.025.
     */
    private float computeViscousItemScale(int scrollOffset) {
        float startScale = 1.0f;
        float endScale = 1.05f;
        float offsetScale = scrollOffset * (endScale - startScale) / mActionModeThreshold;
        return startScale + offsetScale;
    }

    private void updateScaleWithDistance(int scrollOffset) {
        float finalScale = computeViscousItemScale(scrollOffset);
        mDelItemView.setScaleX(finalScale);
        mDelItemView.setScaleY(finalScale);
        updateDeleteProgress(finalScale);
    }

    /**
     * Maps scale 1.0 to 1.05 onto progress 0 to 0.5, and 1.05 to 1.20 onto 0.5 to 1. Example:
     * scale 1.125 gives 0.75.
     */
    private void updateDeleteProgress(float finalScale) {
        if (mDeleteDrawable == null) {
            return;
        }

        float progress;
        if (finalScale < 1.05f) {
            progress = 0.5f * (finalScale - 1.0f) / (1.05f - 1.0f);
        } else {
            progress = 0.5f + 0.5f * (finalScale - 1.05f) / (1.20f - 1.05f);
        }

        mDeleteDrawable.setProgress(progress);
    }

    /**
     * Places each item after its gap, accumulating in float and rounding only each edge so
     * rounding errors do not build up; the trailing gap is not used for placement.
     */
    private void updateItemsPosition() {
        if (mIsRightMode) {
            float right = mCurrentBottomView.getWidth();
            for (int i = 0; i < mItemViews.size(); i++) {
                View view = mItemViews.get(i);
                float margin = mCurrentMargins.get(i);

                right -= margin;
                int trueRight = (int) (right + 0.5f);
                int trueLeft = trueRight - view.getWidth();
                view.layout(trueLeft, view.getTop(), trueRight, view.getBottom());
                right -= view.getWidth();
            }
        } else {
            float left = 0;
            for (int i = 0; i < mItemViews.size(); i++) {
                View view = mItemViews.get(i);
                float margin = mCurrentMargins.get(i);

                left += margin;
                int trueLeft = (int) (left + 0.5f);
                int trueRight = trueLeft + view.getWidth();
                view.layout(trueLeft, view.getTop(), trueRight, view.getBottom());
                left += view.getWidth();
            }
        }
    }

    /**
     * Touching in a limit stage also clears mIsDeleteTrigger, so a later release notifies the
     * listener again.
     */
    private void processLimitAnimation(boolean isTouched, int scrollOffset, int stage) {
        if (isTouched) {
            processLimitHandleDown(scrollOffset, stage);
            mIsDeleteTrigger = false;
        } else {
            processLimitHandleUp(scrollOffset, stage);
        }

        mPreStage = stage;
    }

    /**
     * On entering the limit stage, LINKAGE mode keeps the viscous formula; otherwise the set moves
     * the delete item to its limit position, scales it toward 1.20 and fades the others. Once
     * already in the limit stage, the target is refreshed and applied directly unless the set is
     * running.
     */
    private void processLimitHandleDown(int scrollOffset, int stage) {
        if (mPreStage <= 3) {
            if (mSwipeLayout.getSwipeMode() == SwipeLayout.SwipeMode.LINKAGE) {
                computeViscousItemMargin(scrollOffset, mCurrentMargins);
                updateItemsPosition();

                mPreStage = stage;
                return;
            }

            if (mAnimatorSet.isRunning()) {
                mAnimatorSet.cancel();
            }

            computeLimitItemMargin(mAllStageEndMargins);
            initStartMargins(mAllStageStartMargins);

            mScaleStart = mDelItemView.getScaleX();
            mScaleEnd = 1.20f;
            mStartAlpha = 1.0f;
            mEndAlpha = 0.0f;

            mAnimatorSet.start();
            // To implement delete animation and light-up animation in parallel
        } else {
            computeLimitItemMargin(mAllStageEndMargins);
            if (!mAnimatorSet.isRunning()) {
                for (int i = 0; i < mCurrentMargins.size(); i++) {
                    mCurrentMargins.set(i, mAllStageEndMargins.get(i));
                }
                updateItemsPosition();
            }
        }
    }

    /**
     * Runs 0 to 1 over mDeleteAnimatorTime; the fraction positions both the surface and the items.
     */
    private void initDeleteAnimator(Context context) {
        mDeleteAnimator = ValueAnimator.ofFloat(0, 1);
        mDeleteAnimator.setInterpolator(AnimationUtils.loadInterpolator(context, 34078893));
        mDeleteAnimator.setDuration(mDeleteAnimatorTime);
    }

    private void initDeleteAnimationListener() {
        // Each frame re-computes the limit target because the bottom view's width changes as the
        // surface slides.
        mDeleteAnimator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();
            updateSurfaceAndBottomView(fraction);

            computeLimitItemMargin(mAllStageEndMargins);
            for (int index = 0; index < mAllStageStartMargins.size(); index++) {
                float start = mAllStageStartMargins.get(index);
                float end = mAllStageEndMargins.get(index);
                float current = start + (end - start) * fraction;
                mCurrentMargins.set(index, current);
            }
            updateItemsPosition();
        });
    }

    /**
     * With a Right edge the surface's right edge moves and the bottom view spans from there to the
     * layout width; with a Left edge the surface's left edge moves and the bottom view spans from
     * the left padding to it.
     */
    private void updateSurfaceAndBottomView(float fraction) {
        if (mDragEdge == SwipeLayout.DragEdge.Right) {
            float right = mSurfaceViewStartPos + (mSurfaceViewEndPos - mSurfaceViewStartPos) * fraction;
            mSurfaceView.layout((int) (right - mSurfaceView.getMeasuredWidth()), mSurfaceView.getTop(),
                    (int) right, mSurfaceView.getBottom());
            mCurrentBottomView.layout((int) right, mCurrentBottomView.getTop(),
                    mSwipeLayout.getMeasuredWidth(), mCurrentBottomView.getBottom());
        } else {
            float left = mSurfaceViewStartPos + (mSurfaceViewEndPos - mSurfaceViewStartPos) * fraction;
            mSurfaceView.layout((int) left, mSurfaceView.getTop(),
                    (int) left + mSurfaceView.getMeasuredWidth(), mSurfaceView.getBottom());
            mCurrentBottomView.layout(mSwipeLayout.getPaddingLeft(), mCurrentBottomView.getTop(),
                    (int) left, mCurrentBottomView.getBottom());
        }
    }

    /**
     * Outside LINKAGE mode, the slide is set up so the surface leaves entirely: a Left edge drives
     * its left edge to the layout width, a Right edge drives its right edge to the left padding.
     * With a listener, the first release only notifies it; a later release, or no listener, starts
     * the animators.
     */
    private void processLimitHandleUp(int scrollOffset, int stage) {
        if (mSwipeLayout.getSwipeMode() == SwipeLayout.SwipeMode.LINKAGE) {
            computeViscousItemMargin(scrollOffset, mCurrentMargins);
            updateItemsPosition();

            mPreStage = stage;
            return;
        }

        if (mAnimatorSet.isRunning()) {
            mAnimatorSet.cancel();
        }

        if (mDragEdge == SwipeLayout.DragEdge.Left) {
            mSurfaceViewStartPos = mSurfaceView.getLeft();
            mSurfaceViewEndPos = mSwipeLayout.getWidth();
        } else {
            mSurfaceViewStartPos = mSurfaceView.getRight();
            mSurfaceViewEndPos = mSwipeLayout.getPaddingLeft();
        }

        initStartMargins(mAllStageStartMargins);

        mScaleStart = mDelItemView.getScaleX();
        mScaleEnd = 1.20f;
        mStartAlpha = mCurrentAlpha;
        mEndAlpha = 0.0f;

        if ((mListener != null) && !mIsDeleteTrigger) {
            mIsDeleteTrigger = true;
            mListener.onDelete();
        } else {
            mDeleteAnimator.start();
            // The scale animation is skipped only when the item is already scaled above 1.20 by
            // more than the tolerance.
            if (mScaleStart - mScaleEnd < 0.00001f) {
                mScaleAnimator.start();
            }
            mAlphaAnimator.start();
        }
    }

    /**
     * The delete gap becomes half the bottom width minus half the item width. The other gaps share
     * that space, minus the widths of every item but the last, in proportion to their original
     * size. Example: width 300, items 60 wide, gaps 20 and 20 with total 40: the delete gap is
     * 120, the usable space is 60, and each other gap is 30.
     */
    private void computeLimitItemMargin(List<Float> list) {
        float transMargin = mCurrentBottomView.getWidth() / 2.0f - mDelItemView.getWidth() / 2.0f;
        list.set(mDelMarginIndex, transMargin);
        float fixedMargin = 0.0f;
        // Calculate the total width of all item views except the last one
        for (int i = 0; i < mItemViews.size() - 1; i++) {
            View itemView = mItemViews.get(i);
            fixedMargin += itemView.getWidth();
        }

        float useableSpace = transMargin - fixedMargin;
        for (int i = 0; i < mOriginMargins.size(); i++) {
            if (i != mDelMarginIndex) {
                list.set(i, mOriginMargins.get(i) / (float)mAllItemMargin * useableSpace);
            }
        }
    }

    /**
     * Snapshots the current gaps as the animation start; the target list must already be allocated
     * by initItemLimit.
     */
    private void initStartMargins(List<Float> startMargins) {
        for (int i = 0; i < mCurrentMargins.size(); i++) {
            startMargins.set(i, mCurrentMargins.get(i));
        }
    }

    private void initAnimation(Context context) {
        mValueAnimator = ValueAnimator.ofFloat(0, 1);
        mValueAnimator.setInterpolator(AnimationUtils.loadInterpolator(context,
            34078893));
        mValueAnimator.setDuration(mAnimationTime);
    }

    /**
     * Frames are applied only while touched; after release, updateValueAnimation applies the
     * fraction itself on each drag callback.
     */
    private void initAnimationListener() {
        mValueAnimator.addUpdateListener((ValueAnimator animation) -> {
            float fraction = (float) animation.getAnimatedValue();
            if (mIsTouched) {
                updateCurrentMargin(fraction);
                updateItemsPosition();
            }
        });
    }

    /**
     * Linear interpolation per gap. Example: start 20, end 70, fraction 0.4 gives 40.
     */
    private void updateCurrentMargin(float animtedFraction) {
        for (int index = 0; index < mCurrentMargins.size(); index++) {
            float start = mAllStageStartMargins.get(index);
            float end = mAllStageEndMargins.get(index);
            float current = start + (end - start) * animtedFraction;
            mCurrentMargins.set(index, current);
        }
    }

    private void initAlphaAnimation() {
        mAlphaAnimator = ValueAnimator.ofFloat(0, 1);
        mAlphaAnimator.setInterpolator(new LinearInterpolator());
        mAlphaAnimator.setDuration(mAlphaAnimationTime);
    }

    /**
     * Fades every item except the delete item between mStartAlpha and mEndAlpha.
     */
    private void initAlphaAnimationListener() {
        mAlphaAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            mCurrentAlpha = mStartAlpha + value * (mEndAlpha - mStartAlpha);

            int size = mItemViews.size();
            for (int i = 0; i < size; i++) {
                if (i != mDelItemViewIndex) {
                    View view = mItemViews.get(i);
                    view.setAlpha(mCurrentAlpha);
                }
            }
        });
    }

    private void initScaleAnimator(Context context) {
        mScaleAnimator = ValueAnimator.ofFloat(0, 1);
        mScaleAnimator.setInterpolator(AnimationUtils.loadInterpolator(context, 34078893));
        mScaleAnimator.setDuration(mScaleAnimationTime);
    }

    private void initScaleAnimationListener() {
        mScaleAnimator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();
            updateScaleWithFactor(fraction);
        });
    }

    /**
     * Interpolates the scale between mScaleStart and mScaleEnd and keeps the drawable's progress
     * in step with it.
     */
    private void updateScaleWithFactor(float fraction) {
        float finalScale = mScaleStart + (mScaleEnd - mScaleStart) * fraction;
        mDelItemView.setScaleX(finalScale);
        mDelItemView.setScaleY(finalScale);
        updateDeleteProgress(finalScale);
    }

    /**
     * Called on release in a limit stage outside LINKAGE mode, when mIsDeleteTrigger was not
     * already set.
     */
    public interface OnDeleteListener {
        void onDelete();
    }

    /**
     * With a listener set, the first release in a limit stage calls it instead of starting the
     * delete animation.
     */
    public void setOnDeleteListener(OnDeleteListener listener) {
        mListener = listener;
    }
}
