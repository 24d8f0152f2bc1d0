package com.huawei.mail.conversation.composepanel;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener of the chat list: a tap on the list (not a scroll) closes the keyboard and the
 * attachment panel.
 */
public abstract class ChatListTouchListener implements View.OnTouchListener {
    private float mDownX;
    private float mDownY;

    /** Closes the keyboard or attachment panel that is open. */
    protected abstract void hideKeyboard();

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                final int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - mDownX) < slop && Math.abs(event.getY() - mDownY) < slop) {
                    hideKeyboard();
                }
                break;
            default:
                break;
        }
        return false;
    }
}
