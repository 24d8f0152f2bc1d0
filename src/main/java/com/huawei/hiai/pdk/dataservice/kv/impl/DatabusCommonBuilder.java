/*
 * Groups six public builders under two private abstract bases: the query base serves
 * LocalQueryBuilder and CacheQueryBuilder, and the modify base serves the other four. Java runs
 * BaseBuilder's constructor before each base's instance initializer, so every builder performs
 * BaseBuilder's setup and then creates an IdsMainData.DatabusKeys.Builder.
 */
package com.huawei.hiai.pdk.dataservice.kv.impl;

import com.huawei.hiai.pdk.dataservice.IdsMainData;
import com.huawei.hiai.pdk.dataservice.kv.BaseBuilder;

public class DatabusCommonBuilder {
    private static abstract class CommonQueryBuilder extends BaseBuilder {
        {
            new IdsMainData.DatabusKeys.Builder();
        }
    }

    private static abstract class CommonModifyBuilder extends BaseBuilder {
        {
            new IdsMainData.DatabusKeys.Builder();
        }
    }

    public static class LocalUpdateBuilder extends CommonModifyBuilder {
    }

    public static class LocalQueryBuilder extends CommonQueryBuilder {
    }

    public static class LocalDeleteBuilder extends CommonModifyBuilder {
    }

    public static class CacheUpdateBuilder extends CommonModifyBuilder {
    }

    public static class CacheDeleteBuilder extends CommonModifyBuilder {
    }

    public static class CacheQueryBuilder extends CommonQueryBuilder {
    }
}
