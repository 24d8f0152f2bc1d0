/*
 * A parcelable holder for one recipient: address, display name and office. It is written to and
 * read back from a Parcel in the same fixed field order, so a list of these can travel in a
 * Bundle.
 */
package com.huawei.emailcommon;

import android.os.Parcel;
import android.os.Parcelable;

public class RecipientAddressEntity implements Parcelable {
    /**
     * address
     */
    private String mAddress;
    /**
     * displayName
     */
    private String mDisplayName;
    /**
     * office of exchange Contact
     */
    private String mOffice;

    public String getAddress() {
        return mAddress;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
    /**
     * office of exchange Contact
     */
    public String getOffice() {
        return mOffice;
    }

    /**
     * construction
     * 
     * @param address
     * @param displayName
     * @param office
     */
    public RecipientAddressEntity(String address, String displayName, String office) {
        mAddress = address;
        mDisplayName = displayName;
        mOffice = office;
    }

    /**
     * Reads the three strings in the order writeToParcel writes them (address, display name,
     * office), so changing either order without the other swaps fields on the receiving side.
     */
    public RecipientAddressEntity(Parcel dest) {
        mAddress = dest.readString();
        mDisplayName = dest.readString();
        mOffice = dest.readString();
    }

    /**
     * Android needs this static creator to rebuild entries when a parcelable list such as the
     * "galData" extra is read back.
     */
    public static final Parcelable.Creator<RecipientAddressEntity> CREATOR = new Parcelable.Creator<RecipientAddressEntity>() {
        public RecipientAddressEntity createFromParcel(Parcel source) {
            return new RecipientAddressEntity(source);
        }

        public RecipientAddressEntity[] newArray(int size) {
            return new RecipientAddressEntity[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero reports that the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAddress);
        dest.writeString(mDisplayName);
        dest.writeString(mOffice);
    }
}
