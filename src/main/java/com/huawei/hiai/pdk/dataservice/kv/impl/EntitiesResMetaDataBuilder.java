/*
 * The single public builder, LocalQueryBuilder, inherits through CommonQueryBuilder from
 * EntitiesExtensionBaseBuilder, so constructing it runs BaseBuilder's setup and then creates a
 * HashMap.
 */
package com.huawei.hiai.pdk.dataservice.kv.impl;

import com.huawei.hiai.pdk.dataservice.kv.EntitiesExtensionBaseBuilder;

public class EntitiesResMetaDataBuilder {
    private static abstract class CommonQueryBuilder extends EntitiesExtensionBaseBuilder {
    }

    private static abstract class CommonModifyBuilder extends EntitiesExtensionBaseBuilder {
    }

    public static class LocalQueryBuilder extends CommonQueryBuilder {
    }
}
