/*
 * Holds the data of a version query: a client version string and a list of agreement entries, each
 * with an agreement type, a country and a branch id. It only stores what its setters receive.
 */
package com.huawei.aitranslation.privacy;

import java.util.List;

public class VersionQueryBean {
    private String clientVersion;
    private List<AgreementInfo> agrInfo;

    /**
     * Writes the agrInfo field, which getAgrInfo returns; the setter and getter names differ.
     */
    public void setAgreementInfo(List<AgreementInfo> agreementInfo) {
        this.agrInfo = agreementInfo;
    }

    public List<AgreementInfo> getAgrInfo() {
        return agrInfo;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    /**
     * One agreement being queried. Here branchId is a String, whereas the reply's VersionInfo uses
     * an int.
     */
    public static class AgreementInfo {
        private int agrType;
        private String country;
        private String branchId;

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

        public void setBranchId(String branchId) {
            this.branchId = branchId;
        }

        public String getBranchId() {
            return branchId;
        }
    }
}
