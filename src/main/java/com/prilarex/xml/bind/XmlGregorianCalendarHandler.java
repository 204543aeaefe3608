/*
 * Parses trimmed element text with a DatatypeFactory supplied by the caller.
 */
package com.prilarex.xml.bind;

import com.prilarex.xml.bind.api.XmlBindException;

import javax.xml.datatype.DatatypeFactory;

/**
 * An xsd:dateTime.
 */
class XmlGregorianCalendarHandler extends StringHandler {
    private final DatatypeFactory datatypeFactory;

    XmlGregorianCalendarHandler(DatatypeFactory datatypeFactory) {
        this.datatypeFactory = datatypeFactory;
    }

    @Override
    public Object value() throws XmlBindException {
        try {
            // Text not in the lexical form of an XML Schema date or time throws
            // IllegalArgumentException, which is wrapped here.
            return datatypeFactory.newXMLGregorianCalendar(text());
        } catch (IllegalArgumentException e) {
            throw new XmlBindException(e);
        }
    }
}
