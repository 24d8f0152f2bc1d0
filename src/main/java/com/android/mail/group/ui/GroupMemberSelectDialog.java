/*
 * Builds a list dialog over the recipients stored in its arguments. The adapter's callback enables
 * or disables OK, and OK hands the adapter's selected addresses to the callback. The callback is a
 * plain field, not an argument, so a dialog the system recreates has none until setCallback is
 * called again.
 */
package com.android.mail.group.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListView;

import com.android.mail.group.adapter.GroupMemberSelectAdapter;
import com.huawei.email.R;

import java.util.ArrayList;
import java.util.HashMap;

/** Lets the user pick, among a message's recipients, the members of a new contact group. */
public class GroupMemberSelectDialog extends DialogFragment {
    private static final String ARG_MEMBERS = "members";
    private Callback mCallback;
    private GroupMemberSelectAdapter mAdapter;

    /** Told of the chosen members, and when the dialog goes. */
    public interface Callback {
        void applyOperation(String[] selectedMailList);

        void onDestory();
    }

    /** list: the recipient addresses by the string resource id of their heading (To, Cc). */
    public static GroupMemberSelectDialog newInstance(HashMap<Integer, ArrayList<String>> list) {
        GroupMemberSelectDialog dialog = new GroupMemberSelectDialog();
        Bundle args = new Bundle();
        // Passing the map through the arguments Bundle lets it survive fragment recreation;
        // HashMap and ArrayList are both Serializable.
        args.putSerializable(ARG_MEMBERS, list);
        dialog.setArguments(args);
        return dialog;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Unchecked cast of what newInstance stored. A missing entry becomes an empty map, which
        // gives an empty list.
        HashMap<Integer, ArrayList<String>> members =
                (HashMap<Integer, ArrayList<String>>) getArguments().getSerializable(ARG_MEMBERS);
        mAdapter = new GroupMemberSelectAdapter(getActivity(), members == null ? new HashMap<>() : members);
        ListView listView = new ListView(getActivity());
        listView.setAdapter(mAdapter);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.email_groupmembers)
                .setView(listView)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (mCallback != null) {
                        mCallback.applyOperation(mAdapter.getSelectedAddressArray());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // getButton returns null until the dialog is shown, so a toggle that arrives before then
        // is dropped and OK keeps its default enabled state.
        mAdapter.setSelectAdapterCallback(enabled -> {
            if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
            }
        });
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, including one caused by a configuration change, not only when the
        // user closes the dialog.
        if (mCallback != null) {
            mCallback.onDestory();
        }
    }
}
