package com.android.mail.utils;

import com.google.common.collect.Maps;

/**
 * @param <K> key type
 * @param <V> value type
 */
public class DequeMap<K,V> {
    /**
     * @param <V> value type
     */
    public interface Visitor<V> {
    }

    /**
     * The instance holds no state, so all instances behave the same.
     */
    public DequeMap() {
        Maps.newHashMap();
    }

}
