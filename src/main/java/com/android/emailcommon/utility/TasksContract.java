/*
 * Defines the content URIs for a task provider's account, folder, task and sync-state tables, and
 * offers static helpers that query and update the task table through the Context's
 * ContentResolver. Each query helper first rejects null arguments with a warning and an empty
 * Optional. It then scopes rows by account name and protocol type with bound selection arguments
 * and returns the raw cursor over the fixed task projection. The two importance maps translate
 * importance values between the EAS side and the notepad side, and every nested class has a
 * private constructor and only holds constants.
 */
package com.android.emailcommon.utility;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.SyncStateContract;
import android.util.SparseIntArray;

import com.android.baseutils.LogUtils;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.Optional;

/**
 * Task contract for tasks.
 */
public final class TasksContract {
    private TasksContract() {
    }

    /**
     * Base URI; each nested table URI appends its own path segment to it, so changing this moves
     * every table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.huawei.provider.notepad.exchange.task");

    public static final class TaskAccount implements BaseColumns, SyncColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI,
                "exchange_folder");

        private TaskAccount() {
        }
    }

    public interface SyncColumns {
    }

    public static final class TaskFolders implements SyncColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI,
                "exchange_tags");

        private TaskFolders() {
        }
    }

    public interface TasksColumns {
    }

    public static final class Tasks implements BaseColumns, SyncColumns, TasksColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI,
                "exchange_tasks");
        /**
         * Column order is fixed here and shared by all four query helpers; callers that read
         * cursor columns by index depend on it.
         */
        private static final String[] QUERY_PROJECTION = new String[] { "_id", "body",
                "description", "importance", "reminder_time", "reminder_type", "complete",
                "date_completed", "delete_flag", "dirty", "guid", "notes_id", "data2" };

        /**
         * Importance from EAS to notepad: 0 and 1 both map to 0, and 2 maps to 1. Keys not put
         * here read back as 0 from SparseIntArray.get(key).
         */
        public static final SparseIntArray TASK_IMPORTANCE_MAP_FROM_EAS_TO_NOTEPAD = new SparseIntArray(
                3);
        /**
         * Reverse map: notepad 0 maps to EAS 1 and notepad 1 maps to EAS 2. Round trip example:
         * EAS 2 becomes 1 and comes back as 2, while EAS 0 becomes 0 and comes back as 1, so the
         * two maps are not inverses.
         */
        public static final SparseIntArray TASK_IMPORTANCE_MAP_FROM_NOTEPAD_TO_EAS = new SparseIntArray(
                2);

        static {
            TASK_IMPORTANCE_MAP_FROM_EAS_TO_NOTEPAD.put(0, 0);
            TASK_IMPORTANCE_MAP_FROM_EAS_TO_NOTEPAD.put(1, 0);
            TASK_IMPORTANCE_MAP_FROM_EAS_TO_NOTEPAD.put(2, 1);

            TASK_IMPORTANCE_MAP_FROM_NOTEPAD_TO_EAS.put(0, 1);
            TASK_IMPORTANCE_MAP_FROM_NOTEPAD_TO_EAS.put(1, 2);
        }

        private Tasks() {
        }
    }

    public static final class SyncState implements SyncStateContract.Columns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI,
                "syncstate");

        private SyncState() {
        }
    }

    /**
     * Finds the task whose guid equals serverId within one folder, matched on collectionId =
     * tagsId, for the given account and protocol. Any null argument yields an empty Optional
     * without querying, and a null cursor from the resolver also yields empty. A present cursor
     * belongs to the caller, who must close it.
     */
    public static Optional<Cursor> getTaskByServerId(Context context, String accountName,
                                                     String protocol, String tagsId, String serverId) {
        if ((context == null) || (accountName == null) || (protocol == null)
                || (tagsId == null) || (serverId == null)) {
            LogUtils.warn("TasksContract", "getTaskByServerId->invalid param");
            return Optional.empty();
        }
        ContentResolver resolver = context.getContentResolver();
        String selection = "name=? AND type=? AND collectionId=? AND guid=?";

        String[] selectionArgs = new String[] { accountName, protocol, tagsId, serverId };
        Uri uri = Tasks.CONTENT_URI;
        return Optional.ofNullable(resolver.query(uri, Tasks.QUERY_PROJECTION, selection,
                selectionArgs, null));
    }

    /**
     * Same lookup, but by the local notes_id column instead of folder and guid, so it spans all
     * folders of the account.
     */
    public static Optional<Cursor> getTaskByClientId(Context context, String accountName,
                                                     String protocol, String clientId) {
        if ((context == null) || (accountName == null) || (protocol == null)
                || (clientId == null)) {
            LogUtils.warn("TasksContract", "getTaskByClientId->invalid param");
            return Optional.empty();
        }
        ContentResolver resolver = context.getContentResolver();
        String selection = "name=? AND type=? AND notes_id=?";

        String[] selectionArgs = new String[] { accountName, protocol, clientId };
        Uri uri = Tasks.CONTENT_URI;
        return Optional.ofNullable(resolver.query(uri, Tasks.QUERY_PROJECTION, selection,
                selectionArgs, null));
    }

    /**
     * Lists tasks marked dirty, with the flag matched as the string "1", across every folder of
     * the account and protocol.
     */
    public static Optional<Cursor> getDirtyTasks(Context context, String accountName,
                                                 String protocol) {
        if ((context == null) || (accountName == null) || (protocol == null)) {
            LogUtils.warn("TasksContract", "getDirtyTasks->invalid param");
            return Optional.empty();
        }
        ContentResolver resolver = context.getContentResolver();
        String selection = "name=? AND type=? AND dirty=?";
        String[] selectionArgs = { accountName, protocol, "1" };
        Uri uri = Tasks.CONTENT_URI;
        return Optional.ofNullable(resolver.query(uri, Tasks.QUERY_PROJECTION, selection,
                selectionArgs, null));
    }

    /**
     * Same dirty filter as getDirtyTasks, narrowed to the folder whose collectionId equals tagsId.
     */
    public static Optional<Cursor> getDirtyTasksByCollectionId(Context context, String accountName,
                                                               String protocol, String tagsId) {
        if ((context == null) || (accountName == null) || (protocol == null) || (tagsId == null)) {
            LogUtils.warn("TasksContract", "getDirtyTasksByCollectionId->invalid param");
            return Optional.empty();
        }
        ContentResolver resolver = context.getContentResolver();
        String selection = "name=? AND type=? AND collectionId=? AND dirty=?";
        String[] selectionArgs = { accountName, protocol, tagsId, "1" };
        Uri uri = Tasks.CONTENT_URI;
        return Optional.ofNullable(resolver.query(uri, Tasks.QUERY_PROJECTION, selection,
                selectionArgs, null));
    }

    /**
     * Applies values to the row with _id = taskId, still limited to the account and protocol, so
     * an id from another account updates nothing. The number of changed rows is not returned, and
     * resolver failures are caught and logged by exception class name only, so callers get no
     * signal of failure.
     */
    public static void updateTasksById(Context context, String accountName, String protocol,
                                       long taskId, ContentValues values) {
        if ((context == null) || (accountName == null) || (protocol == null) || (values == null)) {
            LogUtils.warn("TasksContract", "updateTasksById->invalid param");
            return;
        }
        try {
            String selection = "name=? AND type=? AND _id=?";
            String[] selectionArgs = { accountName, protocol, String.valueOf(taskId) };
            context.getContentResolver().update(Tasks.CONTENT_URI, values, selection,
                    selectionArgs);
            // The account name is passed through HwUtils.convertAddress before it reaches the log.
            LogUtils.info("TasksContract", "updateTasksById-> accountName: %s, id: %d",
                    HwUtils.convertAddress(accountName), taskId);
        } catch (IllegalArgumentException | SQLiteException | SecurityException e) {
            LogUtils.error("TasksContract", "updateTasksById-> exception: %s", e.getClass().getName());
        } catch (Exception e) {
            LogUtils.error("TasksContract", "updateTasksById-> Unknown exception: %s", e.getClass().getName());
        }
    }
}
