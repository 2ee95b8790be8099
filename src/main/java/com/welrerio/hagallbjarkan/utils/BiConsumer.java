/*
 * A two-argument callback that takes a K and a V and returns nothing.
 */
package com.welrerio.hagallbjarkan.utils;

public interface BiConsumer<K, V> {
    void accept(K k, V v);
}
