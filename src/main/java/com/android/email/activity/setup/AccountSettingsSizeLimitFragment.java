/*
 * Lists five attachment size limits from 1 to 50 MB and lets the user pick the largest attachment
 * the account downloads by itself. The list text comes from string resources, and the row checked
 * at start is the one whose size in bytes equals the account's current limit. A tap stores the new
 * limit, writes the account on a background thread and returns to the previous screen.
 */
package com.android.email.activity.setup;

import android.app.ListFragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.emailcommon.provider.Account;
import com.huawei.email.R;

/**
 * Chooses the largest attachment an account downloads by itself: 1 to 50 MB.
 */
public class AccountSettingsSizeLimitFragment extends ListFragment {
    /**
     * Converts megabytes to bytes. It is a long, so LIMITS_MB[i] * MB is done in long arithmetic,
     * e.g. 10 * 1048576 = 10485760 bytes.
     */
    private static final long MB = 1024L * 1024L;
    private static final int[] LIMITS_MB = {1, 5, 10, 20, 50};

    /**
     * Read from the "account" argument; while it is null the list is still shown, but taps change
     * nothing.
     */
    private Account mAccount;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAccount = getArguments().getParcelable("account");
        final Context context = getActivity();
        final String[] entries = new String[LIMITS_MB.length];
        // Falls back to the last row (50 MB) when no account is given or its limit matches no row.
        int checked = LIMITS_MB.length - 1;
        for (int i = 0; i < LIMITS_MB.length; i++) {
            entries[i] = context.getString(R.string.size_limit_format, context.getString(R.string.att_download_size_upto),
                    LIMITS_MB[i], context.getString(R.string.message_view_attachment_megabytes_ex));
            if (mAccount != null && mAccount.getDownloadLimit() == LIMITS_MB[i] * MB) {
                checked = i;
            }
        }
        setListAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, entries));
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        getListView().setItemChecked(checked, true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (mAccount == null) {
            return;
        }
        // Stored in bytes, the same unit onActivityCreated compares against.
        mAccount.setDownloadLimit(LIMITS_MB[position] * MB);
        // Copied into a final local so the lambda writes this account object.
        final Account account = mAccount;
        final Context context = getActivity().getApplicationContext();
        // The database write runs on the shared AsyncTask pool with the application context, so
        // the back-stack pop below does not wait for it.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> account.update(context, account.toContentValues()));
        getFragmentManager().popBackStack();
    }
}
