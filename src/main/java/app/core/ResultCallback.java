/*
 * Single-method callback handed a result of type T.
 */
package app.core;

public interface ResultCallback<T> {
    void onResult(T result);
}
