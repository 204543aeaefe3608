/*
 * A minimal JAX-RS Client that hands out WebTargetImpl targets bound to itself and keeps its own
 * registries of request filters, response filters, writer interceptors and message body writers.
 * register(Object) files an instance under each of those interfaces it implements, keyed by its
 * @Priority value, and register(Class) first creates the instance through its no-argument
 * constructor. The package-private configureConnection runs the request filters in registry order,
 * and getMessageBodyWriter picks a writer whose @Produces types match, trying the most specific
 * first. The executor and unmarshaller given at construction are exposed through package-private
 * getters, and most other Client methods throw UnsupportedOperationException.
 */
package com.prilarex.android.jaxrs;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.prilarex.utils.Comparators;
import com.prilarex.utils.HashCodeComparator;
import com.prilarex.xml.bind.api.XmlUnmarshaller;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import javax.annotation.Priority;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.ws.rs.Priorities;
import javax.ws.rs.Produces;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.WriterInterceptor;

public class ClientImpl implements Client {
    private static final Logger log = Logger.getLogger(ClientImpl.class.getName());
    /**
     * Unwraps a WriterInfo so the sorted list in getMessageBodyWriter can be viewed as plain
     * writers without copying.
     */
    private static final Function<WriterInfo<?>, MessageBodyWriter<?>> toMessageBodyWriter = new Function<WriterInfo<?>, MessageBodyWriter<?>>() {
        @Override
        public MessageBodyWriter<?> apply(WriterInfo<?> writerInfo) {
            return writerInfo.writer;
        }
    };


    /**
     * Keys are priorities ordered by Comparators.of(Integer.class), and values with the same
     * priority are ordered by HashCodeComparator, not by registration order. A TreeMultimap keeps
     * only one of any values its comparator rates equal.
     */
    private Multimap<Integer, ClientRequestFilter> clientRequestFilters = TreeMultimap.create(Comparators.of(Integer.class), new HashCodeComparator());
    private Multimap<Integer, ClientResponseFilter> clientResponseFilters = TreeMultimap.create(Comparators.of(Integer.class), new HashCodeComparator());
    private Multimap<Integer, WriterInterceptor> writerInterceptors = TreeMultimap.create(Comparators.of(Integer.class), new HashCodeComparator());
    /**
     * Kept in registration order with no duplicate check; this order only decides ties, because
     * the sort in getMessageBodyWriter is stable.
     */
    private List<WriterInfo<?>> messageBodyWriters = new ArrayList<>();
    private final ExecutorService networkExecutor;
    private final XmlUnmarshaller binder;

    ClientImpl(ExecutorService networkExecutor, XmlUnmarshaller binder) {
        this.networkExecutor = networkExecutor;
        this.binder = binder;
    }

    ExecutorService getNetworkExecutor() {
        return networkExecutor;
    }

    XmlUnmarshaller getBinder() {
        return binder;
    }

    /**
     * Holds no resources of its own, and the executor passed in is not shut down here.
     */
    @Override
    public void close() {

    }

    @Override
    public WebTarget target(String s) {
        // UriBuilder.fromUri throws IllegalArgumentException for a null or unparsable string.
        return new WebTargetImpl(UriBuilder.fromUri(s), this);
    }

    @Override
    public WebTarget target(URI uri) {
        return new WebTargetImpl(UriBuilder.fromUri(uri), this);
    }

    @Override
    public WebTarget target(UriBuilder uriBuilder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget target(Link link) {
        throw new UnsupportedOperationException();

    }

    @Override
    public Invocation.Builder invocation(Link link) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SSLContext getSslContext() {
        throw new UnsupportedOperationException();
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Configuration getConfiguration() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Client property(String s, Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Client register(Class<?> aClass) {
        try {
            // Needs an accessible no-argument constructor; reflection failures are wrapped in
            // RuntimeException, while an exception thrown by the constructor itself propagates as
            // thrown.
            Object instance = aClass.newInstance();
            return register(instance);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static int priorityOf(Object instance) {
        // @Priority is not inherited, so a subclass of an annotated filter without its own
        // annotation gets Priorities.USER (5000).
        Priority priorityAnnotation = instance.getClass().getAnnotation(Priority.class);
        return (priorityAnnotation != null) ? priorityAnnotation.value() : Priorities.USER;
    }

    @Override
    public Client register(Class<?> aClass, int i) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Client register(Class<?> aClass, Class<?>... classes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Client register(Class<?> aClass, Map<Class<?>, Integer> map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Client register(Object o) {
        // One object can implement several of these interfaces and is then placed in each matching
        // registry. The duplicate test asks whether an existing entry is an instance of the new
        // object's class: with B extending A, registering A after B is rejected (a B is an A), but
        // registering B after A is accepted.
        if (o instanceof ClientRequestFilter) {
            Optional<ClientRequestFilter> instance = Iterables.tryFind(clientRequestFilters.values(), Predicates.instanceOf(o.getClass()));
            if (instance.isPresent()) {
                // A duplicate request filter only logs here and falls through, so the object is
                // still checked as a response filter, interceptor and writer.
                log.severe(String.format("ClientRequestFilter %s already registered with client.", o.getClass().getName()));
            } else {
                clientRequestFilters.put(priorityOf(o), (ClientRequestFilter) o);
            }
        }
        if (o instanceof ClientResponseFilter) {
            Optional<ClientResponseFilter> instance = Iterables.tryFind(clientResponseFilters.values(), Predicates.instanceOf(o.getClass()));
            if (instance.isPresent()) {
                log.severe(String.format("ClientResponseFilter %s already registered with client.", o.getClass().getName()));
                // Returning here skips the interceptor and writer checks for this object.
                return this;
            } else {
                clientResponseFilters.put(priorityOf(o), (ClientResponseFilter) o);
            }
        }
        if (o instanceof WriterInterceptor) {
            Optional<WriterInterceptor> instance = Iterables.tryFind(writerInterceptors.values(), Predicates.instanceOf(o.getClass()));
            if (instance.isPresent()) {
                log.severe(String.format("WriterInterceptor %s already registered with client.", o.getClass().getName()));
                return this;
            } else {
                writerInterceptors.put(priorityOf(o), (WriterInterceptor) o);
            }
        }
        if (o instanceof MessageBodyWriter) {
            // Writers are never deduplicated; WriterInfo reads and parses the class's @Produces
            // now, so a malformed media type fails at registration.
            messageBodyWriters.add(new WriterInfo((MessageBodyWriter)o));
        }
        return this;
    }

    @Override
    public Client register(Object o, int i) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Client register(Object o, Class<?>... classes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Client register(Object o, Map<Class<?>, Integer> map) {
        throw new UnsupportedOperationException();
    }

    void configureConnection(ClientRequestContext requestContext) throws IOException {
        // values() walks keys in comparator order and, within a key, values in HashCodeComparator
        // order. An IOException from any filter stops the loop, so later filters do not run.
        for (ClientRequestFilter filter : clientRequestFilters.values()) {
            filter.filter(requestContext);
        }
    }


    <T> MessageBodyWriter<T> getMessageBodyWriter(Entity<T> entity, MediaType mediaType) {
        List<WriterInfo<?>> openList = Lists.newArrayList(Iterables.filter(messageBodyWriters, writerInfoIsCompatible(entity.getMediaType())));
        Collections.sort(openList, mostSpecific(mediaType));
        List<MessageBodyWriter<?>> candidates = Lists.transform(openList, toMessageBodyWriter);
        for (MessageBodyWriter mbw : candidates) {
            if (mbw.isWriteable(entity.getEntity().getClass(), null, null, mediaType)) {
                return (MessageBodyWriter<T>) mbw;
            }
        }
        return null;
    }

    private static Predicate<WriterInfo<?>> writerInfoIsCompatible(final MediaType mediaType) {
        return new Predicate<WriterInfo<?>>() {
            @Override
            public boolean apply(WriterInfo<?> input) {
                for (MediaType mt : input.produces) {
                    if (mt.isCompatible(mediaType))
                        return true;
                }
                return false;
            }
        };
    }

    private static Predicate<MediaType> mediaTypeIsCompatible(final MediaType mediaType) {
        return new Predicate<MediaType>() {
            @Override
            public boolean apply(MediaType mt) {
                return mt.isCompatible(mediaType);
            }
        };
    }

    // Orders writers so that concrete media types come before wildcard subtypes, and those before wildcard types.
    private static Comparator<WriterInfo<?>> mostSpecific(final MediaType targetType) {
        return new Comparator<WriterInfo<?>>() {
            @Override
            public int compare(WriterInfo<?> t1, WriterInfo<?> t2) {
                int result = 0;
                Predicate<MediaType> mediaTypeIsCompatible = mediaTypeIsCompatible(targetType);
                // Iterables.find throws NoSuchElementException when no produced type is
                // compatible, so every writer compared must have one.
                MediaType mt1 = Iterables.find(t1.produces, mediaTypeIsCompatible);
                MediaType mt2 = Iterables.find(t2.produces, mediaTypeIsCompatible);
                if (!mt1.isWildcardType()) {
                    if (!mt2.isWildcardType()) {
                        if (!mt1.isWildcardSubtype()) {
                            if (mt2.isWildcardSubtype())
                                result = -1;
                        } else {
                            if (!mt2.isWildcardSubtype())
                                result = 1;
                        }
                    } else {
                        result = -1;
                    }
                } else {
                    if (!mt2.isWildcardType()) {
                        result = 1;
                    }
                }
                return result;
            }
        };
    }

    private static class WriterInfo<T> {
        /**
         * Parsed once at registration so matching and sorting need not read annotations again.
         */
        private final List<MediaType> produces = new ArrayList<>();
        private final MessageBodyWriter<T> writer;

        public WriterInfo(MessageBodyWriter<T> writer) {
            this.writer = writer;
            // A writer without @Produces takes any type.
            Produces annotation = this.writer.getClass().getAnnotation(Produces.class);
            // Each @Produces string goes through MediaType.valueOf, which throws
            // IllegalArgumentException on a malformed value.
            for (String value : annotation != null ? annotation.value() : new String[] {MediaType.WILDCARD}) {
                produces.add(MediaType.valueOf(value));
            }
        }
    }
}
