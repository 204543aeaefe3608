/*
 * Collects the values of a root element's children into one list: each child start pushes a
 * handler for the class its name resolves to, with a callback that appends the finished value, and
 * value returns the list.
 */
package com.prilarex.xml.bind;

import com.prilarex.utils.ThrowingCallback;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A root element read as a list: each child element's name picks the class of its member.
 */
class ListHandler<T> extends DefaultHandler implements ValueHandler {
    private final XmlBinderSAXHandler saxHandler;
    private List<T> list = new ArrayList<T>();

    ListHandler(XmlBinderSAXHandler saxHandler) {
        this.saxHandler = saxHandler;
    }

    @Override
    public void init(Attributes attributes) {
        // A fresh list per element, so a reused handler does not mix runs.
        list = new ArrayList<T>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Captured so members still land in this run's list if init swaps it.
        final List<T> members = list;
        Class<?> memberClass = saxHandler.resolveClass(qName);
        saxHandler.push(saxHandler.resolveHandler(memberClass, attributes), new ThrowingCallback<Object, SAXException>() {
            @Override
            @SuppressWarnings("unchecked")
            public void call(Object value) {
                members.add((T) value);
            }
        });
    }

    @Override
    public Object value() {
        return list;
    }
}
