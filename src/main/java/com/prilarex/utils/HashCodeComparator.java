package com.prilarex.utils;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders objects by their hash codes, so distinct objects of a class without a natural order can
 * share a sorted collection.
 */
public class HashCodeComparator implements Comparator<Object>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(Object o1, Object o2) {
        return Integer.compare(o1.hashCode(), o2.hashCode());
    }
}
