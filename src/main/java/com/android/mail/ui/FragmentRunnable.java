/*
 * Runnable base whose run() calls the subclass's go() only while the wrapped fragment is added;
 * otherwise it logs the operation name and the fragment and skips the work.
 */
package com.android.mail.ui;

import android.app.Fragment;

import com.android.baseutils.LogUtils;

public abstract class FragmentRunnable implements Runnable {
    private final Fragment mFragment;

    private final String mOpName;

    public FragmentRunnable(String opName, Fragment fragment) {
        mOpName = opName;
        mFragment = fragment;
    }

    @Override
    public void run() {
        // Checked when run() executes rather than at construction, because the fragment can detach
        // after this runnable is created.
        if (mFragment.isAdded()) {
            go();
        } else {
            LogUtils.debug("FragmentRunnable", "Unable to run op='%s' b/c fragment is not attached: %s",
                    mOpName, mFragment);
        }
    }

    public abstract void go();
}
