/*
 * Counts sync failures per mailbox in a private SharedPreferences file, keyed by the mailbox_id_
 * prefix plus the id. counter reads the stored count, then clears it on success, ignores failures
 * with no entry unless the mailbox is initialising, and otherwise increments it. The entry is
 * deleted instead of stored once the count reaches the cap. getAllSyncFailItems and getMailboxId
 * let callers enumerate the keys and recover their ids, and the list form of removeIfNeeded clears
 * several entries in one commit.
 */
package com.huawei.emailcommon.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.baseutils.LogUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Utility class for SyncFailCounter
 */
public class SyncFailCounterUtils {
    private static final String PREFS_NAME = "MailboxSyncFailCounter";
    private static final String KEY_PREFIX = "mailbox_id_";
    private static final int MAX_COUNTER = 5;

    /**
     * Returns each stored key mapped to its count, or null when context is null; the keys can be
     * passed to getMailboxId.
     */
    public static Map<String, ?> getAllSyncFailItems(Context context) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getAll();
            }
        }

        return null;
    }

    public static void counter(Context context, long mailboxId, boolean isInit, boolean isException) {
        // Read before any branch so the log and the later increment use the stored value; a null
        // context reads as 0.
        int counter = getCounterFromPrefs(context, mailboxId);
        //record the logs
        LogUtils.info("SyncFailCounterUtils-calendarissue",
                "counter-> mailboxId:"+mailboxId+";isInit:"+isInit+
                "; isException:"+isException+";counter:"+counter);

        // no exception, remove
        if (!isException) {
            LogUtils.debug("SyncFailCounterUtils-calendarissue", "counter->!isException.  remove.");
            removeIfNeeded(context, mailboxId);
            return;
        }

        //if the counter is 0, and mailbox is not first initialized, do nothing
        if (!isInit && counter == 0) {
            LogUtils.debug("SyncFailCounterUtils-calendarissue",
                    "counter->(!isInit) && (counter == 0), do nothing.");
            return;
        }

        // Example: an initialising mailbox fails with no entry, so 0 becomes 1 and is stored.
        // Later failures raise it to 2, 3 and 4, and the next takes it to 5, which equals
        // MAX_COUNTER, so the entry is removed. A later non-init failure then finds 0 and is
        // ignored.
        counter++;
        LogUtils.debug("SyncFailCounterUtils-calendarissue", "counter->counter increase, counter:"+counter);

        // reached the max counter, remove the entry
        if (counter >= MAX_COUNTER) {
            LogUtils.debug("SyncFailCounterUtils-calendarissue", "counter->reach max counter,remove.");
            removeIfNeeded(context, mailboxId);
            return;
        }

        updateCounter(context, mailboxId, counter);
    }

    /**
     * Example: mailbox_id_42 yields 42. Everything after the first occurrence of the prefix is
     * parsed, so a missing prefix or a non-numeric tail yields -1.
     */
    public static long getMailboxId(String fullKey) {
        if (null == fullKey) {
            LogUtils.warn("SyncFailCounterUtils-calendarissue", "getMailboxId->key is null, return -1;");
            return -1;
        }
        int index = fullKey.indexOf(KEY_PREFIX);
        if (index < 0) {
            LogUtils.warn("SyncFailCounterUtils-calendarissue",
                    "getMailboxId->can't find mailbox_id_ ,return -1;");
            return -1;
        }

        String mailboxId = fullKey.substring(index + KEY_PREFIX.length());
        long mailboxIdLong = -1;
        try {
            mailboxIdLong = Long.parseLong(mailboxId);
        } catch (NumberFormatException e) {
            LogUtils.warn("SyncFailCounterUtils-calendarissue",
                    "getMailboxId->convert to long fail ,return -1; ex:", e);
        }
        return mailboxIdLong;
    }

    public static void removeIfNeeded(Context context, List<Long> mailboxIds) {
        if (context == null) {
            return;
        }

        if (mailboxIds == null || mailboxIds.size() == 0) {
            LogUtils.debug("SyncFailCounterUtils-calendarissue",
                    "removeIfNeeded->mailboxIds is null or empty, return directly.");
            return;
        }

        // Removals are batched into one editor and committed only if at least one key existed, so
        // a list of absent ids writes nothing.
        boolean needCommit = false;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int size = mailboxIds.size();
        for (int i = 0; i < size; ++i) {
            String keyName = constructKey(mailboxIds.get(i));
            if (!prefs.contains(keyName)) {
                LogUtils.debug("SyncFailCounterUtils-calendarissue",
                        "removeIfNeeded-->key:"+keyName+" ; no exist, do nothing.");
            } else {
                editor.remove(keyName);
                needCommit = true;
                LogUtils.debug("SyncFailCounterUtils-calendarissue",
                        "removeIfNeeded->key:"+keyName);
            }
        }

        //if do some remove ops, need to print commit log
        if (needCommit) {
            // The commit call sits inside the log message, so dropping this log line would also
            // drop the write. commit is synchronous, and its boolean result is what gets printed.
            LogUtils.debug("SyncFailCounterUtils-calendarissue",
                    "removeIfNeeded->commitRtn:"+editor.commit());
        }
    }

    private static void removeIfNeeded(Context context, long mailboxId) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String keyName = constructKey(mailboxId);
        if (prefs == null || !prefs.contains(keyName)) {
            LogUtils.debug("SyncFailCounterUtils-calendarissue",
                    "removeIfNeeded-->key:"+keyName+" ; no exist, do nothing.");
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(keyName);

        // As in the list form, the commit is performed within the log call's argument.
        LogUtils.debug("SyncFailCounterUtils-calendarissue",
                "removeIfNeeded->key:"+keyName+" ; removeRtn:"+editor.commit());
    }

    private static int getCounterFromPrefs(Context context, long mailboxId) {
        if (context == null) {
            return 0;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String keyName = constructKey(mailboxId);
        int counter = 0;
        if (prefs != null) {
            counter = prefs.getInt(keyName, 0);
        }

        LogUtils.debug("SyncFailCounterUtils-calendarissue",
                "getCounterFromPrefs-key:"+keyName+" ; counter:"+counter);
        return counter;
    }

    private static void updateCounter(Context context, long mailboxId, int counter) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String keyName = constructKey(mailboxId);
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously and returns whether the write succeeded, which is then
        // logged.
        boolean updateRet = editor.putInt(keyName, counter).commit();

        LogUtils.debug("SyncFailCounterUtils-calendarissue",
                "updateCounter-->key:"+keyName+" ; counter:"+counter+" ;updateRtn:"+updateRet);
    }

    private static String constructKey(long mailboxId) {
        // Locale.ROOT keeps %d in ASCII digits whatever the device locale, so keys stay parseable
        // by getMailboxId; for example, 7 gives mailbox_id_7.
        return String.format(Locale.ROOT, KEY_PREFIX+"%d", mailboxId);
    }
}
