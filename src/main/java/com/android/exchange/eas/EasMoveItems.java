package com.android.exchange.eas;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.Parser;
import com.android.exchange.adapter.Serializer;

import org.apache.http.HttpEntity;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Sends the messages moved here to their new folders on the server (MoveItems). A move is a row of
 * Message_Updates (the message before its first change) whose folder is no longer the message's.
 * A moved message takes the server id the server gives it; its row in Message_Updates then stands
 * for the new folder, so that read and flag changes go up with that folder's sync.
 */
public class EasMoveItems extends EasOperation {
    private static final String TAG = "EasMoveItems";
    /** Per move: the Message_Updates id, the message's server id, source and destination folder ids. */
    private final ArrayList<String[]> mMoves = new ArrayList<>();

    public EasMoveItems(Context context, Account account) {
        super(context, account);
    }

    /** Sends the account's pending moves; RESULT_SUCCESS when there were none. */
    public int upsyncMovedMessages() {
        mMoves.clear();
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Message.UPDATED_CONTENT_URI,
                new String[] {"_id", "syncServerId", "mailboxKey"}, "accountKey=? AND syncServerId IS NOT NULL",
                new String[] {Long.toString(mAccount.mId)}, null)) {
            while (c != null && c.moveToNext()) {
                EmailContent.Message now = EmailContent.Message.restoreMessageWithId(mContext, c.getLong(0));
                Mailbox from = Mailbox.restoreMailboxWithId(mContext, c.getLong(2));
                Mailbox to = now == null ? null : Mailbox.restoreMailboxWithId(mContext, now.mMailboxKey);
                if (from != null && to != null && from.mId != to.mId && from.mServerId != null && to.mServerId != null) {
                    mMoves.add(new String[] {c.getString(0), c.getString(1), from.mServerId, to.mServerId,
                            Long.toString(to.mId)});
                }
            }
        }
        return mMoves.isEmpty() ? RESULT_SUCCESS : performOperation();
    }

    @Override
    protected String getCommand() {
        return "MoveItems";
    }

    @Override
    protected HttpEntity getRequestEntity() throws IOException {
        Serializer s = new Serializer();
        s.start(325); // MoveItems
        for (String[] move : mMoves) {
            s.start(326).data(327, move[1]).data(328, move[2]).data(329, move[3]).end(); // Move
        }
        s.end().done();
        return makeEntity(s);
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException {
        if (response.getStatus() != 200 || response.isEmpty()) {
            return RESULT_OTHER_FAILURE;
        }
        new Parser(response.getInputStream()) {
            @Override
            public boolean parse() throws IOException {
                while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
                    if (tag == 330) { // Response
                        moveResponse(this);
                    } else if (tag != 325) {
                        skipTag();
                    }
                }
                return true;
            }
        }.parse();
        return RESULT_SUCCESS;
    }

    private void moveResponse(Parser parser) throws IOException {
        String sourceId = null;
        String newId = null;
        int status = 0;
        while (parser.nextTag(330) != Parser.END) {
            if (parser.tag == 327) { // SrcMsgId
                sourceId = parser.getValue();
            } else if (parser.tag == 331) { // Status
                status = parser.getValueInt();
            } else if (parser.tag == 332) { // DstMsgId
                newId = parser.getValue();
            } else {
                parser.skipTag();
            }
        }
        for (String[] move : mMoves) {
            if (!move[1].equals(sourceId)) {
                continue;
            }
            long messageId = Long.parseLong(move[0]);
            if (status == 3) { // moved
                ContentValues cv = new ContentValues();
                cv.put("syncServerId", newId != null ? newId : sourceId);
                mContext.getContentResolver().update(ContentUris.withAppendedId(
                        EmailContent.Message.MESSAGE_CONTENT_URI, messageId), cv, null, null);
                cv.put("mailboxKey", Long.parseLong(move[4]));
                mContext.getContentResolver().update(ContentUris.withAppendedId(
                        EmailContent.Message.UPDATED_CONTENT_URI, messageId), cv, null, null);
            } else {
                LogUtils.warn(TAG, "Move of %s failed: status %d", sourceId, status);
                mContext.getContentResolver().delete(ContentUris.withAppendedId(
                        EmailContent.Message.UPDATED_CONTENT_URI, messageId), null, null);
            }
        }
    }
}
