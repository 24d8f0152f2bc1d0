package com.huawei.hiai.translation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * IDetectRequest
 *
 */
public class IDetectRequest implements Parcelable {
    /** text whose language is detected */
    private String mText;

    /** IDetectRequest Creator */
    public static final Creator<IDetectRequest> CREATOR =
            new Creator<IDetectRequest>() {
                @Override
                public IDetectRequest createFromParcel(Parcel in) {
                    return new IDetectRequest(in);
                }

                @Override
                public IDetectRequest[] newArray(int size) {
                    return new IDetectRequest[size];
                }
    };

    /** Default constructor */
    public IDetectRequest() {
    }

    /**
     * The constructor of IDetectRequest
     *
     * @param in Parcel
     */
    protected IDetectRequest(Parcel in) {
        // The null check in setText does not apply here, so mText may be null after unparceling.
        mText = in.readString();
    }

    /**
     * Set the text to detect
     *
     * @param text the text to detect, not null
     */
    public void setText(String text) {
        // The field is assigned before the check, so a null argument clears the earlier text and
        // then throws.
        mText = text;
        if (mText == null) {
            throw new IllegalArgumentException("text can't be null");
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mText);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
