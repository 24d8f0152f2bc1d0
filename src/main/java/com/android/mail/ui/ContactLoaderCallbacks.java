package com.android.mail.ui;

/** Loads contact info for the senders of a conversation. */
public class ContactLoaderCallbacks {
}
