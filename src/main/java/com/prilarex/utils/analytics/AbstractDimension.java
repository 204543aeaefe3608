package com.prilarex.utils.analytics;

/**
 * Base of a caller's analytics dimensions.
 */
public abstract class AbstractDimension {
}
