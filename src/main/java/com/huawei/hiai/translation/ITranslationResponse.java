/*
 * Holds a translation result: translated texts, the request it answers, an error code, a duration,
 * the language pair and a final type, parcelled for cross-process transfer. The public constructor
 * marks success with 200, while createError builds an instance carrying only a given code. The
 * parcel constructor and writeToParcel share one field order.
 */
package com.huawei.hiai.translation;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ITranslationResponse implements Parcelable {
    public static final Parcelable.Creator<ITranslationResponse> CREATOR =
            new Parcelable.Creator<ITranslationResponse>() {
                @Override
                public ITranslationResponse createFromParcel(Parcel in) {
                    return new ITranslationResponse(in);
                }

                @Override
                public ITranslationResponse[] newArray(int size) {
                    return new ITranslationResponse[size];
                }
            };

    private List<IDesTextBean> mDesTexts = new ArrayList();

    private ITranslationRequest mRequest;

    private int mErrorCode;

    private long mDuration;

    private String mOriLanguage;

    private String mDesLanguage;

    private String mFinalType;

    /**
     * 200 is the code this class uses for success; every other field keeps its default (empty
     * list, nulls, zero).
     */
    public ITranslationResponse() {
        mErrorCode = 200;
    }

    private ITranslationResponse(int errorCode) {
        mErrorCode = errorCode;
    }

    /**
     * Returns a response with only the error code set, so the text list is empty and the languages
     * are null.
     */
    public static final ITranslationResponse createError(int errorCode) {
        return new ITranslationResponse(errorCode);
    }

    /**
     * The nested request is read first and comes back null if null was written; the remaining
     * reads mirror writeToParcel's order.
     */
    protected ITranslationResponse(Parcel in) {
        mRequest = in.readParcelable(ITranslationRequest.class.getClassLoader());
        in.readList(mDesTexts, IDesTextBean.class.getClassLoader());
        mErrorCode = in.readInt();
        mOriLanguage = in.readString();
        mDesLanguage = in.readString();
        mFinalType = in.readString();
        mDuration = in.readLong();
    }

    /**
     * Returns the stored list itself, so changes made by a caller alter this response.
     */
    public List<IDesTextBean> getDesTexts() {
        return mDesTexts;
    }

    public String getOriLanguage() {
        return mOriLanguage;
    }

    public String getDesLanguage() {
        return mDesLanguage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mRequest, flags);
        dest.writeList(mDesTexts);
        dest.writeInt(mErrorCode);
        dest.writeString(mOriLanguage);
        dest.writeString(mDesLanguage);
        dest.writeString(mFinalType);
        dest.writeLong(mDuration);
    }
}
