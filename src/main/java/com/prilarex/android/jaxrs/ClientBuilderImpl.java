/*
 * Builds ClientImpl instances and nothing else: build hands each new client the network executor
 * and XML unmarshaller that ClientProvider returns at that moment. Every configuration and
 * registration method throws UnsupportedOperationException, so settings must be applied to the
 * built Client instead.
 */
package com.prilarex.android.jaxrs;

import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Configuration;

public class ClientBuilderImpl extends ClientBuilder {
    @Override
    public Client build() {
        // Each call makes a fresh ClientImpl, so filters and writers registered on one client
        // never reach clients built earlier or later. Only the executor and unmarshaller come from
        // ClientProvider.
        return new ClientImpl(ClientProvider.getNetworkExecutor(), ClientProvider.getUnmarshaller());
    }

    /**
     * Configuration, TLS and hostname settings are not accepted on the builder, so a caller that
     * chains any of these before build fails before a client exists.
     */
    @Override
    public ClientBuilder withConfig(Configuration configuration) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientBuilder sslContext(SSLContext sslContext) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientBuilder keyStore(KeyStore keyStore, char[] chars) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientBuilder trustStore(KeyStore keyStore) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientBuilder hostnameVerifier(HostnameVerifier hostnameVerifier) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Configuration getConfiguration() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientBuilder property(String s, Object o) {
        throw new UnsupportedOperationException();
    }

    /**
     * Registration on the built client works through ClientImpl's register(Class) and
     * register(Object); only these builder-level forms throw.
     */
    @Override
    public ClientBuilder register(Class<?> aClass) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientBuilder register(Class<?> aClass, int i) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientBuilder register(Class<?> aClass, Class<?>... classes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientBuilder register(Class<?> aClass, Map<Class<?>, Integer> map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientBuilder register(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientBuilder register(Object o, int i) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientBuilder register(Object o, Class<?>... classes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientBuilder register(Object o, Map<Class<?>, Integer> map) {
        throw new UnsupportedOperationException();
    }
}
