/*
 * Shows a paged introduction built from three resource arrays of titles, images and contents. The
 * page count comes from the title array, so the other two arrays need at least as many entries. In
 * the landscape layout the pager shows only images, and separate title and content views are
 * updated from onPageSelected. Otherwise each page inflates its own image and text. The dot
 * indicator auto-plays, except that with TalkBack on it stops while the pager or indicator holds
 * accessibility focus. The login button opens the main screen and, when there is no default
 * account, the account setup on top of it.
 */
package com.huawei.email.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;

import com.android.baseutils.LogUtils;
import com.android.email.Preferences;
import com.android.email.activity.setup.AccountSetupFinal;
import com.android.emailcommon.provider.Account;
import com.android.mail.providers.MailAppProvider;
import com.android.mail.ui.BaseHwToolbarActivity;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.AccessibilityUtils;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.pluginresources.LanguageInstallHelper;
import com.huawei.uikit.hwviewpager.widget.HwPagerAdapter;
import com.huawei.uikit.hwviewpager.widget.HwViewPager;
import com.huawei.uikit.phone.hwdotspageindicator.widget.HwDotsPageIndicator;
import com.huawei.work.activity.AllInOneActivity;

import java.util.Optional;

public class ChatGuideActivity extends BaseHwToolbarActivity implements View.OnClickListener,
        HwViewPager.OnPageChangeListener {

    private static final String LOG_TAG = "GuideActivity";

    /**
     * Multiplier applied to the login button text after the font-scale factor is removed.
     */
    private static final float TEXT_RATIO = 1.45F;

    private static final int TWO = 2;

    /**
     * Zero equals TextView.AUTO_SIZE_TEXT_TYPE_NONE, so passing it turns off auto-sizing before
     * Utils.adaptFontSize runs.
     */
    private static final int TEXT_SIZE_ZERO = 0;

    private HwViewPager mViewPager;

    private Button mBtnLogin;

    private TextView mTvTitle;

    private TextView mTvContent;

    private String[] mTitleArray;

    private int[] mImgArray;

    private String[] mContentArray;

    /**
     * Index of the current page: it starts at 0, is updated in onPageSelected, and is kept only in
     * memory.
     */
    private int mSelectPosition = 0;

    private Context mContext;

    /**
     * Chosen once in onCreate and used for the layout and the page-change text updates. The
     * adapter checks the layout condition again for each page instead of reading this field.
     */
    private boolean mIsMultiColumn;

    private HwDotsPageIndicator mDotIndicator;

    /**
     * Square side from the most recent image sizing, kept between calls only in this field.
     */
    private int mShowingImagelength;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.info(LOG_TAG, "onCreate");
        mContext = this;
        mIsMultiColumn = Utils.isLoadLandscapeLayout(this);
        if (mIsMultiColumn) {
            setContentView(R.layout.activity_guide_landspace);
        } else {
            setContentView(R.layout.activity_guide);
        }
        initView(mIsMultiColumn);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. With TalkBack on, the accessibility delegate is installed again
        // each time.
        setAutoPlay();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resources are refreshed before the superclass handles the configuration change.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
        LogUtils.info(LOG_TAG, "onConfigurationChanged " + newConfig.orientation);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        LogUtils.info(LOG_TAG, "onConfigurationChanged " + isInMultiWindowMode);
    }

    private void initView(boolean isMultiColumn) {
        mViewPager = findViewById(R.id.view_pager);
        mViewPager.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
        mBtnLogin = findViewById(R.id.btn_login);
        // getTextSize is in pixels and already includes the font scale. Dividing by the scale and
        // multiplying by 1.45 gives, for example, 42 px at scale 1.75: 24 px, then 34.8 px, set
        // back in pixels. A scale of 0 skips the division to avoid dividing by zero.
        if (Utils.isBigFontScale()){
            float curTextSize;
            float scales = Utils.getFontScale();
            if (scales == 0) {
                curTextSize = mBtnLogin.getTextSize();
            } else {
                curTextSize = mBtnLogin.getTextSize() / scales;
            }
            float mAdjustTextSize = curTextSize * TEXT_RATIO;
            mBtnLogin.setTextSize(TypedValue.COMPLEX_UNIT_PX, mAdjustTextSize);
        }

        mDotIndicator = findViewById(R.id.dots_indicator);
        mBtnLogin.setOnClickListener(this);

        mTitleArray = getResources().getStringArray(R.array.guide_title_array);
        mContentArray = getResources().getStringArray(R.array.guide_content_array);
        TypedArray imgArray = getResources().obtainTypedArray(R.array.guide_image_array);
        int len = imgArray.length();
        mImgArray = new int[len];
        for (int i = 0; i < len; i++) {
            // An entry that is not a resource gives id 0. The TypedArray must be recycled once
            // read, which is why the ids are copied out first.
            mImgArray[i] = imgArray.getResourceId(i, 0);
        }
        imgArray.recycle();

        if (isMultiColumn) {
            mTvTitle = findViewById(R.id.tv_title);
            mTvContent = findViewById(R.id.tv_content);
            // Shows the text for the starting page. In this branch mTvContent is used whenever
            // mTvTitle is found.
            if (mTvTitle != null) {
                mTvTitle.setText(mTitleArray[mSelectPosition]);
                if (Utils.isBigFontScale()) {
                    mTvTitle.setAutoSizeTextTypeWithDefaults(TEXT_SIZE_ZERO);
                    Utils.adaptFontSize(mTvTitle);
                    mTvContent.setAutoSizeTextTypeWithDefaults(TEXT_SIZE_ZERO);
                    Utils.adaptFontSize(mTvContent);
                }
                mTvContent.setText(mContentArray[mSelectPosition]);
            }
        } else {
            // Null text views make onPageSelected skip its text updates in the single-column
            // layout.
            mTvTitle = null;
            mTvContent = null;
        }
        mViewPager.setAdapter(new GuideAdapter());
        mViewPager.addOnPageChangeListener(this);
        mDotIndicator.setViewPager(mViewPager);
        mViewPager.setCurrentItem(mSelectPosition);
        Preferences preferences = Preferences.getPreferences(this);
        // Written every time initView runs, that is on each creation of the activity.
        preferences.setFirstEnterGuidePage(2);
        if (HwUtils.isEink()) {
            HwUtils.setRefreshModeToBrowserModeForEink(getWindow());
        }
    }

    /**
     * Builds pages on demand, using the page index to pick entries from the three arrays.
     */
    private class GuideAdapter extends HwPagerAdapter {
        @Override
        public int getCount() {
            return mTitleArray.length;
        }

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            if (Utils.isLoadLandscapeLayout(ChatGuideActivity.this)) {
                ImageView itemView = new ImageView(mContext);
                itemView.setImageResource(mImgArray[position]);
                container.addView(itemView);
                return itemView;
            } else {
                View view = View.inflate(mContext, R.layout.guide_item_one, null);
                ImageView imgShow = view.findViewById(R.id.img_show);
                TextView tvTitle = view.findViewById(R.id.tv_title);
                final TextView content = view.findViewById(R.id.tv_content);
                imgShow.setImageResource(mImgArray[position]);
                setShowingIamgeWidthAndHeigh(imgShow);
                tvTitle.setText(mTitleArray[position]);
                if (Utils.isBigFontScale()) {
                    tvTitle.setAutoSizeTextTypeWithDefaults(TEXT_SIZE_ZERO);
                    Utils.adaptFontSize(tvTitle);
                    content.setAutoSizeTextTypeWithDefaults(TEXT_SIZE_ZERO);
                    Utils.adaptFontSize(content);
                }
                // The content text is set in a posted Runnable, so it is applied on a later pass
                // of the message loop, after this page has been added to the container.
                content.post(new Runnable() {
                    @Override
                    public void run() {
                        content.setText(mContentArray[position]);
                    }
                });
                container.addView(view);
                return view;
            }
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position,
                                @NonNull Object object) {
            // Pages are the views returned by instantiateItem, so removing that same view is all
            // the cleanup a page needs.
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // The pager matches a page to its view by identity, since instantiateItem returns the
            // view itself as the key.
            return view == object;
        }
    }

    private void setAutoPlay() {
        // Without TalkBack, auto-play simply starts and no delegate is set.
        if (!AccessibilityUtils.isTalkBackEnable(this)) {
            if (mDotIndicator != null) {
                mDotIndicator.startAutoPlay();
            }

            return;
        }

        ViewCompat.setAccessibilityDelegate(mViewPager, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                if (host == null || event == null) {
                    LogUtils.warn(LOG_TAG, "onInitializeAccessibilityEvent, host or event is null!");
                    return;
                }

                // The superclass call comes first so the event is filled in before the focus
                // check. Each event on the pager then stops auto-play while the pager or indicator
                // has accessibility focus, and starts it otherwise.
                super.onInitializeAccessibilityEvent(host, event);
                if (mViewPager == null || mDotIndicator == null) {
                    LogUtils.warn(LOG_TAG, "onInitializeAccessibilityEvent, viewPager or dotIndicator is null!");
                    return;
                }
                if (mViewPager.isAccessibilityFocused() || mDotIndicator.isAccessibilityFocused()) {
                    mDotIndicator.stopAutoPlay();
                } else {
                    mDotIndicator.startAutoPlay();
                }
            }
        });
    }

    private void setShowingIamgeWidthAndHeigh(ImageView showingImageView) {
        if (showingImageView == null) {
            LogUtils.warn(LOG_TAG, "showingImageView is null, return directly!");
            return;
        }

        // A zero width leaves the inflated layout params untouched.
        final int windowWidth = Utils.getActivityWindowWidth(this);
        if (windowWidth == 0) {
            LogUtils.warn(LOG_TAG, "window width obtained is 0, return directly!");
            return;
        }

        LogUtils.info(LOG_TAG, "windowWidth:" + windowWidth);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Holds the display height in pixels. The square side is the smaller of the window width
        // and half that height. Example: width 1080 and height 2340 give 1080, so the image is 756
        // square with 54 px margins.
        int statusBar = displayMetrics.heightPixels;
        if (windowWidth >= statusBar / 2) {
            mShowingImagelength = statusBar / 2;
        } else {
            mShowingImagelength = windowWidth;
        }

        // This cast requires the image's parent in guide_item_one to be a LinearLayout.
        LinearLayout.LayoutParams paramsTmp = (LinearLayout.LayoutParams) showingImageView
                .getLayoutParams();

        int margins = (int) (mShowingImagelength * 0.05);
        // With a big font in multi-window mode the image shrinks to 20% of the side (216 px in the
        // example) and the margins are left as inflated.
        if (Utils.isBigFontScale() && Utils.isInMultWindowMode(this)) {
            paramsTmp.height = (int) (mShowingImagelength * 0.2);
            paramsTmp.width = (int) (mShowingImagelength * 0.2);
        } else {
            paramsTmp.setMargins(margins, margins, margins, margins);
            paramsTmp.height = (int) (mShowingImagelength * 0.7);
            paramsTmp.width = (int) (mShowingImagelength * 0.7);
        }
        showingImageView.setLayoutParams(paramsTmp);
    }

    @Override
    public void onClick(View v) {
        // -1 means no default account exists.
        long accountId = Account.getDefaultAccountId(this);
        if (accountId != -1L) {
            startActivity(getIntent(accountId));
        } else {
            mDotIndicator.stopAutoPlay();
            Intent addAccount = AccountSetupFinal.actionSetupFinalFromGuide(mContext);
            // startActivities puts the last intent on top, so the setup screen shows above the
            // main screen.
            startActivities(new Intent[]{getIntent(accountId), addAccount});
        }

        finish();
    }

    /**
     * This overloads Activity.getIntent() by its parameter; it builds a new intent for the main
     * screen rather than returning the launch intent.
     */
    private Intent getIntent(long accountId) {
        Intent intent = new Intent(this, AllInOneActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK together with CLEAR_TASK starts the main screen in a fresh task, clearing
        // whatever the task held before.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Optional<com.android.mail.providers.Account> account = MailAppProvider.getAccountFromAccountUri(Uri.parse(
                "content://com.android.email.provider/uiaccount/" + accountId));
        // No account is found for -1 or for an unknown id, and then the intent carries no account
        // extra.
        if (account.isPresent()) {
            intent.putExtra("account", account.get().serialize());
        } else {
            LogUtils.warn(LOG_TAG, "account is null, cannot go to current account");
        }

        LogUtils.info(LOG_TAG, "to MainActivity->accountId: " + accountId);
        return intent;
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Reaching the page at index 2 ends auto-play.
        if (position == TWO) {
            mDotIndicator.stopAutoPlay();
        }

        mSelectPosition = position;
        if (mIsMultiColumn && mTvTitle != null) {
            mTvTitle.setText(mTitleArray[position]);
            // As in the adapter, the content text is applied in a posted Runnable that captures
            // this position.
            mTvContent.post(new Runnable() {
                @Override
                public void run() {
                    mTvContent.setText(mContentArray[position]);
                }
            });
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
