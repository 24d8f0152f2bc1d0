/*
 * Shows a list of options as a single-choice dialog fragment and reports the picked index to a
 * parcelable callback. newInstance packs the entries, given either as strings or as string
 * resource ids, into the fragment arguments together with the selected index, an options type and
 * the callback. onCreate unpacks the arguments, onCreateDialog picks a title from the type and
 * builds the list, and onClick sends a pick to the frequency or window callback chosen by that
 * type. A static field tracks the most recently attached dialog, so attaching a new dialog
 * dismisses the previous one.
 */
package com.huawei.email.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;

import com.android.baseutils.LogUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

/**
 * custom options dialog
 */
public class OptionsDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String BUNDLE_STRING_VALUES = "options_string_values";

    private static final String BUNDLE_INT_VALUES = "options_int_values";

    private static final String BUNDLE_TYPE = "options_type";

    private static final String BUNDLE_SELECTED_INDEX = "selected_index";

    private static final String BUNDLE_CALLBACK = "callback";

    private static final String TAG = "OptionsDialog";

    private String[] mStringValues;

    private int[] mIntValues;

    private int mOptionsType;

    private int mSelectedIndex;

    private Callback mCallback;

    /**
     * Shared by all instances and replaced in onAttach, so at most one dialog is tracked as active
     * at a time.
     */
    private static OptionsDialog sActiveDialog = null;

    /**
     * Set in onDestroy so that a dismissal posted earlier skips a fragment that has already been
     * destroyed.
     */
    private boolean mIsDestroyed = false;

    /**
     * Extends Parcelable so the callback can travel in the arguments bundle and be restored with
     * it.
     */
    public interface Callback extends Parcelable {
        void onFrequencyOptionsSelected(int frequencyValuesIndex);

        void onWindowOptionsSelected(int windowValuesIndex);
    }

    /**
     * Create new instance and get selected index.
     *
     * @param operation          selected options index and values
     * @param callback           callback, must implement Callback and Parcelable
     * @param onCreateByDeviceId options type, selects the dialog title and the callback method
     * @return Returns the instance of OptionsDialog
     */
    public static <T extends Callback & Parcelable, S, U> OptionsDialog newInstance(
            OptionsOperation<S, U> operation, T callback, int onCreateByDeviceId) {
        if (operation == null || callback == null) {
            // Both arguments are required, and a null for either fails at once rather than later
            // when the dialog runs.
            throw new IllegalArgumentException();
        }

        Bundle bundle = new Bundle();
        U[] values = operation.getAllEntries();
        // The array's runtime class decides how it is stored: String[] goes in as strings,
        // Integer[] goes in as ints. Any other class stores no values, and the dialog then shows
        // no items.
        Class<?> valueClass = values.getClass();
        if (valueClass == String[].class) {
            LogUtils.debug(TAG, "newInstance->values is String");
            bundle.putStringArray(BUNDLE_STRING_VALUES, HwUtils.convertToStringValues(values));
        } else if (valueClass == Integer[].class) {
            LogUtils.debug(TAG, "newInstance->values is Integer");
            bundle.putIntArray(BUNDLE_INT_VALUES, HwUtils.convertToIntValues(values));
        } else {
            LogUtils.error(TAG, "newInstance->values is no type");
        }

        // The type picks the title and the callback: 1 is frequency, and 2, 3 and 5 are window;
        // any other value gets an empty title and no callback.
        bundle.putInt(BUNDLE_TYPE, onCreateByDeviceId);
        bundle.putInt(BUNDLE_SELECTED_INDEX, operation.getSelectedIndex());
        // Kept in the arguments so the callback is restored when the fragment is recreated.
        bundle.putParcelable(BUNDLE_CALLBACK, callback);

        OptionsDialog fragment = new OptionsDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Synchronized so that writes to the shared field from any thread are seen consistently.
     */
    private static synchronized void setActiveDialog(OptionsDialog dialog) {
        sActiveDialog = dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Dismisses the dialog that was active before, so a new dialog replaces it instead of
        // stacking on top.
        if (sActiveDialog != null) {
            sActiveDialog.dismissAsync();
        }
        setActiveDialog(this);
    }

    /**
     * Posts the dismissal to the UI thread, and the destroyed flag is checked only when the posted
     * task runs. dismissAllowingStateLoss avoids the exception a plain dismiss throws after the
     * activity has saved its state.
     */
    private void dismissAsync() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mIsDestroyed) {
                        dismissAllowingStateLoss();
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mStringValues = getArguments().getStringArray(BUNDLE_STRING_VALUES);
        // String values take priority, and int values are read only when strings are missing or
        // empty. setDialogSingleChoiceItems uses the same priority.
        if (mStringValues == null || mStringValues.length == 0) {
            mIntValues = getArguments().getIntArray(BUNDLE_INT_VALUES);
        }

        mOptionsType = getArguments().getInt(BUNDLE_TYPE);
        mSelectedIndex = getArguments().getInt(BUNDLE_SELECTED_INDEX);
        mCallback = getArguments().getParcelable(BUNDLE_CALLBACK);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        String title;

        // Maps the options type to a title; type 3 shows the security label but is reported
        // through onWindowOptionsSelected in doCallback.
        switch (mOptionsType) {
            case 1:
                title = getString(R.string.account_setup_options_mail_check_frequency_label);
                break;
            case 3:
                title = getString(R.string.account_setup_incoming_security_label);
                break;
            case 2:
                title = getString(R.string.account_setup_options_mail_window_label_3_0_5);
                break;
            case 5:
                title = getString(R.string.replies_4_0);
                break;
            default:
                title = "";
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title);
        setDialogSingleChoiceItems(builder);
        // The cancel button reports to this fragment's onClick as BUTTON_NEGATIVE.
        builder.setNegativeButton(R.string.cancel, this);
        return builder.create();
    }

    private void setDialogSingleChoiceItems(AlertDialog.Builder builder) {
        if (mStringValues != null && mStringValues.length > 0) {
            LogUtils.debug(TAG, "setDialogSingleChoiceItems->String choice items");
            builder.setSingleChoiceItems(mStringValues, mSelectedIndex, this);
        } else if (mIntValues != null && mIntValues.length > 0) {
            LogUtils.debug(TAG, "setDialogSingleChoiceItems->int choice items");
            builder.setSingleChoiceItems(getStringFromIntValues(), mSelectedIndex, this);
        } else {
            LogUtils.error(TAG, "setDialogSingleChoiceItems->no choice items");
        }
    }

    private String[] getStringFromIntValues() {
        if (mIntValues == null || mIntValues.length == 0) {
            LogUtils.error(TAG, "getStringFromIntValues->no int values");
            return new String[0];
        }

        String[] strings = new String[mIntValues.length];
        for (int i = 0, length = strings.length; i < length; ++i) {
            // Each int is read as a string resource id, so every value must be a valid string id
            // or getString throws.
            strings[i] = getString(mIntValues[i]);
        }
        return strings;
    }

    @Override
    public void onClick(DialogInterface dialog, int position) {
        // BUTTON_NEGATIVE is a negative constant, while list taps arrive as 0-based positions.
        if (position == DialogInterface.BUTTON_NEGATIVE) {
            dismissAllowingStateLoss();
        } else {
            LogUtils.debug(TAG, "onClick->position = " + position);
            // Only list positions are handled here; other negative button codes are ignored.
            if (position >= 0 && mCallback != null) {
                doCallback(position);
                dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void onDestroy() {
        mIsDestroyed = true;
        super.onDestroy();
    }

    private void doCallback(int position) {
        if (mCallback == null) {
            LogUtils.warn(TAG, "doCallback->Callback is null");
            return;
        }

        // For example, type 1 with position 2 calls onFrequencyOptionsSelected(2), and type 3 with
        // position 2 calls onWindowOptionsSelected(2).
        switch (mOptionsType) {
            case 1:
                mCallback.onFrequencyOptionsSelected(position);
                break;
            case 2:
            case 3:
            case 5:
                mCallback.onWindowOptionsSelected(position);
                break;
            default:
                break;
        }
    }

}
