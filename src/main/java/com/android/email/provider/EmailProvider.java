package com.android.email.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.android.baseutils.LogUtils;
import com.android.email.NotificationController;
import com.android.email.Preferences;
import com.android.email.SecurityPolicy;
import com.android.email.oauth20.microsoft.office365.O365TokenManager;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.email.service.EmailServiceUtils;
import com.huawei.emailcommon.utility.FetchMessageUtils;
import com.android.emailcommon.service.EmailServiceProxy;
import com.android.emailcommon.service.EmailServiceStatus;
import com.android.emailcommon.service.IEmailServiceCallback;
import com.android.emailcommon.service.SearchParams;
import com.android.emailcommon.utility.TextUtilities;
import com.android.mail.preferences.FolderPreferences;
import com.android.mail.providers.UIProvider;
import com.android.mail.providers.UIProvider.AccountColumns;
import com.android.mail.providers.UIProvider.AttachmentColumns;
import com.android.mail.providers.UIProvider.ConversationColumns;
import com.android.mail.providers.UIProvider.FolderCapabilities;
import com.android.mail.providers.UIProvider.FolderColumns;
import com.android.mail.providers.UIProvider.FolderType;
import com.android.mail.providers.UIProvider.MessageColumns;
import com.huawei.email.R;
import com.huawei.emailcommon.sort.SortValuesBuildUtils;
import com.huawei.emailcommon.utility.SubjectFilter;
import com.huawei.mail.ui.EditFormFolderListAdapter;
import com.huawei.email.utils.DemoUtil;
import com.huawei.email.utils.ExchangeMessgeUtil;
import com.huawei.cust.HwCustUtils;
import com.huawei.emailcommon.AggregationStrategy;
import com.huawei.emailcommon.provider.AccountHelper;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.providers.VipMemberCache;
import com.huawei.emailcommon.utility.RingtoneUtil;
import com.huawei.mail.utils.SearchHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The email content provider: the tables of DBHelper's schema under their plain URIs, and the
 * rows the UI reads (accounts, folders, conversations, messages, attachments) under the ui URIs
 * of UIProvider. The Body table lives in its own database, attached to the main one.
 */
public class EmailProvider extends ContentProvider {
    private static final String TAG = "EmailProvider";
    private static final String DATABASE_NAME = "EmailProvider.db";
    private static final String BODY_DATABASE_NAME = "EmailProviderBody.db";
    private static final String UI_URI_BASE = "content://" + EmailContent.AUTHORITY + "/";
    private static final long COMBINED_ACCOUNT_ID = 0x10000000L;
    private static final long VIRTUAL_MAILBOX_BASE = 1L << 32;
    private static final int VIRTUAL_TYPE_MASK = 0x0f;
    private static final String TYPE_EMAIL = "com.android.email";
    private static final String TYPE_EXCHANGE = "com.android.email.exchange";
    private static final int LOAD_MORE_STEP = 25;
    /** The call() method the sync adapters report a mailbox's sync state to. */
    private static final String SYNC_STATUS_METHOD = "sync_status";

    private static final String[] TABLES = { "Account", "Mailbox", "Message", "Attachment",
            "HostAuth", "Policy", "QuickResponse", "Credential", "CertTrust", "VipMember", "Body",
            "Message_Updates", "Message_Deletes", "Message" };
    private static final String[] TABLE_PATHS = { "account", "mailbox", "message", "attachment",
            "hostauth", "policy", "quickresponse", "credential", "certtrust", "vipmember", "body",
            "updatedMessage", "deletedMessage", "syncedMessage" };
    /** Table codes are the index in TABLES times two; plus one for the URI of one row. */
    private static final int SYNCED_MESSAGE = 13 * 2;
    private static final int VIP_MEMBER = 9 * 2;
    /** The account key of VIPs saved for all accounts (the VIP screens save every VIP so). */
    private static final long ALL_ACCOUNTS_VIP_KEY = 1L << 60;
    private static final int ACCOUNT = 0;
    private static final int ATTACHMENTS_OF_MESSAGE = 100;
    private static final int ACCOUNT_PREFERENCE_NAME = 101;
    private static final int DOWNLOADED_ATTACHMENTS = 102;
    private static final int UI_ACCOUNTS = 200;
    private static final int UI_ACCOUNT = 201;
    private static final int UI_FOLDERS = 202;
    private static final int UI_ALL_FOLDERS = 203;
    private static final int UI_FOLDER = 204;
    private static final int UI_CONVERSATIONS = 205;
    private static final int UI_CONVERSATION = 206;
    private static final int UI_MESSAGES = 207;
    private static final int UI_MESSAGE = 208;
    private static final int UI_ATTACHMENTS = 209;
    private static final int UI_ATTACHMENT = 210;
    private static final int UI_QUICK_RESPONSES = 211;
    private static final int UI_REFRESH = 212;
    private static final int UI_LOAD_MORE = 213;
    private static final int UI_VIP_MEMBERS = 214;
    private static final int UI_AGGREGATION = 215;
    private static final int UI_CHAT_LIST = 216;
    private static final int UI_SEARCH = 217;
    private static final int HIVOICE_SEARCH = 218;
    /** The voice assistant's card lists at most this many messages. */
    private static final String HIVOICE_SEARCH_LIMIT = "15";
    private static final int ACCOUNTS_NOT_VALIDATED = 219;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = EmailContent.AUTHORITY;
        for (int i = 0; i < TABLE_PATHS.length; i++) {
            MATCHER.addURI(a, TABLE_PATHS[i], i * 2);
            MATCHER.addURI(a, TABLE_PATHS[i] + "/#", i * 2 + 1);
        }
        MATCHER.addURI(a, "attachment/message/#", ATTACHMENTS_OF_MESSAGE);
        MATCHER.addURI(a, "account/accountPreferenceName", ACCOUNT_PREFERENCE_NAME);
        MATCHER.addURI(a, "attachment/attachmentlist", DOWNLOADED_ATTACHMENTS);
        MATCHER.addURI(a, "uiaccts", UI_ACCOUNTS);
        MATCHER.addURI(a, "uiaccount/#", UI_ACCOUNT);
        MATCHER.addURI(a, "uifolders/#", UI_FOLDERS);
        MATCHER.addURI(a, "uiallfolders/#", UI_ALL_FOLDERS);
        MATCHER.addURI(a, "uifolder/#", UI_FOLDER);
        MATCHER.addURI(a, "uiconversations/#", UI_CONVERSATIONS);
        MATCHER.addURI(a, "uiconversation/#", UI_CONVERSATION);
        MATCHER.addURI(a, "uimessages/#", UI_MESSAGES);
        MATCHER.addURI(a, "uimessage/#", UI_MESSAGE);
        MATCHER.addURI(a, "uiattachments/#", UI_ATTACHMENTS);
        MATCHER.addURI(a, "uiattachment/#", UI_ATTACHMENT);
        MATCHER.addURI(a, "uiquickresponse/#", UI_QUICK_RESPONSES);
        MATCHER.addURI(a, "uirefresh/#", UI_REFRESH);
        MATCHER.addURI(a, "uiloadmore/#", UI_LOAD_MORE);
        MATCHER.addURI(a, "uivipmember", UI_VIP_MEMBERS);
        MATCHER.addURI(a, "uiaggregation/#", UI_AGGREGATION);
        MATCHER.addURI(a, "uichatlist/#", UI_CHAT_LIST);
        MATCHER.addURI(a, "uisearch/#", UI_SEARCH);
        MATCHER.addURI(a, "hivoicesearch", HIVOICE_SEARCH);
        MATCHER.addURI(a, "accountsNotValidated", ACCOUNTS_NOT_VALIDATED);
    }

    /** The accounts as the provider last saw them; ContentCache empties it. */
    static final CacheArray ACCOUNT_CACHE = new CacheArray();
    private static volatile boolean sIsNeedKillSelf = true;

    private SQLiteDatabase mDatabase;
    private HwCustEmailProvider mHwCust;

    @Override
    public boolean onCreate() {
        mHwCust = (HwCustEmailProvider) HwCustUtils.createObj(HwCustEmailProvider.class, getContext());
        return true;
    }

    /** The main database with the body database attached as BodyDatabase. */
    synchronized SQLiteDatabase getDatabase() {
        if (mDatabase == null) {
            Context context = getContext();
            // A retail demo device gets its preset mailbox back before the databases open.
            DemoUtil.restorePresetDBIfNeeded(context);
            DBHelper.BodyDatabaseHelper bodyHelper =
                    new DBHelper.BodyDatabaseHelper(context, BODY_DATABASE_NAME);
            bodyHelper.getWritableDatabase();
            bodyHelper.close();
            SQLiteDatabase db = new DBHelper.DatabaseHelper(context, DATABASE_NAME)
                    .getWritableDatabase();
            db.execSQL("attach ? as BodyDatabase",
                    new Object[] { context.getDatabasePath(BODY_DATABASE_NAME).getAbsolutePath() });
            mDatabase = db;
            refreshAccountList(db);
            if (!DemoUtil.isPresetDBReconciled(context)) {
                // The restored accounts are kept from syncing and become the system's accounts.
                List<String> addresses = new ArrayList<>();
                try (Cursor c = db.rawQuery("SELECT emailAddress FROM Account", null)) {
                    while (c.moveToNext()) {
                        addresses.add(c.getString(0));
                    }
                }
                DemoUtil.setPresetAccountReconciled(context, true, TextUtils.join(",", addresses));
                setServicesEnabledAsync(context);
            }
        }
        return mDatabase;
    }

    private static void refreshAccountList(SQLiteDatabase db) {
        try (Cursor c = db.rawQuery("SELECT Account._id, Account.emailAddress, HostAuth.port, "
                + "HostAuth.protocol FROM Account LEFT JOIN HostAuth "
                + "ON Account.hostAuthKeyRecv=HostAuth._id", null)) {
            // The rows are read before the lock, which another thread's transaction may wait for.
            c.getCount();
            synchronized (ACCOUNT_CACHE) {
                ACCOUNT_CACHE.clear();
                while (c.moveToNext()) {
                    ACCOUNT_CACHE.putAccountCache(c.getLong(0), c.getString(1), c.getInt(2),
                            c.getString(3), new LongSparseArray<>());
                }
            }
        }
    }

    /** The ids of the accounts, as the provider last saw them. */
    public static List<Long> getAccountList() {
        return ACCOUNT_CACHE.getAllAccountIds();
    }

    /** Whether the app process may end itself after an account change (MDM screens say no). */
    public static void setIsNeedKillSelf(boolean isNeedKillSelf) {
        sIsNeedKillSelf = isNeedKillSelf;
    }

    public static Uri uiUri(String type, long id) {
        return Uri.parse(UI_URI_BASE + type + "/" + id);
    }

    /** The id of an account's virtual mailbox of this type (starred, unread, VIP, ...). */
    public static long getVirtualMailboxId(long accountId, int type) {
        return (accountId << 32) + type;
    }

    /** The id, as text, of the combined mailbox of this type over all accounts. */
    public static String combinedMailboxId(int type) {
        return Long.toString(getVirtualMailboxId(COMBINED_ACCOUNT_ID, type));
    }

    public static Uri getUIProviderAllAccountsNotifier() {
        return Uri.parse(UI_URI_BASE + "uiaccts");
    }

    /** Brings the system accounts in line with the provider's, off the calling thread. */
    public static void setServicesEnabledAsync(final Context context) {
        new Thread(() -> AccountReconciler.reconcileAccounts(context), "setServicesEnabled")
                .start();
    }

    public Mailbox restoreMailboxWithId(long id) {
        return Mailbox.restoreMailboxWithId(getContext(), id);
    }

    public EmailContent.Message getMessageById(long id) {
        return EmailContent.Message.restoreMessageWithId(getContext(), id);
    }

    /** Deletes the attachment rows of the message in the URI's last segment. */
    public void deleteMessageAttachments(Uri uri) {
        getDatabase().delete("Attachment", "messageKey=?",
                new String[] { uri.getLastPathSegment() });
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String whereWithId(Uri uri, String selection) {
        String idWhere = "_id=" + Long.parseLong(uri.getLastPathSegment());
        return TextUtils.isEmpty(selection) ? idWhere : idWhere + " AND (" + selection + ")";
    }

    /**
     * How Search.constructLocalSearchSelection starts its selection: "search_message", then the
     * query, account, folder, search mailbox, exchange flag and folder type, each after a U+0001.
     */
    private static final String LOCAL_SEARCH_SELECTION = "search_message\u0001";

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH && isNegativeId(uri.getLastPathSegment())) {
            // No row has a negative id (-1: no account or mailbox chosen): no row.
            return new MatrixCursor(projection == null ? new String[0] : projection);
        }
        SQLiteDatabase db = getDatabase();
        Cursor c;
        if (selection != null && selection.startsWith(LOCAL_SEARCH_SELECTION)) {
            // The Exchange search asks which mails of the folder searched are here already.
            String[] parts = selection.split("\u0001", -1);
            List<String> args = new ArrayList<>(java.util.Arrays.asList(parts[2], parts[3]));
            args.addAll(java.util.Arrays.asList(likeArgs(parts[1], 6)));
            c = db.query("Message", projection, "accountKey=? AND mailboxKey=? AND (subject LIKE ? ESCAPE '\\' "
                    + "OR snippet LIKE ? ESCAPE '\\' OR displayName LIKE ? ESCAPE '\\' OR fromList LIKE ? "
                    + "ESCAPE '\\' OR toList LIKE ? ESCAPE '\\' OR ccList LIKE ? ESCAPE '\\')",
                    args.toArray(new String[0]), null, null, sortOrder);
        } else if (match >= 0 && match < TABLES.length * 2) {
            String table = TABLES[match / 2];
            String where = match % 2 == 1 ? whereWithId(uri, selection) : selection;
            c = db.query(table, projection, where, selectionArgs, null, null, sortOrder,
                    uri.getQueryParameter("limit"));
        } else {
            c = queryOther(db, match, uri, projection, selection, selectionArgs);
        }
        if (c != null) {
            c.setNotificationUri(getContext().getContentResolver(), EmailContent.CONTENT_URI);
        }
        return c;
    }

    private static boolean isNegativeId(String segment) {
        return segment != null && segment.matches("-\\d+");
    }

    private Cursor queryOther(SQLiteDatabase db, int match, Uri uri, String[] projection,
            String selection, String[] selectionArgs) {
        long id = match == UI_ACCOUNTS || match == UI_VIP_MEMBERS
                || match == ACCOUNT_PREFERENCE_NAME || match == DOWNLOADED_ATTACHMENTS
                || match == HIVOICE_SEARCH || match == ACCOUNTS_NOT_VALIDATED ? 0
                : Long.parseLong(uri.getLastPathSegment());
        switch (match) {
            case ACCOUNTS_NOT_VALIDATED:
                // Accounts made by a configuration request that the user has yet to validate.
                return db.query("Account", projection, "isValidated=0", null, null, null, null);
            case ATTACHMENTS_OF_MESSAGE:
                return db.query("Attachment", projection, "messageKey=?",
                        new String[] { Long.toString(id) }, null, null, null);
            case DOWNLOADED_ATTACHMENTS:
                // The caller's selection starts with " and" when it narrows the list.
                return db.rawQuery("SELECT Attachment._id, Attachment.mimeType, "
                        + "Attachment.fileName, Attachment.size, Attachment.contentUri, "
                        + "Attachment.messageKey, Attachment.contentId, Message.timeStamp, "
                        + "Message.displayName, Attachment.accountKey FROM Attachment JOIN Message "
                        + "ON Attachment.messageKey=Message._id WHERE Attachment.uiState="
                        + UIProvider.AttachmentState.SAVED
                        + (TextUtils.isEmpty(selection) ? "" : selection)
                        + " ORDER BY Message.timeStamp DESC", selectionArgs);
            case ACCOUNT_PREFERENCE_NAME:
                return db.rawQuery("SELECT Mailbox.serverId, Account.emailAddress FROM Mailbox, "
                        + "Account WHERE Mailbox.accountKey=Account._id"
                        + (selectionArgs == null ? "" : " AND Account._id=?"), selectionArgs);
            case UI_ACCOUNTS:
                return uiAccounts(db, projection, null);
            case UI_ACCOUNT:
                return id == COMBINED_ACCOUNT_ID ? uiCombinedAccount(projection) : uiAccounts(db, projection, id);
            case UI_FOLDERS:
                // The account's folders (the combined account's: the inbox of all), then its VIP folder.
                return new MergeCursor(new Cursor[] { id == COMBINED_ACCOUNT_ID
                        ? uiVirtualFolder(db, projection, getVirtualMailboxId(id, Mailbox.TYPE_INBOX))
                        : uiFolders(db, projection, "accountKey=? AND type<64 AND visibility!=0", id),
                        uiVirtualFolder(db, projection, getVirtualMailboxId(id, Mailbox.TYPE_VIP)) });
            case UI_ALL_FOLDERS:
                return uiFolders(db, projection, "accountKey=? AND type<64 AND type!="
                        + Mailbox.TYPE_SEARCH, id);
            case UI_FOLDER:
                return id >= VIRTUAL_MAILBOX_BASE ? uiVirtualFolder(db, projection, id)
                        : uiFolders(db, projection, "_id=?", id);
            case UI_CONVERSATIONS:
                if (id >= VIRTUAL_MAILBOX_BASE && (id & VIRTUAL_TYPE_MASK) == Mailbox.TYPE_VIP) {
                    // Refreshes the VIP addresses that the views check senders against.
                    VipMemberCache.getVipFilter(db);
                }
                // In the order that the user picked for the folder's type (the list's Sort).
                boolean aggregate = Preferences.getPreferences(getContext()).isAggregationOn();
                int folderType = FolderType.unifiedFolderTypeMap(id >= VIRTUAL_MAILBOX_BASE
                        ? (int) (id & VIRTUAL_TYPE_MASK) : Mailbox.getMailboxType(getContext(), id));
                int sortType = com.android.mail.utils.SortCursorManager.getSortTypeByFolderType(
                        getContext(), folderType, null);
                Cursor conversations = uiConversationRows(db, projection, conversationSelection(id), null,
                        aggregate, false, com.huawei.mail.utils.EmailProviderSortUtils.getOrderByFromSortType(
                        sortType, !aggregate));
                // The server's count of the folder's mail: the list's footer offers the rest.
                Bundle counts = new Bundle();
                counts.putInt("cursor_total_count", (int) android.database.DatabaseUtils.longForQuery(db,
                        "SELECT ifnull(sum(totalCount), 0) FROM Mailbox WHERE _id=?",
                        new String[] { Long.toString(id) }));
                conversations.setExtras(counts);
                return conversations;
            case UI_CONVERSATION:
                return uiConversations(db, projection, "Message._id=?", Long.toString(id), false,
                        false);
            case UI_AGGREGATION:
                return uiConversations(db, projection, "aggregationId=(SELECT aggregationId FROM "
                        + "Message WHERE _id=?) AND flagLoaded!="
                        + EmailContent.Message.FLAG_LOADED_DELETED, Long.toString(id), false, true);
            case UI_CHAT_LIST:
                // The chat's mails in the folder it was opened from (the id; for the unread folder
                // its inboxes, as the chat marks read what it shows) and its replies in Outbox and
                // Sent, oldest first (the chat ends with the newest, which a reply answers): the
                // chat id and the account come as the selection arguments.
                return uiConversationRows(db, projection, "chatId=? AND Message.accountKey=? AND "
                        + "flagLoaded!=" + EmailContent.Message.FLAG_LOADED_DELETED + " AND ("
                        + conversationSelection(id >= VIRTUAL_MAILBOX_BASE && (id & VIRTUAL_TYPE_MASK)
                        == Mailbox.TYPE_UNREAD ? getVirtualMailboxId(id >>> 32, Mailbox.TYPE_INBOX) : id)
                        + " OR Mailbox.type IN (" + Mailbox.TYPE_OUTBOX + ", " + Mailbox.TYPE_SENT + "))",
                        selectionArgs, false, true, "timeStamp ASC");
            case UI_SEARCH:
                return uiSearch(db, projection, uri, id);
            case HIVOICE_SEARCH: {
                // Columns as the voice assistant's card reads them by index.
                String[] args = likeArgs(uri.getQueryParameter("keyword"), 4);
                return db.rawQuery("SELECT Message._id, subject, Message.accountKey, mailboxKey, "
                        + "Message.displayName, snippet, timeStamp, flagRead FROM Message JOIN Mailbox ON "
                        + "Message.mailboxKey=Mailbox._id WHERE Mailbox.type<" + Mailbox.TYPE_SEARCH
                        + " AND flagLoaded!=" + EmailContent.Message.FLAG_LOADED_DELETED + " AND ("
                        + "subject LIKE ? ESCAPE '\\' OR Message.displayName LIKE ? ESCAPE '\\' OR "
                        + "fromList LIKE ? ESCAPE '\\' OR snippet LIKE ? ESCAPE '\\') "
                        + "ORDER BY timeStamp DESC LIMIT " + HIVOICE_SEARCH_LIMIT, args);
            }
            case UI_MESSAGES:
            case UI_MESSAGE:
                return uiMessage(db, projection, id);
            case UI_ATTACHMENTS:
                return uiAttachments(db, projection, "messageKey=?", id);
            case UI_ATTACHMENT:
                return uiAttachments(db, projection, "_id=?", id);
            case UI_QUICK_RESPONSES:
                return db.rawQuery("SELECT _id, quickResponse, '" + UI_URI_BASE
                        + "quickresponse/'||_id AS uri FROM QuickResponse WHERE accountKey=?",
                        new String[] { Long.toString(id) });
            case UI_VIP_MEMBERS:
                return db.rawQuery("SELECT _id, accountKey, emailAddress, displayName, '"
                        + UI_URI_BASE + "vipmember/'||_id AS uri, '" + UI_URI_BASE
                        + "uivipmember' AS notify_uri FROM VipMember"
                        + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection),
                        selectionArgs);
            case UI_REFRESH:
                if (id >= VIRTUAL_MAILBOX_BASE) {
                    // A virtual folder: the mailboxes of its type (the inboxes for starred,
                    // unread and VIP) in its account, or in all for a combined folder.
                    long accountId = id >>> 32;
                    int type = (int) (id & VIRTUAL_TYPE_MASK);
                    requestAccountSync(getAccountList().contains(accountId) ? accountId : -1,
                            new int[] { type > Mailbox.TYPE_SEARCH ? Mailbox.TYPE_INBOX : type });
                } else {
                    requestMailboxSync(id, false);
                }
                return new MatrixCursor(projection == null ? new String[0] : projection);
            case UI_LOAD_MORE:
                requestMailboxSync(id, true);
                return new MatrixCursor(projection == null ? new String[0] : projection);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** Builds a cursor of the requested columns from rows of column values. */
    private static Cursor toCursor(String[] projection, String[] defaultProjection,
            List<ContentValues> rows) {
        String[] columns = projection == null ? defaultProjection : projection;
        MatrixCursor mc = new MatrixCursor(columns, rows.size());
        for (ContentValues row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            mc.addRow(values);
        }
        return mc;
    }

    private Cursor uiAccounts(SQLiteDatabase db, String[] projection, Long accountId) {
        Preferences prefs = Preferences.getPreferences(getContext());
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT Account._id, Account.displayName, "
                + "Account.emailAddress, HostAuth.protocol, Account.flags FROM Account "
                + "LEFT JOIN HostAuth ON Account.hostAuthKeyRecv=HostAuth._id"
                + (accountId == null ? "" : " WHERE Account._id=?"),
                accountId == null ? null : new String[] { accountId.toString() })) {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                String protocol = c.getString(3);
                ContentValues v = new ContentValues();
                v.put(AccountColumns.ID, id);
                v.put(AccountColumns.NAME, c.getString(1));
                v.put(AccountColumns.EMAIL_ADDRESS, c.getString(2));
                v.put(AccountColumns.PROTOCOL, protocol);
                v.put(AccountColumns.ACCOUNT_MANAGER_TYPE,
                        "eas".equals(protocol) ? TYPE_EXCHANGE : TYPE_EMAIL);
                v.put(AccountColumns.URI, uiUri("uiaccount", id).toString());
                v.put(AccountColumns.FOLDER_LIST_URI, uiUri("uifolders", id).toString());
                v.put(AccountColumns.ALL_FOLDER_LIST_URI, uiUri("uiallfolders", id).toString());
                v.put(AccountColumns.QUICK_RESPONSE_URI,
                        uiUri("uiquickresponse", id).toString());
                v.put(AccountColumns.SYNC_AUTHORITY, EmailContent.AUTHORITY);
                v.put(AccountColumns.SYNC_STATUS, (c.getInt(4) & 0x20) != 0
                        ? com.android.mail.providers.Account.SYNC_STATUS_MANUAL_SYNC_REQUIRED : 0);
                v.put(AccountColumns.CAPABILITIES, 0);
                v.put(AccountColumns.SNIPPET_LINES, prefs.getSnippetLines());
                v.put(AccountColumns.CONVERSATION_AGGREGATION, prefs.isAggregationOn() ? 1 : 0);
                v.put(AccountColumns.CONV_LIST_ICON, 0);
                v.put(AccountColumns.OVERVIEW_MODE, 1);
                v.put(AccountColumns.DEFAULT_INBOX, folderUri(db, "accountKey=? AND type=?",
                        Long.toString(id), Integer.toString(Mailbox.TYPE_INBOX)));
                v.put(AccountColumns.ARCHIVE_FOLDER, folderUri(db,
                        "accountKey=? AND lower(displayName)=?", Long.toString(id), "archive"));
                rows.add(v);
            }
        }
        return toCursor(projection, UIProvider.ACCOUNTS_PROJECTION, rows);
    }

    /** The account that combines all accounts: its inbox shows the mail of every inbox. */
    private Cursor uiCombinedAccount(String[] projection) {
        Preferences prefs = Preferences.getPreferences(getContext());
        ContentValues v = new ContentValues();
        String name = getContext().getString(R.string.account_name_combined);
        v.put(AccountColumns.ID, COMBINED_ACCOUNT_ID);
        v.put(AccountColumns.NAME, name);
        v.put(AccountColumns.EMAIL_ADDRESS, name);
        v.put(AccountColumns.URI, uiUri("uiaccount", COMBINED_ACCOUNT_ID).toString());
        v.put(AccountColumns.FOLDER_LIST_URI, uiUri("uifolders", COMBINED_ACCOUNT_ID).toString());
        v.put(AccountColumns.SYNC_AUTHORITY, EmailContent.AUTHORITY);
        v.put(AccountColumns.SNIPPET_LINES, prefs.getSnippetLines());
        v.put(AccountColumns.CONVERSATION_AGGREGATION, prefs.isAggregationOn() ? 1 : 0);
        v.put(AccountColumns.OVERVIEW_MODE, 1);
        v.put(AccountColumns.DEFAULT_INBOX, uiUri("uifolder",
                getVirtualMailboxId(COMBINED_ACCOUNT_ID, Mailbox.TYPE_INBOX)).toString());
        return toCursor(projection, UIProvider.ACCOUNTS_PROJECTION, java.util.Collections.singletonList(v));
    }

    /** The folder URI of the first mailbox selected, or null. */
    private static String folderUri(SQLiteDatabase db, String selection, String... args) {
        try (Cursor c = db.query("Mailbox", EmailContent.ID_PROJECTION, selection, args, null,
                null, null, "1")) {
            return c.moveToFirst() ? uiUri("uifolder", c.getLong(0)).toString() : null;
        }
    }

    private Cursor uiFolders(SQLiteDatabase db, String[] projection, String selection, long arg) {
        boolean chatMode = Preferences.getPreferences(getContext()).isChatMode();
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor c = db.query("Mailbox", Mailbox.CONTENT_PROJECTION, selection,
                new String[] { Long.toString(arg) }, null, null,
                "type!=0, sortOrder, displayName")) {
            while (c.moveToNext()) {
                Mailbox box = new Mailbox();
                box.restore(c);
                rows.add(folderRow(box, chatMode));
            }
        }
        return toCursor(projection, UIProvider.FOLDERS_PROJECTION, rows);
    }

    private static ContentValues folderRow(Mailbox box, boolean chatMode) {
        ContentValues v = new ContentValues();
        int capabilities = FolderCapabilities.DELETE;
        if ((box.mFlags & Mailbox.FLAG_ACCEPTS_MOVED_MAIL) != 0) {
            capabilities |= FolderCapabilities.CAN_ACCEPT_MOVED_MESSAGES;
        }
        if ((box.mFlags & Mailbox.FLAG_HOLDS_MAIL) != 0) {
            capabilities |= FolderCapabilities.CAN_HOLD_MAIL;
        }
        if (box.mType == Mailbox.TYPE_INBOX) {
            capabilities |= FolderCapabilities.SUPPORTS_CHAT_MODE
                    | (chatMode ? FolderCapabilities.IS_CHAT : 0);
        }
        v.put(FolderColumns.ID, box.mId);
        v.put(FolderColumns.PERSISTENT_ID, Long.toString(box.mId));
        v.put(FolderColumns.URI, uiUri("uifolder", box.mId).toString());
        v.put(FolderColumns.NAME, box.mDisplayName);
        v.put(FolderColumns.HAS_CHILDREN, (box.mFlags & Mailbox.FLAG_HAS_CHILDREN) != 0 ? 1 : 0);
        v.put(FolderColumns.CAPABILITIES, capabilities);
        v.put(FolderColumns.VISIBLE, box.mVisible);
        v.put(FolderColumns.CONVERSATION_LIST_URI, uiUri("uiconversations", box.mId).toString());
        v.put(FolderColumns.UNREAD_COUNT, box.mUnreadCount);
        v.put(FolderColumns.TOTAL_COUNT, box.mTotalCount);
        v.put(FolderColumns.SYNC_STATUS, box.mUiSyncStatus);
        v.put(FolderColumns.REFRESH_URI, uiUri("uirefresh", box.mId).toString());
        v.put(FolderColumns.LAST_SYNC_RESULT, box.mUiLastSyncResult);
        v.put(FolderColumns.LOCAL_TOTAL_COUNT, box.mMessageCount);
        v.put(FolderColumns.TYPE, FolderType.unifiedFolderTypeMap(box.mType));
        v.put(FolderColumns.UNSEEN_COUNT, box.mUnreadCount);
        v.put(FolderColumns.MAILBOX_TYPE, box.mType);
        v.put(FolderColumns.LOAD_MORE_URI, uiUri("uiloadmore", box.mId).toString());
        v.put(FolderColumns.SERVER_ID, box.mServerId);
        v.put(FolderColumns.HIERARCHICAL_NAME, box.mHierarchicalName);
        v.put(FolderColumns.PARENT_SERVER_ID, box.mParentServerId);
        v.put(FolderColumns.ACCOUNT_KEY, box.mAccountKey);
        v.put(FolderColumns.ACCOUNT_URI, uiUri("uiaccount", box.mAccountKey).toString());
        v.put(FolderColumns.PARENT_KEY, box.mParentKey);
        v.put(FolderColumns.SORT_ORDER, box.mSortOrder);
        v.put(FolderColumns.MAILBOX_FLAGS, box.mFlags);
        return v;
    }

    /** A virtual folder: one type of mail (inbox, starred, unread) of one or all accounts. */
    private Cursor uiVirtualFolder(SQLiteDatabase db, String[] projection, long id) {
        Mailbox box = new Mailbox();
        box.mId = id;
        box.mType = (int) (id & VIRTUAL_TYPE_MASK);
        box.mAccountKey = id >>> 32;
        // Named as the app names a folder of its type (inbox, drafts, outbox, sent, starred, unread, VIP).
        box.mDisplayName = new EditFormFolderListAdapter(getContext(), null).getFolderDisplayName(box.mType);
        box.mFlags = Mailbox.FLAG_HOLDS_MAIL;
        try (Cursor c = db.rawQuery("SELECT count(*), sum(flagRead=0) FROM Message WHERE "
                + conversationSelection(id), null)) {
            if (c.moveToFirst()) {
                box.mMessageCount = c.getInt(0);
                box.mTotalCount = c.getInt(0);
                box.mUnreadCount = c.getInt(1);
            }
        }
        List<ContentValues> rows = new ArrayList<>();
        ContentValues row = folderRow(box, false);
        row.put(FolderColumns.TYPE, FolderType.unifiedFolderTypeMap(box.mType));
        rows.add(row);
        return toCursor(projection, UIProvider.FOLDERS_PROJECTION, rows);
    }

    /** count copies of the LIKE pattern that finds text anywhere, its wildcards escaped. */
    private static String[] likeArgs(String text, int count) {
        String escaped = text == null ? "" : text.replace("\\", "\\\\").replace("%", "\\%")
                .replace("_", "\\_");
        String[] args = new String[count];
        java.util.Arrays.fill(args, "%" + escaped + "%");
        return args;
    }

    /**
     * A local search (SearchHelper.SearchUriParams in the URI's query): the conversations of the
     * folder or virtual folder in the URI whose fields of the search type hold the query (0 all,
     * 1 subject, 2 sender, 3 recipients), and what the last search on the server for the same
     * query and folder brought into the account's search mailbox. The extras tell the list the
     * folder's type and the account's protocol, and that the search is complete.
     */
    private Cursor uiSearch(SQLiteDatabase db, String[] projection, Uri uri, long mailboxId) {
        SearchHelper.SearchUriParams params = new SearchHelper.SearchUriParams(uri);
        String[] fields;
        switch (params.getSearchType()) {
            case 1:
                fields = new String[] { "subject" };
                break;
            case 2:
                fields = new String[] { "displayName", "fromList" };
                break;
            case 3:
                fields = new String[] { "toList", "ccList", "bccList" };
                break;
            default:
                fields = new String[] { "subject", "snippet", "displayName", "fromList", "toList",
                        "ccList" };
                break;
        }
        StringBuilder match = new StringBuilder();
        for (String field : fields) {
            match.append(match.length() == 0 ? "" : " OR ").append("Message.").append(field)
                    .append(" LIKE ? ESCAPE '\\'");
        }
        List<String> args = new ArrayList<>(java.util.Arrays.asList(likeArgs(params.getQuery(),
                fields.length)));
        args.add(Long.toString(params.getAccountId()));
        args.add(params.getQuery());
        args.add(Long.toString(mailboxId));
        List<ContentValues> rows = new ArrayList<>();
        if (!params.isQueryEmpty()) {
            try (Cursor c = db.rawQuery("SELECT Message.*, Mailbox.type AS mailboxType FROM Message "
                    + "LEFT JOIN Mailbox ON Message.mailboxKey=Mailbox._id WHERE ("
                    + conversationSelection(mailboxId) + " AND (" + match + ")) OR Message.mailboxKey IN "
                    + "(SELECT _id FROM Mailbox WHERE type=" + Mailbox.TYPE_SEARCH
                    + " AND accountKey=? AND displayName=? AND parentKey=?) ORDER BY timeStamp DESC",
                    args.toArray(new String[0]))) {
                while (c.moveToNext()) {
                    rows.add(conversationRow(c));
                }
            }
        }
        Cursor result = toCursor(projection, UIProvider.CONVERSATION_PROJECTION, rows);
        Bundle extras = new Bundle();
        extras.putInt("mailbox_type", mailboxId >= VIRTUAL_MAILBOX_BASE
                ? (int) (mailboxId & VIRTUAL_TYPE_MASK) : Mailbox.getMailboxType(getContext(), mailboxId));
        extras.putString("account_protocol", Account.getProtocol(getContext(), params.getAccountId()));
        extras.putInt("cursor_status", UIProvider.CursorStatus.COMPLETE);
        result.setExtras(extras);
        return result;
    }

    /**
     * Searches the folder of the search (SearchHelper.constructBundle) on the server through the
     * account's service, into the account's search mailbox: a new query or folder empties it, the
     * same one again loads the next page. Runs on the caller's thread.
     */
    private Bundle searchOnServer(Bundle extras) {
        Context context = getContext();
        SearchHelper.SearchUriParams params = new SearchHelper.SearchUriParams(extras);
        long accountId = params.getAccountId();
        Mailbox box = Mailbox.restoreMailboxOfType(context, accountId, Mailbox.TYPE_SEARCH);
        if (box == null) {
            box = new Mailbox();
            box.mAccountKey = accountId;
            box.mType = Mailbox.TYPE_SEARCH;
            box.mServerId = Mailbox.getMailboxTypeString(Mailbox.TYPE_SEARCH);
            // Not in the folder list, and not synced: it holds only what a search brought.
            box.mVisible = 0;
            box.mFlags = 0;
            box.save(context);
        }
        SearchParams searchParams = new SearchParams(params.getFolderId(), params.getQuery());
        searchParams.mSearchMailboxId = box.mId;
        String[] boxArg = { Long.toString(box.mId) };
        if (params.getQuery().equals(box.mDisplayName) && box.mParentKey == params.getFolderId()) {
            searchParams.mOffset = EmailContent.count(context, EmailContent.Message.CONTENT_URI,
                    "mailboxKey=?", boxArg);
        } else {
            getDatabase().delete("Message", "mailboxKey=?", boxArg);
            ContentValues cv = new ContentValues();
            cv.put("displayName", params.getQuery());
            cv.put("parentKey", params.getFolderId());
            getDatabase().update("Mailbox", cv, "_id=?", boxArg);
        }
        int count = 0;
        EmailServiceProxy service = EmailServiceUtils.getServiceForAccount(context, accountId);
        try {
            if (service != null) {
                count = service.searchMessages(accountId, searchParams, box.mId);
            }
        } catch (RemoteException e) {
            LogUtils.warn(TAG, "searchOnServer->" + e.getMessage());
        }
        notifyChange(EmailContent.Message.CONTENT_URI);
        Bundle result = new Bundle();
        result.putInt("search_count", count);
        return result;
    }

    /** The messages shown in a folder; a virtual folder selects by type over its accounts. */
    private static String conversationSelection(long mailboxId) {
        String notDeleted = "flagLoaded!=" + EmailContent.Message.FLAG_LOADED_DELETED;
        if (mailboxId < VIRTUAL_MAILBOX_BASE) {
            return "Message.mailboxKey=" + mailboxId + " AND " + notDeleted;
        }
        long accountId = mailboxId >>> 32;
        int type = (int) (mailboxId & VIRTUAL_TYPE_MASK);
        String account = accountId == COMBINED_ACCOUNT_ID ? ""
                : " AND Message.accountKey=" + accountId;
        String inbox = "mailboxKey IN (SELECT _id FROM Mailbox WHERE type="
                + Mailbox.TYPE_INBOX + ")";
        switch (type) {
            case Mailbox.TYPE_STARRED:
                return "flagFavorite=1 AND mailboxKey NOT IN (SELECT _id FROM Mailbox WHERE type="
                        + Mailbox.TYPE_TRASH + ") AND " + notDeleted + account;
            case Mailbox.TYPE_UNREAD:
                return "flagRead=0 AND " + inbox + " AND " + notDeleted + account;
            case Mailbox.TYPE_VIP:
                return "EXISTS (SELECT 1 FROM VipMember WHERE VipMember.accountKey IN ("
                        + "Message.accountKey, " + ALL_ACCOUNTS_VIP_KEY + ") AND Message.fromList LIKE '%' || "
                        + "VipMember.emailAddress || '%') AND " + inbox + " AND " + notDeleted
                        + account;
            default:
                return "mailboxKey IN (SELECT _id FROM Mailbox WHERE type=" + type + ") AND "
                        + notDeleted + account;
        }
    }

    /**
     * Conversation rows of the messages selected. With aggregate, the messages of one aggregation
     * id make one row, the newest of them, which lists the ids of all; member rows (items) are
     * those listed inside such a group or a chat.
     */
    private Cursor uiConversations(SQLiteDatabase db, String[] projection, String selection,
            String arg, boolean aggregate, boolean items) {
        return uiConversationRows(db, projection, selection,
                arg == null ? null : new String[] { arg }, aggregate, items, "timeStamp DESC");
    }

    private Cursor uiConversationRows(SQLiteDatabase db, String[] projection, String selection,
            String[] args, boolean aggregate, boolean items, String order) {
        List<ContentValues> rows = new ArrayList<>();
        String sql = aggregate
                ? "SELECT Message.*, Mailbox.type AS mailboxType, max(timeStamp) AS newest, "
                        + "count(*) AS memberCount, group_concat(Message._id) AS members "
                        + "FROM Message LEFT JOIN Mailbox ON Message.mailboxKey=Mailbox._id WHERE "
                        + selection + " GROUP BY coalesce(nullif(aggregationId, ''), "
                        + "'id' || Message._id) ORDER BY " + order
                : "SELECT Message.*, Mailbox.type AS mailboxType FROM Message LEFT JOIN Mailbox "
                        + "ON Message.mailboxKey=Mailbox._id WHERE " + selection
                        + " ORDER BY " + order;
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                ContentValues row = conversationRow(c);
                if (aggregate) {
                    row.put(ConversationColumns.AGGREGATION_MEMBERS,
                            c.getString(c.getColumnIndex("members")));
                    row.put(ConversationColumns.AGGREGATION_MEMBER_COUNT,
                            c.getInt(c.getColumnIndex("memberCount")));
                }
                row.put(ConversationColumns.AGGREGATION_ITEM, items ? 1 : 0);
                rows.add(row);
            }
        }
        return toCursor(projection, UIProvider.CONVERSATION_PROJECTION, rows);
    }

    private static ContentValues conversationRow(Cursor c) {
        long id = c.getLong(c.getColumnIndex("_id"));
        String from = c.getString(c.getColumnIndex("fromList"));
        Address sender = Address.firstAddress(from);
        ContentValues v = new ContentValues();
        v.put(ConversationColumns.ID, id);
        v.put(ConversationColumns.URI, uiUri("uiconversation", id).toString());
        v.put(ConversationColumns.MESSAGE_LIST_URI, uiUri("uimessages", id).toString());
        v.put(ConversationColumns.ATTACHMENT_LIST_URI, uiUri("uiattachments", id).toString());
        v.put(ConversationColumns.SUBJECT, c.getString(c.getColumnIndex("subject")));
        v.put(ConversationColumns.SNIPPET, c.getString(c.getColumnIndex("snippet")));
        v.put(ConversationColumns.SENDER_ADDRESS, sender == null ? null : sender.getAddress());
        v.put(ConversationColumns.SENDER_NAME, c.getString(c.getColumnIndex("displayName")));
        v.put(ConversationColumns.TO_ADDRESS, c.getString(c.getColumnIndex("toList")));
        v.put(ConversationColumns.CC_ADDRESS, c.getString(c.getColumnIndex("ccList")));
        v.put(ConversationColumns.BCC_ADDRESS, c.getString(c.getColumnIndex("bccList")));
        v.put(ConversationColumns.DATE_RECEIVED_MS, c.getLong(c.getColumnIndex("timeStamp")));
        v.put(ConversationColumns.HAS_ATTACHMENTS, c.getInt(c.getColumnIndex("flagAttachment")));
        v.put(ConversationColumns.ALL_ATTACHMENT_INLINE,
                c.getInt(c.getColumnIndex("flagAllAttachmentInline")));
        v.put(ConversationColumns.READ, c.getInt(c.getColumnIndex("flagRead")));
        v.put(ConversationColumns.SEEN, c.getInt(c.getColumnIndex("flagSeen")));
        v.put(ConversationColumns.STARRED, c.getInt(c.getColumnIndex("flagFavorite")));
        int flags = c.getInt(c.getColumnIndex("flags"));
        // an invitation (message flag 1 << 2) is the conversation's calendar-invite flag (1 << 4)
        v.put(ConversationColumns.FLAGS, (flags & ~0x4) | ((flags & 0x4) != 0 ? 0x10 : 0));
        v.put(ConversationColumns.LOADED_STATUS, c.getInt(c.getColumnIndex("flagLoaded")));
        long accountKey = c.getLong(c.getColumnIndex("accountKey"));
        long mailboxKey = c.getLong(c.getColumnIndex("mailboxKey"));
        v.put(ConversationColumns.ACCOUNT_URI, uiUri("uiaccount", accountKey).toString());
        v.put(ConversationColumns.MAILBOX_KEY, mailboxKey);
        v.put(ConversationColumns.MAILBOX_TYPE, c.getInt(c.getColumnIndex("mailboxType")));
        v.put(ConversationColumns.SECURITY, c.getInt(c.getColumnIndex("security")));
        v.put(ConversationColumns.PRIORITY, c.getInt(c.getColumnIndex("emailPriority")));
        v.put(ConversationColumns.MEETING_INFO, c.getString(c.getColumnIndex("meetingInfo")));
        v.put(ConversationColumns.CHAT_ID, c.getString(c.getColumnIndex("chatId")));
        v.put(ConversationColumns.CHAT_TEXT, c.getString(c.getColumnIndex("chatContent")));
        v.put(ConversationColumns.AGGREGATION_ID, c.getString(c.getColumnIndex("aggregationId")));
        v.put(ConversationColumns.SENDING_STATE, 0);
        v.put(ConversationColumns.RAW_FOLDERS, uiUri("uifolder", mailboxKey).toString());
        v.put(ConversationColumns.AGGREGATION_MEMBERS, Long.toString(id));
        v.put(ConversationColumns.AGGREGATION_MEMBER_COUNT, 1);
        v.put(ConversationColumns.COLOR, 0);
        v.put(ConversationColumns.IS_VIP, 0);
        return v;
    }

    private Cursor uiMessage(SQLiteDatabase db, String[] projection, long id) {
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT Message.*, Body.htmlContent, Body.textContent, "
                + "Body.quotedTextStartPos FROM Message LEFT JOIN Body ON "
                + "Body.messageKey=Message._id WHERE Message._id=?",
                new String[] { Long.toString(id) })) {
            while (c.moveToNext()) {
                long accountKey = c.getLong(c.getColumnIndex("accountKey"));
                ContentValues v = new ContentValues();
                v.put(MessageColumns.ID, id);
                v.put(MessageColumns.SERVER_ID, c.getString(c.getColumnIndex("syncServerId")));
                v.put(MessageColumns.URI, uiUri("uimessage", id).toString());
                v.put(MessageColumns.CONVERSATION_ID, id);
                v.put(MessageColumns.SUBJECT, c.getString(c.getColumnIndex("subject")));
                v.put(MessageColumns.SNIPPET, c.getString(c.getColumnIndex("snippet")));
                v.put(MessageColumns.FROM, c.getString(c.getColumnIndex("fromList")));
                v.put(MessageColumns.TO, c.getString(c.getColumnIndex("toList")));
                v.put(MessageColumns.CC, c.getString(c.getColumnIndex("ccList")));
                v.put(MessageColumns.BCC, c.getString(c.getColumnIndex("bccList")));
                v.put(MessageColumns.REPLY_TO, c.getString(c.getColumnIndex("replyToList")));
                v.put(MessageColumns.DATE_RECEIVED_MS, c.getLong(c.getColumnIndex("timeStamp")));
                v.put(MessageColumns.BODY_HTML, c.getString(c.getColumnIndex("htmlContent")));
                v.put(MessageColumns.BODY_TEXT, c.getString(c.getColumnIndex("textContent")));
                v.put(MessageColumns.QUOTE_START_POS,
                        c.getInt(c.getColumnIndex("quotedTextStartPos")));
                v.put(MessageColumns.HAS_ATTACHMENTS,
                        c.getInt(c.getColumnIndex("flagAttachment")));
                v.put(MessageColumns.ATTACHMENT_LIST_URI, uiUri("uiattachments", id).toString());
                v.put(MessageColumns.MESSAGE_FLAGS, c.getInt(c.getColumnIndex("flags")));
                v.put(MessageColumns.ACCOUNT_KEY, accountKey);
                v.put(MessageColumns.MAILBOX_KEY, c.getLong(c.getColumnIndex("mailboxKey")));
                v.put(MessageColumns.ACCOUNT_URI, uiUri("uiaccount", accountKey).toString());
                v.put(MessageColumns.READ, c.getInt(c.getColumnIndex("flagRead")));
                v.put(MessageColumns.SEEN, c.getInt(c.getColumnIndex("flagSeen")));
                v.put(MessageColumns.STARRED, c.getInt(c.getColumnIndex("flagFavorite")));
                v.put(MessageColumns.LOADED_STATUS, c.getInt(c.getColumnIndex("flagLoaded")));
                v.put(MessageColumns.SECURITY, c.getInt(c.getColumnIndex("security")));
                v.put(MessageColumns.MEETING_INFO, c.getString(c.getColumnIndex("meetingInfo")));
                v.put(MessageColumns.PRIORITY, c.getInt(c.getColumnIndex("emailPriority")));
                v.put(MessageColumns.REFERENCES, c.getString(c.getColumnIndex("referencesIds")));
                v.put(MessageColumns.AGGREGATION_ID,
                        c.getString(c.getColumnIndex("aggregationId")));
                v.put(MessageColumns.CHAT_ID, c.getString(c.getColumnIndex("chatId")));
                v.put(MessageColumns.ALWAYS_SHOW_IMAGES,
                        Preferences.getPreferences(getContext()).getDisplayPictures() ? 0 : 1);
                rows.add(v);
            }
        }
        return toCursor(projection, UIProvider.MESSAGE_PROJECTION, rows);
    }

    private Cursor uiAttachments(SQLiteDatabase db, String[] projection, String selection,
            long arg) {
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor c = db.query("Attachment", null, selection,
                new String[] { Long.toString(arg) }, null, null, null)) {
            while (c.moveToNext()) {
                long id = c.getLong(c.getColumnIndex("_id"));
                ContentValues v = new ContentValues();
                v.put(AttachmentColumns.ID, id);
                v.put(AttachmentColumns.NAME, c.getString(c.getColumnIndex("fileName")));
                v.put(AttachmentColumns.SIZE, c.getLong(c.getColumnIndex("size")));
                v.put(AttachmentColumns.URI, uiUri("uiattachment", id).toString());
                v.put(AttachmentColumns.CONTENT_TYPE, c.getString(c.getColumnIndex("mimeType")));
                v.put(AttachmentColumns.STATE, c.getInt(c.getColumnIndex("uiState")));
                v.put(AttachmentColumns.DESTINATION, c.getInt(c.getColumnIndex("uiDestination")));
                v.put(AttachmentColumns.DOWNLOADED_SIZE,
                        c.getInt(c.getColumnIndex("uiDownloadedSize")));
                v.put(AttachmentColumns.CONTENT_URI, c.getString(c.getColumnIndex("contentUri")));
                v.put(AttachmentColumns.CONTENT_ID, c.getString(c.getColumnIndex("contentId")));
                v.put(AttachmentColumns.FLAGS, c.getInt(c.getColumnIndex("flags")));
                v.put(AttachmentColumns.MESSAGE_KEY, c.getLong(c.getColumnIndex("messageKey")));
                v.put(AttachmentColumns.ACCOUNT_KEY, c.getLong(c.getColumnIndex("accountKey")));
                v.put(AttachmentColumns.LOCATION, c.getString(c.getColumnIndex("location")));
                rows.add(v);
            }
        }
        return toCursor(projection, UIProvider.ATTACHMENT_PROJECTION, rows);
    }

    /** Asks the sync adapter of the mailbox's account to sync that mailbox now. */
    private void requestMailboxSync(long mailboxId, boolean loadMore) {
        Mailbox box = restoreMailboxWithId(mailboxId);
        Account account = box == null ? null
                : Account.restoreAccountWithId(getContext(), box.mAccountKey);
        if (account == null) {
            return;
        }
        Bundle extras = Mailbox.createSyncBundle(mailboxId);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putBoolean("__isUserRequest__", true);
        extras.putInt("__deltaMessageCount__", loadMore ? LOAD_MORE_STEP : 0);
        extras.putString(EmailServiceStatus.SYNC_EXTRAS_CALLBACK_URI,
                EmailContent.CONTENT_URI.toString());
        extras.putString(EmailServiceStatus.SYNC_EXTRAS_CALLBACK_METHOD, SYNC_STATUS_METHOD);
        ContentResolver.requestSync(managerAccount(account), EmailContent.AUTHORITY, extras);
    }

    private void notifyChange(Uri uri) {
        if (MATCHER.match(uri) / 2 == VIP_MEMBER / 2) {
            VipMemberCache.setNeedRefresh(true);
        }
        ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(uri, null);
        resolver.notifyChange(EmailContent.CONTENT_URI, null);
        resolver.notifyChange(EmailContent.CONTENT_NOTIFIER_URI, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match == UI_QUICK_RESPONSES) {
            // A new quick response of the account whose id ends the URI.
            ContentValues cv = new ContentValues(values);
            cv.put("accountKey", Long.parseLong(uri.getLastPathSegment()));
            return insert(Uri.parse(UI_URI_BASE + "quickresponse"), cv);
        }
        if (match < 0 || match >= TABLES.length * 2 || match % 2 == 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = getDatabase();
        long id = db.insert(TABLES[match / 2], null, values);
        if (id < 0) {
            return null;
        }
        if (match == ACCOUNT) {
            refreshAccountList(db);
            applySyncInterval(id, values);
        }
        Uri result = ContentUris.withAppendedId(uri, id);
        notifyChange(result);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        SQLiteDatabase db = getDatabase();
        int count;
        if (match == SYNCED_MESSAGE + 1) {
            recordUpdate(db, Long.parseLong(uri.getLastPathSegment()));
            count = db.update("Message", values, whereWithId(uri, selection), selectionArgs);
        } else if (match >= 0 && match < TABLES.length * 2) {
            String where = match % 2 == 1 ? whereWithId(uri, selection) : selection;
            count = db.update(TABLES[match / 2], values, where, selectionArgs);
            if (match == ACCOUNT + 1 && count > 0) {
                applySyncInterval(Long.parseLong(uri.getLastPathSegment()), values);
            }
        } else if (match == UI_CONVERSATION || match == UI_MESSAGE) {
            count = uiUpdateMessage(db, Long.parseLong(uri.getLastPathSegment()), values);
        } else if (match == UI_AGGREGATION || match == UI_CHAT_LIST) {
            count = 0;
            for (long id : memberIds(selectionArgs)) {
                count += uiUpdateMessage(db, id, values);
            }
        } else if (match == UI_ATTACHMENT) {
            count = uiUpdateAttachment(db, Long.parseLong(uri.getLastPathSegment()), values);
        } else if (match == UI_FOLDER && values.containsKey(FolderColumns.VISIBLE)) {
            ContentValues cv = new ContentValues();
            cv.put("visibility", values.getAsInteger(FolderColumns.VISIBLE));
            count = db.update("Mailbox", cv, whereWithId(uri, null), null);
        } else if ((match == UI_CONVERSATIONS || match == UI_FOLDER)
                && values.containsKey(ConversationColumns.SEEN)) {
            ContentValues cv = new ContentValues();
            copyFlag(values, ConversationColumns.SEEN, cv, "flagSeen");
            // Only rows that change count, so a list that marks its rows seen again hears no change.
            count = db.update("Message", cv, conversationSelection(Long.parseLong(uri.getLastPathSegment()))
                    + " AND flagSeen!=?", new String[] { cv.getAsString("flagSeen") });
        } else if (match == UI_SEARCH && values.containsKey(ConversationColumns.SEEN)) {
            // The results list marks its rows seen; they stay as their folders' lists mark them.
            count = 0;
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /** Applies the UI's download command to the attachment row, and starts the download. */
    private int uiUpdateAttachment(SQLiteDatabase db, long attachmentId, ContentValues values) {
        ContentValues cv = new ContentValues();
        if (values.containsKey(AttachmentColumns.STATE)) {
            cv.put("uiState", values.getAsInteger(AttachmentColumns.STATE));
        }
        if (values.containsKey(AttachmentColumns.DESTINATION)) {
            cv.put("uiDestination", values.getAsInteger(AttachmentColumns.DESTINATION));
        }
        if (cv.size() == 0) {
            return 0;
        }
        int count = db.update("Attachment", cv, "_id=?",
                new String[] { Long.toString(attachmentId) });
        Integer state = cv.getAsInteger("uiState");
        if (count > 0 && state != null && state == UIProvider.AttachmentState.DOWNLOADING) {
            startAttachmentDownload(attachmentId);
        }
        return count;
    }

    /** Has the account's mail service fetch the attachment, keeping its row's state current. */
    private void startAttachmentDownload(final long attachmentId) {
        EmailContent.Attachment att =
                EmailContent.Attachment.restoreAttachmentWithId(getContext(), attachmentId);
        if (att == null) {
            return;
        }
        final long size = att.mSize;
        final Uri attUri = ContentUris.withAppendedId(EmailContent.Attachment.ATT_CONTENT_URI,
                attachmentId);
        try {
            EmailServiceUtils.getServiceForAccount(getContext(), att.mAccountKey).loadAttachment(
                    new IEmailServiceCallback.Stub() {
                        @Override
                        public void loadAttachmentStatus(long messageId, long id, int statusCode,
                                int progress) {
                            ContentValues v = new ContentValues();
                            if (statusCode == EmailServiceStatus.IN_PROGRESS) {
                                v.put("uiState", UIProvider.AttachmentState.DOWNLOADING);
                                v.put("uiDownloadedSize", size * progress / 100);
                            } else if (statusCode == EmailServiceStatus.SUCCESS) {
                                v.put("uiState", UIProvider.AttachmentState.SAVED);
                                v.put("uiDownloadedSize", size);
                            } else if (statusCode == 256) { // cancelled (AttachmentService)
                                v.put("uiState", UIProvider.AttachmentState.NOT_SAVED);
                                v.put("uiDownloadedSize", 0);
                            } else {
                                v.put("uiState", UIProvider.AttachmentState.FAILED);
                            }
                            update(attUri, v, null, null);
                        }
                    }, att.mAccountKey, attachmentId, false);
        } catch (RemoteException e) {
            LogUtils.warn(TAG, "startAttachmentDownload->ex:", e);
            ContentValues v = new ContentValues();
            v.put("uiState", UIProvider.AttachmentState.FAILED);
            update(attUri, v, null, null);
        }
    }

    /** The message ids of a group operation: the first argument, separated by commas. */
    private static List<Long> memberIds(String[] selectionArgs) {
        List<Long> ids = new ArrayList<>();
        if (selectionArgs != null && selectionArgs.length > 0 && selectionArgs[0] != null) {
            for (String id : selectionArgs[0].split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(Long.parseLong(id.trim()));
                }
            }
        }
        return ids;
    }

    /** Keeps the message's state before its first local change, for the upload to the server. */
    private static void recordUpdate(SQLiteDatabase db, long messageId) {
        db.execSQL("INSERT OR IGNORE INTO Message_Updates SELECT * FROM Message WHERE _id=?",
                new Object[] { messageId });
    }

    /** Applies a change of the UI (read, seen, starred, folder) to the message row. */
    private int uiUpdateMessage(SQLiteDatabase db, long messageId, ContentValues values) {
        ContentValues cv = new ContentValues();
        copyFlag(values, ConversationColumns.READ, cv, "flagRead");
        copyFlag(values, ConversationColumns.SEEN, cv, "flagSeen");
        copyFlag(values, ConversationColumns.STARRED, cv, "flagFavorite");
        if (values.containsKey(MessageColumns.MAILBOX_KEY)) {
            cv.put("mailboxKey", values.getAsLong(MessageColumns.MAILBOX_KEY));
        }
        String folder = values.getAsString(UIProvider.ConversationOperations.FOLDERS_UPDATED);
        if (folder != null) {
            cv.put("mailboxKey", Long.parseLong(Uri.parse(folder).getLastPathSegment()));
        }
        if (values.containsKey("respond")) {
            sendMeetingResponse(messageId, values.getAsInteger("respond"),
                    values.getAsString("bodyText"));
        }
        if (cv.size() == 0) {
            return 0;
        }
        recordUpdate(db, messageId);
        return db.update("Message", cv, "_id=?", new String[] { Long.toString(messageId) });
    }

    /** Has the account's mail service send the reply to a meeting invitation. */
    private void sendMeetingResponse(long messageId, int response, String userResponse) {
        EmailContent.Message msg = getMessageById(messageId);
        EmailServiceProxy service = msg == null ? null
                : EmailServiceUtils.getServiceForAccount(getContext(), msg.mAccountKey);
        if (service == null) {
            return;
        }
        try {
            if (TextUtils.isEmpty(userResponse)) {
                service.sendMeetingResponse(messageId, response);
            } else {
                service.sendUserEditedMeetingResponse(messageId, response, userResponse);
            }
        } catch (RemoteException e) {
            LogUtils.warn(TAG, "sendMeetingResponse->ex:", e);
        }
    }

    private static void copyFlag(ContentValues from, String key, ContentValues to, String column) {
        if (from.containsKey(key)) {
            Boolean b = from.getAsBoolean(key);
            to.put(column, b != null && b ? 1 : 0);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        SQLiteDatabase db = getDatabase();
        int count;
        if (match == SYNCED_MESSAGE + 1 || match == UI_MESSAGE || match == UI_CONVERSATION) {
            count = deleteMessage(db, Long.parseLong(uri.getLastPathSegment()),
                    match != SYNCED_MESSAGE + 1);
        } else if (match == UI_AGGREGATION || match == UI_CHAT_LIST) {
            count = 0;
            for (long id : memberIds(selectionArgs)) {
                count += deleteMessage(db, id, true);
            }
        } else if (match == ATTACHMENTS_OF_MESSAGE) {
            count = db.delete("Attachment", "messageKey=?",
                    new String[] { uri.getLastPathSegment() });
        } else if (match == UI_ACCOUNT) {
            count = db.delete("Account", whereWithId(uri, null), null);
            HwEmailProviderSmimeEx.getInstance().deleteAccountMimeData(getContext(),
                    Long.parseLong(uri.getLastPathSegment()));
        } else if (match >= 0 && match < TABLES.length * 2) {
            String where = match % 2 == 1 ? whereWithId(uri, selection) : selection;
            count = db.delete(TABLES[match / 2], where, selectionArgs);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (count > 0) {
            // Bodies are in the other database, so no trigger removes them with their message.
            db.execSQL("DELETE FROM Body WHERE messageKey NOT IN (SELECT _id FROM Message)");
            if (match == ACCOUNT || match == ACCOUNT + 1 || match == UI_ACCOUNT) {
                refreshAccountList(db);
                if (sIsNeedKillSelf && getAccountList().isEmpty()) {
                    // The last account is gone while no screen of the app asked to stay: end
                    // the process, so that no state of the deleted accounts outlives them.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
            notifyChange(uri);
        }
        return count;
    }

    /**
     * Deletes a message, keeping a copy for the upload. From the UI a message outside the trash
     * moves to the trash instead.
     */
    private int deleteMessage(SQLiteDatabase db, long messageId, boolean toTrash) {
        if (toTrash) {
            try (Cursor c = db.rawQuery("SELECT Message.accountKey, Mailbox.type FROM Message, "
                    + "Mailbox WHERE Message.mailboxKey=Mailbox._id AND Message._id=?",
                    new String[] { Long.toString(messageId) })) {
                if (c.moveToFirst() && c.getInt(1) != Mailbox.TYPE_TRASH) {
                    long trash = Mailbox.findMailboxOfType(getContext(), c.getLong(0),
                            Mailbox.TYPE_TRASH);
                    if (trash != Mailbox.NO_MAILBOX) {
                        ContentValues cv = new ContentValues();
                        cv.put(MessageColumns.MAILBOX_KEY, trash);
                        return uiUpdateMessage(db, messageId, cv);
                    }
                }
            }
        }
        String[] args = { Long.toString(messageId) };
        HwEmailProviderSmimeEx.getInstance().deleteCacheMessage(getContext(),
                getMessageById(messageId));
        db.execSQL("INSERT OR REPLACE INTO Message_Deletes SELECT * FROM Message WHERE _id=?",
                args);
        db.delete("Message_Updates", "_id=?", args);
        return db.delete("Message", "_id=?", args);
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /** The account's outbox, its name and how many messages wait there, for the sending notification. */
    private Bundle queryOutbox(long accountId) {
        Context context = getContext();
        long outboxId = Mailbox.findMailboxOfType(context, accountId, Mailbox.TYPE_OUTBOX);
        Account account = Account.restoreAccountWithId(context, accountId);
        Bundle result = new Bundle();
        result.putString("outboxId", Long.toString(outboxId));
        result.putString("accountName", account == null ? null : account.getDisplayName());
        result.putInt("countOfMsgInOutBox", EmailContent.count(context, EmailContent.Message.MESSAGE_CONTENT_URI,
                "mailboxKey=?", new String[] { Long.toString(outboxId) }));
        return result;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        LogUtils.debug(TAG, "call->" + method);
        Context context = getContext();
        if (extras != null && extras.getBoolean("exchange_call_provider", false)) {
            ExchangeMessgeUtil.handleExchangeMessages(context, extras, method);
            return null;
        }
        Bundle result = new Bundle();
        switch (method) {
            case SYNC_STATUS_METHOD:
                updateSyncStatus(extras);
                return null;
            case "createSystemMailboxIfNeeded":
                return createSystemMailboxes(extras.getLong("account_id"));
            case "send_message":
            case "save_message":
                return sendOrSaveMessage(Uri.parse(arg), extras, "send_message".equals(method));
            case "chat_mode":
                result.putBoolean("isChatMode", Preferences.getPreferences(context).isChatMode());
                return result;
            case "get_office_365_access_token":
                try {
                    result.putString("office_365_access_token", O365TokenManager.getInstance(context)
                            .getAccessToken(extras.getString("AccountEmailAddressProtocol")));
                } catch (com.android.emailcommon.mail.MessagingException e) {
                    LogUtils.warn(TAG, "call->no Office 365 access token: " + e.getMessage());
                }
                return result;
            case "get_account_protocol":
                result.putString("accountProtocol",
                        Account.getProtocol(context, Long.parseLong(arg)));
                return result;
            case "show_eas_auth_error_notification":
                NotificationController.getInstance(context)
                        .showLoginFailedNotification(Long.parseLong(arg));
                return null;
            case "cancel_eas_auth_error_notification":
                NotificationController.getInstance(context)
                        .cancelLoginFailedNotification(Long.parseLong(arg));
                return null;
            case "getAccountSyncAutomatically": {
                Account account = accountFromUiUri(extras.getString("AccountUri"));
                result.putBoolean("AccountSync", account != null
                        && ContentResolver.getSyncAutomatically(managerAccount(account),
                                EmailContent.AUTHORITY));
                return result;
            }
            case "checkAccountSecurity": {
                Account account = accountFromUiUri(extras.getString("AccountUri"));
                if (account != null && (account.mFlags & Account.FLAGS_SECURITY_HOLD) != 0) {
                    SecurityPolicy.getInstance(context).policiesRequired(account.mId);
                }
                return null;
            }
            case "triggerAllAccountsDelayedSync":
                requestAccountSync(extras.getLong("need_refreash_account", -1),
                        extras.getIntArray("trigger_sync_mailbox_type"));
                return null;
            case "TriggerPeriodSync":
                requestAccountSync(extras.getLong("account_id", -1), null);
                return null;
            case "NotifyNetworkChanged":
                // The network is back: each account syncs as its schedule would (an empty request,
                // which the sync adapter skips for an account set to "never").
                for (long id : getAccountList()) {
                    Account account = Account.restoreAccountWithId(context, id);
                    if (account != null) {
                        ContentResolver.requestSync(managerAccount(account), EmailContent.AUTHORITY, new Bundle());
                    }
                }
                return null;
            case "updateAttachmentFlagMethod":
                ContentValues cv = new ContentValues();
                cv.put("flagAttachment", extras.getBoolean("hasAttachment") ? 1 : 0);
                update(ContentUris.withAppendedId(EmailContent.Message.MESSAGE_CONTENT_URI,
                        Long.parseLong(arg)), cv, null, null);
                return null;
            case "query_mail_count":
                return queryOutbox(Long.parseLong(arg));
            case "delete_outbox_message":
                // The sending notification's Cancel: the account's queued mail leaves the outbox.
                delete(EmailContent.Message.MESSAGE_CONTENT_URI, "mailboxKey=?", new String[] { Long.toString(
                        Mailbox.findMailboxOfType(context, Long.parseLong(arg), Mailbox.TYPE_OUTBOX)) });
                return null;
            case "move_outbox_message_to_draft": {
                // Edit of an outbox mail: it waits in the account's drafts, where no sync sends it.
                EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(context, Long.parseLong(arg));
                if (msg != null) {
                    createSystemMailboxes(msg.mAccountKey);
                    ContentValues values = new ContentValues();
                    values.put("mailboxKey", Mailbox.findMailboxOfType(context, msg.mAccountKey, Mailbox.TYPE_DRAFTS));
                    update(ContentUris.withAppendedId(EmailContent.Message.MESSAGE_CONTENT_URI, msg.mId), values, null, null);
                }
                return null;
            }
            case "get_sync_time": {
                Mailbox mailbox = Mailbox.restoreMailboxWithId(context, extras.getLong("mailbox_id"));
                result.putLong("sync_time", mailbox == null ? 0 : mailbox.mSyncTime);
                return result;
            }
            case "set_eas_ringtone":
                setInboxRingtone(Long.parseLong(arg));
                return null;
            case "all_inbox_sync_finished":
                result.putBoolean("isAllInboxSyncFinished", EmailContent.count(context,
                        Mailbox.CONTENT_URI, "type=? AND uiSyncStatus!=0",
                        new String[] { Integer.toString(Mailbox.TYPE_INBOX) }) == 0);
                return result;
            case "fetchEasMessage":
                return fetchEasMessage(extras.getLong("accountId"), extras.getLong("messageId"));
            case "fetchEasMessageFailed":
                HwEmailProviderSmimeEx.getInstance().fetchEasMessageFailed(this, extras);
                return null;
            case "search_on_server":
                return searchOnServer(extras);
            case "UpdateAggregationIdOnSearchOnServer":
                updateSearchAggregationIds(extras.getLong("searchMailBoxId"),
                        extras.getLong("sourceMailBoxId"));
                return null;
            default:
                LogUtils.warn(TAG, "call->unknown method " + method);
                return null;
        }
    }

    /**
     * Has the Exchange service load the rest of a partly loaded message, unless it is loading it
     * already; canFetch tells the message view that the message is being loaded.
     */
    private Bundle fetchEasMessage(long accountId, long messageId) {
        Bundle result = new Bundle();
        if (!FetchMessageUtils.isFetching(messageId)) {
            FetchMessageUtils.addMessageToFetch(messageId);
            try {
                EmailServiceUtils.getServiceForAccount(getContext(), accountId).loadMore(messageId);
            } catch (RemoteException e) {
                LogUtils.warn(TAG, "fetchEasMessage->ex:", e);
                FetchMessageUtils.removeFetch(messageId);
                return result;
            }
        }
        result.putBoolean("canFetch", true);
        return result;
    }

    /**
     * Writes a sync adapter's report into the mailbox: while the sync runs its state (the low bits
     * of the sync value), when it ends its result (the bits above).
     */
    private void updateSyncStatus(Bundle status) {
        if (status.getInt(EmailServiceStatus.SYNC_STATUS_TYPE)
                != EmailServiceStatus.SYNC_STATUS_TYPE_MAILBOX) {
            return;
        }
        int value = status.getInt(EmailServiceStatus.SYNC_STATUS_VALUE);
        ContentValues cv = new ContentValues();
        if (status.getInt(EmailServiceStatus.SYNC_STATUS_CODE) == EmailServiceStatus.IN_PROGRESS) {
            cv.put("uiSyncStatus", value & 0x0f);
        } else {
            cv.put("uiSyncStatus", 0);
            cv.put("uiLastSyncResult", value >> 4);
        }
        update(ContentUris.withAppendedId(Mailbox.CONTENT_URI,
                status.getLong(EmailServiceStatus.SYNC_STATUS_ID)), cv, null, null);
    }

    /** Gives the inbox of a new account the ringtone that a new folder starts with. */
    private void setInboxRingtone(long accountId) {
        Context context = getContext();
        Account account = Account.restoreAccountWithId(context, accountId);
        long inboxId = Mailbox.findMailboxOfType(context, accountId, Mailbox.TYPE_INBOX);
        if (account == null || inboxId == Mailbox.NO_MAILBOX) {
            return;
        }
        boolean followSystem = RingtoneUtil.isFollowSysRingtone(context);
        new FolderPreferences(context, account.mEmailAddress, Long.toString(inboxId), true)
                .setNotificationRingtoneUri(context,
                        RingtoneUtil.getInitRingtoneUri(context, followSystem), followSystem);
    }

    /**
     * Gives the messages that a search on the server brought into the search mailbox the
     * aggregation and chat ids of their threads.
     */
    private void updateSearchAggregationIds(long searchMailboxId, long sourceMailboxId) {
        Context context = getContext();
        ArrayList<EmailContent.Message> messages = new ArrayList<>();
        try (Cursor c = query(EmailContent.Message.MESSAGE_CONTENT_URI,
                EmailContent.Message.CONTENT_PROJECTION,
                "mailboxKey=? AND (aggregationId IS NULL OR aggregationId='')",
                new String[] { Long.toString(searchMailboxId) }, null)) {
            while (c.moveToNext()) {
                messages.add(EmailContent.getContent(context, c, EmailContent.Message.class));
            }
        }
        AggregationStrategy.updateAggregationId(context, messages,
                Mailbox.getMailboxType(context, sourceMailboxId));
        for (EmailContent.Message msg : messages) {
            ContentValues cv = new ContentValues();
            cv.put("aggregationId", msg.mAggregationId);
            cv.put("chatId", msg.chatId);
            update(ContentUris.withAppendedId(EmailContent.Message.MESSAGE_CONTENT_URI, msg.mId),
                    cv, null, null);
        }
    }

    private Account accountFromUiUri(String uri) {
        return uri == null ? null : Account.restoreAccountWithId(getContext(),
                Long.parseLong(Uri.parse(uri).getLastPathSegment()));
    }

    private android.accounts.Account managerAccount(Account account) {
        return account.getAccountManagerAccount(
                "eas".equals(account.getProtocol(getContext())) ? TYPE_EXCHANGE : TYPE_EMAIL);
    }

    /**
     * Registers the account's periodic sync at the syncInterval in values (minutes; none for
     * "never" or push), unless the device's hook keeps the current one (manual sync in roaming).
     */
    private void applySyncInterval(long accountId, ContentValues values) {
        Integer syncInterval = values.getAsInteger("syncInterval");
        Account account = syncInterval == null ? null : Account.restoreAccountWithId(getContext(), accountId);
        if (account == null) {
            return;
        }
        android.accounts.Account amAccount = managerAccount(account);
        if (!mHwCust.isManualOrSameSync(getContext(), amAccount, syncInterval)) {
            AccountHelper.updateAccountSyncInterval(syncInterval, amAccount);
        }
    }

    /** Syncs the mailboxes of these types (else the inbox) of one account, or all for -1. */
    private void requestAccountSync(long accountId, int[] types) {
        int[] mailboxTypes = types == null ? new int[] { Mailbox.TYPE_INBOX } : types;
        for (long id : accountId == -1 ? getAccountList() : List.of(accountId)) {
            for (int type : mailboxTypes) {
                long mailboxId = Mailbox.findMailboxOfType(getContext(), id, type);
                if (mailboxId != Mailbox.NO_MAILBOX) {
                    requestMailboxSync(mailboxId, false);
                }
            }
        }
    }

    /** Makes the account's inbox, drafts, outbox, sent and trash where it has none. */
    private Bundle createSystemMailboxes(long accountId) {
        int[] types = Mailbox.REQUIRED_FOLDER_TYPES;
        long[] ids = new long[types.length];
        boolean[] created = new boolean[types.length];
        for (int i = 0; i < types.length; i++) {
            ids[i] = Mailbox.findMailboxOfType(getContext(), accountId, types[i]);
            if (ids[i] == Mailbox.NO_MAILBOX) {
                Mailbox box = new Mailbox();
                box.mAccountKey = accountId;
                box.mType = types[i];
                String name = Mailbox.getMailboxTypeString(types[i]);
                box.mDisplayName = Character.toUpperCase(name.charAt(0)) + name.substring(1);
                box.mServerId = types[i] == Mailbox.TYPE_INBOX ? "INBOX" : box.mDisplayName;
                box.mFlags = Mailbox.FLAG_HOLDS_MAIL
                        | (types[i] == Mailbox.TYPE_OUTBOX || types[i] == Mailbox.TYPE_DRAFTS
                                ? 0 : Mailbox.FLAG_ACCEPTS_MOVED_MAIL);
                box.save(getContext());
                ids[i] = box.mId;
                created[i] = true;
            }
        }
        Bundle result = new Bundle();
        result.putLongArray("mailbox_id_array", ids);
        result.putBooleanArray("mailbox_is_new_create_array", created);
        return result;
    }

    private static String packAddresses(String list) {
        return TextUtils.isEmpty(list) ? null : Address.toHeader(Address.parse(list));
    }

    /**
     * Stores a message composed in the UI: in the outbox, whose sync then sends it, or in the
     * drafts. The values use the keys of UIProvider.MessageColumns.
     */
    private Bundle sendOrSaveMessage(Uri accountUri, Bundle values, boolean send) {
        Context context = getContext();
        long accountId = Long.parseLong(accountUri.getLastPathSegment());
        Account account = Account.restoreAccountWithId(context, accountId);
        if (account == null) {
            return null;
        }
        createSystemMailboxes(accountId);
        long mailboxId = Mailbox.findMailboxOfType(context, accountId,
                send ? Mailbox.TYPE_OUTBOX : Mailbox.TYPE_DRAFTS);
        EmailContent.Message msg = null;
        if (values.containsKey(MessageColumns.ID)) {
            msg = EmailContent.Message.restoreMessageWithId(context,
                    values.getLong(MessageColumns.ID));
        }
        if (msg == null) {
            msg = new EmailContent.Message();
        }
        msg.mAccountKey = accountId;
        msg.mMailboxKey = mailboxId;
        msg.mMessageId = values.getString("messageId", msg.mMessageId);
        String from = values.getString(MessageColumns.CUSTOM_FROM_ADDRESS);
        msg.mFrom = TextUtils.isEmpty(from)
                ? new Address(account.mEmailAddress, account.mSenderName).pack() : from;
        msg.mTo = packAddresses(values.getString(MessageColumns.TO));
        msg.mCc = packAddresses(values.getString(MessageColumns.CC));
        msg.mBcc = packAddresses(values.getString(MessageColumns.BCC));
        msg.mSubject = values.getString(MessageColumns.SUBJECT);
        // The names and subject that the list sorts by (its Sort), as synced mail has them.
        SortValuesBuildUtils.buildSortValues(msg, send ? Mailbox.TYPE_OUTBOX : Mailbox.TYPE_DRAFTS, new SubjectFilter(
                context.getResources(), R.string.reply_subject_label, R.string.forward_subject_label));
        msg.mText = values.getString(MessageColumns.BODY_TEXT);
        msg.mHtml = values.getString(MessageColumns.BODY_HTML);
        msg.mQuotedTextStartPos = values.getInt(MessageColumns.QUOTE_START_POS, -1);
        msg.mSnippet = msg.mHtml != null ? TextUtilities.makeSnippetFromHtmlText(msg.mQuotedTextStartPos < 0
                ? msg.mHtml : msg.mHtml.substring(0, msg.mQuotedTextStartPos))
                : TextUtilities.makeSnippetFromPlainText(msg.mText);
        String ref = values.getString(MessageColumns.REF_MESSAGE_ID);
        msg.mSourceKey = ref == null ? 0 : Long.parseLong(Uri.parse(ref).getLastPathSegment());
        msg.mFlags = values.getInt(MessageColumns.MESSAGE_FLAGS, msg.mFlags);
        msg.mEmailPriority = values.getInt(MessageColumns.PRIORITY, 3);
        msg.mMeetingInfo = values.getString(MessageColumns.MEETING_INFO, msg.mMeetingInfo);
        msg.mReferences = values.getString(MessageColumns.REFERENCES, msg.mReferences);
        msg.mAggregationId = values.getString(MessageColumns.AGGREGATION_ID, msg.mAggregationId);
        msg.chatId = values.getString(MessageColumns.CHAT_ID, msg.chatId);
        msg.mSecurity = values.getInt(MessageColumns.SECURITY, msg.mSecurity);
        msg.mTimeStamp = System.currentTimeMillis();
        msg.mFlagRead = true;
        msg.mFlagLoaded = EmailContent.Message.FLAG_LOADED_COMPLETE;
        boolean upSyncDraft = !send && HwUtility.isEnableSyncDraft() && "eas".equals(account.getProtocol(context));
        if (upSyncDraft) {
            msg.mFlags |= 0x10000000; // the Exchange drafts sync uploads it (EasUpSyncDraft)
        }
        ArrayList<EmailContent.Attachment> newAttachments =
                parseNewAttachments(context, values.getString(MessageColumns.ATTACHMENTS), msg.mId);
        msg.mFlagAttachment = !newAttachments.isEmpty()
                || EmailContent.count(context, EmailContent.Attachment.ATT_CONTENT_URI,
                        "messageKey=?", new String[] { Long.toString(msg.mId) }) > 0;
        // The sum of its attachments' sizes, that the list sorts by (its Sort), as synced mail has it.
        msg.mAttachmentSize = android.database.DatabaseUtils.longForQuery(getDatabase(), "SELECT ifnull(sum(size), 0) "
                + "FROM Attachment WHERE messageKey=?", new String[] { Long.toString(msg.mId) })
                + newAttachments.stream().mapToLong(att -> att.mSize).sum();
        if (msg.isSaved()) {
            msg.update(context, msg.toContentValues());
            ContentValues body = new ContentValues();
            body.put("textContent", msg.mText);
            body.put("htmlContent", msg.mHtml);
            body.put("sourceMessageKey", msg.mSourceKey);
            body.put("quotedTextStartPos", msg.mQuotedTextStartPos);
            if (update(EmailContent.Body.BODY_CONTENT_URI, body, "messageKey=?",
                    new String[] { Long.toString(msg.mId) }) == 0) {
                body.put("messageKey", msg.mId);
                insert(EmailContent.Body.BODY_CONTENT_URI, body);
            }
            for (EmailContent.Attachment att : newAttachments) {
                att.mMessageKey = msg.mId;
                att.mAccountKey = accountId;
                att.save(context);
            }
        } else {
            msg.mAttachments = newAttachments;
            msg.save(context);
        }
        if (send) {
            if ("eas".equals(account.getProtocol(context))) {
                // The Exchange outbox sync sends the secured message's file (EasOutboxSync)
                HwEmailProviderSmimeEx.getInstance().writeSecuredMessageToFile(this, msg);
            }
            ContentResolver.requestSync(managerAccount(account), EmailContent.AUTHORITY,
                    EmailContent.Message.createSendBundle(mailboxId, msg.mId));
        } else if (upSyncDraft) {
            ContentResolver.requestSync(managerAccount(account), EmailContent.AUTHORITY,
                    Mailbox.createSyncBundle(mailboxId));
        }
        Bundle result = new Bundle();
        result.putParcelable("messageUri", uiUri("uimessage", msg.mId));
        return result;
    }

    /**
     * The attachments of the JSON list that have no row of this message yet: a forwarded mail's
     * attachment (a row of its source message) gets a row of its own.
     */
    private static ArrayList<EmailContent.Attachment> parseNewAttachments(Context context,
            String json, long messageId) {
        ArrayList<EmailContent.Attachment> list = new ArrayList<>();
        if (TextUtils.isEmpty(json)) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                long id = o.optLong("id", EmailContent.NOT_SAVED);
                EmailContent.Attachment row = id > 0
                        ? EmailContent.Attachment.restoreAttachmentWithId(context, id) : null;
                if (row != null && row.mMessageKey == messageId) {
                    continue;
                }
                EmailContent.Attachment att = new EmailContent.Attachment();
                att.mFileName = o.optString("name", null);
                att.mMimeType = o.optString("contentType", null);
                att.mSize = o.optLong("size");
                att.mContentId = o.optString("contentId", null);
                att.mContentUri = o.optString("contentUri", null);
                att.mFlags = o.optInt("flags");
                att.mUiState = o.optInt("state");
                list.add(att);
            }
        } catch (JSONException e) {
            LogUtils.warn(TAG, "parseNewAttachments->ex:", e);
        }
        return list;
    }
}
