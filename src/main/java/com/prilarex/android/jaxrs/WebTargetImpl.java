/*
 * Points at one URI of a ClientImpl through a UriBuilder, and is used mostly to derive further
 * targets. path, resolveTemplate and queryParam each clone the builder before changing it and wrap
 * the clone in a new target, so the root target kept by TrainsApplication can be shared by every
 * request. getUri builds the URI afresh on each call, and request fixes it at that moment in an
 * InvocationBuilderImpl.
 */
package com.prilarex.android.jaxrs;

import java.net.URI;
import java.util.Map;

import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

/**
 * A target of ClientImpl. Each change gives a new target and leaves this one as it is; the
 * operations the app does not use throw UnsupportedOperationException.
 */
public class WebTargetImpl implements WebTarget {
    /**
     * Mutable, and never changed after construction; every change goes to a clone.
     */
    private final UriBuilder uriBuilder;
    private final ClientImpl client;

    WebTargetImpl(UriBuilder uriBuilder, ClientImpl client) {
        this.uriBuilder = uriBuilder;
        this.client = client;
    }

    @Override
    public URI getUri() {
        // Building with no values fails with IllegalArgumentException while any {template} is
        // still unresolved.
        return uriBuilder.build();
    }

    @Override
    public UriBuilder getUriBuilder() {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget path(String path) {
        // The clone is needed because UriBuilder.path changes its builder in place. path("a") then
        // path("b") on the result gives .../a/b.
        return new WebTargetImpl(uriBuilder.clone().path(path), client);
    }

    @Override
    public WebTarget resolveTemplate(String name, Object value) {
        // Slashes in the value are encoded by default, so a value "x/y" stays a single path
        // segment.
        return new WebTargetImpl(uriBuilder.clone().resolveTemplate(name, value), client);
    }

    @Override
    public WebTarget resolveTemplate(String name, Object value, boolean encodeSlashInPath) {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget resolveTemplateFromEncoded(String name, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget resolveTemplates(Map<String, Object> templateValues) {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget resolveTemplates(Map<String, Object> templateValues, boolean encodeSlashInPath) {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget resolveTemplatesFromEncoded(Map<String, Object> templateValues) {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget matrixParam(String name, Object... values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget queryParam(String name, Object... values) {
        // One query entry per value: queryParam("a", 1, 2) adds ?a=1&a=2, and repeated calls with
        // the same name add more entries.
        return new WebTargetImpl(uriBuilder.clone().queryParam(name, values), client);
    }

    @Override
    public Invocation.Builder request() {
        // The URI is built here, so it must have no unresolved templates by this point.
        return new InvocationBuilderImpl(client, getUri());
    }

    @Override
    public Invocation.Builder request(String... acceptedResponseTypes) {
        // The same as request() followed by accept, so each type becomes a separate Accept value.
        return request().accept(acceptedResponseTypes);
    }

    @Override
    public Invocation.Builder request(MediaType... acceptedResponseTypes) {
        return request().accept(acceptedResponseTypes);
    }

    @Override
    public Configuration getConfiguration() {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget property(String name, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget register(Class<?> componentClass) {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget register(Class<?> componentClass, int priority) {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget register(Class<?> componentClass, Class<?>... contracts) {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget register(Class<?> componentClass, Map<Class<?>, Integer> contracts) {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget register(Object component) {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget register(Object component, int priority) {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget register(Object component, Class<?>... contracts) {
        throw new UnsupportedOperationException();
    }

    @Override
    public WebTarget register(Object component, Map<Class<?>, Integer> contracts) {
        throw new UnsupportedOperationException();
    }
}
