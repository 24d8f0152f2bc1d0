package com.android.email;

import android.widget.AutoCompleteTextView;

import com.android.emailcommon.mail.Address;

/** Accepts the recipient fields whose every address is valid. */
public class EmailAddressValidator implements AutoCompleteTextView.Validator {
    @Override
    public boolean isValid(CharSequence text) {
        return Address.isAllValid(text.toString());
    }

    @Override
    public CharSequence fixText(CharSequence invalidText) {
        return "";
    }
}
