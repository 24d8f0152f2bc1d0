package com.android.emailcommon.utility;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.BaseColumns;

import com.android.baseutils.LogUtils;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.Optional;

/**
 * The contract between the Notes provider and applications. Contains definitions
 * for the supported URIs and columns.
 */
public final class NotesContract {

    /**
     * Base URI of the Notes provider.
     */
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.huawei.provider.notepad.exchange.note");

    private NotesContract() {
    }

    /**
     * Notes constants for the Exchange Folder
     */
    public static final class NotesAccount implements BaseColumns, SyncColumns {
        /**
         * The content:// style URI for the Exchange Folder table of the provider.
         */
        public static final Uri CONTENT_URI =
                Uri.parse(NotesContract.CONTENT_URI + "/exchange_folder");

        private NotesAccount() {
        }
    }

    /**
     * Notes constants for the Exchange Tags
     */
    public static final class NotesFolders implements NotesFolderColumns, SyncColumns {
        /**
         * The content:// style URI for the Exchange Tags table of the provider.
         */
        public static final Uri CONTENT_URI =
                Uri.withAppendedPath(NotesContract.CONTENT_URI, "exchange_tags");

        private NotesFolders() {
        }
    }

    /**
     * Notes constants for the Exchange Note
     */
    public static final class Notes implements BaseColumns, SyncColumns, NotesColumns {
        /**
         * The content:// style URI for the Exchange Notes table of the provider.
         */
        public static final Uri CONTENT_URI =
                Uri.withAppendedPath(NotesContract.CONTENT_URI, "exchange_notes");

        /**
         * Only _id in projection
         */
        public static final String[] ID_PROJECTION = {_ID};

        private Notes() {
        }
    }

    /**
     * These interfaces declare no members, so implementing them adds no columns to the nested
     * classes.
     */
    public interface SyncColumns {
    }

    protected interface NotesFolderColumns {
    }

    public interface NotesColumns {
    }

    /**
     * Get the db records that are dirty and match the account name, account type and collection id.
     *
     * @param context a valid Context.
     * @param accountName the account name of the Note.
     * @param accountType the account type of the Note.
     * @param serverId the collection id of the dirty records.
     * @return return found record. with dirty == 1.
     */
    public static Optional<Cursor> getDirtyNotesByServerId(Context context, String accountName,
            String accountType, String serverId) {
        // Any null argument returns an empty Optional without querying. A cursor that is returned
        // must be closed by the caller.
        if (context == null || accountName == null || accountType == null || serverId == null) {
            LogUtils.warn("NotesContract", "getDirtyNotesByServerId invalid param");
            return Optional.empty();
        }

        ContentResolver cr = context.getContentResolver();
        // Values are bound as arguments, not put into the SQL text. dirty is matched against the
        // text "1".
        String selectionClause = "name=? AND type=? AND collectionId=? AND dirty=?";
        String[] selectionArguments = {accountName, accountType, serverId, "1"};
        // query can return null, and ofNullable turns that into an empty Optional.
        return Optional.ofNullable(cr.query(Notes.CONTENT_URI, null, selectionClause,
                selectionArguments, null));
    }

    /**
     * Get the db record in current account that has dirty value.
     *
     * @param context a valid Context.
     * @param accountName the account name of the Note.
     * @param accountType the account type of the Note.
     * @return return found record. with dirty == 1.
     */
    public static Optional<Cursor> getDirtyNotesInAccount(Context context, String accountName,
            String accountType) {
        // Any null argument returns an empty Optional without querying.
        if (context == null || accountName == null || accountType == null) {
            LogUtils.warn("NotesContract", "getDirtyNotesByServerId invalid param");
            return Optional.empty();
        }

        ContentResolver cr = context.getContentResolver();
        // There is no collectionId filter, so dirty notes from every collection of the account
        // match.
        String selectionClause = "name=? AND type=? AND dirty=?";
        String[] selectionArguments = {accountName, accountType, "1"};
        return Optional.ofNullable(cr.query(Notes.CONTENT_URI, null, selectionClause,
                selectionArguments, null));
    }

    /**
     * Use values in valuesMap update the exchange db record.
     *
     * @param context a valid Context
     * @param accountName the account name of the Note.
     * @param accountType the account type of the Note.
     * @param id notes record _id.
     * @param valuesMap the columns will be update.
     */
    public static void updateNotesById(Context context, String accountName, String accountType,
            long id, ContentValues valuesMap) {
        if (context == null || accountName == null || accountType == null || valuesMap == null) {
            LogUtils.warn("NotesContract", "updateNotesById invalid param");
            return;
        }

        try {
            // The name and type conditions limit the update to this account's row, even if the
            // same _id exists elsewhere.
            String selectionClause = "name=? AND type=? AND _id=?";
            String[] selectionArguments = {accountName, accountType, String.valueOf(id)};
            final ContentResolver cr = context.getContentResolver();
            cr.update(Notes.CONTENT_URI, valuesMap, selectionClause, selectionArguments);
            // The account name is passed through HwUtils.convertAddress before logging. This line
            // runs whether or not any row matched.
            LogUtils.info("NotesContract", "updateNotesById accountName: %s, id: %s",
                    HwUtils.convertAddress(accountName), id);
        } catch (IllegalArgumentException | SQLiteException | SecurityException e) {
            // Failures are logged by class name only and not rethrown, so the caller gets no
            // result either way.
            LogUtils.error("NotesContract", "updateNotesById exception: %s", e.getClass().getName());
        } catch (Exception e) {
            LogUtils.error("NotesContract", "updateNotesById Unknown exception: %s",
                    e.getClass().getName());
        }
    }
}
