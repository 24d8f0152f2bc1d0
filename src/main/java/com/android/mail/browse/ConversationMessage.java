package com.android.mail.browse;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import com.android.mail.content.CursorCreator;
import com.android.mail.providers.Attachment;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Message;
import com.huawei.emailcommon.utility.HwUtils;

/** A message as shown in a conversation view: a Message that knows its conversation. */
public class ConversationMessage extends Message {
    public static final CursorCreator<ConversationMessage> FACTORY = ConversationMessage::new;

    /** 0 for a sent or received message; the kind of draft otherwise. */
    public int draftType;
    /** The domain sending on the sender's behalf, if any. */
    public String viaDomain;
    public boolean isSending;
    private Conversation mConversation;
    private String mAttachmentsJson;

    public ConversationMessage(Cursor cursor) {
        super(cursor);
        int index = cursor.getColumnIndex("draftType");
        draftType = index < 0 ? 0 : cursor.getInt(index);
        index = cursor.getColumnIndex("attachments");
        mAttachmentsJson = index < 0 ? null : cursor.getString(index);
    }

    public Conversation getConversation() {
        return mConversation;
    }

    public void setConversation(Conversation conversation) {
        mConversation = conversation;
        isSending = conversation != null && conversation.sendingState != 0;
    }

    public long getId() {
        return id;
    }

    public String getTo() {
        return to;
    }

    public String getCc() {
        return cc;
    }

    public String getBcc() {
        return bcc;
    }

    public java.util.List<Attachment> getAttachments() {
        return Attachment.fromJSONArray(mAttachmentsJson);
    }

    public void setAttachmentsJson(String json) {
        mAttachmentsJson = json;
    }

    /** Id for this message's attachment loader, distinct per message. */
    public Integer getAttachmentLoaderId() {
        return attachmentListUri == null ? null : attachmentListUri.hashCode();
    }

    /** Whether to offer showing the remote pictures of an HTML body. */
    public boolean shouldShowImagePrompt() {
        return !alwaysShowImages && bodyHtml != null && bodyHtml.toLowerCase(java.util.Locale.ROOT).contains("<img");
    }

    /** Stars or unstars the message, in the provider too. */
    public void star(boolean newStarred) {
        starred = newStarred;
        if (mConversation != null) {
            mConversation.starred = newStarred;
        }
        if (uri == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("starred", newStarred ? 1 : 0);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(
                () -> HwUtils.getAppContext().getContentResolver().update(uri, values, null, null));
    }
}
