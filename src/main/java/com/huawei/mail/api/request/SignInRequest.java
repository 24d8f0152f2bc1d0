/*
 * Carries sign-in input across processes as a Parcelable: device id, client id, mail address,
 * login mode and agreement consent. The no-arg constructor starts with empty strings, H5 login and
 * no consent, and setters adjust these before sending. writeToParcel and the Parcel constructor
 * must handle the five fields in the same order and with the same types. Otherwise the receiving
 * side reads each field into the wrong slot.
 */
package com.huawei.mail.api.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.mail.api.constants.LoginTypeEnum;

/**
 * 登录接口API的入参。
 */
public class SignInRequest implements Parcelable {
    // 设备id。
    private String deviceId;

    // 客户端id。
    private String clientId;

    private String mailAddress;

    /**
     * 登录方式，取值见LoginTypeEnum。
     */
    private int loginType;

    /**
     * 用户是否同意邮箱的协议。
     * <p>
     * true: 表示同意邮箱条款;
     * false: 表示未同意邮箱条款;
     */
    private boolean romAgreementState;

    public SignInRequest() {
        deviceId = "";
        clientId = "";
        mailAddress = "";
        // loginType is kept as its int value so it can be written with writeInt. getLoginType
        // converts it back and maps unknown values to LOGIN_NONE.
        loginType = LoginTypeEnum.LOGIN_H5.getValue();
        romAgreementState = false;
    }

    /**
     * Reads fields in the order writeToParcel writes them: three strings, then an int, then a
     * byte.
     */
    protected SignInRequest(Parcel in) {
        deviceId = in.readString();
        clientId = in.readString();
        mailAddress = in.readString();
        loginType = in.readInt();
        // Any nonzero byte reads as true; writeToParcel writes only 1 or 0.
        romAgreementState = in.readByte() != 0;
    }

    /**
     * Android rebuilds instances and arrays from a Parcel through this field, which must be
     * public, static and named CREATOR.
     */
    public static final Creator<SignInRequest> CREATOR = new Creator<SignInRequest>() {
        @Override
        public SignInRequest createFromParcel(Parcel in) {
            return new SignInRequest(in);
        }

        @Override
        public SignInRequest[] newArray(int size) {
            return new SignInRequest[size];
        }
    };

    public String getClientId() {
        return clientId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public LoginTypeEnum getLoginType() {
        return LoginTypeEnum.getLoginType(loginType);
    }

    public String getMailAddress() {
        return mailAddress;
    }

    public boolean getRomAgreementState() {
        return romAgreementState;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setLoginType(LoginTypeEnum type) {
        // Only the int value is stored; a null type throws NullPointerException here.
        this.loginType = type.getValue();
    }

    public void setMailAddress(String mailAddress) {
        this.mailAddress = mailAddress;
    }

    public void setRomAgreementState(boolean romAgreementState) {
        this.romAgreementState = romAgreementState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(clientId);
        dest.writeString(mailAddress);
        dest.writeInt(loginType);
        dest.writeByte((byte) (romAgreementState ? 1 : 0));     // true 写为 1，false 写为 0
    }
}
