/*
 * A generic single-method interface, so any lambda from T to R fits.
 */
package callback;

/**
 * A one-argument callback with a result (e.g. a connect outcome in, "drop me" out).
 */
public interface StateCallback<T, R> {
    R apply(T t);
}
