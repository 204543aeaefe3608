/*
 * Collects an element's text and decodes it as base64 into a byte array, using the first Platform
 * implementation found by ServiceLoader. init clears the text, so one handler can be reused across
 * elements.
 */
package com.prilarex.xml.bind;

import com.prilarex.platform.Platform;
import com.prilarex.xml.bind.api.XmlBindException;

import java.util.ServiceLoader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class ByteArrayHandler extends DefaultHandler implements ValueHandler {
    private static final Platform platform;
    static {
        ServiceLoader<Platform> loader = ServiceLoader.load(Platform.class);
        // With no Platform provider registered, next throws NoSuchElementException and the class
        // fails to initialize.
        platform = loader.iterator().next();
    }
    private StringBuilder sb;

    public ByteArrayHandler() {
        sb = new StringBuilder();
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may split one text node over several calls, so the chunks are appended and decoded
        // only in value.
        sb.append(ch, start, length);
    }

    @Override
    public Object value() throws XmlBindException {
        return platform.util().base64().parseBase64Binary(sb.toString());
    }

    @Override
    public void init(Attributes attributes) throws InstantiationException, SAXException {
        sb = new StringBuilder();
    }
}
