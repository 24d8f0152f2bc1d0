package com.android.mail;

/**
 * An interface for objects that can retrieve {@link ContactInfo}s
 * given email addresses.
 *
 */
public interface ContactInfoSource {
    /**
     * Retrieves the {@link ContactInfo} for a given email address.
     *
     * @param email The email address to lookup.
     * @return The contact information for the email address.
     */
    ContactInfo getContactInfo(String email);
}
