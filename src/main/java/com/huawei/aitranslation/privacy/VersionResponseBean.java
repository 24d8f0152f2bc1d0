/*
 * Holds the result of a version query: an error code, an error message and a list of per-agreement
 * version entries. PrivacyResponse builds it with a constructor on failure, or maps it from the
 * reply JSON through GsonUtil on success. Callers check errorCode, where SUCCESS_CODE is 0, before
 * reading versionInfo.
 */
package com.huawei.aitranslation.privacy;

import java.util.ArrayList;

public class VersionResponseBean {
    private int errorCode;
    private String errMsg;
    /**
     * Left null by both constructors; it is set only by setVersionInfo or by JSON mapping.
     */
    private ArrayList<VersionInfo> versionInfo;

    /**
     * Gives an empty message, so error beans built this way never return a null message.
     */
    public VersionResponseBean(int code) {
        this(code, "");
    }

    public VersionResponseBean(int code, String errMsg) {
        this.errorCode = code;
        this.errMsg = errMsg;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getErrorMsg() {
        return errMsg;
    }

    public void setVersionInfo(ArrayList<VersionInfo> versionInfo) {
        this.versionInfo = versionInfo;
    }

    public ArrayList<VersionInfo> getVersionInfo() {
        return versionInfo;
    }

    /**
     * One agreement's entry in the reply. Its int version fields read 0 when never set.
     */
    public static class VersionInfo {
        private int agrType;
        private String country;
        private int branchId;
        private int latestVersion;
        private int matchedVersion;
        private int newestVersion;

        public void setAgrType(int agrType) {
            this.agrType = agrType;
        }

        public int getAgrType() {
            return agrType;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getCountry() {
            return country;
        }

        public void setBranchId(int branchId) {
            this.branchId = branchId;
        }

        public int getBranchId() {
            return branchId;
        }

        public void setLatestVersion(int latestVersion) {
            this.latestVersion = latestVersion;
        }

        public int getLatestVersion() {
            return latestVersion;
        }

        public void setMatchedVersion(int matchedVersion) {
            this.matchedVersion = matchedVersion;
        }

        public int getMatchedVersion() {
            return matchedVersion;
        }

        public void setNewestVersion(int newestVersion) {
            this.newestVersion = newestVersion;
        }

        public int getNewestVersion() {
            return newestVersion;
        }
    }
}
