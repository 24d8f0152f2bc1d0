/*
 * Carries the init call's result code and message. The Builder copies its fields into the private
 * constructor, so besides unparceling, build() is the only public way to create one. Instances
 * move between processes as Parcelables through CREATOR and writeToParcel.
 */
package com.huawei.mail.api.response;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 初始化接口返回参数。
 */
public class InitResponse extends PetalMailResponse implements Parcelable {
    /**
     * <p>Builder模式。
     */
    public static class Builder {
        private int retCode;
        private String errorMsg;

        public Builder() {
        }

        /**
         * Unlike errorMsg(String), this constructor keeps a null message as null rather than
         * turning it into an empty string.
         */
        public Builder(int retCode, String errorMsg) {
            this.retCode = retCode;
            this.errorMsg = errorMsg;
        }

        /**
         * Each call makes a new response from the builder's current values, so one builder can
         * produce several.
         */
        public InitResponse build() {
            return new InitResponse(this);
        }

        public Builder errorMsg(String errorMsg) {
            // Null becomes an empty string, so readers of this value need no null check.
            this.errorMsg = errorMsg == null ? "" : errorMsg;
            return this;
        }

        public Builder retCode(int retCode) {
            this.retCode = retCode;
            return this;
        }
    }

    private InitResponse(Builder builder) {
        this.retCode = builder.retCode;
        this.errorMsg = builder.errorMsg;
    }

    /**
     * Reads retCode and then errorMsg, the same order writeToParcel writes them.
     */
    protected InitResponse(Parcel in) {
        retCode = in.readInt();
        errorMsg = in.readString();
    }

    public static final Creator<InitResponse> CREATOR = new Creator<InitResponse>() {
        @Override
        public InitResponse createFromParcel(Parcel in) {
            return new InitResponse(in);
        }

        @Override
        public InitResponse[] newArray(int size) {
            return new InitResponse[size];
        }
    };

    @Override
    public String toString() {
        return "InitResponse{" + "retCode=" + retCode + ", errorMsg='" + errorMsg + '\'' + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(retCode);
        dest.writeString(errorMsg);
    }
}
