/*
 * A two-way hook for a stored value of type T.
 */
package com.welrerio.hagallbjarkan.handler;

/**
 * accept() updates the value already stored; get() makes the value for a new key.
 */
public interface CapsuleConsumer<T> {

    void accept(T t);

    T get();
}
