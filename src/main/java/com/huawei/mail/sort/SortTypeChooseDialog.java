/*
 * Shows a single-choice dialog of sort orders and reports the pick to a Parcelable callback stored
 * in the fragment arguments. newInstance stores the allowed sort type codes, the position of the
 * current code in that array, and the dialog type. onCreate reads them back, and onCreateDialog
 * turns each code into a label through SORT_NAME_IDS. A static reference tracks the attached
 * dialog, and attaching a new one asks the previous one to dismiss. Both picks and cancels are
 * reported to EmailBigDataReport.
 */
package com.huawei.mail.sort;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;

import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;

public class SortTypeChooseDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Indexed by sort type code: 0 is date descending and 12 is priority ascending.
     * getSortTypeNames and getSortNameIdByType both depend on this order.
     */
    static final int[] SORT_NAME_IDS = {R.string.sort_by_date_desc, R.string.sort_by_date_asc,
            R.string.sort_by_sender_a2z, R.string.sort_by_sender_z2a,
            R.string.sort_by_receiver_a2z, R.string.sort_by_receiver_z2a,
            R.string.sort_by_read_unread, R.string.sort_by_subject_a2z,
            R.string.sort_by_subject_z2a, R.string.sort_by_attachments_desc,
            R.string.sort_by_attachments_asc, R.string.sort_by_email_priority_desc,
            R.string.sort_by_email_priority_asc};

    /**
     * Set in onAttach. It is cleared in onDetach only if it still points at the instance being
     * detached.
     */
    private static SortTypeChooseDialog sActiveDialog;
    private int[] mSortTypes;
    /**
     * A position within mSortTypes, not a sort type code. A value of -1 leaves no item checked.
     */
    private int mOldSortTypeIndex = -1;
    private int mDialogType = -1;
    private Callback mCallback;
    /**
     * True from onCreateDialog until onDestroy.
     */
    private boolean mIsExisting;
    /**
     * Lets a pending dismissAsync skip a dialog that has already been destroyed.
     */
    private boolean mIsDestroyed;

    /**
     * The callback must also be Parcelable so it can travel in the Bundle and be restored with the
     * fragment. oldIndex is matched against the entries of sortTypes. For example, sortTypes
     * {0,7,8} with oldIndex 7 stores position 1, while oldIndex 3 stores -1.
     */
    public static <T extends Callback & Parcelable> SortTypeChooseDialog newInstance(
            int[] sortTypes, int oldIndex, T callback,int dialogTag) {
        // An empty array or a null callback throws IllegalArgumentException. A null array fails
        // here on length.
        if (sortTypes.length == 0) {
            throw new IllegalArgumentException();
        }
        if (callback == null) {
            throw new IllegalArgumentException();
        }
        Bundle arguments = new Bundle();
        arguments.putIntArray("sort_types", sortTypes);
        int newIndex = -1;
        int i = 0;
        while (i < sortTypes.length) {
            if (oldIndex == sortTypes[i]) {
                newIndex = i;
                break;
            }
            i++;
        }
        arguments.putInt("old_sort_types_index", newIndex);
        arguments.putInt("dialog_type", dialogTag);
        arguments.putParcelable("callback", callback);
        SortTypeChooseDialog sortTypeChooseDialog = new SortTypeChooseDialog();
        sortTypeChooseDialog.setArguments(arguments);
        return sortTypeChooseDialog;
    }

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        parseArgument();
    }

    /**
     * With no arguments, the fields keep their defaults: -1 for the index and dialog type, null
     * for the types and callback. The dialog then shows no items.
     */
    private void parseArgument() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }
        this.mSortTypes = arguments.getIntArray("sort_types");
        this.mOldSortTypeIndex = arguments.getInt("old_sort_types_index");
        this.mDialogType = arguments.getInt("dialog_type");
        this.mCallback = ((Callback) arguments.getParcelable("callback"));
    }

    public void onDestroy() {

        this.mIsExisting = false;
        this.mIsDestroyed = true;
        super.onDestroy();
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        this.mIsExisting = true;
        String dialogTitle = getDialogTitle();
        String[] choiceItemNames = getChoiceItemNames();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(dialogTitle);
        // The stored position preselects an item, and taps on items go to this fragment's onClick.
        builder.setSingleChoiceItems(choiceItemNames, this.mOldSortTypeIndex, this);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        return builder.create();
    }

    private String getDialogTitle() {
        Resources resources = getActivity().getResources();
        String dialogTitle = "";
        // Only dialog type 0 gets a title. Any other type gets an empty title and, through
        // getChoiceItemNames, an empty item list.
        if (this.mDialogType == 0) {
            dialogTitle = resources.getString(R.string.sort_action);
        }
        return dialogTitle;
    }

    private String[] getChoiceItemNames() {
        int[] items = null;
        if (this.mDialogType == 0) {
            items = SORT_NAME_IDS;
        }
        return getSortTypeNames(items);
    }

    private String[] getSortTypeNames(int[] nameIds) {
        if ((nameIds == null) || (this.mSortTypes == null)) {
            return new String[0];
        }
        int count = this.mSortTypes.length;
        Resources resources = getActivity().getResources();
        String[] sortTypeNames = new String[count];
        for (int i = 0; i < count; i++) {
            int type = this.mSortTypes[i];
            // Codes outside SORT_NAME_IDS show as empty labels instead of throwing. For example,
            // code 13 gives "".
            if ((type < 0) || (type >= nameIds.length)) {
                sortTypeNames[i] = "";
            } else {
                String sortTypeName = resources.getString(nameIds[type]);
                sortTypeNames[i] = sortTypeName;
            }
        }
        return sortTypeNames;
    }

    private static synchronized void setActiveDialog(SortTypeChooseDialog dialog) {
        SortTypeChooseDialog.sActiveDialog = dialog;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The previous dialog is asked to dismiss before this one registers, so the two do not
        // stay on screen together.
        if (sActiveDialog != null) {
            sActiveDialog.dismissAsync();
        }
        setActiveDialog(this);
    }

    public void onDetach() {
        super.onDetach();
        if (sActiveDialog == this) {
            sActiveDialog = null;
        }
    }

    /**
     * which is a list position and is mapped back to a code. For example, with mSortTypes {0,7,8},
     * which 2 calls onSortTypeSelected(mDialogType, 8).
     */
    public void onClick(DialogInterface dialog, int which) {
        int newSortType = -1;
        Callback callback = this.mCallback;
        int i;
        if ((callback != null) && (this.mSortTypes != null) && (this.mSortTypes.length > which)) {
            i = this.mSortTypes[which];
            newSortType = i;
            callback.onSortTypeSelected(this.mDialogType, i);
        }
        // Allowing state loss avoids an exception when the tap lands after the activity saved its
        // state.
        dismissAllowingStateLoss();
        // Reports -1 when the checks above failed and no type was delivered.
        EmailBigDataReport.reportData(1016, "{SORT_BY:%d}", newSortType);
    }

    private void dismissAsync() {
        // Posted to the UI thread, and checked against mIsDestroyed when it runs, because the
        // dialog may be destroyed in between.
        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                if (!SortTypeChooseDialog.this.mIsDestroyed) {
                    SortTypeChooseDialog.this.dismissAllowingStateLoss();
                }
            }
        });
    }

    /**
     * Out-of-range codes fall back to index 0. For example, -1 or 13 both give sort_by_date_desc.
     */
    public static int getSortNameIdByType(int mSortType) {
        int sortType = mSortType;
        if ((sortType < 0) || (sortType >= SORT_NAME_IDS.length)) {
            sortType = 0;
        }
        return SORT_NAME_IDS[sortType];
    }

    public void onCancel(DialogInterface dialog) {

        super.onCancel(dialog);
        // Reached through the negative button's dialog.cancel() as well as back or outside taps.
        // The -2 keeps cancels apart from picks (0 or more) and failed picks (-1).
        EmailBigDataReport.reportData(1016, "{SORT_BY:%d}", -2);
    }

    public boolean isExisting() {
        return this.mIsExisting;
    }

    /**
     * Extends Parcelable so that newInstance can store implementations in the fragment arguments.
     */
    public static abstract interface Callback extends Parcelable {

        public abstract void onSortTypeSelected(int dialogType, int sortType);
    }
}
