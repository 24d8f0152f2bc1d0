package com.huawei.hms.network.networkkit.api;

/**
 * Account values as the sign-in flow reads and fills them (AccountInfo), plus the agreement states
 * and the login type.
 */
public class SignInAccountInfo extends AccountInfo {
    private int agreementState;

    private int updateAgreement = -1;

    private int loginType;

    public int getAgreementState() {
        return agreementState;
    }

    public int getUpdateAgreement() {
        return updateAgreement;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public void setAgreementState(int agreementState) {
        this.agreementState = agreementState;
    }

    public void setUpdateAgreement(int updateAgreement) {
        this.updateAgreement = updateAgreement;
    }
}
