package com.android.email.activity.setup;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.email.R;

/**
 * UI Account enter username and password information.
 *
 */
public class AccountSetupBasicsFragment extends AccountSetupFragment {
    /**
     * An instance of LoginViewsProcessor for account login views processing.
     */
    private LoginViewsProcessor mLoginViewsProcessor;

    /**
     * Display the login view.
     */
    private View mSetUpContentView;

    /**
     * Creates instance for AccountSetupBasicsFragment.
     *
     * @return instance of AccountSetupBasicsFragment object.
     */
    static AccountSetupBasicsFragment newInstance() {
        return new AccountSetupBasicsFragment();
    }

    /**
     * Gets the LoginViewsProcessor for account login view.
     *
     * @return loginViewsProcessor The target LoginViewsProcessor for account login view.
     */
    public LoginViewsProcessor getLoginViewsProcessor() {
        return mLoginViewsProcessor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflateTemplatedView(inflater, container,
                R.layout.account_setup_basics_common, -1);
        mSetUpContentView = view.findViewById(R.id.basics_setup_content);
        // Reapplied in onConfigurationChanged because this view is not re-inflated when the
        // configuration changes.
        AccountSetupFragment.setColumnsLayout(getActivity(), mSetUpContentView);

        // The inflated template may not contain a button group, so the null check is needed before
        // hiding it.
        if (mButtonGroup != null) {
            mButtonGroup.setVisibility(View.GONE);
        }

        mLoginViewsProcessor = new LoginViewsProcessor(getActivity());
        // Passes false where AccountSetupDefaultFragment passes true. The saved bundle lets the
        // processor restore its own state.
        mLoginViewsProcessor.initAndSetViews(isEasAccount(), view, false, savedInstanceState);

        setPreviousButtonVisibility(View.GONE);
        setNextButtonVisibility(View.GONE);
        return view;
    }

    /**
     * Configure the basics setup panel contents when the screen rotates.
     *
     * @param newConfig The configuration changed to apply.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The column layout depends on the current window, so it is recomputed here.
        AccountSetupFragment.setColumnsLayout(getActivity(), mSetUpContentView);
    }

    /**
     * Disable screen capture.
     */
    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        // Capture is blocked only when the host is AccountSetupFinal; any other host leaves the
        // window unchanged.
        if (activity instanceof AccountSetupFinal) {
            ScreenShotUtils.disableScreenCapture(activity.getWindow(), true);
        }
    }

    /**
     * Delay changing the fields of the login views, so do
     * the field validation after the state has been restored.
     *
     * @param savedInstanceState Bundle for saving current process.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after the framework has restored the saved field text, so validation sees the
        // restored values.
        if (mLoginViewsProcessor != null) {
            mLoginViewsProcessor.validateFields();
            mLoginViewsProcessor.setPopupWindowDropdown();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The processor exists only once onCreateView has run. Before that there is nothing of its
        // own to save.
        if (mLoginViewsProcessor != null) {
            mLoginViewsProcessor.saveInstanceState(outState);
        }
    }
}
