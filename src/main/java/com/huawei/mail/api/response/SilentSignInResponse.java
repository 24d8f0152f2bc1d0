/*
 * Carries a silent sign-in result: code and message, mail status, access token, and SMTP and IMAP
 * servers. It has no mail address or account attribute, unlike SignInResponse. Values come from
 * the Builder or from a Parcel, and writeToParcel and the Parcel constructor share one field
 * order. status has no setter, so after construction it is only read, through getStatus as a
 * MailState.
 */
package com.huawei.mail.api.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.mail.api.constants.MailState;

/**
 * 静默登录接口的返回参数。
 */
public class SilentSignInResponse extends PetalMailResponse implements Parcelable {
    /**
     * Builder模式。
     */
    public static class Builder {
        private int retCode;
        private String errorMsg;
        private int status;
        private String accessToken;
        private String smtpServer;
        private String imapServer;

        public Builder() {
        }

        /**
         * Keeps a null message as null, unlike errorMsg(String).
         */
        public Builder(int retCode, String errorMsg) {
            this.retCode = retCode;
            this.errorMsg = errorMsg;
        }

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public SilentSignInResponse build() {
            return new SilentSignInResponse(this);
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

        public Builder retCode(int retCode) {
            this.retCode = retCode;
            return this;
        }

        public Builder smtpServer(String smtpServer) {
            this.smtpServer = smtpServer;
            return this;
        }

        /**
         * Raw int status; it is mapped to a MailState only in getStatus.
         */
        public Builder status(int status) {
            this.status = status;
            return this;
        }
    }

    private int status;
    private String accessToken;
    private String smtpServer;
    private String imapServer;

    /**
     * Copies the six builder values; retCode and errorMsg fill the inherited fields.
     */
    private SilentSignInResponse(Builder builder) {
        this.retCode = builder.retCode;
        this.errorMsg = builder.errorMsg;
        this.status = builder.status;
        this.accessToken = builder.accessToken;
        this.smtpServer = builder.smtpServer;
        this.imapServer = builder.imapServer;
    }

    /**
     * Read order is retCode, errorMsg, status, accessToken, smtpServer, imapServer, matching
     * writeToParcel.
     */
    protected SilentSignInResponse(Parcel in) {
        retCode = in.readInt();
        errorMsg = in.readString();
        status = in.readInt();
        accessToken = in.readString();
        smtpServer = in.readString();
        imapServer = in.readString();
    }

    /**
     * Lets Android recreate instances and arrays from a Parcel.
     */
    public static final Creator<SilentSignInResponse> CREATOR = new Creator<SilentSignInResponse>() {
        @Override
        public SilentSignInResponse createFromParcel(Parcel in) {
            return new SilentSignInResponse(in);
        }

        @Override
        public SilentSignInResponse[] newArray(int size) {
            return new SilentSignInResponse[size];
        }
    };

    public String getAccessToken() {
        return accessToken;
    }

    public String getImapServer() {
        return imapServer;
    }

    public String getSmtpServer() {
        return smtpServer;
    }

    /**
     * e.g. status 3 gives MAIL_FORBID_SEND; an unknown value such as 8 gives MAIL_NORMAL.
     */
    public MailState getStatus() {
        return MailState.getMailState(status);
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setImapServer(String imapServer) {
        this.imapServer = imapServer;
    }

    public void setSmtpServer(String smtpServer) {
        this.smtpServer = smtpServer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the six fields in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(retCode);
        dest.writeString(errorMsg);
        dest.writeInt(status);
        dest.writeString(accessToken);
        dest.writeString(smtpServer);
        dest.writeString(imapServer);
    }
}
