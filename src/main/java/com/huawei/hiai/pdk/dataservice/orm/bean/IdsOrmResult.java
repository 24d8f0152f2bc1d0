/*
 * Result holder with a status code, an int, a long and a list of Parcelables. Its private fields
 * are read only by toString, which labels the output OrmResult.
 */
package com.huawei.hiai.pdk.dataservice.orm.bean;

import android.os.Parcelable;

import java.util.ArrayList;

public class IdsOrmResult {
    private int resultCode;
    private int resultInt;
    private long resultLong;
    private ArrayList<? extends Parcelable> resultList;

    @Override
    public String toString() {
        return "OrmResult{" +
                "resultCode=" + resultCode +
                ", resultInt=" + resultInt +
                ", resultLong=" + resultLong +
                ", resultList=" + resultList +
                '}';
    }
}
