/*
 * Ties language package resources to the activity life cycle: each activity is handed to
 * LanguageMgr's register when created and to its unregister when destroyed, while the other
 * callbacks do nothing.
 */
package com.huawei.pluginresources;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks live activities so that language package resources are attached to each of them.
 */
class LanguageMonitor implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Runs in the earliest lifecycle callback, and pairs with the unregister in
        // onActivityDestroyed.
        LanguageMgr.getInstance().register(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        LanguageMgr.getInstance().unregister(activity);
    }
}
