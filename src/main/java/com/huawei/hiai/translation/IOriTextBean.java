package com.huawei.hiai.translation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * IOriTextBean
 *
 */
public class IOriTextBean implements Parcelable {
    /** original text */
    private String mOriText;

    /** Original text language */
    private String mOriLanguage;

    /** Translate text language */
    private String mDesLanguage;

    /**
     * The constructor of IOriTextBean
     *
     * @param oriText Original text
     */
    public IOriTextBean(String oriText) {
        // The null check comes after the assignment; the exception leaves no object behind.
        mOriText = oriText;
        if (mOriText == null) {
            throw new IllegalArgumentException("oriText can't be null");
        }
    }

    /**
     * The constructor of IOriTextBean
     *
     * @param in Parcel
     */
    protected IOriTextBean(Parcel in) {
        // This constructor has no null check, so mOriText can be null after unparceling. The order
        // matches writeToParcel: text, original language, target language.
        mOriText = in.readString();
        mOriLanguage = in.readString();
        mDesLanguage = in.readString();
    }

    /**
     * Gets original text
     *
     * @return the original text
     */
    public String getOriText() {
        return mOriText;
    }

    /** IOriTextBean Creator */
    public static final Creator<IOriTextBean> CREATOR =
            new Creator<IOriTextBean>() {
                @Override
                public IOriTextBean createFromParcel(Parcel in) {
                    return new IOriTextBean(in);
                }

                @Override
                public IOriTextBean[] newArray(int size) {
                    return new IOriTextBean[size];
                }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep in step with the Parcel constructor.
        dest.writeString(mOriText);
        dest.writeString(mOriLanguage);
        dest.writeString(mDesLanguage);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
