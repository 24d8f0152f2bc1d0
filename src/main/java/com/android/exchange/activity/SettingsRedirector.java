/*
 * Forwards any launch to the email settings screen and closes at once. onCreate builds an
 * ACTION_EDIT intent from the "settings" activity URL, starts it, and finishes whether or not the
 * start succeeded. A missing target shows a toast, and a security refusal is only logged. finish
 * is overridden so that exceptions raised while finishing are logged instead of thrown.
 */
package com.android.exchange.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.widget.Toast;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.utility.IntentUtilities;
import com.huawei.email.R;
import com.huawei.pluginresources.LanguageInstallHelper;

public class SettingsRedirector extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = new Intent(Intent.ACTION_EDIT,
                IntentUtilities.createActivityIntentUrlBuilder("settings").build());
        // FLAG_ACTIVITY_FORWARD_RESULT passes any result from the settings screen back to whoever
        // started this activity, since this one ends right away.
        i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // Display a toast if the settings activity can't be found
            Toast.makeText(this,
                    R.string.email_settings_not_available,
                    Toast.LENGTH_SHORT)
                    .show();
        } catch (SecurityException e) {
            LogUtils.warn("SettingsRedirector", "SecurityException when start redirect intent.");
        }
        // finish runs even after a failed start, so the redirector never stays on screen.
        try {
            finish();
        } catch (BadParcelableException e) {
            LogUtils.warn("SettingsRedirector", "BadParcelableException when finish",
                                     e.toString());
        } catch (RuntimeException e) {
            LogUtils.error("SettingsRedirector", "RuntimeException when finish: " + e.toString());
        } catch (Exception e) {
            LogUtils.error("SettingsRedirector", "Unkown exception when finish");
        }
    }

    @Override
    public void finish() {
        // Because exceptions are caught here, the handlers around finish() in onCreate rarely see
        // anything.
        try {
            super.finish();
        } catch (BadParcelableException | SecurityException e) {
            LogUtils.error("SettingsRedirector", "finish -> Exception: ", e);
        } catch (Exception e) {
            LogUtils.error("SettingsRedirector", "finish -> Unknown Exception: ", e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Refreshes resources before super handles the configuration change.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
    }
}
