// Stands in for the vendor's security SDK (KFS): the common fields of an analytics event.
package com.huawei.wisesecurity.kfs.ha.message;

public abstract class BaseReportMsgBuilder extends ReportMsgBuilder {
    private long callTime;

    private BaseReportMsgBuilder put(String key, Object value) {
        linkedHashMap.put(key, String.valueOf(value));
        return this;
    }

    public BaseReportMsgBuilder setTransId(String transId) {
        return put("transId", transId);
    }

    public BaseReportMsgBuilder setApiName(String apiName) {
        return put("apiName", apiName);
    }

    public BaseReportMsgBuilder setCallTime() {
        callTime = System.currentTimeMillis();
        return put("callTime", callTime);
    }

    public BaseReportMsgBuilder setCostTime() {
        return put("costTime", System.currentTimeMillis() - callTime);
    }

    public BaseReportMsgBuilder setStatusCode(int statusCode) {
        return put("statusCode", statusCode);
    }

    public BaseReportMsgBuilder setInnerErrorCode(int errorCode) {
        return put("errorCode", errorCode);
    }

    public BaseReportMsgBuilder setErrorMsg(String errorMsg) {
        return put("errorMsg", errorMsg);
    }

    public BaseReportMsgBuilder setPackageName(String packageName) {
        return put("packageName", packageName);
    }

    public BaseReportMsgBuilder setVersion(String version) {
        return put("version", version);
    }
}
