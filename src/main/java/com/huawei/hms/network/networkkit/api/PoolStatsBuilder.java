/*
 * Fluent builder whose setters each return the same instance without storing their argument, so a
 * chain of calls yields an object that holds no pool statistics.
 */
package com.huawei.hms.network.networkkit.api;

class PoolStatsBuilder {

    public PoolStatsBuilder() {}

    public PoolStatsBuilder activeCount(int activeCount) {
        return this;
    }

    public PoolStatsBuilder taskCount(long taskCount) {
        return this;
    }

    public PoolStatsBuilder completedTaskCount(long completedTaskCount) {
        return this;
    }

    public PoolStatsBuilder queueSize(int queueSize) {
        return this;
    }

    public PoolStatsBuilder corePoolSize(int corePoolSize) {
        return this;
    }

    public PoolStatsBuilder maximumPoolSize(int maximumPoolSize) {
        return this;
    }

    public PoolStatsBuilder largestPoolSize(int largestPoolSize) {
        return this;
    }
}
