/*
 * OptionsDialog callback that stores a chosen security option in a SelectionOptions and then tells
 * the AccountSetupServerCommon that the security type changed. setOptions must be called before a
 * selection arrives, or the selection is dropped. It implements Parcelable but writes no state, so
 * an instance rebuilt through CREATOR starts with neither field set.
 */
package com.android.email.activity.setup;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.baseutils.LogUtils;
import com.huawei.email.activity.setup.OptionsDialog;

public class SecurityOptionsSelectedCallback implements OptionsDialog.Callback {
    private AccountServerBaseFragment.SelectionOptions mOptions;
    private AccountSetupServerCommon mAccountSetupServerCommon;

    SecurityOptionsSelectedCallback(AccountSetupServerCommon accountSetupServerCommon) {
        mAccountSetupServerCommon = accountSetupServerCommon;
    }

    /**
     * Marks the chosen security option as selected and lets the AccountSetupServerCommon
     * know that the security type changed.
     */
    @Override
    public void onWindowOptionsSelected(int id) {
        // Without an earlier setOptions call, the selection is logged and dropped, and no change
        // is reported.
        if (mOptions == null) {
            LogUtils.warn("SecurityOptionsSelectedCallback",
                    "SecurityOptionsSelectedCallback->onWindowOptionsSelected->options is null");
            return;
        }
        // The new id is stored before onSecurityTypeChanged is called.
        mOptions.setSelected(id);
        mAccountSetupServerCommon.onSecurityTypeChanged();
    }

    /**
     * Frequency selection is ignored here.
     */
    @Override
    public void onFrequencyOptionsSelected(int id) {
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Rebuilds through the Parcel constructor, which reads nothing, matching writeToParcel, which
     * writes nothing.
     */
    public static final Parcelable.Creator<SecurityOptionsSelectedCallback> CREATOR =
            new Parcelable.Creator<SecurityOptionsSelectedCallback>() {

                @Override
                public SecurityOptionsSelectedCallback createFromParcel(Parcel source) {
                    return new SecurityOptionsSelectedCallback(source);
                }

                @Override
                public SecurityOptionsSelectedCallback[] newArray(int size) {
                    return new SecurityOptionsSelectedCallback[size];
                }
            };

    SecurityOptionsSelectedCallback(Parcel in) {
    }

    /**
     * Replaces any earlier options. Passing null makes later selections be dropped in
     * onWindowOptionsSelected.
     */
    public void setOptions(AccountServerBaseFragment.SelectionOptions options) {
        mOptions = options;
    }
}
