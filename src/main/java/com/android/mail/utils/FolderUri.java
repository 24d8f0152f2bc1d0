/*
 * Wraps a Uri so it can serve as a map key or set member: equality and hash follow the wrapped
 * Uri, and two wrappers of null are equal, with hash 0.
 */
package com.android.mail.utils;

import android.net.Uri;

/** A folder's URI, compared by value. */
public class FolderUri {
    public final Uri fullUri;

    public FolderUri(Uri uri) {
        fullUri = uri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FolderUri && java.util.Objects.equals(fullUri, ((FolderUri) o).fullUri);
    }

    @Override
    public int hashCode() {
        return fullUri == null ? 0 : fullUri.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(fullUri);
    }
}
