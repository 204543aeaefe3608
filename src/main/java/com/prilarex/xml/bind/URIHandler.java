/*
 * Parses trimmed element text as a java.net.URI; text that does not fit URI syntax becomes
 * XmlBindException.
 */
package com.prilarex.xml.bind;

import com.prilarex.xml.bind.api.XmlBindException;

import java.net.URI;
import java.net.URISyntaxException;

class URIHandler extends StringHandler {
    @Override
    public Object value() throws XmlBindException {
        try {
            return new URI(text());
        } catch (URISyntaxException e) {
            throw new XmlBindException(e);
        }
    }
}
