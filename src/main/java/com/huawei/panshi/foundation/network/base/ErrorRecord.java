package com.huawei.panshi.foundation.network.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Information Record class  to record exception or verify the result code information
 */
public class ErrorRecord {
    /**
     * Instances keep no state; the class name passed in is not stored.
     */
    public ErrorRecord(final String throwableClass) {
        List<String> makeupList = new ArrayList<String>();
    }
}
