/*
 * Carries a TTS result, an audio uri with its duration and error code, across IPC as a Parcelable.
 * The parcel order is uri, then error code, then duration, which differs from the declaration
 * order. It matches between reading and writing, and both sides must be changed together.
 */
package com.huawei.hiai.translation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ITTSResponse
 *
 */
public class ITTSResponse implements Parcelable {
    /** audio uri */
    private String mUri;

    /** audio duration */
    private long mDuration;

    /** error code, default value 200 */
    private int mErrorCode = 200;

    /** ITTSResponse Creator */
    public static final Creator<ITTSResponse> CREATOR = new Creator<ITTSResponse>() {
        @Override
        public ITTSResponse createFromParcel(Parcel in) {
            return new ITTSResponse(in);
        }

        @Override
        public ITTSResponse[] newArray(int size) {
            return new ITTSResponse[size];
        }
    };

    /** Default constructor */
    public ITTSResponse() {
    }

    /**
     * The constructor of ITTSResponse
     *
     * @param in Parcel
     */
    protected ITTSResponse(Parcel in) {
        mUri = in.readString();
        mErrorCode = in.readInt();
        mDuration = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUri);
        dest.writeInt(mErrorCode);
        dest.writeLong(mDuration);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
