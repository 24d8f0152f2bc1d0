/*
 * Holds one folder row for the UI. It is built from a cursor, directly or through FACTORY, with
 * missing columns read as 0 or null, or rebuilt from a parcel. The parcel format is a fixed
 * sequence of values that writeToParcel and the parcel constructor must write and read in the same
 * order. Most queries are bit tests: type against FolderType bits and capabilities against
 * FolderCapabilities bits. Equality and hashing use the full folder URI alone.
 */
package com.android.mail.providers;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.android.mail.content.CursorCreator;
import com.android.mail.providers.UIProvider.FolderCapabilities;
import com.android.mail.providers.UIProvider.FolderColumns;
import com.android.mail.providers.UIProvider.FolderType;
import com.android.mail.utils.FolderUri;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A folder as the UI sees it: one row of EmailProvider's uifolder URIs. */
public class Folder implements Parcelable {
    /**
     * Base of the VIP inbox URI; getVipInboxUri appends a number to it.
     */
    private static final String VIP_INBOX_URI = "content://com.android.email.provider/uifolder/";
    private static final int VIRTUAL_TYPE_VIP = 11;

    public static final CursorCreator<Folder> FACTORY = new CursorCreator<Folder>() {
        @Override
        public Folder createFromCursor(Cursor c) {
            return new Folder(c);
        }
    };

    public static final Creator<Folder> CREATOR = new Creator<Folder>() {
        public Folder createFromParcel(Parcel in) {
            return new Folder(in);
        }

        public Folder[] newArray(int size) {
            return new Folder[size];
        }
    };

    public final long id;
    public final String persistentId;
    /**
     * Null when the row or parcel has no URI; uri() and writeToParcel handle that case.
     */
    public final FolderUri folderUri;
    public final String name;
    public final boolean hasChildren;
    public final int capabilities;
    public final Uri conversationListUri;
    public final Uri childFoldersListUri;
    public final int unreadCount;
    public final int unseenCount;
    public final int totalCount;
    public final int localTotalCount;
    public final Uri refreshUri;
    public final Uri loadMoreUri;
    public final int syncStatus;
    public final int lastSyncResult;
    /** The UI type bits (UIProvider.FolderType). */
    public final int type;
    /** The type of the mailbox behind the folder. */
    public final int mailboxType;
    public final long parentKey;
    public final long accountKey;
    public final Uri accountUri;
    /**
     * Changed by callers and written back through getFolderOperation.
     */
    public boolean isVisible;
    public boolean isExpanded;
    /**
     * Neither childFolders nor isExpanded is read from a row or a parcel, so both start empty and
     * false.
     */
    public List<Folder> childFolders = new ArrayList<>();

    /**
     * Each column the cursor lacks reads as 0, false or null. A partial projection, such as the
     * one in Conversation.getRawFolders, therefore still builds a folder.
     */
    public Folder(Cursor c) {
        id = CursorValues.getLong(c, FolderColumns.ID);
        persistentId = CursorValues.getString(c, FolderColumns.PERSISTENT_ID);
        Uri uri = CursorValues.getUri(c, FolderColumns.URI);
        folderUri = uri == null ? null : new FolderUri(uri);
        name = CursorValues.getString(c, FolderColumns.NAME);
        hasChildren = CursorValues.getBoolean(c, FolderColumns.HAS_CHILDREN);
        capabilities = CursorValues.getInt(c, FolderColumns.CAPABILITIES);
        conversationListUri = CursorValues.getUri(c, FolderColumns.CONVERSATION_LIST_URI);
        childFoldersListUri = CursorValues.getUri(c, FolderColumns.CHILD_FOLDERS_LIST_URI);
        unreadCount = CursorValues.getInt(c, FolderColumns.UNREAD_COUNT);
        unseenCount = CursorValues.getInt(c, FolderColumns.UNSEEN_COUNT);
        totalCount = CursorValues.getInt(c, FolderColumns.TOTAL_COUNT);
        localTotalCount = CursorValues.getInt(c, FolderColumns.LOCAL_TOTAL_COUNT);
        refreshUri = CursorValues.getUri(c, FolderColumns.REFRESH_URI);
        loadMoreUri = CursorValues.getUri(c, FolderColumns.LOAD_MORE_URI);
        syncStatus = CursorValues.getInt(c, FolderColumns.SYNC_STATUS);
        lastSyncResult = CursorValues.getInt(c, FolderColumns.LAST_SYNC_RESULT);
        type = CursorValues.getInt(c, FolderColumns.TYPE);
        mailboxType = CursorValues.getInt(c, FolderColumns.MAILBOX_TYPE);
        parentKey = CursorValues.getLong(c, FolderColumns.PARENT_KEY);
        accountKey = CursorValues.getLong(c, FolderColumns.ACCOUNT_KEY);
        accountUri = CursorValues.getUri(c, FolderColumns.ACCOUNT_URI);
        isVisible = CursorValues.getBoolean(c, FolderColumns.VISIBLE);
    }

    /**
     * Reads in the exact order writeToParcel writes. A null folder URI comes back null, and
     * isExpanded and childFolders come back at their defaults.
     */
    private Folder(Parcel in) {
        id = in.readLong();
        persistentId = in.readString();
        Uri uri = in.readParcelable(null);
        folderUri = uri == null ? null : new FolderUri(uri);
        name = in.readString();
        hasChildren = in.readInt() != 0;
        capabilities = in.readInt();
        conversationListUri = in.readParcelable(null);
        childFoldersListUri = in.readParcelable(null);
        unreadCount = in.readInt();
        unseenCount = in.readInt();
        totalCount = in.readInt();
        localTotalCount = in.readInt();
        refreshUri = in.readParcelable(null);
        loadMoreUri = in.readParcelable(null);
        syncStatus = in.readInt();
        lastSyncResult = in.readInt();
        type = in.readInt();
        mailboxType = in.readInt();
        parentKey = in.readLong();
        accountKey = in.readLong();
        accountUri = in.readParcelable(null);
        isVisible = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(persistentId);
        // The full URI is written as a Parcelable, so a null folderUri round-trips as null.
        dest.writeParcelable(folderUri == null ? null : folderUri.fullUri, 0);
        dest.writeString(name);
        dest.writeInt(hasChildren ? 1 : 0);
        dest.writeInt(capabilities);
        dest.writeParcelable(conversationListUri, 0);
        dest.writeParcelable(childFoldersListUri, 0);
        dest.writeInt(unreadCount);
        dest.writeInt(unseenCount);
        dest.writeInt(totalCount);
        dest.writeInt(localTotalCount);
        dest.writeParcelable(refreshUri, 0);
        dest.writeParcelable(loadMoreUri, 0);
        dest.writeInt(syncStatus);
        dest.writeInt(lastSyncResult);
        dest.writeInt(type);
        dest.writeInt(mailboxType);
        dest.writeLong(parentKey);
        dest.writeLong(accountKey);
        dest.writeParcelable(accountUri, 0);
        dest.writeInt(isVisible ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The folder list URI of the account's virtual VIP inbox. */
    public static Uri getVipInboxUri(long accountId) {
        // The account id goes into the high 32 bits and the VIP type into the low bits. Account 2
        // gives (2 << 32) + 11 = 8589934603, so the URI ends in /uifolder/8589934603.
        return Uri.parse(VIP_INBOX_URI + ((accountId << 32) + VIRTUAL_TYPE_VIP));
    }

    public static int getVipFolderHashCode(long accountId) {
        // Hashes that URI, which gives the same value as hashCode of a Folder whose full URI has
        // the same string.
        return getVipInboxUri(accountId).hashCode();
    }

    public static boolean isType(int folderType, int type) {
        // True when the two masks share any bit. Type bits 0b101 tested with 0b100 give true;
        // tested with 0b010 they give false.
        return (folderType & type) != 0;
    }

    public boolean isType(int t) {
        return isType(type, t);
    }

    public int getCurrentFolderType() {
        return type;
    }

    /** Writes the folder's visibility, as the folder list editor set it. */
    public ContentProviderOperation getFolderOperation() {
        // Builds an update of the VISIBLE column only, storing isVisible as 1 or 0 at the folder's
        // full URI.
        return ContentProviderOperation.newUpdate(folderUri.fullUri)
                .withValue(FolderColumns.VISIBLE, isVisible ? 1 : 0).build();
    }

    public boolean supportsCapability(int capability) {
        return (capabilities & capability) != 0;
    }

    public boolean isInbox() {
        return isType(FolderType.INBOX);
    }

    /** A mail folder under the inbox. */
    public boolean isSubInbox() {
        // parentKey reads 0 when the row lacks it, so only folders with a positive parent count
        // here.
        return isType(FolderType.DEFAULT) && parentKey > 0;
    }

    public boolean isDraft() {
        return isType(FolderType.DRAFT);
    }

    public boolean isOutbox() {
        return isType(FolderType.OUTBOX);
    }

    public boolean isSentbox() {
        return isType(FolderType.SENT);
    }

    public boolean isTrash() {
        return isType(FolderType.TRASH);
    }

    public boolean isStarredBox() {
        return isType(FolderType.STARRED);
    }

    public boolean isUnreadBox() {
        return isType(FolderType.UNREAD);
    }

    public boolean isVip() {
        return isType(FolderType.VIP);
    }

    /** Messages can be moved out of any real mail folder but drafts and outbox. */
    public boolean isSupportMove() {
        // Needs the capability bit and also excludes the draft and outbox types, even when they
        // carry that bit.
        return supportsCapability(FolderCapabilities.CAN_ACCEPT_MOVED_MESSAGES)
                && !isDraft() && !isOutbox();
    }

    /** Folders have no color here, so the color block is hidden. */
    public static void setFolderBlockColor(Folder folder, View colorBlock) {
        if (colorBlock != null) {
            // Only hides the view; the folder argument is not read.
            colorBlock.setVisibility(View.GONE);
        }
    }

    /** The read/unread sort tip is for the inbox and the user's mail folders. */
    public boolean isFolderForSortTipView() {
        return isInbox() || isType(FolderType.DEFAULT);
    }

    /** Whether the folder is shown in chat mode now. */
    public boolean isChatFolder() {
        return supportsCapability(FolderCapabilities.IS_CHAT);
    }

    public boolean supportChatMode() {
        return supportsCapability(FolderCapabilities.SUPPORTS_CHAT_MODE);
    }

    public boolean isUnreadCountHidden() {
        // Any one of these four type bits is enough to hide the unread count.
        return isDraft() || isOutbox() || isSentbox() || isTrash();
    }

    public boolean isSyncInProgress() {
        // Any set bit among the low four bits of syncStatus counts as a sync running. For example,
        // 0x12 has 0x2 set and gives true, while 0x10 gives false.
        return (syncStatus & 0x0f) != 0;
    }

    public boolean wasSyncSuccessful() {
        // 0 means success; a row without that column also reads 0.
        return lastSyncResult == 0;
    }

    @Override
    public boolean equals(Object o) {
        // Compares full URIs only, so two folders that both have no URI are equal.
        return o instanceof Folder && Objects.equals(uri(), ((Folder) o).uri());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uri());
    }

    private Uri uri() {
        return folderUri == null ? null : folderUri.fullUri;
    }

    @Override
    public String toString() {
        return "[Folder " + uri() + "]";
    }
}
