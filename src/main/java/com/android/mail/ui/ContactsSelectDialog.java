/*
 * Shows an alert dialog with a checkable list of group members; OK passes the selected addresses
 * to a callback, and Cancel only closes the dialog. The member map and callback reach the
 * constructor through static fields that newInstance sets, so newInstance is the entry point. The
 * constructor copies the callback into an instance field. onStop clears the static callback only
 * if it still belongs to this dialog.
 */
package com.android.mail.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.mail.adapter.ContactsSelectAdapter;
import com.huawei.email.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactsSelectDialog extends AlertDialog {
    private ContactsSelectAdapter mAdapter;

    /**
     * These values are shared with the next dialog that is constructed; a later newInstance call
     * replaces both.
     */
    private static HashMap<Integer, ArrayList<String>> sMemberInfoMap;

    private static Callback sCallback;

    private Callback mCallback;

    public interface Callback {
        void applyOperation(String[] emailAddrStr);
    }

    public ContactsSelectDialog(Context context) {
        super(context);
        mCallback = sCallback;
        setTitle(context.getResources().getString(R.string.email_groupmembers));
        View view = LayoutInflater.from(context).inflate(R.layout.contact_select_dialog, null);
        ListView contactView = (ListView) view.findViewById(R.id.contacts_selected_list);
        mAdapter = new ContactsSelectAdapter(context, sMemberInfoMap, new ContactsSelectAdapter.ViewInterface() {

            @Override
            public void setPositiveButtonEnabled(boolean flag) {
                // The adapter enables or disables OK as the selection changes; getButton returns
                // the button only after the dialog has been created.
                ContactsSelectDialog.this.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(flag);
            }
        });
        contactView.setAdapter(mAdapter);
        contactView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.changeCheckStatus(position);

            }
        });

        this.setView(view);
        // The listener is empty, so Cancel just dismisses the dialog without calling the callback.
        this.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getResources().getString(R.string.cancel_action), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        this.setButton(AlertDialog.BUTTON_POSITIVE, getContext().getResources().getString(R.string.okay_action), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mCallback != null) {
                    mCallback.applyOperation(mAdapter.getSelectedAddressStr());
                }
            }
        });
    }

    public static ContactsSelectDialog newInstance(Context context, HashMap<Integer, ArrayList<String>> map, Callback callback) {
        sMemberInfoMap = map;
        sCallback = callback;
        return new ContactsSelectDialog(context);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the static only when it matches keeps a newer dialog's callback in place if an
        // older dialog stops afterwards.
        if (sCallback == mCallback) {
            sCallback = null;
        }
    }
}
