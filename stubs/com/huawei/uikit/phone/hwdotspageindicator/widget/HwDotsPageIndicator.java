// Stands in for the vendor UI kit's phone HwDotsPageIndicator: a row of dots, one per page of a HwViewPager, the
// current one marked; auto-play turns the pages in turn.
package com.huawei.uikit.phone.hwdotspageindicator.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.huawei.uikit.hwviewpager.widget.HwViewPager;

public class HwDotsPageIndicator extends View {
    private static final long AUTO_PLAY_DELAY_MS = 5000L;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private HwViewPager mViewPager;
    private final Runnable mNextPage = this::nextPage;

    public HwDotsPageIndicator(Context context) {
        this(context, null);
    }

    public HwDotsPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HwDotsPageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setViewPager(HwViewPager viewPager) {
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        invalidate();
    }

    public void startAutoPlay() {
        removeCallbacks(mNextPage);
        postDelayed(mNextPage, AUTO_PLAY_DELAY_MS);
    }

    public void stopAutoPlay() {
        removeCallbacks(mNextPage);
    }

    private void nextPage() {
        int count = pageCount();
        if (count > 1) {
            mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % count);
        }
        postDelayed(mNextPage, AUTO_PLAY_DELAY_MS);
    }

    private int pageCount() {
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = pageCount();
        float radius = getHeight() / 4f;
        float step = radius * 4;
        float x = (getWidth() - step * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == mViewPager.getCurrentItem() ? 0xFF007DFF : 0x33000000);
            canvas.drawCircle(x + i * step, getHeight() / 2f, radius, mPaint);
        }
    }
}
