package com.android.mail;

/** A parsed email address: name and address. */
public class EmailAddress {
}
