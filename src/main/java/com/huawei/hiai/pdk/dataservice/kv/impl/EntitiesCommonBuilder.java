/*
 * Five public builders share two private abstract bases: the query base serves LocalQueryBuilder,
 * and the modify base serves the local and cloud update and delete builders. Constructing any of
 * them runs BaseBuilder's constructor first, then the base's instance initializer, which creates
 * an IdsMainData.EntitiesCommonKeys.Builder.
 */
package com.huawei.hiai.pdk.dataservice.kv.impl;

import com.huawei.hiai.pdk.dataservice.IdsMainData;
import com.huawei.hiai.pdk.dataservice.kv.BaseBuilder;

public class EntitiesCommonBuilder {
    private static abstract class CommonQueryBuilder extends BaseBuilder {
        {
            new IdsMainData.EntitiesCommonKeys.Builder();
        }
    }

    private static abstract class CommonModifyBuilder extends BaseBuilder {
        {
            new IdsMainData.EntitiesCommonKeys.Builder();
        }
    }

    public static class LocalUpdateBuilder extends CommonModifyBuilder {
    }

    public static class LocalQueryBuilder extends CommonQueryBuilder {
    }

    public static class LocalDeleteBuilder extends CommonModifyBuilder {
    }

    public static class CloudUpdateBuilder extends CommonModifyBuilder {
    }

    public static class CloudDeleteBuilder extends CommonModifyBuilder {
    }
}
