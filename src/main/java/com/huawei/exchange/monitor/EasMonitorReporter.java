/*
 * Sends failure events through the radar reporting inherited from MonitorReporter, with a reason
 * string built from the EAS operation, an optional message and an optional exception. A static map
 * links each parser to the operation running it. Callers fill it with addParserHandlerMapping and
 * empty it with deleteParserMapping, and reporting searches it backwards to find an operation's
 * parser. For the mail sync failure event, the id is refined by operation type, mailbox type or
 * parser type before sending. Every other event id is sent unchanged.
 */
package com.huawei.exchange.monitor;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.adapter.CalendarSyncParser;
import com.android.exchange.adapter.ContactsSyncParser;
import com.android.exchange.adapter.Parser;
import com.android.exchange.eas.EasLoadAttachment;
import com.android.exchange.eas.EasOperation;
import com.android.exchange.eas.EasSyncBase;
import com.huawei.emailcommon.monitor.MonitorReporter;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EasMonitorReporter extends MonitorReporter {
    /**
     * Shared across threads; an entry stays until deleteParserMapping removes it, so the operation
     * of a parser that is never removed stays reachable.
     */
    private static ConcurrentHashMap<Parser, EasOperation> sParserAndOperationMap =
            new ConcurrentHashMap<Parser, EasOperation>();

    public static void addParserHandlerMapping(Parser parser, EasOperation easOperation) {
        sParserAndOperationMap.put(parser, easOperation);
    }

    public static void deleteParserMapping(Parser parser) {
        // ConcurrentHashMap.remove throws NullPointerException on a null key, hence the guard.
        if (parser != null) {
            sParserAndOperationMap.remove(parser);
        }
    }

    public static EasOperation getEasOperation(Parser parser) {
        return sParserAndOperationMap.get(parser);
    }

    public static void reportWithMessage(int eventId, EasOperation easOperation,
            String otherReasion) {
        reportWithMsgAndException(eventId, easOperation, otherReasion, null);
    }

    public static void reportWithException(int eventId, EasOperation easOperation,
            Exception exception) {
        reportWithMsgAndException(eventId, easOperation, null, exception);
    }

    public static void reportWithMsgAndException(int eventId, EasOperation easOperation,
            String otherReasion, Exception exception) {
        String reason = composeReason(easOperation, otherReasion, exception);
        // Without an operation, the event is sent with its unrefined id and a reason starting
        // "EasOperation null".
        if (null == easOperation) {
            LogUtils.warn("MonitorReporter", "reportWithMsgAndException->Null easOperation!");
            sendEventToNewRadar(eventId, reason);
            return;
        }

        int easEvent;
        // Found by a reverse scan of the map and used only by the parser-based branches below.
        Parser parser = getParser(easOperation);
        // mail sync failure: refine the event id by operation or parser kind
        if (eventId == 907009005) {
            // Sync operations are tested first, so they are classified by mailbox type even when a
            // contacts or calendar parser is mapped to them; e.g. mailbox type 65 turns the event
            // into 907009008.
            if (easOperation instanceof EasSyncBase) {
                Mailbox mailbox = ((EasSyncBase) easOperation).getMailbox();
                if (mailbox != null) {
                    easEvent = getEventIdByMailboxType(mailbox.mType);
                    sendEventToNewRadar(easEvent, reason);
                } else {
                    // With no mailbox, no event is sent and only this log line records the
                    // failure.
                    LogUtils.info("MonitorReporter", "reportWithMsgAndException->Get mailbox null");
                }
            } else if (easOperation instanceof EasLoadAttachment) {
                sendEventToNewRadar(907009006, reason);
            } else if (parser != null && parser instanceof ContactsSyncParser) {
                sendEventToNewRadar(907009007, reason);
            } else if (parser != null && parser instanceof CalendarSyncParser) {
                sendEventToNewRadar(907009008, reason);
            } else {
                // Any other operation keeps the original mail sync failure id.
                sendEventToNewRadar(eventId, reason);
            }
        } else {
            sendEventToNewRadar(eventId, reason);
        }
    }

    private static Parser getParser(EasOperation easOperation) {
        // Linear scan comparing values by identity. If several parsers map to the same operation,
        // whichever the iteration reaches first is returned; null if none matches.
        for (Map.Entry<Parser, EasOperation> entry : sParserAndOperationMap.entrySet()) {
            if (entry.getValue() == easOperation) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static String composeReason(EasOperation easOperation, String otherReasion,
            Exception exception) {
        // Fields are joined with "|" in this order: the address from HwUtils.convertAddress, the
        // operation's simple class name, the message or the literal "null", and the exception text
        // only when one is given. E.g. a null operation with message "timeout" and no exception
        // gives "EasOperation null|timeout".
        StringBuffer reason = new StringBuffer();
        if (easOperation != null) {
            reason.append(HwUtils.convertAddress(easOperation.getAccount().getEmailAddress()));
            reason.append("|");
            reason.append(easOperation.getClass().getSimpleName());
        } else {
            reason.append("EasOperation null");
        }

        if (otherReasion != null) {
            reason.append("|");
            reason.append(otherReasion);
        } else {
            reason.append("|");
            reason.append("null");
        }

        if (exception != null) {
            reason.append("|");
            reason.append(exceptionToReson(exception));
        }

        return reason.toString();
    }

    public static void reportAttachError(int eventId, EasOperation easOperation,
            EmailContent.Attachment attachment,
            String otherReason, Exception exception) {
        // Attachment details, when present, are appended to the message after a "|" before the
        // common reporting path builds the reason.
        String attachmentInfo = null;
        if (attachment != null) {
            attachmentInfo = getAttachmentInfo(attachment);
        }

        if (attachmentInfo != null) {
            reportWithMsgAndException(eventId, easOperation, otherReason + "|" + attachmentInfo,
                    exception);
        } else {
            reportWithMsgAndException(eventId, easOperation, otherReason, exception);
        }
    }

    public static int getEventIdByMailboxType(int type) {
        LogUtils.info("MonitorReporter", "getEventIdByMailboxType->%d", type);
        // Starts from the mail sync failure id; only the contacts and calendar types below change
        // it.
        int eventid = 907009005;
        switch (type) {
            // contacts mailbox types
            case 66:
            case 82: {
                eventid = 907009007;
                break;
            }
            // calendar mailbox type
            case 65: {
                eventid = 907009008;
                break;
            }
            default: {
                eventid = 907009005;
            }
        }
        return eventid;
    }
}
