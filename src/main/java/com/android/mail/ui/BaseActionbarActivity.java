/*
 * Base activity that, on creation, applies the curved-side display mode and the full-screen
 * setting to its window, keeps the parent of the content frame as mRootView and passes it to
 * RbranchBugInMultiWindowMode.assistActivity. Configuration and multi-window changes reapply full
 * screen, and multi-window changes also update the root view's top padding. finish logs superclass
 * exceptions so that the exitAssistActivity call after it is still reached.
 */
package com.android.mail.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.CurvedSideAdaptUtils;
import com.android.mail.utils.Utils;
import com.huawei.mail.utils.RbranchBugInMultiWindowMode;

public class BaseActionbarActivity extends Activity {

    private View mRootView;
    private RbranchBugInMultiWindowMode mRbranchBugInMultiWindowMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CurvedSideAdaptUtils.setDisplaySideModeAlways(getWindow());
        Utils.setActivityFullScreenIfNeeded(this);

        // mRootView stays null when the content frame's parent is not a View, and that null is
        // then what assistActivity and updateToolbarTopPadding receive.
        FrameLayout content = (FrameLayout) findViewById(android.R.id.content);
        ViewParent parent = content.getParent();
        if (parent instanceof View) {
            mRootView = (View) parent;
        }

        mRbranchBugInMultiWindowMode = RbranchBugInMultiWindowMode.assistActivity(this,
            mRootView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Utils.setActivityFullScreenIfNeeded(this);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        Utils.setActivityFullScreenIfNeeded(this);
        Utils.updateToolbarTopPadding(this, mRootView);
    }

    @Override
    public void finish() {
        // Exceptions are caught and logged rather than rethrown so exitAssistActivity below still
        // runs.
        try {
            super.finish();
        } catch (BadParcelableException | SecurityException e) {
            LogUtils.error("BaseActionbarActivity", "finish->BadParcelableException: ", e);
        } catch (Exception e) {
            LogUtils.error("BaseActionbarActivity", "finish->Unkown Exception: ", e);
        }
        if (mRbranchBugInMultiWindowMode != null) {
            mRbranchBugInMultiWindowMode.exitAssistActivity();
        }
    }
}
