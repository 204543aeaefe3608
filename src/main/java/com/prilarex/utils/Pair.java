/*
 * Bundles two values in public final fields, made only through of; either value may be null.
 */
package com.prilarex.utils;

import com.google.common.base.Objects;

/**
 * An immutable pair whose equality and hash code come from both values.
 */
public class Pair<A, B> {
    public final A first;
    public final B second;

    private Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<A, B>(first, second);
    }

    @Override
    public boolean equals(Object o) {
        // A Pair with any type arguments can match, since they are erased at run time; null fails
        // here.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        // Objects.equal treats two nulls as equal, so Pair.of(null, 1) equals Pair.of(null, 1).
        return Objects.equal(first, other.first) && Objects.equal(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
