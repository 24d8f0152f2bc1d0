/*
 * Carries a list of IdsRequestData through a Parcel as one unit. writeToParcel writes the list,
 * and the Parcel constructor, reached through CREATOR, reads it back, so the list is the whole
 * content of the parcel on both sides.
 */
package com.huawei.hiai.pdk.dataservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class IdsRequestDataBatch implements Parcelable {
    private List<IdsRequestData> mIdsRequestDataList = new ArrayList<>();

    public IdsRequestDataBatch() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected IdsRequestDataBatch(Parcel in) {
        // readArrayList builds a new list from the values writeList recorded and uses this class's
        // loader to load each element's class; the result replaces the empty default list.
        mIdsRequestDataList = in.readArrayList(IdsRequestDataBatch.class.getClassLoader());
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(mIdsRequestDataList);
    }

    public static final Creator<IdsRequestDataBatch> CREATOR = new Creator<IdsRequestDataBatch>() {
        @Override
        public IdsRequestDataBatch createFromParcel(Parcel source) {
            return new IdsRequestDataBatch(source);
        }

        @Override
        public IdsRequestDataBatch[] newArray(int size) {
            return new IdsRequestDataBatch[size];
        }
    };
}
