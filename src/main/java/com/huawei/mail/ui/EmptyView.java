/*
 * Shows a placeholder for empty content made of an image, text, an optional button and a
 * network-unavailable banner, and places that block vertically to suit the window. Callers
 * configure it through chained setters that return this, then call build(). build sizes the image,
 * sets the button's bottom margin and picks one of four placement rules from the multi-window,
 * orientation, tablet and title-bar flags. The setters only store values, so build must run after
 * them and again whenever an input changes; handleNetworkChange does this after refreshing the
 * banner. Top margins come from the window height minus the status bar, title bar and banner
 * heights.
 */
package com.huawei.mail.ui;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.uikit.hwcolumnlayout.widget.HwColumnLinearLayout;

/**
 * Placeholder shown when content is empty, with an optional button.
 */
public class EmptyView extends LinearLayout {
    private LinearLayout mLayoutEmptyTip;

    private ImageView mEmptyImage;

    private TextView mEmptyText;

    private TextView mEmptySubText;

    private Button mEmptyBtn;

    private HwColumnLinearLayout mBtnContainer;

    private View mNetworkUnavailableView;

    /**
     * Captured in build and read by every placement helper.
     */
    private int mWindowHeight;

    /**
     * 0 while the banner is hidden, otherwise one standard list item height; subtracted in every
     * top-margin formula.
     */
    private int mNetWorkHeight;

    /**
     * If the smaller window side is below this, the small image width is used.
     */
    private int mShortThreshold;

    private int mSmallImageWidth;

    private int mBigFontImageWidth;

    private int mBigImageWidth;

    /**
     * Side of the square image chosen in build; the fraction-based placements subtract half of it.
     */
    private int mImageWidth;

    /**
     * The status and title bar heights come from the caller and stay 0 if never set.
     */
    private int mTitleBarHeight;

    private int mStatusBarHeight;

    private Context mContext;

    private boolean mIsInMultWindowMode;

    /**
     * When set, portrait windows and non-tablet landscape windows center the block instead of
     * using a fraction of the height.
     */
    private boolean mIsTitleBarOverQuarters;

    /**
     * In landscape, selects centering of the measured block in the space below the bars.
     */
    private boolean mIsMainList;

    public EmptyView(Context context) {
        super(context);

        initView(context);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        Resources resources = mContext.getResources();
        // Provisional; build recomputes this value from the banner's visibility.
        mNetWorkHeight = mContext.getResources().getDimensionPixelSize(R.dimen.list_item_standard_height);
        mShortThreshold = mContext.getResources()
            .getDimensionPixelSize(R.dimen.list_normal_mode_min_width_is_spacious);
        mSmallImageWidth = resources.getDimensionPixelSize(R.dimen.empty_image_width_small);
        mBigFontImageWidth = resources.getDimensionPixelSize(R.dimen.empty_image_width_large_font);
        mBigImageWidth = resources.getDimensionPixelSize(R.dimen.empty_image_width_big);
        inflate(mContext, R.layout.layout_empty_view, this);
        mLayoutEmptyTip = findViewById(R.id.layout_empty_tip);
        mEmptyImage = findViewById(R.id.empty_image);
        mEmptyText = findViewById(R.id.empty_text);
        // On e-ink devices the title text is forced to black.
        if (HwUtils.isEink()) {
            mEmptyText.setTextColor(context.getColor(R.color.emui_black));
        }
        mEmptySubText = findViewById(R.id.empty_sub_text);
        mBtnContainer = findViewById(R.id.btn_container);
        mEmptyBtn = findViewById(R.id.empty_btn);
        // Under big font scale, the text sizes are set in pixels from dimension resources,
        // bypassing scaled sp.
        if (Utils.isBigFontScale()) {
            mEmptySubText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                mContext.getResources().getDimensionPixelSize(R.dimen.empty_image_text_large_font));
            mEmptyText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                mContext.getResources().getDimensionPixelSize(R.dimen.empty_image_text_large_font));
            mEmptyBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                mContext.getResources().getDimensionPixelSize(R.dimen.empty_image_button_large_font));
        }
        mNetworkUnavailableView = findViewById(R.id.network_unavailable_view);
        // The banner's initial visibility follows the network state when the view is created.
        mNetworkUnavailableView
            .setVisibility(HwUtils.isNetworkInfoAccessable(getContext()) ? View.GONE : View.VISIBLE);
    }

    public EmptyView setEmptyImage(@DrawableRes int resId) {
        mEmptyImage.setImageResource(resId);
        return this;
    }

    public EmptyView setEmptyImageContentDescription(CharSequence text) {
        // Empty or null text leaves any existing description in place.
        if (TextUtils.isEmpty(text)) {
            return this;
        }
        mEmptyImage.setContentDescription(text);
        return this;
    }

    public EmptyView setEmptyText(@StringRes int resId) {
        mEmptyText.setText(resId);
        return this;
    }

    public EmptyView setEmptyBtnText(@StringRes int resId) {
        // Showing the container here is what makes build apply the button's bottom margin, so set
        // the button text before calling build.
        mBtnContainer.setVisibility(View.VISIBLE);
        mEmptyBtn.setText(resId);
        return this;
    }

    public EmptyView setEmptyBtnClickListener(OnClickListener onClickListener) {
        // A null listener is ignored, so an existing listener can't be cleared this way.
        if (onClickListener == null) {
            return this;
        }
        mEmptyBtn.setOnClickListener(onClickListener);
        return this;
    }

    public EmptyView setStatusBarHeight(int statusBarHeight) {
        this.mStatusBarHeight = statusBarHeight;
        return this;
    }

    public EmptyView setTitleBarHeight(int titleBarHeight) {
        this.mTitleBarHeight = titleBarHeight;
        return this;
    }

    public EmptyView setIsInMultWindowMode(boolean isInMultWindowMode) {
        this.mIsInMultWindowMode = isInMultWindowMode;
        return this;
    }

    public EmptyView setIsTitleBarOverQuarters(boolean isTitleBarOverQuarters) {
        this.mIsTitleBarOverQuarters = isTitleBarOverQuarters;
        return this;
    }

    public EmptyView setIsMainList(boolean isMainList) {
        this.mIsMainList = isMainList;
        return this;
    }

    public void build() {
        mWindowHeight = Utils.getWindowHeight(mContext);
        int windowWidth = Utils.getWindowWidth(mContext);
        // The smaller side decides the size; e.g. a 1080 x 2340 window gives 1080, which is
        // compared with mShortThreshold.
        int windowSize = Math.min(windowWidth, mWindowHeight);
        mImageWidth = windowSize < mShortThreshold ? mSmallImageWidth : mBigImageWidth;
        // On non-tablet layouts with big font scale, landscape or multi-window overrides the width
        // chosen above with the large-font width.
        if (Utils.isBigFontScale() && !Utils.useTabletUIforPad(mContext.getResources())
            && (HwUtils.isOrientationLandscape(mContext.getResources()) || mIsInMultWindowMode)) {
            mImageWidth = mBigFontImageWidth;
        }
        LinearLayout.LayoutParams imageLayoutParams = (LinearLayout.LayoutParams) mEmptyImage.getLayoutParams();
        // Height is set equal to width, keeping the image square.
        imageLayoutParams.height = imageLayoutParams.width = mImageWidth;
        if (mNetworkUnavailableView.getVisibility() == View.GONE) {
            mNetWorkHeight = 0;
        } else {
            mNetWorkHeight = mContext.getResources().getDimensionPixelSize(R.dimen.list_item_standard_height);
        }
        if (mBtnContainer.getVisibility() == View.VISIBLE) {
            RelativeLayout.LayoutParams btnLayoutParams = (RelativeLayout.LayoutParams) mBtnContainer.getLayoutParams();
            // Multi-window uses chat_button_padding; otherwise a theme attribute is resolved by
            // HwUtils.getAttrResId, with card_list_padding_bottom as the fallback.
            btnLayoutParams.bottomMargin = mContext.getResources().getDimensionPixelSize(mIsInMultWindowMode
                    ? R.dimen.chat_button_padding : HwUtils.getAttrResId(mContext,
                        33620173, R.dimen.card_list_padding_bottom));
        }
        RelativeLayout.LayoutParams tipLayoutParams =
            (RelativeLayout.LayoutParams) mLayoutEmptyTip.getLayoutParams();
        // Multi-window always centers, whatever the orientation or other flags.
        if (mIsInMultWindowMode) {
            centerInParent(tipLayoutParams);
            return;
        }
        if (HwUtils.isOrientationLandscape(mContext.getResources())) {
            if (mIsMainList) {
                mainListCenterInParent(tipLayoutParams);
                return;
            }
            if (Utils.useTabletUIforPad(mContext.getResources()) && !mIsTitleBarOverQuarters) {
                halfExcludeStatusBar(tipLayoutParams);
            } else {
                centerInParent(tipLayoutParams);
            }
        } else if (mIsTitleBarOverQuarters) {
            centerInParent(tipLayoutParams);
        } else {
            fourToSixExcludeStatusBar(tipLayoutParams);
        }
    }

    /**
     * Top margin is 40% of the window height (less the status bar on tablets), minus half the
     * image and the title bar and banner heights; e.g. on a phone with height 2000, image 400,
     * title bar 150 and banner 0: round(800 - 200 - 150) = 450 px.
     */
    private void fourToSixExcludeStatusBar(RelativeLayout.LayoutParams layoutParams) {
        layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.topMargin =
            Utils.useTabletUIforPad(mContext.getResources())
                ? Math.round((mWindowHeight - mStatusBarHeight) * 0.4f - mImageWidth * 0.5f - mTitleBarHeight
                    - mNetWorkHeight)
                : Math.round((mWindowHeight) * 0.4f - mImageWidth * 0.5f - mTitleBarHeight - mNetWorkHeight);
    }

    /**
     * Same as the 40% rule but at half height; e.g. on a tablet with height 1600, status bar 100,
     * image 300, title bar 150 and banner 0: round(750 - 150 - 150) = 450 px.
     */
    private void halfExcludeStatusBar(RelativeLayout.LayoutParams layoutParams) {
        layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.topMargin =
            Utils.useTabletUIforPad(mContext.getResources())
                ? Math.round((mWindowHeight - mStatusBarHeight) * 0.5f - mImageWidth * 0.5f - mTitleBarHeight
                    - mNetWorkHeight)
                : Math.round((mWindowHeight) * 0.5f - mImageWidth * 0.5f - mTitleBarHeight - mNetWorkHeight);
    }

    private void centerInParent(RelativeLayout.LayoutParams layoutParams) {
        // Zeroing topMargin matters because an earlier build may have left a fraction-based margin
        // that would offset the centered block.
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.topMargin = 0;
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    }

    private void mainListCenterInParent(RelativeLayout.LayoutParams layoutParams) {
        layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // measure(0, 0) passes UNSPECIFIED specs, giving the block's natural height before layout.
        mLayoutEmptyTip.measure(0, 0);
        // Space below the title bar and banner (and the status bar on tablets); the block is
        // centered in it, e.g. (1200 - 150 - 0 - 500) * 0.5 = 275 for height 1200, title bar 150
        // and block 500.
        int layoutSpace = 0;
        if (Utils.useTabletUIforPad(mContext.getResources())) {
            layoutSpace = mWindowHeight - mStatusBarHeight - mTitleBarHeight - mNetWorkHeight;
        } else {
            layoutSpace = mWindowHeight - mTitleBarHeight - mNetWorkHeight;
        }
        layoutParams.topMargin =
            Math.round((layoutSpace - mLayoutEmptyTip.getMeasuredHeight()) * 0.5f);
    }

    public Button getEmptyBtn() {
        return mEmptyBtn;
    }

    public HwColumnLinearLayout getBtnContainer() {
        return mBtnContainer;
    }

    /**
     * Re-reads the network state and rebuilds so the margins account for the banner appearing or
     * disappearing, reusing the heights and flags already set.
     */
    public void handleNetworkChange() {
        if (mNetworkUnavailableView != null) {
            mNetworkUnavailableView
                .setVisibility(HwUtils.isNetworkInfoAccessable(getContext()) ? View.GONE : View.VISIBLE);
            build();
        }
    }
}
