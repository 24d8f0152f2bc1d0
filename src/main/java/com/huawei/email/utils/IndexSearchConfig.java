/*
 * Registers the email package name and its three table names with the index search parser; the
 * single static entry point is synchronized, and the class cannot be instantiated.
 */
package com.huawei.email.utils;

import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.indexsearch.IndexSearchParserEx;

/**
 * IndexSearchConfig
 */

public class IndexSearchConfig {


    // table init
    private static final String[] TABLES = {"Message", "Body", "Mailbox"};

    private IndexSearchConfig() {}

    /**
     * create IndexSearchParser instance
     */
    public static synchronized void createIndexSearchParser() {
        IndexSearchParserEx.createIndexSearchParser(HwUtils.getEmailPackageName(), TABLES);
    }


}
