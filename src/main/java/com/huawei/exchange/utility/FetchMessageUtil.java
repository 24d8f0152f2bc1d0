/*
 * Fetches one stored message from the Exchange server through an EasItemOperationsFetch built from
 * the message's own account and mailbox. The fetch runs only when the network is reachable, the
 * message exists and is not fully loaded, and both its account and mailbox exist. Each failed
 * check logs a warning and returns its own integer status instead of throwing.
 */
package com.huawei.exchange.utility;

import android.content.Context;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.Utility;
import com.android.exchange.eas.EasItemOperationsFetch;

import java.io.IOException;

public class FetchMessageUtil {
    public static int fetchMessage(Context context, long messageId) throws IOException {
        if (!Utility.isNetworkInfoAccessable(context)) {
            LogUtils.warn("FetchMessageUtil", "fetchMessage->network is not good, return.");
            return 32;
        }
        EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(context, messageId);
        if (msg == null) {
            LogUtils.warn("FetchMessageUtil", "fetchMessage->msg is null, return. msgId:" + messageId);
            return 16;
        }
        // A loaded flag of exactly 1 counts as already complete, so no server request is made.
        if (1 == msg.mFlagLoaded) {
            LogUtils.warn("FetchMessageUtil", "fetchMessage->MESSAGE_LOADED_COMPLETE, return. msgId:%d", Long.valueOf(messageId));
            return 259;
        }
        // The account and mailbox come from keys stored on the message, and a missing one of
        // either returns the same status 21.
        Account account = Account.restoreAccountWithId(context, msg.mAccountKey);
        if (account == null) {
            LogUtils.warn("FetchMessageUtil", "fetchMessage->account is null, return.");
            return 21;
        }
        Mailbox mailbox = Mailbox.restoreMailboxWithId(context, msg.mMailboxKey);
        if (mailbox == null) {
            LogUtils.warn("FetchMessageUtil", "fetchMessage->mailbox is null, return.");
            return 21;
        }
        LogUtils.info("FetchMessageUtil", "fetchMessage->EasItemOperationsFetch.performOperation");
        // The fetch's own status is passed back unchanged, and an IOException from it reaches the
        // caller.
        int result = new EasItemOperationsFetch(context, account, mailbox, msg).performOperation();
        LogUtils.info("FetchMessageUtil", "fetchMessage->EasItemOperationsFetch.performOperation, res:" + result);
        return result;
    }
}
