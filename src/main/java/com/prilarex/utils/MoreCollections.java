/*
 * Applies a function to every element right away and copies the results into a new ArrayList,
 * rather than keeping Guava's lazy view of the source.
 */
package com.prilarex.utils;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

public class MoreCollections {
    public static<TIn, TOut> List<TOut> eagerlyTransform(Iterable<? extends TIn> l,
                                                                 Function<TIn, ? extends TOut> f) {
        return Lists.newArrayList(Iterables.transform(l, f));
    }
}
