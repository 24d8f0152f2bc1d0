package com.huawei.mail.conversation.attachment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.android.baseutils.LogUtils;
import com.huawei.email.R;

import java.util.ArrayList;
import java.util.List;

/**
 *@ModuleName AblumView.
 *
 */
public class AblumView extends ViewGroup {
    /**
     *The horizontal and vertical spacing between the child views
     */
    private static final int INTERVAL = 6;

    /**
     * Row number of sub-views
     */
    private int mRow;

    /**
     * Column number of sub-views in the last row
     */
    private int mColumn;

    /**
     * View width
     */
    private int mParentWidth;

    /**
    * Image View height
    */
    private int mParentHeight;

    /**
     * Number of child views at the last layout
     */
    private int mImageNumber = 0;

    /**
     * Row and column of a child view, both starting at 1
     */
    private static class Position {

        private int mChildRow;

        private int mChildColumn;

        Position(int row, int column) {
            mChildRow = row;
            mChildColumn = column;
        }

        /**
         *Get sub-view index Row
         *
         * @return row of the child view
         */
        int getChildRow() {
            return mChildRow;
        }

        /**
         * Get sub-view index Column
         *
         * @return column of the child view
         */
        int getChildColumn() {
            return mChildColumn;
        }
    }

    /**
     * Image views shown in the grid
     */
    private List<GridImageView> mImageViewList = new ArrayList<>();

    public AblumView(Context context) {
        this(context, null);
    }

    public AblumView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AblumView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mParentWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The last row is 16:9 when it holds a single image, and square otherwise. Every other row
        // uses square three-column tiles, with one INTERVAL per row. For example, width 300 with 5
        // images gives rows=2 and columns=2, so height = 141 + 92 + 12 = 245.
        int h1 = mColumn == 1 ? (int) (mParentWidth * 0.5625f) : calculateImageHeight(mColumn);
        mParentHeight = h1 + calculateImageHeight(3) * (mRow - 1) + mRow * INTERVAL;
        setMeasuredDimension(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(mParentHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Height of one image when a row holds the given number of columns
     * @param divisor number of columns
     * @return image height
     */
    private int calculateImageHeight(int divisor) {
        // mColumn is 0 only before setImageList has run. A fixed height is returned here instead
        // of dividing by zero.
        if (divisor == 0) {
            return 6 * 48;
        }
        // For example, width 300 with 3 columns gives (300 - 24) / 3 = 92.
        return (mParentWidth - (divisor + 1) * INTERVAL) / divisor;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildrenView();
        // The count is stored after layout, so the next layout can tell whether images were added.
        mImageNumber = mImageViewList.size();
    }

    /**
     * Layout sub-views
     */
    private void layoutChildrenView() {
        if (mImageViewList == null) {
            return;
        }
        // Image View width
        int widthTemp = (mParentWidth - 2 * INTERVAL) / 3;
        int n = mImageViewList.size();
        int childHeight;
        int childWidth = widthTemp;
        for (int i = 0; i < n; i++) {
            // Child i must be the GridImageView at index i in mImageViewList. setImageList adds
            // the children in list order.
            GridImageView gridImageView = (GridImageView) getChildAt(i);
            gridImageView.clearAnimation();
            Position pattern = getPosition(i + 1);
            setViewRoundRectFlag(gridImageView, pattern);
            // Each image View layout
            if (pattern.getChildRow() < mRow) {
                int left = childWidth * (pattern.getChildColumn() - 1) + (pattern
                        .getChildColumn() - 1) * INTERVAL;
                int top = widthTemp * (pattern.getChildRow() - 1) + (pattern.getChildRow() - 1)
                        * INTERVAL;
                gridImageView.layout(left, top, left + childWidth, top + widthTemp);
            } else if (pattern.getChildRow() == mRow) { // of the last line
                // width
                childWidth = (mParentWidth - (mColumn - 1) * INTERVAL) / (mColumn);
                int left = childWidth * (pattern.getChildColumn() - 1) + (pattern
                        .getChildColumn() - 1) * INTERVAL;
                int top = widthTemp * (pattern.getChildRow() - 1) + (pattern.getChildRow() - 1)
                        * INTERVAL;
                childHeight = mColumn == 1 ? (int) (childWidth * 0.5625f) : childWidth;
                gridImageView.layout(left, top, left + childWidth, top + childHeight);
            } else {
                LogUtils.info("AblumView", "index is error");
            }
            // The last row fades in when the count has grown since the previous layout. Every tile
            // fades in on the first layout.
            if ((pattern.getChildRow() == mRow && mImageNumber < n) || mImageNumber == 0) {
                //For animation phase
                AlphaAnimation anim = new AlphaAnimation(0.2f, 1.0f);
                anim.setDuration(200);
                gridImageView.setAnimation(anim);
            }
        }
    }

    /**
     * Flags are only OR-ed in and never cleared. Bit 2 marks top-left, 4 top-right, 0x10
     * bottom-left and 8 bottom-right.
     */
    private void setViewRoundRectFlag(GridImageView view, Position index) {
        // Top and bottom border corner radius border setting, algorithm is used to check whether
        // the last column of the last line and the first line of the first column
        if (index.getChildRow() == 1) {
            //First row leftmost
            if (index.getChildColumn() == 1) {
                view.setRoundRectFlag(view.getRoundRectFlag()
                        | 2);
            }
            //First row rightmost
            int maxColumn = mRow > 1 ? 3 : mColumn;
            if (index.getChildColumn() == maxColumn) {
                view.setRoundRectFlag(view.getRoundRectFlag()
                        | 4);
            }
        }
        if (index.getChildRow() == mRow) {
            //Last row leftmost
            if (index.getChildColumn() == 1) {
                view.setRoundRectFlag(view.getRoundRectFlag()
                        | 0x10);
            }
            //Last row rightmost
            if (index.getChildColumn() == mColumn) {
                view.setRoundRectFlag(view.getRoundRectFlag()
                        | 8);
            }
        }
    }

    /**
     * Row and column of the child at the given index (the first child has index 1)
     *
     * @param index The child view index
     * @return position of the child view
     */
    Position getPosition(int index) {
        // Three per row, 1-based: index 4 maps to row 2, column 1, and index 6 maps to row 2,
        // column 3.
        int row = index / 3;
        int column = index % 3;
        if (column != 0) {
            row = row + 1;
        } else {
            column = 3;
        }
        return new Position(row, column);
    }

    /**
     * Set the image views shown in the grid
     *
     * @param imageList image views to show
     */
    public void setImageList(List<GridImageView> imageList) {
        if (imageList == null || imageList.size() == 0) {
            LogUtils.info("AblumView", "setImageList-->imageList is empty (set gone)"
                    + "direct return");
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        int size = imageList.size();
        // This uses the same split as getPosition: 7 images give 3 rows with 1 image in the last
        // row, and 6 images give 2 full rows.
        mRow = size / 3;
        mColumn = size % 3;
        if (mColumn != 0) {
            mRow = mRow + 1;
        } else {
            mColumn = 3;
        }
        LogUtils.info("AblumView", "setImageList-->size =" + size + " mRow =" + mRow
                + " mColumn = " + mColumn);
        if (mImageViewList == null) {
            for (int i = 0; i < imageList.size(); i++) {
                GridImageView imageView = imageList.get(i);
                if (imageView == null) {
                    return;
                }
                imageView.setContentDescription(getResources()
                        .getString(R.string.gallery));
                addView(imageView, generateDefaultLayoutParams());
            }
        } else {
            int imageNum = imageList.size();
            // Old children are removed so that child indices line up with the new list during
            // layout.
            removeAllViews();
            for (int i = 0; i < imageNum; i++) {
                ImageView imageView = imageList.get(i);
                if (imageView == null) {
                    return;
                }
                imageView.setContentDescription(getResources()
                        .getString(R.string.gallery));
                addView(imageView, generateDefaultLayoutParams());
            }
        }
        //Keep the list of all pictures
        mImageViewList = imageList;
        //Trigger onMeasure, onLayout method, the layout of the ImageView
        requestLayout();
    }
}
