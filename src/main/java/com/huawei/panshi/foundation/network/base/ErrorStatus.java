/*
 * Parcelable pair of an error code and a description. writeToParcel and CREATOR move the two
 * fields in the same order, code first, and CREATOR sets them directly on an instance made by the
 * no-argument constructor.
 */
package com.huawei.panshi.foundation.network.base;

import android.os.Parcel;
import android.os.Parcelable;

public class ErrorStatus implements Parcelable {
    private int errorCode;
    private String errorDesc;

    public ErrorStatus() {
    }

    @Override
    public String toString() {
        // Prints only the code: ErrorStatus(404, "x") shows "[ErrorCode]:404", without the
        // description.
        return "[ErrorCode]:" + errorCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errorCode);
        dest.writeString(errorDesc);
    }

    public ErrorStatus(int errorCode, String errorDesc) {
        this.errorCode = errorCode;
        this.errorDesc = errorDesc;
    }

    public static final Creator<ErrorStatus> CREATOR = new Creator<ErrorStatus>() {
        @Override
        public ErrorStatus createFromParcel(Parcel in) {
            ErrorStatus errorStatus = new ErrorStatus();
            errorStatus.errorCode = in.readInt();
            errorStatus.errorDesc = in.readString();
            return errorStatus;
        }

        @Override
        public ErrorStatus[] newArray(int size) {
            return new ErrorStatus[size];
        }
    };

    public int getErrorCode() {
        return this.errorCode;
    }
}
