package com.android.mail.providers;

import android.net.Uri;

/**
 * The contract of the UI URIs that EmailProvider serves: the column names of the account, folder,
 * conversation, message, attachment and quick response rows, and their default projections.
 */
public final class UIProvider {
    public static final String EMAIL_SEPARATOR = ",";

    /** Account rows (uiaccts, uiaccount/#). */
    public static final class AccountColumns {
        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String EMAIL_ADDRESS = "emailAddress";
        public static final String ACCOUNT_MANAGER_TYPE = "accountManagerType";
        public static final String PROTOCOL = "protocol";
        public static final String URI = "accountUri";
        public static final String CAPABILITIES = "capabilities";
        public static final String FOLDER_LIST_URI = "folderListUri";
        public static final String ALL_FOLDER_LIST_URI = "allFolderListUri";
        public static final String QUICK_RESPONSE_URI = "quickResponseUri";
        public static final String SYNC_AUTHORITY = "syncAuthority";
        public static final String SYNC_STATUS = "syncStatus";
        public static final String SNIPPET_LINES = "snippetLines";
        public static final String CONVERSATION_AGGREGATION = "conversationAggregation";
        public static final String CONV_LIST_ICON = "convListIcon";
        public static final String OVERVIEW_MODE = "overviewMode";
        public static final String DEFAULT_INBOX = "defaultInbox";
        public static final String ARCHIVE_FOLDER = "archiveFolder";
    }

    public static final String[] ACCOUNTS_PROJECTION_NO_CAPABILITIES = { AccountColumns.ID,
            AccountColumns.NAME, AccountColumns.EMAIL_ADDRESS, AccountColumns.ACCOUNT_MANAGER_TYPE,
            AccountColumns.PROTOCOL, AccountColumns.URI, AccountColumns.FOLDER_LIST_URI,
            AccountColumns.ALL_FOLDER_LIST_URI, AccountColumns.QUICK_RESPONSE_URI,
            AccountColumns.SYNC_AUTHORITY, AccountColumns.SYNC_STATUS,
            AccountColumns.SNIPPET_LINES, AccountColumns.CONVERSATION_AGGREGATION,
            AccountColumns.CONV_LIST_ICON, AccountColumns.OVERVIEW_MODE,
            AccountColumns.DEFAULT_INBOX, AccountColumns.ARCHIVE_FOLDER };

    public static final String[] ACCOUNTS_PROJECTION = concat(ACCOUNTS_PROJECTION_NO_CAPABILITIES,
            AccountColumns.CAPABILITIES);

    /**
     * Folder rows (uifolders/#, uiallfolders/#, uifolder/#). The folder selector copies rows by
     * position, so the order and the kind of each column are fixed: 0 long, 1-3 text, 4-6 int,
     * 7-8 text, 9-11 int, 12 text, 13-17 int, 18-21 text, 22 long, 23 text, 24-26 int.
     */
    public static final class FolderColumns {
        public static final String ID = "_id";
        public static final String PERSISTENT_ID = "persistentId";
        public static final String URI = "folderUri";
        public static final String NAME = "name";
        public static final String HAS_CHILDREN = "hasChildren";
        public static final String CAPABILITIES = "capabilities";
        public static final String VISIBLE = "visible";
        public static final String CONVERSATION_LIST_URI = "conversationListUri";
        public static final String CHILD_FOLDERS_LIST_URI = "childFoldersListUri";
        public static final String UNREAD_COUNT = "unreadCount";
        public static final String TOTAL_COUNT = "totalCount";
        public static final String SYNC_STATUS = "syncStatus";
        public static final String REFRESH_URI = "refreshUri";
        public static final String LAST_SYNC_RESULT = "lastSyncResult";
        public static final String LOCAL_TOTAL_COUNT = "localTotalCount";
        public static final String TYPE = "type";
        public static final String UNSEEN_COUNT = "unseenCount";
        public static final String MAILBOX_TYPE = "mailboxType";
        public static final String LOAD_MORE_URI = "loadMoreUri";
        public static final String SERVER_ID = "serverId";
        public static final String HIERARCHICAL_NAME = "hierarchicalName";
        public static final String PARENT_SERVER_ID = "parentServerId";
        public static final String ACCOUNT_KEY = "accountKey";
        public static final String ACCOUNT_URI = "accountUri";
        public static final String PARENT_KEY = "parentKey";
        public static final String SORT_ORDER = "sortOrder";
        public static final String MAILBOX_FLAGS = "mailboxFlags";
    }

    public static final String[] FOLDERS_PROJECTION = { FolderColumns.ID,
            FolderColumns.PERSISTENT_ID, FolderColumns.URI, FolderColumns.NAME,
            FolderColumns.HAS_CHILDREN, FolderColumns.CAPABILITIES, FolderColumns.VISIBLE,
            FolderColumns.CONVERSATION_LIST_URI, FolderColumns.CHILD_FOLDERS_LIST_URI,
            FolderColumns.UNREAD_COUNT, FolderColumns.TOTAL_COUNT, FolderColumns.SYNC_STATUS,
            FolderColumns.REFRESH_URI, FolderColumns.LAST_SYNC_RESULT,
            FolderColumns.LOCAL_TOTAL_COUNT, FolderColumns.TYPE, FolderColumns.UNSEEN_COUNT,
            FolderColumns.MAILBOX_TYPE, FolderColumns.LOAD_MORE_URI, FolderColumns.SERVER_ID,
            FolderColumns.HIERARCHICAL_NAME, FolderColumns.PARENT_SERVER_ID,
            FolderColumns.ACCOUNT_KEY, FolderColumns.ACCOUNT_URI, FolderColumns.PARENT_KEY,
            FolderColumns.SORT_ORDER, FolderColumns.MAILBOX_FLAGS };

    /** Conversation rows (uiconversations/#, uiconversation/#); one message is one conversation. */
    public static final class ConversationColumns {
        public static final String ID = "_id";
        public static final String URI = "conversationUri";
        public static final String MESSAGE_LIST_URI = "messageListUri";
        public static final String ATTACHMENT_LIST_URI = "attachmentListUri";
        public static final String SUBJECT = "subject";
        public static final String SNIPPET = "snippet";
        public static final String SENDER_ADDRESS = "senderAddress";
        public static final String SENDER_NAME = "senderName";
        public static final String TO_ADDRESS = "toAddress";
        public static final String CC_ADDRESS = "ccAddress";
        public static final String DATE_RECEIVED_MS = "dateReceivedMs";
        public static final String HAS_ATTACHMENTS = "hasAttachments";
        public static final String ALL_ATTACHMENT_INLINE = "allAttachmentInline";
        public static final String READ = "read";
        public static final String SEEN = "seen";
        public static final String STARRED = "starred";
        public static final String FLAGS = "conversationFlags";
        public static final String LOADED_STATUS = "loadedStatus";
        public static final String ACCOUNT_URI = "accountUri";
        public static final String MAILBOX_KEY = "mailboxKey";
        public static final String MAILBOX_TYPE = "mailboxType";
        public static final String SECURITY = "security";
        public static final String PRIORITY = "priority";
        public static final String MEETING_INFO = "meetingInfo";
        public static final String CHAT_ID = "chatId";
        public static final String CHAT_TEXT = "chatText";
        public static final String AGGREGATION_ID = "aggregationId";
        public static final String SENDING_STATE = "sendingState";
        public static final String RAW_FOLDERS = "rawFolders";
        public static final String AGGREGATION_MEMBERS = "aggregationMembers";
        public static final String AGGREGATION_MEMBER_COUNT = "aggregationMemberCount";
        public static final String COLOR = "color";
        public static final String IS_VIP = "isVip";
        public static final String BCC_ADDRESS = "bccAddress";
        /** 1 on the member rows of an aggregation or chat, as uiaggregation gives them. */
        public static final String AGGREGATION_ITEM = "aggregationItem";
    }

    /** Keys of the values a conversation update carries. */
    public static final class ConversationOperations {
        /** Moves the conversation: the value is the URI of the folder it goes to. */
        public static final String FOLDERS_UPDATED = "folders_updated";
    }

    public static final String[] CONVERSATION_PROJECTION = { ConversationColumns.ID,
            ConversationColumns.URI, ConversationColumns.MESSAGE_LIST_URI,
            ConversationColumns.ATTACHMENT_LIST_URI, ConversationColumns.SUBJECT,
            ConversationColumns.SNIPPET, ConversationColumns.SENDER_ADDRESS,
            ConversationColumns.SENDER_NAME, ConversationColumns.TO_ADDRESS,
            ConversationColumns.CC_ADDRESS, ConversationColumns.DATE_RECEIVED_MS,
            ConversationColumns.HAS_ATTACHMENTS, ConversationColumns.ALL_ATTACHMENT_INLINE,
            ConversationColumns.READ, ConversationColumns.SEEN, ConversationColumns.STARRED,
            ConversationColumns.FLAGS, ConversationColumns.LOADED_STATUS,
            ConversationColumns.ACCOUNT_URI, ConversationColumns.MAILBOX_KEY,
            ConversationColumns.MAILBOX_TYPE, ConversationColumns.SECURITY,
            ConversationColumns.PRIORITY, ConversationColumns.MEETING_INFO,
            ConversationColumns.CHAT_ID, ConversationColumns.CHAT_TEXT,
            ConversationColumns.AGGREGATION_ID, ConversationColumns.SENDING_STATE,
            ConversationColumns.RAW_FOLDERS, ConversationColumns.AGGREGATION_MEMBERS,
            ConversationColumns.AGGREGATION_MEMBER_COUNT, ConversationColumns.COLOR,
            ConversationColumns.IS_VIP, ConversationColumns.BCC_ADDRESS,
            ConversationColumns.AGGREGATION_ITEM };

    /** Message rows (uimessages/#, uimessage/#), and the keys of a message sent or saved. */
    public static final class MessageColumns {
        public static final String ID = "_id";
        public static final String SERVER_ID = "serverMessageId";
        public static final String URI = "messageUri";
        public static final String CONVERSATION_ID = "conversationId";
        public static final String SUBJECT = "subject";
        public static final String SNIPPET = "snippet";
        public static final String FROM = "fromAddress";
        public static final String TO = "toAddresses";
        public static final String CC = "ccAddresses";
        public static final String BCC = "bccAddresses";
        public static final String REPLY_TO = "replyToAddress";
        public static final String DATE_RECEIVED_MS = "dateReceivedMs";
        public static final String BODY_HTML = "bodyHtml";
        public static final String BODY_TEXT = "bodyText";
        public static final String QUOTE_START_POS = "quotedTextStartPos";
        public static final String HAS_ATTACHMENTS = "hasAttachments";
        public static final String ATTACHMENT_LIST_URI = "attachmentListUri";
        public static final String MESSAGE_FLAGS = "messageFlags";
        public static final String ACCOUNT_KEY = "accountKey";
        public static final String MAILBOX_KEY = "mailboxKey";
        public static final String ACCOUNT_URI = "messageAccountUri";
        public static final String READ = "read";
        public static final String SEEN = "seen";
        public static final String STARRED = "starred";
        public static final String LOADED_STATUS = "loadedStatus";
        public static final String SECURITY = "security";
        public static final String MEETING_INFO = "meetingInfo";
        public static final String PRIORITY = "priority";
        public static final String REFERENCES = "references";
        public static final String AGGREGATION_ID = "aggregationId";
        public static final String CHAT_ID = "chatId";
        public static final String CUSTOM_FROM_ADDRESS = "customFrom";
        public static final String DRAFT_TYPE = "draftType";
        public static final String FORWARD = "forward";
        public static final String APPEND_REF_MESSAGE_CONTENT = "appendRefMessageContent";
        public static final String REF_MESSAGE_ID = "refMessageId";
        public static final String ATTACHMENTS = "attachments";
        public static final String ALWAYS_SHOW_IMAGES = "alwaysShowImages";
    }

    public static final String[] MESSAGE_PROJECTION = { MessageColumns.ID,
            MessageColumns.SERVER_ID, MessageColumns.URI, MessageColumns.CONVERSATION_ID,
            MessageColumns.SUBJECT, MessageColumns.SNIPPET, MessageColumns.FROM,
            MessageColumns.TO, MessageColumns.CC, MessageColumns.BCC, MessageColumns.REPLY_TO,
            MessageColumns.DATE_RECEIVED_MS, MessageColumns.BODY_HTML, MessageColumns.BODY_TEXT,
            MessageColumns.QUOTE_START_POS, MessageColumns.HAS_ATTACHMENTS,
            MessageColumns.ATTACHMENT_LIST_URI, MessageColumns.MESSAGE_FLAGS,
            MessageColumns.ACCOUNT_KEY, MessageColumns.MAILBOX_KEY, MessageColumns.ACCOUNT_URI,
            MessageColumns.READ, MessageColumns.SEEN, MessageColumns.STARRED,
            MessageColumns.LOADED_STATUS, MessageColumns.SECURITY, MessageColumns.MEETING_INFO,
            MessageColumns.PRIORITY, MessageColumns.REFERENCES, MessageColumns.AGGREGATION_ID,
            MessageColumns.CHAT_ID, MessageColumns.ALWAYS_SHOW_IMAGES };

    /** Attachment rows (uiattachments/#, uiattachment/#). */
    public static final class AttachmentColumns {
        public static final String ID = "_id";
        public static final String NAME = "_display_name";
        public static final String SIZE = "_size";
        public static final String URI = "uri";
        public static final String CONTENT_TYPE = "contentType";
        public static final String STATE = "state";
        public static final String DESTINATION = "destination";
        public static final String DOWNLOADED_SIZE = "downloadedSize";
        public static final String CONTENT_URI = "contentUri";
        public static final String CONTENT_ID = "contentId";
        public static final String FLAGS = "flags";
        public static final String MESSAGE_KEY = "messageKey";
        public static final String ACCOUNT_KEY = "accountKey";
        public static final String LOCATION = "location";
    }

    public static final String[] ATTACHMENT_PROJECTION = { AttachmentColumns.ID,
            AttachmentColumns.NAME, AttachmentColumns.SIZE, AttachmentColumns.URI,
            AttachmentColumns.CONTENT_TYPE, AttachmentColumns.STATE,
            AttachmentColumns.DESTINATION, AttachmentColumns.DOWNLOADED_SIZE,
            AttachmentColumns.CONTENT_URI, AttachmentColumns.CONTENT_ID, AttachmentColumns.FLAGS,
            AttachmentColumns.MESSAGE_KEY, AttachmentColumns.ACCOUNT_KEY,
            AttachmentColumns.LOCATION };

    /** The states of an attachment download. */
    public static final class AttachmentState {
        public static final int NOT_SAVED = 0;
        public static final int FAILED = 1;
        public static final int DOWNLOADING = 2;
        public static final int SAVED = 3;
        public static final int REDOWNLOADING = 4;
    }

    /** Quick response rows (uiquickresponse/#). */
    public static final String[] QUICK_RESPONSE_PROJECTION = { "_id", "quickResponse", "uri" };

    /**
     * The value kept in a mailbox's uiSyncStatus: the sync state in the low four bits and the
     * last sync result above them.
     */
    public static int createSyncValue(int syncStatus, int lastSyncResult) {
        return (syncStatus & 0x0f) | (lastSyncResult << 4);
    }

    /** The status a conversation cursor reports in its extras. */
    public static final class CursorStatus {
        public static final int LOADING = 1 << 0;
        public static final int COMPLETE = 1 << 3;

        public static boolean isWaitingForResults(int cursorStatus) {
            return (cursorStatus & LOADING) != 0;
        }

        public static boolean isComplete(int cursorStatus) {
            return (cursorStatus & COMPLETE) != 0;
        }
    }

    /** The folder types the UI knows, as bits. */
    public static final class FolderType {
        public static final int DEFAULT = 1 << 0;
        public static final int INBOX = 1 << 1;
        public static final int DRAFT = 1 << 2;
        public static final int OUTBOX = 1 << 3;
        public static final int SENT = 1 << 4;
        public static final int TRASH = 1 << 5;
        public static final int SPAM = 1 << 6;
        public static final int STARRED = 1 << 7;
        public static final int UNREAD = 1 << 8;
        public static final int SEARCH = 1 << 9;
        public static final int VIP = 1 << 10;

        /** The UI folder type of a mailbox type. */
        public static int unifiedFolderTypeMap(int mailboxType) {
            switch (mailboxType) {
                case 0:
                    return INBOX;
                case 3:
                    return DRAFT;
                case 4:
                    return OUTBOX;
                case 5:
                    return SENT;
                case 6:
                    return TRASH;
                case 7:
                    return SPAM;
                case 8:
                    return SEARCH;
                case 9:
                    return STARRED;
                case 10:
                    return UNREAD;
                case 11:
                    return VIP;
                default:
                    return DEFAULT;
            }
        }
    }

    /** Folder capabilities, as bits. */
    public static final class FolderCapabilities {
        public static final int CAN_ACCEPT_MOVED_MESSAGES = 1 << 14;
        public static final int CAN_HOLD_MAIL = 1 << 2;
        public static final int DELETE = 1 << 3;
        public static final int SUPPORTS_CHAT_MODE = 1 << 4;
        /** The folder is shown in chat mode now. */
        public static final int IS_CHAT = 1 << 5;
    }

    /** The recipient address suggestions of the address provider. */
    public static final class RecipientAddressColumns {
        public static final Uri ADDRESS_FITER_CONTENT_URI =
                Uri.parse("content://com.android.email.address_provider/recipient_address_filter");

        /**
         * Columns in the order the recipient adapter reads them: name, address, address type,
         * label, contact id, data id, photo, contact type, use time, lookup key.
         */
        public static String[] getRecipientAddressProjection() {
            return new String[] { "name", "address", "1", "null", "_id", "_id", "null", "0",
                    "lastUseTimestamp", "address" };
        }
    }

    private UIProvider() {
    }

    private static String[] concat(String[] a, String b) {
        String[] result = new String[a.length + 1];
        System.arraycopy(a, 0, result, 0, a.length);
        result[a.length] = b;
        return result;
    }
}
