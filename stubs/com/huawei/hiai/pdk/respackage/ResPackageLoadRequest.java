// Stands in for the vendor's AI service kit (HiAI): a resource package to load (name and status code).
package com.huawei.hiai.pdk.respackage;

import android.os.Parcel;
import android.os.Parcelable;

public class ResPackageLoadRequest implements Parcelable {
    public static final Creator<ResPackageLoadRequest> CREATOR = new Creator<ResPackageLoadRequest>() {
        @Override
        public ResPackageLoadRequest createFromParcel(Parcel in) {
            return new ResPackageLoadRequest(in.readString(), in.readInt());
        }

        @Override
        public ResPackageLoadRequest[] newArray(int size) {
            return new ResPackageLoadRequest[size];
        }
    };

    private final String name;
    private final int status;

    public ResPackageLoadRequest(String name, int status) {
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
