/*
 * Provides a horizontal bar of text sub-tabs. The constructor inflates a layout holding a
 * scrollable tab container and a function icon, and reads style attributes into per-item settings.
 * Each added SubTab becomes a single-line text view inside the container's sliding strip, and its
 * index there is its position. A click goes through one shared listener, which marks the view
 * selected and animates the strip, then calls SubTab.select. That leads to selectSubTab, which
 * fires unselected, selected or reselected callbacks with a fragment transaction.
 * setSubTabSelected only changes highlighting and records the previous index. Layout code spreads
 * tabs evenly over half the width when they fit, and the blur engine and safe-insets helper are
 * fed from visibility, layout and inset events.
 */
package com.huawei.support.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.support.graphic.effect.engine.HwBlurEngine;
import com.huawei.support.widget.hwsubtab.R;

/**
 * A SubTab's position is the index of its view in the strip, because addSubTab assigns the current
 * count minus one.
 */
public class HwSubTabWidget extends LinearLayout {

    /**
     * Only the click listener reads this flag; setClickable stores it without touching the view's
     * own clickable state.
     */
    private boolean mIsClickable = true;

    private SubTabClickListener mSubTabClickListener;

    /**
     * Compared by identity in selectSubTab and getSelectedSubTabPostion; null until a tab is
     * selected and again after removeAllSubTabs.
     */
    private SubTab mSelectedSubTab;

    /**
     * The selected tab uses this typeface and every other tab uses mRegular, both applied in
     * setSubTabSelectedInner.
     */
    private Typeface mMedium;

    private Typeface mRegular;

    private int mSubTabItemMargin;

    private int mSubTabItemMinWidth;

    private int mSubTabItemPadding;

    private int mSubTabItemBg;

    private int mSubTabItemTextSize;

    private ColorStateList mSubTabItemTextColors;

    private HwBlurEngine mBlurEngine;

    private boolean mIsBlurEnable = false;

    /**
     * 0xFF000000 works as the "not set" value: onWindowVisibilityChanged pushes the overlay color
     * to the blur engine only when it differs.
     */
    private int mBlurOverlayColor = 0xFF000000;

    /**
     * Passed through HwBlurEngine.fromTypeValue when the view registers with the engine.
     */
    private int mBlurTypeValue = 4;

    /**
     * Set by onConfigurationChanged and cleared by the next onLayout, which re-scrolls to the
     * selected tab once.
     */
    private boolean mIsConfigChange = false;

    /**
     * True after resizeSubTabLayout has padded every tab to a common width, so that onMeasure
     * re-checks whether they still fit.
     */
    private boolean mIsPaddingReset = false;

    private HwSubTabViewContainer mSubTabContainer;

    private Context mContext;

    private ImageView mFunctionView;

    private HwSubTabViewContainer.SlidingTabStrip mSubTabContentView;

    /**
     * Set by setSubTabSelected when the index changes, and cleared by the next click.
     */
    private boolean mIsSetSubTab = false;

    private int mLastSubTab = -1;

    /**
     * Index selected last by setSubTabSelected, a click or state restore; starts at 0 as a plain
     * int field.
     */
    private int mLastPos;

    /**
     * Receives the original padding and the window insets, and applies them on every layout.
     */
    private HwWidgetSafeInsets mSafeInsets;

    public HwSubTabWidget(Context context) {
        this(context, null);
    }

    public HwSubTabWidget(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.hwSubTabBarStyle);
    }

    public HwSubTabWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBlurEngine = HwBlurEngine.getInstance();
        mContext = context;
        mSafeInsets = new HwWidgetSafeInsets(this);
        // attachToRoot is true, so the inflated views become children of this widget and can be
        // looked up from the returned view.
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.hwsubtab_content, this, true);
        mSubTabContainer = (HwSubTabViewContainer)view.findViewById(R.id.hwSubTabViewContainer);
        mFunctionView = (ImageView)view.findViewById(R.id.hwsubtab_function_icon);
        mSubTabContentView = mSubTabContainer.getTabStrip();
        setOrientation(HORIZONTAL);
        mMedium = Typeface.create("HwChinese-medium", 0);
        mRegular = Typeface.create("sans-serif", 0);

        // Despite its name, this value is used as the indicator margin, not a height.
        final int height = getResources().getDimensionPixelSize(R.dimen.hwsubtab_margin);
        mSubTabContentView.setSelectedIndicatorMargin(height);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HwSubTabWidget, defStyleAttr,
                R.style.Widget_Emui_HwSubTabBar);
        // defaultHeight is reused below as scratch for every fallback, including a color and a
        // drawable resource id.
        int defaultHeight = this.getResources()
                .getDimensionPixelOffset(R.dimen.hwsubtab_indicator_height);
        mSubTabContentView.setSelectedIndicatorHeight(a.getDimensionPixelOffset(
                R.styleable.HwSubTabWidget_hwSubTabIndicatorHeight,
                defaultHeight));
        mSubTabContentView.setSelectedIndicatorPadding(a.getDimensionPixelOffset(
                R.styleable.HwSubTabWidget_hwSubTabIndicatorPadding, 0));
        defaultHeight = ContextCompat.getColor(context, R.color.hwsubtab_emui_accent);
        mSubTabContentView.setSelectedIndicatorColor(a.getColor(
                R.styleable.HwSubTabWidget_hwSubTabIndicatorColor, defaultHeight));

        defaultHeight = this.getResources().getDimensionPixelOffset(R.dimen.hwsubtab_padding);
        mSubTabItemPadding = a.getDimensionPixelOffset(
                R.styleable.HwSubTabWidget_hwSubTabItemPadding, defaultHeight);
        defaultHeight = this.getResources().getDimensionPixelOffset(R.dimen.hwsubtab_item_margin);
        mSubTabItemMargin = a.getDimensionPixelOffset(
                R.styleable.HwSubTabWidget_hwSubTabItemMargin, defaultHeight);
        // The same margin goes to the container and is also applied to each tab's layout params in
        // addSubTab.
        mSubTabContainer.setSubTabItemMargin(mSubTabItemMargin);

        defaultHeight = R.drawable.hwsubtab_item_bg;
        mSubTabItemBg = a.getResourceId(R.styleable.HwSubTabWidget_hwSubTabItemBg, defaultHeight);

        // A default of 0 means no minimum width is imposed on tab views.
        defaultHeight = 0;
        mSubTabItemMinWidth = a.getDimensionPixelOffset(
                R.styleable.HwSubTabWidget_hwSubTabItemMinWidth, defaultHeight);

        defaultHeight = getResources().getDimensionPixelSize(R.dimen.hwsubtab_text_size);
        mSubTabItemTextSize = a.getDimensionPixelSize(
                R.styleable.HwSubTabWidget_hwSubTabItemTextSize, defaultHeight);

        // Stored without a fallback, so this is whatever the attribute or the default style
        // supplies.
        mSubTabItemTextColors = a.getColorStateList(R.styleable.HwSubTabWidget_hwSubTabItemTextColor);
        mBlurTypeValue = a.getInteger(R.styleable.HwSubTabWidget_hwSubTabBlurType, 4);
        mBlurOverlayColor = a.getColor(R.styleable.HwSubTabWidget_hwSubTabBlurColor, 0xFF000000);
        // The TypedArray must be recycled after the last read.
        a.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Records the padding in effect at attach time as the base that the safe-insets helper
        // adds to.
        mSafeInsets.updateOriginPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        // Keeps the helper's base padding in step with every explicit padding change.
        mSafeInsets.updateOriginPadding(left, top, right, bottom);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        mSafeInsets.updateWindowInsets(insets);
        return super.onApplyWindowInsets(insets);
    }

    /**
     * Carries the selected tab index on top of the superclass state.
     */
    private static class SavedState extends BaseSavedState {
        private int mSavedPosition;

        SavedState(Parcel source) {
            super(source);
            // Fields must be read in the same order that writeToParcel writes them.
            this.mSavedPosition = source.readInt();
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        /* (non-Javadoc)
         * @see android.view.AbsSavedState#writeToParcel(android.os.Parcel, int)
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.mSavedPosition);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild the state from a parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable result;
        // Apps targeting JELLY_BEAN_MR2 or lower save only the superclass state, so the selected
        // tab is not kept for them.
        if (mContext.getApplicationInfo().targetSdkVersion <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            result = super.onSaveInstanceState();
        } else {
            // -1 when nothing is selected; restore discards it through its range check.
            int savedPosition = getSelectedSubTabPostion();
            Parcelable superState = super.onSaveInstanceState();
            SavedState ss = new SavedState(superState);
            ss.mSavedPosition = savedPosition;
            result = ss;
        }
        return result;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (mContext.getApplicationInfo().targetSdkVersion <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            super.onRestoreInstanceState(state);
        } else if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState ss = (SavedState)state;
            super.onRestoreInstanceState(ss.getSuperState());
            int savedPosition = ss.mSavedPosition;
            // The check uses the current child count, so tabs must already be added when state is
            // restored, or the saved index is ignored.
            if (savedPosition >= 0 && savedPosition < getSubTabCount()) {
                // select() goes through selectSubTab, so listeners get their callbacks on restore
                // too.
                getSubTabAt(savedPosition).select();
                SubTabView subTabView = (SubTabView)mSubTabContentView.getChildAt(savedPosition);
                subTabView.setSelected(true);
                // Updating mLastPos keeps the click listener's notion of the previous tab
                // consistent with the restored one.
                mLastPos = savedPosition;
            }
        }
    }

    @Override
    public void setClickable(boolean clickable) {
        mIsClickable = clickable;
    }

    public void addSubTab(SubTab subTab, boolean setSelected) {
        SubTabView subTabView = createSubTabView(subTab);
        final LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // The same params object is mutated next, so the margins set after this call still take
        // effect.
        subTabView.setLayoutParams(layoutParams);
        layoutParams.leftMargin = mSubTabItemMargin;
        layoutParams.rightMargin = mSubTabItemMargin;
        mSubTabContentView.addView(subTabView, layoutParams);

        // Positions are assigned only here; removeAllSubTabs clears the views but leaves old
        // SubTab objects with their stale positions.
        subTab.setPosition(getSubTabCount() - 1);
        if (setSelected) {
            // Fires the listener callbacks before the view is marked selected.
            subTab.select();
            subTabView.setSelected(true);
        }
    }

    /**
     * Linear identity search over the strip; returns -1 when nothing is selected or the selected
     * tab is no longer a child.
     */
    public int getSelectedSubTabPostion() {
        int result = -1;
        int len = getSubTabCount();
        for (int i = 0; i < len; i++) {
            if (mSelectedSubTab == getSubTabAt(i)) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Changes the highlight and the stored selection without firing any SubTabListener callback.
     * An out-of-range position leaves mSelectedSubTab null.
     */
    public void setSubTabSelected(int position) {
        SubTab subTab = getSubTabAt(position);

        // The strip is scrolled to the tab only when there is no valid prior selection, as on the
        // first selection.
        if (mSelectedSubTab == null || mSelectedSubTab.getPosition() == -1) {
            if (subTab != null && subTab.getPosition() != -1) {
                mSubTabContainer.setScrollPosition(subTab.getPosition(), 0.f);
            }
        }

        mSelectedSubTab = subTab;
        setSubTabSelectedInner(position);

        // Example: mLastPos 0 and setSubTabSelected(2) give mLastSubTab 0, mIsSetSubTab true and
        // mLastPos 2; the next click clears the flag.
        if (mLastPos != position) {
            mLastSubTab = mLastPos;
            mIsSetSubTab = true;
        }
        mLastPos = position;
    }

    /**
     * Every child is cast to TextView. Position -1 clears the highlight on all tabs, because no
     * index matches.
     */
    private void setSubTabSelectedInner(int position) {
        boolean isSelected;
        final int subTabCount = mSubTabContentView.getChildCount();
        for (int i = 0; i < subTabCount; i++) {
            final TextView child = (TextView)mSubTabContentView.getChildAt(i);
            isSelected = i == position;
            if (i == position) {
                child.setTypeface(mMedium);
            } else {
                child.setTypeface(mRegular);
            }
            child.setSelected(isSelected);
        }
    }

    public SubTab getSubTabAt(int position) {
        SubTab subTab = null;
        // ViewGroup.getChildAt returns null for an out-of-range index, so this method returns null
        // in that case.
        View view = mSubTabContentView.getChildAt(position);
        if (view != null) {
            subTab = ((SubTabView)view).getSubTab();
        }
        return subTab;
    }

    public int getSubTabCount() {
        return mSubTabContentView.getChildCount();
    }

    public SubTab newSubTab(CharSequence text) {
        return new SubTab(text);
    }

    public SubTab newSubTab(CharSequence text,
                            SubTabListener callback,
                            Object tag) {
        return new SubTab(text, callback, tag);
    }

    public void removeAllSubTabs() {
        if (mSubTabContentView != null) {
            mSubTabContentView.removeAllViews();
            mSelectedSubTab = null;
        }
    }

    /**
     * Steps run in order: build a transaction if the context is a FragmentActivity, scroll on the
     * first selection, fire the callbacks, then commit. The transaction is null otherwise, and
     * listeners must allow for that.
     */
    public void selectSubTab(SubTab subTab) {
        final FragmentTransaction trans;
        if (mContext instanceof FragmentActivity) {
            trans = ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction()
                    .disallowAddToBackStack();
        } else {
            trans = null;
        }

        if (mSelectedSubTab == null || mSelectedSubTab.getPosition() == -1) {
            if (subTab != null && subTab.getPosition() != -1) {
                mSubTabContainer.setScrollPosition(subTab.getPosition(), 0.f);
            }
        }

        // A SubTab without a listener is selected without any callback.
        if (mSelectedSubTab == subTab) {
            if (mSelectedSubTab != null && mSelectedSubTab.getCallback() != null) {
                mSelectedSubTab.getCallback().onSubTabReselected(mSelectedSubTab, trans);
            }
        } else {
            // A null subTab clears every highlight and fires only the old tab's
            // onSubTabUnselected.
            setSubTabSelectedInner(subTab != null ? subTab.getPosition() : -1);
            if (mSelectedSubTab != null && mSelectedSubTab.getCallback() != null) {
                mSelectedSubTab.getCallback().onSubTabUnselected(mSelectedSubTab, trans);
            }
            mSelectedSubTab = subTab;
            if (mSelectedSubTab != null && mSelectedSubTab.getCallback() != null) {
                mSelectedSubTab.getCallback().onSubTabSelected(mSelectedSubTab, trans);
            }
        }
        // The transaction is committed only when a listener added operations to it.
        if (trans != null && !trans.isEmpty()) {
            trans.commit();
        }
    }

    private SubTabView createSubTabView(SubTab subTab) {
        SubTabView subTabView = new SubTabView(getContext(), subTab);
        subTabView.setFocusable(true);
        // All tab views share one listener, created on first use.
        if (mSubTabClickListener == null) {
            mSubTabClickListener = new SubTabClickListener();
        }
        subTabView.setOnClickListener(mSubTabClickListener);
        return subTabView;
    }

    /**
     * Forwards a pager-style position plus fraction to the container, so the indicator can follow
     * a swipe.
     */
    public void setSubTabScrollingOffsets(int position, float positionOffset) {
        mSubTabContainer.setScrollPosition(position, positionOffset);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mIsConfigChange = true;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mIsConfigChange) {
            // After a configuration change, tab widths are recomputed before the scroll is set, so
            // the selected tab comes back into view.
            if (mSelectedSubTab != null && mSelectedSubTab.getPosition() != -1) {
                setSubTabScrollingOffsets(mSelectedSubTab.getPosition(), 0.f);
            }
            mIsConfigChange = false;
        }
        mSafeInsets.applyDisplaySafeInsets(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mIsPaddingReset) {
            // super.onMeasure has not run yet, so getMeasuredWidth() below returns the previous
            // pass's width.
            final int viewPagerMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            mSubTabContainer.measure(viewPagerMeasureSpec, heightMeasureSpec);
            // The container is measured unconstrained; if the padded tabs now exceed half the
            // previous width, the equal widths are recomputed.
            if (mSubTabContainer.getMeasuredWidth() > (getMeasuredWidth() / 2)) {
                resizeSubTabLayout(heightMeasureSpec);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A spec of 0 is UNSPECIFIED with size 0, the same spec the method builds for the width.
        resizeSubTabLayout(0);
    }

    /**
     * Every tab is reset to WRAP_CONTENT with zero padding, which drops the item padding set at
     * creation. If the strip fits in half the width, tabs are widened to equal slots. Example:
     * width 1000, 3 tabs, margin 10 gives target 500 and maxWidth (500 - 2*20)/3 = 153.
     */
    private void resizeSubTabLayout(int heightMeasureSpec) {
        final int childCount = mSubTabContentView.getChildCount();
        if (childCount == 0) {
            return;
        }

        int i;
        View child;
        for (i = 0; i < childCount; i++) {
            child = mSubTabContentView.getChildAt(i);
            if (child != null) {
                ((LinearLayout.LayoutParams)child.getLayoutParams()).width = LayoutParams.WRAP_CONTENT;
                child.setPadding(0, 0, 0, 0);
            }
        }
        mIsPaddingReset = false;

        final int viewPagerMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mSubTabContainer.measure(viewPagerMeasureSpec, heightMeasureSpec);
        final int targetWidth = getMeasuredWidth() / 2;
        // Tabs that already take half the width or more keep their wrap-content widths and zero
        // padding.
        if (mSubTabContainer.getMeasuredWidth() < targetWidth) {
            int maxWidth = (targetWidth - ((childCount - 1) * (mSubTabItemMargin +
                    mSubTabItemMargin))) / childCount;
            for (i = 0; i < childCount; i++) {
                child = mSubTabContentView.getChildAt(i);
                if (child == null) {
                    // Any early return leaves mIsPaddingReset false, so onMeasure will not
                    // re-check the layout.
                    return;
                }
                if (child.getMeasuredWidth() > maxWidth) {
                    // If even one tab is wider than the slot, none of them is widened.
                    return;
                }
            }
            for (i = 0; i < childCount; i++) {
                child = mSubTabContentView.getChildAt(i);
                final int childWidth = child.getMeasuredWidth();
                if (childWidth < maxWidth) {
                    // Narrower tabs are centered in the slot by splitting the leftover width
                    // between left and right padding.
                    int interval = (maxWidth - childWidth) / 2;
                    child.setPadding(interval, 0, interval, 0);
                }
                final LinearLayout.LayoutParams childLp =
                        (LinearLayout.LayoutParams)child.getLayoutParams();
                // The last tab absorbs rounding: 500 - 2*(20 + 153) = 154 in the example above.
                if (i == childCount - 1) {
                    childLp.width = targetWidth - ((childCount - 1) * (mSubTabItemMargin +
                            mSubTabItemMargin + maxWidth));
                } else {
                    childLp.width = maxWidth;
                }
            }
            mIsPaddingReset = true;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // When blur is shown, the engine paints the backdrop and only the children are drawn, so
        // View.draw's own background drawing is skipped.
        if (mBlurEngine.isShowHwBlur(this)) {
            mBlurEngine.draw(canvas, this);
            super.dispatchDraw(canvas);
        } else {
            super.draw(canvas);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // The view is registered with the blur engine while its window is visible and removed from
        // it otherwise.
        if (visibility == View.VISIBLE) {
            mBlurEngine.addBlurTargetView(this, mBlurEngine.fromTypeValue(mBlurTypeValue));
            mBlurEngine.setTargetViewBlurEnable(this, isBlurEnable());

            if (mBlurOverlayColor != 0xFF000000) {
                mBlurEngine.setTargetViewOverlayColor(this, mBlurOverlayColor);
            }
        } else {
            mBlurEngine.removeBlurTargetView(this);
        }
    }

    public boolean isBlurEnable() {
        return mIsBlurEnable;
    }

    /**
     * Callbacks receive the shared transaction, or null when the context is not a
     * FragmentActivity; selectSubTab commits any operations added to it.
     */
    public interface SubTabListener {
        void onSubTabSelected(SubTab subTab, FragmentTransaction fragmentTransaction);

        void onSubTabUnselected(SubTab subTab, FragmentTransaction fragmentTransaction);

        void onSubTabReselected(SubTab subTab, FragmentTransaction fragmentTransaction);
    }

    /**
     * An inner class, so select() reaches the owning widget. Position stays -1 until addSubTab
     * assigns it, and an id of -1 means no view id is applied.
     */
    public class SubTab {
        private CharSequence mText;

        private SubTabListener mCallback;

        private Object mTag;

        private int mPosition = -1;

        private int mSubTabId = -1;

        public SubTab(CharSequence text, SubTabListener callback, Object tag) {
            mText = text;
            mCallback = callback;
            mTag = tag;
        }

        public SubTab(CharSequence text) {
            this(text, null, null);
        }

        public SubTabListener getCallback() {
            return mCallback;
        }

        public int getPosition() {
            return mPosition;
        }

        public CharSequence getText() {
            return mText;
        }

        public void select() {
            selectSubTab(this);
        }

        /**
         * selectSubTab highlights the child at this index, so changing it changes which view
         * lights up.
         */
        public void setPosition(int newPosition) {
            mPosition = newPosition;
        }

        public SubTab setSubTabListener(SubTabListener subTabCallback) {
            mCallback = subTabCallback;
            return this;
        }

        public SubTab setTag(Object tag) {
            mTag = tag;
            return this;
        }

        public Object getTag() {
            return mTag;
        }

        /**
         * SubTabView.update reads this id, and update runs when the view is created, so set it
         * before addSubTab.
         */
        public void setSubTabId(int id) {
            mSubTabId = id;
        }

        public int getSubTabId() {
            return mSubTabId;
        }
    }

    /**
     * Styling is copied from the widget's fields at construction, so later changes to those fields
     * do not reach existing tabs.
     */
    private class SubTabView extends TextView {
        private SubTab mSubTab;

        SubTabView(Context context, SubTab subTab) {
            super(context, null, 0);

            mSubTab = subTab;
            setGravity(Gravity.CENTER);
            setMaxLines(1);
            setPadding(mSubTabItemPadding, 0, mSubTabItemPadding, 0);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, mSubTabItemTextSize);
            setTextColor(mSubTabItemTextColors);
            setBackgroundResource(mSubTabItemBg);
            setMinWidth(mSubTabItemMinWidth);
            update();
        }

        public SubTab getSubTab() {
            return mSubTab;
        }

        /**
         * A tab with empty text becomes GONE, but it still counts as a child and keeps its
         * position.
         */
        public void update() {
            final CharSequence text = mSubTab.getText();
            final boolean hasText = !TextUtils.isEmpty(text);
            if (hasText) {
                setText(text);
                setVisibility(VISIBLE);
            } else {
                setVisibility(GONE);
                setText(null);
            }

            if (mSubTab.getSubTabId() != -1) {
                this.setId(mSubTab.getSubTabId());
            }
        }
    }

    private class SubTabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // While not clickable, clicks are ignored entirely: no selection change, animation or
            // callback.
            if (mIsClickable) {
                int selectedIndex = 0;
                int position = 0;
                final int subTabCount = mSubTabContentView.getChildCount();
                for (int i = 0; i < subTabCount; i++) {
                    final View child = mSubTabContentView.getChildAt(i);
                    // Only the clicked view ends up selected, before any listener runs.
                    child.setSelected(child == v);
                    if (child == v) {
                        selectedIndex = mLastPos;
                        if (!mIsSetSubTab || mLastSubTab == -1) {
                            position = i;
                        } else {
                            position = mLastSubTab;
                        }
                        // Consumes the pending flag set by setSubTabSelected and records the
                        // clicked index as the new last position.
                        mIsSetSubTab = false;
                        mLastPos = i;
                        mSubTabContainer.animateToTab(i);
                    }
                }
                // Selection then runs through SubTab.select, which fires the callbacks and
                // re-applies the highlight and typefaces.
                if (v instanceof SubTabView) {
                    ((SubTabView)v).getSubTab().select();
                }
            }
        }
    }
}
