/*
 * A serializable task that does nothing and prints as "Idle Command".
 */
package com.prilarex.utils.executors;

import java.io.Serializable;

public class NoopRunnable implements Runnable, Serializable {
    private static final long serialVersionUID = 1L;
    @Override
    public void run() {

    }

    @Override
    public String toString() {
        return "Idle Command";
    }
}
