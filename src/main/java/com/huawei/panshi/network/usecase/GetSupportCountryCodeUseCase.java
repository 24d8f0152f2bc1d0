/*
 * Requests the supported country codes. executeUseCase logs, builds a country-support request from
 * the token, request time, country code and language code, keeps it in a field and adds it to the
 * request agent. The inner callback reads back into the use case for both the stored request and
 * the current callback. So results go out through whatever callback is set when the response
 * arrives. Request values parcel three strings and then the time.
 */
package com.huawei.panshi.network.usecase;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.huawei.hms.network.networkkit.api.CountrySupportHttpRequest;
import com.huawei.hms.network.networkkit.api.NetworkLogger;
import com.huawei.panshi.foundation.network.base.RequestAgent;
import com.huawei.panshi.foundation.network.base.RequestCallback;
import com.huawei.panshi.foundation.network.base.RequestTask;
import com.huawei.panshi.foundation.usecase.UseCase;

/**
 * Get the supported country codes.
 */
public class GetSupportCountryCodeUseCase extends UseCase<GetSupportCountryCodeUseCase.RequestValues> {
    /**
     * Overwritten by each executeUseCase call. The callback reads it when the response comes, so
     * it holds the latest request.
     */
    private CountrySupportHttpRequest request;

    @Override
    protected void executeUseCase(RequestValues requestValues) {
        NetworkLogger.logInfo(GetSupportCountryCodeUseCase.class.getSimpleName(),
                GetSupportCountryCodeUseCase.class.getSimpleName(), true);
        request = new CountrySupportHttpRequest(requestValues.accessToken, requestValues.requestTime, requestValues.countryCode, requestValues.languageCode);
        RequestTask task = new RequestTask.RequestTaskBuilder(context, request, new CountryCodeCallback(context)).build();
        RequestAgent.getInstance(context).addTask(task);
    }

    /**
     * Not static, so it can call the outer getCallback() and read request. Unlike the other
     * adapters, it keeps no callback of its own.
     */
    class CountryCodeCallback extends RequestCallback {
        public CountryCodeCallback(Context context) {
            super(context);
        }

        @Override
        public void onSuccess(Bundle response) {
            // The Bundle from the request layer is not forwarded. Both success and failure pass
            // request.getRequestBundle() from the stored request instead.
            getCallback().onSuccess(request.getRequestBundle());
        }

        @Override
        public void onFail(Bundle errorBundle) {
            getCallback().onError(request.getRequestBundle());
        }
    }

    /**
     * Country code request values
     */
    public static final class RequestValues extends UseCase.RequestValues {
        private long requestTime;

        /**
         * get country code request values.
         *
         * @param token       access token.
         * @param requestTime user request time.
         * @param countryCode country code.
         * @param languageCode language code.
         */
        public RequestValues(String token, long requestTime, String countryCode, String languageCode) {
            this.accessToken = token;
            this.requestTime = requestTime;
            this.countryCode = countryCode;
            this.languageCode = languageCode;
        }

        /**
         * Writes requestTime last, after the three strings, and the Parcel constructor reads it
         * last too. Email, mail address and device id are not written.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(accessToken);
            dest.writeString(countryCode);
            dest.writeString(languageCode);
            dest.writeLong(requestTime);
        }

        protected RequestValues(Parcel in) {
            accessToken = in.readString();
            countryCode = in.readString();
            languageCode = in.readString();
            requestTime = in.readLong();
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
