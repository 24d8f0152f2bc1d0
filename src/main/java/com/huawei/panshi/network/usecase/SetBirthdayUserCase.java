/*
 * Sends a set-birthday request built from the caller's values through the shared RequestAgent and
 * relays the result to the use case's callback. executeUseCase builds the request and a
 * BirthdayCallback, wraps them in a RequestTask and queues it; the agent later calls onSuccess or
 * onFail. On failure an analytics event is reported from the error bundle whether or not a
 * callback is present. RequestValues holds birthday, user name, email, mail address and language
 * code and is Parcelable.
 */
package com.huawei.panshi.network.usecase;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.network.networkkit.api.SetBirthdayRequest;
import com.huawei.hms.network.networkkit.api.AnalyticsReporter;
import com.huawei.hms.network.networkkit.api.AnalyticsEvent;
import com.huawei.hms.network.networkkit.api.NetworkLogger;
import com.huawei.panshi.foundation.network.base.RequestAgent;
import com.huawei.panshi.foundation.network.base.RequestCallback;
import com.huawei.panshi.foundation.network.base.RequestTask;
import com.huawei.panshi.foundation.usecase.UseCase;

/**
 * The SetBirthdayUserCase UseCase
 */
public class SetBirthdayUserCase extends UseCase<SetBirthdayUserCase.RequestValues> {
    private static final String TAG = "SetBirthdayUserCase";

    @Override
    protected void executeUseCase(RequestValues requestValues) {
        // The SetBirthdayRequest argument order is birthday, userName, email, countryCode,
        // mailAddress, languageCode. This differs from the RequestValues constructor, so reorder
        // carefully.
        SetBirthdayRequest request = new SetBirthdayRequest(requestValues.birthday,
                requestValues.userName, requestValues.email,
                requestValues.countryCode, requestValues.mailAddress, requestValues.languageCode);
        RequestCallback callback = new BirthdayCallback(context, getCallback());
        RequestTask requestTask = new RequestTask.RequestTaskBuilder(context, request, callback).build();
        RequestAgent.getInstance(context).addTask(requestTask);
    }

    /**
     * Static, so it keeps no reference to the use case; it receives the result callback explicitly
     * and skips forwarding when that callback is null.
     */
    static class BirthdayCallback extends RequestCallback {
        private UseCaseCallback callback;

        public BirthdayCallback(Context context, UseCaseCallback callback) {
            super(context);
            this.callback = callback;
        }

        @Override
        public void onFail(Bundle errorMessage) {
            NetworkLogger.logInfo(TAG, "SetBirthdayCallback onFail", true);
            if (callback != null) {
                callback.onError(errorMessage);
            }
            // This event reads the error code and description under the keys code and msg.
            AnalyticsReporter.getInstance().report(new AnalyticsEvent("PETAL_MAIL_SET_BIRTHDAY")
                    .setErrorCode(errorMessage.getInt("code"))
                    .setErrorDesc(errorMessage.getString("msg")));
        }

        @Override
        public void onSuccess(Bundle transferData) {
            NetworkLogger.logInfo(TAG, "SetBirthdayCallback onSuccess", true);
            if (callback != null) {
                callback.onSuccess(transferData);
            }
        }
    }

    /**
     * RequestValues for the SetBirthdayUserCase
     */
    public static final class RequestValues extends UseCase.RequestValues {
        /**
         * Both constructors overwrite these empty-string defaults, so a null argument or a null
         * parcel value leaves the field null.
         */
        private String userName = "";
        private String birthday = "";

        /**
         * The fourth argument is stored as the inherited mailAddress; email and languageCode are
         * inherited fields as well.
         */
        public RequestValues(String birthday, String userName, String email, String mailSufixAddress, String languageCode) {
            this.userName = userName;
            this.birthday = birthday;
            this.mailAddress = mailSufixAddress;
            this.languageCode = languageCode;
            this.email = email;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order birthday, email, mailAddress, languageCode, userName must match the
            // Parcel constructor. Values are read back by position and all five are strings, so a
            // mismatch would swap values without any error.
            dest.writeString(this.birthday);
            dest.writeString(this.email);
            dest.writeString(this.mailAddress);
            dest.writeString(this.languageCode);
            dest.writeString(this.userName);
        }

        public RequestValues(Parcel in) {
            this.birthday = in.readString();
            this.email = in.readString();
            this.mailAddress = in.readString();
            this.languageCode = in.readString();
            this.userName = in.readString();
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
}
