// Stands in for the vendor's module framework: the registry that modules register into.
package com.huawei.hmf.repository;

public interface Repository {
}
