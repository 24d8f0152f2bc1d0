/*
 * Models a mail account read from a provider cursor or from JSON text. serialize() writes every
 * field, settings values included, into one JSON object, and newinstance() rebuilds an Account
 * from it; parceling sends that same string and equals() compares it. syncStatus is a bit field
 * tested by the sync helpers, and the combined account is recognized by its fixed id.
 */
package com.android.mail.providers;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.baseutils.LogUtils;
import com.android.mail.providers.UIProvider.AccountColumns;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/** An account as the UI sees it: one row of EmailProvider's uiaccount URIs. */
public class Account implements Parcelable {
    /** The id of the virtual account that combines all accounts. */
    public static final long COMBINED_ACCOUNT_ID = 0x10000000L;
    /** syncStatus bit: the account waits for its first sync. */
    public static final int SYNC_STATUS_INITIAL_SYNC_NEEDED = 1 << 1;
    /** syncStatus bit: the account is on hold and only a manual sync can run. */
    public static final int SYNC_STATUS_MANUAL_SYNC_REQUIRED = 1 << 2;

    /**
     * A parcel carries only the serialized JSON string; an unreadable string yields null here
     * rather than an exception.
     */
    public static final Creator<Account> CREATOR = new Creator<Account>() {
        public Account createFromParcel(Parcel in) {
            return newinstance(in.readString());
        }

        public Account[] newArray(int size) {
            return new Account[size];
        }
    };

    public final long id;
    public final Uri uri;
    private final String mDisplayName;
    private final String mEmailAddress;
    public final String accountManagerType;
    public final String protocol;
    public final Uri folderListUri;
    public final Uri allFolderListUri;
    public final Uri quickResponseUri;
    public final String syncAuthority;
    public final int syncStatus;
    public final long capabilities;
    /**
     * Built from the same cursor row or JSON object as the account; serialize() reads its snippet
     * lines, aggregation, icon, overview mode, default inbox and archive folder.
     */
    public final Settings settings;

    public Account(Cursor cursor) {
        id = CursorValues.getLong(cursor, AccountColumns.ID);
        uri = CursorValues.getUri(cursor, AccountColumns.URI);
        mDisplayName = CursorValues.getString(cursor, AccountColumns.NAME);
        mEmailAddress = CursorValues.getString(cursor, AccountColumns.EMAIL_ADDRESS);
        accountManagerType = CursorValues.getString(cursor, AccountColumns.ACCOUNT_MANAGER_TYPE);
        protocol = CursorValues.getString(cursor, AccountColumns.PROTOCOL);
        folderListUri = CursorValues.getUri(cursor, AccountColumns.FOLDER_LIST_URI);
        allFolderListUri = CursorValues.getUri(cursor, AccountColumns.ALL_FOLDER_LIST_URI);
        quickResponseUri = CursorValues.getUri(cursor, AccountColumns.QUICK_RESPONSE_URI);
        syncAuthority = CursorValues.getString(cursor, AccountColumns.SYNC_AUTHORITY);
        syncStatus = CursorValues.getInt(cursor, AccountColumns.SYNC_STATUS);
        capabilities = CursorValues.getLong(cursor, AccountColumns.CAPABILITIES);
        // Settings reads its own columns from the same row, so the cursor must include them.
        settings = new Settings(cursor);
    }

    private Account(JSONObject o) {
        // Missing numeric keys read as 0 and missing booleans as false; missing text keys give
        // null, matching serialize(), which leaves null values out.
        id = o.optLong(AccountColumns.ID);
        uri = parse(o.optString(AccountColumns.URI, null));
        mDisplayName = o.optString(AccountColumns.NAME, null);
        mEmailAddress = o.optString(AccountColumns.EMAIL_ADDRESS, null);
        accountManagerType = o.optString(AccountColumns.ACCOUNT_MANAGER_TYPE, null);
        protocol = o.optString(AccountColumns.PROTOCOL, null);
        folderListUri = parse(o.optString(AccountColumns.FOLDER_LIST_URI, null));
        allFolderListUri = parse(o.optString(AccountColumns.ALL_FOLDER_LIST_URI, null));
        quickResponseUri = parse(o.optString(AccountColumns.QUICK_RESPONSE_URI, null));
        syncAuthority = o.optString(AccountColumns.SYNC_AUTHORITY, null);
        syncStatus = o.optInt(AccountColumns.SYNC_STATUS);
        capabilities = o.optLong(AccountColumns.CAPABILITIES);
        settings = new Settings(o.optInt(AccountColumns.SNIPPET_LINES),
                o.optBoolean(AccountColumns.CONVERSATION_AGGREGATION),
                o.optInt(AccountColumns.CONV_LIST_ICON), o.optInt(AccountColumns.OVERVIEW_MODE),
                parse(o.optString(AccountColumns.DEFAULT_INBOX, null)),
                parse(o.optString(AccountColumns.ARCHIVE_FOLDER, null)));
    }

    /**
     * Keeps a missing value null instead of parsing it.
     */
    private static Uri parse(String s) {
        return s == null ? null : Uri.parse(s);
    }

    /** The account that serialize() wrote, or null when the text is not one. */
    public static Account newinstance(String serialized) {
        if (serialized == null) {
            return null;
        }
        try {
            // JSONObject throws JSONException on malformed text, which is logged and turned into
            // null.
            return new Account(new JSONObject(serialized));
        } catch (JSONException e) {
            LogUtils.warn("Account", "newinstance->ex:", e);
            return null;
        }
    }

    public String serialize() {
        JSONObject o = new JSONObject();
        try {
            // put() is used for primitives and putOpt() for fields that may be null, which putOpt
            // skips, so an absent key means null on reading.
            o.put(AccountColumns.ID, id);
            o.putOpt(AccountColumns.URI, uri);
            o.putOpt(AccountColumns.NAME, mDisplayName);
            o.putOpt(AccountColumns.EMAIL_ADDRESS, mEmailAddress);
            o.putOpt(AccountColumns.ACCOUNT_MANAGER_TYPE, accountManagerType);
            o.putOpt(AccountColumns.PROTOCOL, protocol);
            o.putOpt(AccountColumns.FOLDER_LIST_URI, folderListUri);
            o.putOpt(AccountColumns.ALL_FOLDER_LIST_URI, allFolderListUri);
            o.putOpt(AccountColumns.QUICK_RESPONSE_URI, quickResponseUri);
            o.putOpt(AccountColumns.SYNC_AUTHORITY, syncAuthority);
            o.put(AccountColumns.SYNC_STATUS, syncStatus);
            o.put(AccountColumns.CAPABILITIES, capabilities);
            o.put(AccountColumns.SNIPPET_LINES, settings.mSnippetLines);
            o.put(AccountColumns.CONVERSATION_AGGREGATION, settings.mConversationAggregation);
            o.put(AccountColumns.CONV_LIST_ICON, settings.convListIcon);
            o.put(AccountColumns.OVERVIEW_MODE, settings.mOverViewMode);
            o.putOpt(AccountColumns.DEFAULT_INBOX, settings.defaultInbox);
            o.putOpt(AccountColumns.ARCHIVE_FOLDER, settings.archiveFolderUri);
        } catch (JSONException e) {
            // Only logged; the object built so far is still returned as text.
            LogUtils.warn("Account", "serialize->ex:", e);
        }
        return o.toString();
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public android.accounts.Account getAccountManagerAccount() {
        // Pairs the email address, as the name, with accountManagerType to address the system
        // account.
        return new android.accounts.Account(mEmailAddress, accountManagerType);
    }

    public boolean isCombinedAccount() {
        return id == COMBINED_ACCOUNT_ID;
    }

    public boolean isImapOrPop3Account() {
        return "imap".equals(protocol) || "pop3".equals(protocol);
    }

    public boolean isAccountSyncRequired() {
        // True when bit 1 << 2 (value 4) is set, for example with syncStatus 6.
        return (syncStatus & SYNC_STATUS_MANUAL_SYNC_REQUIRED) != 0;
    }

    public boolean isAccountReady() {
        // The mask is 2 | 4 = 6: syncStatus 0 or 1 is ready, while 2, 4 or 6 is not.
        return (syncStatus & (SYNC_STATUS_INITIAL_SYNC_NEEDED
                | SYNC_STATUS_MANUAL_SYNC_REQUIRED)) == 0;
    }

    /** True for the same account, whatever its current settings. */
    public boolean matches(Account other) {
        // Compares only URIs, so two snapshots of the same account with different settings still
        // match.
        return other != null && Objects.equals(uri, other.uri);
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when every serialized field is equal, settings included.
        return o instanceof Account && serialize().equals(((Account) o).serialize());
    }

    @Override
    public int hashCode() {
        // Uses two fields that serialize() also writes, so accounts that are equal get equal
        // hashes.
        return Objects.hash(uri, mEmailAddress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serialize());
    }

    @Override
    public String toString() {
        return "[Account " + uri + "]";
    }
}
