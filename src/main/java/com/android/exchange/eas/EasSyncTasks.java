/*
 * Uploads locally changed tasks from a notepad content provider to an Exchange server, then marks
 * them clean and stores the Exchange priority that was sent. The constructor creates the account
 * and folder entries, and setSyncOptions, on non-initial syncs, writes the window options before
 * setUpsyncCommands walks the dirty tasks, writing a create, delete or update for each. Every sent
 * row's full ContentValues is kept in mSyncedTaskList, because cleanup needs its _id, importance
 * and data2 to write dirty=0 and, when the importance changed, exchange_priority. sendTask fills
 * each create or update with the body, description, importance, completion and reminder fields.
 */
package com.android.exchange.eas;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.EntityIterator;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.TasksContract;
import com.android.exchange.adapter.AbstractSyncParser;
import com.android.exchange.adapter.Serializer;
import com.android.exchange.adapter.TaskSyncParser;
import com.huawei.email.provider.TaskAndNoteSyncHelper;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.exchange.utility.TasksEntity;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync operation for tasks.
 */
public class EasSyncTasks extends EasSyncCollectionTypeBase {
    private static final String TAG = "Exchange->EasSyncTasks";

    /**
     * Account type shared by the account-manager account, the dirty-task query, the updates in
     * cleanup and the folder creation and deletion calls.
     */
    private static final String ACCOUNT_TYPE = "com.android.email.exchange";

    /**
     * List of tasks synced up in last operation.
     */
    private final ArrayList<ContentValues> mSyncedTaskList = new ArrayList<>();

    /**
     * Read only by isSyncEnable, to check whether task sync is turned on for this address.
     */
    private final Account mAccountManagerAccount;

    private final String mEmailAddress;

    public EasSyncTasks(Context context, com.android.emailcommon.provider.Account account, Mailbox inputMailbox) {
        mAccountManagerAccount =
                new Account(account.mEmailAddress, ACCOUNT_TYPE);
        mEmailAddress = account.mEmailAddress;
        // Makes sure the provider has an account entry and a folder for this mailbox before any
        // dirty-task query runs.
        TaskAndNoteSyncHelper.createAccountFolderToNotePadIfNotExist(context, mEmailAddress,
                ACCOUNT_TYPE, TasksContract.TaskAccount.CONTENT_URI);
        TaskAndNoteSyncHelper.createEasFolderToNotepadIfNeed(context, account, inputMailbox,
                TasksContract.TaskFolders.CONTENT_URI);
    }

    @Override
    public AbstractSyncParser getParser(final Context context,
                                        final com.android.emailcommon.provider.Account account,
                                        final Mailbox inputMailbox, final InputStream inputStream) throws IOException {
        // The server's reply is handed to TaskSyncParser together with this context's content
        // resolver.
        return new TaskSyncParser(context, context.getContentResolver(), inputStream, inputMailbox,
                account);
    }

    /**
     * Writes the sync options for a non-initial sync.
     *
     * @param serializer the serializer.
     * @param windowSize Sync window size.
     * @param ratio The ratio passed on to the PIM sync options.
     * @throws IOException thrown on Serializer.op*() failures.
     */
    protected void setNonInitialSyncOptions(final Serializer serializer, final int windowSize,
            final double ratio) throws IOException {
        // windowSize 51 gives 510, which is sent as is; 52 gives 520, which is sent as 512; 53
        // gives 530, which throws and ends the options write.
        int realWindowSize = windowSize * 10;
        if (realWindowSize > 522) {
            throw new IOException("Max window size reached and still no data");
        }
        setPimSyncOptions(serializer, null, ratio, realWindowSize >= 512 ? 512 : realWindowSize);
    }

    /**
     * Position tasks cursors to do upsyncs.
     *
     * @param context The {@link Context} to use
     * @param serializer The {@link Serializer} to use.
     * @param collectionId The collection we're working in.
     * @throws IOException thrown on Serializer.op*() failures.
     */
    protected void setUpsyncCommands(final Context context, final Serializer serializer,
            final String collectionId) throws IOException {
        // Any null argument writes nothing and records nothing, so cleanup later has no rows to
        // mark.
        if (context == null || serializer == null || collectionId == null) {
            LogUtils.warn(TAG, "param is invalid.");
            return;
        }

        EntityIterator iterator = null;
        try {
            final Optional<Cursor> cursor = TasksContract
                    .getDirtyTasksByCollectionId(context, mEmailAddress,
                            ACCOUNT_TYPE, collectionId);
            // An empty Optional returns before the commands block is opened, so nothing is
            // written.
            if (!cursor.isPresent()) {
                return;
            }
            // The iterator passed in is still null, and a present Optional never holds null, so a
            // new iterator is always built over the cursor here.
            iterator = getTaskIterator(iterator, cursor.get());
            boolean isFirst = true;
            while (iterator.hasNext()) {
                final Entity entity = iterator.next();
                final ContentValues entityValues = entity.getEntityValues();
                // The client id is computed for every row but used only by the create branch; a
                // row without notes_id gets a fresh random UUID on each sync.
                final String clientId = getClientId(entityValues);
                // refreshIsFirst opens the commands block only while isFirst is true and always
                // returns false, so the block is opened exactly once, on the first row.
                isFirst = refreshIsFirst(serializer, isFirst);
                final String serverId = entityValues.getAsString("guid");
                // A missing guid makes the row a create; otherwise a delete_flag of 1 makes it a
                // delete, and any other value makes it an update keyed by the guid.
                if (serverId == null) {
                    handleAddData(serializer, clientId);
                } else if (entityValues.getAsInteger("delete_flag") == 1) {
                    LogUtils.info(TAG, "setUpsyncCommands->delete serverId: %s", serverId);
                    // The delete element is closed here and the data section is skipped, but the
                    // row is still recorded so that cleanup marks it clean.
                    serializer.start(9).data(13, serverId).end();
                    mSyncedTaskList.add(entityValues);
                    continue;
                } else {
                    LogUtils.info(TAG, "setUpsyncCommands->update serverId: %s", serverId);
                    serializer.start(8).data(13, serverId);
                }
                // The create or update element is still open: this opens the data section,
                // sendTask fills it, and end().end() closes the data section and then the command
                // element.
                serializer.start(29);
                sendTask(entity, serializer);
                serializer.end().end();
                mSyncedTaskList.add(entityValues);
            }
            // The block is closed only if the first row opened it, so a cursor with no rows
            // produces no empty commands block.
            if (!isFirst) {
                serializer.end();
            }
        } catch (IllegalArgumentException | SQLiteException | SecurityException e) {
            LogUtils.error(TAG, "setUpsyncCommands-> exception: %s", e.getClass().getName());
        } catch (Exception e) {
            LogUtils.error(TAG, "setUpsyncCommands-> Unknown exception: %s",
                    e.getClass().getName());
        } finally {
            if (iterator != null) {
                iterator.close();
            }
        }
    }

    /**
     * Returns a new iterator over the cursor, or the passed iterator unchanged when the cursor is
     * null.
     */
    private EntityIterator getTaskIterator(EntityIterator iterator, Cursor cursor) {
        if (cursor != null) {
            iterator = TasksEntity.newEntityIterator(cursor);
        }
        return iterator;
    }

    private boolean refreshIsFirst(Serializer serializer, boolean isFirst) throws IOException {
        if (isFirst) {
            // Opens the commands block once, before the first change
            serializer.start(22);
            LogUtils.debug(TAG, "Sending Tasks changes to the server");
        }
        return false;
    }

    /**
     * Prefers the stored notes_id, so a task keeps the same client id across attempts as long as
     * that column is set.
     */
    private String getClientId(ContentValues entityValues) {
        String clientId = entityValues.getAsString("notes_id");
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
        }
        return clientId;
    }

    /**
     * Leaves the create element open; the caller adds the data section and then closes both.
     */
    private void handleAddData(Serializer serializer, String clientId) throws IOException {
        LogUtils.info(TAG, "setUpsyncCommands->add clientId: %s", clientId);
        serializer.start(7).data(12, clientId);
    }

    /**
     * Add tasks values to serializer.
     *
     * @param entity Entity data of tasks entity.
     * @param serializer The serializer writes data to server.
     * @throws IOException exception while upsyncing data.
     */
    private void sendTask(final Entity entity, final Serializer serializer) throws IOException {
        ContentValues entityValues = entity.getEntityValues();
        // The body column is written on every create and update, before any of the optional
        // fields.
        serializer.data(608, entityValues.getAsString("body"));
        if (entityValues.containsKey("description")) {
            String taskDescription = entityValues.getAsString("description");
            // Only present descriptions are sent, with line breaks converted to CRLF, so a\nb
            // becomes a\r\nb.
            taskDescription = taskDescription.replaceAll("\n", "\r\n");
            serializer.start(1098);
            serializer.data(1094, "1").data(1099, taskDescription);
            serializer.end();
        }
        if (entityValues.containsKey("importance")) {
            final int notepadImportance = entityValues.getAsInteger("importance");
            // Importance is sent only when it differs from what the Exchange priority stored in
            // data2 maps to; it is translated back with 1 as the fallback value of the lookup, and
            // when data2 is null nothing is sent.
            if (isNotepadImportanceChanged(entityValues.getAsString("data2"),
                    notepadImportance)) {
                serializer.data(590, Integer.toString(
                        TasksContract.Tasks.TASK_IMPORTANCE_MAP_FROM_NOTEPAD_TO_EAS.get(
                                notepadImportance, 1)));
            }
        }
        if (entityValues.containsKey("complete")) {
            int complete = entityValues.getAsInteger("complete");
            Long completeTime = entityValues.getAsLong("date_completed");
            // Completion is written only for complete == 1 together with a completion time; an
            // incomplete task, or a completed one without a time, sends no completion fields.
            if (complete == 1 && completeTime != null) {
                serializer.data(586, Integer.toString(complete));
                serializer.data(587, formatEasDate(completeTime));
            }
        }
        if (entityValues.containsKey("reminder_type")) {
            // A reminder_type of 1 sends the flag "1" and the time, but only when a time is
            // stored; any other type sends "0", and a type of 1 without a time sends nothing.
            if (entityValues.getAsInteger("reminder_type") == 1) {
                Long reminderTime = entityValues.getAsLong("reminder_time");
                if (reminderTime != null) {
                    serializer.data(603, "1");
                    serializer.data(604, formatEasDate(reminderTime));
                }
            } else {
                serializer.data(603, "0");
            }
        }
    }

    private String formatEasDate(Long reminderTime) {
        // Formats milliseconds as a GMT timestamp with the milliseconds fixed as the literal
        // .000Z, so 0 gives 1970-01-01T00:00:00.000Z and 86400000 gives 1970-01-02T00:00:00.000Z;
        // the fixed English locale keeps the output independent of the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.'000Z'", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(new Date(reminderTime));
    }

    @Override
    public void cleanup(final Context context, final com.android.emailcommon.provider.Account account) {
        // A null context returns before the list is cleared, so the recorded rows stay for a later
        // call.
        if (context == null) {
            return;
        }
        if (!mSyncedTaskList.isEmpty()) {
            final ContentValues cv = new ContentValues();
            // One ContentValues is reused for every row, and dirty=0 is written for every row,
            // whether it was created, updated or deleted.
            cv.put("dirty", 0);
            final int listSize = mSyncedTaskList.size();
            ContentValues contentValues;
            long id;
            for (int i = 0; i < listSize; i++) {
                contentValues = mSyncedTaskList.get(i);
                id = contentValues.getAsLong("_id");
                int notepadImportance = contentValues.getAsInteger("importance");
                if (isNotepadImportanceChanged(contentValues.getAsString("data2"),
                        notepadImportance)) {
                    // Stores the Exchange priority that sendTask sent for this row, computed
                    // through the same comparison and mapping with the same fallback of 1.
                    cv.put("exchange_priority",
                            TasksContract.Tasks.TASK_IMPORTANCE_MAP_FROM_NOTEPAD_TO_EAS
                                    .get(notepadImportance, 1));
                } else {
                    // Removing the key keeps the priority of an earlier row in the reused
                    // ContentValues from being written to this one.
                    cv.remove("exchange_priority");
                }
                TasksContract.updateTasksById(context, mEmailAddress,
                        ACCOUNT_TYPE, id, cv);
            }
        }
        // Clearing the list keeps rows from this exchange from being updated again after the next
        // one.
        mSyncedTaskList.clear();
    }

    /**
     * Delete this account's folder from the notepad application.
     *
     * @param context The {@link Context} to use.
     * @param emailAddress The name of this account to delete tasks from.
     */
    public static void wipeAccountFromContentProvider(final Context context,
                                                      final String emailAddress) {
        // With a null context, a warning is logged and nothing is deleted.
        if (context == null) {
            LogUtils.warn(TAG, "wipeAccountFromContentProvider->context is null and return");
            return;
        }
        // Uses the same account type and task account URI as the creation call in the constructor.
        TaskAndNoteSyncHelper.deleteAccountFolderFromNotePad(context, emailAddress,
                ACCOUNT_TYPE, TasksContract.TaskAccount.CONTENT_URI);
    }

    @Override
    public void setSyncOptions(final Context context, final Serializer serializer,
            final double ratio, final com.android.emailcommon.provider.Account account,
            final Mailbox mailbox, final boolean isInitialSync, final int windowSize) throws IOException {
        // Initial syncs write nothing here; later syncs write the window options first and then
        // the upsync commands.
        if (!isInitialSync) {
            setNonInitialSyncOptions(serializer, windowSize, ratio);
            setUpsyncCommands(context, serializer, mailbox.mServerId);
        }
    }

    @Override
    protected boolean isSyncEnable() {
        // Returns the sync-enabled setting of the account-manager account for the task authority
        // string.
        return HwUtils.isSyncEnable(mAccountManagerAccount, "com.huawei.provider.notepad.exchange.task");
    }

    @Override
    public int getTrafficFlag() {
        return 786432;
    }

    /**
     * Returns true if notepad importance in task data is different from importance mapped of eas priority
     *
     * @param taskData The data in task
     * @param notepadImportance The importance in notepad
     * @return true if notepad importance in task data is different from importance mapped of eas priority
     */
    private boolean isNotepadImportanceChanged(final String taskData, final int notepadImportance) {
        // A null string counts as unchanged; text that is not valid JSON also ends as unchanged
        // after the exception is logged, while a JSON object without a data2 key, such as {},
        // counts as changed.
        if (taskData == null) {
            return false;
        }
        try {
            final JSONObject jsonObject = new JSONObject(taskData);
            if (!jsonObject.has("data2")) {
                LogUtils.info(TAG, "isNotepadImportanceChanged->json doesn't has data2, return true");
                return true;
            }
            final int easPriority = jsonObject.getInt("data2");
            // The stored priority is mapped to a notepad importance with 0 as the fallback, and
            // any difference from the current importance counts as a change.
            final int oldNotepadImportance = TasksContract.Tasks.TASK_IMPORTANCE_MAP_FROM_EAS_TO_NOTEPAD
                    .get(easPriority, 0);
            if (notepadImportance != oldNotepadImportance) {
                LogUtils.info(TAG, "isNotepadImportanceChanged->notepad importance changed, oldNotepadImportance:%d"
                        + ", notepadImportance:%d", oldNotepadImportance, notepadImportance);
                return true;
            }
        } catch (final JSONException e) {
            LogUtils.error(TAG, "isNotepadImportanceChanged->JSONException : %s", e.getClass().getName());
        }
        return false;
    }
}
