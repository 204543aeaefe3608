/*
 * Reads an object back from XML bytes or characters; one form also takes the expected class.
 */
package com.prilarex.xml.bind.api;

import java.io.InputStream;
import java.io.Reader;

public interface XmlUnmarshaller {
    <T> T unmarshal(InputStream is) throws XmlBindException;

    <T> T unmarshal(InputStream is, Class<T> declaredType) throws XmlBindException;

    <T> T unmarshal(Reader r) throws XmlBindException;
}
