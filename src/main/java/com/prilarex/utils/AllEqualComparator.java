/*
 * Comparator that reports every pair of values as equal, so a stable sort using it keeps the input
 * order; one static instance is shared.
 */
package com.prilarex.utils;

import java.io.Serializable;
import java.util.Comparator;

public class AllEqualComparator<T> implements Comparator<T>, Serializable {
    private static final long serialVersionUID = 1L;

    private AllEqualComparator() {
    }

    @SuppressWarnings("RedundantTypeArguments")
    public static Comparator instance = new AllEqualComparator<Object>();

    @Override
    public int compare(T o1, T o2) {
        return 0;
    }
}
