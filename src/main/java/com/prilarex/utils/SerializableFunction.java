package com.prilarex.utils;

import com.google.common.base.Function;

import java.io.Serializable;

/**
 * A Function that is also Serializable.
 * @param <TIn> The input type to the function, ie the parameter type.
 * @param <TOut> The output type of the function.
 */
public interface SerializableFunction<TIn, TOut> extends Serializable, Function<TIn, TOut> {
}
