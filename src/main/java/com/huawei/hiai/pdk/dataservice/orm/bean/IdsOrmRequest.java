/*
 * Wraps a request (a class, a value of type T, an IdsSelect query and an optional extended string)
 * behind a version number for passing through a Parcel. The Parcel constructor hands off to
 * readFromParcel, which reads the fields in the order writeToParcel writes them: version, class,
 * value, select, extended field.
 */
package com.huawei.hiai.pdk.dataservice.orm.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class IdsOrmRequest<T extends Parcelable> implements Parcelable {
    /**
     * Starts at 1 on newly built objects. A request read from a Parcel takes whatever number the
     * sender wrote, because readFromParcel copies it as read.
     */
    private int verion = 1;

    private Class classType;
    private T value;
    private IdsSelect<T> idsSelect;
    private String extendedField = null;

    public IdsOrmRequest() {
    }

    protected IdsOrmRequest(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(verion);
        dest.writeSerializable(classType);
        dest.writeValue(value);
        dest.writeValue(idsSelect);
        dest.writeString(extendedField);
    }

    private void readFromParcel(Parcel in) {
        this.verion = in.readInt();
        Serializable clObj = in.readSerializable();
        if (clObj instanceof Class) {
            this.classType = (Class) clObj;
        } else {
            // When the class slot holds no Class, classType becomes IdsOrmRequest.class, so the
            // following readValue still has a class loader to use.
            classType = IdsOrmRequest.class;
        }
        Object tobj = in.readValue(classType.getClassLoader());
        if (tobj != null) {
            this.value = (T) tobj;
        }
        Object seObj = in.readValue(IdsSelect.class.getClassLoader());
        // A select of any other type, or null, leaves idsSelect null. A match is cast to
        // IdsSelect<T> without a check on T.
        if (seObj instanceof IdsSelect) {
            this.idsSelect = (IdsSelect<T>) seObj;
        }
        this.extendedField = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IdsOrmRequest> CREATOR = new Creator<IdsOrmRequest>() {
        @Override
        public IdsOrmRequest createFromParcel(Parcel source) {
            return new IdsOrmRequest(source);
        }

        @Override
        public IdsOrmRequest[] newArray(int size) {
            return new IdsOrmRequest[size];
        }
    };

    @Override
    public String toString() {
        return "IdsOrmRequest{" +
                "verion=" + verion +
                ", classType=" + classType +
                ", value=" + value +
                ", idsSelect=" + idsSelect +
                ", extendedField='" + extendedField + '\'' +
                '}';
    }
}
