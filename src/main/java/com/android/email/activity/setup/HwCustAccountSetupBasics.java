/*
 * Gives empty default hooks for the basic account setup screen. The sync interval comes back as
 * the given default, both flags return false, and the view and protocol methods do nothing.
 */
package com.android.email.activity.setup;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

public class HwCustAccountSetupBasics {
    /**
     * Returns defaultValue unchanged, whatever the context, protocol or address.
     */
    public int getCustBasedDefaultSyncInterval(final Context context, final String protocol,
            final String email, final int defaultValue) {
        return defaultValue;
    }

    /**
     * False reports that customisation is off.
     */
    public boolean isCustEnable() {
        return false;
    }

    public boolean getCustEmailConfig() {
        return false;
    }

    public void custForEUDemoVersion(Context listener, View layout, boolean fromEmailAddress) {
    }

    public void custDefaultsForProtocol(Context context, SetupDataFragment setupData) {
    }

    public void setBaseView(View v) {
    }

    /**
     * @deprecated use {@link #modifyCustUserNameView(Context, EditText, String)} instead
     */
    @Deprecated
    public void modifyCustUserNameView(EditText usernameView, String username) {
    }

    /**
     * The overload that the deprecated two-argument form points to; it is also empty here.
     */
    public void modifyCustUserNameView(Context context, EditText usernameView, String serverName) {
    }

    public void setEditTextViewEmpty(EditText view, boolean isUserNameEmpty,
            boolean showMore, boolean isUserNameStyle) {
    }

    public void setHintdomainUsername(Context context, EditText domainView,
            EditText usernameView) {
    }
}
