/*
 * An empty default hook for an activity's background drawable and padding.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.content.res.Resources;

public class HwCustAccountSettings {
    public void setBackgroundDrawableAndPaddingforPad(final Resources resources,
            final Activity activity) {
    }
}
