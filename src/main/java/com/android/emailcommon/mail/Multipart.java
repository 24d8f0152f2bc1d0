/*
 * An abstract multipart body: an ordered list of child body parts, a content type and a link to
 * the enclosing Part. Adding a child also points that child's parent back at this multipart.
 */
package com.android.emailcommon.mail;

import java.util.ArrayList;

/** A body made of several parts. */
public abstract class Multipart implements Body {
    protected Part mParent;
    protected ArrayList<BodyPart> mParts = new ArrayList<BodyPart>();
    protected String mContentType;

    public void addBodyPart(BodyPart part) {
        mParts.add(part);
        // Sets the child's back-link so that a part reached from this list can find its container.
        part.mParent = this;
    }

    public BodyPart getBodyPart(int index) {
        // The index is passed straight to ArrayList, so a value outside 0 to getCount() - 1 throws
        // IndexOutOfBoundsException.
        return mParts.get(index);
    }

    public String getContentType() {
        return mContentType;
    }

    public int getCount() {
        return mParts.size();
    }

    public void setParent(Part parent) {
        mParent = parent;
    }
}
