/*
 * Result whose data is a list of uplink entries, each pairing one code string with a list of
 * number strings. Callers reach them through getData().getUplinks().
 */
package com.huawei.email.activity.authcode.netease.model;

import java.util.List;

public class NetEaseSmsResult extends NetEaseBaseResult<NetEaseSmsResult.NeteaseSmsData>{

    public static class NeteaseSmsData {
        private List<NeteaseSmsCodeInfo> uplinks;

        public List<NeteaseSmsCodeInfo> getUplinks() {
            return uplinks;
        }
    }

    /**
     * Either list or string may be null if never assigned, since there are no setters or defaults.
     */
    public static class NeteaseSmsCodeInfo {
        private String code;
        private List<String> numbers;

        public String getCode() {
            return code;
        }

        public List<String> getNumbers() {
            return numbers;
        }
    }

}
