/*
 * Shows the certificate details of a signed message and lets the user trust it or remove that
 * trust. The first creation reads the messageId and localTrust extras and adds a
 * DisplayCertPreferenceFragment under a fixed tag; after a recreation the fragment manager
 * restores that fragment instead. The trust button forwards each click to the fragment and blocks
 * further clicks until the fragment calls changeResult. changeResult makes the button clickable
 * again, sets its label, and stores the trust status as the activity result. setBtnDisable puts
 * the button in a disabled "remove" state.
 */
package com.android.email.activity;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.android.baseutils.LogUtils;
import com.android.email.activity.setup.DisplayCertPreferenceFragment;
import com.android.mail.ui.BaseActionbarActivity;
import com.huawei.email.R;
import com.huawei.pluginresources.LanguageInstallHelper;

public class DisplaySignCertActivity extends BaseActionbarActivity {

    /**
     * The same tag is used to add the fragment and to find it again in the click handler; the two
     * must match.
     */
    private static final String TAG_CERT_FRAGMENT = "DisplaySignCertActivity";
    private Button mBtnTrust;
    private boolean mIsLocalTrust;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.display_cert_settings);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Only on first creation; on recreation the restored fragment is reused, and adding it
        // again would create a duplicate.
        if (savedInstanceState == null) {
            try {
                Intent i = getIntent();
                long messageId = i.getLongExtra("messageId", -1);
                mIsLocalTrust = i.getBooleanExtra("localTrust", false);
                // -1 is the default for a missing extra. finish does not return here, so the
                // button setup below still runs.
                if (messageId == -1) {
                    LogUtils.warn("DisplaySignCertActivity", "DisplaySignCertActivity-> messageid -1, finish");
                    finish();
                } else {
                    // Capacity 2 matches the two arguments the fragment receives.
                    Bundle args = new Bundle(2);
                    args.putLong("messageId", messageId);
                    args.putBoolean("localTrust", mIsLocalTrust);
                    Fragment newFragment = new DisplayCertPreferenceFragment();
                    newFragment.setArguments(args);
                    getFragmentManager().beginTransaction()
                            .add(R.id.display_cert_container, newFragment, TAG_CERT_FRAGMENT)
                            .commit();
                }
            } catch (BadParcelableException e) {
                LogUtils.error("DisplaySignCertActivity", "onCreate, BadParcelableException " + e.toString());
                finish();
                return;
            } catch (RuntimeException e) {
                LogUtils.error("DisplaySignCertActivity", "onCreate, RuntimeException" + ": " + e.toString());
                finish();
                return;
            } catch (Exception e) {
                LogUtils.error("DisplaySignCertActivity", "onCreate, Unkown exception");
                finish();
                return;
            }
        }

        // Reached on first creation and on recreation alike, so the listener is attached in both
        // cases.
        mBtnTrust = (Button) findViewById(R.id.trust_cert);
        mBtnTrust.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                Fragment tempFragment = fm.findFragmentByTag(TAG_CERT_FRAGMENT);
                // instanceof is also false for null, so a click before the fragment is attached
                // does nothing and leaves the button clickable.
                if (tempFragment instanceof DisplayCertPreferenceFragment) {
                    ((DisplayCertPreferenceFragment) tempFragment).onTrustClick();
                    // Blocks repeated clicks while the fragment works; changeResult makes the
                    // button clickable again.
                    mBtnTrust.setClickable(false);
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            // The action bar's up arrow is handled as a back press.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called back after a trust change. true shows the "remove certification" label, false shows
     * "trust", and result code 1 carries the new status in the "trustStatus" extra.
     */
    public void changeResult(boolean trusted) {
        if (mBtnTrust != null) {
            mBtnTrust.setClickable(true);
            mBtnTrust.setText(trusted ? getResources().getString(R.string.remove_certification) :
                    getResources().getString(R.string.trust));
        }
        Intent result = new Intent();
        result.putExtra("trustStatus", trusted);
        this.setResult(1, result);
    }

    /**
     * Uses setEnabled rather than setClickable, and changeResult only restores clickability, so
     * after this call the button stays disabled.
     */
    public void setBtnDisable() {
        if (mBtnTrust != null) {
            mBtnTrust.setText(getResources().getString(R.string.remove_certification));
            mBtnTrust.setEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(config);
    }
}
