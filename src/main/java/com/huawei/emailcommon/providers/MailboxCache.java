/*
 * Immutable record of one mailbox's fields, each assigned once in the constructor, with a text
 * form built by toString.
 */
package com.huawei.emailcommon.providers;

import android.net.Uri;

import com.huawei.emailcommon.utility.HwUtils;

public class MailboxCache {
    public final long mAccountKey;
    public final String mDisplayName;
    public final long mId;
    public final Uri mOurBaseUri;
    public final String mServerId;
    public final int mSortOrder;
    public final int mType;
    public final int mVisible;

    public interface MailboxCacheColumns {
    }

    public MailboxCache(long id, long accountKey, int type, String displayName, String serverId, Uri ourBaseUri, int visible, int sortOrder) {
        this.mId = id;
        this.mAccountKey = accountKey;
        this.mType = type;
        this.mDisplayName = displayName;
        this.mServerId = serverId;
        this.mOurBaseUri = ourBaseUri;
        this.mVisible = visible;
        this.mSortOrder = sortOrder;
    }

    @Override
    public String toString() {
        // mId and mAccountKey are not part of this string; only the display name is passed through
        // HwUtils.convertAddress, while the other fields are appended as they are, so a null Uri
        // prints as "null".
        return "[displayName: " + HwUtils.convertAddress(this.mDisplayName) + ", type: " + this.mType + ", ServerId: " + this.mServerId + ", Visible: " + this.mVisible + ", SortOrder: " + this.mSortOrder + ", ourBaseUri: " + this.mOurBaseUri + "]";
    }
}
