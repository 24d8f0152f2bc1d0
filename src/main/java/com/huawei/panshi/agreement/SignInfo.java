/*
 * Parcelable carrier for a signature and its verification data. The constructor that takes a
 * Parcel and writeToParcel must handle the same seven fields in the same order, and CREATOR
 * rebuilds instances through that constructor.
 */
package com.huawei.panshi.agreement;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 签名相关信息
 */
public class SignInfo implements Parcelable {
    /**
     * 签名类型
     */
    private int signType;

    /**
     * 签名
     */
    private String signature;

    /**
     * 版本
     */
    private int version;

    /**
     * 签名者id
     */
    private String signerId;

    /**
     * 证书验证结果
     */
    private Boolean verified;

    /**
     * 证书链
     */
    private List<String> certificateChain;

    /**
     * 时间戳
     */
    private String timestamp;

    protected SignInfo(Parcel in) {
        signType = in.readInt();
        signature = in.readString();
        version = in.readInt();
        signerId = in.readString();
        byte tmpVerified = in.readByte();
        // The nullable Boolean travels as one byte: 0 means null, 1 means true, and any other
        // value is read as false.
        verified = tmpVerified == 0 ? null : tmpVerified == 1;
        certificateChain = in.createStringArrayList();
        timestamp = in.readString();
    }

    public static final Creator<SignInfo> CREATOR = new Creator<SignInfo>() {
        @Override
        public SignInfo createFromParcel(Parcel in) {
            return new SignInfo(in);
        }

        @Override
        public SignInfo[] newArray(int size) {
            return new SignInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(signType);
        dest.writeString(signature);
        dest.writeInt(version);
        dest.writeString(signerId);
        // Writes null as 0, true as 1 and false as 2, which the constructor decodes as its three
        // states.
        dest.writeByte((byte) (verified == null ? 0 : verified ? 1 : 2));
        dest.writeStringList(certificateChain);
        dest.writeString(timestamp);
    }
}
