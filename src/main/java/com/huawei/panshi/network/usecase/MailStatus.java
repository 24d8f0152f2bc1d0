/*
 * Carries seven values between components as a Parcelable: status, domain, agreement version, two
 * long times, account name and remark. Setters fill it, and only status and account name have
 * getters. Writing and reading a Parcel use one fixed field order.
 */
package com.huawei.panshi.network.usecase;

import android.os.Parcel;
import android.os.Parcelable;

public class MailStatus implements Parcelable {
    private String status;
    private String domain;
    private String agreementVersion;
    private long queryTime;
    private long updateTime;
    /**
     * These start as "" on a new object. The Parcel constructor overwrites them with whatever was
     * written, which may be null.
     */
    private String accountName = "";
    private String remark = "";

    public MailStatus() {

    }

    /**
     * Reads three strings, two longs and two strings, matching writeToParcel field for field.
     */
    protected MailStatus(Parcel in) {
        status = in.readString();
        domain = in.readString();
        agreementVersion = in.readString();
        queryTime = in.readLong();
        updateTime = in.readLong();
        accountName = in.readString();
        remark = in.readString();
    }

    public static final Creator<MailStatus> CREATOR = new Creator<MailStatus>() {
        @Override
        public MailStatus createFromParcel(Parcel in) {
            return new MailStatus(in);
        }

        @Override
        public MailStatus[] newArray(int size) {
            return new MailStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getStatus() {
        return status;
    }


    public void setStatus(String status) {
        this.status = status;
    }

    public void setQueryTime(long queryTime) {
        this.queryTime = queryTime;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setAccountName(String account) {
        this.accountName = account;
    }

    public void setUpdateTime(long modifyTime){
        this.updateTime = modifyTime;
    }

    public void setAgreementVersion(String agreementVersion) {
        this.agreementVersion = agreementVersion;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * The order here must match the Parcel constructor: three strings, two longs, two strings.
     * Reading a long where a string was written would shift every field after it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeString(domain);
        dest.writeString(agreementVersion);
        dest.writeLong(queryTime);
        dest.writeLong(updateTime);
        dest.writeString(accountName);
        dest.writeString(remark);
    }
}
