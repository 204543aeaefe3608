package com.prilarex.utils.analytics;

/**
 * Base of a caller's analytics categorys.
 */
public abstract class AbstractCategory {
}
