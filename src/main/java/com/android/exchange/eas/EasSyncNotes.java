/*
 * Uploads locally changed notes from a notepad content provider to an Exchange server and clears
 * their dirty flag afterwards. The constructor makes sure the provider holds an account entry and
 * a folder for this mailbox. On non-initial syncs, setSyncOptions writes the window options and
 * then, through setUpsyncCommands, handleData and sendNote, one serialized command per dirty note,
 * recording each sent row id in mSyncedIdList. cleanup must run after the exchange to mark those
 * rows clean and empty the list, and getParser supplies the parser that handles the server's
 * reply.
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
import com.android.emailcommon.utility.NotesContract;
import com.android.exchange.adapter.AbstractSyncParser;
import com.android.exchange.adapter.NoteSyncParser;
import com.android.exchange.adapter.Serializer;
import com.huawei.email.provider.TaskAndNoteSyncHelper;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.exchange.utility.NotesEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Optional;
import java.util.StringTokenizer;

/**
 * Sync operation for notes.
 *
 */
public class EasSyncNotes extends EasSyncCollectionTypeBase {
    private static final String TAG = "Exchange->EasSyncNotes";

    /**
     * Account type shared by the account-manager account, every provider query and update, and the
     * folder creation and deletion calls, so all of them address the same notepad account.
     */
    private static final String ACCOUNT_TYPE = "com.android.email.exchange";

    /**
     * List of notes synced up in last operation.
     */
    private final ArrayList<Long> mSyncedIdList = new ArrayList<>();

    /**
     * Built from the email address and ACCOUNT_TYPE; in this class it is read only by
     * isSyncEnable.
     */
    private final Account mAccountManagerAccount;

    /**
     * Together with ACCOUNT_TYPE, selects this account's rows in the dirty-note query and in the
     * updates done by cleanup.
     */
    private final String mEmailAddress;

    /**
     * Constructor.
     * @param context The {@link Context} to use.
     * @param account The {@link com.android.emailcommon.provider.Account} to sync.
     * @param inputMailbox The {@link Mailbox} to sync.
     */
    EasSyncNotes(final Context context, final com.android.emailcommon.provider.Account account,
            final Mailbox inputMailbox) {
        mAccountManagerAccount = new Account(account.mEmailAddress,
                ACCOUNT_TYPE);
        mEmailAddress = account.mEmailAddress;
        // Both folder-creation calls run here, before any sync method, so an account entry and a
        // folder for this mailbox exist by the time dirty notes are queried.
        TaskAndNoteSyncHelper.createAccountFolderToNotePadIfNotExist(context, mEmailAddress,
                ACCOUNT_TYPE, NotesContract.NotesAccount.CONTENT_URI);
        TaskAndNoteSyncHelper.createEasFolderToNotepadIfNeed(context, account, inputMailbox,
                NotesContract.NotesFolders.CONTENT_URI);
    }

    @Override
    public void cleanup(final Context context, final com.android.emailcommon.provider.Account account) {
        // A null context returns before the list is cleared, so the recorded ids are kept for a
        // later cleanup call.
        if (context == null) {
            return;
        }
        if (!mSyncedIdList.isEmpty()) {
            // One ContentValues holding dirty=0 is reused for every id, and deleted notes are
            // marked clean just like created or updated ones, since handleData records both.
            final ContentValues cv = new ContentValues();
            cv.put("dirty", 0);
            for (long id : mSyncedIdList) {
                NotesContract.updateNotesById(context, mEmailAddress,
                        ACCOUNT_TYPE, id, cv);
            }
        }

        // Clearing the list keeps ids from this exchange from being marked again after the next
        // one.
        mSyncedIdList.clear();
    }

    private void setNonInitialSyncOptions(final Serializer serializer, final int windowSize,
            final double ratio) throws IOException {
        // The window grows tenfold and is capped at 512, while values up to 522 are still
        // accepted: windowSize 52 gives 520, which is sent as 512, and windowSize 53 gives 530,
        // which aborts with an IOException.
        int realWindowSize = windowSize * 10;
        if (realWindowSize > 522) {
            throw new IOException("Max window size reached and still no data");
        }
        setPimSyncOptions(serializer, null, ratio, Math.min(realWindowSize, 512));
    }

    /**
     * Position notes cursors to do upsyncs.
     * @param context The {@link Context} to use.
     * @param serializer The {@link Serializer} to use.
     * @param collectionId The server ID of the mailbox we're working on
     */
    private void setUpsyncCommands(final Context context, final Serializer serializer,
            final String collectionId) {
        EntityIterator iterator = null;
        try {
            final Optional<Cursor> notesCursor = NotesContract.getDirtyNotesByServerId(context,
                    mEmailAddress, ACCOUNT_TYPE, collectionId);
            // An empty Optional means there is nothing to upload, so no commands block is written
            // at all.
            if (!notesCursor.isPresent()) {
                return;
            }

            iterator = NotesEntity.newEntityIterator(notesCursor.get());
            handleData(serializer, iterator);
        } catch (IllegalArgumentException | SQLiteException | SecurityException e) {
            LogUtils.error(TAG, "setUpsyncCommands-> exception: %s", e.getClass().getName());
        } catch (Exception e) {
            LogUtils.error(TAG, "setUpsyncCommands-> Unknown exception: %s", e.getClass().getName());
        } finally {
            if (iterator != null) {
                iterator.close();
            }
        }
    }

    /**
     * Writes one command per dirty note inside a single commands block that is opened lazily on
     * the first row and closed at the end only if it was opened, so a query with no rows adds no
     * empty block; each row's _id is appended to mSyncedIdList after its command is written.
     */
    private void handleData(final Serializer serializer, final EntityIterator iterator)
            throws IOException {
        boolean isFirst = true;
        while (iterator.hasNext()) {
            if (isFirst) {
                // Opens the commands block once, before the first change
                serializer.start(22);
                LogUtils.info(TAG, "Sending notes changes to the server");
                isFirst = false;
            }
            final Entity entity = iterator.next();
            final ContentValues entityValues = entity.getEntityValues();
            final String clientId = entityValues.getAsString("prefix_uuid");
            final long messageId = entityValues.getAsLong("_id");
            final String serverId = entityValues.getAsString("guid");
            // A missing guid means the server has never seen the note, so it is sent as a create
            // keyed by prefix_uuid; otherwise a delete_flag of 1 selects a delete, and any other
            // value an update keyed by the guid.
            if (serverId == null) {
                LogUtils.info(TAG, "Creating new notes with clientId: %s", clientId);
                serializer.start(7).data(12, clientId);
            } else if (entityValues.getAsInteger("delete_flag") == 1) {
                LogUtils.info(TAG, "Deleting notes with serverId: " + serverId);
                // The delete element is closed right away and the loop skips the data section
                // below, because a delete carries no note fields.
                serializer.start(9).data(13, serverId).end();
                mSyncedIdList.add(messageId);
                continue;
            } else {
                LogUtils.info(TAG, "Upsync change to notes with serverId: " + serverId);
                serializer.start(8).data(13, serverId);
            }

            // The create or update element is still open at this point: this opens the data
            // section, sendNote fills it, and the two end() calls close the data section and then
            // the command element.
            serializer.start(29);
            sendNote(entity, serializer);
            serializer.end().end();
            mSyncedIdList.add(messageId);
        }
        if (!isFirst) {
            serializer.end();
        }
    }

    /**
     * Add notes values to serializer.
     * @param entity Entity data of notes entity.
     * @param serializer The serializer writes data to server.
     * @throws IOException exception while upsyncing data.
     */
    private void sendNote(final Entity entity, final Serializer serializer) throws IOException {
        // Writes the body, title, message class and optional categories of one note into the data
        // section the caller has already opened.
        final ContentValues entityValues = entity.getEntityValues();
        LogUtils.debug(TAG, "entityValues = " + entityValues);
        String note;
        final String noteContent = entityValues.getAsString("content");
        if (noteContent != null) {
            // Line breaks are converted to CRLF before sending, so a\nb becomes a\r\nb; a null
            // content is sent as an empty body rather than being left out.
            note = noteContent.replaceAll("\n", "\r\n");
        } else {
            note = "";
        }
        LogUtils.debug(TAG, "note: %s", note);
        serializer.start(1098);
        // The body element carries the literal "1" alongside the converted text.
        serializer.data(1094, "1").data(1099, note);
        serializer.end();
        serializer.data(1477, entityValues.getAsString("title"));
        serializer.data(1478, "IPM.StickyNote");
        // categories_id holds names separated by backslashes, so Work\Home yields two 1481
        // entries, Work and Home; a value made only of backslashes yields no tokens, and then no
        // categories element is opened.
        if (entityValues.containsKey("categories_id")) {
            final StringTokenizer tokenizer = new StringTokenizer(
                    entityValues.getAsString("categories_id"), "\\");
            if (tokenizer.countTokens() > 0) {
                serializer.start(1480);
                while (tokenizer.hasMoreTokens()) {
                    serializer.data(1481, tokenizer.nextToken());
                }
                serializer.end();
            }
        }
    }

    @Override
    public void setSyncOptions(final Context context, final Serializer serializer,
            final double ratio, final com.android.emailcommon.provider.Account account,
            final Mailbox mailbox, final boolean isInitialSync, final int windowSize) throws IOException {
        // Initial syncs write nothing here; later syncs write the window options first and then
        // the upsync commands, in that order.
        if (!isInitialSync) {
            setNonInitialSyncOptions(serializer, windowSize, ratio);
            setUpsyncCommands(context, serializer, mailbox.mServerId);
        }
    }

    @Override
    protected boolean isSyncEnable() {
        // Returns the sync-enabled setting of the account-manager account for the notes authority
        // string.
        return HwUtils.isSyncEnable(mAccountManagerAccount, "com.huawei.provider.notepad.exchange.note");
    }

    @Override
    public int getTrafficFlag() {
        return 1048576;
    }

    @Override
    public AbstractSyncParser getParser(final Context context,
                                        final com.android.emailcommon.provider.Account account,
                                        final Mailbox inputMailbox, final InputStream inputStream) throws IOException {
        // The server's reply is handed to NoteSyncParser together with this context's content
        // resolver.
        return new NoteSyncParser(context, context.getContentResolver(), inputStream, inputMailbox,
                account);
    }

    /**
     * Delete this account's folder from the NotePad application.
     * @param context The {@link Context} to use.
     * @param emailAddress The name of this account to delete notes from.
     */
    public static void wipeAccountFromContentProvider(final Context context,
                                                      final String emailAddress) {
        // With a null context, a warning is logged and nothing is deleted.
        if (context == null) {
            LogUtils.warn(TAG, "wipeAccountFromContentProvider context is null and return");
            return;
        }
        // Uses the same account type and account URI as the creation call in the constructor, so
        // the entry it removes is the one created there.
        TaskAndNoteSyncHelper.deleteAccountFolderFromNotePad(context, emailAddress,
                ACCOUNT_TYPE, NotesContract.NotesAccount.CONTENT_URI);
    }
}
