/*
 * Reads every row of the provider's Account table under the class lock and turns each row into a
 * JSON object of its column values. It then saves the whole array as one string in a private
 * preferences file.
 */
package com.android.email.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.android.emailcommon.provider.Account;

import org.json.JSONArray;
import org.json.JSONObject;

/** Keeps a copy of the account settings outside the database, written after each edit. */
public class AccountBackupRestore {
    private static final String PREFS_NAME = "AccountBackup";
    private static final String KEY_ACCOUNTS = "accounts";

    private AccountBackupRestore() {
    }

    /** Writes the current accounts (without their server logins) to the backup. */
    public static synchronized void backup(Context context) {
        JSONArray array = new JSONArray();
        Cursor c = context.getContentResolver().query(Account.CONTENT_URI,
                Account.CONTENT_PROJECTION, null, null, null);
        // Without a cursor nothing is written, and the earlier backup stays.
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                Account account = new Account();
                account.restore(c);
                ContentValues cv = account.toContentValues();
                JSONObject o = new JSONObject();
                for (String key : cv.keySet()) {
                    o.put(key, cv.get(key));
                }
                array.put(o);
            }
        } catch (org.json.JSONException e) {
            // A value that JSON rejects ends the backup before the write, so the stored copy is
            // never left partial; the finally block still closes the cursor.
            return;
        } finally {
            c.close();
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With no accounts the stored string is "[]".
        prefs.edit().putString(KEY_ACCOUNTS, array.toString()).apply();
    }
}
