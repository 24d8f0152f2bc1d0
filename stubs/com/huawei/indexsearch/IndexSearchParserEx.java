// Stands in for the device vendor's IndexSearchParserEx: a device without the system search index registers nothing.
package com.huawei.indexsearch;

public class IndexSearchParserEx {
    public static void createIndexSearchParser(String packageName, String[] tables) {
    }
}
