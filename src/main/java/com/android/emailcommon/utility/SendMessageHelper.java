package com.android.emailcommon.utility;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.EmailContent;
import com.huawei.emailcommon.utility.HwUtils;

/**
 * SendMessageHelper helper class for send mail
 */
public class SendMessageHelper {
    private static final String ACTION_BUNDLE_IS_SELECT_ALL_MESSAGE = "_isSendAllMessage_";

    // The syncData field in a message describes the mail sending situation
    // 0 means initial status.
    // 1 means mail sending ready.
    // 2 means mail sending.
    // -1 means mail sending failed.
    private static final String INIT_MAIL_SENDING_STATUS = "0";
    private static final String READY_MAIL_SENDING_STATUS = "1";
    private static final String SENDING_MAIL_STATUS = "2";
    private static final String SEND_MAIL_FAILED_STATUS = "-1";

    // The maximum number of attempts to send a message
    private static final int MAX_SEND_MSG_RETRIES_NORMAL = 6;
    /**
     * The selection accepts counts below the cap, so with 6 a message counted 1 to 5 is retried
     * and 6 or more is not.
     */
    private static final int MAX_SEND_MSG_RETRIES_WIFI = 20;

    private SendMessageHelper() {
        throw new UnsupportedOperationException();
    }

    /**
     * Used for sending failed.
     *
     * @param context context
     * @param msgId message id
     */
    public static void udpateMessageSendFailedStatus(Context context, long msgId) {
        // Any RuntimeException from the lookup or the update is logged and dropped.
        try {
            EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(context, msgId);
            if (msg == null) {
                return;
            }
            // serverId Stored Sending times
            int sendTimes = 0;
            // The send count is stored as text. A null or unparseable value starts from 0, so the
            // first failure records 1.
            if (msg.mServerId != null) {
                try {
                    sendTimes = Integer.parseInt(msg.mServerId);
                } catch (NumberFormatException e) {
                    LogUtils.error("SendMessageHelper", "Parse Error udpateMessageSendFailedStatus");
                }
            }

            ContentValues values = new ContentValues();
            // Pre-increment stores one more than the old count, e.g. "3" becomes 4 in
            // syncServerId.
            values.put("syncServerId", ++sendTimes);
            values.put("syncData", SEND_MAIL_FAILED_STATUS);
            EmailContent.update(context, EmailContent.Message.MESSAGE_CONTENT_URI, msgId, values);
            LogUtils.info("SendMessageHelper", "udpateMessageSendFailedStatus-->msgId = " + msgId
                            + " SyncServerId = " + sendTimes);
        } catch (RuntimeException e) {
            LogUtils.warn("SendMessageHelper", "udpateMessageSendFailedStatus happen exception");
        }
    }

    /**
     * 发送邮件时，查找邮件的会话条件
     *
     * @param maxRetry 邮件最大重试次数
     * @return cursor's where sql.
     */
    private static String getSelectionWhenSendMail(final int maxRetry) {
        LogUtils.info("SendMessageHelper", "getSelectionWhenSendMail maxRetry: %d", maxRetry);
        // Matches rows in the mailbox that have no count, or a count from 1 to maxRetry-1. SQLite
        // casts non-numeric text to 0, so such rows are excluded, as are 0 and negatives.
        return "mailboxKey" + "=? and (" + "syncServerId"
                + " is null or ( cast(" + "syncServerId" + " as INTEGER ) < " + maxRetry
                + " and cast(" + "syncServerId" + " as INTEGER) > 0 ))";
    }

    /**
     * 发送邮件时，查找邮件的会话条件
     *
     * @param extras 包含是否发送全部邮件标志的参数
     * @return cursor's where sql.
     */
    public static String getSendMailSelection(Context context, Bundle extras) {
        // A missing Bundle means not sending all.
        boolean isSendAll = extras == null ? false : extras.getBoolean(
                ACTION_BUNDLE_IS_SELECT_ALL_MESSAGE, false);
        return getSendMailSelection(context, isSendAll);
    }

    /**
     * 发送邮件时，查找邮件的会话条件
     *
     * @param isSendAll true all mail, otherwhise only failed msg and limited retries time.
     * @return cursor's where sql.
     */
    public static String getSendMailSelection(Context context, boolean isSendAll) {
        String selectClause = null;
        // Send-all ignores the retry count and selects every message in the mailbox.
        if (isSendAll) {
            selectClause = getSelectionWhenSendAllMail();
        } else {
            // Wi-Fi allows a cap of 20. Other networks, or a null context, use 6.
            if (context != null && HwUtils.isActiveNetworkTypeWifi(context)) {
                selectClause = getSelectionWhenSendMail(MAX_SEND_MSG_RETRIES_WIFI);
            } else {
                selectClause = getSelectionWhenSendMail(MAX_SEND_MSG_RETRIES_NORMAL);
            }
        }
        return selectClause;
    }

    /**
     * 更新邮件发送的状态
     *
     * @param context context
     * @param selection 过滤邮件的条件
     * @param selectionArgs 过滤邮件条件的动态匹配字段
     * @param value 更新的fileld value
     */
    public static void updateSendMailStatus(Context context, String selection,
            String[] selectionArgs, String value) {
        updateSendMailStatus(context, EmailContent.Message.MESSAGE_CONTENT_URI, selection,
                selectionArgs, value);
    }

    /**
     * 根据邮件id，更新邮件发送的状态
     *
     * @param context context
     * @param msgId 邮件id
     * @param value 更新的fileld value
     */
    public static void updateSendMailStatus(Context context, long msgId, String value) {
        // The row is addressed by the id in the URI, so no selection is passed.
        Uri uri = ContentUris.withAppendedId(EmailContent.Message.MESSAGE_CONTENT_URI, msgId);
        updateSendMailStatus(context, uri, null, null, value);
    }

    /**
     * 设置指定邮箱下邮件发送失败的状态
     *
     * @param context context
     * @param mailboxId mailboxId
     */
    public static void setAllSendingMailsFailed(Context context, long mailboxId) {
        setAllSendingMailsFailed(context, mailboxId, true);
    }

    public static void setAllSendingMailsFailed(Context context, long mailboxId, boolean updateInitStatusMail) {
        // The selection takes one argument, the mailbox id as text.
        String selection = getSelectionWhenSendFailed(updateInitStatusMail);
        String[] selectionArgs = {Long.toString(mailboxId)};
        updateSendMailStatus(context, selection, selectionArgs, SEND_MAIL_FAILED_STATUS);
    }

    /**
     * 设置指定邮箱下全部邮件发送失败的过滤条件 发送失败的邮件包括准备发送 和正在发送的邮件
     *
     * @param updateInitStatusMail need update initmail to failed
     * @return selectionClause
     */
    private static String getSelectionWhenSendFailed(boolean updateInitStatusMail) {
        // The statuses are joined as unquoted literals, e.g. "mailboxKey=? AND syncData IN(
        // 1,2,0)" when init mails are included. Rows already at -1 never match.
        StringBuilder selectionClause = new StringBuilder("mailboxKey");
        selectionClause.append("=? AND ").append("syncData").append(" IN( ");
        selectionClause.append(READY_MAIL_SENDING_STATUS).append(",");
        selectionClause.append(SENDING_MAIL_STATUS);
        if (updateInitStatusMail) {
            selectionClause.append(",").append(INIT_MAIL_SENDING_STATUS);
        }
        selectionClause.append(")");
        return selectionClause.toString();
    }

    /**
     * 更新邮件发送的状态
     *
     * @param context context
     * @param uri uri
     * @param selection 过滤邮件的条件
     * @param selectionArgs 过滤邮件条件的动态匹配字段
     * @param value 更新的fileld value
     */
    private static void updateSendMailStatus(Context context, Uri uri, String selection,
            String[] selectionArgs, String value) {
        // A null context is only logged, and nothing is updated.
        LogUtils.info("SendMessageHelper", "updateSendMailStatus %s", value);
        if (context == null) {
            LogUtils.warn("SendMessageHelper", "context is null");
            return;
        }
        // Only syncData is written. The send count in syncServerId is left unchanged.
        ContentValues cv = new ContentValues(1);
        cv.put("syncData", value);
        context.getContentResolver().update(uri, cv, selection, selectionArgs);
    }

    public static String getSelectionWhenSendAllMail() {
        // One argument: the mailbox id.
        StringBuilder selectionClause = new StringBuilder("mailboxKey").append("=? ");
        return selectionClause.toString();
    }

    public static String getSendSingleMailSelection() {
        // Two arguments, in order: the mailbox id, then the message _id.
        StringBuilder selectClause = new StringBuilder("mailboxKey");
        selectClause.append("=? and _id=? ");
        return selectClause.toString();
    }
}
