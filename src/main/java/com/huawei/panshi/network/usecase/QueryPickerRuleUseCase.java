/*
 * Queues a picker-rule query through the shared RequestAgent and reports the outcome to the use
 * case's callback. The request is kept in a field of the use case, and the inner
 * PickerRuleCallback reads that field when the agent calls back. As a result, both success and
 * failure hand the caller the request's own bundle rather than the bundle the agent delivers.
 */
package com.huawei.panshi.network.usecase;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.huawei.hms.network.networkkit.api.QueryPickerRuleRequest;
import com.huawei.hms.network.networkkit.api.NetworkLogger;
import com.huawei.panshi.foundation.network.base.RequestAgent;
import com.huawei.panshi.foundation.network.base.RequestCallback;
import com.huawei.panshi.foundation.network.base.RequestTask;
import com.huawei.panshi.foundation.usecase.UseCase;

/**
 * The QueryPickerRuleUseCase UseCase
 */
public class QueryPickerRuleUseCase extends UseCase<QueryPickerRuleUseCase.RequestValues> {
    private static final String TAG = "QueryPickerRuleUseCase";

    /**
     * Replaced on every execution; the callback reads whichever request this field holds at the
     * moment it fires.
     */
    private QueryPickerRuleRequest request;


    @Override
    protected void executeUseCase(RequestValues requestValues) {
        NetworkLogger.logInfo(TAG, "QueryPickerRuleUseCase", true);
        request = new QueryPickerRuleRequest("", "");
        RequestAgent.getInstance(context)
                .addTask(new RequestTask.RequestTaskBuilder(context, request, new PickerRuleCallback(context)).build());
    }

    /**
     * PickerRuleCallback
     */
    class PickerRuleCallback extends RequestCallback {

        public PickerRuleCallback(Context context) {
            super(context);
        }

        @Override
        public void onFail(Bundle errorMessage) {
            getCallback().onError(request.getRequestBundle());
        }

        @Override
        public void onSuccess(Bundle response) {
            getCallback().onSuccess(request.getRequestBundle());
        }
    }

    /**
     * RequestValues for the QueryPickerRuleUseCase
     */
    public static final class RequestValues extends UseCase.RequestValues {

        public RequestValues() {
        }


        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Carries no data, so nothing is written; the Parcel constructor correspondingly reads
         * nothing, and the two must stay symmetric.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        protected RequestValues(Parcel in) {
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
