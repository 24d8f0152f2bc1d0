package com.huawei.panshi.foundation.usecase;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.network.networkkit.api.AppContextHolder;

/**
 * Use case abstraction.
 */
public abstract class UseCase<Q extends UseCase.RequestValues> {
    /**
     * context.
     */
    protected final Context context = AppContextHolder.getInstance().getContext();
    /**
     * callback
     */
    private UseCaseCallback callback;
    /**
     * request values
     */
    private Q requestValues;

    /**
     * Returns whatever setCallback stored last. When started through UseCaseHandler.execute, this
     * is the handler's wrapper, which routes results through the scheduler, not the caller's own
     * callback.
     */
    public UseCaseCallback getCallback() {
        return callback;
    }

    /**
     * real executor
     *
     * @param requestValues The request values for this use case.
     */
    protected abstract void executeUseCase(Q requestValues);

    /**
     * Run execute use case.
     */
    void runUseCase() {
        // Runs on whichever thread calls it. It is package-private, so only code in this package,
        // such as the handler's runnable, starts a use case. If setRequestValues was never called,
        // subclasses receive null.
        executeUseCase(requestValues);
    }

    /**
     * Set request values.
     *
     * @param requestValues request values.
     */
    public void setRequestValues(Q requestValues) {
        this.requestValues = requestValues;
    }

    /**
     * Set a Use case callback.
     *
     * @param useCaseCallback callback.
     */
    public void setCallback(UseCaseCallback useCaseCallback) {
        callback = useCaseCallback;
    }

    /**
     * Data passed to a request.
     */
    public abstract static class RequestValues implements Parcelable {
        /**
         * Access token.
         */
        public String accessToken = "";
        /**
         * Device id.
         */
        public String deviceId = "";
        /**
         * An email address.
         */
        public String email = "";
        /**
         * Country code like CN;US
         */
        public String countryCode = "";
        /**
         * User's mail address.
         */
        public String mailAddress = "";

        /**
         * Language code.
         */
        public String languageCode = "";
    }

    /**
     * UseCase Request Values.
     */
    public static final class NonRequestValues extends RequestValues {

        /**
         * CREATOR
         */
        public static final Creator<NonRequestValues> CREATOR = new Creator<NonRequestValues>() {
            @Override
            public NonRequestValues createFromParcel(Parcel in) {
                // writeToParcel writes nothing, so an unparceled instance always comes back with
                // the inherited fields at their empty-string defaults.
                return new NonRequestValues();
            }

            @Override
            public NonRequestValues[] newArray(int size) {
                return new NonRequestValues[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // No-Op
        }
    }

    /**
     * UseCase callback.
     */
    public interface UseCaseCallback {
        /**
         * a successful response.
         *
         * @param response The resulting data from the use case execution
         */
        void onSuccess(Bundle response);

        /**
         * a failed response.
         */
        void onError(Bundle bundle);
    }

}
