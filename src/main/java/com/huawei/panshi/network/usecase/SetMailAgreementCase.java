/*
 * Sends a request that sets a mail agreement's state for a given type, email and country, queues
 * it through the shared RequestAgent, and passes the outcome to the use case's callback.
 * executeUseCase builds the request and a MailAgreementCallback, wraps them in a RequestTask and
 * queues it. The agent then calls onSuccess or onFail, each of which logs and, if a callback is
 * present, forwards the bundle. RequestValues is Parcelable and carries two int agreement fields
 * plus the inherited email and countryCode.
 */
package com.huawei.panshi.network.usecase;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.huawei.hms.network.networkkit.api.SetMailAgreementRequest;
import com.huawei.hms.network.networkkit.api.NetworkLogger;
import com.huawei.panshi.foundation.network.base.RequestAgent;
import com.huawei.panshi.foundation.network.base.RequestCallback;
import com.huawei.panshi.foundation.network.base.RequestTask;
import com.huawei.panshi.foundation.usecase.UseCase;

/**
 * SetMailAgreementCase use case
 */
public class SetMailAgreementCase extends UseCase<SetMailAgreementCase.RequestValues> {
    private static final String TAG = "SetMailAgreementCase";

    @Override
    protected void executeUseCase(RequestValues requestValues) {

        // SetMailAgreementRequest takes the type before the state, then email and countryCode. The
        // language code is not passed.
        SetMailAgreementRequest request = new SetMailAgreementRequest(requestValues.agreementType, requestValues.agreementState, requestValues.email, requestValues.countryCode);
        RequestCallback callback = new MailAgreementCallback(context, getCallback());
        RequestTask requestTask = new RequestTask.RequestTaskBuilder(context, request, callback).build();
        RequestAgent.getInstance(context).addTask(requestTask);
    }

    /**
     * Request values
     */
    public static final class RequestValues extends UseCase.RequestValues {
        private int agreementState;
        private int agreementType;

        /**
         * Takes the type before the state, matching the request constructor; both are int, so
         * swapping them compiles without complaint.
         */
        public RequestValues(int agreementType, int agreementState, String email, String countryCode) {
            this.agreementState = agreementState;
            this.agreementType = agreementType;
            this.email = email;
            this.countryCode = countryCode;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order email, countryCode, agreementState, agreementType must match the
            // Parcel constructor; if the two ints were swapped they would still be read without
            // error.
            dest.writeString(this.email);
            dest.writeString(this.countryCode);
            dest.writeInt(this.agreementState);
            dest.writeInt(this.agreementType);
        }

        protected RequestValues(Parcel in) {
            this.email = in.readString();
            this.countryCode = in.readString();
            this.agreementState = in.readInt();
            this.agreementType = in.readInt();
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

    /**
     * A non-static inner class, so each instance keeps a reference to the enclosing use case; it
     * still receives the result callback explicitly.
     */
    private final class MailAgreementCallback extends RequestCallback {
        private UseCaseCallback callback;

        MailAgreementCallback(Context context, UseCaseCallback callback) {
            super(context);
            this.callback = callback;
        }

        @Override
        public void onFail(Bundle errorMessage) {
            NetworkLogger.logInfo(TAG, "set mail agreement onFail", false);
            if (callback != null) {
                callback.onError(errorMessage);
            }
        }

        @Override
        public void onSuccess(Bundle response) {
            // The response bundle is forwarded unchanged, and only when a callback was supplied.
            NetworkLogger.logInfo(TAG, "set mail agreement onSuccess", false);
            if (callback != null) {
                callback.onSuccess(response);
            }
        }
    }

}
