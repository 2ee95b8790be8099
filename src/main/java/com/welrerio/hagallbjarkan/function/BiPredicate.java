/*
 * Tests a pair of values and answers true or false.
 */
package com.welrerio.hagallbjarkan.function;

public interface BiPredicate<T, U> {
    boolean test(T t, U u);
}
