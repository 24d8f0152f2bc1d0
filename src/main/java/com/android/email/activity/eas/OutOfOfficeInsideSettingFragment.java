/*
 * Edits the auto-reply text sent inside the organization. The text is read from the host
 * activity's shared mOofSettings, and every text change is written straight back into it. Because
 * the host saves mOofSettings with its instance state, typed text survives recreation without this
 * fragment saving anything. The host must be AccountSettingOutOfOfficeActivity, or the cast in
 * onAttach throws.
 */
package com.android.email.activity.eas;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.android.baseutils.LogUtils;
import com.huawei.email.R;

public class OutOfOfficeInsideSettingFragment extends Fragment {
    private static final String TAG = "OutOfOfficeInsideSettingFragment";
    private EditText mReplyInsideMessage;
    private AccountSettingOutOfOfficeActivity mAccountSettings;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LogUtils.debug(TAG, "onAttach");
        // A plain cast: any other host activity throws ClassCastException here.
        mAccountSettings = (AccountSettingOutOfOfficeActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.debug(TAG, "onCreateView");
        View insideSetting = inflater.inflate(R.layout.out_of_office_inside_setting_fragment, null);
        // With no host or no settings, the layout is shown without text or a listener bound.
        if (mAccountSettings != null && mAccountSettings.mOofSettings != null) {
            String internalReplyMessage = mAccountSettings.mOofSettings.mInternalReplyMessage;

            mReplyInsideMessage = (EditText) insideSetting.findViewById(R.id.reply_inside_message_text);

            mReplyInsideMessage.setText(internalReplyMessage);
            // Place the cursor at the end of the text, but not beyond position 1024
            if (internalReplyMessage != null) {
                // The cursor goes to the end but at most to 1024. For example, a 1500-char message
                // puts it at 1024, and a 20-char one at 20.
                if (internalReplyMessage.length() > 1024) {
                    mReplyInsideMessage.setSelection(1024);
                } else {
                    mReplyInsideMessage.setSelection(internalReplyMessage.length());
                }
            }

            mReplyInsideMessage.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String content = s.toString();
                    // The whole text replaces the stored message on every edit, so the shared
                    // settings always hold the current input.
                    mAccountSettings.mOofSettings.mInternalReplyMessage = content;
                }
            });
            // Hides the soft keyboard for this field, so it does not open as the view appears.
            mAccountSettings.hideInputMethod(mReplyInsideMessage);
        } else {
            LogUtils.error(TAG, "onCreateView-> settings is null");
        }
        return insideSetting;
    }
}
