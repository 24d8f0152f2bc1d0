/*
 * Holds the data part of a config-list result: an auth-code limit, a list of auth-code entries and
 * an IMAP-enabled flag. These are read through getters only, and nothing in these classes sets the
 * fields.
 */
package com.huawei.email.activity.authcode.netease.model;

import java.util.List;

public class NetEaseConfigListResult extends NetEaseBaseResult<NetEaseConfigListResult.NetEaseConfigListData> {

    public static class NetEaseConfigListData {

        private int authcodeLimit;

        private List<NetEaseAuthCodeInfo> authcodeList;

        private boolean imapEnable;

        public int getAuthcodeLimit() {
            return authcodeLimit;
        }

        public List<NetEaseAuthCodeInfo> getAuthcodeList() {
            return authcodeList;
        }

        public boolean isImapEnable() {
            return imapEnable;
        }
    }

    /**
     * Declares no members, so entries of authcodeList expose no fields through this class.
     */
    public static class NetEaseAuthCodeInfo {

    }
}
