package com.huawei.hms.network.networkkit.api;

/**
 * An analytics event (AnalyticsEvent) with chained setters: a interface name or error code, c error
 * text, e country, b calling package, d hashed account, f transaction id.
 */
public class g1 extends AnalyticsEvent {
    public g1(String eventName) {
        super(eventName);
    }

    public g1 a(String interfaceName) {
        setInterface(interfaceName);
        return this;
    }

    public g1 a(int errorCode) {
        setErrorCode(errorCode);
        return this;
    }

    public g1 b(String fromPkgName) {
        setFromPkgName(fromPkgName);
        return this;
    }

    public g1 c(String errorDesc) {
        setErrorDesc(errorDesc);
        return this;
    }

    public g1 d(String hashId) {
        setHashId(hashId);
        return this;
    }

    public g1 e(String countryCode) {
        setCountryCode(countryCode);
        return this;
    }

    public g1 f(String transId) {
        setTransId(transId);
        return this;
    }
}
