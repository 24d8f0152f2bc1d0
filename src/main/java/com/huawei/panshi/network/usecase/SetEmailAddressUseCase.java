/*
 * Submits a request built from the caller's two email values, expiry time, country and language
 * through the shared RequestAgent, and forwards the result unchanged to the use case's callback.
 * RequestValues can be built empty, copied from a CheckEmailAddressUseCase.RequestValues, or
 * rebuilt from a Parcel. The copy constructor fills email, expiry time, country and language,
 * while the second address comes only from setEmail or a Parcel.
 */
package com.huawei.panshi.network.usecase;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.network.networkkit.api.CheckEmailAddressUseCase2;
import com.huawei.panshi.foundation.network.base.RequestAgent;
import com.huawei.panshi.foundation.network.base.RequestCallback;
import com.huawei.panshi.foundation.network.base.RequestTask;
import com.huawei.panshi.foundation.usecase.UseCase;

/**
 * The SetEmailAddressUseCase UseCase
 */
public class SetEmailAddressUseCase extends UseCase<SetEmailAddressUseCase.RequestValues> {
    @Override
    protected void executeUseCase(RequestValues requestValues) {
        // Arguments go in the order email, expireTime, email2, countryCode, languageCode; email
        // and email2 are both strings, so swapping them compiles but changes the request.
        CheckEmailAddressUseCase2 requestChecking = new CheckEmailAddressUseCase2(
                requestValues.email, requestValues.expireTime, requestValues.email2, requestValues.countryCode, requestValues.languageCode);
        RequestAgent.getInstance(context)
                .addTask(new RequestTask.RequestTaskBuilder
                        (context, requestChecking, new EmailAddressCallback(context, getCallback())).build());
    }

    /**
     * RequestValues for the SetEmailAddressUseCase
     */
    public static final class RequestValues extends UseCase.RequestValues {
        /**
         * email2 is separate from the inherited email field. It is set through setEmail and
         * is carried in the parcel.
         */
        private String email2;
        /**
         * Left at 0 when the no-argument constructor is used.
         */
        private long expireTime;

        public RequestValues() {
        }


        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order email, expireTime, countryCode, languageCode, email2 must match the Parcel
            // constructor.
            dest.writeString(this.email);
            dest.writeLong(this.expireTime);
            dest.writeString(this.countryCode);
            dest.writeString(this.languageCode);
            dest.writeString(this.email2);
        }

        public RequestValues(CheckEmailAddressUseCase.RequestValues request) {
            this.email = request.getEmail();
            // The source's timestamp becomes expireTime; email2 is not copied and stays null until
            // setEmail is called.
            this.expireTime = request.getTimeStamp();
            this.countryCode = request.getCountryCode();
            this.languageCode = request.getLanguageCode();

        }

        /**
         * Returns email2, not the inherited email field that the copy constructor fills.
         */
        public String getEmail() {
            return email2;
        }

        public void setEmail(String email) {
            this.email2 = email;
        }

        /**
         * Reads back in the same order writeToParcel uses, with readLong for the long expireTime.
         */
        public RequestValues(Parcel in) {
            this.email = in.readString();
            this.expireTime = in.readLong();
            this.countryCode = in.readString();
            this.languageCode = in.readString();
            this.email2 = in.readString();

        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<RequestValues> CREATOR = new Parcelable.Creator<RequestValues>() {
            @Override
            public RequestValues createFromParcel(Parcel source) {
                return new RequestValues(source);
            }

            @Override
            public RequestValues[] newArray(int size) {
                return new RequestValues[size];
            }
        };
    }

    /**
     * EmailAddressCallback
     */
    static class EmailAddressCallback extends RequestCallback {
        /**
         * Must be non-null, since both outcomes call it directly without logging or analytics.
         */
        private UseCaseCallback callback;

        EmailAddressCallback(Context context, UseCaseCallback callback) {
            super(context);
            this.callback = callback;
        }


        @Override
        public void onFail(Bundle errorMessage) {
            callback.onError(errorMessage);
        }

        @Override
        public void onSuccess(Bundle response) {
            callback.onSuccess(response);
        }
    }
}
