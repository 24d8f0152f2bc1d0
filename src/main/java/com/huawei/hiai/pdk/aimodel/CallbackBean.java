/*
 * Reports a change set of model origin ids split into deleted, inserted and updated lists, sent
 * across Binder to an observer callback; the writer and the reader share one fixed field layout.
 */
package com.huawei.hiai.pdk.aimodel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class CallbackBean implements Parcelable{

    /**
     * The lists start empty because readList appends into an existing list rather than replacing
     * it.
     */
    private List<Long> mDeleteOriginIds = new ArrayList<>();
    private List<Long> mInsertOriginIds = new ArrayList<>();
    private List<Long> mUpdateOriginIds = new ArrayList<>();

    public static final Parcelable.Creator<CallbackBean> CREATOR = new Parcelable.Creator<CallbackBean>() {
            public CallbackBean createFromParcel(Parcel parcel) {
                return new CallbackBean(parcel);
            }

            public CallbackBean[] newArray(int size) {
                return new CallbackBean[size];
            }
    };

    public CallbackBean(){
    }

    protected CallbackBean(Parcel in){
        readFromParcel(in);
    }

    private void readFromParcel(Parcel parcel ){
        // The leading string (operation) is skipped.
        parcel.readString();
        parcel.readList(mDeleteOriginIds, Long.class.getClassLoader());
        parcel.readList(mInsertOriginIds, Long.class.getClassLoader());
        parcel.readList(mUpdateOriginIds, Long.class.getClassLoader());
    }

    public void writeToParcel(Parcel dest, int flags) {
        // A null placeholder fills the leading string slot so the layout matches readFromParcel,
        // which discards that string before reading the three lists.
        dest.writeString(null);
        dest.writeList(mDeleteOriginIds);
        dest.writeList(mInsertOriginIds);
        dest.writeList(mUpdateOriginIds);
    }

    public int describeContents() {
        return 0;
    }
}
