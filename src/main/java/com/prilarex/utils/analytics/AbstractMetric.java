package com.prilarex.utils.analytics;

/**
 * Base of a caller's analytics metrics.
 */
public abstract class AbstractMetric {
}
