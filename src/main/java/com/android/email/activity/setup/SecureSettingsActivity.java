/*
 * Hosts SecurityPreferenceFragment for one account in a single pane. getIntentForSecure builds the
 * launching intent with the account id under "account". On first creation, onCreate reads the id
 * back and hands it to the fragment in an argument Bundle under the same key. It finishes instead
 * if the intent or id is missing or reading fails. On recreation with saved state no fragment is
 * added, which avoids adding a second copy.
 */
package com.android.email.activity.setup;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.view.MenuItem;

import com.android.baseutils.LogUtils;
import com.android.mail.ui.BaseHwToolbarActivity;
import com.huawei.email.R;
import com.huawei.mail.ui.CardDrawer;
import com.huawei.pluginresources.LanguageInstallHelper;

import java.util.Optional;

/**
 * Single-pane secure settings activity.
 *
 */
public class SecureSettingsActivity extends BaseHwToolbarActivity {

    /**
     * Return an intent to open the secure setting page.
     *
     * @param accountId account id
     */
    public static Optional<Intent> getIntentForSecure(Context context, long accountId) {
        // A null context or a negative id returns an empty Optional. An id of 0 is accepted.
        if (context == null || accountId < 0) {
            return Optional.empty();
        }
        Intent intent = new Intent(context, SecureSettingsActivity.class);
        intent.putExtra("account", accountId);
        return Optional.of(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_fragment_common);
        initHwToolbar();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Only on first creation. A non-null savedInstanceState skips reading the intent and
        // adding the fragment.
        if (savedInstanceState == null) {
            try {
                Intent intent = getIntent();
                if (intent == null) {
                    finish();
                    return;
                }
                // -1 is the default for a missing extra, and only that value is rejected here. For
                // example, an extra of -5 passes this check.
                long accountId = intent.getLongExtra("account", -1);
                if (accountId == -1) {
                    LogUtils.error("SecureSettingsActivity", "accountid is invalid, return.");
                    finish();
                    return;
                }
                final Fragment secureFragment = new SecurityPreferenceFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("account", accountId);
                secureFragment.setArguments(bundle);
                // The same "account" key used in the intent is reused for the fragment arguments.
                getFragmentManager().beginTransaction().add(R.id.settings_container, secureFragment)
                        .commit();
                this.setTitle(R.string.encrypt_eamil);
            } catch (BadParcelableException e) {
                LogUtils.error("SecureSettingsActivity",
                        "onCreate->getLongExtra, BadParcelableException " + e.toString());
                finish();
            } catch (RuntimeException e) {
                LogUtils.error("SecureSettingsActivity",
                        "onCreate->getLongExtra, RuntimeException: " + e.toString());
                finish();
            } catch (Exception e) {
                LogUtils.error("SecureSettingsActivity", "onCreate->getLongExtra, Unkown exception");
                finish();
            }
        }
        // Runs on every creation, whether or not a fragment was added in this call.
        CardDrawer.setWindowBackgroundInCardMode(this, getHwToolbar(),
                findViewById(R.id.settings_container), true);
    }

    /*
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled through onBackPressed and consumed by returning true. Every other item
        // is left to super.
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
    }
}
