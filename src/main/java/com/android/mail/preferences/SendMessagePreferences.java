/*
 * Keeps one boolean flag per mailbox in a private shared preferences file. The public methods set,
 * read and remove that flag. Each of them goes through a cached preferences handle and is
 * synchronized on the class. A null context yields an empty handle, so setting and removing do
 * nothing and reading returns false.
 */
package com.android.mail.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.baseutils.LogUtils;

import java.util.Optional;

public class SendMessagePreferences {

    /**
     * Created on the first call with a non-null context. Later calls reuse it, whichever context
     * they pass.
     */
    private static SharedPreferences mSharedPreferences = null;

    private SendMessagePreferences() {}

    private static synchronized Optional<SharedPreferences> getPreferences(
            Context context) {

        if (context == null) {
            LogUtils.warn("SendMessagePreferences",
                    "context == null, getPreferences return null");
            return Optional.empty();
        }

        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences("SendPerference",
                    Context.MODE_PRIVATE);
        }
        return Optional.ofNullable(mSharedPreferences);
    }

    private static String getSharedPreferencesKey(long mailboxId) {

        // Mailbox 42, for example, maps to the key "42_SendAllMessage", so each mailbox keeps its
        // own flag.
        return mailboxId + "_SendAllMessage";
    }

    public static synchronized void putMailboxSendAllMailFlag(Context context,
            long mailboxId) {

        Optional<SharedPreferences> preferences = getPreferences(context);
        if (preferences.isPresent()) {
            // apply() updates the in-memory values at once and writes them to disk in the
            // background.
            preferences.get().edit()
                    .putBoolean(getSharedPreferencesKey(mailboxId), true)
                    .apply();
        }
    }

    public static synchronized boolean getMailboxSendAllMailFlag(
            Context context, long mailboxId) {

        final Optional<SharedPreferences> preferences = getPreferences(context);
        if (preferences.isPresent()) {
            return preferences.get().getBoolean(
                    SendMessagePreferences.getSharedPreferencesKey(mailboxId), false);
        }
        return false;
    }

    public static synchronized void clearMailboxSendAllMailFlag(
            Context context, long mailboxId) {

        Optional<SharedPreferences> preferences = getPreferences(context);
        if (preferences.isPresent()) {
            preferences.get().edit()
                    .remove(getSharedPreferencesKey(mailboxId)).apply();
        }
    }
}
