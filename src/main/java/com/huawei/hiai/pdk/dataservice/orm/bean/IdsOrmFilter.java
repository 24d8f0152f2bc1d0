/*
 * Describes one filter term (an operator type, a column name, an operator and a typed value) and
 * sends it through a Parcel. The constructors are either private or read from a Parcel, so callers
 * obtain instances through CREATOR. Writing and reading share one order: operator type, column,
 * operator, value class, value. The value class comes before the value so the reader can choose a
 * class loader for it.
 */
package com.huawei.hiai.pdk.dataservice.orm.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hiai.pdk.dataservice.orm.bean.operator.IdsOperator;
import com.huawei.hiai.pdk.dataservice.orm.bean.operator.IdsOperatorType;

import java.io.Serializable;

public class IdsOrmFilter<T> implements Parcelable{
    private IdsOperatorType idsOperatorType;
    private String column;
    private IdsOperator operator;
    private Class valueType;
    private T value;

    private IdsOrmFilter() {
    }

    protected IdsOrmFilter(Parcel in) {
        idsOperatorType = in.readParcelable(IdsOperatorType.class.getClassLoader());
        column = in.readString();
        operator = in.readParcelable(IdsOperator.class.getClassLoader());
        Serializable sobj = in.readSerializable();
        // If the serialized item is not a Class, for example when valueType was null on the
        // writing side, valueType falls back to IdsOrmFilter.class, so the getClassLoader call
        // below still has a class to call on.
        if (sobj instanceof Class) {
            this.valueType = (Class) sobj;
        } else {
            this.valueType = IdsOrmFilter.class;
        }
        Object tobj = in.readValue(this.valueType.getClassLoader());
        // A null value leaves the field null. A non-null value is cast to T without a check, so a
        // type mismatch surfaces only where the value is later used.
        if (tobj != null) {
            //noinspection unchecked
            this.value = (T) tobj;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(idsOperatorType, flags);
        dest.writeString(column);
        dest.writeParcelable(operator, flags);
        dest.writeSerializable(valueType);
        dest.writeValue(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IdsOrmFilter> CREATOR = new Creator<IdsOrmFilter>() {
        @Override
        public IdsOrmFilter createFromParcel(Parcel source) {
            return new IdsOrmFilter(source);
        }

        @Override
        public IdsOrmFilter[] newArray(int size) {
            return new IdsOrmFilter[size];
        }
    };

    @Override
    public String toString() {
        return "IdsOrmFilter{" +
                "idsOperatorType=" + idsOperatorType +
                ", column='" + column + '\'' +
                ", operator=" + operator +
                ", valueType=" + valueType +
                ", value=" + value +
                '}';
    }
}
