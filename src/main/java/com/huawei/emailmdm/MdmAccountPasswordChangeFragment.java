/*
 * Shows a password re-entry form for one MDM account inside MdmAccountSettingActivity, filled from
 * the fragment arguments address, username, password and position. Address and username are shown
 * but disabled, so only the password can be edited, and it has an eye toggle. Done trims all three
 * fields and passes them with the position to the activity's reLogin, then removes the fragment.
 * Cancel only removes it. ScreenShotUtils.disableScreenCapture is called with true while the
 * fragment is resumed and with false on pause.
 */
package com.huawei.emailmdm;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.android.baseutils.LogUtils;
import com.android.email.activity.setup.ScreenShotUtils;
import com.huawei.email.R;
import com.huawei.email.utils.SetupUtil;
import com.huawei.emailcommon.utility.HwUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * fragment of setting password
 */
public class MdmAccountPasswordChangeFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "HwEmailMDM->MdmAccountPasswordChangeFragment->";

    /**
     * Name handed to the activity's removePasswordFrag on both cancel and done.
     */
    private static final String PWD_FRAG_NAME = "passwordfragment";

    private EditText mAddressText;

    private EditText mUserNameText;

    private EditText mPasswordText;

    /**
     * Read from the arguments and passed back unchanged to the activity's reLogin.
     */
    private int mPosition;

    /**
     * on click listener.
     * @param view view
     */
    @Override
    public void onClick(View view) {
        LogUtils.warn(TAG, ";onClick view " + view);
        // The soft keyboard is hidden before any click is handled, including clicks whose id
        // matches neither button.
        hideInputMethod(view);

        switch (view.getId()) {
            case R.id.cancel: {
                cancel();
                break;
            }
            case R.id.done: {
                reLogin();
                break;
            }
            default:break;
        }
    }


    /**
     * on create view / initialize all views
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With a null parent, layout parameters declared on the layout's root are not applied.
        View root = inflater.inflate(R.layout.mdm_account_setup_password_fragment, null);
        root.setBackgroundColor(getContext().getColor(R.color.white_100));
        initViews(root);
        return root;
    }

    /**
     * respond to the resume event.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Only this check guards the activity type; cancel and reLogin cast without checking, so
        // clicks need MdmAccountSettingActivity as the host.
        if (getActivity() instanceof MdmAccountSettingActivity) {
            ScreenShotUtils.disableScreenCapture(getActivity().getWindow(), true);
        }
    }

    /**
     * on pause
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() instanceof MdmAccountSettingActivity) {
            ScreenShotUtils.disableScreenCapture(getActivity().getWindow(), false);
        }
    }

    /**
     * cancel the setting
     */
    private void cancel() {
        MdmAccountSettingActivity activity = (MdmAccountSettingActivity) getActivity();
        activity.removePasswordFrag(PWD_FRAG_NAME);
    }

    /**
     * get view objects , and prepare resetlogin.
     */
    private void reLogin() {
        MdmAccountSettingActivity activity = (MdmAccountSettingActivity) getActivity();
        // All three values are trimmed, including the password, so "  abc " is sent as "abc".
        String address = mAddressText.getText().toString().trim();
        String easUser = mUserNameText.getText().toString().trim();
        String password = mPasswordText.getText().toString().trim();
        LogUtils.info(TAG,
                " reLogin->new password: " + HwUtils.convertAddress(password)
                        + " easUser: " + HwUtils.convertAddress(easUser));
        // reLogin runs on the activity before the fragment removes itself.
        activity.reLogin(address, easUser, password, mPosition);

        activity.removePasswordFrag(PWD_FRAG_NAME);
    }

    /**
     * hide input method
     * @param view view
     */
    private void hideInputMethod(View view) {
        InputMethodManager inputManager = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            // A flag of 0 asks for no special hide behaviour.
            inputManager.hideSoftInputFromWindow(view.getApplicationWindowToken(),
                    0);
        }
    }

    /**
     * initialize all views
     *
     * @param root root view
     */
    private void initViews(View root) {
        mAddressText = root.findViewById(R.id.account_address);
        mUserNameText = root.findViewById(R.id.account_username);
        mPasswordText = root.findViewById(R.id.account_password);

        Button cancelButton = root.findViewById(R.id.cancel);
        Button doneButton = root.findViewById(R.id.done);
        cancelButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        // The arguments must be set before the view is created; a missing key gives null for the
        // strings and 0 for position.
        Bundle bundle = getArguments();
        String address = bundle.getString("address");
        mPosition = bundle.getInt("position");
        mAddressText.setText(address);
        mAddressText.setEnabled(false);
        String easUser = bundle.getString("username");
        mUserNameText.setText(easUser);
        mUserNameText.setEnabled(false);
        String password = bundle.getString("password");
        mPasswordText.setText(password);

        SetupUtil.setPasswordEyeListener(root, mPasswordText, true, false);
    }

    /**
     * dump
     * @param prefix dump string
     * @param fileDescriptor fileDescriptor
     * @param writer writer
     * @param args string args
     */
    @Override
    public void dump(String prefix, FileDescriptor fileDescriptor, PrintWriter writer,
                     String[] args) {

    }
}
