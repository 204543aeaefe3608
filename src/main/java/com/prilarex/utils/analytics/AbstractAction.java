package com.prilarex.utils.analytics;

/**
 * Base of a caller's analytics actions.
 */
public abstract class AbstractAction {
}
