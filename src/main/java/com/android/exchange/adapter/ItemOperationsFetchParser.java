/*
 * Stores a message fetched on demand in full. parse walks the ItemOperations document, stepping
 * into its wrapper elements, and hands each Fetch element to fetchParser. fetchParser reuses the
 * inherited propertiesParser to build the bodies, then finds the stored row by server id in this
 * mailbox or by search LongId. It replaces that row's body in one batch and marks the message
 * completely loaded. parse returns true if at least one fetch was stored.
 */
package com.android.exchange.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent.Message;
import com.android.emailcommon.provider.Mailbox;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Parses the ItemOperations Fetch response for one message and stores the full message: its
 * body replaces the partial one and the message is marked completely loaded.
 */
public class ItemOperationsFetchParser extends EmailSyncParser {
    private static final String TAG = "ItemOperationsFetchParser";
    /**
     * Extension hooks that add security, inline attachment and cache handling to each stored
     * fetch.
     */
    private final HwItemOperationsFetchParserEx mHwEx = HwItemOperationsFetchParserEx.getInstance();

    public ItemOperationsFetchParser(Context context, InputStream in, Mailbox mailbox, Account account)
            throws IOException {
        super(context, in, mailbox, account);
    }

    @Override
    public boolean parse() throws IOException {
        boolean fetched = false;
        while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
            if (tag == 1293) { // Status
                int status = getValueInt();
                // A failing top-level status aborts the whole parse.
                if (status != 1) {
                    throw new EasParserException("ItemOperations status " + status);
                }
            } else if (tag == 1286) { // Fetch
                // The results are OR-ed, so one stored fetch is enough for a true result.
                fetched |= fetchParser();
            } else if (tag != 1285 && tag != 1294) { // ItemOperations, Response: step in
                skipTag();
            }
        }
        return fetched;
    }

    private boolean fetchParser() throws IOException {
        String serverId = null;
        String longId = null;
        Message msg = newMessage();
        while (nextTag(1286) != END) {
            if (tag == 1293) {
                // A failing per-item status abandons this fetch at once, and nothing is stored.
                if (getValueInt() != 1) {
                    return false;
                }
            } else if (tag == Tags.SYNC_SERVER_ID) {
                serverId = getValue();
            } else if (tag == 984) { // Search LongId
                longId = getValue();
            } else if (tag == 1291) { // Properties
                propertiesParser(msg, 1291);
            } else {
                skipTag();
            }
        }
        // A server id in this mailbox takes precedence; without one, the search LongId is matched
        // against protocolSearchInfo.
        String where = serverId != null ? "syncServerId=? AND mailboxKey=?" : "protocolSearchInfo=?";
        String[] args = serverId != null ? new String[] {serverId, Long.toString(mMailbox.mId)}
                : new String[] {longId};
        if (serverId == null && longId == null) {
            return false;
        }
        long id = -1;
        try (Cursor c = mContentResolver.query(Message.MESSAGE_CONTENT_URI, EmailContent.ID_PROJECTION, where,
                args, null)) {
            if (c != null && c.moveToFirst()) {
                id = c.getLong(0);
            }
        }
        // With no matching row, the fetched data is dropped and false is returned.
        if (id < 0) {
            LogUtils.warn(TAG, "Fetched message is no longer here");
            return false;
        }
        msg.mId = id;
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        String[] key = {Long.toString(id)};
        // The old body row is deleted before the new one is inserted, so the message keeps a
        // single body row.
        ops.add(ContentProviderOperation.newDelete(EmailContent.Body.BODY_CONTENT_URI)
                .withSelection("messageKey=?", key).build());
        ContentValues body = new ContentValues();
        body.put("messageKey", id);
        body.put("textContent", msg.mText);
        body.put("htmlContent", msg.mHtml);
        ops.add(ContentProviderOperation.newInsert(EmailContent.Body.BODY_CONTENT_URI).withValues(body).build());
        // The message row update is built last, after the extension has added its values to this
        // builder.
        ContentProviderOperation.Builder update = ContentProviderOperation.newUpdate(Message.MESSAGE_CONTENT_URI)
                .withSelection("_id=?", key).withValue("flagLoaded", Message.FLAG_LOADED_COMPLETE);
        if (msg.mSnippet != null) {
            update.withValue("snippet", msg.mSnippet);
        }
        mHwEx.updateSecurity(msg, update);
        mHwEx.updateInLineAttachments(mContext, mAccount, msg, ops, update);
        ops.add(update.build());
        try {
            mContentResolver.applyBatch(EmailContent.AUTHORITY, ops);
        } catch (RemoteException | OperationApplicationException e) {
            throw new IOException("Cannot store fetched message", e);
        }
        // Runs only after the batch succeeds; a failed batch throws before reaching it.
        mHwEx.storeCachedMessage(msg, mContext, Long.toString(id));
        return true;
    }
}
