package com.huawei.email.activity.setup;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.android.baseutils.LogUtils;

/**
 * To provide OptionsView update option data method and provide
 * interface to implement relevant interface. this interface must be
 * implemented.
 */
public class OptionsSelectedCallback implements OptionsDialog.Callback {
    private static final String TAG = null;

    private SelectionOptions mOptions;

    private TextView mCallbackView;

    public OptionsSelectedCallback(SelectionOptions options, TextView textView) {
        mOptions = options;
        mCallbackView = textView;
    }

    /**
     * Callback interface that will be notified of actions it performs. This
     * interface needs to be implemented otherwise OptionsView cannot operate.
     * callback interface this interface must be implemented.
     */
    @Override
    public void onFrequencyOptionsSelected(int position) {
        // Either field can be null, for example on an instance rebuilt from a Parcel, since
        // writeToParcel stores nothing. The selection is then only logged.
        if (mOptions == null || mCallbackView == null) {
            LogUtils.warn(TAG, "onFrequencyOptionsSelected-> params is null");
            return;
        }
        doCallback(position);
    }

    @Override
    public void onWindowOptionsSelected(int position) {
        // Unlike the frequency path, a target view that is not visible also drops the selection,
        // so neither the stored choice nor the label changes.
        if (mOptions == null || mCallbackView == null || mCallbackView.getVisibility() != View.VISIBLE) {
            LogUtils.warn(TAG, "onWindowOptionsSelected-> params is null");
            return;
        }
        doCallback(position);
    }

    /**
     * Stores the choice before reading it back, so the label shows the entry for the new position.
     */
    private void doCallback(int position) {
        mOptions.setSelected(position);
        mCallbackView.setText(mOptions.getSelectedEntry());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Implement the Parcelable interface.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
    }

    /**
     * Restores nothing, so both fields stay null and both callbacks return early.
     */
    private OptionsSelectedCallback(Parcel in) {
    }

    public static final Parcelable.Creator<OptionsSelectedCallback> CREATOR =
            new Parcelable.Creator<OptionsSelectedCallback>() {
        @Override
        public OptionsSelectedCallback createFromParcel(Parcel in) {
            return new OptionsSelectedCallback(in);
        }

        @Override
        public OptionsSelectedCallback[] newArray(int size) {
            return new OptionsSelectedCallback[size];
        }
    };
}
