package com.android.emailcommon.mail;

/** A part inside a multipart. */
public abstract class BodyPart implements Part {
    protected Multipart mParent;
}
