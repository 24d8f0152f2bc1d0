package com.huawei.hms.network.networkkit.api;

/**
 * A token result of the account API (TaggedInfo): b() the access token, c() the uid.
 */
public interface h {
    String getName();

    String getDescription();

    default String b() {
        return getName();
    }

    default String c() {
        return getDescription();
    }
}
