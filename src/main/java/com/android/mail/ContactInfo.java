package com.android.mail;

/** Contact data for an email address: its photo and whether it is a known contact. */
public class ContactInfo {
}
