package com.android.email.activity.setup;

import android.app.Activity;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.email.R;
import com.huawei.mail.utils.ColumnsLayoutUtils;

/**
 * Base of the setup screens: inflates a screen's layout into the setup template (headline,
 * content and previous/next buttons) and reads the shared setup data.
 */
public class AccountSetupFragment extends Fragment implements View.OnClickListener {
    protected ViewGroup mButtonGroup;
    private View mPreviousButton;
    private View mNextButton;

    /** Implemented by the activity hosting a setup screen. */
    public interface Callback {
        void onNextButton();

        void onBackPressed();
    }

    /** Fits a setup screen's content to the column grid of the window. */
    public static void setColumnsLayout(Activity activity, View contentView) {
        ColumnsLayoutUtils.setColumnsLayout(activity, contentView, 3, true);
    }

    /**
     * Inflates layoutResId into the template's content area.
     *
     * @param headlineResId the headline string, or -1 for none
     */
    protected View inflateTemplatedView(LayoutInflater inflater, ViewGroup container, int layoutResId,
            int headlineResId) {
        final View template = inflater.inflate(R.layout.account_setup_template, container, false);
        final TextView headline = template.findViewById(R.id.headline);
        if (headlineResId > 0) {
            headline.setText(headlineResId);
            headline.setVisibility(View.VISIBLE);
        } else {
            headline.setVisibility(View.GONE);
        }
        final ViewGroup content = template.findViewById(R.id.setup_fragment_content);
        inflater.inflate(layoutResId, content, true);
        mButtonGroup = template.findViewById(R.id.setup_buttons);
        mPreviousButton = template.findViewById(R.id.previous);
        mNextButton = template.findViewById(R.id.next);
        mPreviousButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
        return template;
    }

    @Override
    public void onClick(View v) {
        final Activity activity = getActivity();
        if (!(activity instanceof Callback)) {
            return;
        }
        if (v.getId() == R.id.next) {
            ((Callback) activity).onNextButton();
        } else if (v.getId() == R.id.previous) {
            ((Callback) activity).onBackPressed();
        }
    }

    protected void setPreviousButtonVisibility(int visibility) {
        if (mPreviousButton != null) {
            mPreviousButton.setVisibility(visibility);
        }
    }

    protected void setNextButtonVisibility(int visibility) {
        if (mNextButton != null) {
            mNextButton.setVisibility(visibility);
        }
    }

    /** Turns the next button on or off, as the screen's fields become valid or not. */
    protected void enableNextButton(boolean enabled) {
        if (mNextButton != null) {
            mNextButton.setEnabled(enabled);
        }
    }

    protected SetupDataFragment getSetupData() {
        final Activity activity = getActivity();
        if (activity instanceof SetupDataFragment.SetupDataContainer) {
            return ((SetupDataFragment.SetupDataContainer) activity).getSetupData();
        }
        return null;
    }

    protected boolean isEasAccount() {
        final SetupDataFragment setupData = getSetupData();
        return setupData != null && setupData.isEasAccount();
    }
}
