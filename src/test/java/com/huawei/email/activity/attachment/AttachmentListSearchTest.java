/*
 * Builds the attachment list screen under Robolectric, finds its list fragment by tag, and checks
 * that tapping the toolbar's search icon switches that fragment from normal to search mode.
 */
package com.huawei.email.activity.attachment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The attachment list's search icon in its toolbar opens the search. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentListSearchTest {
    @Test
    public void searchIconEntersSearchMode() {
        AttachmentListActivity activity = Robolectric.buildActivity(AttachmentListActivity.class)
                .setup().get();
        // Runs the work posted to the main looper during setup, so the fragment lookup below sees
        // the screen as it is once set up.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AttachmentListFragment list = (AttachmentListFragment) activity.getFragmentManager()
                .findFragmentByTag("attachment_list_fragment_tag");
        assertFalse(list.isSearchMode());
        // performClick returns true only when the icon has a click listener, so this also fails if
        // the icon is shown but inert.
        assertTrue(activity.findViewById(android.R.id.icon2).performClick());
        assertTrue(list.isSearchMode());
    }
}
