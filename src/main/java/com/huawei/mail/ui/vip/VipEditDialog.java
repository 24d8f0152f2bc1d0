/*
 * Shows a dialog for adding a VIP email address or changing an existing one, with address
 * suggestions as the user types. newInstance puts the member and its id into the fragment
 * arguments. onCreateDialog reads them back, restores typed text, the edit flag and the callback
 * from saved state, and then decides whether the dialog is in edit mode. Each text change is
 * validated to enable or disable Save, and onClick passes either a new address or the changed
 * member to the callback. reSizeDialogIfNeed adds keyboard and layout listeners that reshow the
 * suggestion list and hide the title in multi-window mode.
 */
package com.huawei.mail.ui.vip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Rfc822Tokenizer;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.Address;
import com.huawei.email.R;
import com.huawei.email.activity.AndroidBug5497Workaround;
import com.huawei.emailcommon.provider.VipMember;
import com.huawei.mail.chips.AccountSpecifier;
import com.huawei.mail.chips.EmailRecipientAdapter;

import java.util.regex.Pattern;

public class VipEditDialog extends DialogFragment implements DialogInterface.OnClickListener, TextWatcher {

    /**
     * -1 means there is no stored member; only together with a non-null mVipMember does a real id
     * put onCreateDialog into edit mode.
     */
    private long mVipId = -1;

    private VipMember mVipMember;

    private AccountSpecifier mAddressAdapter;

    private VipChipsEditText mVipSearchView;

    private AlertDialog mDialog;

    /**
     * Not kept in the bundle, so a recreated fragment starts with null here and gets a callback
     * back only through the fragment tag restored in onCreateDialog.
     */
    private Callback mCallback = null;

    private Pattern mSqlPattern = Pattern.compile("(?:\")|(?:')",
        Pattern.CASE_INSENSITIVE);

    /**
     * Chooses between the edit and add paths in onClick and decides whether the id is written to
     * saved state.
     */
    private boolean mIsEdit = false;

    public interface Callback {
        /**
         * add vip record to vipmember db
         * @param address
         */
        void onAddNewAccount(Address address);

        /**
         * edit record to vipmember db
         * @param vipMember
         * @param vipId
         */
        void onEditAccount(VipMember vipMember, long vipId);
    }

    /**
     * create a dialog for adding a new vip member, or editing the given one
     */
    public static VipEditDialog newInstance(VipMember vipMember, Callback callback) {
        VipEditDialog frag = new VipEditDialog();
        Bundle args = new Bundle();
        if (vipMember != null) {
            args.putLong("vip_member_id",vipMember.mId);
            args.putParcelable("vip_member", vipMember);
        } else {
            // -1 marks add mode; no parcel is stored, so getParcelable returns null in
            // onCreateDialog.
            args.putLong("vip_member_id", -1);
        }
        frag.setArguments(args);
        // Set on the instance rather than in the arguments, because the callback is an object and
        // not a bundle value.
        frag.mCallback = callback;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();

        // Read on every creation, including recreation, so the member and id survive a rotation
        // through the arguments.
        mVipMember = getArguments().getParcelable("vip_member");
        mVipId = getArguments().getLong("vip_member_id",-1);
        View view = LayoutInflater.from(getActivity()).inflate(
            R.layout.vip_edit_entry, null);

        if (null == view) {
            LogUtils.error("VipEditDialog", "onCreateDialog-> Inflate may be error!");
            return null;
        }
        mVipSearchView = (VipChipsEditText) view.findViewById(R.id.search_vip);

        mVipSearchView.requestFocus();
        mAddressAdapter = new EmailRecipientAdapter(getActivity(), false);
        mVipSearchView.setAdapter((EmailRecipientAdapter)mAddressAdapter);
        // The RFC 822 tokenizer treats the field as a comma-separated recipient list when
        // suggestions are completed.
        mVipSearchView.setTokenizer(new Rfc822Tokenizer());

        //deal with edited text which was saved before screen rotation.
        if (savedInstanceState != null) {
            String addressValue = savedInstanceState.getString("edited_address");
            if (addressValue != null) {
                mVipSearchView.setText(addressValue);
            }

            mIsEdit = savedInstanceState.getBoolean("is_edit",false);
            if (mIsEdit) {
               // The saved id is read only when edit mode was saved; otherwise the argument value
               // stays.
               mVipId = savedInstanceState.getLong("vip_member_id",-1);
            }
            String tag = savedInstanceState.getString("fragment_tag");

            if (!TextUtils.isEmpty(tag)) {
                LogUtils.info("VipEditDialog", "get saved tag: " + tag);
                Fragment fragment = getActivity().getFragmentManager().findFragmentByTag(tag);
                if (fragment != null && fragment instanceof Callback) {
                    // The instanceof check keeps a fragment that does not implement Callback from
                    // being used; if none is found the callback stays null and Save does nothing.
                    mCallback = (Callback) fragment;
                }
            }
        }

        // Edit mode needs both the parcel and a real id. On first creation the field shows the
        // member's stored address; after recreation the restored text is kept.
        if (mVipMember != null && -1 != mVipId) {
            mIsEdit = true;
            if (savedInstanceState == null) {
                // Only on first creation; after recreation the text restored above, possibly
                // already edited, is kept.
                mVipSearchView.setText(mVipMember.mEmailAddress);
            }
        }

        mVipSearchView.setSelection(mVipSearchView.length());
        // Added after the initial setText so that filling the field does not trigger validation
        // before the dialog exists; onResume runs the check instead.
        mVipSearchView.addTextChangedListener(this);
        // Suggestions start after a single typed character.
        mVipSearchView.setThreshold(1);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getResources().getString(R.string.vip_edit_dialog_title))
            .setView(view)
            .setNegativeButton(R.string.cancel_action, this)
            .setPositiveButton(R.string.save_action, this);

        mDialog = builder.create();
        // Listeners are attached before the dialog is returned, so they are active from the first
        // layout pass.
        reSizeDialogIfNeed(mDialog);
        return mDialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (null == mDialog) {
            LogUtils.warn("VipEditDialog", "onResume-> mDialog is null.");
            return;
        }
        // Keeps the soft keyboard shown whenever the dialog window gets focus.
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        /** if the edit box is empty, disable the OK button */
        if (mVipSearchView.length() == 0) {
            // The buttons exist here because the dialog has already been shown by this point in
            // the fragment lifecycle.
            mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        } else {
            // Validates restored or prefilled text the same way as typed text, so a stored address
            // enables Save at once.
            afterTextChanged(mVipSearchView.getText());
        }
    }

    private void setErrorString(String errorStr) {
        if (null == mVipSearchView) {
            LogUtils.warn("VipEditDialog", "setErrorString-> edit view is null.");
            return;
        }
        mVipSearchView.setError(errorStr);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mDialog == null) {
            LogUtils.warn("VipEditDialog", "afterTextChanged-> mDialog is null.");
            return;
        }
        // Both checks use trimmed text. Only a quote produces an error message; an address that is
        // merely invalid just disables Save, and passing null below clears any earlier error.
        boolean isAddressValid = Address.isValidVipAddress(s.toString().trim());
        boolean isSqlValid = !mSqlPattern.matcher(s.toString().trim()).find();
        String errorStr = null;
        if (!isSqlValid) {
            errorStr = getString(R.string.message_compose_error_invalid_email_single);
        }

        setErrorString(errorStr);

        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isAddressValid && isSqlValid);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The text is always saved, but the edit flag and id only in edit mode, so add mode comes
        // back with is_edit defaulting to false.
        savedInstanceState.putString("edited_address", mVipSearchView.getText().toString());
        if (mIsEdit) {
            savedInstanceState.putBoolean("is_edit", mIsEdit);
            savedInstanceState.putLong("vip_member_id", mVipId);
        }
        //save mCallback object's tag for onCreateDialog tag find and getting.
        if (mCallback != null) {
            // Only an AddVipFragment callback can be found again after recreation, because no tag
            // is saved for any other kind of callback.
            if (mCallback instanceof AddVipFragment) {
                savedInstanceState.putString("fragment_tag", ((AddVipFragment) mCallback).getTag());
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == AlertDialog.BUTTON_NEGATIVE) {
            dialog.cancel();
        } else if (which == AlertDialog.BUTTON_POSITIVE) {
            if (null == mCallback) {
                LogUtils.warn("VipEditDialog", "onClick-> Callback be null!");
                return;
            }

            if (mIsEdit) {
                 LogUtils.debug("VipEditDialog", "onClick-> Callback to edit");
                // isVipAddressDirty writes the trimmed new text into mVipMember before
                // onEditAccount receives it; when the text is unchanged, no callback is made.
                if (isVipAddressDirty(mVipMember, mVipSearchView.getText().toString())) {
                    LogUtils.debug("VipEditDialog", "onClick-> edit is dirty, need update");
                    mCallback.onEditAccount(mVipMember, mVipId);
                }
            } else {
                LogUtils.debug("VipEditDialog", "onClick-> Callback to add");
                mCallback.onAddNewAccount(mVipSearchView.getAddress());
            }
        }
    }

    /**
     * judge if the address is the same of the addrEdit input
     * the same ,return false; else return true;
     * @param newAddress the address input in edit box
     * @param vipMember VipMember
     * @return true if address is dirty
     */
    private boolean isVipAddressDirty(VipMember vipMember, String newAddress) {
        if (TextUtils.isEmpty(newAddress)) {
            LogUtils.warn("VipEditDialog", "isVipAddressDirty-> newAddress is null");
            return false;
        }
        if (!newAddress.trim().equals(vipMember.mEmailAddress.trim())) {
            // Updates the member in place; the caller then passes this same object to the edit
            // callback.
            vipMember.mEmailAddress = newAddress.trim();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Re-shows the drop down after the keyboard hides, and hides the dialog title
     * in multi-window mode when the visible frame is shorter than the screen.
     * @param localDialog AlertDialog
     */
    private void reSizeDialogIfNeed(final AlertDialog localDialog) {
        if (localDialog == null) {
            return;
        }

        final Window window = localDialog.getWindow();
        if (null != window) {
            // The keyboard listener works only through the hide event; the show handler is
            // intentionally empty.
            AndroidBug5497Workaround.assistActivity(getActivity(), false)
                .setKeyboardVisibilityListener(new AndroidBug5497Workaround.OnKeyboardVisibilityListener() {
                @Override
                public void onKeyboardShow() {
                }

                @Override
                public void onKeyboardHide() {
                    // Outside multi-window mode, calling showDropDown again makes an open
                    // suggestion list lay itself out for the space left after the keyboard closes.
                    if (getActivity() != null && !getActivity().isInMultiWindowMode()) {
                        // Relayout the drop down list after the keyboard hidden.
                        if (mVipSearchView.isPopupShowing()) {
                            mVipSearchView.showDropDown();
                        }
                    }
                }
            });
            // Runs on every layout pass of the dialog window; the Rect is reused to avoid creating
            // one each time.
            window.getDecorView().getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        private Rect rect = new Rect();

                        @Override
                        public void onGlobalLayout() {
                            Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            // rect.bottom is the lowest visible pixel of the dialog's window
                            // frame, which is compared below with the full display height.
                            window.getDecorView().getWindowVisibleDisplayFrame(rect);
                            final WindowManager wm = activity.getWindowManager();
                            final DisplayMetrics outMetrics = new DisplayMetrics();
                            wm.getDefaultDisplay().getMetrics(outMetrics);
                            int totalHeight = outMetrics.heightPixels;
                            // Looks up the framework view that holds the AlertDialog title; if it
                            // is missing, the visibility is left alone.
                            int resId = getContext().getResources().getIdentifier("topPanel", "id",
                                "android");
                            View localView = localDialog.findViewById(resId);
                            if (localView == null) {
                                return;
                            }
                            // For example, with a display 2340 px tall and a half-screen frame
                            // ending at 1170, the title is hidden in multi-window mode; a
                            // full-height frame, or single-window mode, shows it again.
                            if (totalHeight > rect.bottom && activity.isInMultiWindowMode()) {
                                localView.setVisibility(View.GONE);
                            } else {
                                localView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
        }
    }

}
