/*
 * Keeps a shared record of the message ids being fetched and asks a content provider, through
 * ContentResolver.call, either to fetch one message or to report a failed fetch. The record is a
 * static Vector guarded by LOCK. Adding, checking and removing are separate calls, so each
 * addMessageToFetch needs a matching removeFetch.
 */
package com.huawei.emailcommon.utility;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.EmailContent;

import java.util.Vector;

public class FetchMessageUtils {
    private final static Object LOCK = new Object();
    /**
     * Duplicates are kept; removeFetch drops only one occurrence of an id each time.
     */
    private static Vector<Long> sFetchingMessages = new Vector<Long>();


    public static void addMessageToFetch(Long messageId) {
        synchronized (LOCK) {
            sFetchingMessages.add(messageId);
        }
    }


    public static boolean isFetching(Long messageId) {
        synchronized (LOCK) {
            return sFetchingMessages.contains(messageId);
        }
    }


    public static void removeFetch(Long messageId) {
        synchronized (LOCK) {
            sFetchingMessages.remove(messageId);
        }
    }



    public static boolean fetchMessage(int accountProtocol, Uri mailboxName,
            long messageId, Context context) {
        if (mailboxName == null || context == null) {
            LogUtils.warn("FetchMessageUtils", "fetchMessage->can not fetch with null param!");
            return false;
        }
        Bundle ret = null;
        // Only protocol value 2 issues a call; any other protocol leaves ret null and returns
        // false.
        if (2 == accountProtocol) {
            try {
                Bundle messageInfo = new Bundle();
                // The account id is read from the URI's last path segment. A non-numeric segment
                // throws NumberFormatException, which is logged and leads to a false result.
                messageInfo.putLong("accountId", Long.parseLong(mailboxName
                        .getLastPathSegment()));
                messageInfo.putLong("messageId", messageId);
                ret = context.getContentResolver().call(mailboxName,
                        "fetchEasMessage", null, messageInfo);
            } catch (NumberFormatException e) {
                LogUtils.error("FetchMessageUtils", "fetchMessage->ex:", e);
            }
        }
        if (ret == null) {
            LogUtils.warn("FetchMessageUtils", "fetchMessage->fetch without result from call!");
            return false;
        }
        // The answer comes from the "canFetch" key and defaults to false when the key is absent.
        return ret.getBoolean("canFetch", false);
    }




    public static void notifyUI(Context context, long messageId, int result) {
        if (context == null) {
            LogUtils.warn("FetchMessageUtils", "notifyUI->context is null and return");
            return;
        }
        Bundle messageInfo = new Bundle();
        messageInfo.putLong("messageId", messageId);
        messageInfo.putInt("result", result);
        // The provider's returned Bundle is ignored, so the caller gets no confirmation.
        context.getContentResolver().call(EmailContent.CONTENT_URI,
                "fetchEasMessageFailed", null, messageInfo);
    }
}
