/*
 * Unit tests for the utility library: geometry, id lookup, an intrusive linked list, two
 * executors, comparators, eager transforms, generic reflection, channel reading, file-name
 * sanitizing, a service registry and analytics events. Each test stands mostly alone. The static
 * latch `ran` is shared by the two serializable task classes, and it lets the scheduled-executor
 * test wait for tasks that were written out and read back into a new executor.
 */
package com.prilarex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.prilarex.utils.analytics.AbstractAction;
import com.prilarex.utils.analytics.AbstractCategory;
import com.prilarex.utils.analytics.AbstractDimension;
import com.prilarex.utils.analytics.AbstractMetric;
import com.prilarex.utils.analytics.Analytics;
import com.prilarex.utils.executors.LoggingRunnable;
import com.prilarex.utils.executors.PersistableScheduledExecutor;
import com.prilarex.utils.executors.PriorityExecutor;
import com.prilarex.utils.geometry.Point2DFloat;
import com.prilarex.utils.geometry.Points;
import com.prilarex.utils.id.HasId;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.io.IOUtils;
import com.prilarex.utils.linkedlist.AbstractLinkedListElement;
import com.prilarex.utils.linkedlist.IntrusiveLinkedList;
import com.prilarex.utils.sanitizer.Sanitizers;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void pointsAddAndMeasureSquaredDistance() {
        // (1,2) plus (3,4) gives (4,6).
        Point2DFloat sum = Points.newPoint2D(1f, 2f).plus(Points.newPoint2D(3f, 4f));
        assertEquals(4f, sum.getX(), 0f);
        assertEquals(6f, sum.getY(), 0f);
        // The difference from (1,2) is (3,4), so the squared distance is 9 + 16 = 25.
        assertEquals(25f, sum.distanceSq(Points.newPoint2D(1f, 2f)), 0f);
        // The float overload measures against (7,10); the difference is (-3,-4), which again gives
        // 25.
        assertEquals(25f, sum.distanceSq(7f, 10f), 0f);
    }

    /**
     * Each Item gets its own random id, so the two items in a list can be told apart only through
     * getId.
     */
    private static class Item implements HasId {
        final UUID id = UUID.randomUUID();

        @Override
        public UUID getId() {
            return id;
        }
    }

    @Test
    public void uuidsMapAndFindObjectsById() {
        Item a = new Item();
        Item b = new Item();
        List<Item> items = Arrays.asList(a, b);
        assertEquals(Arrays.asList(a.id, b.id), Lists.newArrayList(Iterables.transform(items, Uuids.getId)));
        // Parsing b's id from its text gives an equal but separate UUID object, so the find
        // succeeds only if withId matches ids by equality rather than by identity.
        assertSame(b, Iterables.find(items, Uuids.withId(UUID.fromString(b.id.toString()))));
        // A freshly generated id matches neither item, so any returns false.
        assertFalse(Iterables.any(items, Uuids.withId(UUID.randomUUID())));
    }

    /**
     * Its prev/next links come from AbstractLinkedListElement; name is a single letter so that
     * list order can be spelled as a string.
     */
    private static class Node extends AbstractLinkedListElement<Node> {
        final String name;

        Node(String name) {
            this.name = name;
        }
    }

    /**
     * Returns the names front to back and also asserts that walking getPrev from peekLast gives
     * the same string, so each check in the list test covers both link directions.
     */
    private static String names(IntrusiveLinkedList<Node> list) {
        StringBuilder sb = new StringBuilder();
        for (Node n : list) {
            sb.append(n.name);
        }
        // Walking back from the tail must give the same order.
        StringBuilder back = new StringBuilder();
        for (Node n = list.peekLast(); n != null; n = n.getPrev()) {
            back.insert(0, n.name);
        }
        assertEquals(sb.toString(), back.toString());
        return sb.toString();
    }

    @Test
    public void intrusiveLinkedListKeepsItsLinks() {
        IntrusiveLinkedList<Node> list = new IntrusiveLinkedList<Node>();
        assertTrue(list.isEmpty());
        // Built as b, then c at the tail, then a at the head, then d and e through add; the
        // expected "abcde" shows that add appends at the tail.
        Node a = new Node("a"), b = new Node("b"), c = new Node("c"), d = new Node("d"), e = new Node("e");
        list.add(b);
        list.addLast(c);
        list.addFirst(a);
        list.add(d);
        list.add(e);
        assertFalse(list.isEmpty());
        assertEquals("abcde", names(list));
        assertEquals(5, list.size());
        // get is zero-based, so index 2 of a-b-c-d-e is c.
        assertSame(c, list.get(2));
        try {
            // With five elements, index 5 is one past the end and must throw.
            list.get(5);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }

        // Adjacent neighbours in the middle: abcde becomes acbde.
        list.swap(b, c);
        assertEquals("acbde", names(list));
        // Head and tail: acbde becomes ecbda.
        list.swap(a, e);
        assertEquals("ecbda", names(list));
        // Non-adjacent with b between them: ecbda becomes edbca.
        list.swap(c, d);
        assertEquals("edbca", names(list));
        // Adjacent at the tail, with the later node passed first: edbca becomes edbac.
        list.swap(a, c);
        assertEquals("edbac", names(list));

        // Removes the head (e), the tail (c) and a middle node (b), leaving d then a.
        list.remove(e);
        list.remove(c);
        list.remove(b);
        assertEquals("da", names(list));
        assertSame(d, list.peekFirst());
        list.remove(d);
        list.remove(a);
        assertTrue(list.isEmpty());
        assertEquals(0, list.size());
    }

    /**
     * Starts at 2, one count for each recorded task; because it is static, tasks rebuilt by
     * deserialization reach it without holding a reference.
     */
    static final CountDownLatch ran = new CountDownLatch(2);

    /**
     * Serializable so that the executor can write it out with the pending tasks.
     */
    private static class RecordingRunnable implements Runnable, Serializable {
        @Override
        public void run() {
            ran.countDown();
        }
    }

    private static class RecordingCallable implements Callable<String>, Serializable {
        @Override
        public String call() {
            ran.countDown();
            return "done";
        }
    }

    @Test
    public void persistableScheduledExecutorWritesPendingTasksAndReadsThemBack() throws Exception {
        PersistableScheduledExecutor executor = new PersistableScheduledExecutor();
        // A wrapped runnable and a bare callable are scheduled with short delays, so both are
        // still pending when the queue is serialized.
        executor.schedule(new LoggingRunnable(new RecordingRunnable()), 200, TimeUnit.MILLISECONDS);
        executor.schedule(new RecordingCallable(), 300, TimeUnit.MILLISECONDS);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bytes);
        // The tasks are written first; shutdownNow then drops them from the original, and the
        // latch still at 2 shows that neither of them ran there.
        executor.serialize(oos);
        oos.close();
        executor.shutdownNow();
        assertEquals(2, ran.getCount());

        PersistableScheduledExecutor restored = new PersistableScheduledExecutor();
        // Reading the stream schedules both tasks on the new executor; awaiting the latch shows
        // that they actually run there.
        restored.deserialize(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(2, restored.getQueue().size());
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        restored.shutdown();

        // Called from a task on the executor's own thread, the tasks are read there and then.
        final PersistableScheduledExecutor fromTask = new PersistableScheduledExecutor();
        // get() blocks until the task that reads the stream has finished, so the size check below
        // sees the tasks it scheduled.
        fromTask.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                fromTask.deserialize(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
                return null;
            }
        }).get();
        assertEquals(2, fromTask.getQueue().size());
        fromTask.shutdownNow();

        PersistableScheduledExecutor periodic = new PersistableScheduledExecutor();
        // A task that repeats at a fixed rate makes serialize throw IllegalStateException; finally
        // shuts the executor down whether or not it throws.
        periodic.scheduleAtFixedRate(new RecordingRunnable(), 1, 1, TimeUnit.HOURS);
        try {
            periodic.serialize(new ObjectOutputStream(new ByteArrayOutputStream()));
            fail();
        } catch (IllegalStateException expected) {
        } finally {
            periodic.shutdownNow();
        }
    }

    @Test
    public void priorityExecutorRunsByPriorityThenInPostingOrder() {
        // The backing executor only records what it is handed, so nothing runs until the loop
        // below runs it.
        final List<Runnable> delegated = new ArrayList<Runnable>();
        PriorityExecutor executor = new PriorityExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable command) {
                delegated.add(command);
            }
        });
        final StringBuilder order = new StringBuilder();
        // Priorities: a is 5, c is -1, b and d are 0.
        for (final String name : new String[] {"a", "b", "c", "d"}) {
            executor.postCommand(new Runnable() {
                @Override
                public void run() {
                    order.append(name);
                }
            }, name.equals("c") ? -1 : name.equals("a") ? 5 : 0);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                order.append("e");
            }
        });
        // Runs what was handed over, in order; the order that results comes from PriorityExecutor,
        // not from the posting order.
        for (Runnable r : delegated) {
            r.run();
        }
        // The lowest number runs first (c), equal priorities run in posting order (b before d),
        // and the plain execute command e runs after the priority-0 commands but before a's 5.
        assertEquals("cbdea", order.toString());
    }

    @Test
    public void comparatorsOrderByNaturalOrderKeyOrNotAtAll() {
        List<Integer> numbers = Lists.newArrayList(3, 1, 2);
        // Comparators.of with a Class sorts by natural order.
        Collections.sort(numbers, Comparators.of(Integer.class));
        assertEquals(Arrays.asList(1, 2, 3), numbers);

        List<String> words = Lists.newArrayList("ccc", "a", "bb");
        // The key is the string length: "a" is 1, "bb" is 2 and "ccc" is 3.
        Collections.sort(words, Comparators.of(new Function<String, Integer>() {
            @Override
            public Integer apply(String s) {
                return s.length();
            }
        }));
        assertEquals(Arrays.asList("a", "bb", "ccc"), words);

        List<String> unsorted = Lists.newArrayList("b", "c", "a");
        // Every pair compares equal, and Collections.sort is stable, so b, c, a keep their places.
        Collections.sort(unsorted, AllEqualComparator.instance);
        assertEquals(Arrays.asList("b", "c", "a"), unsorted);
    }

    @Test
    public void eagerlyTransformAppliesTheFunctionOnceAtOnce() {
        // A one-element array acts as a counter that the anonymous function can change.
        final int[] calls = {0};
        List<Integer> lengths = MoreCollections.eagerlyTransform(Arrays.asList("a", "bb"), new Function<String, Integer>() {
            @Override
            public Integer apply(String s) {
                calls[0]++;
                return s.length();
            }
        });
        // Both elements were transformed during the call itself.
        assertEquals(2, calls[0]);
        assertEquals(Arrays.asList(1, 2), lengths);
        lengths.get(0);
        // Reading an element does not call the function again, unlike a lazy view.
        assertEquals(2, calls[0]);
    }

    /**
     * The type argument of Comparable reaches a subclass only through Holder's type variable, so
     * the lookup has to resolve T through the generic superclass.
     */
    private abstract static class Holder<T> implements Comparable<T> {
    }

    @Test
    public void reflectionFindsTheInterfaceTypeArgument() throws Exception {
        assertEquals(String.class, Reflection.getGenericInterfaceArgument(
                new Holder<String>() {
                    @Override
                    public int compareTo(String o) {
                        return 0;
                    }
                }.getClass(), Comparable.class));
        // The field's declared type List<String> is a ParameterizedType; Collection's argument is
        // reached through List's own supertype.
        ParameterizedType listOfStrings = (ParameterizedType) UtilsTest.class.getDeclaredField("listOfStrings").getGenericType();
        assertEquals(String.class, Reflection.getGenericInterfaceArgument(listOfStrings, Collection.class));
        // Integer implements Comparable<Integer> directly.
        assertEquals(Integer.class, Reflection.getGenericInterfaceArgument(Integer.class, Comparable.class));
    }

    /**
     * Present only so its generic type can be read by reflection.
     */
    @SuppressWarnings("unused")
    private List<String> listOfStrings;

    @Test
    public void readAllReadsTheWholeChannel() throws Exception {
        // The byte cast keeps the low 8 bits, so the pattern repeats every 256 bytes and a
        // misplaced chunk would not compare equal.
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        Path file = Files.createTempFile("utils", ".bin");
        Files.write(file, data);
        // finally closes the channel and deletes the temp file even when the assertion fails.
        FileChannel channel = FileChannel.open(file);
        try {
            assertArrayEquals(data, IOUtils.readAll(channel));
        } finally {
            channel.close();
            Files.delete(file);
        }
    }

    @Test
    public void sanitizeFileNameReplacesUnsafeCharacters() {
        // The space and the dot each become an underscore.
        assertEquals("my_file_txt", Sanitizers.sanitizeFileName("my file.txt", "default"));
        // Both the empty name and null fall back to the given default.
        assertEquals("default", Sanitizers.sanitizeFileName("", "default"));
        assertEquals("default", Sanitizers.sanitizeFileName(null, "default"));
    }

    @Test
    public void serviceRegistryKeepsOneServicePerInterface() {
        ServiceRegistry registry = ServiceRegistry.get();
        registry.registerService(CharSequence.class, "first");
        // The second registration for the same interface replaces the first; an interface with
        // nothing registered gives null.
        registry.registerService(CharSequence.class, "second");
        assertEquals("second", registry.getService(CharSequence.class));
        assertEquals(null, registry.getService(Runnable.class));
    }

    /**
     * Empty anonymous subclasses serve as distinct identities, checked below with assertSame.
     */
    private static final AbstractCategory CATEGORY = new AbstractCategory() {};
    private static final AbstractAction ACTION = new AbstractAction() {};
    private static final AbstractDimension STATION = new AbstractDimension() {};
    private static final AbstractMetric DELAY = new AbstractMetric() {};

    @Test
    public void analyticsEventCarriesLabelDimensionsAndMetrics() {
        // Each setter returns the event for chaining; adding the same dimension twice keeps both
        // pairs, in the order they were added.
        Analytics.Event event = new Analytics.Event(CATEGORY, ACTION, 3)
                .setLabel("check")
                .addDimension(STATION, "KGX")
                .addMetric(DELAY, 7)
                .addDimension(STATION, "CBG");
        assertSame(CATEGORY, event.category);
        assertSame(ACTION, event.action);
        assertEquals(3, event.value);
        assertEquals("check", event.label);
        assertEquals(ImmutableList.of(Pair.of(STATION, (Object) "KGX"), Pair.of(STATION, (Object) "CBG")), event.dimensions);
        assertEquals(ImmutableList.of(Pair.of(DELAY, 7)), event.metrics);
    }
}
