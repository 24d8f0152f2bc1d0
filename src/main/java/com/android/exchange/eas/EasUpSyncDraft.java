/*
 * Uploads the pending messages of one mailbox to the server as drafts with the Sync command, then
 * sends Delete commands for the ids that reply reports. upsync drives the flow: isNeedUpSync fills
 * the shared messages list, and a first performOperation builds its body in getRequestEntity,
 * where setSyncOptions and writeMessageToTempFile serialize each message as an Add. handleResponse
 * stores the parser's ids in mServerIds, and that changes what the next request contains. If the
 * second request does not return 0, saveMessageToDeleteTable records those ids locally instead.
 */
package com.android.exchange.eas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.internet.Rfc822Output;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.provider.EmailContent.Message;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.CommandStatusException;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.EmailSyncParser;
import com.android.exchange.adapter.Parser;
import com.android.exchange.adapter.Serializer;
import com.android.exchange.adapter.Tags;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;

/**
 * Uploads the messages of a mailbox to the server as drafts (Exchange 2016 and later).
 */
public class EasUpSyncDraft extends EasOperation {
    private static final String TAG = "EasUpSyncDraft";
    /**
     * Source of the sync key, collection server id, row id and account key used below; getSyncKey
     * may write "0" into its mSyncKey.
     */
    private Mailbox mMailbox;
    /**
     * Null until a response has been fully parsed, and the null check in getRequestEntity depends
     * on that; afterwards it holds the parser's list, which may be empty.
     */
    private ArrayList<String> mServerIds = null;
    /**
     * Written by isNeedUpSync and read by setSyncOptions, so isNeedUpSync has to run before the
     * first request is built.
     */
    private ArrayList<Message> messages = new ArrayList<Message>();

    public EasUpSyncDraft(Context context, Account account, Mailbox mailbox) {
        super(context, account);
        mMailbox = mailbox;
    }

    /**
     * Returns null when there is no mailbox; a missing key is replaced by "0" on the mailbox
     * object itself, so later calls and the request see the same value.
     */
    protected String getSyncKey() {
        if (mMailbox == null) {
            return null;
        }
        if (mMailbox.mSyncKey == null) {
            mMailbox.mSyncKey = "0";
        }
        return mMailbox.mSyncKey;
    }

    @Override
    protected HttpEntity getRequestEntity() throws IOException {
        String syncKey = getSyncKey();
        Serializer s = new Serializer();

        s.start(Tags.SYNC_SYNC)
                .start(Tags.SYNC_COLLECTIONS).start(Tags.SYNC_COLLECTION)
                .data(Tags.SYNC_SYNC_KEY, syncKey)
                .data(Tags.SYNC_COLLECTION_ID, mMailbox.mServerId)
                .start(Tags.SYNC_COMMANDS);
        /*
         * Without server ids the drafts are added; once the parser has returned
         * server ids, those are sent as deletes instead.
         */
        if (null == mServerIds) {
            setSyncOptions(s);
        } else {
            final int size = mServerIds.size();
            for (int i = 0; i < size; i++) {
                String serverId = mServerIds.get(i);
                s.start(Tags.SYNC_DELETE).data(Tags.SYNC_SERVER_ID, serverId).end();
            }
        }
        // The four ends close Commands, Collection, Collections and Sync in reverse order of
        // opening; done finishes the document before it is wrapped as the HTTP entity.
        s.end().end().end().end().done();
        return makeEntity(s);
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException, CommandStatusException {
        // Stays 1 when the parser throws either exception; only a complete parse returns 0, and
        // only then is mServerIds replaced.
        int exitStatus = 1;

        EmailSyncParser parser;
        try {
            parser = new EmailSyncParser(mContext, mContext.getContentResolver(),
                    response.getInputStream(), mMailbox, mAccount);
            parser.parse();
            // The ids kept here are what the next getRequestEntity call puts into Delete commands.
            mServerIds = parser.getDelServerIds();
            exitStatus = 0;
        } catch (Parser.EmptyStreamException e) {
            LogUtils.warn(TAG, "EmptyStreamException " + e);
        } catch (Parser.EasParserException e) {
            LogUtils.warn(TAG, "EasParserException " + e);
        }
        return exitStatus;
    }

    @Override
    protected long getTimeout() {
        return super.getTimeout();
    }

    @Override
    protected String getCommand() {
        // Command name for the request that carries the body built in getRequestEntity.
        return "Sync";
    }

    /**
     * Uploads the pending messages of the mailbox.
     */
    public final int upsync() {
        // Versions below 16.0 return before any query or request; upsync returns 0 on every path,
        // whatever the requests did.
        if (getProtocolVersion() < 16.0) {
            LogUtils.warn(TAG, "not exchange 2016 or higher");
            return 0;
        }
        LogUtils.info(TAG, "upsync start");
        if (isNeedUpSync()) {
            // The second request is made only when the first returned 0 and the parser reported at
            // least one id.
            if (performOperation() == 0
                    && mServerIds != null && mServerIds.size() > 0) {
                if (performOperation() != 0) {
                    // When the delete request does not return 0, the ids still held in mServerIds
                    // are kept in the deleted-message table.
                    if (mServerIds != null && mServerIds.size() > 0) {
                        saveMessageToDeleteTable(mServerIds);
                    }
                }
            }
        }
        LogUtils.info(TAG, "upsync end");
        return 0;
    }

    /**
     * Selects this mailbox's messages whose flags have the bit tested in the selection, keeps
     * those whose attachments all have content, and returns true if at least one was kept.
     */
    private boolean isNeedUpSync() {
        Cursor c = mContext.getContentResolver().query(
                Message.MESSAGE_CONTENT_URI, Message.CONTENT_PROJECTION,
                "(flags & 268435456) != 0 AND mailboxKey=?",
                new String[]{Long.toString(mMailbox.mId)}, null);
        try {
            if (null != c) {
                if (c.moveToFirst()) {
                    // The list is cleared only when the cursor has a first row.
                    messages.clear();
                    do {
                        Message msg = new Message();
                        msg.restore(c);
                        Attachment[] atts = Attachment.restoreAttachmentsWithMessageId(mContext,
                                msg.mId);
                        // a message is only taken if all of its attachments have content
                        boolean isValidMessage = true;
                        // A null or empty attachment array keeps the message; one attachment with
                        // a null content URI drops the whole message, e.g. three attachments with
                        // one null URI drop it.
                        if (atts != null && atts.length > 0) {
                            for (Attachment element : atts) {
                                if (element.mContentUri == null) {
                                    isValidMessage = false;
                                }
                            }
                        }
                        if (isValidMessage) {
                            messages.add(msg);
                        }
                    } while (c.moveToNext());
                }
            }
            final int messageCount = messages.size();
            return messageCount > 0;
        } finally {
            if (null != c) {
                c.close();
            }
        }
    }

    /**
     * Writes one Add per kept message; each message is rendered to a temp file whose bytes become
     * the body data.
     */
    private void setSyncOptions(Serializer s) throws IOException{
        LogUtils.info(TAG, "setSyncOptions");
        File attachmentFile;
        final int size = messages.size();
        for (int i = 0; i < size; i++) {
            Message message = messages.get(i);
            try {
                // One temp file per message, created in the app cache directory.
                attachmentFile = File.createTempFile("eas_", "tmp", mContext.getCacheDir());
            } catch (IOException e) {
                LogUtils.warn(TAG, "IO error creating temp file");
                // These returns stop the loop: Adds already written for earlier messages stay in
                // the serializer, and later messages are left out of this request.
                return;
            }
            if (!writeMessageToTempFile(mContext, attachmentFile, message)) {
                LogUtils.warn(TAG, "IO error writing to temp file");
                if (attachmentFile.exists() && !attachmentFile.delete()) {
                    LogUtils.error(TAG, "Failed delete file");
                }
                return;
            }
            FileInputStream attachmentInputStream = null;
            try {
                attachmentInputStream = new FileInputStream(attachmentFile);
                final long length = attachmentFile.length();

                s.start(Tags.SYNC_ADD);
                // The client id is "new_" followed by the message time stamp, e.g. a time stamp of
                // 12345 gives "new_12345".
                s.data(Tags.SYNC_CLIENT_ID, "new_" + message.mTimeStamp);

                s.start(Tags.SYNC_APPLICATION_DATA);
                s.tag(186);
                s.start(Tags.BASE_BODY);
                s.data(Tags.BASE_TYPE, "4");
                s.start(Tags.BASE_DATA);
                // The file length, cast to int, sets how many bytes are copied from the stream as
                // opaque data.
                s.opaque(attachmentInputStream, (int) length);
                s.end() //BASE_DATA
                        .end() //BASE_BODY
                        .end() //SYNC_APPLICATION_DATA
                        .end(); //SYNC_ADD
                // The temp file is removed once its bytes have been serialized; the stream itself
                // is closed in the finally block below.
                if (attachmentFile.exists()) {
                    if (!attachmentFile.delete()) {
                        LogUtils.error(TAG, "Failed delete file");
                    }
                }
            } catch (FileNotFoundException e) {
                LogUtils.warn(TAG, "IO error creating fileInputStream");
                return;
            } catch (IOException e) {
                // Any other IO error is logged and passed on, so no partial request is built.
                LogUtils.warn(TAG, e.toString());
                throw e;
            } finally {
                if (attachmentInputStream != null) {
                    try {
                        attachmentInputStream.close();
                    } catch (IOException e) {
                        LogUtils.warn(TAG, e.toString());
                    }
                }
            }
        }
    }

    /**
     * Renders the message in RFC 822 form into tempFile and returns false if the file cannot be
     * opened or Rfc822Output throws; the stream is closed on both the success and failure paths.
     */
    private boolean writeMessageToTempFile(final Context context,
            final File tempFile, final Message message) {
        FileOutputStream out;
        try {
            out = new FileOutputStream(tempFile);
        } catch (FileNotFoundException e) {
            LogUtils.error(TAG, "Failed to create message file: " + e);
            return false;
        }
        try {
            Rfc822Output.writeTo(context, message, out, false,
                    true,
                    null,
                    null);
        } catch (IOException e) {
            LogUtils.error(TAG, "Failed to create message file: " + e);
            return false;
        } catch (MessagingException e) {
            LogUtils.error(TAG, "Failed to create message file: " + e);
            return false;
        } finally {
            // close the file
            try {
                out.close();
            } catch (IOException e) {
                LogUtils.error(TAG, "Failed to close file - should not happen " + e);
            }
        }
        LogUtils.info(TAG, "writeMessageToTempFile->end, return true");
        return true;
    }

    /**
     * Inserts one row per server id, tagged with this mailbox and its account; an empty list
     * inserts nothing.
     */
    private void saveMessageToDeleteTable(ArrayList<String> ids) {
        final int size = ids.size();
        for (int i = 0; i < size; i++) {
            String serverId = ids.get(i);
            ContentValues cv = new ContentValues();
            cv.put("syncServerId", serverId);
            cv.put("mailboxKey", mMailbox.mId);
            cv.put("accountKey", mMailbox.mAccountKey);
            mContext.getContentResolver().insert(Message.DELETED_CONTENT_URI, cv);
        }
    }
}
