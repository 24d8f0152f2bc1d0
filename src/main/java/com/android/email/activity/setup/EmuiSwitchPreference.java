package com.android.email.activity.setup;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

/**
 * A switch setting. The whole row toggles the switch, so its card gets no pressed background.
 */
public class EmuiSwitchPreference extends SwitchPreference {
    public EmuiSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
