/*
 * Accumulates an element's text; subclasses override value and call text for the trimmed form.
 */
package com.prilarex.xml.bind;

import com.prilarex.xml.bind.api.XmlBindException;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The element's text. The handlers of other text values convert it.
 */
class StringHandler extends DefaultHandler implements ValueHandler {
    private StringBuilder sb = new StringBuilder();

    @Override
    public void init(Attributes attributes) {
        sb = new StringBuilder();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one element's text in several pieces, so each piece is appended.
        sb.append(ch, start, length);
    }

    @Override
    public Object value() throws XmlBindException {
        // Returns the text untrimmed, unlike text.
        return sb.toString();
    }

    String text() {
        return sb.toString().trim();
    }
}
