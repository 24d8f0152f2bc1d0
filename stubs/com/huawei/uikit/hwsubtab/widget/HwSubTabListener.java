// Stands in for the vendor UI kit's HwSubTabListener: told when a tab is selected.
package com.huawei.uikit.hwsubtab.widget;

import androidx.fragment.app.FragmentTransaction;

public interface HwSubTabListener {
    void onSubTabSelected(HwSubTab subTab, FragmentTransaction ft);

    void onSubTabUnselected(HwSubTab subTab, FragmentTransaction ft);

    void onSubTabReselected(HwSubTab subTab, FragmentTransaction ft);
}
