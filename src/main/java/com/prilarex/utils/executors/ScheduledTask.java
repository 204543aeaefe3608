package com.prilarex.utils.executors;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The future PersistableScheduledExecutor queues: the executor's own task, together with the
 * Runnable or Callable it was made from, so that a pending task can be persisted.
 */
class ScheduledTask<V> implements RunnableScheduledFuture<V> {
    private static final ThreadLocal<Boolean> inExecution = new ThreadLocal<Boolean>();
    private final Object wrappedTask;
    private final RunnableScheduledFuture<V> task;

    ScheduledTask(Object wrappedTask, RunnableScheduledFuture<V> task) {
        this.wrappedTask = wrappedTask;
        this.task = task;
    }

    /**
     * True while the calling thread runs a task of the executor.
     */
    static boolean isInExecutionThread() {
        return Boolean.TRUE.equals(inExecution.get());
    }

    boolean isSerializable() {
        try {
            new ObjectOutputStream(ByteStreams.nullOutputStream()).writeObject(wrappedTask);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A cancelled or finished task stays queued but has nothing left to persist.
     */
    boolean isTransient() {
        return task.isDone();
    }

    PersistedScheduledTask toPersisted() {
        return new PersistedScheduledTask(wrappedTask, task.getDelay(TimeUnit.MILLISECONDS));
    }

    @Override
    public void run() {
        inExecution.set(true);
        try {
            task.run();
        } finally {
            inExecution.remove();
        }
    }

    @Override
    public boolean isPeriodic() {
        return task.isPeriodic();
    }

    @Override
    public long getDelay(TimeUnit unit) {
        return task.getDelay(unit);
    }

    @Override
    public int compareTo(Delayed o) {
        // Comparing the executor's own tasks keeps their submission order for equal times.
        return task.compareTo(o instanceof ScheduledTask ? ((ScheduledTask<?>) o).task : o);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return task.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return task.isCancelled();
    }

    @Override
    public boolean isDone() {
        return task.isDone();
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        return task.get();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return task.get(timeout, unit);
    }

    @Override
    public String toString() {
        return "ScheduledTask{" + wrappedTask + '}';
    }
}
