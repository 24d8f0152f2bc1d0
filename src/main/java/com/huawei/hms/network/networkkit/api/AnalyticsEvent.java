package com.huawei.hms.network.networkkit.api;

import android.os.Build;

/**
 * Every field is stored as a header entry under the key constants below, and each setter returns
 * this so calls can be chained.
 */
public class AnalyticsEvent extends RequestBase {
    private final static String INTERFACE = "Interface";
    private final static String ERRORCODE = "ErrorCode";
    private final static String OS_VERSION = "OsVersion";
    private final static String EMUI = "Emui";
    private final static String APP_VERSION = "AppVersion";
    private final static String PACKAGE_NAME = "PkgName";
    private final static String EVENT_ID = "EventId";
    private final static String COUNTRY_CODE = "Countrycode";
    private final static String HASH_ID = "HashId";
    private final static String FROM_PACKAGE_NAME = "FromPkgName";
    private final static String ERROR_DESC = "ErrorDesc";
    private final static String TRANS_ID = "TransId";

    /**
     * constructor
     *
     * @param eventName event name
     */
    public AnalyticsEvent(String eventName) {
        // 设置统计类型
        super(eventName, 1);
        // 设置包名
        headers.put(PACKAGE_NAME, "com.huawei.petalmail");
        // 设置应用版本号
        headers.put(APP_VERSION, PackageUtil.getVersionName(context));
        // 设置手机emui版本号
        headers.put(EMUI, BaseUtil.getEmuiVersion());
        // 设置系统版本号
        headers.put(OS_VERSION, String.valueOf(Build.VERSION.SDK_INT));
        // 设置调用方包名
        headers.put(FROM_PACKAGE_NAME, PackageUtil.getPackageName(context));
        // 事件名称
        headers.put(EVENT_ID, eventName);
    }

    /**
     * set error's code event
     *
     * @param code error's code
     * @return event
     */
    public AnalyticsEvent setErrorCode(int code) {
        // The code is stored as its decimal string, so 404 becomes "404". Unlike the string
        // setters, this one always writes.
        headers.put(ERRORCODE, String.valueOf(code));
        return this;
    }

    /**
     * set calling app's package name
     *
     * @param name package name
     * @return event
     */
    public AnalyticsEvent setFromPkgName(String name) {
        // A null name keeps the value the constructor took from the current context.
        if (name != null) {
            headers.put(FROM_PACKAGE_NAME, name);
        }
        return this;
    }

    /**
     * set error's description event
     *
     * @param desc error's description
     * @return event
     */
    public AnalyticsEvent setErrorDesc(String desc) {
        // Null values are skipped, so any earlier value under the key is kept rather than cleared.
        // The other string setters follow the same rule.
        if (desc != null) {
            headers.put(ERROR_DESC, desc);
        }
        return this;
    }

    /**
     * Reads back only what setCountryCode stored; the constructor never sets this key.
     */
    public String getCountryCode() {
        return headers.get(COUNTRY_CODE);
    }

    /**
     * set country code event
     *
     * @param countryCode country code
     * @return event
     */
    public AnalyticsEvent setCountryCode(String countryCode) {
        if (countryCode != null) {
            headers.put(COUNTRY_CODE, countryCode);
        }
        return this;
    }

    /**
     * set transaction id event
     *
     * @param transId transaction id
     * @return event
     */
    public AnalyticsEvent setTransId(String transId) {
        if (transId != null) {
            headers.put(TRANS_ID, transId);
        }
        return this;
    }

    /**
     * set interfaces event
     *
     * @param interfaceName interfaces
     * @return event
     */
    public AnalyticsEvent setInterface(String interfaceName) {
        if (interfaceName != null) {
            headers.put(INTERFACE, interfaceName);
        }
        return this;
    }

    /**
     * set hash id event
     *
     * @param hashId hash id
     * @return event
     */
    public AnalyticsEvent setHashId(String hashId) {
        if (hashId != null) {
            headers.put(HASH_ID, hashId);
        }
        return this;
    }
}
