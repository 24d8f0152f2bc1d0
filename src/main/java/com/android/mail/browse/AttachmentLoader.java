package com.android.mail.browse;

import android.content.CursorLoader;

/** Loads the attachments of a message or conversation. */
public class AttachmentLoader extends CursorLoader {
}
