/*
 * Receives one value and returns nothing; unlike ThrowingCallback, call declares no checked
 * exception.
 */
package com.prilarex.utils;

public interface Callback<T> {
    void call(T value);
}
