/*
 * An abstract BaseBuilder subclass whose constructor runs BaseBuilder's setup and then creates a
 * HashMap.
 */
package com.huawei.hiai.pdk.dataservice.kv;

import java.util.HashMap;

public abstract class EntitiesExtensionBaseBuilder  extends BaseBuilder {
    public EntitiesExtensionBaseBuilder() {
        super();
        new HashMap<>();
    }
}
