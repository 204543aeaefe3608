/*
 * Guava adapters for objects that carry a UUID: a shared Function that extracts the id, and a
 * factory of Predicates that each match one id.
 */
package com.prilarex.utils.id;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.util.UUID;

public class Uuids {
    public static final Function<HasId, UUID> getId = new Function<HasId, UUID>() {
        @Override
        public UUID apply(HasId input) {
            return input.getId();
        }
    };

    public static Predicate<HasId> withId(final UUID id) {
        return new Predicate<HasId>() {
            @Override
            public boolean apply(HasId input) {
                // Calls equals on the element's id, so a null getId throws NullPointerException,
                // while a null argument matches nothing.
                return input.getId().equals(id);
            }
        };
    }
}
