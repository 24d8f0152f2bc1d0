/*
 * Relays wallpaper-change broadcasts to one WidgetRootLinearLayout, which registers this receiver
 * on attach and passes itself in through setWidgetView. onReceive reruns that layout's
 * getWallpaperBitmap only for the wallpaper-changed action and only while no live wallpaper is
 * active.
 */
package com.huawei.mail.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.Utils;

/**
 * Widget wallpaper change listener
 *
 */
public class WidgetWallpaperReceiver extends BroadcastReceiver {
    private static final String TAG = "WidgetWallpaperReceiver";

    private WidgetRootLinearLayout mRootWidget;

    public void setWidgetView(View view) {
        // Any other view type leaves mRootWidget as it was, so a receiver with no layout set
        // ignores every broadcast.
        if (view instanceof WidgetRootLinearLayout) {
            mRootWidget = (WidgetRootLinearLayout) view;
        } else {
            LogUtils.info(TAG, "other type");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            LogUtils.warn(TAG, "context or intent is null");
            return;
        }
        if (Utils.isLiveWallpaper(context)) {
            LogUtils.info(TAG, "onReceive : is living Wallpaper");
            return;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            LogUtils.warn(TAG, "onReceive : action is null");
            return;
        }
        if (Intent.ACTION_WALLPAPER_CHANGED.equals(action)) {
            if (mRootWidget != null) {
                mRootWidget.getWallpaperBitmap();
            }
        }
    }
}
