/*
 * Carries one model record, an origin id and a file path, across Binder; the CREATOR rebuilds
 * instances through the protected Parcel constructor, and IModelCore sends lists of them back to
 * callers.
 */
package com.huawei.hiai.pdk.aimodel;

import android.os.Parcel;
import android.os.Parcelable;

public class AiModelBean implements Parcelable {
    public static final Creator<AiModelBean> CREATOR = new Creator<AiModelBean>() {
        public AiModelBean createFromParcel(Parcel parcel) {
            return new AiModelBean(parcel);
        }

        public AiModelBean[] newArray(int size) {
            return new AiModelBean[size];
        }
    };
    private Long mOriginId;
    private String mFilePath;

    protected AiModelBean(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Fields are read in the order writeToParcel writes them, long then string; changing either
     * side alone misreads the parcel.
     */
    private void readFromParcel(Parcel parcel) {
        mOriginId = parcel.readLong();
        mFilePath = parcel.readString();
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(mOriginId);
        parcel.writeString(mFilePath);
    }

    public int describeContents() {
        return 0;
    }
}
