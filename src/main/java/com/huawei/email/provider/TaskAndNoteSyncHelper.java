/*
 * Mirrors email accounts and Exchange folders into the notepad app's note and task content
 * providers, and keeps a process-wide cache of the Exchange folders it has inserted so that
 * repeated create calls can skip the provider. Account folders are keyed by account name and a
 * caller-given type. Exchange folders also carry the server collection id and a display name. The
 * create methods check the cache first; the account path then queries the provider, and the
 * Exchange path checks the mailbox's syncInterval before inserting. Delete methods drop matching
 * cache entries before deleting rows, and each method catches and logs provider exceptions instead
 * of throwing.
 */
package com.huawei.email.provider;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class TaskAndNoteSyncHelper {
    private static final String FOLDER_COLUMN_ACCOUNT = "name";

    private static final String FOLDER_COLUMN_COLLECTIONID = "collectionId";

    private static final String FOLDER_COLUMN_DISPLAYNAME = "displayName";

    /**
     * Key written only into cached entries, never sent to the provider; it holds the value from
     * getSyncTypeByUri so note and task entries for one account stay apart.
     */
    private static final String FOLDER_COLUMN_SYNC_TYPE = "syncType";

    private static final String FOLDER_COLUMN_TYPE = "type";

    /**
     * Arguments go in this order: account address, the fixed Exchange type string, then the
     * folder's server id.
     */
    private static final String FOLDER_SELECTION_EAS = "name=? AND type=? AND collectionId=?";

    /**
     * Here the type column holds the caller's syncType, not the Exchange type string.
     */
    private static final String FOLDER_SELECTION_EMAIL = "name=? AND type =?";

    private static final String NOTEPAD_COMPONENT_NAME =
            "com.huawei.android.notepad.folder.exchange.NotesExchangeProvider";

    private static final String TAG = "TaskAndNoteSyncHelper";

    // Folders already inserted into the notepad provider, used to skip repeated inserts.
    private static Set<ContentValues> sNotepadFolderSet = new CopyOnWriteArraySet();

    private TaskAndNoteSyncHelper() {
    }

    /**
     * Returns true only when the notepad package is enabled and its exchange provider component is
     * registered for the note authority; the task authority is not checked here.
     */
    public static boolean isNotePadValid() {
        String notePadPkgName = HwUtils.getNotepadPackageName();
        if (!HwUtils.isPackageEnabled(notePadPkgName)) {
            LogUtils.info(TAG, "notePad is not install.");
            return false;
        }
        return HwUtils.isProviderRegister(new ComponentName(notePadPkgName, NOTEPAD_COMPONENT_NAME),
                "com.huawei.provider.notepad.exchange.note");
    }

    /**
     * The Uri returned by insert is ignored, and no cache entry is added for account folders.
     */
    private static void addAccountFolderToNotePad(Context context, String accountName, String syncType, Uri uri) {
        ContentValues values = new ContentValues();
        values.put(FOLDER_COLUMN_ACCOUNT, accountName);
        values.put(FOLDER_COLUMN_TYPE, syncType);
        try {
            context.getContentResolver().insert(uri, values);
            LogUtils.info(TAG, "addAccountFolderToNotePad->account %s. type = %s", HwUtils.convertAddress(accountName), getSyncTypeByUri(uri));
        } catch (IllegalArgumentException | SQLiteException | SecurityException e) {
            LogUtils.error(TAG, "addAccountFolderToNotePad-> exception: %s", e.getClass().getName());
        } catch (Exception e) {
            LogUtils.error(TAG, "addAccountFolderToNotePad-> Unknown exception: %s", e.getClass().getName());
        }
    }

    /**
     * Checks run in this order: null parameters, the cache, then a provider query; a row is
     * inserted only when the query finds no matching name and type. Try-with-resources closes the
     * cursor even when the query throws.
     */
    public static void createAccountFolderToNotePadIfNotExist(Context context, String accountName, String syncType, Uri uri) {
        if (context == null || accountName == null || syncType == null || uri == null) {
            LogUtils.warn(TAG, "createAccountFolderToNotePadIfNotExist->invalid param");
        } else if (isAccountFolderCreated(accountName, uri)) {
            LogUtils.debug(TAG, "Account folder is already created. Account name %s", HwUtils.convertAddress(accountName));
        } else {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id"}, FOLDER_SELECTION_EMAIL, new String[]{accountName, syncType}, null)) {
                // A null cursor counts as "not found", so an insert is still attempted.
                if (cursor == null || !cursor.moveToFirst()) {
                    addAccountFolderToNotePad(context, accountName, syncType, uri);
                }
            } catch (IllegalArgumentException | SQLiteException | SecurityException e) {
                LogUtils.error(TAG, "createAccountFolderToNotePadIfNotExist-> exception: %s", e.getClass().getName());
            } catch (Exception e) {
                LogUtils.error(TAG, "createAccountFolderToNotePadIfNotExist-> Unknown exception: %s", e.getClass().getName());
            }
        }
    }

    public static void deleteAccountFolderFromNotePad(Context context, String accountName, String syncType, Uri uri) {
        if (context == null || accountName == null || syncType == null || uri == null) {
            LogUtils.warn(TAG, "deleteAccountFolderFromNotePad->invalid param");
            return;
        }
        // The cache is cleared before the provider delete, so a delete that throws still leaves no
        // cached entry and a later create goes back to the provider. Matching uses only account
        // name and sync type, so cached Exchange folder entries for this account under the same
        // URI are removed too.
        removeAccountFolder(accountName, uri);
        try {
            context.getContentResolver().delete(uri, FOLDER_SELECTION_EMAIL, new String[]{accountName, syncType});
            LogUtils.info(TAG, "deleteAccountFolderFromNotePad-> accountName: %s, type = %s", HwUtils.convertAddress(accountName), getSyncTypeByUri(uri));
        } catch (IllegalArgumentException | SQLiteException | SecurityException e) {
            LogUtils.error(TAG, "deleteAccountFolderFromNotePad-> exception: %s", e.getClass().getName());
        } catch (Exception e) {
            LogUtils.error(TAG, "deleteAccountFolderFromNotePad-> Unknown exception: %s", e.getClass().getName());
        }
    }

    public static void addEasFolderToNotepad(Context context, Account account, String serverId, String displayName, Uri uri) {
        if (context == null || account == null || serverId == null || displayName == null || uri == null) {
            LogUtils.warn(TAG, "addEasFolderToNotepad->invalid param");
            return;
        }
        ContentValues values = new ContentValues();
        values.put(FOLDER_COLUMN_ACCOUNT, account.mEmailAddress);
        // This fixed type string is the second argument of FOLDER_SELECTION_EAS, which is how the
        // update and delete methods find these rows again.
        values.put(FOLDER_COLUMN_TYPE, "com.android.email.exchange");
        values.put(FOLDER_COLUMN_COLLECTIONID, serverId);
        values.put(FOLDER_COLUMN_DISPLAYNAME, displayName);
        try {
            // Only an insert that returns a non-null Uri is cached, so a failed insert leaves the
            // next create call free to retry.
            if (context.getContentResolver().insert(uri, values) != null) {
                // Added after the insert so the provider never receives this column. For example,
                // a URI with the task authority stores "task", which isEasFolderEqual later
                // compares exactly.
                values.put(FOLDER_COLUMN_SYNC_TYPE, getSyncTypeByUri(uri));
                addNotePadFolderSet(values);
                LogUtils.info(TAG, "addEasFolderToNotepad->accountName: %s, serverId: %s, displayName: %s", HwUtils.convertAddress(account.mEmailAddress), serverId, HwUtils.convertAddress(displayName));
            }
        } catch (IllegalArgumentException | SQLiteException | SecurityException e) {
            LogUtils.error(TAG, "addEasFolderToNotepad-> exception: %s", e.getClass().getName());
        } catch (Exception e) {
            LogUtils.error(TAG, "addEasFolderToNotepad-> Unknown exception: %s", e.getClass().getName());
        }
    }

    /**
     * Only displayName is written; the cached entry keeps the old name, but cache matching ignores
     * display names, so lookups still succeed.
     */
    public static void updateEasFolderToNotepad(Context context, Account account, String serverId, String displayName, Uri uri) {
        if (context == null || account == null || serverId == null || displayName == null || uri == null) {
            LogUtils.warn(TAG, "updateEasFolderToNotepad->invalid param");
            return;
        }
        ContentValues values = new ContentValues();
        values.put(FOLDER_COLUMN_DISPLAYNAME, displayName);
        try {
            context.getContentResolver().update(uri, values, FOLDER_SELECTION_EAS, new String[]{account.mEmailAddress, "com.android.email.exchange", serverId});
            LogUtils.info(TAG, "updateEasFolderToNotepad->accountName: %s, serverId: %s, displayName: %s", HwUtils.convertAddress(account.mEmailAddress), serverId, HwUtils.convertAddress(displayName));
        } catch (IllegalArgumentException | SQLiteException | SecurityException e) {
            LogUtils.error(TAG, "updateEasFolderToNotepad-> exception: %s", e.getClass().getName());
        } catch (Exception e) {
            LogUtils.error(TAG, "updateEasFolderToNotepad-> Unknown exception: %s", e.getClass().getName());
        }
    }

    public static void deleteEasFolderFromNotepad(Context context, Account account, String serverId, Uri uri) {
        if (context == null || account == null || serverId == null || uri == null) {
            LogUtils.warn(TAG, "deleteEasFolderFromNotepad->invalid param");
            return;
        }
        try {
            // Cache removal happens before the delete, so the entry is gone even if the provider
            // delete then throws.
            removeEasFolder(account.mEmailAddress, serverId, uri);
            context.getContentResolver().delete(uri, FOLDER_SELECTION_EAS, new String[]{account.mEmailAddress, "com.android.email.exchange", serverId});
            LogUtils.info(TAG, "deleteEasFolderFromNotepad->accountName: %s, serverId: %s", HwUtils.convertAddress(account.mEmailAddress), serverId);
        } catch (IllegalArgumentException | SQLiteException | SecurityException e) {
            LogUtils.error(TAG, "deleteEasFolderFromNotepad-> exception: %s", e.getClass().getName());
        } catch (Exception e) {
            LogUtils.error(TAG, "deleteEasFolderFromNotepad-> Unknown exception: %s", e.getClass().getName());
        }
    }

    /**
     * A folder is added only if the cache has no match and the first mailbox row found by account
     * id and server id has syncInterval equal to 1. An empty Optional or an empty cursor adds
     * nothing.
     */
    public static void createEasFolderToNotepadIfNeed(Context context, Account account, Mailbox mailbox, Uri uri) {
        if (context == null || account == null || mailbox == null || uri == null) {
            LogUtils.warn(TAG, "createEasFolderToNotepadIfNeed->invalid param");
        } else if (isEasFolderCreated(account.mEmailAddress, mailbox.mServerId, uri)) {
            LogUtils.debug(TAG, "Eas folder is already created. folder name %s", HwUtils.convertAddress(mailbox.mDisplayName));
        } else {
            Cursor cursor = null;
            try {
                Optional<Cursor> cursorTmp = Mailbox.getMailboxWithServerId(context, account.mId, mailbox.mServerId);
                if (cursorTmp.isPresent()) {
                    cursor = cursorTmp.get();
                    if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex("syncInterval")) == 1) {
                        addEasFolderToNotepad(context, account, mailbox.mServerId, mailbox.mDisplayName, uri);
                        LogUtils.info(TAG, "createEasFolderToNotepadIfNeed->need to create folder, accountName: %s, serverId: %s, displayName: %s", HwUtils.convertAddress(account.mEmailAddress), mailbox.mServerId, HwUtils.convertAddress(mailbox.mDisplayName));
                    }
                    // This closes the cursor on the normal path; the catch blocks below close it
                    // when an exception is thrown.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (IllegalArgumentException | SQLiteException | SecurityException exception) {
                LogUtils.error(TAG, "createEasFolderToNotepadIfNeed-> exception: %s", exception.getClass().getName());
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception exception) {
                LogUtils.error(TAG, "createEasFolderToNotepadIfNeed-> Unknown exception: %s", exception.getClass().getName());
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Throwable th) {
                if (cursor != null) {
                    cursor.close();
                }
                throw th;
            }
        }
    }

    /**
     * Returns true if any cached entry without a collection id has this account name, ignoring
     * case, and the same sync type.
     */
    private static boolean isAccountFolderCreated(String accountName, Uri uri) {
        // Entries with a collection id are Exchange folders and are skipped, so only account-level
        // entries count here.
        for (ContentValues values : sNotepadFolderSet) {
            if (!values.containsKey(FOLDER_COLUMN_COLLECTIONID) && isAccountFolderEqual(values, accountName, uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Account name and server id are compared ignoring case, and the sync type must match exactly.
     */
    private static boolean isEasFolderCreated(String accountName, String serverId, Uri uri) {
        for (ContentValues values : sNotepadFolderSet) {
            if (isEasFolderEqual(values, accountName, serverId, uri)) {
                return true;
            }
        }
        LogUtils.debug(TAG, "folder is not exist. serverId = %s", serverId);
        return false;
    }

    private static void removeAccountFolder(String accountName, Uri uri) {
        // Removes every cached entry whose account name and sync type match, whether or not it has
        // a collection id.
        sNotepadFolderSet.removeIf(values -> isAccountFolderEqual(values, accountName, uri));
    }

    private static void removeEasFolder(String accountName, String serverId, Uri uri) {
        sNotepadFolderSet.removeIf(values -> isEasFolderEqual(values, accountName, serverId, uri));
    }

    private static boolean isEasFolderEqual(ContentValues values, String accountName, String serverId, Uri uri) {
        // An entry missing a key yields null from getAsString, and equalsIgnoreCase(null) is
        // false, so such an entry never matches. getSyncTypeByUri never returns null, which keeps
        // the final equals call from throwing.
        return accountName.equalsIgnoreCase(values.getAsString(FOLDER_COLUMN_ACCOUNT)) && serverId.equalsIgnoreCase(values.getAsString(FOLDER_COLUMN_COLLECTIONID)) && getSyncTypeByUri(uri).equals(values.getAsString(FOLDER_COLUMN_SYNC_TYPE));
    }

    private static boolean isAccountFolderEqual(ContentValues values, String accountName, Uri uri) {
        return accountName.equalsIgnoreCase(values.getAsString(FOLDER_COLUMN_ACCOUNT)) && getSyncTypeByUri(uri).equals(values.getAsString(FOLDER_COLUMN_SYNC_TYPE));
    }

    private static void addNotePadFolderSet(ContentValues values) {
        sNotepadFolderSet.add(values);
    }

    /**
     * Maps the provider authority to the cached sync type: the note authority gives "notes" and
     * the task authority gives "task". A null URI, a null authority or any other authority gives
     * an empty string.
     */
    private static String getSyncTypeByUri(Uri uri) {
        if (!(uri == null || uri.getAuthority() == null)) {
            String authority = uri.getAuthority();
            if (authority.equals("com.huawei.provider.notepad.exchange.note")) {
                return "notes";
            }
            if (authority.equals("com.huawei.provider.notepad.exchange.task")) {
                return "task";
            }
        }
        return "";
    }

    /**
     * After clearing, account creation falls back to the provider query, and Exchange folder
     * creation goes straight to the syncInterval check and insert.
     */
    public static void clearNotePadFolderSet() {
        sNotepadFolderSet.clear();
    }
}
