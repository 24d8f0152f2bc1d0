/*
 * Holds the views of one validation row and implements the adapter's callback, so progress, status
 * and button changes land directly on the row. initViews must run first on the inflated row,
 * because every other method reads the fields it fills.
 */
package com.huawei.email.activity.setup.snt;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.email.R;

/**
 * The views of one row of the accounts to validate: address, status, progress and the retry and
 * delete buttons.
 */
public class ValidateAccountListItem implements ValidateAccountAdapter.ValidateAccountCallback {
    private TextView mEmailView;
    private TextView mStatusView;
    private ProgressBar mProgressBar;
    private Button mRetryButton;
    private Button mDeleteButton;

    public void initViews(View view) {
        mEmailView = view.findViewById(R.id.account_email);
        mStatusView = view.findViewById(R.id.validate_status);
        mProgressBar = view.findViewById(R.id.validate_progress);
        mRetryButton = view.findViewById(R.id.validate_retry);
        mDeleteButton = view.findViewById(R.id.validate_delete);
    }

    public TextView getEmailView() {
        return mEmailView;
    }

    public Button getRetryButton() {
        return mRetryButton;
    }

    public Button getDeleteButton() {
        return mDeleteButton;
    }

    @Override
    public void onProgressUpdate(boolean isShowProgressBar) {
        // GONE rather than INVISIBLE frees the bar's space in the row.
        mProgressBar.setVisibility(isShowProgressBar ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStatusChanged(String status) {
        mStatusView.setText(status);
    }

    @Override
    public void changeButtonState(boolean isModifyButtonCanClick, boolean isModifyButtonVisible) {
        // One visibility and one enabled state apply to both buttons; the enabled flag comes first
        // among the parameters.
        final int visibility = isModifyButtonVisible ? View.VISIBLE : View.GONE;
        mRetryButton.setVisibility(visibility);
        mDeleteButton.setVisibility(visibility);
        mRetryButton.setEnabled(isModifyButtonCanClick);
        mDeleteButton.setEnabled(isModifyButtonCanClick);
    }

    /** The account is checked again: the buttons give way to the progress bar. */
    @Override
    public void onRetryClicked() {
        // The buttons are hidden and disabled, so retry cannot be pressed again while the check
        // runs.
        changeButtonState(false, false);
        onProgressUpdate(true);
    }
}
