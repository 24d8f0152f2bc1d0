/*
 * Downloads one attachment through the inherited HTTP exchange and reports around it to the
 * caller's callback. performOperation reports IN_PROGRESS at 0, lets the base performOperation
 * post the request built by getRequestEntity, then reports SUCCESS or FAILURE from the result.
 * handleResponse keeps the first Status other than 1 and the last Data text in the reply,
 * Base64-decodes that text in memory and hands it to AttachmentUtilities.saveAttachment with the
 * attachment row. The attachment and callback given at construction are used by every step.
 */
package com.android.exchange.eas;

import android.content.Context;
import android.os.RemoteException;
import android.util.Base64;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.service.EmailServiceStatus;
import com.android.emailcommon.service.IEmailServiceCallback;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.Parser;
import com.android.exchange.adapter.Serializer;

import org.apache.http.HttpEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Downloads one attachment of a synced message with an ItemOperations Fetch of its file reference,
 * stores it as the attachment's file and reports progress to the caller's callback.
 */
public class EasFetchAttachment extends EasLoadAttachment {
    private static final String TAG = "EasFetchAttachment";
    /**
     * WBXML tag codes: the request is built from ITEMS_ITEMOPERATIONS, ITEMS_FETCH, ITEMS_STORE
     * and BASE_FILE_REFERENCE, and the reply is read through ITEMS_DATA and ITEMS_STATUS.
     */
    private static final int ITEMS_ITEMOPERATIONS = 1285;
    private static final int ITEMS_FETCH = 1286;
    private static final int ITEMS_STORE = 1287;
    private static final int ITEMS_DATA = 1292;
    private static final int ITEMS_STATUS = 1293;
    private static final int BASE_FILE_REFERENCE = 1105;

    private final EmailContent.Attachment mAttachment;
    /**
     * May be null, in which case report does nothing.
     */
    private final IEmailServiceCallback mCallback;

    public EasFetchAttachment(Context context, Account account, EmailContent.Attachment attachment,
            IEmailServiceCallback callback) {
        super(context, account);
        mAttachment = attachment;
        mCallback = callback;
    }

    /**
     * Sends the status for mAttachment's message key and id; a RemoteException is only logged, so
     * a caller that has gone away does not change the operation's result.
     */
    private void report(int status, int progress) {
        if (mCallback == null) {
            return;
        }
        try {
            mCallback.loadAttachmentStatus(mAttachment.mMessageKey, mAttachment.mId, status, progress);
        } catch (RemoteException e) {
            LogUtils.warn(TAG, "callback failed: %s", e.getMessage());
        }
    }

    @Override
    public int performOperation() {
        // Reported before any network work, so the caller hears of the download even when the
        // request fails at once.
        report(EmailServiceStatus.IN_PROGRESS, 0);
        int result = super.performOperation();
        // Every result other than RESULT_SUCCESS is reported as FAILURE; progress is 0 in both
        // cases.
        report(result == RESULT_SUCCESS ? EmailServiceStatus.SUCCESS : EmailServiceStatus.FAILURE, 0);
        return result;
    }

    @Override
    protected String getCommand() {
        return "ItemOperations";
    }

    @Override
    protected HttpEntity getRequestEntity() throws IOException {
        Serializer s = new Serializer();
        // The file reference comes from mAttachment.mLocation; the two end() calls close Fetch and
        // then ItemOperations.
        s.start(ITEMS_ITEMOPERATIONS).start(ITEMS_FETCH).data(ITEMS_STORE, "Mailbox")
                .data(BASE_FILE_REFERENCE, mAttachment.mLocation).end().end().done();
        return makeEntity(s);
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException {
        // An empty body has nothing to save.
        if (response.isEmpty()) {
            return RESULT_OTHER_FAILURE;
        }
        // One-element arrays let the anonymous parser write values that this method reads after
        // parse returns.
        String[] data = {null};
        int[] status = {1};
        new Parser(response.getInputStream()) {
            @Override
            public boolean parse() throws IOException {
                while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
                    if (tag == ITEMS_STATUS) {
                        int value = getValueInt();
                        // A status of 1 is replaced by the next one, anything else sticks:
                        // statuses 1 then 6 leave 6, and 6 then 1 also leave 6.
                        status[0] = status[0] == 1 ? value : status[0];
                    } else if (tag == ITEMS_DATA) {
                        data[0] = getValue();
                    }
                }
                return true;
            }
        }.parse();
        // Fails when a status other than 1 was seen or no Data element came.
        if (status[0] != 1 || data[0] == null) {
            LogUtils.warn(TAG, "attachment %d not fetched, status %d", mAttachment.mId, status[0]);
            return RESULT_OTHER_FAILURE;
        }
        // Progress 100 is sent before saving because the whole payload is already in memory.
        report(EmailServiceStatus.IN_PROGRESS, 100);
        try {
            // A malformed Base64 string makes Base64.decode throw IllegalArgumentException, which
            // is not caught here and reaches the RuntimeException handler in
            // EasOperation.performOperation.
            AttachmentUtilities.saveAttachment(mContext,
                    new ByteArrayInputStream(Base64.decode(data[0], Base64.DEFAULT)), mAttachment);
        } catch (MessagingException e) {
            // A failed save becomes RESULT_OTHER_FAILURE, which performOperation then reports as
            // FAILURE.
            return RESULT_OTHER_FAILURE;
        }
        return RESULT_SUCCESS;
    }
}
