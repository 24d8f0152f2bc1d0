/*
 * Shows a single-choice list dialog whose entries, selected index, options type and a parcelable
 * callback travel in the fragment arguments: newInstance packs them, onCreate unpacks them, and
 * onCreateDialog builds an AlertDialog with the list and a cancel button. Tapping an item forwards
 * its position to the callback and dismisses the dialog. A static reference keeps one active
 * instance: when a new one attaches, the previous one is dismissed later on the UI thread, unless
 * it has been destroyed by then.
 */
package com.huawei.email.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.baseutils.LogUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

/**
 * OptionsV4Dialog classes to all options in the realization of the dialog
 * boxes.
 */
public class OptionsV4Dialog extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String TAG = "OptionsV4Dialog";

    /**
     * The only type that gets a title and a callback dispatch; with any other type the title stays
     * empty and item taps reach no callback.
     */
    private static final int OPTIONS_TYPE_REPLIES = 5;

    private Callback mCallback;

    private int mOptionsType;

    private String[] mValues;

    private int mSelectedIndex;

    /**
     * Replace the current dialogs
     */
    private static OptionsV4Dialog sActiveDialog;

    /**
     * Set in onDestroy so that a dismiss posted by a newer dialog does not run on this fragment
     * once it is destroyed.
     */
    private boolean isDestroyed;

    public interface Callback extends Parcelable {
        void onWindowOptionsSelected(int position);
    }

    private static synchronized void setActiveDialog(OptionsV4Dialog dialog) {
        sActiveDialog = dialog;
    }

    /**
     * Throws IllegalArgumentException on a null type or retriever. Entries are stored only when
     * the array's runtime class is exactly String[]; otherwise no entries are stored and the
     * dialog shows no choice items.
     */
    public static <T extends Callback & Parcelable, S, U> OptionsV4Dialog newInstance(
            OptionsOperation<S, U> type, T retriever, int optionsType) {
        if (type == null || retriever == null) {
            throw new IllegalArgumentException();
        }

        Bundle args = new Bundle();

        U[] values = type.getAllEntries();
        if (values.getClass() == String[].class) {
            args.putStringArray("option_entries",
                    HwUtils.convertToStringValues(values));
            LogUtils.debug(TAG, "newInstance->values is Integer");
        } else {
            LogUtils.error(TAG, "newInstance-> values is no type");
        }
        args.putInt("selected_index", type.getSelectedIndex());
        args.putInt("options_type", optionsType);
        args.putParcelable("callback", retriever);

        OptionsV4Dialog dialog = new OptionsV4Dialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The older dialog must be dismissed before this one replaces it in the static reference,
        // or it would stay on screen with nothing tracking it.
        if (sActiveDialog != null) {
            sActiveDialog.dismissAsync();
        }
        setActiveDialog(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.debug(TAG, "onCreate");
        Bundle args = getArguments();
        if (args != null) {
            try {
                mOptionsType = args.getInt("options_type");
                mSelectedIndex = args.getInt("selected_index");
                // The stored parcelable must implement Callback, or this cast throws.
                mCallback = (Callback) args.getParcelable("callback");
                mValues = args.getStringArray("option_entries");
            } catch (ArrayIndexOutOfBoundsException ex) {
                LogUtils.error(TAG, "cannot get array from bundle: " + ex);
            } catch (IndexOutOfBoundsException ex) {
                LogUtils.error(TAG, "cannot get array from bundle: " + ex);
            }
        }
    }

    /**
     * Does nothing when the fragment has no activity. The destroyed flag is read when the runnable
     * runs, not when it is posted, because the fragment can be destroyed in between.
     */
    private void dismissAsync() {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed) {
                    dismissAllowingStateLoss();
                }
            }
        });
    }

    /**
     * OptionsType for different strings to static options.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LogUtils.debug(TAG, "onCreateDialog");
        FragmentActivity context = getActivity();
        String title = "";
        // Any unknown type keeps the empty title.
        switch (mOptionsType) {
            case OPTIONS_TYPE_REPLIES:
                title = getString(R.string.replies_4_0);
                break;
            default:
                break;
        }

        AlertDialog.Builder builder =
                new AlertDialog.Builder(context).setTitle(title);

        setDialogSingleChoiceItems(builder);
        // Set up the buttons
        builder.setNegativeButton(R.string.cancel, this);

        return builder.create();
    }

    private void setDialogSingleChoiceItems(AlertDialog.Builder builder) {
        // With null or empty entries no list is set, so the dialog has only the cancel button.
        if (mValues != null && mValues.length > 0) {
            LogUtils.debug(TAG, "setDialogSingleChoiceItems->int choice items");
            builder.setSingleChoiceItems(mValues, mSelectedIndex, this);
        } else {
            LogUtils.error(TAG, "setDialogSingleChoiceItems->no choice items");
        }
    }

    /**
     * When selectable item is clicked. send a message to implementing class.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                dismissAllowingStateLoss();
                break;
            default:
                LogUtils.debug(TAG, "onClick->position = " + which);
                // Item positions are zero or more, while button codes are negative; tapping the
                // third item gives which = 2, so the callback receives 2 and the dialog closes.
                if (which >= 0 && mCallback != null) {
                    doCallback(which);
                    dismissAllowingStateLoss();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        isDestroyed = true;
        super.onDestroy();
    }

    private void doCallback(int position) {
        if (mCallback == null) {
            LogUtils.warn(TAG, "doCallback->Callback is null");
            return;
        }
        switch (mOptionsType) {
            case OPTIONS_TYPE_REPLIES:
                mCallback.onWindowOptionsSelected(position);
                break;
            default:
                break;
        }
    }
}
