/*
 * Wraps a list of IdsResponseData with an overall return code and description for passing through
 * a Parcel. Writing puts the code first, then the description, then the list. The Parcel
 * constructor reads in that same order, so a change to one side must be made to the other.
 */
package com.huawei.hiai.pdk.dataservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class IdsResponseDataBatch implements Parcelable {
    private List<IdsResponseData> mIdsResponseDataList = new ArrayList<>();
    private int mRetCode;
    private String mDescription;

    public IdsResponseDataBatch() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected IdsResponseDataBatch(Parcel in) {
        mRetCode = in.readInt();
        mDescription = in.readString();
        // This list goes through writeList and readArrayList, which record each element's class,
        // so the class loader passed here must be able to load IdsResponseData.
        mIdsResponseDataList = in.readArrayList(IdsResponseDataBatch.class.getClassLoader());
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mRetCode);
        dest.writeString(mDescription);
        dest.writeList(mIdsResponseDataList);
    }

    public static final Creator<IdsResponseDataBatch> CREATOR = new Creator<IdsResponseDataBatch>() {
        @Override
        public IdsResponseDataBatch createFromParcel(Parcel source) {
            return new IdsResponseDataBatch(source);
        }

        @Override
        public IdsResponseDataBatch[] newArray(int size) {
            return new IdsResponseDataBatch[size];
        }
    };
}
