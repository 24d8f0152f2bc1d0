// Stands in for the device vendor's framework PreferenceEx: a device without preference view ids ignores them.
package com.huawei.android.preference;

import android.preference.Preference;

public class PreferenceEx {
    public static void setPreferenceId(Preference preference, int id) {
    }
}
