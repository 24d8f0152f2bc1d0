/*
 * Sends diagnostic events to a system monitor that is reached only through reflection on
 * android.util.IMonitor. The public helpers build a text reason from an account address, a
 * message, an attachment or an exception, then pass it with an event id to sendEventToNewRadar.
 * That method asks needToSendOut whether the event is a repeat, trims the reason, and lets
 * sendEvent open a stream, set two parameters, send it and close it. All state is static: the
 * reflected handles are resolved on the first successful call, and sAlarmsRecord keeps per-event
 * repeat counters shared by every caller.
 */
package com.huawei.emailcommon.monitor;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.internet.MimeMessage;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.google.common.base.Objects;
import com.huawei.emailcommon.utility.HwUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class for reporting contents to radar
 */
public class MonitorReporter {
    /**
     * Stays true until every reflective lookup in sendEvent has succeeded, so a lookup that throws
     * is tried again on the next send.
     */
    private static boolean sIsFirstLoading = true;

    /**
     * The reflected class and method handles are filled in once by sendEvent and reused
     * afterwards; sendEvent checks the four method handles for null before invoking them.
     */
    private static Class<?> clazzIMonitor;

    private static Method openEventStream;

    private static Class<?> clazzEventStream;

    private static Method setParam;

    private static Method close;

    private static Method sendEventMethod;

    /**
     * Holds the stream of the event being sent; as a shared static it is only touched inside the
     * synchronized sendEvent.
     */
    private static Object objEventStream;

    /**
     * Maps a hash of (eventId, reason) to the time that pair was last seen and how many times in a
     * row it has been seen; needToSendOut reads and writes it and clears it once it holds more
     * than 10000 keys.
     */
    private static Map<Integer,Pair<Long,Integer>> sAlarmsRecord = new ConcurrentHashMap<Integer,Pair<Long,Integer>>();

    /**
     * Builds 'SimpleClassName->message', for example an IOException with message timeout gives
     * 'IOException->timeout'; a null message becomes '(no message)' and a null exception gives
     * 'Exception null'.
     */
    public static String exceptionToReson(Exception exception) {
        String reason = null;
        if (exception == null) {
            reason = "Exception null";
        } else {
            String exceptionType = exception.getClass().getSimpleName();
            String message = exception.getMessage();
            if (message == null) {
                message = "(no message)";
            }
            reason = exceptionType + "->" + message;
        }
        return reason;
    }

    /**
     * Check whether event is duplicated by time base
     * @param time  timestamp for judgement
     * @return true if less than 30 minutes have passed since time
     */
    private static boolean isDuplicateByTime(long time) {
        // 1800000 ms is 30 * 60 * 1000. Callers store the current time on every repeat, so the
        // window is measured from the latest occurrence, not the first.
        return (System.currentTimeMillis() - time) < 1800000L;
    }

    /**
     * Check whether need send out; a repeated event within the repeat interval is suppressed up to 100 times
     * @param eventId  event id, could be duplicate with others
     * @param reason  event content, it should be combine with eventId to check duplication
     * @return  true if need send out
     */
    private static boolean needToSendOut(int eventId, @NonNull String reason) {
        // Clearing the whole map bounds its memory; afterwards every event counts as new and is
        // sent once more.
        if (sAlarmsRecord.size() > 10000) {
            LogUtils.debug("MonitorReporter", "The record is up to maxM size,clear it to repeat.");
            sAlarmsRecord.clear();
        }
        boolean sendOut = true;
        // Only the hash is stored, so two (eventId, reason) pairs with equal hashes share one
        // counter.
        int key = Objects.hashCode(eventId,reason);
        LogUtils.debug("MonitorReporter", "Put event record,key:" + key
                + ";value:" + System.currentTimeMillis());
        Pair<Long,Integer> value = sAlarmsRecord.get(key);
        if (null == value) {
            sAlarmsRecord.put(key,new Pair<Long,Integer>(System.currentTimeMillis(),1));
        } else {
            // Trace for one pair whose calls come less than 30 minutes apart: call 1 stores count
            // 1 and sends. Calls 2 to 101 find counts 1 to 100, are suppressed, and store 2 to
            // 101. Call 102 finds 101, takes the else branch, sends and resets the count to 1. A
            // steady burst therefore sends one event per 101 calls, and a gap of 30 minutes or
            // more also resets it.
            if (MonitorReporter.isDuplicateByTime((long) value.first) &&
                    (value.second <= 100)) {
                sendOut = false;
                sAlarmsRecord.put(key,new Pair<Long,Integer>(System.currentTimeMillis(),
                        value.second + 1));
            } else {
                sAlarmsRecord.put(key,new Pair<Long,Integer>(System.currentTimeMillis(),1));
            }
        }
        return sendOut;
    }

    /**
     * Send event to radar.
     * This add filter to prevent sending duplicated data to radar.
     * @param eventId  event it should be allocated
     * @param reason  event
     */
    protected static void sendEventToNewRadar(int eventId, @NonNull String reason) {
        // reason must be non-null because its length is read. It is cut to its first 128
        // characters only after the duplicate check, so that check uses the full text.
        boolean needToSend = true;
        needToSend = needToSendOut(eventId, reason);
        if (needToSend) {
            if (reason.length() > 128)
                reason = reason.substring(0, 128);
            sendEvent(eventId, reason);
        }
    }

    /**
     * combine eventId and reason and send it to radar
     * @param eventId  event id
     * @param reason   could be free text
     */
    private static synchronized void sendEvent(int eventId, String reason) {
        try {
            // Lookups run only while the flag is set; if Class.forName or getMethod throws, the
            // flag stays true and the next call repeats them.
            if (sIsFirstLoading) {
                clazzIMonitor = Class.forName("android.util.IMonitor");
                openEventStream = clazzIMonitor.getMethod("openEventStream", int.class);
                clazzEventStream = Class.forName("android.util.IMonitor$EventStream");
                setParam = clazzEventStream.getMethod("setParam", short.class, String.class);
                close = clazzEventStream.getMethod("close");
                sendEventMethod = clazzIMonitor.getMethod("sendEvent", clazzEventStream);
                sIsFirstLoading = false;
            }

            if ((null == openEventStream) || (null == setParam) ||
                    (null == close) || (null == sendEventMethod)) {
                return;
            }

            LogUtils.debug("MonitorReporter", "sendEvent->eventId:" + eventId
                    + ";reason:" + reason);
            // openEventStream and sendEvent are invoked with a null receiver, so they are called
            // as static methods; a new stream is opened for each event.
            objEventStream = openEventStream.invoke(null, eventId);

            // Parameter slot 0 gets a fixed value and slot 1 gets the reason text.
            setParam.invoke(objEventStream, (short)0, String.valueOf(3100028));
            setParam.invoke(objEventStream, (short)1, reason);

            // A null or false result is only logged; on this path the stream is still closed
            // afterwards.
            Boolean result = (Boolean) sendEventMethod.invoke(null, objEventStream);
            if (null == result || !result) {
                LogUtils.warn("MonitorReporter", "sendEventMethod->failed!");
            }

            close.invoke(objEventStream);

        } catch (ClassNotFoundException e) {
            LogUtils.error("MonitorReporter", "sendEvent ClassNotFoundException, ex:", e);
        } catch (NoSuchMethodException e) {
            LogUtils.error("MonitorReporter", "sendEvent NoSuchMethodException, ex:", e);
        } catch (InvocationTargetException e) {
            LogUtils.error("MonitorReporter", "sendEvent InvocationTargetException, ex:", e);
        } catch (IllegalAccessException e) {
            LogUtils.error("MonitorReporter", "sendEvent IllegalAccessException, ex:", e);
        }
    }

    public static void sendEventWithMessageAndException(int eventId, MimeMessage message, Exception exception) {
        // The reason is the message summary, a '|' and the exception text; with a null message and
        // a null exception it is '|Exception null'.
        String reason = getMessageInfo(message)+"|"+exceptionToReson(exception);
        MonitorReporter.sendEventToNewRadar(eventId, reason);
    }

    public static void sendEventWithAccountAndException(int eventId, Account account, String info,
                                                        Exception exception) {
        String reason = composeReason(account, info, exception);
        MonitorReporter.sendEventToNewRadar(eventId, reason);
    }

    /**
     * Compose the event reason from account, information and exception.
     * @param account         Account
     * @param info            Some information like http error
     * @param exception       exception
     * @return                composed reason
     */
    public static String composeReason(Account account, String info, Exception exception){
        // Example: a null account, info '401' and an IOException with message timeout give
        // 'Account null|401IOException->timeout'. The exception text follows the info with no
        // separator, and a null info or a null exception adds nothing.
        StringBuffer buffer = new StringBuffer();
        if (null != account) {
            // The address goes through HwUtils.convertAddress instead of being appended raw.
            buffer.append(
                    HwUtils.convertAddress(account.getEmailAddress()));
        } else {
            buffer.append("Account null");
        }
        if (null != info) {
            buffer.append("|");
            buffer.append(info);
        }
        if (null != exception) {
            buffer.append(exceptionToReson(exception));
        }
        return buffer.toString();
    }

    /**
     * sceneDef values 1, 3, 4 and 5 each map to one fixed event id, and any other value is only
     * logged. content must be non-null because sendEventToNewRadar reads its length.
     */
    public static void migrateMonitorFromAutoUpload(int sceneDef, String content) {
        LogUtils.debug("MonitorReporter", "migrateMonitorFromAutoUploadIfNeeded->sceneDef:" + sceneDef);
        switch (sceneDef) {
            case 1:
                MonitorReporter.sendEventToNewRadar(907009004, content);
                break;
            case 3:
                MonitorReporter.sendEventToNewRadar(907009002, content);
                break;
            case 4:
                MonitorReporter.sendEventToNewRadar(907009001, content);
                break;
            case 5:
                MonitorReporter.sendEventToNewRadar(907009003, content);
                break;
            default:
                LogUtils.warn("MonitorReporter", "Unexpected bugtype,please check input sceneDef in LogUtils.autoUpload");
        }

    }

    public static void reportEmailSyncError(String errorInfo) {
        // Null or empty text is dropped here, before the duplicate filter ever sees it.
        if (!TextUtils.isEmpty(errorInfo))
            MonitorReporter.sendEventToNewRadar(907009005, errorInfo);
    }

    public static void reportEmailWithAddressAndException(int eventId, String info, MessagingException exception, String accountEmailAddress) {
        // Builds 'address_type_message' and then '_info' when info is non-empty; a null address, a
        // null exception and info 'x' give 'Account null_Exception null_x'.
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(accountEmailAddress)) {
            builder.append(HwUtils.convertAddress(accountEmailAddress));
        } else {
            builder.append("Account null");
        }

        if (null != exception) {
            builder.append("_");
            builder.append(exception.getExceptionType());
            builder.append("_");
            builder.append(exception.getMessage());
        } else {
            builder.append("_");
            builder.append("Exception null");
        }

        if (!TextUtils.isEmpty(info)) {
            builder.append("_");
            builder.append(info);
        }
        MonitorReporter.sendEventToNewRadar(eventId, builder.toString());
    }

    /**
     * Retrieve importance information from Message
     * @param message  Email Message
     * @return   Message importance information
     */
    private static String getMessageInfo(MimeMessage message) {
        // A null message yields an empty string, so the caller's reason then starts with '|'.
        StringBuilder builder = new StringBuilder();
        if (null != message) {
            String subject = null;
            // If getSubject throws, subject stays null and is appended as the text 'null'.
            try {
                subject = HwUtils.getStringHead(message.getSubject());
            } catch (MessagingException e) {
                LogUtils.error("MonitorReporter", "MessagingException " + e.toString());
            }
            builder.append("Message subject:").append(subject);
            builder.append(";serverID:").append(message.getUid());
            builder.append(";folderName:").append(message.getFolder().toString());
        }
        return builder.toString();
    }

    /**
     * Retrieve importance information from Attachment
     * @param attachment attachment object
     * @return  attachment importance information
     */
    protected static String getAttachmentInfo(EmailContent.Attachment attachment) {
        // Produces 'Attachment->fileName:...;fileSize:...;mimeType:...', with the name shortened
        // by HwUtils.getStringHead; a null attachment gives a fixed placeholder.
        if (attachment != null) {
            StringBuilder attachmentBuilder = new StringBuilder();
            attachmentBuilder.append("Attachment->");
            attachmentBuilder.append("fileName:")
                    .append(HwUtils.getStringHead(attachment.mFileName));
            attachmentBuilder.append(";");
            attachmentBuilder.append("fileSize:").append(attachment.mSize);
            attachmentBuilder.append(";");
            attachmentBuilder.append("mimeType:").append(attachment.mMimeType);
            return attachmentBuilder.toString();
        } else {
            return "Attchment info null";
        }
    }
}
