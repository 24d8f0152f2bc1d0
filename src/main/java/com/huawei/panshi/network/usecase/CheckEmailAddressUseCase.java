package com.huawei.panshi.network.usecase;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.huawei.hms.network.networkkit.api.CheckEmailAddressRequest;
import com.huawei.hms.network.networkkit.api.StringUtil;
import com.huawei.panshi.foundation.network.base.RequestAgent;
import com.huawei.panshi.foundation.network.base.RequestCallback;
import com.huawei.panshi.foundation.network.base.RequestTask;
import com.huawei.panshi.foundation.usecase.UseCase;

/**
 * Check the email address.
 */
public class CheckEmailAddressUseCase extends UseCase<CheckEmailAddressUseCase.RequestValues> {

    @Override
    protected void executeUseCase(RequestValues requestValues) {
        // checkCode is passed exactly as setCheckCode left it, and is null if it was never set.
        CheckEmailAddressRequest request = new CheckEmailAddressRequest(requestValues.getEmail(),
                requestValues.getTimeStamp(), requestValues.checkCode, requestValues.countryCode, requestValues.languageCode);
        RequestTask task = new RequestTask.RequestTaskBuilder(context, request, new CheckEmailCallback(context, getCallback()))
                .build();
        RequestAgent.getInstance(context).addTask(task);
    }

    static class CheckEmailCallback extends RequestCallback {
        private UseCaseCallback callback;

        CheckEmailCallback(Context context, UseCaseCallback callback) {
            super(context);
            this.callback = callback;
        }

        @Override
        public void onSuccess(Bundle response) {
            // Requires a callback to have been set on the use case; neither callback method checks
            // for null.
            callback.onSuccess(response);
        }

        @Override
        public void onFail(Bundle errorBundle) {
            callback.onError(errorBundle);
        }
    }

    /**
     * Real check-email request values
     */
    public static final class RequestValues extends UseCase.RequestValues {
        /**
         * User request time
         */
        private long timeStamp;

        /**
         * Only setCheckCode and the Parcel constructor set this; the other constructor does not.
         */
        private String checkCode;

        /**
         * check-email request values.
         *
         * @param mailAddress mail address.
         * @param timeStamp   timestamp this user clicks send.
         * @param countryCode country code.
         * @param languageCode language code.
         */
        public RequestValues(String mailAddress, String timeStamp, String countryCode, String languageCode) {
            this.email = mailAddress;
            long requestTime;
            // If StringUtil.isEmpty accepts the string, the time becomes 0. Otherwise it must be a
            // decimal long, e.g. "12345" gives 12345L; text that is not a number throws
            // NumberFormatException from this constructor.
            if (StringUtil.isEmpty(timeStamp)) {
                requestTime = 0L;
            } else {
                requestTime = Long.parseLong(timeStamp);
            }
            this.timeStamp = requestTime;
            this.countryCode = countryCode;
            this.languageCode = languageCode;
        }

        public String getLanguageCode() {
            return languageCode;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        public String getEmail() {
            return email;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public void setCheckCode(String checkCode) {
            this.checkCode = checkCode;
        }

        public RequestValues(Parcel in) {
            this.email = in.readString();
            this.timeStamp = in.readLong();
            countryCode = in.readString();
            languageCode = in.readString();
            checkCode = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Order is email, timestamp as a long, country code, language code, check code. The Parcel
         * constructor must read the same sequence with the same types.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(email);
            dest.writeLong(timeStamp);
            dest.writeString(countryCode);
            dest.writeString(languageCode);
            dest.writeString(checkCode);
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
