package com.android.mail.utils;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.email.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SortCursorManagerTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** In chat mode the inbox's sort can be changed before any sort was read, e.g. after a clear. */
    @Test
    public void chatModeInboxSortChangesAfterClear() {
        Preferences.getPreferences(mContext).setChatMode(true);
        SortCursorManager.clearSortTypePref(mContext);
        assertTrue(SortCursorManager.getInstance().changeSortMode(mContext, 3, 2, null));
    }
}
