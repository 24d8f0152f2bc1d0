/*
 * Reports usage events for a sync-frequency list dialog. One report is sent when the dialog view
 * is created, and a cancel report is sent on dismiss unless a change was recorded through
 * setPerferenceChanged first. The change flag is cleared on every dismiss. When the row view is
 * bound, its first child (or the view itself) is passed to CardStyleManager for card styling.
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
 * Subclass ListPreference, the report sync frequency change cancel
 */
public class AccountSettingsFrequencyListPreference extends ListPreference {
    /**
     * Set true by setPerferenceChanged before the dialog closes and cleared after every dismiss,
     * so each showing starts as unchanged.
     */
    protected boolean mIsChange = false;

    public AccountSettingsFrequencyListPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Record the preference of change
     *
     * @param isChange whether change the preference
     */
    public void setPerferenceChanged(final boolean isChange) {
        mIsChange = isChange;
    }

    /**
     * Reporting dialog window events show.
     *
     * @return the super {@link #onCreateDialogView()}
     */
    @Override
    protected View onCreateDialogView() {
        EmailBigDataReport.reportData(1003, "");
        return super.onCreateDialogView();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // A dismiss with no recorded change is counted as a cancel.
        if (!mIsChange) {
            EmailBigDataReport.reportSyncFrequencyCancel(getContext());
        }
        mIsChange = false;
    }

    @Override
    protected void onBindView(View view) {
        View decorView = view;
        // For a ViewGroup with children, the first child is styled; an empty group or a plain view
        // is styled itself.
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            decorView = ((ViewGroup) view).getChildAt(0);
        }
        super.onBindView(view);
        CardStyleManager.onBindView(this, decorView);
    }
}
