/*
 * Fetches a client configuration entry by key, version and locale. executeUseCase builds the
 * request from these three values and adds it to the request agent. The callback adapter passes
 * the Bundle from success or failure to the use case callback unchanged. The request values carry
 * their own three fields and parcel only those.
 */
package com.huawei.panshi.network.usecase;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.huawei.hms.network.networkkit.api.GetClientCfgRequest;
import com.huawei.panshi.foundation.network.base.RequestAgent;
import com.huawei.panshi.foundation.network.base.RequestCallback;
import com.huawei.panshi.foundation.network.base.RequestTask;
import com.huawei.panshi.foundation.usecase.UseCase;

/**
 * Gets the client configuration.
 */
public class GetClientCfgUseCase extends UseCase<GetClientCfgUseCase.RequestValues> {

    @Override
    protected void executeUseCase(RequestValues requestValues) {
        // Reads the private fields of the nested RequestValues directly, which Java allows inside
        // the enclosing class. The inherited token, country and language fields are not used.
        GetClientCfgRequest request = new GetClientCfgRequest(requestValues.cfgKey, requestValues.cfgVersion, requestValues.cfgLocale);
        RequestTask task = new RequestTask.RequestTaskBuilder(context, request, new GetClientCfgCallback(context, getCallback())).build();
        RequestAgent.getInstance(context).addTask(task);
    }

    static class GetClientCfgCallback extends RequestCallback {
        private UseCaseCallback callback;

        GetClientCfgCallback(Context context, UseCaseCallback callback) {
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
     * Real request values
     */
    public static final class RequestValues extends UseCase.RequestValues {
        /**
         * cfg locale.
         */
        private String cfgLocale;
        /**
         * cfg key.
         */
        private String cfgKey;
        /**
         * which version
         */
        private long cfgVersion;

        /**
         * @param cfgKey     cfg key.
         * @param cfgVersion which version
         * @param cfgLocale cfg locale.
         */
        public RequestValues(String cfgKey, long cfgVersion, String cfgLocale) {
            this.cfgLocale = cfgLocale;
            this.cfgKey = cfgKey;
            this.cfgVersion = cfgVersion;
        }

        /**
         * The order is key, version as a long, then locale, and the Parcel constructor reads the
         * same sequence. The inherited fields are not written, so an unparceled copy has "" for
         * the token, country code and language code.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.cfgKey);
            dest.writeLong(this.cfgVersion);
            dest.writeString(this.cfgLocale);
        }

        /**
         * Protected, so code outside gets instances from a Parcel through CREATOR or through the
         * public constructor.
         */
        protected RequestValues(Parcel in) {
            this.cfgKey = in.readString();
            this.cfgVersion = in.readLong();
            this.cfgLocale = in.readString();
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
