/*
 * Extends the standard ListPreference so that each bound row is handed to CardStyleManager for
 * card styling. onBindView passes the row's first child when the row is a non-empty ViewGroup, and
 * otherwise the row itself. onDismiss only defers to the superclass.
 */
package com.huawei.mail.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * List preference support card style.
 */
public class EmuiListPreference extends ListPreference {
    public EmuiListPreference(Context context) {
        super(context);
    }

    public EmuiListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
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
        // The framework binds first, so the card styling applies on top of the standard binding.
        super.onBindView(view);
        CardStyleManager.onBindView(this, customLayout);
    }
}
