/*
 * Saves a calendar mailbox and writes a failed last-sync result into its row. It then reports two
 * finished syncs through Mailbox.updateUISyncStatus and checks that the stored result is the last
 * one's.
 */
package com.android.emailcommon.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A mailbox's sync state as its syncs write it. */
@RunWith(RobolectricTestRunner.class)
public class MailboxTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void finishedSyncReplacesTheLastSyncResult() {
        Mailbox box = new Mailbox();
        box.mDisplayName = "Calendar";
        box.mServerId = "Calendar";
        box.mType = Mailbox.TYPE_CALENDAR;
        // save assigns mId, which the update and the restore below depend on.
        box.save(mContext);
        ContentValues failed = new ContentValues();
        failed.put("uiLastSyncResult", 5); // the sync before this one failed
        box.update(mContext, failed);
        Mailbox.updateUISyncStatus(mContext, box, 4, true);
        Mailbox.updateUISyncStatus(mContext, box, 0, true);
        // The restored row must hold 0, the value from the last call, in place of the 5 written
        // before.
        assertEquals(0, Mailbox.restoreMailboxWithId(mContext, box.mId).mUiLastSyncResult);
    }
}
