/*
 * Carries a sign-in result: the common code and message, plus status, account attribute, mail
 * address, access token, and SMTP and IMAP servers. A Builder collects the values, and build()
 * copies them through the private constructor. The Parcel constructor and writeToParcel move the
 * same eight fields between processes. status is stored as a raw int and is turned into a
 * MailState only when read. toString is inherited and prints only retCode and errorMsg.
 */
package com.huawei.mail.api.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.mail.api.constants.MailState;

/**
 * 登录接口返回参数。
 */
public class SignInResponse extends PetalMailResponse implements Parcelable {
    /**
     * Builder模式。
     */
    public static class Builder {
        private int retCode;
        private String errorMsg;
        private int status;
        private int accountAttr;
        private String mailAddress;
        private String accessToken;
        private String smtpServer;
        private String imapServer;

        public Builder() {
        }

        /**
         * Keeps errorMsg exactly as passed, null included, unlike errorMsg(String).
         */
        public Builder(int retCode, String errorMsg) {
            this.retCode = retCode;
            this.errorMsg = errorMsg;
        }

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder accountAttr(int accountAttr) {
            this.accountAttr = accountAttr;
            return this;
        }

        public SignInResponse build() {
            return new SignInResponse(this);
        }

        public Builder errorMsg(String errorMsg) {
            // Null becomes an empty string.
            this.errorMsg = errorMsg == null ? "" : errorMsg;
            return this;
        }

        public Builder imapServer(String imapServer) {
            this.imapServer = imapServer;
            return this;
        }

        public Builder mailAddress(String mailAddress) {
            this.mailAddress = mailAddress;
            return this;
        }

        public Builder retCode(int retCode) {
            this.retCode = retCode;
            return this;
        }

        public Builder smtpServer(String smtpServer) {
            this.smtpServer = smtpServer;
            return this;
        }

        /**
         * Takes the raw int rather than a MailState; getStatus maps it when read.
         */
        public Builder status(int status) {
            this.status = status;
            return this;
        }

    }

    private int status;
    private int accountAttr;
    private String mailAddress;
    private String accessToken;
    private String smtpServer;
    private String imapServer;

    /**
     * Copies all eight builder values. retCode and errorMsg go into the inherited protected
     * fields.
     */
    private SignInResponse(Builder builder) {
        this.retCode = builder.retCode;
        this.errorMsg = builder.errorMsg;
        this.status = builder.status;
        this.accountAttr = builder.accountAttr;
        this.mailAddress = builder.mailAddress;
        this.accessToken = builder.accessToken;
        this.smtpServer = builder.smtpServer;
        this.imapServer = builder.imapServer;
    }

    /**
     * Read order is retCode, errorMsg, mailAddress, status, accountAttr, accessToken, smtpServer,
     * imapServer. This differs from the builder's field order but matches writeToParcel, and any
     * change must be made on both sides.
     */
    protected SignInResponse(Parcel in) {
        retCode = in.readInt();
        errorMsg = in.readString();
        mailAddress = in.readString();
        status = in.readInt();
        accountAttr = in.readInt();
        accessToken = in.readString();
        smtpServer = in.readString();
        imapServer = in.readString();
    }

    /**
     * Used by Android to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<SignInResponse> CREATOR = new Creator<SignInResponse>() {
        @Override
        public SignInResponse createFromParcel(Parcel in) {
            return new SignInResponse(in);
        }

        @Override
        public SignInResponse[] newArray(int size) {
            return new SignInResponse[size];
        }
    };

    public String getAccessToken() {
        return accessToken;
    }

    public int getAccountAttr() {
        return accountAttr;
    }

    public String getImapServer() {
        return imapServer;
    }

    public String getMailAddress() {
        return mailAddress;
    }

    public String getSmtpServer() {
        return smtpServer;
    }

    /**
     * Converts on every read; e.g. status 2 gives MAIL_STORAGE_FULL, while status 9 gives
     * MAIL_NORMAL.
     */
    public MailState getStatus() {
        return MailState.getMailState(status);
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAccountAttr(int accountAttr) {
        this.accountAttr = accountAttr;
    }

    public void setImapServer(String imapServer) {
        this.imapServer = imapServer;
    }

    public void setMailAddress(String mailAddress) {
        this.mailAddress = mailAddress;
    }

    public void setSmtpServer(String smtpServer) {
        this.smtpServer = smtpServer;
    }

    /**
     * Takes an int while getStatus returns a MailState, so any value outside 0 to 3 reads back as
     * MAIL_NORMAL.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Returns 0 because only ints and strings are written, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the eight fields in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(retCode);
        dest.writeString(errorMsg);
        dest.writeString(mailAddress);
        dest.writeInt(status);
        dest.writeInt(accountAttr);
        dest.writeString(accessToken);
        dest.writeString(smtpServer);
        dest.writeString(imapServer);
    }
}
