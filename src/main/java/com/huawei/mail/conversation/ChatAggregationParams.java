/*
 * Carries a conversation aggregation id and an account id through a Parcel. The two strings are
 * written in a fixed order, aggregation id then account id. The parcel constructor must read them
 * back in that same order to rebuild the object.
 */
package com.huawei.mail.conversation;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.baseutils.LogUtils;

public class ChatAggregationParams implements Parcelable {
    private String mAggregationId;  // 会话id
    private String mAccountId;  // 账号id

    public ChatAggregationParams(String aggregationId, String accountId) {
        mAggregationId = aggregationId;
        mAccountId = accountId;
    }

    /**
     * Reads in the order writeToParcel writes. Either value comes back null if it was written as
     * null.
     */
    public ChatAggregationParams(Parcel source) {
        mAggregationId = source.readString();
        mAccountId = source.readString();
    }

    public String getAccountId() {
        return mAccountId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 获取会话id
     * @return 会话id
     */
    public String getAggregationId() {
        return mAggregationId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null destination is logged and nothing is written.
        if (dest == null) {
            LogUtils.warn("ChatAggregationParams", "parcel is null");
            return;
        }

        dest.writeString(mAggregationId);
        dest.writeString(mAccountId);
    }

    /**
     * Parcel unmarshalling looks up this static CREATOR field by name.
     */
    public static final Parcelable.Creator<ChatAggregationParams> CREATOR = new Parcelable.Creator<ChatAggregationParams>() {
        @Override
        public ChatAggregationParams createFromParcel(Parcel source) {
            return new ChatAggregationParams(source);
        }

        @Override
        public ChatAggregationParams[] newArray(int size) {
            return new ChatAggregationParams[size];
        }
    };
}
