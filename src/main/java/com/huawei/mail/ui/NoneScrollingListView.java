package com.huawei.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.android.mail.browse.MessageScrollView;

/**
 * A list that does not scroll itself but is as tall as all its rows, for use inside a scrolling
 * view (e.g. the attachments under a message).
 */
public class NoneScrollingListView extends ListView implements MessageScrollView.Touchable {
    private boolean mTouched;

    public NoneScrollingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mTouched = true;
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean wasTouched() {
        return mTouched;
    }

    @Override
    public void clearTouched() {
        mTouched = false;
    }
}
