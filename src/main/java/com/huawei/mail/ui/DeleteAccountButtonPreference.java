/*
 * Preference row whose layout holds a delete account button, wired to the listener set through
 * setButtonClickListener.
 */
package com.huawei.mail.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.huawei.email.R;

/**
 * Preference allow to display a button and respond click event on it
 */
public class DeleteAccountButtonPreference extends Preference {
    // click listener set from activity
    View.OnClickListener mListener;
    // the button
    private Button mDeleteButton;

    public DeleteAccountButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DeleteAccountButtonPreference(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public DeleteAccountButtonPreference(Context context) {
        super(context);
    }


    @Override
    public View getView(View convertView, ViewGroup parent) {
        // The listener is attached only when a new view is inflated, so setButtonClickListener has
        // to be called before the first getView. A reused convertView keeps whatever listener it
        // already had, and mDeleteButton points at the button of the most recently inflated view.
        final View view = (convertView == null) ? onCreateView(parent) : convertView;
        if (null == convertView) {
            mDeleteButton = (Button)view.findViewById(R.id.delete_account_button);
            mDeleteButton.setOnClickListener(mListener);
        }
        onBindView(view);
        return view;
    }

    /**
     * Set Click Listener
     *
     * @param listener click listener
     */
    public void setButtonClickListener(View.OnClickListener listener) {
        mListener = listener;
    }
}
