/*
 * Lets an object report whether it holds nothing; each implementer decides what empty means.
 */
package com.prilarex.utils.empty;

public interface Emptyable {
    boolean isEmpty();
}
