/*
 * Describes a model subscription as a business domain, an engine type and a list of AiModelBean
 * entries, passed across Binder as a Parcelable, as in IModelCore's subscribe and unsubscribe
 * transactions.
 */
package com.huawei.hiai.pdk.aimodel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ModelUpInfo implements Parcelable {
    public static final Creator<ModelUpInfo> CREATOR = new Creator<ModelUpInfo>() {
        public ModelUpInfo createFromParcel(Parcel parcel) {
            return new ModelUpInfo(parcel);
        }

        public ModelUpInfo[] newArray(int size) {
            return new ModelUpInfo[size];
        }
    };
    private List<AiModelBean> mAiModelList = new ArrayList<>();
    private String mBusinessDomain;
    private String mEngineType;

    protected ModelUpInfo(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel parcel){
        mBusinessDomain = parcel.readString();
        mEngineType = parcel.readString();
        // readList appends to the existing list and needs AiModelBean's class loader to resolve
        // the class names that writeList records for each element.
        parcel.readList(mAiModelList, AiModelBean.class.getClassLoader());
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mBusinessDomain);
        parcel.writeString(mEngineType);
        parcel.writeList(mAiModelList);
    }

    public int describeContents() {
        return 0;
    }
}
