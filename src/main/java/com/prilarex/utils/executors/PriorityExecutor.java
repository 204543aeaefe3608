/*
 * Orders commands by priority before they reach a delegate executor. Each post queues the command
 * and hands this object to the delegate once; each run takes whichever command ranks first at that
 * moment, so the delegate's order of calls does not fix the order of commands.
 */
package com.prilarex.utils.executors;

import com.google.common.collect.Iterables;

import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PriorityExecutor implements Executor, Runnable {

    public final static int DEFAULT_PRIORITY = 0;

    private static final Logger log = Logger.getLogger(PriorityExecutor.class.getName());


    /**
     * Lower priority numbers come out first, and equal priorities come out in posting order by
     * seqNo.
     */
    private final PriorityBlockingQueue<PriorityRunnable> commands = new PriorityBlockingQueue<PriorityRunnable>();
    private final AtomicInteger seqNo = new AtomicInteger();
    private final AtomicInteger pendingCommands = new AtomicInteger();

    private final Executor delegate;

    public PriorityExecutor(Executor delegate) {
        this.delegate = delegate;
    }

    @Override
    public void execute(Runnable command) {
        postCommand(command, DEFAULT_PRIORITY);
    }

    @Override
    public void run() {
        Runnable command = commands.poll();
        log.log(Level.FINER, "Executing command {0}, pending count = {1}", new Object[]{command, pendingCommands.decrementAndGet()});
        // Each post queues a command before calling the delegate, so each run normally finds one;
        // the null check covers an empty poll.
        if (command != null) {
            command.run();
        }
    }

    public void postCommand(Runnable command, int priority) {
        int pendingCount = pendingCommands.incrementAndGet();
        log.log(Level.FINER, "Posted command {0} at priority {1}", new Object[]{command, priority, pendingCount});
        commands.add(new PriorityRunnable(command, priority, seqNo.incrementAndGet()));
        delegate.execute(this);
    }

    @Override
    public String toString() {
        return "PriorityExecutor{" +
                "commands=" + Iterables.toString(commands) +
                '}';
    }
}
