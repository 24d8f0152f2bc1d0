/*
 * Carries a batch of source texts, a source and target language and an id across process
 * boundaries as an Android Parcelable. Texts go in one at a time through add, which checks a count
 * and total-length cap before appending. The parcel constructor and writeToParcel must use the
 * same field order: list, source language, target language, id.
 */
package com.huawei.hiai.translation;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ITranslationRequest implements Parcelable {
    public static final Parcelable.Creator<ITranslationRequest> CREATOR =
            new Parcelable.Creator<ITranslationRequest>() {
                @Override
                public ITranslationRequest createFromParcel(Parcel in) {
                    return new ITranslationRequest(in);
                }

                @Override
                public ITranslationRequest[] newArray(int size) {
                    return new ITranslationRequest[size];
                }
            };

    private List<IOriTextBean> mOriTexts = new ArrayList();

    private int mId;

    private String mOriLanguage;

    private String mDesLanguage;

    /**
     * Reads the fields in the exact order writeToParcel writes them; changing one order without
     * the other misreads every field after the change.
     */
    protected ITranslationRequest(Parcel in) {
        in.readList(mOriTexts, IOriTextBean.class.getClassLoader());
        mOriLanguage = in.readString();
        mDesLanguage = in.readString();
        mId = in.readInt();
    }

    /**
     * Both languages are required. The id starts at 0, and outside the parcel constructor nothing
     * here changes it.
     */
    public ITranslationRequest(String oriLanguage, String desLanguage) {
        mOriLanguage = oriLanguage;
        mDesLanguage = desLanguage;
        mId = 0;
        if (mOriLanguage == null || mDesLanguage == null) {
            throw new IllegalArgumentException("languages can't be null");
        }
    }

    /**
     * A null item throws. An item that would exceed the limits checked in canAdd is refused with
     * false, and the list is left unchanged.
     */
    public boolean add(IOriTextBean item) {
        if (item == null) {
            throw new IllegalArgumentException("item can't be null");
        }
        if (canAdd(item)) {
            mOriTexts.add(item);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Allows at most 100 texts and at most 5000 characters summed over the stored texts plus the
     * new one. For example, with 4990 characters stored, a 10-character text fits (5000) but an
     * 11-character one does not. The sum is recomputed on each call.
     */
    private boolean canAdd(IOriTextBean item) {
        if (mOriTexts.size() >= 100) {
            return false;
        }
        int totalSize = 0;
        for (IOriTextBean text : mOriTexts) {
            totalSize += text.getOriText().length();
        }
        return totalSize + item.getOriText().length() <= 5000;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(mOriTexts);
        dest.writeString(mOriLanguage);
        dest.writeString(mDesLanguage);
        dest.writeInt(mId);
    }
}
