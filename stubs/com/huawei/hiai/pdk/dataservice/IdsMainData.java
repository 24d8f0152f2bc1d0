// Stands in for the vendor's AI service kit (HiAI) data service: the main data of a request, its
// key sets and its values.
package com.huawei.hiai.pdk.dataservice;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class IdsMainData {
    /** The values of one data record, as a Bundle. */
    public static class IdsDataValues implements Parcelable {
        public static final Creator<IdsDataValues> CREATOR = new Creator<IdsDataValues>() {
            @Override
            public IdsDataValues createFromParcel(Parcel in) {
                IdsDataValues values = new IdsDataValues();
                values.values.putAll(in.readBundle(IdsDataValues.class.getClassLoader()));
                return values;
            }

            @Override
            public IdsDataValues[] newArray(int size) {
                return new IdsDataValues[size];
            }
        };

        private final Bundle values = new Bundle();

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeBundle(values);
        }
    }

    /** Keys of a data-bus record. */
    public static class DatabusKeys {
        /** Builds DatabusKeys. */
        public static class Builder {
        }
    }

    /** Keys of a common-entities record. */
    public static class EntitiesCommonKeys {
        /** Builds EntitiesCommonKeys. */
        public static class Builder {
        }
    }
}
