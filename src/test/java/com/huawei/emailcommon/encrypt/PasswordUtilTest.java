/*
 * Stores passwords through PasswordUtil and reads them back: the flagged form must hide the plain
 * text and not be wrapped twice, and unflagged legacy values pass through unchanged. A value made
 * with the three-flag overload is carried through the three upgrade methods in order and must
 * still decode. A HostAuth login goes through toContentValues into a MatrixCursor and back through
 * restore, proving the row holds the flagged form while the restored object holds the plain
 * password.
 */
package com.huawei.emailcommon.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.MatrixCursor;

import com.android.emailcommon.provider.HostAuth;
import com.huawei.emailcommon.utility.HwUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Stored passwords: written flagged and encrypted, read back, and moved through the upgrades. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PasswordUtilTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void storedPasswordReadsBackAndIsNotEncryptedTwice() {
        // The stored form must be flagged, must not contain the plain text, and is returned
        // unchanged when passed in again, so a value already stored can't be encrypted a second
        // time.
        String stored = PasswordUtil.plainText2FlagPswd("s3cret pass", mContext);
        assertTrue(PasswordUtil.isFlagPswd(stored));
        assertFalse(stored.contains("s3cret"));
        assertEquals(stored, PasswordUtil.plainText2FlagPswd(stored, mContext));
        assertEquals("s3cret pass", PasswordUtil.pswd2PlainText(stored, mContext));
        // A password stored before encryption came in is read as it is.
        assertFalse(PasswordUtil.isFlagPswd("legacy-plain"));
        assertEquals("legacy-plain", PasswordUtil.pswd2PlainText("legacy-plain", mContext));
    }

    @Test
    public void oldAlgorithmPasswordSurvivesEachUpgradeStep() {
        // The three false flags make a flagged value that the upgrade chain below starts from.
        String old = PasswordUtil.plainText2FlagPswd("upgrade-me", mContext, false, false, false);
        assertTrue(PasswordUtil.isFlagPswd(old));
        // Each step takes the previous step's output in this order; the first two must change the
        // string, and the last result must still read back as the plain text.
        String step1 = PasswordUtil.getNewPasswordUseNewAlgo(old, mContext);
        String step2 = PasswordUtil.getNewPasswordUseRandomSeckectKey(step1, mContext);
        String step3 = PasswordUtil.getNewPasswordUseRandomIvParameter(step2, mContext);
        assertNotEquals(old, step1);
        assertNotEquals(step1, step2);
        assertEquals("upgrade-me", PasswordUtil.flagPswd2PlainText(step3, mContext));
    }

    @Test
    public void hostAuthRowHoldsThePasswordEncrypted() {
        // Set before the HostAuth calls below, none of which take a context of their own.
        HwUtils.setAppContext(mContext); // as EmailApplication does
        HostAuth hostAuth = new HostAuth();
        hostAuth.setLogin("me", "pa55word");
        ContentValues row = hostAuth.toContentValues();
        // The ContentValues row must hold the flagged form under "password", not the plain one.
        assertTrue(PasswordUtil.isFlagPswd(row.getAsString("password")));
        String[] projection = HostAuth.getContentProjection();
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] values = new Object[projection.length];
        // Copies the row into the cursor column by column, by projection name; column 0 is skipped
        // because it gets a fixed 1L below.
        for (int i = 1; i < projection.length; i++) {
            values[i] = row.get(projection[i]);
        }
        values[0] = 1L;
        cursor.addRow(values);
        cursor.moveToFirst();
        HostAuth restored = new HostAuth();
        // restore must turn the flagged column back into the plain password in mPassword.
        restored.restore(cursor);
        assertEquals("pa55word", restored.mPassword);
    }
}
