/*
 * Builds and migrates the two SQLite databases behind the email provider: a main database of
 * accounts, mailboxes, messages and related tables, and a separate body database that holds
 * message bodies. DatabaseHelper and BodyDatabaseHelper are the SQLiteOpenHelper subclasses. Their
 * onCreate calls the static create methods, onUpgrade walks a chain of version-guarded steps so an
 * old database passes through every later step in order, and onOpen prunes incomplete rows. Most
 * cascading cleanup is done by SQL triggers, so deleting an account, mailbox or message removes
 * dependent rows inside the database. Most schema statements go through execSqlSafely, which logs
 * and swallows failures, so a failed step does not stop the steps after it; a private preferences
 * file records upgrade flags for later readers.
 */
package com.android.email.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.email.Preferences;
import com.android.email.SecurityPolicy;
import com.android.email.security.SmimeController;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.service.LegacyPolicySet;
import com.android.emailcommon.utility.TextUtilities;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.huawei.email.R;
import com.huawei.emailcommon.encrypt.PasswordUtil;
import com.huawei.emailcommon.sort.SortValuesBuildUtils;
import com.huawei.emailcommon.utility.HanziToPinyin;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.SDCardEncryptionHelper;
import com.huawei.emailcommon.utility.SubjectFilter;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * DBHelper is a helper class for EmailProvider that manages the creation and upgrading of tables
 * in the email provider databases.
 */
public final class DBHelper {
    private static final String TAG = "DBHelper";

    /**
     * Schema version handed to SQLiteOpenHelper for the main database. When the stored version is
     * lower, the framework calls onUpgrade with it, so raising this value goes together with
     * appending a matching guarded step at the end of onUpgrade.
     */
    private static final int VERSION_DB_NORMAL_CODE = 154;
    /**
     * Version of the body database. BodyDatabaseHelper.onUpgrade only acts on stored versions
     * below VERSION_ADD_SEARCH_CONTENT, so a body database stored at 101 moves to this version
     * with no schema change.
     */
    private static final int VERSION_BODY_NORMAL_CODE = 102;
    /**
     * Body-database version that introduced the searchContent column. It also defines the only
     * downgrade DatabaseHelper.onDowngrade accepts: from this value to one less.
     */
    private static final int VERSION_ADD_SEARCH_CONTENT = 101;
    /**
     * Main-database versions at or below this value are not migrated step by step; onUpgrade drops
     * and recreates the core tables instead.
     */
    private static final int VERSION_EMUI_20_OR_BELOW = 60;
    /**
     * Name of the private SharedPreferences file that holds both upgrade flags below.
     */
    private static final String OTAUPGRADE = "OTAUpgrade";
    /**
     * Key written by setUpgradeFromEMUI20Flag; this class only writes it and never reads it back.
     */
    private static final String ISUPGRADEFROMEMUI20 = "isUpgradeFromEmui20";
    /**
     * Key that isShowSmimeUpgradeTip reads and clears after upgradeVersionFrom151To152 has set it.
     */
    private static final String IS_UPGRADE_ENCRYPT_ALGORITHM = "isUpgradeEncryptAlgorithm";

    /**
     * Columns read from Account by migrateLegacyAccounts. Position 0 is the receive HostAuth id
     * used to look up the protocol, and position 1 is the address that becomes the AccountManager
     * account name.
     */
    private static final String[] V21_ACCOUNT_PROJECTION = new String[] {
            "hostAuthKeyRecv", "emailAddress"
    };
    /**
     * Columns read from HostAuth by migrateLegacyAccounts. Position 0 selects the AccountManager
     * type, and position 1 is passed on as the password argument.
     */
    private static final String[] V21_HOSTAUTH_PROJECTION = new String[] {
            "protocol", "password"
    };

    private static final String[] ATTACHMENT_UPGRADE_PROJECTION = new String[] {
            "_id", "flags", "hostAuthKeyRecv"
    };
    private static final String[] HOSTAUTH_VERSION140_TO_141_PROJECTION = new String[] {
        "protocol"
    };

    /**
     * Not instantiable; every member is static or a nested class.
     */
    private DBHelper() {
    }

    /**
     * Set or clear upgrade from email 2.0 flag
     * @param isUpgrade true to set ,false to clear
     */
    public static void setUpgradeFromEMUI20Flag(Context context, boolean isUpgrade) {
        // Uses apply(), so later reads in this process see the value at once while the disk write
        // finishes in the background. upgradeEmailFromEMUI20OrBelow sets it to true only when the
        // Account table held rows before its reset.
        try {
            LogUtils.debug(TAG, "setUpgradeFromEMUI20Flag->start");
            SharedPreferences sp = context.getSharedPreferences(
                    OTAUPGRADE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(ISUPGRADEFROMEMUI20, isUpgrade);
            editor.apply();
            LogUtils.debug(TAG, "setUpgradeFromEMUI20Flag->end");
        } catch (ClassCastException ex) {
            LogUtils.warn(TAG, "setUpgradeFromEMUI20Flag->ex:", ex);
        }
    }

    /**
     * Set or clear the flag that the encryption algorithm was upgraded.
     *
     * @param context the Context.
     * @param isUpgrade the isUpgrade
     */
    private static void setIsUpgradeEncryptAlgorithm(Context context, boolean isUpgrade) {
        // Same preferences file as the EMUI20 flag, but a different key.
        // upgradeVersionFrom151To152 sets it to true and isShowSmimeUpgradeTip sets it back to
        // false, so the first reader consumes the flag.
        LogUtils.info(TAG, "setIsUpgradeEncryptAlgorithm->start isUpgrade: " + isUpgrade);
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(OTAUPGRADE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(IS_UPGRADE_ENCRYPT_ALGORITHM, isUpgrade);
        editor.apply();
    }

    /**
     * Whether the S/MIME upgrade tip should be shown; clears the flag once it was read as set.
     *
     * @param context the Context.
     * @return True if the encryption algorithm was upgraded, Otherwise false.
     */
    public static boolean isShowSmimeUpgradeTip(Context context) {
        // Read-and-clear. The first call after the 151-to-152 migration returns true and resets
        // the flag. Every later call returns false until another migration sets the flag again.
        if (isUpgradeEncryptAlgorithm(context)) {
            setIsUpgradeEncryptAlgorithm(context, false);
            return true;
        }
        return false;
    }

    /**
     * Defaults to false when the key was never written, as on a fresh install or on a database
     * that never ran the 151-to-152 step.
     */
    private static boolean isUpgradeEncryptAlgorithm(Context context) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(OTAUPGRADE, Context.MODE_PRIVATE);
        boolean isUpgradeFlag = sharedPreferences.getBoolean(IS_UPGRADE_ENCRYPT_ALGORITHM, false);
        LogUtils.info(TAG, "isUpgradeEncryptAlgorithm->end: isUpgrade:" + isUpgradeFlag);
        return isUpgradeFlag;
    }

    /**
     * The index name is the lower-cased table name, an underscore, then the column. For example,
     * createIndex("Message", "timeStamp") yields create index message_timeStamp on Message
     * (timeStamp);. Locale.ENGLISH makes the lower-casing independent of the device locale, so
     * every device produces the same name. Creating the same index twice fails, so callers go
     * through execSqlSafely or catch SQLException.
     */
    static String createIndex(String tableName, String columnName) {
        return "create index " + tableName.toLowerCase(Locale.ENGLISH) + "_" + columnName + " on "
                + tableName + " (" + columnName + ");";
    }

    /*
     * Message Triggers
     * Keep the messageCount of a mailbox up to date when a message is added, deleted,
     * or changes mailboxes.
     */
    static void createMessageCountTriggers(SQLiteDatabase db) {
        // Add message
        execSqlSafely(db,
                "create trigger message_count_message_insert " +
                "after insert on Message " +
                "begin " +
                "update Mailbox set messageCount=messageCount+1 " +
                " where _id=NEW.mailboxKey;" +
                " end");
        // Delete message
        execSqlSafely(db,
                "create trigger message_count_message_delete "
                + "after delete on Message " + "begin " + "update Mailbox set messageCount=messageCount-1 "
                + " where _id=OLD.mailboxKey;" + " end");
        // Change message mailboxKey
        execSqlSafely(db,
                "create trigger message_count_message_move "
                    + "after update of mailboxKey on Message"
                    + " begin "
                    + "update Mailbox set messageCount=messageCount-1 " + " where _id=OLD.mailboxKey;"
                    + " update Mailbox set messageCount=messageCount+1" + " where _id=NEW.mailboxKey;"
                    + " end");

    }

    /**
     * Creates Credential together with a HostAuth delete trigger that removes a credential only
     * when no remaining HostAuth points at it. Example: two HostAuth rows share credentialKey 7.
     * Deleting the first leaves a count of 1 and the credential stays; deleting the second leaves
     * 0 and Credential row 7 goes.
     */
    static void createCredentialsTable(SQLiteDatabase db) {
        // Create Credentials table
        execSqlSafely(db, new StringBuilder("create table Credential").append(" (")
                .append("_id integer primary key autoincrement, ")
                .append("provider text,")
                .append("accessToken text,")
                .append("refreshToken text,")
                .append("expiration integer")
                .append(");")
                .toString());
        // The trigger is on HostAuth, so HostAuth must already exist when this runs; onCreate
        // calls createHostAuthTable first. A HostAuth whose credentialKey is -1, as set by the 130
        // upgrade block, matches no generated Credential _id, so its deletion removes nothing.
        execSqlSafely(db, "create trigger host_auth_delete " + "after delete on HostAuth"
                + " begin delete from Credential where _id=old.credentialKey"
                + " and (select count(*) from HostAuth where credentialKey=old.credentialKey"
                + ")=0" + "; end");
    }

    /**
     * A plain drop without if exists throws when the trigger is absent. execSqlSafely logs that
     * and returns, so onUpgrade can call this on databases that may lack the trigger.
     */
    static void dropDeleteDuplicateMessagesTrigger(SQLiteDatabase db) {
        execSqlSafely(db, "drop trigger message_delete_duplicates_on_insert");
    }

    /**
     * Before a Message row is inserted, this trigger deletes older rows of the same account with
     * the same syncServerId, so the new row replaces the earlier copy. It fires only when
     * syncServerId is set, the target mailbox type is not 8, and the account's receive HostAuth
     * protocol equals the protocol_eas resource string, which is baked into the SQL at creation.
     * Rows whose mailbox type is 8 are never deleted by it. Each delete fires the Message delete
     * triggers, so attachments and counts follow.
     */
    static void createDeleteDuplicateMessagesTrigger(Context context, SQLiteDatabase db) {
        execSqlSafely(db, "create trigger message_delete_duplicates_on_insert"
                + " before insert on Message for each row "
                + "when new.syncServerId is not null"
                + " and (select type from Mailbox where _id=new.mailboxKey)!=8"
                + " and (select HostAuth.protocol from HostAuth,Account"
                + " where new.accountKey=Account._id and Account.hostAuthKeyRecv=HostAuth._id)='"
                + context.getString(R.string.protocol_eas) + "'" + " begin "
                + "delete from Message where new.syncServerId=syncServerId"
                + " and new.accountKey=accountKey"
                + " and (select Mailbox.type from Mailbox where _id=mailboxKey)!=8; end");
    }

    /**
     * Creates Message, its two side tables, the indices, and the triggers that keep Mailbox counts
     * and Attachment rows in step with Message. A column added here belongs in both column lists.
     * Existing databases also need an alter step in onUpgrade, because onCreate only runs for a
     * new database.
     */
    static void createMessageTable(Context context, SQLiteDatabase db) {
        // Triggers are used here (and for the rest of the tables in this database) instead
        // of "on delete cascade"
        String columnSql = " (_id integer primary key autoincrement, syncServerId text, syncServerTimeStamp integer, "
                + "displayName text, "
                + "timeStamp integer, "
                + "subject text, "
                + "flagRead integer, "
                + "flagLoaded integer, "
                + "flagFavorite integer, "
                + "flagAttachment integer, "
                + "flags integer, "
                + "clientId integer, "
                + "messageId text, "
                + "mailboxKey integer, "
                + "accountKey integer, "
                + "fromList text, "
                + "toList text, "
                + "ccList text, "
                + "bccList text, "
                + "replyToList text, "
                + "meetingInfo text, "
                + "snippet text, "
                + "chatContent text, "
                + "protocolSearchInfo text, "
                + "threadTopic text, "
                + "syncData text, "
                + "flagSeen integer, "
                + "snippetCharNum integer default 0, "
                + "subtitleDisplayName text, "
                + "displayNameSortKey text, "
                + "subtitleSubject text, "
                + "subjectSortKey text,"
                + "mainMailboxKey integer, attachmentSize"
                + " integer default 0,flagAllAttachmentInline integer, "
                + "referencesIds text, aggregationId"
                + " text, chatId text, "
                + "emailPriority integer default 3, "
                + "security integer "
                + ");";

        // Differs from columnSql only in _id, which is unique but not autoincrement. Rows in
        // Message_Updates and Message_Deletes therefore keep whatever _id the inserting code
        // supplies rather than getting a new one.
        String updatesColumnSql = " (_id integer unique, syncServerId text, syncServerTimeStamp integer, "
                + "displayName text, "
                + "timeStamp integer, "
                + "subject text, "
                + "flagRead integer, "
                + "flagLoaded integer, "
                + "flagFavorite integer, "
                + "flagAttachment integer, "
                + "flags integer, "
                + "clientId integer, "
                + "messageId text, "
                + "mailboxKey integer, "
                + "accountKey integer, "
                + "fromList text, "
                + "toList text, "
                + "ccList text, "
                + "bccList text, "
                + "replyToList text, "
                + "meetingInfo text, "
                + "snippet text, "
                + "chatContent text, "
                + "protocolSearchInfo text, "
                + "threadTopic text, "
                + "syncData text, "
                + "flagSeen integer, "
                + "snippetCharNum integer default 0, "
                + "subtitleDisplayName text, "
                + "displayNameSortKey text, "
                + "subtitleSubject text, "
                + "subjectSortKey text,"
                + "mainMailboxKey integer, attachmentSize"
                + " integer default 0,flagAllAttachmentInline integer, "
                + "referencesIds text, aggregationId"
                + " text, chatId text, "
                + "emailPriority integer default 3, "
                + "security integer "
                + ");";

        // The updates and deletes tables mirror the Message table structurally
        execSqlSafely(db, "create table Message" + columnSql);
        execSqlSafely(db,
                "create table Message_Updates" + updatesColumnSql);
        execSqlSafely(db,
                "create table Message_Deletes" + updatesColumnSql);

        // Single-column indices built through createIndex; the first yields message_timeStamp.
        // upgradeFromVersion120ToVersion121 also creates the snippetCharNum index under the same
        // generated name, so new and upgraded databases end up with the same index.
        String[] indexColumns = {
                "timeStamp", "flagRead", "flagLoaded", "mailboxKey", "syncServerId", "snippetCharNum"
        };
        for (String indexColumn : indexColumns) {
            execSqlSafely(db, createIndex("Message", indexColumn));
        }

        // Deleting a Message deletes all associated Attachments
        execSqlSafely(
                db,
                "create trigger message_delete "
                    + "before delete on Message"
                    + " begin delete from Attachment "
                    + " where messageKey=old._id;" + " end");
        // Add triggers for updating the unread count of mailboxes
        execSqlSafely(
                db,
                "create trigger unread_message_insert "
                        + "before insert on Message "
                        + "when NEW.flagRead=0 and NEW.flagLoaded!=3 "
                        + "begin update Mailbox set unreadCount=unreadCount+1 "
                        + " where _id=NEW.mailboxKey; end");
        // Mirror of the insert trigger: deleting an unread message decrements its mailbox's
        // unreadCount under the same flagRead and flagLoaded condition. An insert and a later
        // delete of the same row therefore cancel out.
        execSqlSafely(
                db,
                "create trigger unread_message_delete "
                        + "before delete on Message "
                        + "when OLD.flagRead=0 and OLD.flagLoaded!=3 "
                        + "begin update Mailbox set unreadCount=unreadCount-1 "
                        + " where _id=OLD.mailboxKey; end");
        // Fires only for unread messages that change mailbox: it takes one from the old mailbox's
        // unreadCount and adds one to the new mailbox. Read messages that move are ignored. An
        // update that writes the same mailboxKey subtracts and adds on the same row, leaving the
        // count unchanged.
        execSqlSafely(
                db,
                "create trigger unread_message_move "
                        + "before update of mailboxKey on Message "
                        + "when OLD.flagRead=0 and OLD.flagLoaded!=3 "
                        + "begin update Mailbox set unreadCount=unreadCount-1 "
                        + " where _id=OLD.mailboxKey;"
                        + " update Mailbox set unreadCount=unreadCount+1"
                        + " where _id=NEW.mailboxKey;" + " end");
        // Fires when flagRead changes on a message whose flagLoaded is not 3, and adjusts its
        // mailbox through the case expression. Marking a message read (0 to 1) adds -1, and
        // marking it unread (1 to 0) adds 1. For example, a mailbox with unreadCount 4 drops to 3
        // when one of its messages is read.
        execSqlSafely(
                db,
                "create trigger unread_message_read "
                        + "before update of flagRead on Message "
                        + "when OLD.flagRead!=NEW.flagRead"
                        + " and OLD.flagLoaded!=3"
                        + " begin "
                        + "update Mailbox set unreadCount=unreadCount"
                        + "+ case OLD.flagRead when 0 then -1 else 1 end "
                        + " where _id=OLD.mailboxKey; end");
        // The count triggers are created with the table, so messageCount tracks every insert,
        // delete and move from the first row onward. Upgrades in the 110 to 112 range rebuild the
        // counts with recalculateMessageCount before creating these triggers.
        createMessageCountTriggers(db);
        // The Context is needed only for the protocol_eas resource string that goes into the
        // trigger's SQL.
        createDeleteDuplicateMessagesTrigger(context, db);
    }

    /**
     * Drops the three message tables and rebuilds them with the current schema, losing all their
     * rows. The three drops share one try block, so a failing drop skips those after it and is
     * only logged before createMessageTable runs.
     */
    static void resetMessageTable(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("drop table Message");
            db.execSQL("drop table Message_Updates");
            db.execSQL("drop table Message_Deletes");
        } catch (SQLException e) {
            LogUtils.warn(TAG, "resetMessageTable -> SQLException");
        }
        createMessageTable(context, db);
    }

    /**
     * Indexes the two columns the change-log triggers delete by, so removing a message or account
     * finds its log rows through an index.
     */
    private static void createMessageChangeLogTableIndices(SQLiteDatabase db, String tableName) {
        execSqlSafely(db, createIndex(tableName, "messageKey"));
        execSqlSafely(db, createIndex(tableName, "accountKey"));
    }

    /**
     * Ties a change-log table to the lifetime of its message and account: deleting a Message row
     * or an Account row deletes the log rows that point to it. Trigger names are prefixed with the
     * table name, for example MessageMove_delete_message, so the two log tables get distinct
     * triggers. The Account trigger needs Account to exist, which onCreate ensures by creating
     * Account before these tables.
     */
    private static void createMessageChangeLogTableTriggers(SQLiteDatabase db, String tableName) {
        execSqlSafely(db,
                "create trigger " + tableName + "_delete_message "
                    + "before delete on Message"
                    + " for each row begin delete from " + tableName
                    + " where messageKey=old._id"
                    + "; end");
        execSqlSafely(db,
                "create trigger " + tableName + "_delete_account "
                    + "before delete on Account"
                    + " for each row begin delete from " + tableName
                    + " where accountKey=old._id"
                    + "; end");
    }

    /**
     * Change-log table for message moves. Each row holds the message, its account, a status, and
     * the source and destination folders both as local keys and as server ids. It gets the shared
     * indices and cleanup triggers.
     */
    private static void createMessageMoveTable(SQLiteDatabase db) {
        execSqlSafely(db, "create table MessageMove"
                + " ("
                + "_id integer primary key autoincrement, "
                + "messageKey integer, "
                + "messageServerId text, "
                + "accountKey integer, "
                + "status integer, "
                + "srcFolderKey integer, "
                + "dstFolderKey integer, "
                + "srcFolderServerId text, "
                + "dstFolderServerId text" + ");");
        createMessageChangeLogTableIndices(db, "MessageMove");
        createMessageChangeLogTableTriggers(db, "MessageMove");
    }

    /**
     * Change-log table for read and favorite changes, stored as old and new flag values per
     * message, with the same indices and cleanup triggers as MessageMove.
     */
    private static void createMessageStateChangeTable(SQLiteDatabase db) {
        execSqlSafely(db, "create table MessageStateChange" + " ("
                + "_id integer primary key autoincrement, "
                + "messageKey"
                + " integer, "
                + "messageServerId text, "
                + "accountKey integer, "
                + "status integer, "
                + "oldFlagRead integer, "
                + "newFlagRead integer, "
                + "oldFlagFavorite integer, "
                + "newFlagFavorite integer" + ");");
        createMessageChangeLogTableIndices(db, "MessageStateChange");
        createMessageChangeLogTableTriggers(db, "MessageStateChange");
    }

    /**
     * Creates Account with the full current column set, including the defaults that upgrade steps
     * add to older databases, plus the account_delete trigger. Before an Account row goes, the
     * trigger removes its Mailbox rows, both HostAuth rows named by hostAuthKeyRecv and
     * hostAuthKeySend, and its Policy row. Each Mailbox delete in turn fires mailbox_delete, so
     * one account delete also clears its messages.
     */
    static void createAccountTable(SQLiteDatabase db) {
        execSqlSafely(db,
                new StringBuilder("create table Account").append(" (")
                        .append("_id integer primary key autoincrement, ")
                        .append("displayName text, ")
                        .append("emailAddress text, ")
                        .append("syncKey text, ")
                        .append("syncLookback integer, ")
                        .append("syncInterval text, ")
                        .append("hostAuthKeyRecv integer, ")
                        .append("hostAuthKeySend integer, ")
                        .append("flags integer, ")
                        .append("isDefault integer, ")
                        .append("compatibilityUuid text, ")
                        .append("senderName text, ")
                        .append("ringtoneUri text, ")
                        .append("protocolVersion text, ")
                        .append("newMessageCount integer, ")
                        .append("securityFlags integer, ")
                        .append("securitySyncKey text, ")
                        .append("signature text, ")
                        .append("policyKey integer, ")
                        .append("maxAttachmentSize integer, ")
                        .append("pingDuration integer, ")
                        .append("calendarLookback integer not null default 1,")
                        .append("peakSyncInterval text, ")
                        .append("peakSyncStartTimeHour integer, ")
                        .append("peakSyncStartTimeMinute integer, ")
                        .append("peakSyncEndTimeHour integer, ")
                        .append("peakSyncEndTimeMinute integer, ")
                        .append("peakSyncDays text,")
                        .append("peakSyncEnabled integer, ")
                        .append("isPeakDuration integer, ")
                        .append("downloadLimit integer default 52428800, ")
                        .append("syncLimit integer not null default 25, ")
                        .append("isManualSyncInRoaming integer not null default 0,")
                        .append("signCertAlias text, ")
                        .append("signingAlgorithm text, ")
                        .append("encryptCertAlias text, ")
                        .append("encryptionAlgorithm text, ")
                        .append("isValidated integer not null default 1")
                        .append(");")
                        .toString());
        // The 128 block of onUpgrade recreates this trigger with identical text. A change here
        // needs the same change there to keep new and upgraded databases alike.
        execSqlSafely(
                db,
                "create trigger account_delete "
                    + "before delete on Account"
                    + " begin delete from Mailbox"
                    + " where accountKey=old._id"
                    + "; delete from HostAuth"
                    + " where _id=old.hostAuthKeyRecv"
                    + "; delete from HostAuth"
                    + " where _id=old.hostAuthKeySend"
                    + "; delete from Policy"
                    + " where _id=old.policyKey"
                    + "; end"
            );
    }

    /**
     * Dropping a table also drops its triggers, which is why createAccountTable recreates
     * account_delete along with the table. All account rows are lost. A failed drop is only
     * logged, after which the create statements fail against the existing table and are logged by
     * execSqlSafely.
     */
    static void resetAccountTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("drop table Account");
        } catch (SQLException e) {
            LogUtils.warn(TAG, "resetAccountTable -> SQLException");
        }
        createAccountTable(db);
    }

    /**
     * Creates the Policy table. The S/MIME columns at the end are the ones
     * upgradeFromVersion148ToVersion149 adds to older databases. upgradeFromVersion139ToVersion140
     * adds dontAllowSimpleDevicePassword there with default 0; this create gives it no default.
     */
    static void createPolicyTable(SQLiteDatabase db) {
        execSqlSafely(
                db,
                new StringBuilder("create table Policy").append(" (")
                        .append("_id integer primary key autoincrement, ")
                        .append("passwordMode integer, ")
                        .append("passwordMinLength integer, ")
                        .append("passwordExpirationDays integer, ")
                        .append("passwordHistory integer, ")
                        .append("passwordComplexChars integer, ")
                        .append("passwordMaxFails integer, ")
                        .append("maxScreenLockTime integer, ")
                        .append("requireRemoteWipe integer, ")
                        .append("requireEncryption integer, ")
                        .append("requireEncryptionExternal"
                                + " integer, ")
                        .append("requireManualSyncRoaming integer, ")
                        .append("dontAllowCamera integer, ")
                        .append("dontAllowAttachments integer, ")
                        .append("dontAllowHtml integer, ")
                        .append("maxAttachmentSize integer, ")
                        .append("maxTextTruncationSize integer, ")
                        .append("maxHTMLTruncationSize integer, ")
                        .append("maxEmailLookback integer, ")
                        .append("maxCalendarLookback integer, ")
                        .append("passwordRecoveryEnabled integer, ")
                        .append("protocolPoliciesEnforced text, ")
                        .append("protocolPoliciesUnsupported text,")
                        .append("dontAllowSimpleDevicePassword text,")
                        .append("requireSignedSmimeMessages integer, ")
                        .append("requireEncryptedSmimeMessages integer, ")
                        .append("requireSignedSmimeAlgorithm text, ")
                        .append("requiredEncryptionSmimeAlgorithm text, ")
                        .append("smimeEncryptionAlgorithmNegotiation text, ")
                        .append("dontAllowSmimeSoftCerts integer")  // Without commas.
                        .append(");")
                        .toString());
    }

    /**
     * HostAuth carries no trigger of its own here. The trigger that cleans Credential rows on
     * HostAuth delete comes from createCredentialsTable, which therefore has to run after this
     * table exists.
     */
    static void createHostAuthTable(SQLiteDatabase db) {
        execSqlSafely(db, new StringBuilder("create table HostAuth")
                .append(" (")
                .append("_id integer primary key autoincrement, ")
                .append("protocol text, ")
                .append("address text, ")
                .append("port integer, ")
                .append("flags integer, ")
                .append("login text, ")
                .append("password text, ")
                .append("domain text, ")
                .append("accountKey integer,")
                .append("certAlias text,")
                .append("serverCert blob,")
                .append("credentialKey integer")  // Note: No comma here
                .append(");").toString());
    }

    /**
     * Part of the full reset in upgradeEmailFromEMUI20OrBelow. Dropping HostAuth also drops the
     * Credential cleanup trigger defined on it, and this method does not recreate that trigger.
     */
    static void resetHostAuthTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("drop table HostAuth");
        } catch (SQLException e) {
            LogUtils.warn(TAG, "resetHostAuthTable -> SQLException");
        }
        createHostAuthTable(db);
    }

    /**
     * Creates Mailbox with its current columns. messageCount and the lastNotified columns are not
     * null with default 0, so a new mailbox starts at zero and the message count triggers can add
     * to it without meeting null.
     */
    static void createMailboxTable(SQLiteDatabase db) {
        execSqlSafely(db, new StringBuilder("create table Mailbox")
                .append(" (")
                .append("_id integer primary key autoincrement, ")
                .append("displayName text, ")
                .append("serverId text, ")
                .append("parentServerId text, ")
                .append("parentKey integer, ")
                .append("accountKey integer, ")
                .append("type integer, ")
                .append("delimiter integer, ")
                .append("syncKey text, ")
                .append("syncLookback integer, ")
                .append("syncInterval integer, ")
                .append("syncTime integer, ")
                .append("unreadCount integer, ")
                .append("flagVisible integer, ")
                .append("flags integer, ")
                .append("visibleLimit integer, ")
                .append("syncStatus text, ")
                .append("messageCount integer not null default 0, ")
                .append("lastTouchedTime integer default 0, ")
                .append("uiSyncStatus integer default 0, ")
                .append("uiLastSyncResult integer default 0, ")
                .append("lastNotifiedMessageKey integer not null default 0, ")
                .append("lastNotifiedMessageCount integer not null default 0, ")
                .append("totalCount integer, ")
                .append("hierarchicalName text, ")
                .append("lastFullSyncTime integer, ")
                .append("visibility integer default 1, ")
                .append("sortOrder integer")
                .append(");").toString());
        // Create non-unique index on serverId
        execSqlSafely(db, "create index mailbox_serverId on Mailbox (serverId)");
        // Create non-unique index on accountKey
        execSqlSafely(db, "create index mailbox_accountKey on Mailbox (accountKey)");
        // Before a Mailbox row goes, this trigger removes its rows from Message and from both side
        // tables. The Message deletes fire the Message triggers, so their attachments go too.
        execSqlSafely(db,"create trigger mailbox_delete "
                + "before delete on Mailbox"
                + " begin delete from Message"
                + " where mailboxKey=old._id; "
                + "delete from Message_Updates"
                + " where mailboxKey=old._id; "
                + "delete from Message_Deletes"
                + " where mailboxKey=old._id; "
                + "end");
    }

    /**
     * Dropping Mailbox also drops its indices and mailbox_delete trigger, and createMailboxTable
     * recreates all three.
     */
    static void resetMailboxTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("drop table Mailbox");
        } catch (SQLException e) {
            LogUtils.warn(TAG, "resetMailboxTable -> SQLException");
        }
        createMailboxTable(db);
    }

    /**
     * messageKey links each attachment to its Message row. The message_delete trigger deletes by
     * this column, and the index created below serves that lookup.
     */
    static void createAttachmentTable(SQLiteDatabase db) {
        execSqlSafely(db, new StringBuilder("create table Attachment")
                .append(" (")
                .append("_id integer primary key autoincrement, ")
                .append("fileName text, ")
                .append("mimeType text, ")
                .append("size integer, ")
                .append("contentId text, ")
                .append("contentUri text, ")
                .append("messageKey integer, ")
                .append("location text, ")
                .append("encoding text, ")
                .append("content text, ")
                .append("flags integer, ")
                .append("content_bytes blob, ")
                .append("accountKey integer, ")
                .append("uiState integer, ")
                .append("uiDestination integer, ")
                .append("uiDownloadedSize integer, ")
                .append("cachedFile text")
                .append(");").toString());
        execSqlSafely(db, createIndex("Attachment", "messageKey"));
    }

    /**
     * A failed drop is logged, and the create that follows then fails against the existing table
     * and is logged as well.
     */
    static void resetAttachmentTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("drop table Attachment");
        } catch (SQLException e) {
            LogUtils.warn(TAG, "resetAttachmentTable -> SQLException");
        }
        createAttachmentTable(db);
    }

    static void createQuickResponseTable(SQLiteDatabase db) {
        execSqlSafely(
                db,
                new StringBuilder("create table QuickResponse").append(" (")
                        .append("_id integer primary key autoincrement, ")
                        .append("quickResponse text, ")
                        .append("accountKey integer")
                        .append(");").toString());
    }

    static void createVipMemberTable(SQLiteDatabase db) {
        execSqlSafely(
                db,
                new StringBuilder("create table VipMember").append(" (")
                        .append("_id integer primary key autoincrement, ")
                        .append("accountKey integer, ")
                        .append("emailAddress text, ")
                        .append("displayName text")
                        .append(");").toString());
    }

    /**
     * Body lives in the separate body database opened by BodyDatabaseHelper, so Body rows are tied
     * to messages only by the messageKey value. For rows from before version 101,
     * updateSearchContentColumn fills searchContent from the text or HTML content.
     */
    static void createBodyTable(SQLiteDatabase db) {
        execSqlSafely(
                db,
                new StringBuilder("create table Body").append(" (")
                        .append("_id integer primary key autoincrement, ")
                        .append("messageKey integer, ")
                        .append("htmlContent text, ")
                        .append("textContent text, ")
                        .append("htmlReply text, ")
                        .append("textReply text, ")
                        .append("sourceMessageKey text, ")
                        .append("introText text, ")
                        .append("quotedTextStartPos integer, ")
                        .append("searchContent text ")
                        .append(");").toString());
        // Indexes messageKey for per-message lookups, and searchContent under the name
        // body_searchContent, the same index upgradeBodyFromVersion100ToVersion101 creates.
        execSqlSafely(db, createIndex("Body", "messageKey"));
        execSqlSafely(db, createIndex("Body", "searchContent"));
    }

    /**
     * Rebuilds every mailbox's messageCount from the actual Message rows, replacing whatever the
     * triggers had accumulated. For example, a mailbox holding 12 messages ends with messageCount
     * 12 even if it read 15 before. A mailbox with no messages gets 0 from count(*).
     */
    @VisibleForTesting
    static void recalculateMessageCount(SQLiteDatabase db) {
        execSqlSafely(db,
                "update Mailbox set messageCount= (select count(*) from Message where mailboxKey = Mailbox._id)");
    }

    /**
     * Re-encrypt the passwords in the HostAuth table with the new algorithm.
     *
     * @param db the database.
     * @param context the context.
     */
    private static void upgradeFromVersion140ToVersion141(SQLiteDatabase db, Context context) {
        // Re-encrypts each HostAuth password row by row. Position 0 of HostAuth's content
        // projection is taken as the id, and the value at position 6 is handed to PasswordUtil,
        // whose result replaces password. The 141-to-142 and 143-to-144 steps read the value
        // written here, so the three passes run in that order.
        if (db == null) {
            return;
        }
        Cursor cursor = null;
        LogUtils.debug(TAG, "upgradeFromVersion140ToVersion141");
        try {
            cursor = db.query("HostAuth", HostAuth.getContentProjection(), null, null, null, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                LogUtils.warn(TAG, "The data in HostAuth table is empty");
                return;
            }
            // One ContentValues is reused for every row and cleared after each update, so only
            // password is written.
            ContentValues values = new ContentValues();
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                values.put("password", PasswordUtil.getNewPasswordUseNewAlgo(cursor.getString(6), context));
                db.update("HostAuth", values, "_id = ?", new String[] {id});
                values.clear();
            }
        } catch (IllegalStateException | IllegalArgumentException | SQLException ex) {
            LogUtils.error(TAG,
                    "upgradeFromVersion140ToVersion141->It happended error when updating the password in HostAuth table"
                    + ex);
        } catch (Exception ex) {
            LogUtils.error(TAG,
                    "upgradeFromVersion140ToVersion141->It happended error when updating the password in HostAuth table, Unknown exception");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Re-encrypt the passwords in the HostAuth table with a random secret key.
     *
     * @param db the database.
     * @param context the context.
     */
    private static void upgradeFromVersion141ToVersion142(SQLiteDatabase db, Context context) {
        // Same row-by-row rewrite as the 140-to-141 step, now through
        // getNewPasswordUseRandomSeckectKey and applied to the value that step wrote. An empty
        // HostAuth table is logged and left as it is.
        LogUtils.debug(TAG, "upgradeFromVersion141ToVersion142");
        Cursor cursor = null;
        try {
            cursor = db.query("HostAuth", HostAuth.getContentProjection(), null, null, null, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                LogUtils.warn(TAG, "The data in HostAuth table is empty");
                return;
            }
            ContentValues values = new ContentValues();
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                values.put("password",
                        PasswordUtil.getNewPasswordUseRandomSeckectKey(cursor.getString(6), context));
                db.update("HostAuth", values, "_id = ?", new String[] {id});
                values.clear();
            }
        } catch (IllegalStateException | IllegalArgumentException | SQLException ex) {
            LogUtils.error(TAG,
                    "upgradeFromVersion141ToVersion142->It happended error when updating the password in HostAuth table"
                    + ex);
        } catch (Exception ex) {
            LogUtils.error(TAG,
                    "upgradeFromVersion141ToVersion142->It happended error when updating the password in HostAuth table");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Re-encrypt the passwords in the HostAuth table with a random IV parameter.
     *
     * @param oldVersion the old database version.
     * @param db the database.
     * @param context the context.
     */
    private static void upgradeFromVersion143ToVersion144(int oldVersion, SQLiteDatabase db, Context context) {
        // Guards on the version itself, so onUpgrade calls it unconditionally. With a stored
        // version of 143 or lower, every HostAuth password is rewritten through
        // getNewPasswordUseRandomIvParameter; otherwise nothing happens.
        if (oldVersion <= 143 && db != null) {
            Cursor cursor = null;
            LogUtils.debug(TAG, "upgradeFromVersion143ToVersion144");
            try {
                cursor = db.query("HostAuth", HostAuth.getContentProjection(), null, null, null, null, null);
                if (cursor == null || cursor.getCount() == 0) {
                    LogUtils.warn(TAG, "The data in HostAuth table is empty");
                    return;
                }
                ContentValues values = new ContentValues();
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    values.put("password",
                            PasswordUtil.getNewPasswordUseRandomIvParameter(cursor.getString(6), context));
                    db.update("HostAuth", values, "_id = ?", new String[] {id});
                    values.clear();
                }
            } catch (IllegalStateException | IllegalArgumentException | SQLException ex) {
                LogUtils.error(TAG,
                        "upgradeFromVersion143ToVersion144->It happended error when updating the password in HostAuth table"
                        + ex);
            } catch (Exception ex) {
                LogUtils.error(TAG,
                        "upgradeFromVersion143ToVersion144->It happended error when updating the password in HostAuth table, Unknown exception");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Adds downloadLimit with a default, so existing Account rows read that default without a
     * separate update. If the column already exists, as after the full reset, the alter fails and
     * is logged.
     */
    private static void upgradeFromVersion144ToVersion145(int oldVersion, SQLiteDatabase db) {
        if (oldVersion <= 144 && db != null) {
            try {
                db.execSQL("alter table Account add downloadLimit integer default 52428800");
                LogUtils.info(TAG, "upgradeFromVersion144ToVersion145: added downlod limit column");
            } catch (IllegalStateException | IllegalArgumentException | SQLException ex) {
                LogUtils.error(TAG,
                        "upgradeFromVersion144ToVersion145 -> exception when adding download limit column");
            } catch (Exception ex) {
                LogUtils.error(TAG,
                        "upgradeFromVersion144ToVersion145 -> other exception when adding download limit column");
            }
        }
    }

    /**
     * Runs one statement and turns every exception into a log line, so callers never learn whether
     * it worked. This lets create and drop statements for objects that may already exist, or be
     * absent, run in sequence without aborting an upgrade. A null database or an empty statement
     * is logged and skipped.
     */
    public static void execSqlSafely(SQLiteDatabase db, String sql) {
        if (db == null || TextUtils.isEmpty(sql)) {
            LogUtils.warn(TAG, "execSqlSafely -> invalid params.");
            return;
        }

        try {
            db.execSQL(sql);
        } catch (IllegalStateException ise) {
            LogUtils.warn(TAG, "execSqlSafely -> Exception:", ise);
        } catch (IllegalArgumentException e) {
            LogUtils.warn(TAG, "execSqlSafely -> Exception:", e);
        } catch (SQLException ex) {
            LogUtils.warn(TAG, "execSqlSafely -> Exception:", ex);
        } catch (Exception exe) {
            LogUtils.warn(TAG, "execSqlSafely -> Unknown Exception: ", exe);
        }
    }

    /**
     * Opens the main database at VERSION_DB_NORMAL_CODE. SQLiteOpenHelper calls onCreate for a new
     * file, onUpgrade or onDowngrade when the stored version differs, and onOpen on every open.
     */
    protected static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Used during create and upgrade for resource strings, preferences and AccountManager
         * calls.
         */
        final Context mContext;

        /**
         * name selects the database file. The version is fixed, so every instance creates or
         * upgrades to the same schema.
         */
        DatabaseHelper(Context context, String name) {
            super(context, name, null, VERSION_DB_NORMAL_CODE);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates every table of the current schema directly, so none of the onUpgrade steps
            // run for a new database. Order matters where a trigger is defined on another table:
            // HostAuth exists before createCredentialsTable adds its HostAuth trigger, and Account
            // exists before the change-log tables add their Account triggers.
            LogUtils.debug(TAG, "Creating EmailProvider database");
            createMessageTable(mContext, db);
            createAttachmentTable(db);
            createMailboxTable(db);
            createHostAuthTable(db);
            createAccountTable(db);
            createMessageMoveTable(db);
            createMessageStateChangeTable(db);
            createPolicyTable(db);
            createQuickResponseTable(db);
            createVipMemberTable(db);
            createCredentialsTable(db);
            createCertTrustTable(db);
        }

        @Override
        public void onDowngrade(
                final SQLiteDatabase db,
                final int oldVersion,
                final int newVersion) {
            // Only a stored version of 101 opened at 100 is accepted, and the schema is left
            // untouched. Any other downgrade goes to SQLiteOpenHelper's default handling, which
            // throws.
            if ((oldVersion == VERSION_ADD_SEARCH_CONTENT) &&
                    (newVersion == VERSION_ADD_SEARCH_CONTENT - 1)) {
                LogUtils.debug(TAG, "Downgrade from v101 to v100");
                return;
            }
            super.onDowngrade(db, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each block applies when the stored version is at or below the version it upgrades
            // from, so a database several versions behind runs every later block in order. The
            // blocks stay in ascending order because later ones rely on columns and tables that
            // earlier ones add. Most failures are caught and logged, so the framework records the
            // new version even when a step failed.
            LogUtils.info(TAG, "onUpgrade->oldVersion:" + oldVersion + "; newVersion:"
                    + newVersion);
            // Databases this old are rebuilt rather than migrated, and afterwards oldVersion is
            // treated as 125. The remaining steps still matter: VipMember, Credential and
            // CertTrust are not part of the reset and come from the 125 and 130 blocks and the
            // 149-to-150 step. Steps that add columns the rebuilt tables already have fail and are
            // logged. Example: stored version 60 resets, then continues with the 125 block.
            if (oldVersion <= VERSION_EMUI_20_OR_BELOW) {
                upgradeEmailFromEMUI20OrBelow(mContext, db, oldVersion, newVersion);
                oldVersion = 125;
            }

            // Each alter adds one column. If the column already exists, the SQLException is logged
            // and the next block runs.
            if (oldVersion <= 102) {
                try {
                    db.execSQL("alter table Mailbox add hierarchicalName text");
                } catch (SQLException e) {
                    LogUtils.warn(
                            TAG,
                            "Exception upgrading EmailProvider.db from v10x to v103", e);
                }
            }

            if (oldVersion <= 103) {
                try {
                    db.execSQL("alter table Message add syncData text");
                } catch (SQLException e) {
                    LogUtils.warn(
                            TAG,
                            "Exception upgrading EmailProvider.db from v103 to v104", e);
                }
            }

            // Both alters share one try, so a failure on Message_Updates skips Message_Deletes.
            if (oldVersion <= 104) {
                // Adding syncData column to Message_Updates & Message_Deletes tables.
                try {
                    db.execSQL("alter table Message_Updates add syncData text");
                    db.execSQL("alter table Message_Deletes add syncData text");

                } catch (SQLException e) {
                    LogUtils.warn(TAG,
                            "Exception upgrading EmailProvider.db from v104 to v105", e);
                }
            }

            if (oldVersion <= 105) {
                // Adding serverCert column into HostAuth table
                try {
                    db.execSQL("alter table HostAuth add serverCert blob");
                } catch (SQLException e) {
                    LogUtils.warn(TAG, "Exception upgrading EmailProvider.db from v105 to v106", e);
                }
            }

            // Three alters in one try: a failure on Message skips both side tables.
            if (oldVersion <= 106) {
                try {
                    db.execSQL("alter table Message add flagSeen integer");
                    db.execSQL("alter table Message_Updates add flagSeen integer");
                    db.execSQL("alter table Message_Deletes add flagSeen integer");
                } catch (SQLException e) {
                    LogUtils.warn(TAG,
                            "Exception upgrading EmailProvider.db from v106 to v107", e);
                }
            }
            if (oldVersion <= 107) {
                try {
                    db.execSQL("alter table Attachment add column cachedFile text;");
                } catch (SQLException e) {
                    LogUtils.warn(TAG,
                            "Exception upgrading EmailProvider.db from v107 to v108", e);
                }
            }
            // Links accounts stored at this version to AccountManager; see migrateLegacyAccounts.
            if (oldVersion <= 108) {
                migrateLegacyAccounts(db, mContext);
            }

            // Normalizes sync settings. Mailbox syncInterval below -2 becomes -2. Account
            // syncLookback that is null or outside 1 to 6 becomes 3. Mailbox syncLookback that is
            // null or outside 1 to 6 becomes 0. Example: an account with syncLookback 9 ends at 3,
            // and a mailbox with syncLookback 0 ends at 0.
            if (oldVersion <= 109) {
                String updateSyncInterval = "update Mailbox set syncInterval=-2 where syncInterval<-2";
                execSqlSafely(db, updateSyncInterval);

                String updateAccountLookBack = "update Account set syncLookback=3"
                        + " where syncLookback is null or syncLookback<1 or syncLookback>6";
                execSqlSafely(db, updateAccountLookBack);

                String updateMailboxLookBack = "update Mailbox set syncLookback=0"
                        + " where syncLookback is null or syncLookback<1 or syncLookback>6";
                execSqlSafely(db, updateMailboxLookBack);
            }

            // Removes every mailbox of type 68; mailbox_delete also removes their messages and
            // side-table rows.
            if (oldVersion <= 110) {
                execSqlSafely(db, "delete from Mailbox where type=68");
            }
            // Rewrites every Mailbox syncInterval to two values: -1 becomes 0, and any other
            // value, including 0 and -2, becomes 1. Because the 109 block runs first, values that
            // were below -2 were already raised to -2 and end up as 1.
            if (oldVersion <= 111) {
                String updateSyncInterval = "update Mailbox set syncInterval=case when "
                        + "syncInterval=-1 then 0 else 1 end";
                execSqlSafely(db, updateSyncInterval);
            }

            // Upgrading from 110 also recalculates message count
            if (oldVersion >= 110 && oldVersion <= 112) {
                recalculateMessageCount(db);
                createMessageCountTriggers(db);
            }

            // Adds lastFullSyncTime and writes 0 into every existing Mailbox row, since the added
            // column has no default and would otherwise be null.
            if (oldVersion <= 113) {
                try {
                    db.execSQL("alter table Mailbox add column lastFullSyncTime integer;");
                    ContentValues value = new ContentValues(1);
                    value.put("lastFullSyncTime", 0);
                    db.update("Mailbox", value, null, null);

                } catch (SQLException ex) {
                    LogUtils.warn(
                        TAG, "Exception upgrading EmailProvider.db from v113 to v114", ex);
                 }
            }
            // Same pattern for Account.pingDuration: add the column, then set 0 on every existing
            // row so none reads null.
            if (oldVersion <= 114) {
                try {
                    db.execSQL("alter table Account add column pingDuration integer;");
                    ContentValues value = new ContentValues(1);
                    value.put("pingDuration", 0);
                    db.update("Account", value, null, null);

                } catch (SQLException ex) {
                    LogUtils.warn(TAG,
                            "Exception upgrading EmailProvider.db from v113 to v114", ex);
                }
            }
            // Adds both change-log tables with their indices and triggers. On databases that
            // already have them, the creates fail inside execSqlSafely and are logged.
            if (oldVersion <= 115) {
                createMessageMoveTable(db);
                createMessageStateChangeTable(db);
            }

            // Sets syncInterval to 0 on every mailbox of an account whose receive HostAuth
            // protocol matches one of three IMAP names: the protocol_legacy_imap string, the
            // protocol_imap string, and the literal imap. The join has no on clause, and the where
            // condition filters it, so it acts as an inner join.
            if (oldVersion <= 117) {
                String updataSyncInterval = "update Mailbox set syncInterval=0 where accountKey"
                        + " in (select Account._id from Account join HostAuth"
                        + " where HostAuth._id=Account.hostAuthKeyRecv"
                        + " and (HostAuth.protocol='"
                        + mContext.getString(R.string.protocol_legacy_imap) + "'"
                        + " or HostAuth.protocol"
                        + "='" + mContext.getString(R.string.protocol_imap) + "'"
                        + " or HostAuth.protocol='" + "imap'"
                        + "));";

                execSqlSafely(db, updataSyncInterval);
            }

            // Two changes for type 3 mailboxes: their syncInterval becomes 0, and their messages
            // with a non-empty syncServerId are deleted. Rows whose syncServerId is null or empty
            // stay. The deletes fire the Message triggers, so attachments and counts follow.
            if (oldVersion <= 118) {
                String updataSyncInterval = "update Mailbox set syncInterval=0 where type=3";
                execSqlSafely(db, updataSyncInterval);
                String moveMessage = "delete from Message"
                    + " where (syncServerId not null and syncServerId!='')"
                    + " and mailboxKey in "
                    + "(select _id from Mailbox where type=3)";
                execSqlSafely(db, moveMessage);
            }

            // Runs only when the stored version is exactly 120, then advances oldVersion so the
            // exact-121 check below runs too. A database stored at 121 runs only the second step,
            // which also advances oldVersion for the later comparisons.
            if (oldVersion == 120) {
                upgradeFromVersion120ToVersion121(db);
                oldVersion = 121;
            }

            if (oldVersion == 121) {
                upgradeFromVersion121ToVersion122(db, mContext);
                oldVersion = 122;
            }
            // Adding mainMailboxKey through execSqlSafely only logs if the column exists. Deleting
            // mailboxes of type 8 also deletes their messages through mailbox_delete.
            if (oldVersion <= 122) {
                execSqlSafely(db, "alter table Message add mainMailboxKey integer");
                execSqlSafely(db, "delete from Mailbox where type=8");
            }
            if (oldVersion <= 123) {
                try {
                    db.execSQL("alter table Message_Updates add mainMailboxKey integer");
                    db.execSQL("alter table Message_Deletes add mainMailboxKey integer");
                } catch (SQLException e) {
                    LogUtils.error(TAG, "Exception upgrading:" + e);
                }
            }

            // Replaces the duplicate-message trigger with the current definition, including the
            // protocol_eas string read now. Stored versions below 117 skip the drop. A failed drop
            // or create is only logged by execSqlSafely.
            if (oldVersion <= 124) {
                if (oldVersion >= 117) {
                    dropDeleteDuplicateMessagesTrigger(db);
                }
                createDeleteDuplicateMessagesTrigger(mContext, db);
            }

            if (oldVersion <= 125) {
                try {
                    createVipMemberTable(db);
                } catch (SQLException ex) {
                    LogUtils.error(TAG, "Exception upgrading create vip table", ex);
                }
            }
            // Drops a view, then adds and fills attachmentSize on the three message tables. The
            // first failing statement aborts the rest and lands in this catch.
            if (oldVersion <= 126) {
                try {
                    upgradeFromVersion126ToVersion127(db);
                } catch (SQLException ex) {
                    LogUtils.error(TAG,
                            "It may fail if oldVersion is before EMUI2.3, and upgradeEmailFromEMUI20OrBelow has been executed. Exception upgradeFromVersion126ToVersion127",
                            ex);
                }
            }
            // Adds flagAllAttachmentInline, then subtracts inline attachment sizes from the sizes
            // the 126 block filled, so it has to follow that block.
            if (oldVersion <= 127) {
                try {
                    upgradeFromVersion127ToVersion128(db);
                } catch (SQLException ex) {
                    LogUtils.error(
                            TAG,
                            "It may fail if oldVersion is before EMUI2.3, and upgradeEmailFromEMUI20OrBelow has been executed. Exception upgrading add isAllAttInline",
                            ex);
                }
            }
            // Recreates account_delete with the same text createAccountTable uses. The if exists
            // lets the drop pass when the trigger is missing.
            if (oldVersion <= 128) {
                try {
                    db.execSQL("drop trigger if exists account_delete;");
                    db.execSQL("create trigger account_delete "
                            + "before delete on Account"
                            + " begin delete from Mailbox"
                            + " where accountKey=old._id"
                            + "; delete from HostAuth"
                            + " where _id=old.hostAuthKeyRecv"
                            + "; delete from HostAuth"
                            + " where _id=old.hostAuthKeySend"
                            + "; delete from Policy"
                            + " where _id=old.policyKey"
                            + "; end"
                    );
                } catch (IllegalStateException ex) {
                    LogUtils.error(TAG, "Exception alter TRIGGER_ACCOUNT_DELETE" + ex);
                } catch (IllegalArgumentException ex) {
                    LogUtils.error(TAG,
                                "Exception alter TRIGGER_ACCOUNT_DELETE" + ex);
                } catch (SQLException ex) {
                    LogUtils.error(TAG,
                            "Exception alter TRIGGER_ACCOUNT_DELETE" + ex);
                } catch (Exception ex) {
                    LogUtils.error(TAG,
                            "other Exception alter TRIGGER_ACCOUNT_DELETE");
                }
            }
            // Adds maxAttachmentSize and writes 0 into every Account row, so no existing row reads
            // null.
            if (oldVersion <= 129) {
                try {
                    db.execSQL("alter table Account add column maxAttachmentSize integer;");
                    ContentValues value = new ContentValues(1);
                    value.put("maxAttachmentSize", 0);
                    db.update("Account", value, null, null);

                } catch (SQLException ex) {
                    LogUtils.warn(
                        TAG, "Exception upgrading EmailProvider.db from v123 to v124", ex);
                 }
            }
            // Adds the Credential table with its HostAuth trigger, then sets credentialKey to -1
            // on every existing HostAuth. No generated Credential _id equals -1, so these rows
            // link to no credential.
            if (oldVersion <= 130) {
                createCredentialsTable(db);
                execSqlSafely(db, "alter table HostAuth add credentialKey integer");
                execSqlSafely(db, "update HostAuth set credentialKey=-1");
            }

            // Sets extra flag bits on qualifying Exchange-protocol accounts; see
            // upgradeFromVersion132ToVersion133.
            if (oldVersion <= 132) {
                upgradeFromVersion132ToVersion133(mContext, db);
            }
            // Adds calendarLookback with default 1. The alter throws when the column exists, and
            // that exception is caught here.
            if (oldVersion <= 133) {
                try {
                    upgradeFromVersion133ToVersion134(db);
                } catch (IllegalStateException ex) {
                    LogUtils.error(TAG, "Exception upgrading create vip table" + ex);
                } catch (IllegalArgumentException ex) {
                    LogUtils.error(TAG, "Exception upgrading create vip table" + ex);
                } catch (SQLException ex) {
                    LogUtils.error(TAG, "Exception upgrading create vip table" + ex);
                } catch (Exception ex) {
                    LogUtils.error(TAG, "other Exception upgrading create vip table");
                }

            }
            // Eight peak-sync columns are added in sequence; the first failing alter aborts the
            // rest and is logged here.
            if (oldVersion <= 134) {
                try {
                    upgradeFromVersion134ToVersion135(db);
                } catch (IllegalStateException ex) {
                    LogUtils.error(TAG, "Exception upgrading peaksync requirement column" + ex);
                } catch (IllegalArgumentException ex) {
                    LogUtils.error(TAG, "Exception upgrading peaksync requirement column" + ex);
                } catch (SQLException ex) {
                    LogUtils.error(TAG, "Exception upgrading peaksync requirement column" + ex);
                } catch (Exception ex) {
                    LogUtils.error(TAG, "other Exception upgrading peaksync requirement column");
                }

            }

            // Adds the aggregation columns to the three message tables; a failure on one table
            // skips the tables after it.
            if (oldVersion <= 135) {
                try {
                    upgradeFromVersion135ToVersion136(db);
                } catch (IllegalStateException ex) {
                    LogUtils.error(TAG, "Exception upgrading aggregation column" + ex);
                } catch (IllegalArgumentException ex) {
                    LogUtils.error(TAG, "Exception upgrading aggregation column" + ex);
                } catch (SQLException ex) {
                    LogUtils.error(TAG, "Exception upgrading aggregation column" + ex);
                } catch (Exception ex) {
                    LogUtils.error(TAG, "other Exception upgrading aggregation column");
                }

            }

            // Adds Mailbox visibility and sortOrder; failures are caught inside the step.
            if (oldVersion <= 136) {
                upgradeFromVersion136ToVersion137(db);

            }
            // Adds emailPriority to each message table, with each table's failure caught
            // separately.
            if (oldVersion <= 137) {
                upgradeFromVersion137ToVersion138(db);
            }
            // Raises Account syncInterval values 5 and 10 to 15. The step has no try, so a failure
            // here propagates out of onUpgrade.
            if (oldVersion <= 138) {
                upgradeFromVersion138ToVersion139(db);
            }

            // Adds dontAllowSimpleDevicePassword only if Policy lacks it; the 145-to-146 step runs
            // the same check again.
            if (oldVersion <= 139) {
                upgradeFromVersion139ToVersion140(db);
            }
            // Two password passes are gated here, and a third runs inside
            // upgradeFromVersion143ToVersion144 below. A database stored at 140 runs all three in
            // sequence, each on the previous pass's output.
            if (oldVersion <= 140) {
                upgradeFromVersion140ToVersion141(db, mContext);
            }
            if (oldVersion <= 141) {
                upgradeFromVersion141ToVersion142(db, mContext);
            }
            // From here on every step is called unconditionally and checks the version itself. A
            // new step therefore needs its own guard and a call appended at the end of this list.
            upgradeFromVersion142ToVersion143(oldVersion, db);
            upgradeFromVersion143ToVersion144(oldVersion, db, mContext);
            upgradeFromVersion144ToVersion145(oldVersion, db);
            upgradeFromVersion145ToVersion146(oldVersion, db);
            upgradeFromVersion146ToVersion147(oldVersion, db);
            upgradeFromVersion147ToVersion148(oldVersion, db);
            upgradeFromVersion148ToVersion149(oldVersion, db);
            upgradeFromVersion149ToVersion150(oldVersion, db);
            upgradeFromVersion150ToVersion151(oldVersion, db);
            upgradeVersionFrom151To152(oldVersion, db);
            upgradeVersionFrom152To153(oldVersion, db);
            upgradeFromVersion153To154(oldVersion, db);
        }

        /**
         * For stored versions up to 152, replaces every non-null Account syncKey with
         * syncCalendarSubFolders; null syncKeys stay null. The value is double-quoted, which
         * SQLite reads as a string because Account has no column of that name.
         */
        private void upgradeVersionFrom152To153(int version, SQLiteDatabase db) {
            LogUtils.info(TAG, "upgradeVersionFrom152To153 version: " + version);
            if (version <= 152 && db != null) {
                try {
                    db.execSQL("update Account set "
                            + "syncKey=\"syncCalendarSubFolders\""
                            + " where syncKey is not null");
                } catch (IllegalStateException ex) {
                    LogUtils.error(TAG, "upgradeVersionFrom152To153 -> exception when updating syncKey column");
                } catch (IllegalArgumentException ex) {
                    LogUtils.error(TAG, "upgradeVersionFrom152To153 -> exception when updating syncKey column");
                } catch (SQLException ex) {
                    LogUtils.error(TAG, "upgradeVersionFrom152To153 -> exception when updating syncKey column");
                } catch (Exception ex) {
                    LogUtils.error(TAG, "upgradeVersionFrom152To153 -> other exception when updating syncKey column");
                }
            }
        }

        /**
         * Adds chatId and chatContent to the three message tables, copying snippet into
         * chatContent, then records in Preferences that the chat-id upgrade happened. All
         * statements share one try, so the first failure skips the rest, including the preference.
         */
        private void upgradeFromVersion153To154(int version, SQLiteDatabase db) {
            if (version <= 153 && db != null) {
                try {
                    addChatIdColumns(db, "Message");
                    addChatIdColumns(db, "Message_Updates");
                    addChatIdColumns(db, "Message_Deletes");
                    addChatContentColumns(db, "Message");
                    addChatContentColumns(db, "Message_Updates");
                    addChatContentColumns(db, "Message_Deletes");
                    Preferences.getPreferences(mContext).setUpgradeChatId(true);
                } catch (IllegalStateException ex) {
                    LogUtils.error(TAG,
                            "upgradeFromVersion153To154 -> exception when adding isValidated column");
                } catch (IllegalArgumentException ex) {
                    LogUtils.error(TAG,
                            "upgradeFromVersion153To154 -> exception when adding isValidated column");
                } catch (SQLException ex) {
                    LogUtils.error(TAG,
                            "upgradeFromVersion153To154 -> exception when adding isValidated column");
                } catch (Exception ex) {
                    LogUtils.error(TAG,
                            "upgradeFromVersion153To154 -> other exception when adding isValidated column");
                }
            }
        }

        private void addChatIdColumns(SQLiteDatabase db, String tableName) {
            db.execSQL("alter table " + tableName + " add chatId text");
        }

        /**
         * chatContent starts as a copy of each row's snippet, so existing rows get a value without
         * a separate pass. Rows with a null snippet get null.
         */
        private void addChatContentColumns(SQLiteDatabase db, String tableName) {
            db.execSQL("alter table " + tableName + " add chatContent text");
            db.execSQL("update " + tableName + " set chatContent=snippet");
        }

        /**
         * Rewrites Account encryptionAlgorithm values of TRIPLE_DES to SmimeController's default
         * algorithm, then sets the flag that isShowSmimeUpgradeTip consumes. The flag is set even
         * when no row matched, so the tip is offered after any upgrade through this step. It is
         * skipped only if the update throws.
         */
        private void upgradeVersionFrom151To152(int version, SQLiteDatabase db) {
            LogUtils.info(TAG, "upgradeVersionFrom151To152 version: " + version);
            if (version <= 151 && db != null) {
                try {
                    db.execSQL("update Account set encryptionAlgorithm=\""
                            + SmimeController.getDefaultCryptoAlgorithm() + "\""
                            + " where encryptionAlgorithm=\"TRIPLE_DES\"");
                    setIsUpgradeEncryptAlgorithm(mContext, true);
                } catch (IllegalStateException ex) {
                    LogUtils.error(TAG,
                            "upgradeVersionFrom151To152 -> exception when updating encryptionAlgorithm column");
                } catch (IllegalArgumentException ex) {
                    LogUtils.error(TAG,
                            "upgradeVersionFrom151To152 -> exception when updating encryptionAlgorithm column");
                } catch (SQLException ex) {
                    LogUtils.error(TAG,
                            "upgradeVersionFrom151To152 -> exception when updating encryptionAlgorithm column");
                } catch (Exception ex) {
                    LogUtils.error(TAG,
                            "upgradeVersionFrom151To152 -> other exception when updating encryptionAlgorithm column");
                }
            }
        }

        /**
         * isValidated is not null with default 1, so every existing account reads as 1 after the
         * upgrade.
         */
        private void upgradeFromVersion150ToVersion151(int oldVersion, SQLiteDatabase db) {
            if (oldVersion <= 150 && db != null) {
                try {
                    db.execSQL("alter table Account add isValidated integer not null default 1");
                    LogUtils.info(TAG,
                            "upgradeFromVersion150ToVersion151: added isValidated column");
                } catch (IllegalStateException ex) {
                    LogUtils.error(TAG,
                            "upgradeFromVersion150ToVersion151 -> exception when adding isValidated column");
                } catch (IllegalArgumentException ex) {
                    LogUtils.error(TAG,
                            "upgradeFromVersion150ToVersion151 -> exception when adding isValidated column");
                } catch (SQLException ex) {
                    LogUtils.error(TAG,
                            "upgradeFromVersion150ToVersion151 -> exception when adding isValidated column");
                } catch (Exception ex) {
                    LogUtils.error(TAG,
                            "upgradeFromVersion150ToVersion151 -> other exception when adding isValidated column");
                }
            }
        }

        /**
         * Existing accounts read the default 0 for isManualSyncInRoaming; a not null column can
         * only be added with a default like this.
         */
        private void upgradeFromVersion147ToVersion148(int oldVersion, SQLiteDatabase db) {
            if (oldVersion <= 147 && db != null) {
                try {
                    db.execSQL("alter table Account add isManualSyncInRoaming integer not null default 0");
                    LogUtils.info(TAG,
                            "upgradeFromVersion147ToVersion148: added isManualSyncInRoaming column");
                } catch (IllegalStateException ex) {
                    LogUtils.error(
                            TAG,
                            "upgradeFromVersion147ToVersion148 -> exception when adding isManualSyncInRoaming column");
                } catch (IllegalArgumentException ex) {
                    LogUtils.error(
                            TAG,
                            "upgradeFromVersion147ToVersion148 -> exception when adding isManualSyncInRoaming column");
                } catch (SQLException ex) {
                    LogUtils.error(
                            TAG,
                            "upgradeFromVersion147ToVersion148 -> exception when adding isManualSyncInRoaming column");
                } catch (Exception ex) {
                    LogUtils.error(
                            TAG,
                            "upgradeFromVersion147ToVersion148 -> other exception when adding isManualSyncInRoaming column");
                }
            }
        }

        /**
         * Existing accounts read syncLimit 25 from the default. An existing column makes the alter
         * throw, which is logged.
         */
        private static void upgradeFromVersion146ToVersion147(int oldVersion, SQLiteDatabase db) {
            if (oldVersion <= 146 && db != null) {
                try {
                    db.execSQL("alter table Account add syncLimit integer not null default 25");
                    LogUtils.info(TAG, "upgradeFromVersion146ToVersion147: added syncLimit column");
                } catch (IllegalStateException ex) {
                    LogUtils.error(TAG,
                            "upgradeFromVersion146ToVersion147 -> exception when adding syncLimit column");
                } catch (IllegalArgumentException ex) {
                    LogUtils.error(TAG,
                            "upgradeFromVersion146ToVersion147 -> exception when adding syncLimit column");
                } catch (SQLException ex) {
                    LogUtils.error(TAG,
                            "upgradeFromVersion146ToVersion147 -> exception when adding syncLimit column");
                } catch (Exception ex) {
                    LogUtils.error(TAG,
                            "upgradeFromVersion146ToVersion147 -> other exception when adding syncLimit column");
                }
            }
        }

        /**
         * Add S/MIME security columns to the Message, Account and Policy tables.
         *
         * @param oldVersion the old database version.
         * @param db the database.
         */
        private static void upgradeFromVersion148ToVersion149(int oldVersion, SQLiteDatabase db) {
            // All alters share one try. The first failure, such as a column already present after
            // the full reset, skips every statement after it.
            if (oldVersion <= 148 && db != null) {
                // Add columns to Message tables to support S/MIME.
                try {
                    db.execSQL("alter table Message add column security integer;");
                    db.execSQL("alter table Message_Updates add column security integer;");
                    db.execSQL("alter table Message_Deletes add column security integer;");
                    // Add columns to Account table to support S/MIME.
                    db.execSQL("alter table Account add column signCertAlias text;");
                    db.execSQL("alter table Account add column signingAlgorithm text;");
                    db.execSQL("alter table Account add column encryptCertAlias text;");
                    db.execSQL("alter table Account add column encryptionAlgorithm text;");
                    // Add columns to Policy table to support S/MIME.
                    db.execSQL("alter table Policy add column requireSignedSmimeMessages integer;");
                    db.execSQL("alter table Policy add column requireEncryptedSmimeMessages integer;");
                    db.execSQL("alter table Policy add column requireSignedSmimeAlgorithm text;");
                    db.execSQL("alter table Policy add column requiredEncryptionSmimeAlgorithm text;");
                    db.execSQL("alter table Policy add column smimeEncryptionAlgorithmNegotiation text;");
                    db.execSQL("alter table Policy add column dontAllowSmimeSoftCerts integer;");
                } catch (SQLException e) {
                    LogUtils.error(TAG, "Exception upgrading from version 147 to 148 ", e);
                }
            }
        }

        /**
         * Create the CertTrust table.
         *
         * @param oldVersion the old database version.
         * @param db the database.
         */
        private static void upgradeFromVersion149ToVersion150(int oldVersion, SQLiteDatabase db) {
            // Creates CertTrust for databases older than version 150; new databases get it from
            // onCreate.
            if (oldVersion <= 149 && db != null) {
                try {
                    createCertTrustTable(db);
                } catch (SQLException ex) {
                    LogUtils.error(TAG, "Exception upgrading create trust table", ex);
                }
            }
        }

        /**
         * Runs for stored versions up to 143. It collects the ids of accounts with a positive
         * policyKey and passes the set to SDCardEncryptionHelper only when the set is non-empty.
         * There is no catch, so a query failure propagates out of onUpgrade, but the cursor is
         * still closed.
         */
        private void upgradeFromVersion142ToVersion143(int oldVersion, SQLiteDatabase db) {
            if (oldVersion <= 143 && db != null) {
                Cursor cursor = null;
                try {
                    Set<Long> accoutIds = new HashSet<Long>();
                    cursor = db.query("Account", new String[] {"_id"},
                            "policyKey > 0", null, null, null, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            long id = cursor.getLong(cursor.getColumnIndex("_id"));
                            LogUtils.debug(TAG, "upgradeFromVersion142ToVersion143->accountId: "
                                    + id);
                            accoutIds.add(id);
                        }
                        if (!accoutIds.isEmpty()) {
                            SDCardEncryptionHelper.setUpgradeFromEMUI50Flag(mContext, accoutIds);
                        }
                    } else {
                        LogUtils.warn(TAG, "upgradeFromVersion142ToVersion143->cursor is null!");
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        /**
         * Repeats the dontAllowSimpleDevicePassword check for databases up to 145. Where the
         * column already exists, the check finds it and nothing is altered.
         */
        private void upgradeFromVersion145ToVersion146(int oldVersion, SQLiteDatabase db) {
            if (oldVersion <= 145 && db != null) {
                upgradeFromVersion139ToVersion140(db);
            }
        }

        /**
         * Add the dontAllowSimpleDevicePassword column to the Policy table if it is missing.
         *
         * @param db the database.
         */
        private void upgradeFromVersion139ToVersion140(SQLiteDatabase db) {
            // Detects the column by name on a SELECT * cursor, whose column list is known even
            // when Policy has no rows. getColumnIndex returns -1 only when the column is missing,
            // and only then is the column added with default 0.
            if (db != null) {
                String findsql = "SELECT * FROM Policy";
                Cursor findResult = db.rawQuery(findsql, null);
                if (findResult != null) {
                    try {
                        int index = findResult.getColumnIndex("dontAllowSimpleDevicePassword");
                        if (-1 == index) {
                            String upgradesql = "alter table Policy add dontAllowSimpleDevicePassword"
                                    + " integer default 0";
                            db.execSQL(upgradesql);
                        }
                    } catch (SQLException e) {
                        LogUtils.error(TAG, "Exception upgrading from version 138 to 139 ", e);
                    } finally {
                        findResult.close();
                    }
                }
            }
        }

        /**
         * Add priority column, the default priority is normal (3).
         * @param db database.
         */
        private void upgradeFromVersion137ToVersion138(SQLiteDatabase db) {
            // Each table is altered in its own try inside addPriorityColumn, so a failure on one
            // table still lets the other two gain the column.
            addPriorityColumn(db, "Message");
            addPriorityColumn(db, "Message_Updates");
            addPriorityColumn(db, "Message_Deletes");
        }

        /**
         * This method is for add priority column in the given table.
         *
         * @param db database.
         * @param tableName the table name.
         */
        private void addPriorityColumn(SQLiteDatabase db, String tableName) {
            try {
                // emailPriority defaults to 3, so existing rows read 3 without an update.
                db.execSQL("alter table " + tableName + " add column emailPriority integer default 3 ;");
            } catch (SQLException e) {
                LogUtils.error(TAG, "Exception upgrading from version 137 to 138 ", e);
            }
        }

        /**
       * This method change the account syncInterval.
       * change account syncInterval 5 minute and 10 minute to 15 minute.
       *
       * @param db database.
       */
        private void upgradeFromVersion138ToVersion139(SQLiteDatabase db) {
            // Both values are bound as strings against syncInterval. Rows holding 5 or 10 become
            // 15 and all others keep their value; for example, 30 stays 30.
            String[] updateArgs = {
                    "5", "10"
            };
            ContentValues value = new ContentValues(1);
            LogUtils.error(TAG, " update syncInternal to 15 ");
            value.put("syncInterval", 15);
            db.update("Account", value, "syncInterval=? or syncInterval=?", updateArgs);
        }

        /**
         * This method is to add visibility and custom sorted order column.
         * @param db database.
         */
        private void upgradeFromVersion136ToVersion137(SQLiteDatabase db) {
            // Both alters share the try, so if visibility already exists, sortOrder is not added
            // either. Existing mailboxes read visibility 1 from the default, and sortOrder stays
            // null.
            try {
                db.execSQL("alter table Mailbox add visibility integer default 1");
                db.execSQL("alter table Mailbox add sortOrder integer");
            } catch (SQLException e) {
                LogUtils.error(TAG, "Exception upgrading from version 136 to 137 ", e);
            }
        }

        /**
         * This method adds aggregation columns to the message tables.
         *
         * @param db database.
         */
        private void upgradeFromVersion135ToVersion136(SQLiteDatabase db) {
            // addAggregationColumns has no catch, so the first failing table aborts the ones after
            // it and the exception reaches the catch in onUpgrade.
            addAggregationColumns(db, "Message");
            addAggregationColumns(db, "Message_Updates");
            addAggregationColumns(db, "Message_Deletes");
        }

        /**
         * This method is for add columns in table.
         * @param db database
         * @param table table to be added columns.
         */
        private void addAggregationColumns(SQLiteDatabase db, String table) {
            // Existing rows get aggregationId equal to their syncServerId; referencesIds stays
            // null.
            db.execSQL("alter table " + table + " add referencesIds text");
            db.execSQL("alter table " + table + " add aggregationId text");
            db.execSQL("update " + table + " set aggregationId=syncServerId");
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // Runs on every open, after any create or upgrade. It deletes accounts with a null
            // displayName and host auths with a null protocol. Deleting an Account fires
            // account_delete, which removes its mailboxes, both HostAuth rows and its policy, and
            // those mailbox deletes remove their messages. An SQLException is logged, and if the
            // first delete fails the second is skipped.
            try {
                LogUtils.debug(TAG, "onOpen-> EmailProvider.db");
                // remove accounts without display name and host auths without protocol
                StringBuilder sb = new StringBuilder();
                sb.append("DELETE FROM ");
                sb.append("Account");
                sb.append(" WHERE ");
                sb.append("displayName");
                sb.append(" ISNULL;");
                db.execSQL(sb.toString());
                sb = new StringBuilder();
                sb.append("DELETE FROM ");
                sb.append("HostAuth");
                sb.append(" WHERE ");
                sb.append("protocol");
                sb.append(" ISNULL;");
                db.execSQL(sb.toString());
            } catch (SQLException ex) {
                LogUtils.warn(TAG, "Exception cleaning EmailProvider.db,ex:", ex);
            }
        }
    }

    /**
     * Opens the separate body database at VERSION_BODY_NORMAL_CODE. It holds only the Body table
     * and does no open-time cleanup.
     */
    protected static class BodyDatabaseHelper extends SQLiteOpenHelper {
        BodyDatabaseHelper(Context context, String name) {
            super(context, name, null, VERSION_BODY_NORMAL_CODE);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            LogUtils.debug(TAG, "Creating EmailProviderBody database");
            createBodyTable(db);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtils.debug(TAG, "onUpgrade-> in body:oldVersion:"
                    + oldVersion + "; newVersion:" + newVersion);
            // Stored versions up to 9 drop and recreate Body, losing every stored body. The return
            // skips the searchContent step because createBodyTable already includes that column
            // and its index.
            if (oldVersion <= 9) {
                upgradeBodyFromEMUI20OrBelow(db);
                return;
            }
            // Versions 10 through 100 get searchContent, its index, and a fill from existing
            // bodies. A stored 101 needs nothing to reach 102.
            if (oldVersion < VERSION_ADD_SEARCH_CONTENT) {
                upgradeBodyFromVersion100ToVersion101(db);
            }
        }
    }

    /**
     * Upgrade from V20 to later versions.
     *
     * @param context the context.
     * @param db the database.
     * @param oldVersion the old version.
     * @param newVersion the new version.
     */
    private static void upgradeEmailFromEMUI20OrBelow(Context context, SQLiteDatabase db,
           int oldVersion, int newVersion) {
        LogUtils.debug(TAG, "upgradeEmailFromEMUI20OrBelow-> start...");
        try {
            // Counted before the tables are dropped, because resetAccountTable below discards the
            // rows this check looks at.
            boolean hasAccountData = hasAccountData(db);

            LogUtils.debug(TAG, "upgradeEmailFromEMUI20OrBelow ," +
                    "remove account from accountmanager.");
            // Removes every AccountManager account of type eas. The callback and handler are null,
            // so the removals are not awaited.
            Account[] accounts = AccountManager.get(context).getAccountsByType("eas");
            for (Account account : accounts) {
                // Just remove the Exchange account.
                AccountManager.get(context).removeAccount(account, null, null);
            }
            // Every core table is dropped and recreated empty in the current schema, so all
            // messages, mailboxes, host auths, accounts, policies and quick responses in this
            // database are lost. The change-log tables are then created fresh.
            resetMessageTable(context, db, oldVersion, newVersion);
            resetAttachmentTable(db, oldVersion, newVersion);
            resetMailboxTable(db, oldVersion, newVersion);
            resetHostAuthTable(db, oldVersion, newVersion);
            resetAccountTable(db, oldVersion, newVersion);
            resetPolicyTable(db);
            resetQuickResponseTable(db);
            createMessageMoveTable(db);
            createMessageStateChangeTable(db);
            // The flag is set and reconciliation started only when accounts existed before the
            // reset. The task runs on the AsyncTask thread pool, so the upgrade does not wait for
            // it.
            if (hasAccountData) {
                LogUtils.debug(TAG, "upgradeEmailFromEMUI20OrBelow, hasAccountData:" + hasAccountData);
                setUpgradeFromEMUI20Flag(context, true);

                ReconcileAccountTask task = new ReconcileAccountTask(context);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (IllegalStateException ex) {
            LogUtils.warn(TAG, "upgradeEmailFromEMUI20OrBelow ex:" + ex);
        } catch (IllegalArgumentException ex) {
            LogUtils.warn(TAG, "upgradeEmailFromEMUI20OrBelow ex:" + ex);
        } catch (SQLException ex) {
            LogUtils.warn(TAG, "upgradeEmailFromEMUI20OrBelow ex:" + ex);
        } catch (Exception ex) {
            LogUtils.warn(TAG, "upgradeEmailFromEMUI20OrBelow Unkown exception");
        }
        LogUtils.debug(TAG, "upgradeEmailFromEMUI20OrBelow end...");
    }

    /**
     * upgrade the whole database and clean Policy table.
     *
     * @param db the database.
     */
    private static void resetPolicyTable(SQLiteDatabase db) {
        // Drops and recreates Policy. A failed drop is logged, and the create then fails inside
        // execSqlSafely.
        try {
            db.execSQL("drop table Policy");
        } catch (IllegalStateException ex) {
            LogUtils.warn(TAG, "resetPolicyTable-> drop table ex:" + ex);
        } catch (IllegalArgumentException ex) {
            LogUtils.warn(TAG, "resetPolicyTable-> drop table ex:" + ex);
        } catch (SQLException ex) {
            LogUtils.warn(TAG, "resetPolicyTable-> drop table ex:" + ex);
        } catch (Exception ex) {
            LogUtils.warn(TAG, "resetPolicyTable Unknown exception");
        }
        createPolicyTable(db);
    }

    /**
     * upgrade the whole database and clean QuickResponse table.
     *
     * @param db the database.
     */
    private static void resetQuickResponseTable(SQLiteDatabase db) {
        // Same drop-then-create pattern for QuickResponse; all quick responses are lost.
        try {
            db.execSQL("drop table QuickResponse");
        } catch (IllegalStateException ex) {
            LogUtils.warn(TAG, "resetQuickResponseTable-> drop table ex:" + ex);
        } catch (IllegalArgumentException ex) {
            LogUtils.warn(TAG, "resetQuickResponseTable-> drop table ex:" + ex);
        } catch (SQLException ex) {
            LogUtils.warn(TAG, "resetQuickResponseTable-> drop table ex:" + ex);
        } catch (Exception ex) {
            LogUtils.warn(TAG, "resetQuickResponseTable drop table Unknown exception");
        }
        createQuickResponseTable(db);
    }

    /**
     * Fill the sort key columns of existing messages on a background thread.
     *
     * @param db the database.
     * @param context the context
     */
    private static void initSortKey(final SQLiteDatabase db, final Context context) {
    // Runs on a new thread, so onUpgrade returns before the sort keys are filled. The whole loop
    // runs in one transaction on that thread.
    new Thread() {
        @Override
        public void run() {
            LogUtils.debug(TAG, "InitSortKey->init sort key begin");
            Cursor c = null;
            try {
                // Joins each message to its mailbox so the mailbox type can decide which address
                // lists form the display name. Messages whose mailboxKey matches no Mailbox row
                // are not returned and keep null sort columns.
                final String sql = "SELECT "
                + "Message._id, subject, fromList, toList, ccList, bccList, type FROM Message, Mailbox "
                + "WHERE mailboxKey = Mailbox._id ";
                c = db.rawQuery(sql, null);

                if (null != c) {
                    db.beginTransaction();
                    c.moveToFirst();
                    LogUtils.debug(TAG, "InitSortKey->" + c.getCount()
                            + " old records wait for upgrading");
                    while (!c.isAfterLast()) {
                        Long messageId = c.getLong(0);
                        String subject = c.getString(1);
                        String fromList = c.getString(2);
                        String toList = c.getString(3);
                        String ccList = c.getString(4);
                        String bccList = c.getString(5);
                        int mailboxType = c.getInt(6);

                        // The display name comes from SortValuesBuildUtils, and both sort keys
                        // come from HanziToPinyin applied to the display name and to the filtered
                        // subject.
                        String displayName = SortValuesBuildUtils.makeDisplayName(mailboxType,
                                fromList, toList, ccList, bccList);
                        String displayNameSortKey = HanziToPinyin.getInstance().getString(
                                displayName);
                        // With a Context, reply and forward prefixes from resources are stripped
                        // from the subject first, so subtitleSubject and its sort key are built
                        // from the remaining text.
                        if (context != null) {
                            SubjectFilter prefixFilter = new SubjectFilter(
                                    context.getResources(),
                                    R.string.reply_subject_label,
                                    R.string.forward_subject_label);
                            subject = prefixFilter.doFilter(subject);
                        }
                        String subjectSortKey = HanziToPinyin.getInstance().getString(subject);

                        ContentValues values = new ContentValues();
                        values.put("subtitleDisplayName", displayName);
                        values.put("displayNameSortKey", displayNameSortKey);
                        values.put("subtitleSubject", subject);
                        values.put("subjectSortKey", subjectSortKey);

                        String whereClause = "_id=? ";
                        db.update("Message", values, whereClause,
                                new String[] {String.valueOf(messageId)});
                        c.moveToNext();
                    }
                    // Marked successful only after every row is updated. An exception mid-loop
                    // leaves it unmarked, and endTransaction then rolls back every key written in
                    // this pass.
                    db.setTransactionSuccessful();
                    LogUtils.debug(TAG, "InitSortKey->records upgrade finished and success");
                }
            } catch (IllegalStateException ex) {
                LogUtils.warn(TAG, "InitSortKey->e:" + ex.getMessage()
                        + ", init sort key from old data faild" + ex);
            } catch (IllegalArgumentException ex) {
                LogUtils.warn(TAG, "InitSortKey->e:" + ex.getMessage()
                        + ", init sort key from old data faild" + ex);
            } catch (SQLException ex) {
                LogUtils.warn(TAG, "InitSortKey->e:" + ex.getMessage()
                        + ", init sort key from old data faild" + ex);
            } catch (Exception ex) {
                LogUtils.warn(TAG, "InitSortKey Unknown Exception");
            } finally {
                // finish the transaction even sql error occures
                db.endTransaction();
                if (c != null) {
                    c.close();
                }
            }
        }
    }.start();
    }

    /**
     * check whether table Account has data or not.
     *
     * @param db the database.
     * @return boolean return true if has account data.
     *                 return false if not has account data.
     */
    private static boolean hasAccountData(SQLiteDatabase db) {
        boolean hasAccountData = false;
        Cursor c = null;
        try {
            final String sql = " select count(*) from Account ";
            c = db.rawQuery(sql, null);
            // count(*) always yields one row, so moveToFirst succeeds. Any exception leaves the
            // result false, which skips the flag and reconciliation.
            if (c.moveToFirst()) {
                int count = c.getInt(0);
                LogUtils.debug(TAG, "hasAccountData->account count:" + count);
                if (count > 0) {
                    hasAccountData = true;
                }
            }
        } catch (IllegalStateException ex) {
            LogUtils.warn(TAG, "hasAccountData->ex:" + ex);
        } catch (IllegalArgumentException ex) {
            LogUtils.warn(TAG, "hasAccountData->ex:" + ex);
        } catch (SQLException ex) {
            LogUtils.warn(TAG, "hasAccountData->ex:" + ex);
        } catch (Exception ex) {
            LogUtils.warn(TAG, "hasAccountData Unknown exception");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return hasAccountData;
    }

    /**
     * drop Body table and create Body table again when upgrading the body database.
     *
     * @param db the database.
     */
    private static void upgradeBodyFromEMUI20OrBelow(SQLiteDatabase db) {
        LogUtils.debug(TAG, "upgradeBodyFromEMUI20OrBelow-> start...");
        // Drop and create share one try, so if the drop fails, Body is not recreated.
        try {
            db.execSQL("drop table Body");
            createBodyTable(db);
        } catch (IllegalStateException ex) {
            LogUtils.warn(TAG, "upgradeBodyFromEMUI20OrBelow-> ex:" + ex);
        } catch (IllegalArgumentException ex) {
            LogUtils.warn(TAG, "upgradeBodyFromEMUI20OrBelow-> ex:" + ex);
        } catch (SQLException ex) {
            LogUtils.warn(TAG, "upgradeBodyFromEMUI20OrBelow-> ex:" + ex);
        } catch (Exception ex) {
            LogUtils.warn(TAG, "upgradeBodyFromEMUI20OrBelow Unknown exception");
        }
        LogUtils.debug(TAG, "upgradeBodyFromEMUI20OrBelow-> end...");
    }

    /**
     * Create the CertTrust table.
     */
    private static void createCertTrustTable(SQLiteDatabase db) {
        // Create CertTrust table
        execSqlSafely(db, new StringBuilder("create table CertTrust")
                .append(" (")
                .append("_id integer primary key autoincrement, ")
                .append("serialNumber text")
                .append(");")
                .toString());
    }

    /**
     * Started only after the full reset when accounts existed. On a background thread it refreshes
     * security policy state and then reconciles accounts, logging any exception.
     */
    private static class ReconcileAccountTask extends AsyncTask<Void, Void, Void> {
        private final Context mContext;

        ReconcileAccountTask(Context context) {
            mContext = context;
            LogUtils.debug(TAG, "ReconcileAccountTask constructor->");
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                LogUtils.debug(TAG, "ReconcileAccountTask doInBackground->start");
                SecurityPolicy.getInstance(mContext).policiesUpdated();
                AccountReconciler.reconcileAccounts(mContext);
            } catch (SecurityException se) {
                LogUtils.warn(TAG, "ReconcileAccountTask doInBackground->SecurityException:", se);
            } catch (Exception ex) {
                LogUtils.warn(TAG, "ReconcileAccountTask doInBackground->ex:", ex);
            }
            LogUtils.debug(TAG, "ReconcileAccountTask doInBackground->end");
            return null;
        }
    }

    /**
     * The added flag defaults to 0 on every row. updateMessagesAttachmentSizeWithoutInline then
     * sets it for messages with inline attachments. A failing alter throws to the catch in
     * onUpgrade before that update runs.
     */
    private static void upgradeFromVersion127ToVersion128(SQLiteDatabase db) {
        db.execSQL("alter table Message add flagAllAttachmentInline integer default 0");
        db.execSQL("alter table Message_Updates add flagAllAttachmentInline integer default 0");
        db.execSQL("alter table Message_Deletes add flagAllAttachmentInline integer default 0");
        updateMessagesAttachmentSizeWithoutInline(db);
    }

    /**
     * Delete view_sort_by_attachment_size and add attachmentSize column to the message tables.
     * @param db database which to be altered.
     */
    private static void upgradeFromVersion126ToVersion127(SQLiteDatabase db) {
        // The view is dropped before the column is added. The if exists lets databases without the
        // view pass.
        db.execSQL("drop view if exists " + "view_sort_by_attachment_size");

        db.execSQL("alter table Message add attachmentSize integer default 0");
        db.execSQL("alter table Message_Updates add attachmentSize integer default 0");
        db.execSQL("alter table Message_Deletes add attachmentSize integer default 0");
        // Fills attachmentSize from the summed Attachment sizes of each message.
        updateMessagesAttachmentSize(db);
    }

    /**
     * Update attachment size and Attachment Inline info in Message table after
     * adding flagAllAttachmentInline column without Attachment inline in size.
     * @param db database which to be updated.
     */
    private static void updateMessagesAttachmentSizeWithoutInline(final SQLiteDatabase db) {
       // Runs on the upgrade's own thread, after updateMessagesAttachmentSize has filled the
       // sizes, so the inline sizes are subtracted from the filled values.
       new Runnable() {
            @Override
            public void run() {
                LogUtils.debug(TAG, "updateMessagesAttachmentSizeWithoutInline->begin");
                Cursor sc = null;
                // Sums, per message, the sizes of attachments that have a contentId, alongside the
                // message's current attachmentSize. Messages without such attachments are not in
                // the result and keep their values.
                String sql = "select msg._id, msg.attachmentSize as size, SUM(att.size)"
                + " as InlineSize From Message as msg, Attachment as att Where att.contentId"
                + " is not null AND msg._id = att.messageKey Group By messageKey";
                try {
                    sc = db.rawQuery(sql, null);
                    if (sc == null || sc.getCount() == 0) {
                        LogUtils.warn(TAG,
                        "updateMessagesAttachmentSizeWithoutInline->cursor is empty");
                        return;
                    }

                    sc.moveToFirst();
                    ContentValues values = new ContentValues();
                    while (!sc.isAfterLast()) {
                        // The new size is the total minus the inline part, and the flag is 1 only
                        // when nothing is left. Example: attachmentSize 5000 with inline
                        // attachments totalling 1200 gives 3800 and flag 0. A message whose 800
                        // bytes are all inline gives 0 and flag 1.
                        Long messageAttSize = sc.getLong(1) - sc.getLong(2);
                        int hasAttFlag = (messageAttSize != 0) ? 0 : 1;
                        values.put("attachmentSize", messageAttSize);
                        values.put("flagAllAttachmentInline", hasAttFlag);
                        db.update("Message", values, "_id = ?",
                        new String[] {String.valueOf(sc.getLong(0))});
                        sc.moveToNext();
                        values.clear();
                    }
                    LogUtils.debug(TAG,
                    "updateMessagesAttachmentSizeWithoutInline->finish and success");
                } catch (IllegalStateException ex) {
                    LogUtils.error(TAG, "updateMessagesAttachmentSizeWithoutInline" + ex);
                } catch (IllegalArgumentException ex) {
                    LogUtils.error(TAG, "updateMessagesAttachmentSizeWithoutInline" + ex);
                } catch (SQLException ex) {
                    LogUtils.error(TAG, "updateMessagesAttachmentSizeWithoutInline" + ex);
                } catch (Exception ex) {
                    LogUtils.error(TAG, "updateMessagesAttachmentSizeWithoutInline Unknown exception");
                } finally {
                    if (sc != null) {
                        sc.close();
                        sc = null;
                    }
                }
            }
        }.run();
    }

    /**
     * Update attachment size in Message table after adding attachmentSize column.
     * @param db database which to be updated.
     */
    private static void updateMessagesAttachmentSize(final SQLiteDatabase db) {
       // Runs on the upgrade's own thread, so the sizes are in place before the next step
       // subtracts the inline sizes from them.
       new Runnable() {
            @Override
            public void run() {
                LogUtils.debug(TAG, "updateMessagesAttachmentSize->begin");
                Cursor scatt = null;
                try {
                    // Groups Attachment rows by messageKey and sums size, giving one row per
                    // message that has attachments; messages without attachments keep the default
                    // 0. Example: attachments of 300 and 700 on message 12 set its attachmentSize
                    // to 1000.
                    String[] colum = new String[] {"messageKey", "SUM(size)"};
                    scatt = db.query("Attachment", colum, null, null,
                            "messageKey", null, null);
                    if (scatt == null || scatt.getCount() == 0) {
                        LogUtils.warn(TAG,
                        "updateMessagesAttachmentSize->attachment cursor is empty");
                        return;
                    }

                    scatt.moveToFirst();
                    ContentValues values = new ContentValues();
                    while (!scatt.isAfterLast()) {
                        values.put("attachmentSize", scatt.getLong(1));
                        db.update("Message", values, "_id = ?",
                        new String[] {String.valueOf(scatt.getLong(0))});
                        scatt.moveToNext();
                        values.clear();
                    }
                    LogUtils.debug(TAG,
                    "updateMessagesAttachmentSize->finish and success");
                } catch (IllegalStateException ex) {
                    LogUtils.error(TAG, "updateMessagesAttachmentSize:error" + ex);
                } catch (IllegalArgumentException ex) {
                    LogUtils.error(TAG, "updateMessagesAttachmentSize:error" + ex);
                } catch (SQLException ex) {
                    LogUtils.error(TAG, "updateMessagesAttachmentSize:error" + ex);
                } catch (Exception ex) {
                    LogUtils.error(TAG, "updateMessagesAttachmentSize Unknown exception");
                } finally {
                    if (scatt != null) {
                        scatt.close();
                        scatt = null;
                    }
                }
            }
        }.run();
    }

    /**
     * For convert flags to policy.
     * @param db database.
     */
    @VisibleForTesting
    static void convertPolicyFlagsToPolicyTable(SQLiteDatabase db) {
        // Moves legacy bit flags into Policy rows. For each account with securityFlags above 0, it
        // builds a Policy from the flags, inserts it, and points policyKey at the new row id.
        // securityFlags is then nulled, so a second run finds nothing to convert. If the insert
        // fails, SQLiteDatabase.insert returns -1 and that value becomes the policyKey.
        Cursor c = db.query("Account", new String[] {"_id",
                "securityFlags"}, "securityFlags>0", null, null,
                null, null);
        try {
            while (c.moveToNext()) {
                ContentValues cv = new ContentValues();
                cv.put("policyKey",
                        db.insert("Policy", null,
                                LegacyPolicySet.flagsToPolicy(c.getLong(1)).toContentValues()));
                cv.putNull("securityFlags");
                db.update("Account", cv, "_id=?",
                        new String[] {Long.toString(c.getLong(0))});
            }
        } finally {
            c.close();
        }
    }

    /**
     * Makes the serverId column of top-level IMAP and POP3 mailboxes have the same value
     * as displayName.
     *
     * @param db Database to be upgraded.
     */
    @VisibleForTesting
    static void upgradeFromVersion17ToVersion18(SQLiteDatabase db) {
        // Only top-level mailboxes count: parentKey null or 0, on accounts whose receive HostAuth
        // protocol is literally imap or pop3. Example: a top-level mailbox displayed as Inbox gets
        // serverId Inbox. The cache flush below runs whether or not the update succeeded.
        try {
            // copy the display name to server id
            db.execSQL("UPDATE Mailbox SET serverId=displayName WHERE Mailbox._id IN ( "
                            + "SELECT Mailbox._id FROM Mailbox,Account,HostAuth "
                            + "WHERE (Mailbox.parentKey isnull OR Mailbox.parentKey=0 ) "
                            + "AND Mailbox.accountKey=Account._id "
                            + "AND Account.hostAuthKeyRecv=HostAuth._id "
                            + "AND ( HostAuth.protocol='imap' OR HostAuth.protocol='pop3' ) )");
        } catch (SQLException e) {
            LogUtils.warn(TAG, "Exception upgrading EmailProvider.db from 17 to 18 " + e);
        }
        // Flush cached state.
        ContentCache.invalidateAllCaches();
    }

    /**
     * Create and add the given account to the account manager.
     */
    private static void createAccountManagerAccount(Context context, String emailAddress,
            String protocol, String password) {
        // Skips accounts AccountManager already has, matched by both name and type, so rerunning
        // the migration adds no duplicates. A new account gets an empty password and
        // email-provider sync switched on. Contacts, calendar and the two notepad authorities are
        // set not syncable.
        final AccountManager accountManager = AccountManager.get(context);
        if (isAccountPresent(accountManager, emailAddress, protocol)) {
            return;
        }
        LogUtils.verbose(TAG, "Creating account %s %s, set empty password in accountmanager",
                HwUtils.convertAddress(emailAddress), protocol);
        final Account amAccount = new Account(emailAddress, protocol);
        accountManager.addAccountExplicitly(amAccount, "", null);
        ContentResolver.setIsSyncable(amAccount, "com.android.email.provider", 1);
        ContentResolver.setSyncAutomatically(amAccount, "com.android.email.provider", true);
        // Disable syncing of contacts, calendar, tasks and notes for this account
        ContentResolver.setIsSyncable(amAccount, "com.android.contacts", 0);
        ContentResolver.setIsSyncable(amAccount, "com.android.calendar", 0);
        ContentResolver.setIsSyncable(amAccount, "com.huawei.provider.notepad.exchange.task", 0);
        ContentResolver.setIsSyncable(amAccount, "com.huawei.provider.notepad.exchange.note", 0);
    }

    /**
     * Return true if the given email address is already registered with AccountManager
     * for the given account-type.
     */
    private static boolean isAccountPresent(
            AccountManager accountManager, String emailAddress, String accountType) {
        // A null array from getAccountsByType is treated as no accounts.
        Account[] amAccounts = accountManager.getAccountsByType(accountType);
        if (amAccounts != null) {
            for (Account amAccount : amAccounts) {
                if (TextUtils.equals(amAccount.name, emailAddress)
                        && TextUtils.equals(amAccount.type, accountType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Links the existing email accounts to accounts in the AccountManager.
     */
    @VisibleForTesting
    static void upgradeFromVersion21ToVersion22(SQLiteDatabase db, Context context) {
        // Delegates to migrateLegacyAccounts, the same migration the 108 block of onUpgrade runs.
        migrateLegacyAccounts(db, context);
    }

    /**
     * Map each current email account to the account manager accounts.
     */
    private static void migrateLegacyAccounts(SQLiteDatabase db, Context context) {
        // Maps the stored protocol names pop3, imap and eas to AccountManager types read from
        // resources. An account with any other protocol gets no link.
        try {
            ImmutableMap<String, String> accountManagerTypes =
                    new ImmutableMap.Builder<String, String>()
                            .put("pop3",
                                 context.getString(R.string.account_manager_type_pop3))
                            .put("imap",
                                 context.getString(R.string.account_manager_type_legacy_imap))
                            .put("eas",
                                 context.getString(R.string.account_manager_type_exchange))
                            .build();

            Cursor accountCursor = db.query(
                    "Account",
                    V21_ACCOUNT_PROJECTION,
                    null,
                    null,
                    null,
                    null,
                    null);
            try {
                // Load and link accounts to the account manager, as needed.
                while (accountCursor.moveToNext()) {
                    // Looks up the receive HostAuth by the id at position 0 of the account
                    // projection. An account whose HostAuth is missing is skipped by the continue,
                    // and the finally still closes that cursor.
                    Cursor hostAuthCursor = db.query(
                            "HostAuth",
                            V21_HOSTAUTH_PROJECTION,
                            "_id=?",
                            new String[] { accountCursor.getString(0) },
                            null,
                            null,
                            null);
                    try {
                        if (!hostAuthCursor.moveToFirst()) {
                            continue; // no host auth, no link
                        }
                        String protocol = hostAuthCursor.getString(0);
                        // imap and pop3 accounts get an AccountManager account if one is missing.
                        // eas accounts only get sync settings on an Account object built from
                        // their address; this branch adds no AccountManager entry.
                        if ("imap".equals(protocol) ||
                                "pop3".equals(protocol)) {
                            LogUtils.debug(TAG,
                                "Create AccountManager account for " + protocol
                                    + "account: " + HwUtils.convertAddress(
                                    accountCursor.getString(1)));
                            createAccountManagerAccount(context, accountCursor.getString(1),
                                    accountManagerTypes.get(protocol), hostAuthCursor.getString(1));
                        } else if ("eas".equals(protocol)) {
                            android.accounts.Account amAccount =
                                new android.accounts.Account(accountCursor.getString(1),
                                                             accountManagerTypes.get(protocol));
                            ContentResolver.setIsSyncable(amAccount,
                                                          "com.android.email.provider", 1);
                            ContentResolver.setSyncAutomatically(amAccount,
                                                          "com.android.email.provider", true);
                        }
                    } finally {
                        hostAuthCursor.close();
                    }
                }
            } finally {
                accountCursor.close();
            }
        } catch (SQLException sqle) {
            // Only SQLException is caught; the cursors opened above are closed by their finally
            // blocks either way.
            LogUtils.warn(TAG, "Exception while migrating accounts " + sqle);
        }
    }

    /**
     * Sets additional flags on Exchange accounts whose protocol version is 12.0 or higher.
     *
     * @param c the mContext.
     * @param db database.
     */
    private static void upgradeFromVersion132ToVersion133(Context c, SQLiteDatabase db) {
        try {
            // ORs the bit mask 6272 into flags, leaving the other bits as they were. It applies to
            // accounts whose receive protocol equals the protocol_eas string and whose
            // protocolVersion casts to a real of at least 12.0. Example: protocolVersion 14.1
            // qualifies and 2.5 does not. A null protocolVersion casts to null, the comparison is
            // null, and the row is skipped.
            db.execSQL("UPDATE Account SET flags=flags|" + Long.toString(6272L)
                    + " WHERE _id IN (SELECT t1._id FROM Account t1 INNER JOIN HostAuth t2"
                    + " ON t1.hostAuthKeyRecv=t2._id WHERE t2.protocol='"
                    + c.getString(R.string.protocol_eas)
                    + "' AND CAST(t1.protocolVersion AS REAL)>=12.0)");
        } catch (SQLException e) {
            LogUtils.warn(TAG, "Exception upgrading EmailProvider.db from 126 to 127 " + e);
        }
    }

    private static void upgradeFromVersion133ToVersion134(SQLiteDatabase db) {
        // A not null column can only be added with a default, so every existing account reads 1.
        db.execSQL("alter table Account add calendarLookback integer not null default 1");

    }

    /**
     * This method adds new peak sync columns to account table.
     *
     * @param db database.
     */
    private static void upgradeFromVersion134ToVersion135(SQLiteDatabase db) {
        // None of the eight columns has a default, so existing accounts read null for all of them.
        // The first failing alter aborts the rest.
        db.execSQL("alter table Account add peakSyncInterval text");
        db.execSQL("alter table Account add peakSyncStartTimeHour integer");
        db.execSQL("alter table Account add peakSyncStartTimeMinute integer");
        db.execSQL("alter table Account add peakSyncEndTimeHour integer");
        db.execSQL("alter table Account add peakSyncEndTimeMinute integer");
        db.execSQL("alter table Account add peakSyncDays text");
        db.execSQL("alter table Account add peakSyncEnabled integer");
        db.execSQL("alter table Account add isPeakDuration integer");
    }

    /**
     * Add columns to provide functions about snippet characters number related to attachment.
     * @param db database.
     */
    private static void upgradeFromVersion120ToVersion121(SQLiteDatabase db) {
        // Each addColumnForMessageTable call catches its own failure, so an existing column in one
        // table does not stop the others. The fill and the index still run, and an index that
        // already exists throws to the catch here.
        try {
            LogUtils.debug(TAG, "upgradeFromVersion120ToVersion121->start");
            addColumnForMessageTable(db, "Message");
            addColumnForMessageTable(db, "Message_Updates");
            addColumnForMessageTable(db, "Message_Deletes");
            updateSnippetCharNumColumn(db);

            db.execSQL(createIndex("Message", "snippetCharNum"));
            LogUtils.debug(TAG, "upgradeFromVersion120ToVersion121->end");
        } catch (SQLException e) {
            LogUtils.warn(TAG,
                    "upgradeFromVersion120ToVersion121->Exception upgrading EmailProvider.db from 58 to 59 :ex:"
                            + e.getMessage(), e);
        }
    }

    /**
     * Allocate snippetCharNum for old data in Message table.
     * @param db database.
     */
    private static void updateSnippetCharNumColumn(SQLiteDatabase db) {
        Cursor sc = null;
        String[] colum = new String[] {"_id", "snippet"};
        try {
            sc = db.query("Message", colum, null, null, null, null, null);
            // snippetCharNum is the snippet's length in Java chars, or 0 for a null snippet; for
            // example, the snippet Hello gives 5. Each row is updated separately by its _id.
            while (sc.moveToNext()) {
                ContentValues updateValues = new ContentValues();
                long id = sc.getLong(0);
                updateValues.put("_id", id);
                String snippet = sc.getString(1);
                int charNum = snippet == null ? 0 : snippet.length();
                String selection = "_id=" + id;
                updateValues.put("snippetCharNum", charNum);
                db.update("Message", updateValues, selection, null);
            }
        } catch (IllegalStateException ex) {
            LogUtils.warn(TAG, "updateSnippetCharNumColumn-> :ex:" + ex.getMessage(), ex);
        } catch (IllegalArgumentException ex) {
            LogUtils.warn(TAG, "updateSnippetCharNumColumn-> :ex:" + ex.getMessage(), ex);
        } catch (SQLException ex) {
            LogUtils.warn(TAG, "updateSnippetCharNumColumn-> :ex:" + ex.getMessage(), ex);
        } catch (Exception ex) {
            LogUtils.warn(TAG, "updateSnippetCharNumColumn Unknown exception");
        } finally {
            if (null != sc) {
                sc.close();
            }
        }
    }

    /**
     * Add columns to provide functions about snippet characters number related to attachment.
     * @param db database.
     * @param tableName String to represent the table name.
     */
    private static void addColumnForMessageTable(SQLiteDatabase db, String tableName) {
        try {
            db.execSQL("alter table " + tableName + " add column snippetCharNum integer default 0;");
        } catch (SQLException e) {
            LogUtils.warn(TAG, "addColumnForMessageTable-> :ex:" + e.getMessage(), e);
        }
    }

    /**
     * Fill the searchContent column of existing rows in Body table.
     * @param db database.
     */
    private static void updateSearchContentColumn(SQLiteDatabase db) {
        Cursor sc = null;
        String[] colum = new String[] {"_id", "htmlContent",
            "textContent"};
        try {
            sc = db.query("Body", colum, null, null, null, null, null);
            // Prefers textContent and falls back to htmlContent only when the text is null. A row
            // with neither keeps a null searchContent. The _id put into the values is the row's
            // own id, so it stays unchanged.
            while (sc.moveToNext()) {
                ContentValues updateValues = new ContentValues();
                long contentId = sc.getLong(0);
                updateValues.put("_id", contentId);
                String plainText = sc.getString(2);
                String form = null;
                if (plainText != null) {
                    form = TextUtilities.makeSearchContentFromPlainText(plainText);
                } else {
                    String htmlContent = sc.getString(1);
                    if (htmlContent != null) {
                        form = TextUtilities.makeSearchContentFromHtmlText(htmlContent);
                    }
                }
                if (form != null) {
                    String selection = "_id=" + contentId;
                    updateValues.put("searchContent", form);
                    db.update("Body", updateValues, selection, null);
                }
            }
        } catch (IllegalStateException ex) {
            LogUtils.warn(TAG, "updateSearchContentColumn-> :e:" + ex.getMessage(), ex);
        } catch (IllegalArgumentException ex) {
            LogUtils.warn(TAG, "updateSearchContentColumn-> :e:" + ex.getMessage(), ex);
        } catch (SQLException ex) {
            LogUtils.warn(TAG, "updateSearchContentColumn-> :e:" + ex.getMessage(), ex);
        } catch (Exception ex) {
            LogUtils.warn(TAG, "updateSearchContentColumn Unknown exception");
        } finally {
            if (null != sc) {
                sc.close();
            }
        }
    }

    /**
     * add searchContent column in Body table.
     * @param db database.
     */
    private static void upgradeBodyFromVersion100ToVersion101(SQLiteDatabase db) {
        try {
            LogUtils.debug(TAG, "upgradeBodyFromVersion100ToVersion101->start");
            // Column, then index, then fill: the alter has to come before the index and the fill,
            // and the first failure skips everything after it.
            db.execSQL("alter table Body add column searchContent text ");
            db.execSQL(createIndex("Body", "searchContent"));
            updateSearchContentColumn(db);
            LogUtils.debug(TAG, "upgradeBodyFromVersion100ToVersion101->end");
        } catch (IllegalStateException ex) {
            LogUtils.warn(TAG, "upgradeBodyFromVersion100ToVersion101-> :e:" + ex.getMessage(), ex);
        } catch (IllegalArgumentException ex) {
            LogUtils.warn(TAG, "upgradeBodyFromVersion100ToVersion101-> :e:" + ex.getMessage(), ex);
        } catch (SQLException ex) {
            LogUtils.warn(TAG, "upgradeBodyFromVersion100ToVersion101-> :e:" + ex.getMessage(), ex);
        } catch (Exception ex) {
            LogUtils.warn(TAG, "upgradeBodyFromVersion100ToVersion101 Unknown exception");
        }
    }

    /**
     * Add sort key columns.
     * @param db database.
     */
    private static void upgradeFromVersion121ToVersion122(SQLiteDatabase db, Context context) {
        // addSortKeyColumnsToMessage throws on the first failing alter, which also skips the
        // remaining tables and initSortKey. Otherwise initSortKey starts its background fill
        // before onUpgrade continues.
        try {
            addSortKeyColumnsToMessage(db, "Message");
            addSortKeyColumnsToMessage(db, "Message_Updates");
            addSortKeyColumnsToMessage(db, "Message_Deletes");
            initSortKey(db, context);
        } catch (SQLException e) {
            LogUtils.warn(TAG, "onUpgrade->"
                    + "Exception e:" + e.getMessage()
                    + ", upgrading EmailProvider.db from 121 to 122 ", e);
        }
    }

    /**
     *  Add sort key columns.
     * @param tableName String to represent the table name.
     * @param db database.
     */
    private static void addSortKeyColumnsToMessage(SQLiteDatabase db, String tableName) {
        // Four nullable text columns. Existing rows stay null until initSortKey fills them for
        // Message; the side tables are not filled by this upgrade.
        db.execSQL("alter table " + tableName + " add column subtitleDisplayName text ;");
        db.execSQL("alter table " + tableName + " add column displayNameSortKey text ;");
        db.execSQL("alter table " + tableName + " add column subtitleSubject text ;");
        db.execSQL("alter table " + tableName + " add column subjectSortKey text ;");
    }
}
