package com.huawei.hiai.translation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * IDesTextBean
 *
 */
public class IDesTextBean implements Parcelable {
    /** translate text */
    private String mDesText;

    /** Original text language */
    private String mOriLanguage;

    /** Translate text language */
    private String mDesLanguage;

    /** Translate failed code (default value : 0) */
    private int mError = 0;

    /** IDesTextBean Creator */
    public static final Creator<IDesTextBean> CREATOR = new Creator<IDesTextBean>() {
        @Override
        public IDesTextBean createFromParcel(Parcel in) {
            return new IDesTextBean(in);
        }

        @Override
        public IDesTextBean[] newArray(int size) {
            return new IDesTextBean[size];
        }
    };

    /** Default constructor */
    public IDesTextBean() {
    }

    /**
     * The constructor of IDesTextBean
     *
     * @param in Parcel
     */
    protected IDesTextBean(Parcel in) {
        // Read order must equal the write order in writeToParcel: text, original language, target
        // language, error.
        mDesText = in.readString();
        mOriLanguage = in.readString();
        mDesLanguage = in.readString();
        mError = in.readInt();
    }

    /**
     * Gets translate text
     *
     * @return the string
     */
    public String getDesText() {
        return mDesText;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this order must also be made in the Parcel constructor, or fields are read
        // into the wrong members.
        dest.writeString(mDesText);
        dest.writeString(mOriLanguage);
        dest.writeString(mDesLanguage);
        dest.writeInt(mError);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
