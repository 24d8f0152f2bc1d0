// Stands in for the vendor's app framework (HAF): counts the app's started (foreground) activities.
package com.huawei.haf.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityMonitor implements Application.ActivityLifecycleCallbacks {
    private int foregroundActivities;

    public synchronized int getForegroundActivities() {
        return foregroundActivities;
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        foregroundActivities++;
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        foregroundActivities = Math.max(0, foregroundActivities - 1);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
