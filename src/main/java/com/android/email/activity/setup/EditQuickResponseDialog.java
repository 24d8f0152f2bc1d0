/*
 * Shows an EditText in an alert dialog and writes its text to the content provider when OK is
 * pressed. newInstance puts the text, the target uri and the create flag into the arguments.
 * onCreateDialog fills the field from them and keeps OK disabled while the field is empty. onClick
 * reads the uri and flag back and runs an insert or an update on a pool thread, so the provider
 * call stays off the UI thread.
 */
package com.android.email.activity.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.huawei.email.R;

/**
 * Dialog to write a new quick response, or to edit one.
 */
public class EditQuickResponseDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String QUICK_RESPONSE_STRING = "quick_response_edited_string";
    private static final String QUICK_RESPONSE_URI = "quick_response_content_uri";
    private static final String QUICK_RESPONSE_CREATE = "quick_response_create";
    /**
     * Column that receives the response text, in both the insert and the update.
     */
    private static final String COLUMN_TEXT = "quickResponse";

    private EditText mQuickResponseEditText;

    /**
     * @param text the response edited, or null for a new one
     * @param uri the response's row, or the account's quick responses when creating
     * @param create whether a new response is written
     */
    public static EditQuickResponseDialog newInstance(String text, Uri uri, boolean create) {
        final EditQuickResponseDialog dialog = new EditQuickResponseDialog();
        final Bundle args = new Bundle(3);
        args.putString(QUICK_RESPONSE_STRING, text);
        args.putParcelable(QUICK_RESPONSE_URI, uri);
        args.putBoolean(QUICK_RESPONSE_CREATE, create);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mQuickResponseEditText = new EditText(getActivity());
        // The id lets the dialog's saved view state restore the typed text, which is why the
        // arguments fill the field only when savedInstanceState is null.
        mQuickResponseEditText.setId(android.R.id.edit);
        mQuickResponseEditText.setHint(R.string.add_responses);
        if (savedInstanceState == null) {
            final String text = getArguments().getString(QUICK_RESPONSE_STRING);
            if (text != null) {
                mQuickResponseEditText.setText(text);
                // Puts the cursor after the existing text, for example after the twelfth character
                // of a 12-character response.
                mQuickResponseEditText.setSelection(text.length());
            }
        }
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.account_settings_edit_quick_responses_label)
                .setView(mQuickResponseEditText)
                .setNegativeButton(android.R.string.cancel, this)
                .setPositiveButton(android.R.string.ok, this)
                .create();
        // An empty response can't be saved.
        dialog.setOnShowListener(d -> {
            // getButton can return the positive button only once the dialog is shown, so the check
            // and the watcher are attached in the show listener.
            final Button save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // Sets the starting state: disabled for a new, empty response, and enabled for
            // restored or passed-in text that is not empty.
            save.setEnabled(!TextUtils.isEmpty(mQuickResponseEditText.getText()));
            mQuickResponseEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Checked again after each edit, so clearing the field disables OK again.
                    save.setEnabled(!TextUtils.isEmpty(s));
                }
            });
        });
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel, or any button other than OK, closes the dialog without writing anything.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            dialog.cancel();
            return;
        }
        final ContentValues values = new ContentValues(1);
        // The text is read here on the UI thread, and only the prepared values and the uri are
        // handed to the worker.
        values.put(COLUMN_TEXT, mQuickResponseEditText.getText().toString());
        final Uri uri = getArguments().getParcelable(QUICK_RESPONSE_URI);
        final boolean create = getArguments().getBoolean(QUICK_RESPONSE_CREATE);
        // The resolver is fetched now, while the fragment is attached, and captured for the
        // worker.
        final ContentResolver resolver = getActivity().getContentResolver();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            // With create, the uri is treated as the collection to insert into. Otherwise it is
            // updated as the one row, with no selection.
            if (create) {
                resolver.insert(uri, values);
            } else {
                resolver.update(uri, values, null, null);
            }
        });
    }
}
