/*
 * Sends the user's answer to a meeting invitation as a MeetingResponse command through the
 * EasOperation cycle. performOperation checks that the invitation is on the server and records its
 * folder's server id, then hands off to the base, which calls getRequestEntity and handleResponse.
 * mCollectionId is set only in performOperation, so the request builder depends on that call
 * coming first. On a status of 1, and only for protocol versions where the server does not mail
 * the organizer itself, sendResponseMail builds a reply from the invitation's packed meeting info,
 * saves it to the outbox and requests an outbox sync.
 */
package com.android.exchange.eas;

import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.Utility;
import com.android.exchange.Eas;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.MeetingResponseParser;
import com.android.exchange.adapter.Serializer;
import com.android.exchange.utility.CalendarUtilities;
import com.huawei.cust.HwCustUtils;

import org.apache.http.HttpEntity;

import java.io.IOException;
import java.text.ParseException;

/**
 * Answers a meeting invitation received as mail (accept 1, tentative 2, decline 3) with a
 * MeetingResponse on the invitation. A server from 16.0 on mails the organizer itself (with the
 * user's text); for older ones the reply mail is written here into the outbox and sent by its sync.
 */
public class EasSendMeetingResponse extends EasOperation {
    private static final String TAG = "EasSendMeetingResponse";

    /**
     * The invitation mail: its mailbox key and server id locate it on the server, and its packed
     * meeting info feeds the reply mail.
     */
    private final EmailContent.Message mMessage;
    /**
     * Sent unchanged as the UserResponse value; for the reply mail, 1 and 2 pick the accept and
     * tentative flags and any other value picks decline.
     */
    private final int mResponse;
    /**
     * Optional text for the organizer; null is sent as an empty body on servers that mail the
     * organizer themselves.
     */
    private final String mUserResponse;
    private String mCollectionId;

    public EasSendMeetingResponse(Context context, Account account, EmailContent.Message message,
            int response, String userResponse) {
        super(context, account);
        mMessage = message;
        mResponse = response;
        mUserResponse = userResponse;
    }

    @Override
    public int performOperation() {
        Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, mMessage.mMailboxKey);
        // The request needs both the folder and the message's server id, so a message that was
        // never synced, or whose mailbox is gone, fails as hard data failure without contacting
        // the server.
        if (mailbox == null || TextUtils.isEmpty(mMessage.mServerId)) {
            LogUtils.warn(TAG, "the invitation %d is not on the server", mMessage.mId);
            return RESULT_HARD_DATA_FAILURE;
        }
        // Stored before the base runs because getRequestEntity reads it as the CollectionId.
        mCollectionId = mailbox.mServerId;
        return super.performOperation();
    }

    @Override
    protected String getCommand() {
        return "MeetingResponse";
    }

    @Override
    protected HttpEntity getRequestEntity() throws IOException {
        Serializer s = new Serializer();
        s.start(519).start(521); // MeetingResponse, Request
        s.data(524, Integer.toString(mResponse)); // UserResponse
        s.data(518, mCollectionId); // CollectionId
        s.data(520, mMessage.mServerId); // RequestId
        // From the auto-send protocol version on, SendResponse has the server mail the organizer;
        // the body goes with type 1 and the user's text, or an empty string when there is none.
        if (Eas.isAutoSendMailFromServer(getProtocolVersion())) {
            s.start(530).start(1098); // SendResponse, Body
            s.data(1094, "1").data(1099, mUserResponse == null ? "" : mUserResponse);
            s.end().end();
        }
        s.end().end().done();
        return makeEntity(s);
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException {
        MeetingResponseParser parser = new MeetingResponseParser(response.getInputStream());
        parser.parse();
        // Status of the first result for this request id; anything other than 1 means the answer
        // was not taken, so no reply mail is written.
        int status = parser.getStatus(0, mMessage.mServerId);
        if (status != 1) {
            LogUtils.warn(TAG, "MeetingResponse status %d", status);
            return RESULT_OTHER_FAILURE;
        }
        // Servers that got SendResponse in the request mail the organizer themselves, so the local
        // reply mail is written only for older versions.
        if (!Eas.isAutoSendMailFromServer(getProtocolVersion())) {
            sendResponseMail();
        }
        return RESULT_SUCCESS;
    }

    /** Writes the reply to the organizer into the outbox and asks for the outbox's sync. */
    private void sendResponseMail() {
        // Meeting info is read by key into event columns and passed as an Entity to
        // createMessageForEntity; a missing key leaves that column out.
        PackedString meetingInfo = new PackedString(mMessage.mMeetingInfo);
        ContentValues values = new ContentValues();
        values.put(Events.ORGANIZER, meetingInfo.get("ORGMAIL"));
        values.put(Events.TITLE, meetingInfo.get("TITLE"));
        values.put(Events.SYNC_DATA2, meetingInfo.get("UID"));
        String start = meetingInfo.get("DTSTART");
        String end = meetingInfo.get("DTEND");
        // Both parses share one try, so if the start fails to parse the end is skipped too; the
        // reply is still built, just without those times.
        try {
            if (start != null) {
                values.put(Events.DTSTART, Utility.parseEmailDateTimeToMillis(start));
            }
            if (end != null) {
                values.put(Events.DTEND, Utility.parseEmailDateTimeToMillis(end));
            }
        } catch (ParseException e) {
            LogUtils.warn(TAG, "bad meeting time: %s", e.getMessage());
        }
        // Example: mResponse 2 picks the tentative flag; 3, or any value other than 1 and 2, picks
        // decline.
        int flag = mResponse == 1 ? CalendarUtilities.FLAG_OUTGOING_MEETING_ACCEPT
                : mResponse == 2 ? CalendarUtilities.FLAG_OUTGOING_MEETING_TENTATIVE
                : CalendarUtilities.FLAG_OUTGOING_MEETING_DECLINE;
        EmailContent.Message msg = CalendarUtilities.createMessageForEntity(mContext, new Entity(values), flag,
                meetingInfo.get("TITLE"), mAccount);
        // With no mail built, the server-side answer stays recorded and the call only logs.
        if (msg == null) {
            LogUtils.warn(TAG, "no reply mail for the invitation %d", mMessage.mId);
            return;
        }
        // createObj may yield null; when it yields an object, that object gets the reply mail and
        // the user's text before the mail is saved.
        HwCustEasSendMeetingResponse cust = (HwCustEasSendMeetingResponse) HwCustUtils.createObj(
                HwCustEasSendMeetingResponse.class, new Object[0]);
        if (cust != null) {
            cust.updateMessageWithUserResponse(mContext, msg, mUserResponse);
        }
        // The mail is saved into the account's outbox before the sync request, so the outbox sync
        // that follows has the row to send.
        long outboxId = Mailbox.findMailboxOfType(mContext, mAccount.mId, Mailbox.TYPE_OUTBOX);
        msg.mMailboxKey = outboxId;
        msg.mAccountKey = mAccount.mId;
        msg.save(mContext);
        // The sync is requested for the platform account named by the email address and the
        // Exchange account type.
        requestSyncForMailbox(new android.accounts.Account(mAccount.mEmailAddress, "com.android.email.exchange"),
                outboxId);
    }
}
