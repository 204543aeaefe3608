/*
 * Turns a URI and the Accept values gathered for it into InvocationImpl objects.
 * WebTargetImpl.request creates the builder with the URI already built, accept calls add to the
 * builder's own header map, and each build hands a new invocation a copy of that map. Accept
 * values added after a build don't reach invocations already built. Headers that a filter later
 * puts into an invocation don't come back into the builder.
 */
package com.prilarex.android.jaxrs;

import java.net.URI;
import java.util.Locale;

import javax.ws.rs.client.AsyncInvoker;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * Collects the headers of a request to a target and builds its invocation. Only asynchronous
 * GET and POST invocations are supported; the other operations throw
 * UnsupportedOperationException.
 */
class InvocationBuilderImpl implements Invocation.Builder {
    /**
     * The client whose executor, filters and writers every built invocation uses.
     */
    private final ClientImpl client;
    /**
     * Fixed when the builder is made, so any template in the target must be resolved before
     * request is called.
     */
    private final URI uri;
    /**
     * Only the accept methods fill this map; build never clears it, so a reused builder keeps
     * every value added so far.
     */
    private final MultivaluedMap<String, Object> headers = new MultivaluedHashMap<String, Object>();

    InvocationBuilderImpl(ClientImpl client, URI uri) {
        this.client = client;
        this.uri = uri;
    }

    @Override
    public Invocation build(String method, Entity<?> entity) {
        // The copy gives each invocation a map of its own, which the client's request filters edit
        // in place before sending. The method string is not checked here: InvocationImpl.send
        // passes it to HttpURLConnection, which rejects a method it doesn't know with an
        // IOException that reaches the callback as a ProcessingException.
        return new InvocationImpl(client, uri, method, new MultivaluedHashMap<String, Object>(headers), entity);
    }

    @Override
    public Invocation buildGet() {
        // A null entity makes InvocationImpl.send skip writing a body and setting Content-Type.
        return build("GET", null);
    }

    @Override
    public Invocation buildPost(Entity<?> entity) {
        // The entity's media type picks the client's writer and becomes the Content-Type; a POST
        // whose entity has no matching writer fails at send time, not here.
        return build("POST", entity);
    }

    @Override
    public Invocation.Builder accept(String... mediaTypes) {
        for (String mediaType : mediaTypes) {
            headers.add(HttpHeaders.ACCEPT, mediaType);
        }
        return this;
    }

    @Override
    public Invocation.Builder accept(MediaType... mediaTypes) {
        // MediaType.toString gives the header form, so type, subtype and parameters are sent as
        // one value.
        for (MediaType mediaType : mediaTypes) {
            headers.add(HttpHeaders.ACCEPT, mediaType.toString());
        }
        return this;
    }

    @Override
    public Invocation build(String method) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Invocation buildDelete() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Invocation buildPut(Entity<?> entity) {
        throw new UnsupportedOperationException();
    }

    /**
     * Asynchronous calls go through the built Invocation instead: buildGet or buildPost, then
     * submit with a callback.
     */
    @Override
    public AsyncInvoker async() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Invocation.Builder acceptLanguage(Locale... locales) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Invocation.Builder acceptLanguage(String... locales) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Invocation.Builder acceptEncoding(String... encodings) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Invocation.Builder cookie(Cookie cookie) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Invocation.Builder cookie(String name, String value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Invocation.Builder cacheControl(CacheControl cacheControl) {
        throw new UnsupportedOperationException();
    }

    /**
     * Headers other than Accept reach the request through client request filters, which edit the
     * invocation's own map.
     */
    @Override
    public Invocation.Builder header(String name, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Invocation.Builder headers(MultivaluedMap<String, Object> headers) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Invocation.Builder property(String name, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Response get() {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T get(Class<T> responseType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T get(GenericType<T> responseType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Response put(Entity<?> entity) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T put(Entity<?> entity, Class<T> responseType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T put(Entity<?> entity, GenericType<T> responseType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Response post(Entity<?> entity) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T post(Entity<?> entity, Class<T> responseType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T post(Entity<?> entity, GenericType<T> responseType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Response delete() {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T delete(Class<T> responseType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T delete(GenericType<T> responseType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Response head() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Response options() {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T options(Class<T> responseType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T options(GenericType<T> responseType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Response trace() {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T trace(Class<T> responseType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T trace(GenericType<T> responseType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Response method(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T method(String name, Class<T> responseType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T method(String name, GenericType<T> responseType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Response method(String name, Entity<?> entity) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T method(String name, Entity<?> entity, Class<T> responseType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T method(String name, Entity<?> entity, GenericType<T> responseType) {
        throw new UnsupportedOperationException();
    }
}
