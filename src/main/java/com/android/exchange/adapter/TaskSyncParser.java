/*
 * Turns parsed sync data into one batch of content-provider operations on the tasks table and
 * applies that batch at commit. commandsParser sends add, delete and change groups to their
 * parsers, which queue inserts, deletes and updates in the shared mOps list. responsesParser
 * handles server replies and queues updates that write server ids back onto new local tasks. While
 * dueTag gathers a task's fields into ContentValues, a placeholder holds that task's slot in the
 * list; the placeholder is then replaced by the real operation, or removed if the values fail
 * validation. All parsing must finish before commit hands the list to the provider.
 */
package com.android.exchange.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.RemoteException;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.TasksContract;
import com.android.emailcommon.utility.Utility;
import com.huawei.email.provider.TaskAndNoteSyncHelper;
import com.huawei.emailcommon.utility.HwUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;

public class TaskSyncParser extends AbstractSyncParser {
    private static final String TAG = "TaskSyncParser";
    /**
     * Single queue shared by commandsParser and addResponsesParser; operations build up here
     * across all parse calls and are applied together in commit.
     */
    private final TaskOperationList mOps;
    /**
     * Set once to the tasks content URI; every insert, update and delete queued by this class
     * targets it.
     */
    private final Uri mAsSyncAdapterTaskUri;
    private Account mAccount;
    private Mailbox mMailbox;
    /**
     * Reserves a task's index in the list before its fields are known; on a normal return from
     * addTask or changeTask it has been either replaced or removed.
     */
    private static final AbstractSyncAdapter.Operation PLACEHOLDER_OPERATION = new AbstractSyncAdapter.Operation(
            ContentProviderOperation.newInsert(Uri.EMPTY));

    /**
     * Operation list that remembers where the most recent task's operations begin.
     */
    protected static class TaskOperationList extends ArrayList<AbstractSyncAdapter.Operation> {
        private static final long serialVersionUID = 1L;
        private int mTasksStart = 0;

        /**
         * Records the current size as the index the operation lands at and returns it; for
         * example, with 3 operations already queued the placeholder goes to index 3 and 3 is
         * returned.
         */
        public int newTask(AbstractSyncAdapter.Operation operation) {
            mTasksStart = size();
            add(operation);
            return mTasksStart;
        }
    }

    public TaskSyncParser(Context context, ContentResolver contentResolver, InputStream in,
            Mailbox mailbox, Account account) throws IOException {
        super(context, contentResolver, in, mailbox, account);
        mAccount = account;
        mMailbox = mailbox;
        mAsSyncAdapterTaskUri = TasksContract.Tasks.CONTENT_URI;
        mOps = new TaskOperationList();
    }

    /**
     * Reads the child tags of the task data element into cv, which is preset with the account
     * address, a fixed account type, the mailbox server id and the server id as guid. A null ops
     * returns before any tag is read.
     */
    void addTask(String serverId, TaskOperationList ops) throws IOException {
        if (ops == null) {
            return;
        }

        LogUtils.info(TAG, "addTask->serverId = %s", serverId);

        ContentValues cv = new ContentValues();
        cv.put("name", mAccount.mEmailAddress);
        cv.put("type", "com.android.email.exchange");
        cv.put("collectionId", mMailbox.mServerId);
        cv.put("guid", serverId);

        int tasksStart = -1;
        boolean firstTag = true;

        // The placeholder is added only when the first child arrives, so an element with no
        // children leaves tasksStart at -1 and queues nothing.
        while (hasElement(nextTag(29))) {
            if (firstTag) {
                tasksStart = ops.newTask(PLACEHOLDER_OPERATION);
                firstTag = false;
            }
            dueTag(ops, cv);
        }

        if (tasksStart >= 0) {
            fixSubjectValue(cv);
            if (isValidTaskValues(cv)) {
                LogUtils.info(TAG, "addTask->insert task to notepad, serverId: %s", serverId);
                // Overwrites the placeholder in place, so the insert keeps the position it was
                // given before its fields were parsed.
                ops.set(tasksStart, new AbstractSyncAdapter.Operation(ContentProviderOperation
                        .newInsert(mAsSyncAdapterTaskUri).withValues(cv)));
            } else {
                // Repeated removal at tasksStart shifts later entries down, so the loop drops the
                // placeholder and everything after it; for example, size 7 with tasksStart 5
                // removes 2 entries.
                int now = ops.size();
                int opsToWipe = now - tasksStart;
                LogUtils.debug(TAG, "Removing " + opsToWipe + " inserts from operations list");
                for (int i = 0; i < opsToWipe; i++) {
                    ops.remove(tasksStart);
                }
            }
        }
    }

    /**
     * Resolves the local row id before reading any fields; if no row matches the server id, it
     * logs and returns before reading the element.
     */
    void changeTask(String serverId, TaskOperationList ops) throws IOException {
        LogUtils.info(TAG, "changeTask->serverId = %s", serverId);

        long taskId = getTaskIdByServerId(serverId);
        if (taskId == -1) {
            LogUtils.error(TAG, "changeTask->update task from server fail, reason: can't find "
                    + "serverId %s in DB.", serverId);
            return;
        }
        int tasksStart = -1;
        // Unlike addTask, cv starts empty, so the update changes only the columns sent by the
        // server and leaves the stored name, type and guid as they are.
        ContentValues cv = new ContentValues();
        boolean firstTag = true;

        while (hasElement(nextTag(29))) {
            if (firstTag) {
                tasksStart = ops.newTask(PLACEHOLDER_OPERATION);
                firstTag = false;
            }

            dueTag(ops, cv);
        }

        if (tasksStart >= 0) {
            fixSubjectValue(cv);
            if (isValidTaskValues(cv)) {
                LogUtils.info(TAG, "changeTask->update task to notepad, serverId: %s", serverId);
                // The row is matched by account address, type and local row id rather than by
                // guid.
                String selection = "name=? AND type=? AND _id=?";
                String[] selectionArguments = { mAccount.mEmailAddress,
                        "com.android.email.exchange",
                        String.valueOf(taskId) };
                ops.set(tasksStart, new AbstractSyncAdapter.Operation(ContentProviderOperation
                        .newUpdate(mAsSyncAdapterTaskUri).withSelection(selection, selectionArguments)
                        .withValues(cv)));
            } else {
                int now = ops.size();
                int opsToWipe = now - tasksStart;
                LogUtils.debug(TAG, "Removing " + opsToWipe + " inserts from ops list");
                for (int i = 0; i < opsToWipe; i++) {
                    ops.remove(tasksStart);
                }
            }
        }
    }

    /**
     * Queries by account address, type, mailbox server id and task server id, and reads _id from
     * the first row. It returns -1 when there is no cursor, the cursor is empty or the query
     * throws; the cursor is closed in every case.
     */
    long getTaskIdByServerId(String serverId) {
        long taskId = -1;
        Cursor taskCursor = null;
        try {
            final Optional<Cursor> optional = TasksContract.getTaskByServerId(mContext,
                    mAccount.mEmailAddress, "com.android.email.exchange",
                    mMailbox.mServerId, serverId);
            if (!optional.isPresent()) {
                return -1;
            }
            taskCursor = optional.get();
            if (taskCursor.moveToFirst()) {
                taskId = taskCursor.getLong(taskCursor.getColumnIndex("_id"));
            }
        } catch (IllegalArgumentException | SQLiteException | SecurityException e) {
            LogUtils.error(TAG, "getTaskIdByServerId-> exception: %s", e.getClass().getName());
        } catch (Exception e) {
            LogUtils.error(TAG, "getTaskIdByServerId-> Unknown exception: %s",
                    e.getClass().getName());
        } finally {
            if (taskCursor != null) {
                taskCursor.close();
            }
        }
        return taskId;
    }

    /**
     * Same lookup as getTaskIdByServerId, keyed on the client id and not limited to this mailbox's
     * server id.
     */
    long getTaskIdByClientId(String clientId) {
        long taskId = -1;
        Cursor taskCursor = null;
        try {
            final Optional<Cursor> optional = TasksContract.getTaskByClientId(mContext,
                    mAccount.mEmailAddress, "com.android.email.exchange", clientId);
            if (!optional.isPresent()) {
                return -1;
            }
            taskCursor = optional.get();
            if (taskCursor.moveToFirst()) {
                taskId = taskCursor.getLong(taskCursor.getColumnIndex("_id"));
            }
        } catch (IllegalArgumentException | SQLiteException | SecurityException e) {
            LogUtils.error(TAG, "getTaskIdByClientId-> exception: %s", e.getClass().getName());
        } catch (Exception e) {
            LogUtils.error(TAG, "getTaskIdByClientId-> Unknown exception: %s",
                    e.getClass().getName());
        } finally {
            if (taskCursor != null) {
                taskCursor.close();
            }
        }
        return taskId;
    }

    /**
     * Reads the current element text before parsing it, so the value is used up even when parsing
     * fails; on a ParseException the column is left unset and charTag is logged.
     */
    private void putContentValue(ContentValues values, String putTag, String charTag) throws IOException {
        try {
            long localStartDate = Utility.parseEmailDateTimeToMillis(getValue());
            LogUtils.info(TAG, "putContentValue->putTag: %s, localStartDate: %s", putTag,
                    localStartDate);
            values.put(putTag, localStartDate);
        } catch (ParseException e) {
            LogUtils.warn(TAG, "Parse error for field: " + charTag, e);
        }
    }

    /**
     * Maps the current tag to a task column in cv; tags it does not handle are skipped so that the
     * enclosing loop can move on.
     */
    private void dueTag(TaskOperationList ops, ContentValues cv) throws IOException {
        switch (tag) {
            case 584:
                // Left unconsumed; its child tags are skipped by the caller's loop
                break;
            case 586:
                int complete = getValueInt();
                cv.put("complete", complete);
                break;
            case 587:
                putContentValue(cv, "date_completed", "TASK_DATE_COMPLETED");
                break;
            case 588:
                putContentValue(cv, "due_date", "TASK_DUE_DATE");
                break;
            case 589:
                putContentValue(cv, "utc_due_date", "TASK_UTC_DUE_DATE");
                break;
            // Stores the raw priority and a mapped importance, which falls back to 0 when the
            // priority has no entry in the map.
            case 590:
                final int exchangePriority = getValueInt();
                final int importance = TasksContract.Tasks.TASK_IMPORTANCE_MAP_FROM_EAS_TO_NOTEPAD
                        .get(exchangePriority, 0);
                cv.put("exchange_priority", exchangePriority);
                cv.put("importance", importance);
                break;
            case 606:
                putContentValue(cv, "start_date", "TASK_START_DATE");
                break;
            case 607:
                putContentValue(cv, "utc_start_date", "TASK_UTC_START_DATE");
                break;
            // This value goes into "body", the column that isValidTaskValues and fixSubjectValue
            // treat as the subject.
            case 608:
                String title = getValue();
                cv.put("body", title);
                break;
            case 1098:
                bodyParser(cv);
                break;
            case 603:
                String reminderSet = getValue();
                cv.put("reminder_type", reminderSet);
                break;
            // A parse failure or any other exception is logged, reminder_time is left unset and
            // the task is kept.
            case 604:
                try {
                    long remindrTimeValue = Utility.parseEmailDateTimeToMillis(getValue());
                    cv.put("reminder_time", remindrTimeValue);
                    LogUtils.debug(TAG, "TASK_REMINDER_TIME end utcReminderTime: %s",
                            remindrTimeValue);
                } catch (ParseException e) {
                    LogUtils.warn(TAG, "Parse error for TASK_REMINDER_TIME field.");
                } catch (Exception e) {
                    LogUtils.warn(TAG, "Exception: %s", e.getClass().getName());
                }
                break;
            default:
                skipTag();
        }
    }

    /*
     * Logs only the column names of an invalid task, not their values.
     */
    private void logTaskColumns(ContentValues cv, String condition) {
        // Builds a log line such as "...Columns = body/complete/", with a slash after each key.
        StringBuilder tempLog = new StringBuilder("Task invalid, " + condition
                + ", skipping: Columns = ");
        for (Map.Entry<String, Object> entry : cv.valueSet()) {
            tempLog.append(entry.getKey());
            tempLog.append('/');
        }
        LogUtils.debug(TAG, tempLog.toString());
    }

    /**
     * Substitutes an empty string when no subject was parsed, so the stored body is never null.
     */
    private void fixSubjectValue(ContentValues values) {
        String subject = values.getAsString("body");
        if (subject == null) {
            values.put("body", "");
        }
    }

    /**
     * Returns false for null values, a missing body, or complete equal to 1 with no
     * date_completed; for example, complete=1 without a date fails, while complete=0 without a
     * date passes.
     */
    boolean isValidTaskValues(ContentValues values) {
        if (values == null) {
            LogUtils.error(TAG, "isValidTaskValues -> contentValues == null");
            return false;
        }
        boolean valid = true;
        // Check whether the task contains subject
        String subject = values.getAsString("body");
        if (subject == null) {
            logTaskColumns(values, "SUBJECT is none");
            valid = false;
        }
        // Check whether the task contains completed date
        if ((values.containsKey("complete"))
                && (values.getAsInteger("complete").intValue() == 1)
                && !values.containsKey("date_completed")) {
            logTaskColumns(values, "Exception missing COMPLETED DATE");
            valid = false;
        }
        return valid;
    }

    /**
     * Walks the children of the body element and keeps the value of tag 1099, with the last one
     * winning if it appears more than once. A missing value becomes "", and CRLF line endings
     * become LF before the text is stored as description.
     */
    private void bodyParser(ContentValues cv) throws IOException {
        String note = null;
        while (hasElement(nextTag(1098))) {
            switch (tag) {
                case 1094:
                    break;
                case 1099:
                    note = getValue();
                    break;
                default:
                    skipTag();
            }
        }
        if (note == null) {
            note = "";
        }
        note = note.replace("\r\n", "\n");
        cv.put("description", note);
    }

    /**
     * The server id is read from its own tag and must come before the data element; if it does
     * not, addTask stores a null guid.
     */
    public void addParser(TaskOperationList ops) throws IOException {
        String serverId = null;
        while (hasElement(nextTag(7))) {
            switch (tag) {
                case 13:
                    try {
                        serverId = getValue();
                    } catch (Parser.BFException e) {
                        LogUtils.error(TAG, "The task node not sync because of IOException");
                    }
                    break;
                case 29:
                    // Remembers the list size so that a failure partway through the task can be
                    // rolled back.
                    int opsSizeBeforeTask = ops.size();
                    try {
                        addTask(serverId, ops);
                    } catch (Parser.BFException e) {
                        LogUtils.error(TAG, "The task node not sync because of IOException");
                        // Drops only what this task appended, so the rest of the batch survives
                        // and parsing continues with the next tag.
                        ops.subList(opsSizeBeforeTask, ops.size()).clear();
                    }
                    break;
                default:
                    skipTag();
            }
        }
    }

    /**
     * Each server id tag queues one delete, matched by account, type and local row id; an id with
     * no local row is logged and skipped.
     */
    public void deleteParser(TaskOperationList ops) throws IOException {
        while (hasElement(nextTag(9))) {
            switch (tag) {
                case 13:
                    String serverId = getValue();
                    LogUtils.info(TAG, "deleteParser->serverId: " + serverId);

                    long taskId = getTaskIdByServerId(serverId);
                    if (taskId == -1) {
                        LogUtils.error(TAG, "delete task from server fail, reason: can't find "
                                + "serverId %s in DB.", serverId);
                        break;
                    }

                    String selection = "name=? AND type=? AND _id=?";
                    String[] selectionArguments = { mAccount.mEmailAddress,
                            "com.android.email.exchange",
                            String.valueOf(taskId) };
                    ops.add(new AbstractSyncAdapter.Operation(ContentProviderOperation
                            .newDelete(mAsSyncAdapterTaskUri).withSelection(selection,
                                    selectionArguments)));
                    break;
                default:
                    skipTag();
            }
        }
    }

    /**
     * The server id seen most recently is used for the next data element; changeTask does nothing
     * for an id that has no local row.
     */
    public void changeParser(TaskOperationList ops) throws IOException {
        String serverId = null;
        while (hasElement(nextTag(8))) {
            switch (tag) {
                case 13:
                    serverId = getValue();
                    break;
                case 29:
                    LogUtils.debug(TAG, "changing task " + serverId);
                    changeTask(serverId, ops);
                    break;
                default:
                    skipTag();
            }
        }
    }

    @Override
    public void commandsParser() throws IOException {
        LogUtils.info(TAG, "commandsParser()");
        while (hasElement(nextTag(22))) {
            if (tag == 7) {
                addParser(mOps);
            } else if (tag == 9) {
                deleteParser(mOps);
            } else if (tag == 8) {
                changeParser(mOps);
            } else {
                skipTag();
            }
        }
    }

    @Override
    public void commit() throws IOException {
        try {
            // Save the new/changed/deleted tasks
            AbstractSyncAdapter.safeExecute(mContentResolver, "com.huawei.provider.notepad.exchange.task", mOps);
        } catch (RemoteException e) {
            LogUtils.error(TAG, e, "RemoteException->Failed saving ops to tasks provider for %s",
                    HwUtils.convertAddress(mAccount.mEmailAddress));
            throw new IOException("Remote exception caught; will retry");
        } catch (IllegalArgumentException e) {
            LogUtils.warn(TAG, e, "Failed saving ops to tasks provider for %s",
                    HwUtils.convertAddress(mAccount.mEmailAddress));
        }
    }

    @Override
    protected void wipe() {
        LogUtils.warn(TAG, "Wiping task folder for account %d", mAccount.mId);
        TaskAndNoteSyncHelper.deleteEasFolderFromNotepad(mContext, mAccount, mMailbox.mServerId,
                TasksContract.TaskFolders.CONTENT_URI);
    }

    /**
     * Gathers the client id and server id from one add reply. Only when both are present does it
     * queue an update that writes the server id as guid onto the local task found by client id.
     */
    public void addResponsesParser() throws IOException {
        String newClientId = null;
        String serverId = null;
        while (hasElement(nextTag(7))) {
            switch (tag) {
                case 12:
                    newClientId = getValue();
                    break;
                case 13:
                    serverId = getValue();
                    break;
                case 14:
                    // Read and discarded so that the parser moves past this element.
                    getValue();
                    break;
                default:
                    skipTag();
                    break;
            }
        }
        if (newClientId != null && serverId != null) {
            long taskId = getTaskIdByClientId(newClientId);
            if (taskId == -1) {
                LogUtils.error(TAG, "Write back serverId to DB fail, reason: can't find "
                        + "clientId %s in DB.", newClientId);
                return;
            }

            ContentValues cv = new ContentValues();
            cv.put("guid", serverId);

            String selection = "name=? AND type=? AND _id=?";
            String[] selectionArguments = { mAccount.mEmailAddress, "com.android.email.exchange",
                    String.valueOf(taskId) };
            mOps.add(new AbstractSyncAdapter.Operation(ContentProviderOperation.newUpdate(mAsSyncAdapterTaskUri)
                    .withSelection(selection, selectionArguments)
                    .withValues(cv)));
            LogUtils.debug(TAG, "New Task " + newClientId + " was given serverId: " + serverId);
        }
    }

    /**
     * Only logs the reply for a change; nothing is queued and no local row is touched.
     */
    public void changeResponsesParser() throws IOException {
        String serverId = null;
        String status = null;
        while (hasElement(nextTag(8))) {
            switch (tag) {
                case 13:
                    serverId = getValue();
                    break;
                case 14:
                    status = getValue();
                    break;
                default:
                    skipTag();
                    break;
            }
        }
        if (serverId != null && status != null) {
            LogUtils.debug(TAG, "Changed task " + serverId + " failed with status: " + status);
        }
    }

    @Override
    public void responsesParser() throws IOException {
        while (hasElement(nextTag(6))) {
            if (tag == 7) {
                addResponsesParser();
            } else if (tag == 8) {
                changeResponsesParser();
            } else {
                skipTag();
            }
        }
    }
}
