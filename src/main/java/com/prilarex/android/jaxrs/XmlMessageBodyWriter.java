/*
 * Writes any object as UTF-8 XML through a new marshaller from the provider on each call.
 * isWriteable and getSize never refuse or size anything, so a type that can't be marshalled shows
 * up only in writeTo, as an IOException.
 */
package com.prilarex.android.jaxrs;

import com.prilarex.utils.StandardCharsets;
import com.prilarex.xml.bind.api.XmlBindException;
import com.prilarex.xml.bind.api.XmlBindProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

/**
 * Writes an entity as XML with a marshaller of the provider.
 */
@Produces(MediaType.APPLICATION_XML)
public class XmlMessageBodyWriter implements MessageBodyWriter<Object> {
    private final XmlBindProvider bindProvider;

    public XmlMessageBodyWriter(XmlBindProvider bindProvider) {
        this.bindProvider = bindProvider;
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Any class is accepted; a failure to marshal surfaces only when writeTo runs.
        return true;
    }

    @Override
    public long getSize(Object o, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 tells JAX-RS that the length is not known in advance.
        return -1;
    }

    @Override
    public void writeTo(Object o, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        // UTF-8 is used whatever charset the media type names.
        Writer writer = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8);
        try {
            bindProvider.createMarshaller().marshal(o, writer);
        } catch (XmlBindException e) {
            // Wrapped to fit writeTo's signature; InvocationImpl then reports it to the callback
            // as a ProcessingException.
            throw new IOException(e);
        }
        // Flushing pushes out buffered characters; the writer is not closed, which leaves the
        // stream to the caller to close.
        writer.flush();
    }
}
