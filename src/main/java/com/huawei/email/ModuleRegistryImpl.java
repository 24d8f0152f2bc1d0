/*
 * Module registry whose two registration hooks are both empty, so neither call registers anything.
 */
package com.huawei.email;

import com.huawei.hmf.repository.ModuleRegistryBase;
import com.huawei.hmf.repository.Repository;

import java.util.Map;

public class ModuleRegistryImpl extends ModuleRegistryBase {
    public void register(Repository repository) {
    }

    @Override
    public void registerRemoteModule(Map map) {
    }
}
