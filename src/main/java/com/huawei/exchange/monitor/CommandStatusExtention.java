/*
 * Maps a numeric status from an Exchange command response to readable text, choosing the table by
 * status range and by the kind of parser that read the response. Codes 101 to 150 go to
 * CommandStatusException.CommandStatus, and codes 151 to 156 go to a local extension table. Any
 * other code is looked up in a folder sync or an item sync code table, picked by the parser's
 * class. Unmatched codes and parsers of other types yield "(unknown)".
 */
package com.huawei.exchange.monitor;

import com.android.baseutils.LogUtils;
import com.android.exchange.CommandStatusException;
import com.android.exchange.adapter.AbstractSyncParser;
import com.android.exchange.adapter.CalendarSyncParser;
import com.android.exchange.adapter.ContactsSyncParser;
import com.android.exchange.adapter.EmailSyncParser;
import com.android.exchange.adapter.FolderSyncParser;

/**
 * Extend CommandStatus generator to decipher additional Status codes.
 */
public class CommandStatusExtention {
    // extend CommandStatusException.CommandStatus
    private static final String[] STATUS_TEXT_EXTEND = {
            "TooManyFolders",
            "NoFoldersFound",
            "ItemsLostAfterMove",
            "FailureInMoveOperation",
            "MoveCommandDisallowedForNonPersistentMoveAction",
            "MoveCommandInvalidDestinationFolder"};

    /**
     * Item sync status table for email, calendar and contacts parsers. STATUS_CODES and
     * STATUS_MEANING are parallel arrays: entry i of one names entry i of the other, so both must
     * keep the same length and order.
     */
    public static class SyncStatus {
        // status codes.
        private static final short[] STATUS_CODES = {
                1,
                3,
                4,
                5,
                6,
                7,
                8,
                9,
                12,
                13,
                14,
                15,
                16};

        // status meaning.
        private static final String[] STATUS_MEANING = {
                "Success.",
                "Invalid synchronization key.",
                "Protocol error.",
                "Server error.",
                "Error in client/server conversion.",
                "Conflict matching the client and server object.",
                "Object not found.",
                "The Sync command cannot be completed.",
                "The folder hierarchy has changed.",
                "The Sync command request is not complete.",
                "Invalid Wait or HeartbeatInterval value.",
                "Invalid Sync command request.",
                "Retry"
        };
    }

    /**
     * Folder sync status table with the same parallel-array layout, e.g. code 9 sits at index 2
     * and maps to the synchronization key message.
     */
    public static class FolderSyncStatus {
        // status codes.
        private static final short[] STATUS_CODES = {
                1,
                6,
                9,
                10,
                11,
                12};

        // status meaning.
        private static final String[] STATUS_MEANING = {
                "Success",
                        "An error occurred on the server.",
                "Synchronization key mismatch or invalid synchronization key.",
                "Incorrectly formatted request.",
                "An unknown error occurred.",
                "Code unknown."
        };
    }

    /**
     * To get the status text.
     *
     * @param status int, the status code value.
     * @param parser AbstractSyncParser based heritage class,such as EmailSyncParser.
     * @return status text.
     */
    public static String toString(int status, AbstractSyncParser parser) {
        // The null check runs first, so without a parser even a code in the shared ranges gets
        // "(unknown)".
        if (null == parser) {
            LogUtils.warn("CommandStatusExtention", "Input parser is null with status code %d", status);
            return "(unknown)";
        } else if (status >= 101 && status <= 150) {
            return CommandStatusException.CommandStatus.toString(status);
        } else if (status >= 151 && status <= 156) {
            // Subtracting 151 turns the range into indexes 0 to 5, e.g. 153 gives index 2,
            // "ItemsLostAfterMove".
            return STATUS_TEXT_EXTEND[status - 151];
        } else if (parser instanceof FolderSyncParser) {
            // index tracks the position of codeValue because the for-each loop has no counter;
            // e.g. status 10 matches on the fourth pass, index 3, "Incorrectly formatted request."
            int index = 0;
            for (short codeValue : FolderSyncStatus.STATUS_CODES) {
                if (codeValue == status) {
                    return FolderSyncStatus.STATUS_MEANING[index];
                }
                index++;
            }
            return "(unknown)";
        } else if (parser instanceof EmailSyncParser || parser instanceof CalendarSyncParser
                || parser instanceof ContactsSyncParser) {
            // Same linear search over the item sync table: status 16 is the last entry, index 12,
            // giving "Retry", while an unlisted code such as 2 falls through to "(unknown)".
            int index = 0;
            for (short codeValue : SyncStatus.STATUS_CODES) {
                if (codeValue == status) {
                    return SyncStatus.STATUS_MEANING[index];
                }
                index++;
            }
            return "(unknown)";
        } else {
            LogUtils.warn("CommandStatusExtention", "Input parser is not type of AbstractSyncParser!");
            return "(unknown)";
        }
    }
}
