/*
 * ListView that reports the height of all its rows instead of a scrolled window.
 */
package com.huawei.panshi.page.mailaddress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class AccountListView extends ListView {
    public AccountListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // 重新定义高度，使ScrollView可以包含ListView
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 keeps the size clear of MeasureSpec's two mode bits and is still
        // large enough for every row.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
