/*
 * Turns an Exchange ActiveSync notes sync response into a batch of content provider operations on
 * the notes table, then applies them in one commit. Server Add, Change and Delete commands become
 * inserts, updates and deletes through commandsParser, while responsesParser handles the server's
 * replies to client adds by writing the server id onto the local row found by its client id. Every
 * parser appends to the shared mOps list, so all parsing must finish before commit() runs.
 * Inserted rows carry the account email and the exchange type string, and each update, delete and
 * lookup selects on those two columns as well.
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
import com.android.emailcommon.utility.NotesContract;
import com.android.emailcommon.utility.Utility;
import com.android.exchange.eas.EasSyncNotes;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Parser for notes data from the server. Handles the addition, deletion, and changing of notes.
 *
 * @see com.android.exchange.adapter.Parser
 * @see com.android.exchange.adapter.AbstractSyncParser
 */
public class NoteSyncParser extends AbstractSyncParser {
    private static final String TAG = "NoteSyncParser";

    /**
     * Target URI for every insert, update, delete and lookup query in this parser.
     */
    private final Uri notesUri = NotesContract.Notes.CONTENT_URI;

    private Account mAccount;

    private Mailbox mMailbox;

    /**
     * Pending operation list that can reserve a slot for a note insert before the note's fields
     * are known.
     */
    protected static class NoteOperationList extends ArrayList<AbstractSyncAdapter.Operation> {

        private static final long serialVersionUID = 1L;

        /**
         * Appends a marker operation and returns its index so addNote can later replace or remove
         * it in place; with 3 ops already queued it returns 3 and the list grows to 4.
         */
        int newNote() {
            int offset = size();
            add(PLACEHOLDER_OPERATION);
            return offset;
        }
    }


    /**
     * Marker stored in each slot reserved by newNote; addNote overwrites it with the real insert
     * or removes it once the note's fields are parsed.
     */
    private static final AbstractSyncAdapter.Operation PLACEHOLDER_OPERATION =
            new AbstractSyncAdapter.Operation(ContentProviderOperation.newInsert(Uri.EMPTY));

    /**
     * Shared by the command and response parsers and executed as one batch in commit().
     */
    private final NoteOperationList mOps;


    public NoteSyncParser(Context context, ContentResolver contentResolver, InputStream in,
                          Mailbox mailbox, Account account) throws IOException {
        super(context, contentResolver, in, mailbox, account);
        mMailbox = mailbox;
        mOps = new NoteOperationList();
        mAccount = account;
    }

    @Override
    public void commit() throws IOException {
        // A RemoteException is rethrown as IOException so the caller sees a failure; an
        // IllegalArgumentException is only logged, so commit returns normally.
        try {
            // Execute our pending operations
            AbstractSyncAdapter.safeExecute(mContentResolver, "com.huawei.provider.notepad.exchange.note", mOps);
        } catch (RemoteException e) {
            throw new IOException("Remote exception caught; will retry");
        } catch (IllegalArgumentException e) {
            LogUtils.warn(TAG, e, "Failed saving ops to notes provider");
        }
    }

    /**
     * Reads each child of Commands up to its end tag and dispatches by token; unknown children are
     * skipped so the parser stays aligned on the next sibling.
     */
    @Override
    public void commandsParser() throws IOException {
        // 22: Commands, 7: Add, 8: Change, 9: Delete
        while (hasElement(nextTag(22))) {
            LogUtils.info(TAG, "commandsParser tag = " + tag);
            if (tag == 7) {
                addParser(mOps);
            } else if (tag == 8) {
                changeParser(mOps);
            } else if (tag == 9) {
                deleteParser(mOps);
            } else {
                skipTag();
            }
        }
    }

    /**
     * Only the account's email address is passed on, with no mailbox id.
     */
    @Override
    protected void wipe() {
        LogUtils.warn(TAG, "Wiping task for account %d", mAccount.mId);
        EasSyncNotes.wipeAccountFromContentProvider(mContext, mAccount.mEmailAddress);
    }


    /**
     * Handles the server's reply to a note added on the client: collects ClientId and ServerId,
     * finds the local row whose prefix_uuid equals the client id, and queues an update that stores
     * the server id as guid and clears dirty.
     */
    private void addResponsesParser() throws IOException {
        String serverId = null;
        String clientId = null;
        while (hasElement(nextTag(7))) {
            switch (tag) {
                case 12: // ClientId
                    clientId = getValue();
                    break;
                case 13: // ServerId
                    serverId = getValue();
                    break;
                case 14: // Status, read and ignored
                    getValue();
                    break;
                default:
                    skipTag();
            }
        }
        LogUtils.warn(TAG,"test: clientId = " + clientId + ", serverId = " + serverId);

        // Both ids are required; if either is missing, nothing is queued.
        if (clientId != null && serverId != null) {

            // Returns -1 when no row matches or the query threw, and then no update is queued.
            long clientRowId = getFirstNoteIdWithClientId(clientId);
            if (clientRowId < 0) {
                LogUtils.warn(TAG, "addResponsesParser failed, no record to be find, serverId = " + serverId);
                return;
            }

            ContentValues cv = new ContentValues();
            cv.put("name", mAccount.mEmailAddress);
            cv.put("type", "com.android.email.exchange");
            cv.put("guid", serverId);
            cv.put("dirty", "0");
            // Selecting on name and type as well as _id keeps the update within this account's
            // exchange notes.
            String selection = "name=? AND type=? AND _id=?";
            String[] selectionArgs = {mAccount.mEmailAddress,
                    "com.android.email.exchange",
                    String.valueOf(clientRowId)};
            mOps.add(new AbstractSyncAdapter.Operation(ContentProviderOperation
                    .newUpdate(notesUri)
                    .withSelection(selection, selectionArgs)
                    .withValues(cv)));
        }

    }


    /**
     * Only logs the result of a client change; no operation is queued, whatever the status.
     */
    private void changeResponsesParser() throws IOException {
        String serverId = null;
        String status = null;
        while (hasElement(nextTag(8))) {
            switch (tag) {
                case 13: // ServerId
                    serverId = getValue();
                    break;
                case 14: // Status
                    status = getValue();
                    break;
                default:
                    skipTag();
            }
        }
        if (serverId != null && status != null) {
            LogUtils.debug(TAG, "Changed notes " + serverId + " failed with status: " + status);
        }
    }

    /**
     * Reads each child of Responses; Add replies update local rows, Change replies are only
     * logged, anything else is skipped.
     */
    @Override
    public void responsesParser() throws IOException {
        // 6: Responses, 7: Add, 8: Change
        while (hasElement(nextTag(6))) {
            LogUtils.info(TAG,"responsesParser tag = " + tag);
            if (tag == 7) {
                addResponsesParser();
            } else if (tag == 8) {
                changeResponsesParser();
            } else {
                skipTag();
            }
        }
    }


    /**
     * Handle an add command from the server
     * @param ops the array of pending Notes operations
     * @throws IOException
     */
    private void addParser(NoteOperationList ops) throws IOException {
        // ServerId is only known if it appears before ApplicationData; otherwise addNote runs with
        // a null serverId and the insert gets a null guid.
        String serverId = null;
        while (hasElement(nextTag(7))) {
            switch (tag) {
                case 13: // ServerId
                    try {
                        serverId = getValue();
                    } catch (Parser.BFException e) {
                        LogUtils.error(TAG, "The task node not sync because of IOException");
                    }
                    break;
                case 29: // ApplicationData
                    // Remembers the list size so a failed addNote can roll back whatever it
                    // appended; with 5 ops queued, a reserved slot at index 5 is removed by
                    // subList(5, 6).clear(), restoring size 5.
                    int opsSize = ops.size();
                    try {
                        addNote(serverId, ops);
                    } catch (Parser.BFException e) {
                        LogUtils.error(TAG, "The task node not sync because of IOException");
                        ops.subList(opsSize, ops.size()).clear();
                    }
                    break;
                default:
                    skipTag();
            }
        }
    }


    /**
     * Handle delete command from the server
     * @param ops the array of pending Notes operations
     * @throws IOException
     */
    private void deleteParser(NoteOperationList ops) throws IOException {
        // Each ServerId is looked up within this account and mailbox and becomes a delete of that
        // local _id.
        while (hasElement(nextTag(9))) {
            if (tag == 13) {
                String serverId = getValue();
                long noteId = getFirstNoteIdWithServerId(serverId);
                // When no local row matches, the method returns at once without queuing a delete.
                if (noteId < 0) {
                    LogUtils.warn(TAG, "del failed, no record to be find, serverId = " + serverId);
                    return;
                }
                String selection = "name=? AND type=? AND _id=?";
                String[] selectionArgs = {mAccount.mEmailAddress,
                        "com.android.email.exchange",
                        String.valueOf(noteId)};
                ops.add(new AbstractSyncAdapter.Operation(ContentProviderOperation.newDelete(
                        notesUri)
                        .withSelection(selection, selectionArgs)));
            } else {
                skipTag();
            }
        }
    }


    /**
     * Handle change command from the server
     * @param ops the array of pending Notes operations
     * @throws IOException
     */
    private void changeParser(NoteOperationList ops) throws IOException {
        // As in addParser, serverId must precede ApplicationData to be used by changeNote.
        String serverId = null;
        while (hasElement(nextTag(8))) {
            switch (tag) {
                case 13: // ServerId
                    serverId = getValue();
                    break;
                case 29: // ApplicationData
                    LogUtils.debug(TAG, "changing notes " + serverId);
                    changeNote(serverId, ops);
                    break;
                default:
                    skipTag();
            }
        }
    }

    /**
     * Handle the update of existing Notes
     * @param serverId the serverId of the Notes to change
     * @param ops the array of pending Notes operations
     * @throws IOException
     */
    private void changeNote(String serverId, NoteOperationList ops) throws
            IOException {
        LogUtils.info(TAG, "changeNote :serverId = " + serverId);
        // A change for a note with no local row is turned into an insert through addNote, so the
        // server's data still reaches the provider.
        long noteId = getFirstNoteIdWithServerId(serverId);
        if(noteId < 0){
            LogUtils.warn(TAG, "there is no record in local, add here. serverId = %s", serverId);
            addNote(serverId, ops);
            return;
        }
        // The update writes only name, type and the parsed fields, so guid, collectionId and dirty
        // keep their stored values.
        ContentValues values = new ContentValues();
        values.put("name", mAccount.mEmailAddress);
        values.put("type", "com.android.email.exchange");

        while (hasElement(nextTag(29))) {
            dueTag(values);
        }
        // A change without a Subject therefore writes an empty title over any existing one.
        fixSubjectValue(values);

        String selection = "name=? AND type=? AND _id=?";
        String[] selectionArgs = {mAccount.mEmailAddress,
                "com.android.email.exchange", String.valueOf(noteId)};
        ops.add(new AbstractSyncAdapter.Operation(ContentProviderOperation.newUpdate(notesUri)
                .withSelection(selection, selectionArgs).withValues(values)));

    }

    /**
     * Handle the addition of a new Note on the server
     * @param serverId the serverId of the new note
     * @param ops the array of pending Notes operations
     * @throws IOException
     */
    private void addNote(String serverId, NoteOperationList ops) throws IOException {
        // Builds the insert values from fixed columns plus whatever dueTag parses from each
        // ApplicationData child.
        LogUtils.info(TAG, "addNote : ; serverId = " + serverId);
        ContentValues values = new ContentValues();
        values.put("guid", serverId);
        values.put("dirty", 0);
        values.put("name", mAccount.mEmailAddress);
        values.put("type", "com.android.email.exchange");
        values.put("collectionId", mMailbox.mServerId);
        // Stays -1 when ApplicationData has no children, in which case nothing is queued for this
        // note.
        int addOpIndex = -1;
        boolean first = true;
        while (hasElement(nextTag(29))) {
            if (first) {
                // The slot is reserved on the first child only, before dueTag parses it.
                addOpIndex = ops.newNote();
            }
            dueTag(values);
            first = false;
        }
        LogUtils.debug(TAG, "parser data:" + values);
        if (addOpIndex >= 0) {
            // Must run before isValidNoteValues, which calls isEmpty() on the title.
            fixSubjectValue(values);
            // If we've got valid column data, set the value; otherwise, drop the note
            if (isValidNoteValues(values)) {
                ops.set(addOpIndex, new AbstractSyncAdapter.Operation(
                        ContentProviderOperation.newInsert(notesUri)
                                .withValues(values)));
            } else {
                // Otherwise, remove the note insert from the list
                int addOpCount = ops.size() - addOpIndex;
                LogUtils.debug(TAG, "Removing " + addOpCount + " inserts from ops list");
                for (int i = 0; i < addOpCount; i++) {
                    ops.remove(addOpIndex);
                }
            }
        }
    }


    /**
     * Handle a single child tag of the note's ApplicationData
     */
    private void dueTag(ContentValues values) throws IOException {
        // Each child token fills one or more columns; tokens not listed are skipped whole.
        switch (tag) {
            case 1098: // Body
                bodyParser(values);
                break;
            case 1480: // Categories
                categoriesParser(values);
                break;
            case 1479: // LastModifiedDate
                try {
                    // An unparseable date is logged and leaves modified unset rather than failing
                    // the note.
                    long time = Utility.parseDateTimeToCalendar(getValue()).getTimeInMillis();
                    values.put("modified", time);
                } catch (ParseException e) {
                    LogUtils.warn(TAG, "Parse error for LAST_MODIFIED_DATE field, catch ParseException.");
                }
                break;
            case 1477: // Subject
                final String subject = getValue();
                values.put("title", subject);
                break;
            default:
                // Ignore tags that we don't handle
                skipTag();
                break;
        }
    }


    /**
     * Logs only the column names, separated by slashes, not their values.
     */
    private void logNoteColumns(ContentValues cv, String reason) {
        StringBuilder sb = new StringBuilder("Note invalid, " + reason +
                ", skipping: Columns = ");
        for (Map.Entry<String, Object> entry : cv.valueSet()) {
            sb.append(entry.getKey());
            sb.append('/');
        }
        LogUtils.debug(TAG, sb.toString());
    }

    /**
     * Guarantees a non-null title so later checks can call isEmpty() on it.
     */
    private void fixSubjectValue(ContentValues cv) {
        if (cv.getAsString("title") == null) {
            cv.put("title", "");
        }
    }

    // A note is valid when it has a title or content
    private boolean isValidNoteValues(ContentValues cv) {
        // Requires fixSubjectValue to have run, since a null title would throw here.
        String subject = cv.getAsString("title");
        String body = cv.getAsString("content");
        // For example, title "" with content null or "" is rejected, while title "" with content
        // "x" is kept.
        if(subject.isEmpty() && (body == null || body.isEmpty())){
            logNoteColumns(cv, "notes is invalid");
            return false;
        }
        return true;
    }

    /**
     * Set up the body type and content columns
     * @param values the ContentValues for this Note
     * @throws IOException
     */
    private void bodyParser(ContentValues values) throws IOException {
        // Type is stored as the raw string in body_type; Data becomes content.
        String body = null;
        while (hasElement(nextTag(1098))) {
            switch (tag) {
                case 1094: // Type
                  values.put("body_type", getValue());
                  break;
                case 1099: // Data
                    body = getValue();
                    break;
                default: skipTag();
            }
        }
        // Line breaks are normalized, so "a\r\nb" is stored as "a\nb"; a Body without Data still
        // writes an empty content column.
        if(body != null){
            body = body.replaceAll("\r\n","\n");
        } else {
            body = "";
        }
      values.put("content", body);
    }


    /**
     * Get categories from the server and add them to the values
     * @param values the ContentValues for this Note
     * @throws IOException
     */
    private void categoriesParser(ContentValues values) throws IOException {
        // Each category value is followed by one backslash, so "A" and "B" give "A\B\"; an empty
        // Categories element still writes an empty string.
        StringBuilder categoriesId = new StringBuilder();
        while (hasElement(nextTag(1480))) {
            if (tag == 1481) { // Category
                categoriesId.append(getValue());
                categoriesId.append("\\");
            } else {
                skipTag();
            }
        }
        values.put("categories_id", categoriesId.toString());
    }

    /**
     * Returns the first matching row's id from the first column of ID_PROJECTION, or -1 when
     * nothing matches or the query throws; errors are logged by class name only and the cursor is
     * closed in every case.
     */
    private long getFirstNoteIdWithServerId(String serverId) {
        long noteId = -1;
        Cursor c = null;

        try {
            c = getServerIdCursor(serverId);
            // The null check covers a query that returns no cursor.
            if (c != null && c.moveToFirst()) {
                noteId = c.getLong(0);
            }
        } catch (IllegalArgumentException | SQLiteException | SecurityException e) {
            LogUtils.error(TAG, "getFirstNoteIdWithServerId-> exception: %s", e.getClass().getName());
        } catch (Exception e) {
            LogUtils.error(TAG, "getFirstNoteIdWithServerId-> Unknown exception: %s", e.getClass().getName());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return noteId;
    }

    /**
     * Same pattern as getFirstNoteIdWithServerId, but matched on the client id instead of the
     * server id.
     */
    private long getFirstNoteIdWithClientId(String clientId) {
        long noteId = -1;
        Cursor c = null;

        try {
            c = getClientIdCursor(clientId);
            if (c != null && c.moveToFirst()) {
                noteId = c.getLong(0);
            }
        } catch (IllegalArgumentException | SQLiteException | SecurityException e) {
            LogUtils.error(TAG, "getFirstNoteIdWithClientId-> exception: %s", e.getClass().getName());
        } catch (Exception e) {
            LogUtils.error(TAG, "getFirstNoteIdWithClientId-> Unknown exception: %s", e.getClass().getName());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return noteId;
    }


    private Cursor getServerIdCursor(String serverId) {
        // Matching on collectionId as well as guid keeps a server id from another mailbox of the
        // same account from matching.
        String selection = "name=? AND type=? AND collectionId=? AND guid=?";
        String[] selectionArgs = {mAccount.mEmailAddress,
                "com.android.email.exchange",
                mMailbox.mServerId,
                serverId};
        return mContentResolver.query(notesUri,
                NotesContract.Notes.ID_PROJECTION,
                selection, selectionArgs, null);
    }

    private Cursor getClientIdCursor(String clientId) {
        // Unlike the server id lookup, this one is not limited to the current mailbox.
        String selection = "name=? AND type=? AND prefix_uuid=?";
        String[] selectionArgs = {mAccount.mEmailAddress,
                "com.android.email.exchange",
                clientId};
        return mContentResolver.query(notesUri,
                NotesContract.Notes.ID_PROJECTION,
                selection, selectionArgs, null);
    }

}
