package com.huawei.agconnect.core;

/**
 * Service described by the interface it provides
 *
 */
public class Service {
    private Class<?> a;

    /**
     * Get interface of this service
     *
     * @return the interface of this service
     */
    public Class<?> getInterface() {
        // c uses this value as its map key, so services with the same interface collide there.
        return a;
    }

    /**
     * Builder for {@link Service}
     *
     */
    public static class Builder{
    }
}
