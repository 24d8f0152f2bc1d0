/*
 * Sends a mail-status update for an email, country and language through the shared RequestAgent
 * and relays the outcome to the use case's callback. executeUseCase builds the request and queues
 * a task with a SetMailStatusCallback. On failure the callback first forwards the error bundle and
 * then reports an analytics event from that bundle's retCode and retDesc. RequestValues is
 * Parcelable and carries the status plus the inherited email, countryCode and languageCode.
 */
package com.huawei.panshi.network.usecase;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.huawei.hms.network.networkkit.api.SetMailStatusRequest;
import com.huawei.hms.network.networkkit.api.AnalyticsReporter;
import com.huawei.hms.network.networkkit.api.AnalyticsEvent;
import com.huawei.hms.network.networkkit.api.NetworkLogger;
import com.huawei.panshi.foundation.network.base.RequestAgent;
import com.huawei.panshi.foundation.network.base.RequestCallback;
import com.huawei.panshi.foundation.network.base.RequestTask;
import com.huawei.panshi.foundation.usecase.UseCase;

/**
 * The SetMailStatusUseCase UseCase
 */
public class SetMailStatusUseCase extends UseCase<SetMailStatusUseCase.RequestValues> {
    private static final String TAG = "SetMailStatusUseCase";

    @Override
    protected void executeUseCase(RequestValues requestValues) {
        // The request arguments are status, email, countryCode, languageCode, the same order the
        // RequestValues constructor uses.
        SetMailStatusRequest request = new SetMailStatusRequest(requestValues.status, requestValues.email, requestValues.countryCode, requestValues.languageCode);
        RequestAgent.getInstance(context)
                .addTask(new RequestTask.RequestTaskBuilder
                        (context, request, new SetMailStatusCallback(context, getCallback())).build());
    }

    static class SetMailStatusCallback extends RequestCallback {
        /**
         * Both outcomes call this without a null check, so the use case's callback must be set
         * before execution.
         */
        private UseCaseCallback callback;

        public SetMailStatusCallback(Context context, UseCaseCallback callback) {
            super(context);
            this.callback = callback;
        }

        @Override
        public void onFail(Bundle errorMessage) {
            NetworkLogger.logInfo(TAG, "SetMailStatusCallback onFail", true);
            callback.onError(errorMessage);
            // Bundle.getInt yields 0 and getString yields null when the key is absent, so an error
            // bundle without these keys reports code 0 with no description.
            AnalyticsReporter.getInstance().report(new AnalyticsEvent("PETAL_MAIL_SET_STATUS")
                    .setErrorCode(errorMessage.getInt("retCode"))
                    .setErrorDesc(errorMessage.getString("retDesc")));
        }

        @Override
        public void onSuccess(Bundle transferData) {
            NetworkLogger.logInfo(TAG, "SetMailStatusCallback onSuccess", true);
            // Success data is forwarded unchanged, with no analytics event.
            callback.onSuccess(transferData);
        }
    }

    /**
     * RequestValues for the SetMailStatusUseCase
     */
    public static final class RequestValues extends UseCase.RequestValues {
        private String status;

        /**
         * The constructor order status, email differs from the parcel order email, status. All
         * four values are strings, so a mismatch between writeToParcel and the Parcel constructor
         * would swap values silently.
         */
        public RequestValues(String status, String email, String countryCode, String languageCode) {
            this.status = status;
            this.email = email;
            this.countryCode = countryCode;
            this.languageCode = languageCode;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Email, status, countryCode and languageCode are parceled in that order.
            dest.writeString(this.email);
            dest.writeString(this.status);
            dest.writeString(this.countryCode);
            dest.writeString(this.languageCode);
        }

        protected RequestValues(Parcel in) {
            this.email = in.readString();
            // The read order must stay email, status, countryCode, languageCode, matching writeToParcel.
            this.status = in.readString();
            this.countryCode = in.readString();
            this.languageCode = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<RequestValues> CREATOR = new Creator<RequestValues>() {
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
