/*
 * A single callback that receives one value of type T.
 */
package com.welrerio.hagallbjarkan.queue;

public interface Worker<T> {
    void onReceive(T t);
}
