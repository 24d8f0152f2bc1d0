/*
 * Holds one response (a data type, a return code, a description and a list of
 * IdsMainData.IdsDataValues) and moves it through a Parcel. writeToParcel and the Parcel
 * constructor must keep the same order: string, int, string, then the typed list. If the orders
 * differ, every field after the first mismatch is read from the wrong bytes.
 */
package com.huawei.hiai.pdk.dataservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class IdsResponseData implements Parcelable {
    private List<IdsMainData.IdsDataValues> mIdsDataValues = new ArrayList<>();
    private String mDataType;
    private int mRetCode;
    private String mDescription;

    public IdsResponseData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected IdsResponseData(Parcel in) {
        mDataType = in.readString();
        mRetCode = in.readInt();
        mDescription = in.readString();
        // createTypedArrayList pairs with writeTypedList: the parcel holds no element class names,
        // so IdsDataValues.CREATOR rebuilds each element.
        mIdsDataValues = in.createTypedArrayList(IdsMainData.IdsDataValues.CREATOR);
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDataType);
        dest.writeInt(mRetCode);
        dest.writeString(mDescription);
        dest.writeTypedList(mIdsDataValues);
    }

    public static final Creator<IdsResponseData> CREATOR = new Creator<IdsResponseData>() {
        @Override
        public IdsResponseData createFromParcel(Parcel source) {
            return new IdsResponseData(source);
        }

        @Override
        public IdsResponseData[] newArray(int size) {
            return new IdsResponseData[size];
        }
    };
}
