/*
 * An immutable name and address pair. Only the first token that Rfc822Tokenizer finds is used, and
 * the name is never null.
 */
package com.android.mail;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

/** An email address split into display name and address, e.g. from "Ann <ann@example.com>". */
public class EmailAddress {
    private final String mName;
    private final String mAddress;

    private EmailAddress(String name, String address) {
        mName = name;
        mAddress = address;
    }

    public static EmailAddress getEmailAddress(String rawAddress) {
        // Null or empty input gives an empty name and an empty address.
        if (TextUtils.isEmpty(rawAddress)) {
            return new EmailAddress("", "");
        }
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(rawAddress);
        if (tokens.length == 0 || TextUtils.isEmpty(tokens[0].getAddress())) {
            return new EmailAddress("", rawAddress.trim());
        }
        String name = tokens[0].getName();
        return new EmailAddress(name == null ? "" : name, tokens[0].getAddress());
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }
}
