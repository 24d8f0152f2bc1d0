/*
 * Times email sessions per thread and reports each finished session to a system service through
 * reflection. startRecordEmailData stores an EmailData under the calling thread's id, but only
 * while the sampling system property is on. startRecordReceiveBodyForPop3 can restart that
 * record's timer. endRecordEmailData removes the record, fills in end time, latency and
 * throughput, and passes it to notifyEmailData, which builds an EmailInfo object reflectively on a
 * new thread. Start and end must be called on the same thread, and sDataMap is shared by all
 * threads through synchronized accessors.
 */
package com.android.emailcommon.utility;

import com.android.baseutils.LogUtils;
import com.huawei.emailcommon.utility.HwUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Records per-thread email session data and reports it through EmcomManagerEx.
 */
public class SmartCareReportHelper {
    private static final String TAG = "SmartCareReportHelper";

    private static final String SAMPLE_WINDOW_FLAG = "sys.email.smartcare.sample.open";

    /**
     * Maps a thread id to that thread's unfinished session. It is only touched through the
     * synchronized getEmailData, setEmailData and removeEmailData, because a HashMap shared across
     * threads needs external locking.
     */
    private static Map<Integer, EmailData> sDataMap = new HashMap<Integer, EmailData>();

    /**
     * Fields are copied one by one into an EmailInfo instance in getEmailInfo. endTime stays 0
     * until the session ends, and isLegalEmailData relies on that.
     */
    private static class EmailData {
        public String emailAppName;
        public byte sessionType;
        public long startTime;
        public long endTime;
        public String hostName;
        /**
         * Date and time fields hold the formatter's digits parsed as an int, so leading zeros are
         * lost, e.g. "093005" becomes 93005.
         */
        public int sessionStartDate; //yyyyMMdd
        public int sessionStartSime; //HHmmss
        public int sessionEndTime;
        public int latency;
        public byte successFlag;
        public byte abnormalDroppingFlag;
        public byte protocolType = -1; //if protocol not matched, keep the init value
        public int emailThrouput = 0;
    };

    private static Class<?> sEmcomManagerEx;

    private static Class<?> sSystemProperties;

    private static Class<?> sEmailInfo;

    private static Method sMethodNotifyEmailData;

    private static Method sMethodGetBoolean;

    private static SimpleDateFormat sDateFormatter;

    private static SimpleDateFormat sTimeFormatter;

    static {
        // Each class lookup is wrapped separately, so a missing class only logs a warning and
        // leaves its field null instead of failing class initialization.
        Class<?> cTemp = null;
        try {
            cTemp = Class.forName("android.os.SystemProperties");
        } catch(ClassNotFoundException e) {
            LogUtils.warn(TAG, "Get SystemProperties class failed->", e);
        }
        sSystemProperties = cTemp;
        sMethodGetBoolean = HwUtils.getMethod(sSystemProperties, "getBoolean", String.class,
                boolean.class);

        cTemp = null;
        try {
            cTemp = Class.forName("com.huawei.android.emcom.EmcomManagerEx");
        } catch(ClassNotFoundException e) {
            LogUtils.warn(TAG, "Get EmcomManagerEx class failed->", e);
        }
        sEmcomManagerEx = cTemp;

        cTemp = null;
        try {
            cTemp = Class.forName("android.emcom.EmailInfo");
        } catch(ClassNotFoundException e) {
            LogUtils.warn(TAG, "Get EmailInfo class failed->", e);
        }
        sEmailInfo = cTemp;

        sMethodNotifyEmailData = HwUtils.getMethod(sEmcomManagerEx, "notifyEmailData", Object.class);

        // SimpleDateFormat is not thread-safe, so these shared instances are only used inside the
        // synchronized getFormatDateTime.
        sDateFormatter = new SimpleDateFormat("yyyyMMdd");
        sTimeFormatter = new SimpleDateFormat("HHmmss");
    }

    private SmartCareReportHelper() {
        throw new UnsupportedOperationException();
    }

    /**
     * Begins a session for the calling thread and replaces any record already stored for that
     * thread. It does nothing when sampling is off or sessionType is outside 0..2.
     */
    public static void startRecordEmailData(byte sessionType, String hostName, boolean isExchange,
            byte protocolType) {
        if (!isSampleWindowOpen()) {
            LogUtils.debug(TAG, "startRecordEmailData, sample window not open");
            return;
        }

        if (!isLegalInput(sessionType)) {
            LogUtils.debug(TAG, "startRecordEmailData failed, ilegal input  sessionType = "
                    + sessionType);
            return;
        }

        final EmailData emailData = new EmailData();
        emailData.emailAppName = isExchange ? "com.android.exchange" : "com.android.email";
        emailData.sessionType = sessionType;
        emailData.startTime = System.currentTimeMillis();
        emailData.hostName = hostName;
        emailData.sessionStartDate = getFormatDateTime(sDateFormatter, emailData.startTime);
        emailData.sessionStartSime = getFormatDateTime(sTimeFormatter, emailData.startTime);
        emailData.protocolType = protocolType;
        // The record is keyed by Process.myTid, so the matching endRecordEmailData must run on
        // this same thread.
        setEmailData(android.os.Process.myTid(), emailData);
    }

    private synchronized static EmailData getEmailData(final int tid) {
        return sDataMap.get(tid);
    }

    private synchronized static void setEmailData(final int tid, final EmailData data) {
        sDataMap.put(tid, data);
    }

    private synchronized static void removeEmailData(final int tid) {
        sDataMap.remove(tid);
    }

    /**
     * Resets startTime so that latency covers only the body download. This requires an existing,
     * unfinished record, and unlike the other entry points it does not check the sample window.
     */
    public static void startRecordReceiveBodyForPop3(byte sessionType) {
        final int tid = android.os.Process.myTid();
        if (!isLegalInput(sessionType)) {
            LogUtils.debug(TAG, "startRecordReceiveBodyForPop3 failed, illegal input  sessionType = "
                    + sessionType);
            return;
        }

        final EmailData emailData = getEmailData(tid);
        if (!isLegalEmailData(emailData)) {
            LogUtils.debug(TAG, "startRecordReceiveBodyForPop3 failed, illegal emailData");
            return;
        }

        emailData.startTime = System.currentTimeMillis();
    }

    /**
     * Passes a bodyLength of 0, so for session types 1 and 2 no report is sent, because the
     * throughput branch needs a positive length.
     */
    public static void endRecordEmailData(byte sessionType, byte successFlag,
            byte abnormalDroppingFlag) {
        endRecordEmailData(sessionType, successFlag, abnormalDroppingFlag, 0);
    }

    public static void endRecordEmailData(byte sessionType, byte successFlag,
            byte abnormalDroppingFlag, int bodyLength) {
        final int tid = android.os.Process.myTid();
        // With sampling off, the record is discarded so the map does not keep it.
        if (!isSampleWindowOpen()) {
            removeEmailData(tid);
            LogUtils.debug(TAG, "endRecordEmailData, sample window not open");
            return;
        }

        if (!isLegalInput(sessionType)) {
            LogUtils.debug(TAG, "EndRecordEmailData failed, illegal input  sessionType = "
                    + sessionType);
            return;
        }

        // The record is taken out before it is validated, so even an invalid record is cleared. An
        // out-of-range sessionType returns earlier and leaves the record in place.
        final EmailData emailData = getEmailData(tid);
        removeEmailData(tid);
        if (!isLegalEmailData(emailData)) {
            LogUtils.debug(TAG, "EndRecordEmailData failed, illegal emailData");
            return;
        }

        emailData.endTime = System.currentTimeMillis();
        emailData.sessionEndTime = getFormatDateTime(sTimeFormatter, emailData.endTime);
        // Wall-clock milliseconds between start (or the POP3 body restart) and now, narrowed to
        // int.
        emailData.latency = (int) (emailData.endTime - emailData.startTime);
        emailData.successFlag = successFlag;
        emailData.abnormalDroppingFlag = abnormalDroppingFlag;

        // Session type 0 is reported at once with throughput left at 0. Only types 1 and 2 get a
        // throughput value.
        if (sessionType != 1 && sessionType != 2) {
            notifyEmailData(emailData);
            return;
        }

        //if session type is fetch message, calculate throughput
        if (bodyLength > 0 && emailData.latency > 0) {
            // Bytes per second computed in float, so latencies under one second are not truncated
            // to zero seconds. Example: 50000 bytes over 2000 ms gives 50000 / 2.0 = 25000; over
            // 500 ms it gives 50000 / 0.5 = 100000.
            emailData.emailThrouput =
                (int) (1f * bodyLength / (1f * emailData.latency / 1000));
            LogUtils.debug(TAG, "sessionType : " + sessionType
                    + " emailData.latency = " + emailData.latency + "ms"
                    + " emailThrouput = " + emailData.emailThrouput + " byte/s"
                    + " emailDate.body.length = " + bodyLength + " byte "
                    + " --> emailData.protocolType = " + emailData.protocolType);
        } else {
            // Type 1 or 2 sessions without a positive body length or latency are dropped without
            // being reported.
            LogUtils.debug(TAG, " totalLength or latency < 0, direct return");
            return;
        }

        notifyEmailData(emailData);
    }

    private static boolean isLegalEmailData(EmailData data) {
        // A record is legal only if it was started (startTime > 0) and not yet ended (endTime
        // still 0).
        if (data == null || data.startTime <= 0 || data.endTime != 0) {
            LogUtils.debug(TAG, "not legal EmailData-> emailData = "+ data);
            return false;
        }

        return true;
    }

    /**
     * Returns -1 when the formatted text cannot be parsed as an int. Synchronized to serialize use
     * of the shared formatters.
     */
    private synchronized static int getFormatDateTime(DateFormat formatter, long millis) {
        int dateTime = -1;
        try {
             dateTime = Integer.parseInt(formatter.format(new Date(millis)));
        } catch(NumberFormatException e) {
            LogUtils.warn(TAG, "getFormatDateTime->ex:", e);
        }
        return dateTime;
    }

    /**
     * Each report runs on a new thread, so the caller does not wait on the reflective service
     * call.
     */
    private static void notifyEmailData(final EmailData emailData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object emailInfo = getEmailInfo(emailData);
                if (emailInfo != null) {
                    HwUtils.invoke(sMethodNotifyEmailData, sEmcomManagerEx, emailInfo);
                } else {
                    LogUtils.warn(TAG, "notifyEmailData failed with null emailInfo");
                }
            }
        }).start();
    }

    /**
     * Creates EmailInfo through its no-arg constructor and sets its fields by name. Returns null
     * if instantiation or access fails.
     */
    private static Object getEmailInfo(EmailData emailData) {
        Object emailInfo = null;
        try {
            emailInfo = sEmailInfo.newInstance();

            set(emailInfo, "appName", emailData.emailAppName);
            set(emailInfo, "type", emailData.sessionType);
            set(emailInfo, "latency", emailData.latency);
            set(emailInfo, "successFlag", emailData.successFlag);
            set(emailInfo, "abnormalDroppingFlag", emailData.abnormalDroppingFlag);
            set(emailInfo, "hostName", emailData.hostName);
            set(emailInfo, "emailStartDate", emailData.sessionStartDate);
            set(emailInfo, "emailStartTime", emailData.sessionStartSime);
            set(emailInfo, "emailEndTime", emailData.sessionEndTime);
            set(emailInfo, "protocolType", emailData.protocolType);
            set(emailInfo, "emailThrouput", emailData.emailThrouput);
        } catch (InstantiationException e) {
            emailInfo = null;
            LogUtils.warn(TAG, "getEmailInfo  failed->" + e.getMessage());
        } catch (IllegalAccessException e) {
            emailInfo = null;
            LogUtils.warn(TAG, "getEmailInfo  failed->" + e.getMessage());
        }

        return emailInfo;
    }

    /**
     * Walks up from the runtime class to the superclasses until one declares fieldName, and uses
     * setAccessible so private fields can be written. Returns false if no class declares the
     * field. Other reflection errors are rethrown as IllegalStateException.
     */
    private static boolean set(Object object, String fieldName, Object fieldValue) {
        if (object == null) {
            return false;
        }

        Class<?> clazz = object.getClass();
        while (clazz != null) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(object, fieldValue);
                return true;
            } catch(NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            } catch(SecurityException e) {
                LogUtils.warn(TAG, "set field failed-> field = " + fieldName + e.getMessage());
                throw new IllegalStateException(e);
            } catch(IllegalArgumentException e) {
                LogUtils.warn(TAG, "set field failed-> field = " + fieldName + e.getMessage());
                throw new IllegalStateException(e);
            } catch(IllegalAccessException e) {
                LogUtils.warn(TAG, "set field failed-> field = " + fieldName + e.getMessage());
                throw new IllegalStateException(e);
            }
        }

        LogUtils.debug(TAG, "set field failed-> field = " + fieldName);
        return false;
    }

    /**
     * Reads the sampling property through SystemProperties.getBoolean with a default of false. Any
     * non-Boolean result counts as closed.
     */
    private static boolean isSampleWindowOpen() {
        Object result = HwUtils.invoke(sMethodGetBoolean, sSystemProperties,
                SAMPLE_WINDOW_FLAG, false);
        if (result instanceof Boolean) {
            return (Boolean) result;
        } else {
            return false;
        }
    }

    /**
     * Accepted session types are 0, 1 and 2.
     */
    private static boolean isLegalInput(byte sessionType) {
        return sessionType >= 0 && sessionType <= 2;
    }

}
