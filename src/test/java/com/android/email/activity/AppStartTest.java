/*
 * Starts the launcher activity twice to check how the stored guide setting picks the first screen.
 * With nothing stored, Welcome finishes at once and starts the guide. Once the guide's "seen"
 * value is stored, a second Welcome stays open and shows the main layout.
 */
package com.android.email.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.android.email.Preferences;
import com.huawei.email.R;
import com.huawei.email.activity.ChatGuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Starts the app as the launcher does: the application from the manifest, then the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsTheGuideFirstThenTheMainScreen() {
        // create() is enough here, because Welcome finishes during it.
        Activity first = Robolectric.buildActivity(Welcome.class).create().get();
        assertTrue(first.isFinishing());
        Intent next = Shadows.shadowOf(first).getNextStartedActivity();
        assertEquals(ChatGuideActivity.class.getName(), next.getComponent().getClassName());

        // What the guide stores once it has been seen.
        Preferences.getPreferences(RuntimeEnvironment.getApplication()).setFirstEnterGuidePage(2);
        // setup() runs the lifecycle through resume, so the main layout is inflated and can be
        // looked up.
        Activity main = Robolectric.buildActivity(Welcome.class).setup().get();
        assertFalse(main.isFinishing());
        assertNotNull(main.findViewById(R.id.all_in_one_root_view));
    }
}
