/*
 * Hosts conversation pages and opens them at the adapter's initial conversation. When the adapter
 * is set, it writes that position into ViewPager's private mCurItem by reflection before
 * attaching, so the first pages are built around it, and calls setCurrentItem afterwards if the
 * pager still ended elsewhere. When the initial conversation is missing from the cursor (position
 * -2) and paging is allowed, the adapter is put into detached mode. Touch handling swallows
 * argument errors from interception and ignores events while there are no pages.
 */
package com.android.mail.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.baseutils.LogUtils;
import com.android.mail.providers.Conversation;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class ConversationPager extends ViewPager {
    private static final String LOG_TAG = "ConversationPager";

    public ConversationPager(Context context) {
        this(context, null);
    }

    public ConversationPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Stays -1 for any other adapter type, which skips the position correction after
        // attaching.
        int defaultPos = -1;
        if (adapter instanceof ConversationPagerAdapter) {
            final ConversationPagerAdapter pagerAdapter = (ConversationPagerAdapter) adapter;

            final Conversation initialConversation = pagerAdapter.getInitialConversation();
            defaultPos = pagerAdapter.getConversationPosition(initialConversation);
            // Must run before super.setAdapter so the stored current item is already the target
            // when the pager first populates.
            if (defaultPos >= 0) {
                setDefaultPos(defaultPos);
            } else if (initialConversation != null
                    && !pagerAdapter.isPagingDisabled(pagerAdapter.getCursor())) {
                // -2: the initial conversation is not in the cursor
                if (defaultPos == -2) {
                    LogUtils.warn(
                            LOG_TAG,
                            "setAdapter init conversation can't find in cursor, enter detached mode");
                    pagerAdapter.setDetachedMode(true);
                }
            }
        }

        super.setAdapter(adapter);
        LogUtils.info(LOG_TAG, "setAdapter childCount %d, pos %d", getChildCount(), defaultPos);
        // Corrects the position if the reflective write failed or the pager moved during
        // attachment.
        if (getCurrentItem() != defaultPos && adapter != null && defaultPos >= 0) {
            LogUtils.debug(LOG_TAG, "setAdapter-> viewpager's current item pos is "
                    + getCurrentItem() + ",but expeted pos is " + defaultPos);
            setCurrentItem(defaultPos);
        }
    }

    /**
     * Writes the superclass field directly inside a privileged action. A missing field or a
     * refused access is only logged, leaving the pager's default position.
     */
    private void setDefaultPos(final int defaultPos) {
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                try {
                    Field curr = ViewPager.class.getDeclaredField("mCurItem");
                    curr.setAccessible(true);
                    curr.setInt(ConversationPager.this, defaultPos);
                } catch (NoSuchFieldException e) {
                    LogUtils.warn(LOG_TAG, "setDefaultPos->NoSuchFieldException", e);
                } catch (IllegalAccessException e) {
                    LogUtils.warn(LOG_TAG, "setDefaultPos->IllegalAccessException", e);
                } catch (IllegalArgumentException e) {
                    LogUtils.warn(LOG_TAG, "setDefaultPos->IllegalArgumentException", e);
                }
                return null;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        // An IllegalArgumentException from the base class is logged and treated as not
        // intercepting, so the touch goes on to the child.
        try {
            result = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException exception) {
            LogUtils.error(LOG_TAG,
                    "onInterceptTouchEvent IllegalArgumentException." + exception.toString());
            result = false;
        }
        return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // With no page views attached, touches are reported as unhandled instead of reaching the
        // base class.
        if(getChildCount() == 0){
            LogUtils.warn(LOG_TAG,"dispatchTouchEvent: child count is 0, return false");
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }
}
