/*
 * Runs tasks on a thread pool whose threads carry the given Android context's class loader. The
 * same pool logs any exception that escapes a task.
 */
package com.prilarex.android.util;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NetworkThreadExecutor extends ThreadPoolExecutor {
    private static final Logger log = Logger.getLogger(NetworkThreadExecutor.class.getName());

    public NetworkThreadExecutor(Context context) {
        // The keep-alive of Long.MAX_VALUE nanoseconds means idle threads above the core size of 2
        // effectively never time out.
        super(2, 4, Long.MAX_VALUE, TimeUnit.NANOSECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory(context));
    }

    static ThreadFactory threadFactory(final Context context) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                // Each worker gets the context's class loader as its context class loader, so code
                // that loads classes through the thread resolves app classes.
                t.setContextClassLoader(context.getClassLoader());
                return t;
            }
        };
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // For work passed to execute, t is the uncaught exception. For work passed to submit, the
        // exception is held in the Future and t stays null.
        if (t != null) {
            log.log(Level.WARNING, "Caught unexpected exception " + t.getMessage() + " running " + r, t);
        }
    }
}
