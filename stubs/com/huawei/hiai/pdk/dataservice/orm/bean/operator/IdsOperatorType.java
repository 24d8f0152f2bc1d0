// Stands in for the vendor's AI service kit (HiAI) data service: how a filter joins the previous one.
package com.huawei.hiai.pdk.dataservice.orm.bean.operator;

import android.os.Parcel;
import android.os.Parcelable;

public enum IdsOperatorType implements Parcelable {
    AND, OR;

    public static final Creator<IdsOperatorType> CREATOR = new Creator<IdsOperatorType>() {
        @Override
        public IdsOperatorType createFromParcel(Parcel in) {
            return valueOf(in.readString());
        }

        @Override
        public IdsOperatorType[] newArray(int size) {
            return new IdsOperatorType[size];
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
