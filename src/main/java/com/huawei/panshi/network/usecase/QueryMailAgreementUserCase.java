/*
 * Queries a mail agreement for an email address, with a country code and language code.
 * executeUseCase builds the request and adds it to the request agent. The callback adapter logs
 * each outcome and forwards the Bundle to the use case callback when one was given. On failure it
 * also reports an analytics event with the error code and description taken from the failure
 * Bundle. Request values parcel the email, country code and language code.
 */
package com.huawei.panshi.network.usecase;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.huawei.hms.network.networkkit.api.AnalyticsReporter;
import com.huawei.hms.network.networkkit.api.AnalyticsEvent;
import com.huawei.hms.network.networkkit.api.NetworkLogger;
import com.huawei.hms.network.networkkit.api.QueryMailAgreementRequest;
import com.huawei.panshi.foundation.network.base.RequestAgent;
import com.huawei.panshi.foundation.network.base.RequestCallback;
import com.huawei.panshi.foundation.network.base.RequestTask;
import com.huawei.panshi.foundation.usecase.UseCase;

public class QueryMailAgreementUserCase extends UseCase<QueryMailAgreementUserCase.RequestValues> {
    @Override
    protected void executeUseCase(RequestValues requestValues) {
        QueryMailAgreementRequest request = new QueryMailAgreementRequest(requestValues.email,
                requestValues.countryCode, requestValues.languageCode);
        // The callback is read now. If none was set, the adapter still logs and reports failures
        // but passes the result to no one.
        QueryMailAgreementCallback callback = new QueryMailAgreementCallback(context, getCallback());
        RequestTask task = new RequestTask.RequestTaskBuilder(context, request, callback).build();
        RequestAgent.getInstance(context).addTask(task);
    }

    static class QueryMailAgreementCallback extends RequestCallback {
        private UseCaseCallback callback;

        QueryMailAgreementCallback(Context context, UseCaseCallback callback) {
            super(context);
            this.callback = callback;
        }

        @Override
        public void onSuccess(Bundle mailBundle) {
            NetworkLogger.logInfo(QueryMailAgreementUserCase.class.getSimpleName(),
                    "QueryMailAgreementCallBack onSuccess", true);
            // Unlike the other adapters, this one checks for null, so a use case run without a
            // callback does not throw here.
            if (null != callback) {
                callback.onSuccess(mailBundle);
            }
        }

        @Override
        public void onFail(Bundle errorBundle) {
            NetworkLogger.logInfo(QueryMailAgreementUserCase.class.getSimpleName(),
                    "QueryMailAgreementCallBack onFail", true);
            if (null != callback) {
                callback.onError(errorBundle);
            }
            // Reported after the callback on every failure. Bundle.getInt gives 0 and getString
            // gives null when a key is absent, so a Bundle without "retCode" is reported with
            // error code 0. A null errorBundle would throw here.
            AnalyticsReporter.getInstance().report(new AnalyticsEvent("PETAL_MAIL_QUERY_AGREEMENT")
                    .setErrorCode(errorBundle.getInt("retCode"))
                    .setErrorDesc(errorBundle.getString("retDesc")));
        }
    }

    /**
     * Mail agreement query request values
     */
    public static final class RequestValues extends UseCase.RequestValues {
        /**
         * mail agreement query request values.
         *
         * @param email       mail address.
         * @param countryCode country code.
         * @param languageCode language code.
         */
        public RequestValues(String email, String countryCode, String languageCode) {
            this.email = email;
            this.countryCode = countryCode;
            this.languageCode = languageCode;
        }

        /**
         * Parcels email, country and language in the order the Parcel constructor reads them. The
         * other inherited fields stay "" on the copy.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(email);
            dest.writeString(countryCode);
            dest.writeString(languageCode);
        }

        public RequestValues(Parcel in) {
            this.email = in.readString();
            this.countryCode = in.readString();
            this.languageCode = in.readString();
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
