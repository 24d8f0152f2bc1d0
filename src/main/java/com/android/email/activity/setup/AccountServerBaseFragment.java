package com.android.email.activity.setup;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.android.emailcommon.VendorPolicyLoader;
import com.android.emailcommon.provider.HostAuth;
import com.huawei.cust.HwCustUtils;
import com.huawei.email.R;
import com.huawei.email.activity.setup.OptionsDialog;
import com.huawei.emailcommon.utility.HwUtils;

/**
 * Base of the server settings screens, used both in account setup and in account settings
 * ("settings mode"). Holds the host auths as loaded, the provider found for the address, and
 * saves the edited settings through a loader.
 */
public abstract class AccountServerBaseFragment extends AccountSetupFragment {
    private static final String BUNDLE_KEY_SETTINGS = "AccountServerBaseFragment.settings";
    private static final int SAVE_SETTINGS_LOADER_ID = 1;

    protected Context mAppContext;
    protected boolean mSettingsMode;
    protected SetupDataFragment mSetupData;
    protected HostAuth mLoadedSendAuth;
    protected HostAuth mLoadedRecvAuth;
    protected String mBaseScheme = "protocol";
    protected boolean mIsUseOAuth2Mechanism;
    /** True once the settings were saved, reported when the screen closes. */
    protected boolean isDone;
    protected HwCustAccountServerBaseFragment mCustAccountServerBaseFragment =
            (HwCustAccountServerBaseFragment) HwCustUtils.createObj(HwCustAccountServerBaseFragment.class);
    /** Hides the soft keyboard when the user presses Done on the last field. */
    protected final TextView.OnEditorActionListener mDismissImeOnDoneListener =
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        HwUtils.hideSoftInput(getActivity(), v);
                        return true;
                    }
                    return false;
                }
            };

    /** The security choices shown, kept across recreation. */
    protected SelectionOptions mSecurityOptions;
    private VendorPolicyLoader.Provider mProvider;

    /** Implemented by the activity hosting a server settings screen. */
    public interface Callback {
        /** The user asked to go on (setup) or save (settings). */
        void onNextButton();

        /** The edited settings were written. */
        void onAccountServerSaveComplete();
    }

    /** The security choices of a server (none, SSL, TLS...), named by string resources. */
    public static class SelectionOptions extends com.huawei.email.activity.setup.SelectionOptions {
        public static final Parcelable.Creator<SelectionOptions> CREATOR = new Parcelable.Creator<SelectionOptions>() {
            @Override
            public SelectionOptions createFromParcel(Parcel in) {
                return new SelectionOptions(in);
            }

            @Override
            public SelectionOptions[] newArray(int size) {
                return new SelectionOptions[size];
            }
        };

        public SelectionOptions(Integer[] values, Integer[] entries, int selectedValue) {
            super(values, entries, selectedValue);
        }

        private SelectionOptions(Parcel in) {
            super(in);
        }
    }

    public static Bundle getArgs(boolean settingsMode) {
        final Bundle setupModeArgs = new Bundle(1);
        setupModeArgs.putBoolean(BUNDLE_KEY_SETTINGS, settingsMode);
        return setupModeArgs;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            mSettingsMode = args.getBoolean(BUNDLE_KEY_SETTINGS);
        }
        setHasOptionsMenu(true);
    }

    /** The screen goes on (setup) or saves (settings) from its save item in the action bar. */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(Menu.NONE, R.id.save_setting, Menu.NONE, R.string.save_action)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mSecurityOptions != null) {
            outState.putParcelable("extra_security_options", mSecurityOptions);
        }
    }

    /** In settings mode the screen saves from the menu, so the template's buttons are hidden. */
    protected void onCreateViewSettingsMode(View view) {
        if (mSettingsMode && view != null && mButtonGroup != null) {
            mButtonGroup.setVisibility(View.GONE);
        }
    }

    /** The address the server settings are for. */
    protected String getEmailAddress() {
        return mSetupData == null || mSetupData.getEmail() == null ? "" : mSetupData.getEmail();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mAppContext = activity.getApplicationContext();
    }

    public VendorPolicyLoader.Provider getProvider() {
        return mProvider;
    }

    public void setProvider(VendorPolicyLoader.Provider provider) {
        mProvider = provider;
    }

    public void setIsUseOAuth2Mechanism(boolean useOAuth2) {
        mIsUseOAuth2Mechanism = useOAuth2;
    }

    /** Shows a single-choice dialog for options; the choice goes to callback. */
    public <T extends OptionsDialog.Callback & Parcelable> void showOptionsDialog(SelectionOptions options,
            T callback, int optionsType) {
        HwUtils.showFragment(getFragmentManager(), OptionsDialog.newInstance(options, callback, optionsType),
                "OptionsDialog");
    }

    /**
     * Copies the form into the setup data's account.
     *
     * @return the checks to run: 1 incoming, 2 outgoing, 19 all, 0 nothing changed
     */
    public abstract int collectUserInputInternal();

    /** A loader that writes the edited account, returning true when done. */
    public abstract Loader<Boolean> getSaveSettingsLoader();

    /** The user accepted an unencrypted port: the settings are checked as they are. */
    public void onDialogSettingsCompleted(int checkMode) {
        final Activity activity = getActivity();
        if (activity instanceof AccountServerSettingsActivity) {
            ((AccountServerSettingsActivity) activity).startCheck(checkMode);
        }
    }

    /** Writes the settings in the background and tells the host when done. */
    public void saveSettings() {
        getLoaderManager().restartLoader(SAVE_SETTINGS_LOADER_ID, null, new LoaderManager.LoaderCallbacks<Boolean>() {
            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                return getSaveSettingsLoader();
            }

            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean success) {
                isDone = Boolean.TRUE.equals(success);
                final Activity activity = getActivity();
                if (isDone && activity instanceof Callback) {
                    ((Callback) activity).onAccountServerSaveComplete();
                }
            }

            @Override
            public void onLoaderReset(Loader<Boolean> loader) {
            }
        });
    }
}
