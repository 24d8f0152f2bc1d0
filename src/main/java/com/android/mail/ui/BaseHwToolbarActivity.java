/*
 * Base activity for screens with a toolbar that applies notch, curved-side and full-screen window
 * adaptations on creation, and notch and full-screen adaptations again on configuration changes.
 * The toolbar is found only when a subclass calls initHwToolbar, which makes it the action bar,
 * passes it to RbranchBugInMultiWindowMode.assistActivity and sets its top padding. Configuration
 * and multi-window changes refresh that padding, and finish logs superclass exceptions so
 * exitAssistActivity still runs.
 */
package com.android.mail.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.BadParcelableException;
import android.os.Bundle;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.CurvedSideAdaptUtils;
import com.android.mail.utils.NotchAdapterUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.mail.utils.RbranchBugInMultiWindowMode;

import huawei.android.widget.HwToolbar;

public class BaseHwToolbarActivity extends Activity {

    private HwToolbar mHwToolbar;
    private RbranchBugInMultiWindowMode mRbranchBugInMultiWindowMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotchAdapterUtils.adaptNotchScreenCommon(this);
        CurvedSideAdaptUtils.setDisplaySideModeAlways(getWindow());
        Utils.setActivityFullScreenIfNeeded(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        NotchAdapterUtils.adaptNotchScreenCommon(this);
        Utils.setActivityFullScreenIfNeeded(this);
        // mHwToolbar is still null here if initHwToolbar has not been called yet.
        Utils.updateToolbarTopPadding(this, mHwToolbar);
    }

    /**
     * Call this after the content view is set; before that, findViewById finds no R.id.hwtoolbar
     * and the field is set to null.
     */
    public void initHwToolbar() {
        mHwToolbar = (HwToolbar) findViewById(R.id.hwtoolbar);
        setActionBar(mHwToolbar);

        mRbranchBugInMultiWindowMode = RbranchBugInMultiWindowMode.assistActivity(this,
            mHwToolbar);
        Utils.updateToolbarTopPadding(this, mHwToolbar);
    }

    public HwToolbar getHwToolbar() {
        return mHwToolbar;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        Utils.setActivityFullScreenIfNeeded(this);
        Utils.updateToolbarTopPadding(this, mHwToolbar);
    }

    @Override
    public void finish() {
        try {
            super.finish();
        } catch (BadParcelableException | SecurityException e) {
            LogUtils.error("BaseHwToolbarActivity", "finish -> Exception: ", e);
        } catch (Exception e) {
            LogUtils.error("BaseHwToolbarActivity", "finish -> Unknown Exception: ", e);
        }
        // The field is null if initHwToolbar was never called, so finish still works for
        // subclasses that skip it.
        if (mRbranchBugInMultiWindowMode != null) {
            mRbranchBugInMultiWindowMode.exitAssistActivity();
        }
    }
}
