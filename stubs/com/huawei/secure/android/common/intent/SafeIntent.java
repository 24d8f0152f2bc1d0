// Stands in for the vendor's secure-coding SDK: an Intent whose extra readers answer a default
// instead of throwing on a malformed extras parcel.
package com.huawei.secure.android.common.intent;

import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

public class SafeIntent extends Intent {
    private static final String TAG = "SafeIntent";

    public SafeIntent(Intent intent) {
        super(intent == null ? new Intent() : intent);
    }

    @Override
    public String getStringExtra(String name) {
        try {
            return super.getStringExtra(name);
        } catch (RuntimeException e) {
            Log.e(TAG, "getStringExtra exception: " + e.getMessage());
            return null;
        }
    }

    @Override
    public <T extends Parcelable> T getParcelableExtra(String name) {
        try {
            return super.getParcelableExtra(name);
        } catch (RuntimeException e) {
            Log.e(TAG, "getParcelableExtra exception: " + e.getMessage());
            return null;
        }
    }
}
