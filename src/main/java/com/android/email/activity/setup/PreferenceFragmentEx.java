package com.android.email.activity.setup;

import android.preference.PreferenceFragment;

/**
 * Base of the app's settings screens (general and security preferences).
 */
public class PreferenceFragmentEx extends PreferenceFragment {
}
