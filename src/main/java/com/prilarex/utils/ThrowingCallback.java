/*
 * Receives one value and may throw the checked exception type E chosen by the implementer.
 */
package com.prilarex.utils;

public interface ThrowingCallback<T, E extends Exception> {
    void call(T value) throws E;
}
