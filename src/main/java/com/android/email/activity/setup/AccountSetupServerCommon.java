/*
 * Holds state shared by server view processors such as AccountSetupOutgoingViewsProcessor: the
 * root view, the owning fragment, the load flag and the security option lists.
 */
package com.android.email.activity.setup;

import android.view.View;

import java.util.ArrayList;

public class AccountSetupServerCommon {
    protected boolean mSettingsMode;

    /**
     * Whether the settings have been loaded into the UI
     */
    protected boolean mLoaded;

    protected View mRootView;

    protected AccountServerBaseFragment.SelectionOptions mSecurityOptions;

    /**
     * Security values, paired by index with the label resource ids in mSecurityEntries.
     */
    protected ArrayList<Integer> mSecurityValues = new ArrayList<>();

    protected ArrayList<Integer> mSecurityEntries = new ArrayList<>();

    protected AccountSetupInOutSettingFragment mCurrentFragment;

    protected SecurityOptionsSelectedCallback mSecurityOptionsSelectedCallback;

    protected void setLoaded(boolean loaded) {
        mLoaded = loaded;
    }

    /**
     * Empty hook that subclasses override to react to a new security choice.
     */
    protected void onSecurityTypeChanged() {
    }
}
