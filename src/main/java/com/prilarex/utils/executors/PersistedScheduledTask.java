package com.prilarex.utils.executors;

import java.io.Serializable;

/**
 * A pending task as written to an object stream: the Runnable or Callable and its remaining
 * delay. The one with no task marks the end of the stream.
 */
class PersistedScheduledTask implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Object wrappedTask;
    private final long delayMs;

    PersistedScheduledTask() {
        this(null, 0L);
    }

    PersistedScheduledTask(Object wrappedTask, long delayMs) {
        this.wrappedTask = wrappedTask;
        this.delayMs = delayMs;
    }

    Object getWrappedTask() {
        return wrappedTask;
    }

    long getDelayMs() {
        return delayMs;
    }
}
