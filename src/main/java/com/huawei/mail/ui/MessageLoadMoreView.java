/*
 * A PopLoadMoreView variant that, after the parent's visibility update, hides or shows the icon by
 * state and always keeps the view itself visible. Failed-loading text uses the secondary text
 * colour.
 */
package com.huawei.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.huawei.email.R;

public class MessageLoadMoreView extends PopLoadMoreView implements View.OnClickListener {
    public MessageLoadMoreView(Context context) {
        super(context);
    }

    public MessageLoadMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageLoadMoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setViewVisibility(int viewState) {
        super.setViewVisibility(viewState);
        // the icon is hidden for view state 1
        setIconVisibility(viewState == 1 ?
            View.GONE : View.VISIBLE);
        // The view is made visible for every state, and this runs after super so it takes effect
        // last.
        setVisibility(View.VISIBLE);
    }

    @Override
    public int getLoadingFailedTextColorId() {
        return R.color.secondary_text_color;
    }
}
