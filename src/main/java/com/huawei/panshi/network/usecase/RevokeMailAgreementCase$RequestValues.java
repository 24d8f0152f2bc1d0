/*
 * Parcelable input values for revoking a mail agreement: email, countryCode and languageCode
 * inherited from UseCase.RequestValues, plus a SignInfo. The only constructor here reads from a
 * Parcel, so instances are created through CREATOR.
 */
package com.huawei.panshi.network.usecase;

import android.os.Parcel;

import com.huawei.panshi.agreement.SignInfo;
import com.huawei.panshi.foundation.usecase.UseCase;

public final class RevokeMailAgreementCase$RequestValues extends UseCase.RequestValues {
    private SignInfo signInfo;

    protected RevokeMailAgreementCase$RequestValues(Parcel in) {
        email = in.readString();
        countryCode = in.readString();
        languageCode = in.readString();
        // SignInfo's own class loader is passed so the nested Parcelable can be instantiated while
        // reading.
        signInfo = in.readParcelable(SignInfo.class.getClassLoader());
    }

    public static final Creator<RevokeMailAgreementCase$RequestValues> CREATOR = new Creator<RevokeMailAgreementCase$RequestValues>() {
        @Override
        public RevokeMailAgreementCase$RequestValues createFromParcel(Parcel in) {
            return new RevokeMailAgreementCase$RequestValues(in);
        }

        @Override
        public RevokeMailAgreementCase$RequestValues[] newArray(int size) {
            return new RevokeMailAgreementCase$RequestValues[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order email, countryCode, languageCode, signInfo must match the Parcel
        // constructor's read order.
        dest.writeString(email);
        dest.writeString(this.countryCode);
        dest.writeString(languageCode);
        dest.writeParcelable(signInfo, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
