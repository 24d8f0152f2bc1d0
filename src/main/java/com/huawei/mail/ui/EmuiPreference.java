/*
 * A Preference that, after the framework binds its row, hands the row's first child to
 * CardStyleManager for card styling; the row itself is passed when it has no children or isn't a
 * ViewGroup.
 */
package com.huawei.mail.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Preference support card style.
 */
public class EmuiPreference extends Preference {
    public EmuiPreference(Context context) {
        super(context);
    }

    public EmuiPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        View customLayout = view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            if (group.getChildCount() > 0) {
                customLayout = group.getChildAt(0);
            }
        }
        super.onBindView(view);
        CardStyleManager.onBindView(this, customLayout);
    }
}
