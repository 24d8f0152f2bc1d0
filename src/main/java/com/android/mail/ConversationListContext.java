/*
 * An immutable record of what a conversation list shows: an account, a folder and an optional
 * search query. toBundle and forBundle carry it through a Bundle under three fixed keys. A search
 * is told apart only by a non-empty query.
 */
package com.android.mail;

import android.os.Bundle;
import android.text.TextUtils;

import com.android.mail.providers.Account;
import com.android.mail.providers.Folder;

/** What a conversation list shows: an account's folder, or the results of a search in it. */
public class ConversationListContext {
    private static final String EXTRA_ACCOUNT = "account";
    private static final String EXTRA_FOLDER = "folder";
    private static final String EXTRA_SEARCH_QUERY = "query";

    public final Account account;
    public final Folder folder;
    public final String searchQuery;

    private ConversationListContext(Account account, Folder folder, String searchQuery) {
        this.account = account;
        this.folder = folder;
        this.searchQuery = searchQuery;
    }

    /**
     * Leaves the query null, so isSearchResult gives false for a plain folder list.
     */
    public static ConversationListContext forFolder(Account account, Folder folder) {
        return new ConversationListContext(account, folder, null);
    }


    public static ConversationListContext forBundle(Bundle bundle) {
        // A null bundle gives a null context rather than an empty one.
        if (bundle == null) {
            return null;
        }
        // Without this class loader the Parcelable account and folder could not be unmarshalled
        // from the bundle.
        bundle.setClassLoader(ConversationListContext.class.getClassLoader());
        return new ConversationListContext(bundle.getParcelable(EXTRA_ACCOUNT), bundle.getParcelable(EXTRA_FOLDER),
                bundle.getString(EXTRA_SEARCH_QUERY));
    }

    public static boolean isSearchResult(ConversationListContext context) {
        // Both a null context and an empty query count as not a search.
        return context != null && !TextUtils.isEmpty(context.searchQuery);
    }

    public Bundle toBundle() {
        Bundle result = new Bundle();
        result.putParcelable(EXTRA_ACCOUNT, account);
        result.putParcelable(EXTRA_FOLDER, folder);
        result.putString(EXTRA_SEARCH_QUERY, searchQuery);
        return result;
    }
}
