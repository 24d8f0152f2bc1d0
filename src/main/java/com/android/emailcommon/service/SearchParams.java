/*
 * Parcelable describing a server search request: the mailbox to search, the text, a page limit and
 * offset, and the local mailbox that receives the results. It crosses Binder through writeToParcel
 * and CREATOR, which must read and write the fields in the same order. It can also be rebuilt from
 * a Bundle through the BUNDLE_ keys.
 */
package com.android.emailcommon.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/** What to search for on a server, and which page of the result to load. */
public class SearchParams implements Parcelable {
    public static final int DEFAULT_LIMIT = 10;
    public static final String BUNDLE_MAILBOX_ID = "search_params_mailbox_id";
    public static final String BUNDLE_FILTER = "search_params_filter";
    public static final String BUNDLE_LIMIT = "search_params_limit";
    public static final String BUNDLE_OFFSET = "search_params_offset";
    public static final String BUNDLE_SEARCH_MAILBOX_ID = "search_params_search_mailbox_id";

    /** The mailbox searched. */
    public long mMailboxId;
    /** The text to find. */
    public String mFilter;
    /**
     * This is the page size, which defaults to DEFAULT_LIMIT (10).
     */
    public int mLimit = DEFAULT_LIMIT;
    /** Where the page starts in the whole result. */
    public int mOffset;
    /** The local mailbox that receives the results. */
    public long mSearchMailboxId;

    /**
     * Until they are set, the limit stays at 10, and the offset and search mailbox id stay at 0.
     */
    public SearchParams(long mailboxId, String filter) {
        mMailboxId = mailboxId;
        mFilter = filter;
    }

    /** Reads the params written under the BUNDLE_ keys; null for a null bundle. */
    public static SearchParams restoreSearchParamsFromBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        SearchParams params = new SearchParams(bundle.getLong(BUNDLE_MAILBOX_ID),
                bundle.getString(BUNDLE_FILTER));
        // A missing limit key yields DEFAULT_LIMIT rather than 0. Missing offset and mailbox keys
        // yield 0.
        params.mLimit = bundle.getInt(BUNDLE_LIMIT, DEFAULT_LIMIT);
        params.mOffset = bundle.getInt(BUNDLE_OFFSET);
        params.mSearchMailboxId = bundle.getLong(BUNDLE_SEARCH_MAILBOX_ID);
        return params;
    }

    public static final Parcelable.Creator<SearchParams> CREATOR =
            new Parcelable.Creator<SearchParams>() {
                @Override
                public SearchParams createFromParcel(Parcel in) {
                    // The reads run as long, string, int, int, long, which is exactly the order
                    // writeToParcel uses.
                    SearchParams p = new SearchParams(in.readLong(), in.readString());
                    p.mLimit = in.readInt();
                    p.mOffset = in.readInt();
                    p.mSearchMailboxId = in.readLong();
                    return p;
                }

                @Override
                public SearchParams[] newArray(int size) {
                    return new SearchParams[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order would require the same change in CREATOR.createFromParcel.
        dest.writeLong(mMailboxId);
        dest.writeString(mFilter);
        dest.writeInt(mLimit);
        dest.writeInt(mOffset);
        dest.writeLong(mSearchMailboxId);
    }

    @Override
    public String toString() {
        // For example, mailbox 5, filter "foo", offset 20 and limit 10 give "[SearchParams 5:foo
        // (20, 10)]".
        return "[SearchParams " + mMailboxId + ":" + mFilter + " (" + mOffset + ", " + mLimit + ")]";
    }
}
