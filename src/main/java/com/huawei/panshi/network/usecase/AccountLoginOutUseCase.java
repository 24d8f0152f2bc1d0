/*
 * Logs an account out. It builds a logout HTTP request from the token, mail address, device id,
 * country code and language code, then adds it to the request agent's queue. A callback adapter
 * turns the request layer's onSuccess and onFail into the use case callback's onSuccess and
 * onError and passes each Bundle unchanged. Request values cross a Parcel as five strings.
 */
package com.huawei.panshi.network.usecase;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.huawei.hms.network.networkkit.api.AccountLogoutHttpRequest;
import com.huawei.panshi.foundation.network.base.RequestAgent;
import com.huawei.panshi.foundation.network.base.RequestCallback;
import com.huawei.panshi.foundation.network.base.RequestTask;
import com.huawei.panshi.foundation.usecase.UseCase;

/**
 * Logs the account out.
 */
public class AccountLoginOutUseCase extends UseCase<AccountLoginOutUseCase.RequestValues> {

    @Override
    protected void executeUseCase(RequestValues requestValues) {
        AccountLogoutHttpRequest request = new AccountLogoutHttpRequest(requestValues.accessToken,
                requestValues.mailAddress, requestValues.deviceId, requestValues.countryCode, requestValues.languageCode);
        // getCallback() is read here, so setCallback must run before execution, as
        // UseCaseHandler.execute does. A null callback would fail only when the response arrives.
        RequestTask task = new RequestTask.RequestTaskBuilder(context, request,
                new AccountLoginOutCallback(context, getCallback()))
                .build();
        RequestAgent.getInstance(context).addTask(task);
    }

    /**
     * Keeps the callback it was given when built, so a later setCallback on the use case does not
     * change where a request already added reports.
     */
    static class AccountLoginOutCallback extends RequestCallback {
        private UseCaseCallback callback;

        AccountLoginOutCallback(Context context, UseCaseCallback callback) {
            super(context);
            this.callback = callback;
        }

        @Override
        public void onSuccess(Bundle response) {
            callback.onSuccess(response);
        }

        @Override
        public void onFail(Bundle errorBundle) {
            callback.onError(errorBundle);
        }
    }

    /**
     * Logout request values
     */
    public static final class RequestValues extends UseCase.RequestValues {

        /**
         * logout request values.
         *
         * @param token  access token.
         * @param mailAddress account name
         * @param deviceId device id.
         * @param countryCode country code.
         * @param languageCode language code.
         */
        public RequestValues(String token, String mailAddress, String deviceId, String countryCode, String languageCode) {
            this.accessToken = token;
            this.mailAddress = mailAddress;
            this.deviceId = deviceId;
            this.countryCode = countryCode;
            this.languageCode = languageCode;
        }

        /**
         * Writes the five strings in the same order the Parcel constructor reads them. Email is
         * not written, so an unparceled copy keeps the base default "" for it.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(accessToken);
            dest.writeString(mailAddress);
            dest.writeString(deviceId);
            dest.writeString(countryCode);
            dest.writeString(languageCode);
        }

        public RequestValues(Parcel in) {
            accessToken = in.readString();
            mailAddress = in.readString();
            deviceId = in.readString();
            countryCode = in.readString();
            languageCode = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<RequestValues> CREATOR = new Creator<RequestValues>() {
            @Override
            public RequestValues createFromParcel(Parcel in) {
                return new RequestValues(in);
            }

            @Override
            public RequestValues[] newArray(int size) {
                return new RequestValues[size];
            }
        };
    }
}
