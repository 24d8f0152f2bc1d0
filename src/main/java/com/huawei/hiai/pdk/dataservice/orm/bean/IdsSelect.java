/*
 * Describes a query over BeanClass: a filter list, sorting and group-by lists of IdsOrmFilter, and
 * a limit and offset, all carried through a Parcel. The only constructor reads from a Parcel and
 * is reached through CREATOR. writeToParcel writes the class, the three lists, then limit and
 * offset, and the constructor reads them in the same order, so the two must change together.
 */
package com.huawei.hiai.pdk.dataservice.orm.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class IdsSelect<BeanClass> implements Parcelable {
    private final Class<BeanClass> mBeanClass;

    private List<IdsOrmFilter> mIdsOrmFilterList;
    private List<IdsOrmFilter> mSortingOrderFilterList;
    private List<IdsOrmFilter> mGroupByFilterList;
    private int mOffset;
    private int mLimit;

    protected IdsSelect(Parcel in) {
        Serializable sobj = in.readSerializable();
        if (sobj instanceof Class) {
            // If the class slot holds anything other than a Class, such as null, mBeanClass is set
            // to null. The field is final, so both branches must assign it.
            this.mBeanClass = (Class<BeanClass>) sobj;
        } else {
            this.mBeanClass = null;
        }

        // Each list is created empty before readList, which appends the parcelled items, so a list
        // written empty comes back as an empty list rather than null.
        this.mIdsOrmFilterList = new ArrayList<>();
        in.readList(this.mIdsOrmFilterList, IdsOrmFilter.class.getClassLoader());
        this.mSortingOrderFilterList = new ArrayList<>();
        in.readList(this.mSortingOrderFilterList, IdsOrmFilter.class.getClassLoader());
        this.mGroupByFilterList = new ArrayList<>();
        in.readList(this.mGroupByFilterList, IdsOrmFilter.class.getClassLoader());
        // Limit is read before offset, matching writeToParcel, even though the fields are declared
        // with offset first.
        this.mLimit = in.readInt();
        this.mOffset = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.mBeanClass);
        dest.writeList(mIdsOrmFilterList);
        dest.writeList(mSortingOrderFilterList);
        dest.writeList(mGroupByFilterList);
        dest.writeInt(this.mLimit);
        dest.writeInt(this.mOffset);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "IdsSelect{" +
                "mDataClass=" + mBeanClass +
                ", mIdsOrmFilterList=" + mIdsOrmFilterList +
                ", mSortingOrderFilterList=" + mSortingOrderFilterList +
                ", mGroupByFilterList=" + mGroupByFilterList +
                ", mOffset=" + mOffset +
                ", mLimit=" + mLimit +
                '}';
    }

    public static final Creator<IdsSelect> CREATOR = new Creator<IdsSelect>() {
        @Override
        public IdsSelect createFromParcel(Parcel in) {
            return new IdsSelect(in);
        }

        @Override
        public IdsSelect[] newArray(int size) {
            return new IdsSelect[size];
        }
    };
}
