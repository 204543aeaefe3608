/*
 * Pairs a task with a priority and a posting number and orders tasks by them.
 */
package com.prilarex.utils.executors;

public class PriorityRunnable implements Runnable, Comparable<PriorityRunnable> {
    private final Runnable runnable;
    private final int priority;
    private final int seqNo;

    public PriorityRunnable(Runnable runnable, int priority, int seqNo) {
        this.runnable = runnable;
        this.priority = priority;
        this.seqNo = seqNo;
    }

    @Override
    public void run() {
        runnable.run();
    }

    @Override
    public int compareTo(PriorityRunnable o) {
        // Smaller priority sorts first, then smaller seqNo: (0, seq 5) against (1, seq 2) gives 0
        // - 1 = -1, so the first comes earlier.
        return priority != o.priority ? priority - o.priority : seqNo - o.seqNo;
    }

    @Override
    public String toString() {
        return "PriorityRunnable{" +
                "runnable=" + runnable +
                ", priority=" + priority +
                ", seqNo=" + seqNo +
                '}';
    }
}
