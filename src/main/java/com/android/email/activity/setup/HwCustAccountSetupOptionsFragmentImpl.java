/*
 * Adds a sync-size choice row to the account options screen for IMAP accounts when the setting
 * "em_download_syncsize" is "true". initSetupOptionsView inserts the row below the sync-window
 * row, saves the default size, and registers this object as the click listener. A click opens a
 * single-choice dialog whose pick updates the label and the stored size. Sizes live in a
 * shared-preferences file keyed by the account's email address, and the entry and value resource
 * arrays are read in parallel by index.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.email.activity.UiUtilities;
import com.android.emailcommon.provider.Account;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;

/**
 * custom use in AccountSetupOptionFragment
 */
public class HwCustAccountSetupOptionsFragmentImpl extends HwCustAccountSetupOptionsFragment
        implements View.OnClickListener {
    private Activity mActivity;
    private Account mAccount;
    private RelativeLayout mAccountSyncSizeRow;
    private SharedPreferences mPrefs;
    public static final String SHARE_SYNCSIZE_FILE = "share_syncsize_file";

    // default value of sync size
    public static final int SYNC_SIZE_DEFAULT = 20480;
    private TextView mSyncSizeView;
    private CharSequence[] sizeEntries;
    private CharSequence[] sizeValues;

    @Override
    public void initSetupOptionsView(Activity activity, View view, LayoutInflater inflater) {

        if (!"true".equals(HwUtility.settingExGetString(HwUtils.getAppContext(),
                "em_download_syncsize"))) {
            return;
        }
        if (activity == null || view == null || inflater == null) {
            return;
        }
        this.mActivity = activity;
        // Mode 0 is Context.MODE_PRIVATE, so the file is visible only to this app.
        this.mPrefs = this.mActivity.getSharedPreferences(SHARE_SYNCSIZE_FILE, 0);
        sizeEntries = this.mActivity.getResources().getTextArray(R.array.account_setup_options_mail_sync_size_entries);
        sizeValues = this.mActivity.getResources().getTextArray(R.array.account_setup_options_mail_sync_size_values);
        // The activity must implement SetupDataContainer, or this cast throws.
        SetupDataFragment setupData = ((SetupDataFragment.SetupDataContainer) activity).getSetupData();
        if (setupData == null) {
            return;
        }
        mAccount = setupData.getAccount();
        if (mAccount == null || !HwUtils.isImapAccount(mAccount.mHostAuthRecv.mProtocol)) {
            // the sync size row is only shown for IMAP accounts
            return;
        }

        LinearLayout mainViewLayout = (LinearLayout) UiUtilities.getView(view, R.id.main_view_second_layout);
        // If the sync-window row is not a child, indexOfChild gives -1 and the new row goes in at
        // position 0.
        int addChild = mainViewLayout.indexOfChild(UiUtilities.getView(view, R.id.account_sync_window_row));

        View duration = inflater.inflate(R.layout.account_setup_sync_size, mainViewLayout,
                false);
        mainViewLayout.addView(duration, addChild + 1);

        mSyncSizeView = (TextView) UiUtilities.getView(view, R.id.account_sync_size);
        // The default is both shown and saved at once, so a size is stored even if the dialog is
        // never opened.
        mSyncSizeView.setText(sizeEntries[getIndex(SYNC_SIZE_DEFAULT)]);
        saveConfig(SYNC_SIZE_DEFAULT);

        mAccountSyncSizeRow = (RelativeLayout) UiUtilities.getView(view, R.id.account_sync_size_row);
        mAccountSyncSizeRow.setVisibility(View.VISIBLE);
        mAccountSyncSizeRow.setOnClickListener(this);
    }

    /**
     * Returns the last index whose value parses to size, or 0 when nothing matches or the arrays
     * are not loaded; for example, 20480 found at position 2 gives 2.
     */
    private int getIndex(int size) {
        int index = 0;
        if (sizeEntries != null && sizeValues != null) {
            for (int i = 0; i < sizeEntries.length; i++) {
                if (HwUtils.parseInt(sizeValues[i].toString(), 0) == size) {
                    index = i;
                }
            }
        }
        return index;
    }

    private void saveConfig(int size) {
        if (mPrefs != null && mAccount != null) {
            // commit writes synchronously before returning.
            mPrefs.edit().putInt(mAccount.mEmailAddress, size).commit();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.account_sync_size_row:
            showOptionsDialog();
            break;
        }
    }

    private void showOptionsDialog() {
        if (mPrefs == null || mAccount == null) {
            return;
        }
        // The stored size preselects the dialog item, falling back to the default for an account
        // with nothing saved.
        int size = mPrefs.getInt(mAccount.mEmailAddress, SYNC_SIZE_DEFAULT);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.account_setup_options_mail_sync_size_label);
        int index = getIndex(size);
        builder.setSingleChoiceItems(sizeEntries, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The label and the saved size come from the same index of the parallel arrays; a
                // value that does not parse is saved as 0.
                int size = HwUtils.parseInt(sizeValues[which].toString(), 0);
                mSyncSizeView.setText(sizeEntries[which]);
                saveConfig(size);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }
}
