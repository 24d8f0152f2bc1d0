/*
 * Carries a language detection result across IPC as a Parcelable holding text, language, error
 * code and duration. The parcel constructor and writeToParcel handle the fields in the same order,
 * and the two must stay in step. A locally built instance starts with error code 200.
 */
package com.huawei.hiai.translation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * IDetectResponse
 *
 */
public class IDetectResponse implements Parcelable {
    /** text */
    private String mText;

    /** language */
    private String mLanguage;

    /** error code, default value 200 */
    private int mErrorCode = 200;

    /** audio duration */
    private long mDuration;

    /** Creator */
    public static final Creator<IDetectResponse> CREATOR =
            new Creator<IDetectResponse>() {
                @Override
                public IDetectResponse createFromParcel(Parcel in) {
                    return new IDetectResponse(in);
                }

                @Override
                public IDetectResponse[] newArray(int size) {
                    return new IDetectResponse[size];
                }
    };

    /** Default constructor */
    public IDetectResponse() {
    }

    /**
     * The constructor of IDetectResponse
     *
     * @param in Parcel
     */
    protected IDetectResponse(Parcel in) {
        // The read order must mirror writeToParcel exactly. Reordering one side shifts every later
        // field, for example reading the duration bytes as the error code.
        mText = in.readString();
        mLanguage = in.readString();
        mErrorCode = in.readInt();
        mDuration = in.readLong();
    }

    /**
     * Gets language
     *
     * @return language
     */
    public String getLanguage() {
        // Returns whatever was read from the parcel, or null for a default-constructed instance.
        return mLanguage;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mText);
        dest.writeString(mLanguage);
        dest.writeInt(mErrorCode);
        dest.writeLong(mDuration);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
