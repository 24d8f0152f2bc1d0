/*
 * Models one mailbox row of an account and gathers static helpers around it: lookups by account
 * and type or by server id, mapping of type codes to names and sync authorities, and packing
 * mailbox ids into sync Bundle extras. Rows become objects through restore, which reads columns by
 * their position in CONTENT_PROJECTION, and objects become writes through toContentValues or the
 * narrower update methods. toContentValues leaves out messageCount, unreadCount, uiSyncStatus and
 * uiLastSyncResult, so a full save does not set them; the UI sync columns are written by
 * updateUISyncStatus instead. The extras keys are shared by createSyncBundle and
 * getMailboxIdsFromBundle, so the two must stay in step.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** A row of the Mailbox table: a folder of an account. */
public class Mailbox extends EmailContent implements EmailContent.MailboxColumns {
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/mailbox");

    /**
     * Codes stored in the type column; they are not contiguous (there is no 2), and codes from 65
     * up are sent to other content authorities by getAuthority.
     */
    public static final int TYPE_INBOX = 0;
    public static final int TYPE_MAIL = 1;
    public static final int TYPE_DRAFTS = 3;
    public static final int TYPE_OUTBOX = 4;
    public static final int TYPE_SENT = 5;
    public static final int TYPE_TRASH = 6;
    public static final int TYPE_JUNK = 7;
    public static final int TYPE_SEARCH = 8;
    public static final int TYPE_STARRED = 9;
    public static final int TYPE_UNREAD = 10;
    public static final int TYPE_VIP = 11;
    public static final int TYPE_CALENDAR = 65;
    public static final int TYPE_CONTACTS = 66;
    public static final int TYPE_TASKS = 67;
    public static final int TYPE_NOTES = 70;

    /** The system mailboxes that every account gets, in the order the provider reports them. */
    public static final int[] REQUIRED_FOLDER_TYPES = { TYPE_INBOX, TYPE_DRAFTS, TYPE_OUTBOX,
            TYPE_SENT, TYPE_TRASH };

    /**
     * Bit values for mFlags; getMailboxForPath combines HOLDS_MAIL and ACCEPTS_MOVED_MAIL into 24
     * for a new folder.
     */
    public static final int FLAG_HAS_CHILDREN = 1;
    public static final int FLAG_HOLDS_MAIL = 8;
    public static final int FLAG_ACCEPTS_MOVED_MAIL = 16;

    /**
     * Sentinel id returned by findMailboxOfType when no row matches, and checked by
     * restoreMailboxOfType.
     */
    public static final long NO_MAILBOX = -1;

    /**
     * The id key takes an index suffix, giving "__mailboxId0", "__mailboxId1" and so on, with the
     * count key saying how many to read.
     */
    private static final String SYNC_EXTRA_MAILBOX_COUNT = "__mailboxCount__";
    private static final String SYNC_EXTRA_MAILBOX_ID = "__mailboxId";
    private static final String SYNC_EXTRA_PUSH_ONLY = "__push_only__";

    /** restore() reads these columns by position. */
    public static final String[] CONTENT_PROJECTION = { RECORD_ID, "displayName", "serverId",
            "parentServerId", "parentKey", "accountKey", "type", "delimiter", "syncKey",
            "syncLookback", "syncInterval", "syncTime", "visibility", "flags", "visibleLimit",
            "syncStatus", "messageCount", "totalCount", "sortOrder", "hierarchicalName",
            "unreadCount", "uiSyncStatus", "uiLastSyncResult", "lastFullSyncTime" };

    public String mDisplayName;
    public String mServerId;
    public String mParentServerId;
    public long mParentKey;
    public long mAccountKey;
    public int mType;
    public int mDelimiter;
    public String mSyncKey;
    public int mSyncLookback;
    public int mSyncInterval;
    public long mSyncTime;
    /**
     * New mailboxes start visible; restore overwrites this from the visibility column.
     */
    public int mVisible = 1;
    public int mFlags;
    public int mVisibleLimit;
    public String mSyncStatus;
    public int mMessageCount;
    public int mTotalCount;
    public int mSortOrder;
    public String mHierarchicalName;
    public int mUnreadCount;
    public int mUiSyncStatus;
    public int mUiLastSyncResult;
    public long mLastFullSyncTime;

    public Mailbox() {
        mBaseUri = CONTENT_URI;
    }

    public static Mailbox restoreMailboxWithId(Context context, long id) {
        return restoreContentWithId(context, Mailbox.class, CONTENT_URI, CONTENT_PROJECTION, id);
    }

    /** The id of the account's first mailbox of the type, or NO_MAILBOX. */
    public static long findMailboxOfType(Context context, long accountId, int type) {
        // Column 0 of ID_PROJECTION is the row id, and NO_MAILBOX is the fallback when no row
        // matches.
        return getFirstRowLong(context, CONTENT_URI, ID_PROJECTION, "accountKey=? AND type=?",
                new String[] { Long.toString(accountId), Integer.toString(type) }, 0, NO_MAILBOX);
    }

    public static Mailbox restoreMailboxOfType(Context context, long accountId, int type) {
        long id = findMailboxOfType(context, accountId, type);
        // Skips the second query when the lookup found nothing and returns null to the caller.
        return id == NO_MAILBOX ? null : restoreMailboxWithId(context, id);
    }

    public static Mailbox[] restoreAllMailboxsOfType(Context context, long accountId, int type) {
        Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
                "accountKey=? AND type=?",
                new String[] { Long.toString(accountId), Integer.toString(type) }, null);
        // A null cursor yields an empty array, not null, so callers can iterate without a check.
        if (c == null) {
            return new Mailbox[0];
        }
        try {
            List<Mailbox> list = new ArrayList<>();
            while (c.moveToNext()) {
                Mailbox box = new Mailbox();
                box.restore(c);
                list.add(box);
            }
            return list.toArray(new Mailbox[0]);
        } finally {
            c.close();
        }
    }

    /** The account's mailboxes with this server id; the caller closes the cursor. */
    public static Optional<Cursor> getMailboxWithServerId(Context context, long accountId,
            String serverId) {
        // Wraps a possibly null cursor; a present cursor stays open and must be closed by the
        // caller.
        return Optional.ofNullable(context.getContentResolver().query(CONTENT_URI,
                CONTENT_PROJECTION, "accountKey=? AND serverId=?",
                new String[] { Long.toString(accountId), serverId }, null));
    }

    /** The stored mailbox with this server path, else a new unsaved one for it. */
    public static Mailbox getMailboxForPath(Context context, long accountId, String path) {
        Cursor c = getMailboxWithServerId(context, accountId, path).orElse(null);
        if (c != null) {
            try {
                // Only the first matching row is used; the finally block closes the cursor before
                // the early return completes.
                if (c.moveToFirst()) {
                    Mailbox box = new Mailbox();
                    box.restore(c);
                    return box;
                }
            } finally {
                c.close();
            }
        }
        // Fallback when no row matches: an unsaved folder named after the path, typed as ordinary
        // mail with flags 24; nothing is written to the provider here.
        Mailbox box = new Mailbox();
        box.mAccountKey = accountId;
        box.mServerId = path;
        box.mDisplayName = path;
        box.mType = TYPE_MAIL;
        box.mFlags = FLAG_HOLDS_MAIL | FLAG_ACCEPTS_MOVED_MAIL;
        return box;
    }

    /** The mailbox's type, or -1 when there is no such mailbox. */
    public static int getMailboxType(Context context, long mailboxId) {
        // The type column is read as a long and narrowed to int, with -1 when no mailbox has this
        // id.
        return (int) getFirstRowLong(context, CONTENT_URI, new String[] { "type" }, "_id=?",
                new String[] { Long.toString(mailboxId) }, 0, -1L);
    }

    /** The mailbox types a mail account syncs by default. */
    public static int[] getDefaultSyncMailboxTypes(boolean isChatMode, boolean isContainsInbox) {
        // Example: (true, true) gives [0, 5], (false, true) gives [0], and (false, false) gives an
        // empty array.
        List<Integer> types = new ArrayList<>();
        if (isContainsInbox) {
            types.add(TYPE_INBOX);
        }
        if (isChatMode) {
            types.add(TYPE_SENT);
        }
        int[] result = new int[types.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = types.get(i);
        }
        return result;
    }

    /** The content authority that a mailbox of the type syncs with. */
    public static String getAuthority(int type) {
        // Only calendar, contacts, tasks and notes go elsewhere; every mail type, including inbox,
        // falls to the email authority.
        switch (type) {
            case TYPE_CALENDAR:
                return "com.android.calendar";
            case TYPE_CONTACTS:
                return "com.android.contacts";
            case TYPE_TASKS:
                return "com.huawei.provider.notepad.exchange.task";
            case TYPE_NOTES:
                return "com.huawei.provider.notepad.exchange.note";
            default:
                return EmailContent.AUTHORITY;
        }
    }

    public static String getMailboxTypeString(int type) {
        // Types without a case, such as TYPE_STARRED (9), TYPE_UNREAD or TYPE_VIP, fall to the
        // default, e.g. 9 gives "type9".
        switch (type) {
            case TYPE_INBOX:
                return "inbox";
            case TYPE_MAIL:
                return "mail";
            case TYPE_DRAFTS:
                return "drafts";
            case TYPE_OUTBOX:
                return "outbox";
            case TYPE_SENT:
                return "sent";
            case TYPE_TRASH:
                return "trash";
            case TYPE_JUNK:
                return "junk";
            case TYPE_SEARCH:
                return "search";
            case TYPE_CALENDAR:
                return "calendar";
            case TYPE_CONTACTS:
                return "contacts";
            case TYPE_TASKS:
                return "tasks";
            case TYPE_NOTES:
                return "notes";
            default:
                return "type" + type;
        }
    }

    public String getMailboxTypeString() {
        return getMailboxTypeString(mType);
    }

    /** Sync extras that ask for one mailbox. */
    public static Bundle createSyncBundle(long mailboxId) {
        // The capacity of 2 fits the two entries written: a count of 1 and the id under
        // "__mailboxId0", built by appending the int 0 to the key.
        Bundle bundle = new Bundle(2);
        bundle.putInt(SYNC_EXTRA_MAILBOX_COUNT, 1);
        bundle.putLong(SYNC_EXTRA_MAILBOX_ID + 0, mailboxId);
        return bundle;
    }

    public static long[] getMailboxIdsFromBundle(Bundle bundle) {
        int count = bundle.getInt(SYNC_EXTRA_MAILBOX_COUNT, 0);
        // A missing or non-positive count returns null rather than an empty array, so callers must
        // check for null.
        if (count <= 0) {
            return null;
        }
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            // An index missing from the Bundle reads as id 0.
            ids[i] = bundle.getLong(SYNC_EXTRA_MAILBOX_ID + i, 0);
        }
        return ids;
    }

    public static boolean isPushOnlyExtras(Bundle bundle) {
        // A Bundle without the key counts as not push-only.
        return bundle.getBoolean(SYNC_EXTRA_PUSH_ONLY, false);
    }

    /** Writes the UI sync status of the mailbox (and its result when the sync finished). */
    public static void updateUISyncStatus(Context context, Mailbox mailbox, int status,
            boolean isUpdateResult) {
        // An unsaved mailbox has no row to update, so the call does nothing for it, as it does for
        // a null context or mailbox.
        if (context == null || mailbox == null || !mailbox.isSaved()) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("uiSyncStatus", status);
        // Only a requested result with status 0 also stamps syncTime with the current milliseconds
        // and records 0 as the last result; e.g. status 1 with isUpdateResult true writes
        // uiSyncStatus alone.
        if (isUpdateResult && status == 0) {
            cv.put("syncTime", System.currentTimeMillis());
            cv.put("uiLastSyncResult", status);
        }
        // Only mUiSyncStatus is updated in memory; mSyncTime and mUiLastSyncResult keep their old
        // values on this object even when written to the row.
        mailbox.mUiSyncStatus = status;
        mailbox.update(context, cv);
    }

    public void updateMessageCount(Context context, int count) {
        // An unchanged count skips the write entirely; the field is updated only after the write
        // is issued.
        if (count != mTotalCount) {
            ContentValues cv = new ContentValues();
            cv.put("totalCount", count);
            update(context, cv);
            mTotalCount = count;
        }
    }

    public void updateMessageCountVisibleLimit(Context context, int count, int visibleLimit) {
        // Unlike updateMessageCount, this always writes both columns, even when they match the
        // current fields.
        ContentValues cv = new ContentValues();
        cv.put("totalCount", count);
        cv.put("visibleLimit", visibleLimit);
        update(context, cv);
        mTotalCount = count;
        mVisibleLimit = visibleLimit;
    }

    @Override
    public void restore(Cursor c) {
        // Each index must match the column's position in CONTENT_PROJECTION; inserting a column
        // there shifts every later index here.
        mBaseUri = CONTENT_URI;
        mId = c.getLong(0);
        mDisplayName = c.getString(1);
        mServerId = c.getString(2);
        mParentServerId = c.getString(3);
        mParentKey = c.getLong(4);
        mAccountKey = c.getLong(5);
        mType = c.getInt(6);
        mDelimiter = c.getInt(7);
        mSyncKey = c.getString(8);
        mSyncLookback = c.getInt(9);
        mSyncInterval = c.getInt(10);
        mSyncTime = c.getLong(11);
        mVisible = c.getInt(12);
        mFlags = c.getInt(13);
        mVisibleLimit = c.getInt(14);
        mSyncStatus = c.getString(15);
        mMessageCount = c.getInt(16);
        mTotalCount = c.getInt(17);
        mSortOrder = c.getInt(18);
        mHierarchicalName = c.getString(19);
        mUnreadCount = c.getInt(20);
        mUiSyncStatus = c.getInt(21);
        mUiLastSyncResult = c.getInt(22);
        mLastFullSyncTime = c.getLong(23);
    }

    @Override
    public ContentValues toContentValues() {
        // mId is not among these values, and messageCount, unreadCount, uiSyncStatus and
        // uiLastSyncResult are left out as well.
        ContentValues v = new ContentValues();
        v.put("displayName", mDisplayName);
        v.put("serverId", mServerId);
        v.put("parentServerId", mParentServerId);
        v.put("parentKey", mParentKey);
        v.put("accountKey", mAccountKey);
        v.put("type", mType);
        v.put("delimiter", mDelimiter);
        v.put("syncKey", mSyncKey);
        v.put("syncLookback", mSyncLookback);
        v.put("syncInterval", mSyncInterval);
        v.put("syncTime", mSyncTime);
        v.put("visibility", mVisible);
        v.put("flags", mFlags);
        v.put("visibleLimit", mVisibleLimit);
        v.put("syncStatus", mSyncStatus);
        v.put("totalCount", mTotalCount);
        v.put("sortOrder", mSortOrder);
        v.put("hierarchicalName", mHierarchicalName);
        v.put("lastFullSyncTime", mLastFullSyncTime);
        return v;
    }
}
