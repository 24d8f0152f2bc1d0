package com.android.mail.browse;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.text.TextUtils;

import com.android.mail.providers.Attachment;
import com.android.mail.providers.UIProvider;

/** Loads attachments (of a message, or a filtered list) as an AttachmentCursor. */
public class AttachmentLoader extends CursorLoader {
    public AttachmentLoader(Context context, Uri uri) {
        this(context, uri, null, null);
    }

    /** extraSelection, when given, is a condition starting with " and" added to the query. */
    public AttachmentLoader(Context context, Uri uri, String extraSelection, String[] selectionArgs) {
        super(context, uri, UIProvider.ATTACHMENT_PROJECTION,
                TextUtils.isEmpty(extraSelection) ? null : "1=1" + extraSelection, selectionArgs, null);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor c = super.loadInBackground();
        return c == null ? null : new AttachmentCursor(c);
    }

    /** A cursor of attachments that reads each row as an Attachment. */
    public static class AttachmentCursor extends CursorWrapper {
        public AttachmentCursor(Cursor cursor) {
            super(cursor);
        }

        public Attachment get() {
            return new Attachment(this);
        }
    }
}
