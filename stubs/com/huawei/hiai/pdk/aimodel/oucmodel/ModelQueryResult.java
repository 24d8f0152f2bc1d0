// Stands in for the vendor's AI service kit (HiAI): the state of an AI model (name and status code).
package com.huawei.hiai.pdk.aimodel.oucmodel;

import android.os.Parcel;
import android.os.Parcelable;

public class ModelQueryResult implements Parcelable {
    public static final Creator<ModelQueryResult> CREATOR = new Creator<ModelQueryResult>() {
        @Override
        public ModelQueryResult createFromParcel(Parcel in) {
            return new ModelQueryResult(in.readString(), in.readInt());
        }

        @Override
        public ModelQueryResult[] newArray(int size) {
            return new ModelQueryResult[size];
        }
    };

    private final String name;
    private final int status;

    public ModelQueryResult(String name, int status) {
        this.name = name;
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(status);
    }
}
