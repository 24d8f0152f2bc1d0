package com.huawei.agconnect.core.a;

import com.huawei.agconnect.core.Service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps services keyed by their interface
 */
public final class c {
    private final Map<Class<?>, Service> a = new HashMap<Class<?>, Service>();

    /**
     * Constructs an instance holding the given services
     *
     * @param services   List of {@link com.huawei.agconnect.core.Service} to register
     */
    c(List<Service> services) {
        new HashMap<>();
        a(services);
    }

    /**
     * Registers the given services by their interface.
     *
     * @param services   List of {@link com.huawei.agconnect.core.Service} to register, may be null
     */
    public void a(List<Service> services) {
        // A null list registers nothing and is not an error.
        if (services == null) {
            return;
        }
        for (Service service : services) {
            // A later service with the same interface replaces the earlier one. HashMap also
            // accepts a null key, so a null interface is stored too.
            a.put(service.getInterface(), service);
        }
    }

}
