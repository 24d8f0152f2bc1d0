/*
 * Checks two consecutive upgrade steps of DBHelper on an in-memory database that holds only the
 * tables and columns those steps need. Both steps are called by reflection inside one transaction,
 * in the same order onUpgrade runs them. The test then reads back each message's attachment size
 * and all-inline flag.
 */
package com.android.email.provider;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Upgrade steps of the provider's database. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperUpgradeTest {
    @Test
    public void upgradeFrom126StoresAttachmentSizesWithoutInlineOnes() {
        // A null path gives an in-memory database, which is gone once close runs.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        for (String table : new String[] {"Message", "Message_Updates", "Message_Deletes"}) {
            db.execSQL("create table " + table + " (_id integer primary key)");
        }
        db.execSQL("create table Attachment (_id integer primary key, messageKey integer, size integer, contentId text)");
        db.execSQL("insert into Message (_id) values (1), (2)");
        // Message 1 has a 100-byte attachment without a contentId and a 250-byte one with a
        // contentId; message 2 has only a 50-byte attachment with a contentId.
        db.execSQL("insert into Attachment (messageKey, size, contentId) values (1, 100, null), (1, 250, 'img'), (2, 50, 'logo')");
        // As onUpgrade runs them: in order, in its transaction.
        db.beginTransaction();
        ReflectionHelpers.callStaticMethod(DBHelper.class, "upgradeFromVersion126ToVersion127",
                ClassParameter.from(SQLiteDatabase.class, db));
        ReflectionHelpers.callStaticMethod(DBHelper.class, "upgradeFromVersion127ToVersion128",
                ClassParameter.from(SQLiteDatabase.class, db));
        try (Cursor c = db.rawQuery("select attachmentSize, flagAllAttachmentInline from Message order by _id", null)) {
            c.moveToFirst();
            // 100, not 350: only message 1's attachment without a contentId counts, and the
            // 250-byte one is left out.
            assertEquals(100, c.getLong(0));
            assertEquals(0, c.getInt(1));
            c.moveToNext();
            // Message 2's only attachment has a contentId, so its size is 0 and its all-inline
            // flag is 1.
            assertEquals(0, c.getLong(0));
            assertEquals(1, c.getInt(1));
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }
    }
}
