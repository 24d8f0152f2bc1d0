/*
 * Parcelable request values that add a region code to the shared request fields. Instances come
 * only from a Parcel, through CREATOR, because the only constructor takes one.
 */
package com.huawei.panshi.network.usecase;

import android.os.Parcel;

import com.huawei.panshi.foundation.usecase.UseCase;

/**
 * Global config request values
 */
public final class GetGlobalCfgUseCase$RequestValues extends UseCase.RequestValues {
    /**
     * 地域码
     */
    private String regionCode;

    /**
     * Reads token, country, language and region in the same order writeToParcel writes them. A
     * different order would swap values between fields.
     */
    protected GetGlobalCfgUseCase$RequestValues(Parcel in) {
        this.accessToken = in.readString();
        this.countryCode = in.readString();
        this.languageCode = in.readString();
        this.regionCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.accessToken);
        dest.writeString(this.countryCode);
        dest.writeString(this.languageCode);
        dest.writeString(this.regionCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GetGlobalCfgUseCase$RequestValues> CREATOR = new Creator<GetGlobalCfgUseCase$RequestValues>() {
        @Override
        public GetGlobalCfgUseCase$RequestValues createFromParcel(Parcel in) {
            return new GetGlobalCfgUseCase$RequestValues(in);
        }

        @Override
        public GetGlobalCfgUseCase$RequestValues[] newArray(int size) {
            return new GetGlobalCfgUseCase$RequestValues[size];
        }
    };
}
