/*
 * Carries the supported languages, engine type and error code of a support query across IPC as a
 * Parcelable. The list is written first and read back first, followed by the two ints in the same
 * order on both sides. A locally built instance has an empty list and error code 200.
 */
package com.huawei.hiai.translation;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * support Response
 *
 */
public class ISupportResponse implements Parcelable {
    /** LANGUAGES */
    private List<String> mLanguages = new ArrayList<>();

    /** engine type */
    private int mEngineType;

    /** error code, default value 200 */
    private int mErrorCode = 200;

    /** ISupportResponse Creator */
    public static final Creator<ISupportResponse> CREATOR =
            new Creator<ISupportResponse>() {
                @Override
                public ISupportResponse createFromParcel(Parcel in) {
                    return new ISupportResponse(in);
                }

                @Override
                public ISupportResponse[] newArray(int size) {
                    return new ISupportResponse[size];
                }
    };

    /** Default constructor */
    public ISupportResponse() {
    }

    /**
     * The constructor of ISupportResponse
     *
     * @param in Parcel
     */
    protected ISupportResponse(Parcel in) {
        // readList appends to the list already created by the field initializer, so the parcel's
        // languages fill that empty ArrayList. The String class loader is used for the list
        // elements.
        in.readList(mLanguages, String.class.getClassLoader());
        mEngineType = in.readInt();
        mErrorCode = in.readInt();
    }

    /**
     * Gets languages
     *
     * @return languages
     */
    public List<String> getLanguages() {
        // Returns the internal list itself, so changes made by a caller alter this response.
        return mLanguages;
    }

    /**
     * Gets error code
     *
     * @return error code
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(mLanguages);
        dest.writeInt(mEngineType);
        dest.writeInt(mErrorCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
