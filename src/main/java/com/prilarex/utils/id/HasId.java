/*
 * Exposes an object's UUID identifier through a single getter.
 */
package com.prilarex.utils.id;

import java.util.UUID;

public interface HasId {
    UUID getId();
}
