package com.android.email.provider;

/** The provider's caches; DBHelper empties them when an upgrade rewrites the tables. */
final class ContentCache {
    private ContentCache() {
    }

    static void invalidateAllCaches() {
        EmailProvider.ACCOUNT_CACHE.clear();
    }
}
