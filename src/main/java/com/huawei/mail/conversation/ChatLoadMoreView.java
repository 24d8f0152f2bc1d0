/*
 * A PopLoadMoreView that shows its icon only when the state passed to setViewVisibility is 3 and
 * hides it for any other state.
 */
package com.huawei.mail.conversation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.huawei.mail.ui.PopLoadMoreView;

public class ChatLoadMoreView extends PopLoadMoreView implements View.OnClickListener {

    public ChatLoadMoreView(Context context) {
        super(context);
    }

    public ChatLoadMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatLoadMoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setViewVisibility(int visibility) {
        // The parent's handling runs first, and the icon rule is applied on top of it.
        super.setViewVisibility(visibility);
        boolean isLoadMore = visibility == 3;
        setIconVisibility(isLoadMore ? VISIBLE : GONE);
    }
}
