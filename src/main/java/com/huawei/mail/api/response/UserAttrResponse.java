/*
 * Carries the user-attribute result: code and message plus nickname and avatar URL. The Builder's
 * setters store empty strings in place of null, while the plain setters store values as given. The
 * Parcel constructor and writeToParcel move the four fields in one fixed order. toString is
 * inherited and prints only retCode and errorMsg.
 */
package com.huawei.mail.api.response;

import android.os.Parcel;
import android.os.Parcelable;

// 获取头像昵称接口返回的报文。
public class UserAttrResponse extends PetalMailResponse implements Parcelable {
    /**
     * Builder模式。
     */
    public static class Builder {
        private int retCode;
        private String errorMsg;
        private String nickName;
        private String avatarUrl;

        public Builder() {
        }

        /**
         * Keeps errorMsg as passed, null included, unlike errorMsg(String).
         */
        public Builder(int retCode, String errorMsg) {
            this.retCode = retCode;
            this.errorMsg = errorMsg;
        }

        public Builder avatarUrl(String avatarUrl) {
            // Null becomes an empty string, so a built response never holds a null avatar URL
            // unless it was unparceled.
            this.avatarUrl = avatarUrl == null ? "" : avatarUrl;
            return this;
        }

        public UserAttrResponse build() {
            return new UserAttrResponse(this);
        }

        public Builder errorMsg(String errorMsg) {
            this.errorMsg = errorMsg == null ? "" : errorMsg;
            return this;
        }

        public Builder nickName(String nickName) {
            // Null becomes an empty string, the same as for avatarUrl.
            this.nickName = nickName == null ? "" : nickName;
            return this;
        }

        public Builder retCode(int retCode) {
            this.retCode = retCode;
            return this;
        }
    }

    private String nickName;
    private String avatarUrl;

    /**
     * Copies code, message, nickname and avatar URL from the builder.
     */
    private UserAttrResponse(Builder builder) {
        this.retCode = builder.retCode;
        this.errorMsg = builder.errorMsg;
        this.nickName = builder.nickName;
        this.avatarUrl = builder.avatarUrl;
    }

    /**
     * Reads retCode, errorMsg, nickName, avatarUrl, the order writeToParcel uses.
     */
    protected UserAttrResponse(Parcel in) {
        retCode = in.readInt();
        errorMsg = in.readString();
        nickName = in.readString();
        avatarUrl = in.readString();
    }

    public static final Creator<UserAttrResponse> CREATOR = new Creator<UserAttrResponse>() {
        @Override
        public UserAttrResponse createFromParcel(Parcel in) {
            return new UserAttrResponse(in);
        }

        @Override
        public UserAttrResponse[] newArray(int size) {
            return new UserAttrResponse[size];
        }
    };

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getNickName() {
        return nickName;
    }

    /**
     * Unlike the builder's avatarUrl, this setter stores null as given.
     */
    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the four fields in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(retCode);
        dest.writeString(errorMsg);
        dest.writeString(nickName);
        dest.writeString(avatarUrl);
    }
}
