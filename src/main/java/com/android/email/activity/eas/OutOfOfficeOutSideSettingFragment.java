/*
 * Edits the out-of-office auto-reply settings for senders outside the organization: an on/off
 * switch, a choice between known and unknown external senders, and the reply text. Every change is
 * written straight into the mOofSettings object of the hosting AccountSettingOutOfOfficeActivity.
 * onAttach stores the activity and onCreate registers the fragment in a static field. onCreateView
 * then finds the views, loads the descriptions and wires the controls, in that order. The type
 * choice is made in an OptionsV4Dialog whose parcelable callback holds no reference to the
 * fragment. It sends the choice back through the static field to doWindowOptionsSelected.
 */
package com.android.email.activity.eas;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.eas.ExchangeContent;
import com.android.mail.utils.NotchAdapterUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.email.activity.setup.OptionsOperation;
import com.huawei.email.activity.setup.OptionsV4Dialog;
import com.huawei.uikit.hwscrollbarview.widget.HwScrollbarHelper;
import com.huawei.uikit.phone.hwscrollbarview.widget.HwScrollbarView;

import java.util.Arrays;

public class OutOfOfficeOutSideSettingFragment extends Fragment {
    private static final String TAG = "OutOfOfficeOutSideSettingFragment";

    /**
     * Type indexes, used both as positions in mReplyOutsideTypeDescription and as the values
     * offered by the dialog.
     */
    private static final int VALUE_EXTERNAL_KNOWN = 0;

    private static final int VALUE_EXTERNAL_UNKNOWN = 1;

    /**
     * Order must match mReplyOutsideTypeDescription, so that dialog row i shows description i.
     */
    private static final Integer[] REPLY_OUTSIDE_TYPE_INDEX_ARRAY = {VALUE_EXTERNAL_KNOWN,
            VALUE_EXTERNAL_UNKNOWN};

    /**
     * Set in onAttach and null before that; its mOofSettings is the object every listener here
     * writes to.
     */
    private AccountSettingOutOfOfficeActivity mAccountSettings;

    /**
     * Selected index
     */
    private int mCurrentOutsideTypeIndex = 0;

    private Switch mReplyOutsideEnableSwitch;

    /**
     * Built once by initStaticRes with two entries, known at index 0 and unknown at index 1; it
     * stays null if the fragment is not attached when the view is created.
     */
    private String[] mReplyOutsideTypeDescription;

    private ViewGroup mReplyOutsideTypeSelectorGroup;

    private EditText mReplyOutsideMessage;

    private ScrollView mReplyOutsideScrollView;

    private TextView mReplyOutsideTypeLabel;
    private TextView mReplyOutsideType;
    private TextView mReplyOutsideLabel;

    /**
     * Lets the static dialog callback reach the fragment; only the most recently created instance
     * is held, and it is cleared in onDestroy.
     */
    private static OutOfOfficeOutSideSettingFragment sCurrentFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View ret = inflater.inflate(
                R.layout.out_of_office_outside_setting_fragment, null);
        mReplyOutsideEnableSwitch = ret.findViewById(R.id.reply_outside_switch);
        mReplyOutsideMessage = ret.findViewById(R.id.reply_outside_message_text);
        mReplyOutsideLabel = ret.findViewById(R.id.reply_outside_message_lable);
        mReplyOutsideScrollView = ret.findViewById(R.id.reply_outside_scroll_view);

        // When displayed on self, the custom scrollbar is bound to the scroll view and follows
        // notch changes; otherwise the built-in vertical scrollbar is turned off.
        if (Utils.isDisplayOnSelf(getActivity())) {
            HwScrollbarView scrollbarView = ret.findViewById(R.id.reply_outside_hwscrollbar_view);
            HwScrollbarHelper.bindScrollView(mReplyOutsideScrollView, scrollbarView);
            NotchAdapterUtils.initNotchScreenListener(getActivity(), scrollbarView);
        } else {
            mReplyOutsideScrollView.setVerticalScrollBarEnabled(false);
        }
        // initControls reads the selector fields set by initOutsideTypeView and indexes the
        // descriptions from initStaticRes, so both must run first.
        initOutsideTypeView(ret);
        if (mAccountSettings != null) {
            initStaticRes(mAccountSettings.getResources());
        }
        initControls();
        return ret;
    }

    /**
     * Font scale picks the large-font or normal variant of the row, but both branches fill the
     * same three fields, so later code never needs to know which variant is in use.
     */
    private void initOutsideTypeView(View rootView) {
        if (Utils.isBigFontScale()) {
            mReplyOutsideTypeSelectorGroup =
                    rootView.findViewById(R.id.custom_common_preference_large_font);
            mReplyOutsideTypeLabel =
                    rootView.findViewById(R.id.custom_common_preference_title_large_font);
            mReplyOutsideType =
                    rootView.findViewById(R.id.custom_common_preference_value_large_font);
        } else {
            mReplyOutsideTypeSelectorGroup =
                    rootView.findViewById(R.id.custom_common_preference);
            mReplyOutsideTypeLabel = rootView.findViewById(R.id.custom_common_preference_title);
            mReplyOutsideType = rootView.findViewById(R.id.custom_common_preference_value);
        }
        mReplyOutsideTypeSelectorGroup.setVisibility(View.VISIBLE);
        mReplyOutsideTypeLabel.setText(R.string.replies_4_0);
    }

    private void initStaticRes(Resources resource) {
        // The guard keeps the array built once per instance, even when onCreateView runs again.
        if (null == mReplyOutsideTypeDescription) {
            mReplyOutsideTypeDescription = new String[]{resource.getString(
                    R.string.send_external_known_user_message_4_0),
                    resource.getString(R.string.send_external_unknown_user_message_4_0)};
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LogUtils.debug(TAG, "onAttach->enter");
        // The cast throws ClassCastException if the host is any other activity type.
        mAccountSettings = (AccountSettingOutOfOfficeActivity) activity;
    }

    private void initControls() {
        // If any of these is null, the code only logs, and the switch, selector and message stay
        // unwired.
        if ((null != mAccountSettings) && (null != mAccountSettings.mOofSettings)
                && (null != mReplyOutsideEnableSwitch) &&
                (null != mReplyOutsideMessage)) {

            // The switch shows as on when either external flag is set.
            boolean outsideEnable = mAccountSettings.isExternalKnownEnable()
                    || mAccountSettings.isExternalUnknownEnable();

            // Unknown wins: with both the known and unknown flags set, the index is 1.
            mCurrentOutsideTypeIndex = mAccountSettings.isExternalUnknownEnable() ?
                    VALUE_EXTERNAL_UNKNOWN : VALUE_EXTERNAL_KNOWN;

            mReplyOutsideEnableSwitch.setChecked(outsideEnable);

            mReplyOutsideEnableSwitch
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Off clears both flags. On sets the external flag and sets the
                            // unknown flag again only when index 1 is selected. With index 0, the
                            // unknown flag keeps whatever value it had.
                            mAccountSettings.mOofSettings.mExternalEnabled
                                    = ExchangeContent.OofSettings.transToSettingsValue(isChecked);
                            if (!isChecked) {
                                mAccountSettings.mOofSettings.mExternalUnknownEnabled
                                        = ExchangeContent.OofSettings.transToSettingsValue(false);
                            } else if (VALUE_EXTERNAL_UNKNOWN == mCurrentOutsideTypeIndex) {
                                mAccountSettings.mOofSettings.mExternalUnknownEnabled
                                        = ExchangeContent.OofSettings.transToSettingsValue(true);
                            }

                            enableOutsideControls(isChecked);
                        }
                    });

            // Field to configure the Sending external message
            mReplyOutsideTypeSelectorGroup.setEnabled(outsideEnable);
            // The index is always 0 or 1, so it is within the two-entry description array.
            mReplyOutsideType.setText(mReplyOutsideTypeDescription[mCurrentOutsideTypeIndex]);

            mReplyOutsideTypeSelectorGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showReplyTypeOptionDialog();
                }
            });

            initReplyOutsideMessage(mAccountSettings.mOofSettings.mExternalReplyMessage);

            // Greys out the type row and the message together with the switch state.
            enableOutsideControls(outsideEnable);
        } else {
            LogUtils.error(TAG, "initControls->settings or OutsideEnableSwitch or OutsideMessage is null");
        }
    }

    /**
     * The label and message are null-checked here, but the three selector views are not; they
     * depend on initOutsideTypeView having run.
     */
    private void enableOutsideControls(boolean enabled) {
        mReplyOutsideTypeSelectorGroup.setEnabled(enabled);
        mReplyOutsideTypeLabel.setEnabled(enabled);
        mReplyOutsideType.setEnabled(enabled);
        if(mReplyOutsideLabel != null){
            mReplyOutsideLabel.setEnabled(enabled);
        }
        if(mReplyOutsideMessage != null){
            mReplyOutsideMessage.setEnabled(enabled);
        }
    }

    private void showReplyTypeOptionDialog() {
        // The dialog receives the values, the descriptions and the current index, so the current
        // choice shows as preselected.
        DialogFragment dialog = OptionsV4Dialog.newInstance(
                new OutsideTypeOptionsOperation(REPLY_OUTSIDE_TYPE_INDEX_ARRAY,
                        mReplyOutsideTypeDescription, mCurrentOutsideTypeIndex),
                new ReplyOutsideTypeOptionCallback(), 5);
        // show throws IllegalStateException once the fragment manager has saved its state; the
        // error is logged and no dialog appears.
        try {
            dialog.show(getFragmentManager(), "OptionsV4Dialog");
        } catch(IllegalStateException e) {
            LogUtils.warn(TAG, "showReplyTypeOptionDialog->IllegalStateException occurs.");
        }
    }

    /**
     * Supplies the dialog's entries and its preselected index.
     */
    public static class OutsideTypeOptionsOperation implements OptionsOperation<Integer, String> {

        private Integer[] mValues;

        private String[] mEntries;

        private int mSelectedIndex;

        /**
         * Creator
         */
        public static final Parcelable.Creator<OutsideTypeOptionsOperation> CREATOR =
                new Parcelable.Creator<OutsideTypeOptionsOperation>() {
                    @Override
                    public OutsideTypeOptionsOperation createFromParcel(Parcel source) {
                        return new OutsideTypeOptionsOperation(source);
                    }

                    @Override
                    public OutsideTypeOptionsOperation[] newArray(int size) {
                        return new OutsideTypeOptionsOperation[size];
                    }
                };

        OutsideTypeOptionsOperation(Parcel p) {
        }

        OutsideTypeOptionsOperation(Integer[] values, String[] entries, int selectedIndex) {
            // Requires two non-null arrays of equal length, otherwise logs and throws;
            // selectedIndex is not range-checked.
            if(values == null || entries == null || values.length!=entries.length){
                LogUtils.warn("OutsideTypeOptionsOperation", "OutsideTypeOptionsOperation->init error");
                throw new IllegalStateException();
            }
            mSelectedIndex = selectedIndex;

            mValues = new Integer[values.length];
            mEntries = new String[values.length];

            // Copies element by element, so later changes to the caller's arrays do not reach this
            // object.
            for (int i = 0; i < values.length; i++) {
                mValues[i] = values[i];
                mEntries[i] = entries[i];
            }
        }

        @Override
        public String[] getAllEntries() {
            // Returns a copy, so the dialog cannot change the stored entries.
            return Arrays.copyOf(mEntries, mEntries.length);
        }

        @Override
        public int getSelectedIndex() {
            return mSelectedIndex;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }
    }

    /**
     * Holds no fragment reference; each choice is relayed through the static
     * doWindowOptionsSelected, which finds the fragment via sCurrentFragment.
     */
    public static class ReplyOutsideTypeOptionCallback implements OptionsV4Dialog.Callback {
        /**
         * Creator
         */
        public static final Parcelable.Creator<ReplyOutsideTypeOptionCallback> CREATOR =
                new Parcelable.Creator<ReplyOutsideTypeOptionCallback>() {
                    @Override
                    public ReplyOutsideTypeOptionCallback createFromParcel(Parcel source) {
                        return new ReplyOutsideTypeOptionCallback(source);
                    }

                    @Override
                    public ReplyOutsideTypeOptionCallback[] newArray(int size) {
                        return new ReplyOutsideTypeOptionCallback[size];
                    }
                };

        ReplyOutsideTypeOptionCallback() {
        }

        ReplyOutsideTypeOptionCallback(Parcel p) {
        }

        @Override
        public void onWindowOptionsSelected(int which) {

            // Only 0 and 1 match the two entries; for example, which = 2 is logged and ignored,
            // and no setting changes.
            if (which < 0 || which > 1) {
                LogUtils.error(TAG, "onWindowOptionsSelected-> index out of range");
                return;
            }

            doWindowOptionsSelected(which);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }
    }

    /**
     * Choice 0 clears the unknown flag and choice 1 sets it; mExternalEnabled is left alone,
     * because the switch owns it.
     */
    private static void doWindowOptionsSelected(int which) {

        if (null == sCurrentFragment) {
            LogUtils.error(TAG, "doWindowOptionsSelected->fragment instance is null");
            return;
        }

        final AccountSettingOutOfOfficeActivity mAccountActivity
                = sCurrentFragment.mAccountSettings;

        // Even without an activity, the index and the displayed text are still updated below.
        if (null != mAccountActivity) {
            if (0 == which) {
                mAccountActivity.mOofSettings.mExternalUnknownEnabled
                        = ExchangeContent.OofSettings.transToSettingsValue(false);
            } else if (1 == which) {
                mAccountActivity.mOofSettings.mExternalUnknownEnabled
                        = ExchangeContent.OofSettings.transToSettingsValue(true);
            }
        }

        // The stored index is read again when the switch is turned back on and as the next
        // dialog's preselection.
        sCurrentFragment.mCurrentOutsideTypeIndex = which;

        if (null != sCurrentFragment.mReplyOutsideType) {
            sCurrentFragment.mReplyOutsideType
                    .setText(sCurrentFragment.mReplyOutsideTypeDescription[which]);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the static reference so the callback finds no destroyed fragment.
        resetStaticFragmentInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before onCreateView, so a dialog choice can reach this instance as soon as
        // its views exist.
        initStaticFragmentInstance(this);
    }

    private static void initStaticFragmentInstance(OutOfOfficeOutSideSettingFragment fragment) {
        sCurrentFragment = fragment;
    }

    private static void resetStaticFragmentInstance() {
        sCurrentFragment = null;
    }

    /**
     * The cursor goes to the end of the text, but no further than 1024; a 1500-character message
     * puts it at 1024, and a 40-character one at 40.
     */
    private void initReplyOutsideMessage(String replyMessage) {
        mReplyOutsideMessage.setText(replyMessage);
        if (replyMessage != null) {
            if (replyMessage.length() > 1024) {
                mReplyOutsideMessage.setSelection(1024);
            } else {
                mReplyOutsideMessage.setSelection(replyMessage.length());
            }
        }
        // Only afterTextChanged does anything; the other two callbacks are empty because the
        // interface requires them.
        mReplyOutsideMessage.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit writes the same string to both the external and the unknown reply
                // fields, so known and unknown outside senders get the same text.
                mAccountSettings.mOofSettings.mExternalReplyMessage
                        = mAccountSettings.mOofSettings.mExternalUnknownReplyMessage
                                = s.toString();
            }
        });
        // Keeps the keyboard hidden after the message is filled in, so it does not open on its
        // own.
        mAccountSettings.hideInputMethod(mReplyOutsideMessage);
    }

    /**
     * Scroll to top if needed
     */
    public void scrollTopIfNeeded() {
        // Scrolls only when not already at the top; FOCUS_UP moves the view to the very top.
        if (mReplyOutsideScrollView != null && mReplyOutsideScrollView.getScrollY() != 0) {
            mReplyOutsideScrollView.fullScroll(ScrollView.FOCUS_UP);
        }
    }
}
