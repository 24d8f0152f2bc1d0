/*
 * Creating a BaseBuilder runs the no-argument constructors of IdsDataValues, IdsControls.Builder
 * and IdsEntitiesMetadata.Builder, and every builder subclass triggers this first.
 */
package com.huawei.hiai.pdk.dataservice.kv;

import com.huawei.hiai.pdk.dataservice.IdsControls;
import com.huawei.hiai.pdk.dataservice.IdsEntitiesMetadata;
import com.huawei.hiai.pdk.dataservice.IdsMainData;

public class BaseBuilder {
    public BaseBuilder() {
        new IdsMainData.IdsDataValues();
        new IdsControls.Builder();
        new IdsEntitiesMetadata.Builder();
    }
}
