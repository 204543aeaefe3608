/*
 * Defines an analytics sink that takes events and screen hits, each carrying any number of
 * dimension and metric pairs added in a chained builder style.
 */
package com.prilarex.utils.analytics;

import com.google.common.collect.Lists;
import com.prilarex.utils.Pair;

import java.util.List;

public interface Analytics {
    class Event extends AbstractHit<Event> {
        public final AbstractCategory category;
        public final AbstractAction action;
        public String label;
        public int value;

        public Event(AbstractCategory c, AbstractAction a, int value) {
            category = c;
            action = a;
            this.value = value;
        }

        public Event setLabel(String l) {
            label = l;
            return this;
        }
    }

    class Hit extends AbstractHit<Hit> {

    }

    /**
     * T is the subclass itself, so the unchecked casts return the concrete type and new Event(c,
     * a, 1).addMetric(m, 2).setLabel(l) still compiles.
     */
    abstract class AbstractHit<T extends AbstractHit<T>> {
        /**
         * Lists keep insertion order and accept the same dimension or metric more than once.
         */
        public final List<Pair<AbstractDimension, Object>> dimensions = Lists.newArrayList();
        public final List<Pair<AbstractMetric, Integer>> metrics = Lists.newArrayList();

        public T addDimension(AbstractDimension d, Object value) {
            dimensions.add(Pair.of(d, value));
            return (T) this;
        }

        public T addMetric(AbstractMetric metric, int value) {
            metrics.add(Pair.of(metric, value));
            return (T) this;
        }
    }

    void setStatsEnabled(boolean e);
    void sendEvent(AbstractCategory c, AbstractAction a, int value);
    void sendEvent(Event event);
    void sendScreenHit(Hit hit);

    boolean init();
}
