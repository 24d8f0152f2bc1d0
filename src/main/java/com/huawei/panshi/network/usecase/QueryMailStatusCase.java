/*
 * Queries the status of a mail account for a given account ID, email, country and language by
 * queuing a network task, and relays the outcome to the use case's callback. executeUseCase builds
 * the request, hands it to a QueryMailStatusCallback and adds a task to the shared RequestAgent,
 * which later invokes onSuccess or onFail. On failure the callback chooses between the request's
 * own bundle and the failure bundle before reporting an analytics event. RequestValues carries the
 * four inputs and is Parcelable, so it can be written to a Parcel and rebuilt from one.
 */
package com.huawei.panshi.network.usecase;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.network.networkkit.api.QueryMailStatusRequest;
import com.huawei.hms.network.networkkit.api.AnalyticsReporter;
import com.huawei.hms.network.networkkit.api.AnalyticsEvent;
import com.huawei.hms.network.networkkit.api.NetworkLogger;
import com.huawei.panshi.foundation.network.base.RequestAgent;
import com.huawei.panshi.foundation.network.base.RequestCallback;
import com.huawei.panshi.foundation.network.base.RequestTask;
import com.huawei.panshi.foundation.usecase.UseCase;

/**
 * The QueryMailStatusCase UseCase
 */
public class QueryMailStatusCase extends UseCase<QueryMailStatusCase.RequestValues> {
    private static final String TAG = "QueryMailStatusCase";

    @Override
    public void executeUseCase(RequestValues requestValues) {
        NetworkLogger.logInfo(TAG, "executeUseCase ", true);
        // The request takes its inputs in the same order the RequestValues constructor uses:
        // accountId, email, countryCode, languageCode.
        QueryMailStatusRequest request = new QueryMailStatusRequest(requestValues.accountId,
                requestValues.email, requestValues.countryCode, requestValues.languageCode);
        QueryMailStatusCallback queryCallback = new QueryMailStatusCallback(context, getCallback());
        // Must be set before the task is queued, because the first step of onFail reads the
        // request's bundle through this field.
        queryCallback.request = request;
        RequestAgent.getInstance(context).addTask(new RequestTask.RequestTaskBuilder
                (context, request, queryCallback).build());
    }

    /**
     * This class is static, so it holds no reference to the use case and reaches the request only
     * through its own field, set by the execution that created it.
     */
    static class QueryMailStatusCallback extends RequestCallback {
        /**
         * The use case's result callback, captured at construction; both onSuccess and onFail
         * forward their outcome here.
         */
        private UseCaseCallback callback;

        private QueryMailStatusRequest request;

        public QueryMailStatusCallback(Context context, UseCaseCallback callback) {
            super(context);
            this.callback = callback;
        }

        @Override
        public void onFail(Bundle errorMessage) {
            Bundle bundle = request.getRequestBundle();
            // If either bundle is null, the caller gets whichever bundle is available and no
            // failure event is reported.
            if (bundle == null || errorMessage == null) {
                NetworkLogger.logError(TAG, "The bundle is null!", true);
                callback.onError(errorMessage != null ? errorMessage
                        : (bundle != null ? bundle : new Bundle()));
                return;
            }
            // A non-zero result code on the request itself takes precedence over the failure data
            int retCode = bundle.getInt("retCode");
            // Bundle.getInt returns 0 for a missing key, so a request bundle without retCode also
            // sends errorMessage to the caller. For example, a request retCode of 3 with a failure
            // retCode of 500 sends the request bundle to the caller, while the event below still
            // records 500.
            if (retCode == 0) {
                callback.onError(errorMessage);
            } else {
                callback.onError(bundle);
            }
            NetworkLogger.logInfo(TAG, "onFail valiant ", true);
            // The analytics event always reads retCode and retDesc from errorMessage, whichever
            // bundle went to the caller.
            AnalyticsReporter.getInstance().report(new AnalyticsEvent("PETAL_MAIL_QUERY_STATUS")
                    .setErrorCode(errorMessage.getInt("retCode"))
                    .setErrorDesc(errorMessage.getString("retDesc")));
        }

        @Override
        public void onSuccess(Bundle transferData) {
            NetworkLogger.logInfo(TAG, "onSuccess valiant ", true);
            // The transfer data is passed through unchanged.
            callback.onSuccess(transferData);
        }
    }

    /**
     * RequestValues for the QueryMailStatusCase
     */
    public static final class RequestValues extends UseCase.RequestValues {
        /**
         * Only accountId is declared here; email, countryCode and languageCode are inherited from
         * UseCase.RequestValues.
         */
        private String accountId;

        public RequestValues(String accountId, String email, String countryCode, String languageCode) {
            this.accountId = accountId;
            this.email = email;
            this.countryCode = countryCode;
            this.languageCode = languageCode;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order accountId, email, countryCode, languageCode must match the Parcel
            // constructor, because Parcel values are read back by position.
            dest.writeString(this.accountId);
            dest.writeString(this.email);
            dest.writeString(this.countryCode);
            dest.writeString(this.languageCode);
        }

        protected RequestValues(Parcel in) {
            this.accountId = in.readString();
            this.email = in.readString();
            this.countryCode = in.readString();
            this.languageCode = in.readString();
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are reported.
            return 0;
        }

        /**
         * Required by Parcelable to rebuild instances through the Parcel constructor.
         */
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
}
