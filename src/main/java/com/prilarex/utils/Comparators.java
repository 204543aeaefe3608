/*
 * Builds comparators from either a type's natural ordering or a key that a function pulls out of
 * each value and compares naturally.
 */
package com.prilarex.utils;

import com.google.common.base.Function;

import java.io.Serializable;
import java.util.Comparator;

public class Comparators {

    /**
     * The class argument only fixes T and is never read.
     */
    public static <T extends Comparable<T>> Comparator<T> of(Class<T> clazz) {
        return new ComparatorOfClass<T>();
    }

    private static class ComparatorOfClass<T extends Comparable<T>> implements Comparator<T>, Serializable {
        private static final long serialVersionUID = 1L;

        public ComparatorOfClass() {
        }

        @Override
        public int compare(T o1, T o2) {
            return o1.compareTo(o2);
        }
    }


    public static<T, U extends Comparable> Comparator<T> of(final Function<T,U> f) {
        return new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                // f runs on both sides at every comparison, so keys are recomputed each time
                // rather than cached.
                return f.apply(o1).compareTo(f.apply(o2));
            }
        };
    }
}
