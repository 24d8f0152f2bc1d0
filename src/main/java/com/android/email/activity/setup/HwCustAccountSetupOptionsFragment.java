/*
 * Default hook for extra setup-option views; it adds nothing, so the options screen stays as laid
 * out.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

/**
 * use in AccountSetupOptionsFragment
 */
public class HwCustAccountSetupOptionsFragment {
    public void initSetupOptionsView(Activity activity, View view, LayoutInflater inflater) {
        return;
    }
}
