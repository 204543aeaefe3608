package com.prilarex.xml.bind;

import com.prilarex.xml.bind.api.XmlBindException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds the value of one element. XmlBinderSAXHandler forwards the SAX events of the element on
 * top of its stack to its handler; a handler that meets a child element pushes exactly one entry
 * for it.
 */
interface ValueHandler {
    /**
     * Starts a new value for an element with these attributes.
     */
    void init(Attributes attributes) throws InstantiationException, SAXException;

    Object value() throws XmlBindException;

    void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException;

    void characters(char[] ch, int start, int length) throws SAXException;

    void endElement(String uri, String localName, String qName) throws SAXException;
}
