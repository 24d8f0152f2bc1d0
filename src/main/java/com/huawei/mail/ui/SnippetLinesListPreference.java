/*
 * A list preference for the number of snippet lines that sends a usage report when its dialog
 * closes without the change flag set, and hands the row's first child to CardStyleManager when
 * binding.
 */
package com.huawei.mail.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.emailcommon.report.EmailBigDataReport;

/**
 * Email settings : My SnippetLinesListPreference class.
 *
 */
public class SnippetLinesListPreference extends ListPreference {
    private boolean mIsChange = false;

    /**
     * Constructor of SnippetLinesListPreference.
     *
     * @param context Context
     * @param attrs AttributeSet
     */
    public SnippetLinesListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * setPreferenceChanged.
     *
     * @param value boolean
     */
    public void setPreferenceChanged(boolean value) {
        mIsChange = value;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The caller has to set the flag through setPreferenceChanged before the dialog closes.
        // Otherwise the dismissal is reported as unchanged with the value -2.
        if (!mIsChange) {
            EmailBigDataReport.reportData(1020, "{OPTION:%d}", -2);
        }
        // The flag is reset after every dismissal, so each time the dialog opens it starts as
        // unchanged.
        mIsChange = false;
    }

    @Override
    protected void onBindView(View view) {
        // The first child of the row is used when the row is a ViewGroup with children. A row with
        // no children, or one that is not a ViewGroup, is passed as it is.
        View icon = view;
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            if (vg.getChildCount() > 0) {
                icon = vg.getChildAt(0);
            }
        }
        super.onBindView(view);
        CardStyleManager.onBindView(this, icon);
    }
}
