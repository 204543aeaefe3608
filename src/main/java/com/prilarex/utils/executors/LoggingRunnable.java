/*
 * Wraps a task so that a RuntimeException it throws is logged at WARNING instead of escaping to
 * the caller; errors still propagate.
 */
package com.prilarex.utils.executors;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggingRunnable implements Runnable, Serializable {
    private static final long serialVersionUID = 1L;
    private final Runnable runnable;
    private transient Throwable stackTrace;

    @Override
    public String toString() {
        return stackTrace != null ? "LoggingRunnable{" + runnable + ", trace = " + stackTrace + '}' : "LoggingRunnable{" + runnable + '}';
    }

    public LoggingRunnable(final Runnable runnable) {
        this(runnable, false);
    }

    public LoggingRunnable(final Runnable runnable, boolean trace) {
        this.runnable = runnable;
        if (trace) {
            try {
                // Throwing and catching at once records the constructing thread's stack, which
                // toString then shows.
                throw new Exception();
            } catch (Exception e) {
                stackTrace = e;
            }
        }
    }

    /**
     * Serialization writes the wrapped task in place of this wrapper, so a deserialized copy no
     * longer logs failures.
     */
    Object writeReplace() {
        return runnable;
    }

    @Override
    public void run() {
        try {
            runnable.run();
        } catch (RuntimeException e) {
            Logger.getLogger(LoggingRunnable.class.getName()).log(Level.WARNING, "Uncaught exception during scheduled execution.", e);
        }
    }
}
