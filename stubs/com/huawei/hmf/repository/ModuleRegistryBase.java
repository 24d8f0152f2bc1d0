// Stands in for the vendor's module framework: the base of an app's generated module registry.
package com.huawei.hmf.repository;

import java.util.Map;

public abstract class ModuleRegistryBase {
    public abstract void register(Repository repository);

    public abstract void registerRemoteModule(Map map);
}
