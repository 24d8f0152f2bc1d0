// Stands in for the vendor's AI service kit (HiAI) data service: a filter's comparison.
package com.huawei.hiai.pdk.dataservice.orm.bean.operator;

import android.os.Parcel;
import android.os.Parcelable;

public enum IdsOperator implements Parcelable {
    EQUAL, NOT_EQUAL, GREATER, LESS, LIKE;

    public static final Creator<IdsOperator> CREATOR = new Creator<IdsOperator>() {
        @Override
        public IdsOperator createFromParcel(Parcel in) {
            return valueOf(in.readString());
        }

        @Override
        public IdsOperator[] newArray(int size) {
            return new IdsOperator[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }
}
