/*
 * A single-threaded scheduled executor whose pending delayed tasks can be written to an object
 * stream and scheduled again from one. decorateTask wraps every task as a ScheduledTask, which is
 * what lets the queue be read as ScheduledTask entries. Both serialize and deserialize work on the
 * executor's own thread, so no queued task runs while the queue is read or refilled. deserialize
 * reads records until one wraps no task; serialize closes its output with a record built by the
 * no-argument constructor.
 */
package com.prilarex.utils.executors;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistableScheduledExecutor extends ScheduledThreadPoolExecutor {
    private static final Logger log = Logger.getLogger(PersistableScheduledExecutor.class.getName());
    private boolean serializing = false;

    public boolean isSerializing() {
        return serializing;
    }

    public void serialize(final ObjectOutputStream oos) throws IOException {
        // From another thread the work is resubmitted and awaited; on the executor's one thread it
        // runs directly, since waiting there would block the only worker.
        if (!ScheduledTask.isInExecutionThread()) {
            try {
                submit(new Callable<Void>() {
                    @Override
                    public Void call() throws IOException {
                        serialize(oos);
                        return null;
                    }
                }).get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // An IOException from the task is rethrown as is; other causes are rethrown
                // unchecked.
                Throwables.propagateIfInstanceOf(e.getCause(), IOException.class);
                throw Throwables.propagate(e.getCause());
            }
        } else {
            // The whole queue is checked before anything is written, so a refusal leaves the
            // stream untouched.
            if (!isSerializable()) {
                throw new IllegalStateException("Some items in the current execution queue are not serializable");
            }
            for (ScheduledTask<?> st : getScheduledFutureQueue()) {
                // Transient tasks are left out without error.
                if (!st.isTransient()) {
                    oos.writeObject(st.toPersisted());
                }
            }
            oos.writeObject(new PersistedScheduledTask());
        }
    }

    public void deserialize(final ObjectInputStream ois) throws IOException {
        Callable<Void> reader = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                while (true) {
                    final PersistedScheduledTask persistedTask = (PersistedScheduledTask) ois.readObject();
                    if (persistedTask.getWrappedTask() == null) {
                        return null;
                    }
                    if (persistedTask.getWrappedTask() instanceof Runnable) {
                        // Scheduling again passes through decorateTask, so restored tasks are
                        // wrapped like new ones.
                        schedule((Runnable) persistedTask.getWrappedTask(), persistedTask.getDelayMs(), TimeUnit.MILLISECONDS);
                    } else {
                        assert persistedTask.getWrappedTask() instanceof Callable;
                        schedule((Callable) persistedTask.getWrappedTask(), persistedTask.getDelayMs(), TimeUnit.MILLISECONDS);
                    }
                }
            }
        };
        if (!ScheduledTask.isInExecutionThread()) {
            try {
                submit(reader).get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                Throwables.propagateIfInstanceOf(e.getCause(), IOException.class);
                throw Throwables.propagate(e.getCause());
            }
        } else {
            // On the executor's own thread the tasks are read at once.
            try {
                reader.call();
            } catch (Exception e) {
                // Checked failures other than IOException, such as ClassNotFoundException from
                // readObject, come out wrapped in an unchecked exception.
                Throwables.propagateIfInstanceOf(e, IOException.class);
                throw Throwables.propagate(e);
            }
        }
    }

    public PersistableScheduledExecutor() {
        // One core thread, so queued tasks never run at the same time as a serialize or
        // deserialize step.
        super(1);
    }

    @Override
    protected <V> RunnableScheduledFuture<V> decorateTask(Callable<V> callable, RunnableScheduledFuture<V> task) {
        // Every scheduled or submitted task passes through here, so the queue holds only
        // ScheduledTask entries.
        return new ScheduledTask<V>(callable, task);
    }

    @Override
    protected <V> RunnableScheduledFuture<V> decorateTask(Runnable runnable, RunnableScheduledFuture<V> task) {
        return new ScheduledTask<V>(runnable, task);
    }

    boolean isSerializable() {
        for (ScheduledTask<?> sf : getScheduledFutureQueue()) {
            // A periodic task blocks saving even when transient, and a non-transient task must be
            // serializable; the first offender is logged.
            if ((!sf.isSerializable() && !sf.isTransient())
                    || sf.isPeriodic()) {
                log.log(Level.WARNING, "Object {0} is not serializable.", sf);
                return false;
            }
        }
        return true;
    }

    private BlockingQueue<ScheduledTask<?>> getScheduledFutureQueue() {
        // The cast through the raw type holds because decorateTask wraps every queued entry.
        return (BlockingQueue<ScheduledTask<?>>) (BlockingQueue) super.getQueue();
    }
}
