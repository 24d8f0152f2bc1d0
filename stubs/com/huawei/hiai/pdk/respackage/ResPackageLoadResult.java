// Stands in for the vendor's AI service kit (HiAI): the load state of a resource package (name and status code).
package com.huawei.hiai.pdk.respackage;

import android.os.Parcel;
import android.os.Parcelable;

public class ResPackageLoadResult implements Parcelable {
    public static final Creator<ResPackageLoadResult> CREATOR = new Creator<ResPackageLoadResult>() {
        @Override
        public ResPackageLoadResult createFromParcel(Parcel in) {
            return new ResPackageLoadResult(in.readString(), in.readInt());
        }

        @Override
        public ResPackageLoadResult[] newArray(int size) {
            return new ResPackageLoadResult[size];
        }
    };

    private final String name;
    private final int status;

    public ResPackageLoadResult(String name, int status) {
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
