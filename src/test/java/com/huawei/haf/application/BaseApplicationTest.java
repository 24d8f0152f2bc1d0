/*
 * Checks that BaseApplication.isRunningForeground follows an activity's life cycle: false before
 * any activity, true once one has been set up to resumed, and false again after it is paused and
 * stopped.
 */
package com.huawei.haf.application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {
    @Test
    public void appRunsInTheForegroundWhileAnActivityIsShown() {
        // The application has given its context at its start.
        assertFalse(BaseApplication.isRunningForeground());
        // setup takes the activity through create, start, resume and making it visible.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(BaseApplication.isRunningForeground());
        activity.pause().stop();
        assertFalse(BaseApplication.isRunningForeground());
    }
}
