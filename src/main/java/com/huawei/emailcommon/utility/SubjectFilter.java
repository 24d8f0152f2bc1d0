/*
 * Passes a subject through AggregationHelper.getAggregationSubject and maps a null result to an
 * empty string; the constructor arguments are ignored.
 */
package com.huawei.emailcommon.utility;

import android.content.res.Resources;

public class SubjectFilter {
    public SubjectFilter(Resources res, int... args) {
    }

    public String doFilter(String subject) {
        String filterSubject = AggregationHelper.getAggregationSubject(subject);
        return filterSubject == null ? "" : filterSubject;
    }
}
