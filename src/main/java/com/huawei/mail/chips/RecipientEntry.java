package com.huawei.mail.chips;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.android.emailcommon.mail.Address;

/**
 * A recipient: a contact's address (or a contacts group) suggested in the recipient fields, or
 * an address typed by the user.
 */
public class RecipientEntry {
    /** contactType of an entry from the server's address list (GAL). */
    public static final int CONTACT_TYPE_GAL = 9999;
    /** contactType of a contacts group. */
    public static final int CONTACT_TYPE_GROUP = 9998;
    /** contactId of an address typed by the user. */
    public static final long INVALID_CONTACT = -1;

    private final String mDisplayName;
    private final String mDestination;
    private final String mDestinationLabel;
    private final long mContactId;
    private final long mDataId;
    private final int mContactType;
    private final boolean mIsValid;

    /** destinationType, photoThumbnailUri and lookupKey describe the contact row but are not kept. */
    protected RecipientEntry(String displayName, String destination, int destinationType, String destinationLabel,
            long contactId, long dataId, String photoThumbnailUri, int contactType, String lookupKey,
            boolean isValid) {
        mDisplayName = displayName;
        mDestination = destination;
        mDestinationLabel = destinationLabel;
        mContactId = contactId;
        mDataId = dataId;
        mContactType = contactType;
        mIsValid = isValid;
    }

    /** An entry for text the user typed: "Name &lt;address&gt;" or a bare address. */
    public static RecipientEntry constructTokenizedEntry(String text) {
        final Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(text);
        if (tokens.length == 0) {
            return new RecipientEntry(null, text.trim(), 0, null, INVALID_CONTACT, INVALID_CONTACT, null, 0, null,
                    false);
        }
        final String address = tokens[0].getAddress();
        final String name = TextUtils.isEmpty(tokens[0].getName()) ? address : tokens[0].getName();
        return new RecipientEntry(name, address, 0, null, INVALID_CONTACT, INVALID_CONTACT, null, 0, null,
                Address.isValidAddress(address));
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getDestination() {
        return mDestination;
    }

    public String getDestinationLabel() {
        return mDestinationLabel;
    }

    public long getContactId() {
        return mContactId;
    }

    /** The contact data row; for a group, the number of its members. */
    public long getDataId() {
        return mDataId;
    }

    public boolean isValid() {
        return mIsValid;
    }

    public boolean isGalContact() {
        return mContactType == CONTACT_TYPE_GAL;
    }

    public boolean isGroup() {
        return mContactType == CONTACT_TYPE_GROUP;
    }

    /**
     * The contact's office, shown under server (GAL) suggestions. The rows of the suggestion
     * queries carry none, so there is none to show.
     */
    public String getOffice() {
        return null;
    }

    /** The name to show, or null when there is only the address. */
    public String getValidContactName() {
        return TextUtils.isEmpty(mDisplayName) || mDisplayName.equals(mDestination) ? null : mDisplayName;
    }
}
