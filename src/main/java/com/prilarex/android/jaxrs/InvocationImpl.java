/*
 * Carries one request's URI, method, header map and optional entity, and runs it when submit is
 * given a callback. submit works out the response class on the calling thread, then queues a task
 * on the client's network executor. That task calls send, which hands this object to
 * client.configureConnection before it opens the connection, so whatever that call leaves in the
 * header map is what is copied onto the connection. send then writes the entity, checks the status
 * and reads the body. The result or the failure goes to the callback, and the Future gives the
 * result or null.
 */
package com.prilarex.android.jaxrs;

import com.google.common.io.ByteStreams;
import com.prilarex.utils.Reflection;
import com.prilarex.utils.StandardCharsets;
import com.prilarex.xml.bind.api.XmlBindException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.InvocationCallback;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyWriter;

/**
 * One request, sent over HttpURLConnection on the client's network executor. It is also the
 * context the client's request filters see, and the headers they leave are the ones sent.
 */
class InvocationImpl implements Invocation, ClientRequestContext {
    /**
     * Supplies the configuration step, the network executor, the message body writers and the
     * binder that send uses.
     */
    private final ClientImpl client;
    private final URI uri;
    private final String method;
    /**
     * The same map that getHeaders returns, so changes made through the request context are the
     * ones sent.
     */
    private final MultivaluedMap<String, Object> headers;
    /**
     * Null for GET; for POST it holds the object, and its media type picks the writer.
     */
    private final Entity<?> entity;

    InvocationImpl(ClientImpl client, URI uri, String method, MultivaluedMap<String, Object> headers, Entity<?> entity) {
        this.client = client;
        this.uri = uri;
        this.method = method;
        this.headers = headers;
        this.entity = entity;
    }

    /**
     * The answer is read as the callback's type argument: text for String, otherwise XML. A
     * status of 400 or more fails with a WebApplicationException, any other fault with a
     * ProcessingException.
     */
    @Override
    public <T> Future<T> submit(final InvocationCallback<T> callback) {
        // Found once, before queueing, from the callback's class and InvocationCallback. Only
        // String is treated specially by send; any other class goes to the unmarshaller.
        final Class<?> responseType = Reflection.getGenericInterfaceArgument(callback.getClass(), InvocationCallback.class);
        // The Future completes with the response, or with null when the callback was told of a
        // failure.
        return client.getNetworkExecutor().submit(new Callable<T>() {
            @Override
            public T call() {
                try {
                    @SuppressWarnings("unchecked")
                    T response = (T) send(responseType);
                    // The callback is told before the Future completes, so code waiting on the
                    // Future sees the result only after completed has returned.
                    callback.completed(response);
                    return response;
                } catch (IOException | XmlBindException e) {
                    callback.failed(new ProcessingException(e));
                } catch (WebApplicationException | ProcessingException e) {
                    callback.failed(e);
                }
                // Any other runtime exception escapes call and fails the Future without reaching
                // the callback.
                return null;
            }
        });
    }

    @SuppressWarnings("unchecked")
    private Object send(Class<?> responseType) throws IOException, XmlBindException {
        // This runs before the connection exists and before the headers are copied, so a header
        // put into the map here is sent, and one put in later is not.
        client.configureConnection(this);
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        try {
            // HttpURLConnection throws ProtocolException, an IOException, for a method it does not
            // know.
            connection.setRequestMethod(method);
            // Every value of every header is added separately, so two Accept values become two
            // request properties. String.valueOf turns a null value into the text "null".
            for (Map.Entry<String, List<Object>> header : headers.entrySet()) {
                for (Object value : header.getValue()) {
                    connection.addRequestProperty(header.getKey(), String.valueOf(value));
                }
            }
            if (entity != null) {
                // The client chooses a writer from the entity and its media type; null means none
                // fits.
                MessageBodyWriter writer = client.getMessageBodyWriter(entity, entity.getMediaType());
                if (writer == null) {
                    // Thrown before any output is opened, and passed to the callback unwrapped.
                    throw new ProcessingException("No writer for " + entity.getMediaType());
                }
                // HttpURLConnection refuses getOutputStream unless output has been enabled first.
                connection.setDoOutput(true);
                // setRequestProperty replaces any Content-Type a filter added, so the entity's
                // media type is the one sent.
                connection.setRequestProperty(HttpHeaders.CONTENT_TYPE, entity.getMediaType().toString());
                OutputStream os = connection.getOutputStream();
                try {
                    // The writer gets the entity's runtime class, no generic type or annotations,
                    // and the invocation's header map. The map was already copied onto the
                    // connection, so headers the writer adds to it are not sent.
                    writer.writeTo(entity.getEntity(), entity.getEntity().getClass(), null, null, entity.getMediaType(), headers, os);
                } finally {
                    os.close();
                }
            }
            // This sends the request if it has not gone yet, and blocks until the status line
            // arrives.
            int status = connection.getResponseCode();
            // For example, a 401 or 500 fails with that status, and the body is never read; codes
            // below 400, 3xx included, go on to read the body.
            if (status >= 400) {
                throw new WebApplicationException(status);
            }
            InputStream is = connection.getInputStream();
            try {
                // The whole body is read into memory and decoded as UTF-8, whatever charset the
                // response declares.
                if (String.class.equals(responseType)) {
                    return new String(ByteStreams.toByteArray(is), StandardCharsets.UTF_8);
                }
                // Every class other than String is handed to the client's binder together with the
                // stream.
                return client.getBinder().unmarshal(is, responseType);
            } finally {
                is.close();
            }
        } finally {
            // Runs on every path, including a failed status or a failed write, so the connection
            // is always released.
            connection.disconnect();
        }
    }

    @Override
    public URI getUri() {
        return uri;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public MultivaluedMap<String, Object> getHeaders() {
        // The live map, not a copy: filters that add to it change the request.
        return headers;
    }

    /**
     * Read from the Accept headers; the wildcard type alone when the request names none.
     */
    @Override
    public List<MediaType> getAcceptableMediaTypes() {
        // Accept values "application/xml" and "text/plain" give those two types in that order. A
        // malformed value makes MediaType.valueOf throw IllegalArgumentException.
        List<MediaType> mediaTypes = new ArrayList<MediaType>();
        List<Object> accepted = headers.get(HttpHeaders.ACCEPT);
        if (accepted != null) {
            for (Object mediaType : accepted) {
                mediaTypes.add(MediaType.valueOf(mediaType.toString()));
            }
        }
        // The wildcard list is immutable, while the list built from the headers is a new ArrayList
        // the caller may change.
        return mediaTypes.isEmpty() ? Collections.singletonList(MediaType.WILDCARD_TYPE) : mediaTypes;
    }

    @Override
    public Invocation property(String name, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Response invoke() {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T invoke(Class<T> responseType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T invoke(GenericType<T> responseType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Future<Response> submit() {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> Future<T> submit(Class<T> responseType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> Future<T> submit(GenericType<T> responseType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getProperty(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getPropertyNames() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setProperty(String name, Object object) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeProperty(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setUri(URI uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setMethod(String method) {
        throw new UnsupportedOperationException();
    }

    @Override
    public MultivaluedMap<String, String> getStringHeaders() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getHeaderString(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Date getDate() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Locale getLanguage() {
        throw new UnsupportedOperationException();
    }

    @Override
    public MediaType getMediaType() {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Locale> getAcceptableLanguages() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Cookie> getCookies() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasEntity() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getEntity() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Class<?> getEntityClass() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Type getEntityType() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setEntity(Object entity) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setEntity(Object entity, Annotation[] annotations, MediaType mediaType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Annotation[] getEntityAnnotations() {
        throw new UnsupportedOperationException();
    }

    @Override
    public OutputStream getEntityStream() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setEntityStream(OutputStream outputStream) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Client getClient() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Configuration getConfiguration() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void abortWith(Response response) {
        throw new UnsupportedOperationException();
    }
}
