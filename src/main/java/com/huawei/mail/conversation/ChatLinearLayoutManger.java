package com.huawei.mail.conversation;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.baseutils.LogUtils;

/**
 * Layout manager of the chat list. The list's data can change under it while a layout runs (new
 * mail arrives); such a layout is dropped instead of crashing the screen.
 */
public class ChatLinearLayoutManger extends LinearLayoutManager {
    public ChatLinearLayoutManger(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            LogUtils.warn("ChatLinearLayoutManger", "onLayoutChildren->data changed during layout");
        }
    }
}
