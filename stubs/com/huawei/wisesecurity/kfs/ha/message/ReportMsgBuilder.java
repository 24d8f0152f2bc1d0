// Stands in for the vendor's security SDK (KFS): an analytics event under construction.
package com.huawei.wisesecurity.kfs.ha.message;

import java.util.LinkedHashMap;

public abstract class ReportMsgBuilder {
    protected final LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>();

    public abstract String getEventId();

    public LinkedHashMap<String, String> build() {
        return linkedHashMap;
    }
}
