/*
 * Shows a dialog that lists contacts with phone numbers and places a call to the one the user
 * taps. One instance is kept in a static field, created by newInstance and cleared in onDestroy.
 * The contact list is static too, so the adapter and the click listener both read the list from
 * the latest newInstance call. Tapping a row in range calls HiCallUtils.makeCall with that
 * contact's phone and then dismisses the dialog; the negative button only dismisses it.
 */
package com.huawei.mail.conversation.hilink;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.email.activity.UiUtilities;
import com.huawei.email.R;

import java.util.ArrayList;

public class HiCallChooserDialog extends DialogFragment {
    private static final Object LOCK = new Object();

    /**
     * Volatile so that the unlocked first check in newInstance sees an instance published by
     * another thread.
     */
    private static volatile HiCallChooserDialog sInstance = null;

    /**
     * Shared by the adapter and the item click listener, so a list position is both the row shown
     * and the contact called.
     */
    private static ArrayList<HiCallMemberInfos.Contact> sData = new ArrayList<>();

    private AlertDialog mDialog;

    /**
     * One static listener serves every instance because it only dismisses the dialog it is handed.
     */
    private static DialogInterface.OnClickListener sDismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * Double-checked locking on the volatile field creates the instance when none is held. Every
     * call replaces sData, so that instance always shows the latest list.
     */
    public static HiCallChooserDialog newInstance(ArrayList<HiCallMemberInfos.Contact> data) {
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    sInstance = new HiCallChooserDialog();
                }
            }
        }
        sData = data;
        return sInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference only when it still points to this fragment, so destroying
        // one fragment cannot clear a different instance held at that moment.
        synchronized (LOCK) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View rootView = inflater.inflate(R.layout.contact_select_dialog, null);
        final ListView listView = (ListView) rootView.findViewById(R.id.contacts_selected_list);
        final HiCallMemberAdapter hiCallMemberAdapter = new HiCallMemberAdapter(this.getActivity());
        listView.setAdapter(hiCallMemberAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
                // The range check covers sData having been replaced by a shorter list after the
                // row was drawn; the dialog is dismissed either way.
                if (position < sData.size()) {
                    HiCallUtils.makeCall(getActivity(), sData.get(position).getPhone());
                }
                mDialog.dismiss();
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.conversation_dialog_call)
                .setView(rootView);

        builder.setNegativeButton(R.string.cancel, sDismissListener);
        // Kept in a field because the item click listener dismisses the dialog through it.
        mDialog = builder.create();
        return mDialog;
    }

    /**
     * Static, so it holds no reference to the fragment; it reads the static sData on every call
     * and so reflects the current list whenever the list view asks for counts or rows.
     */
    private static class HiCallMemberAdapter extends BaseAdapter {
        private Context mContext;

        HiCallMemberAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return sData.size();
        }

        @Override
        public Object getItem(int position) {
            return sData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled through convertView, so the texts and the divider visibility are
            // set on every call rather than only when a row is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.hiwork_hicall_member_item, null);
            }
            final TextView contactName = UiUtilities.getView(convertView, R.id.contacts_name);
            final TextView phoneNumber = UiUtilities.getView(convertView, R.id.contacts_address);

            final HiCallMemberInfos.Contact info = sData.get(position);
            contactName.setText(info.getName());
            phoneNumber.setText(info.getPhone());
            // The divider is hidden under the last row only; with three contacts, position 2 hides
            // it and positions 0 and 1 show it.
            if (position == getCount() - 1) {
                UiUtilities.getView(convertView, R.id.divider_line).setVisibility(View.GONE);
            } else {
                UiUtilities.getView(convertView, R.id.divider_line).setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }
}
