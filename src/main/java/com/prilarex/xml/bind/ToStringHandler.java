/*
 * Builds a value by passing the trimmed element text to a static method given at construction.
 */
package com.prilarex.xml.bind;

import com.prilarex.xml.bind.api.XmlBindException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A value made from its text by the class's static fromString(String).
 */
class ToStringHandler extends StringHandler {
    private final Method fromString;

    ToStringHandler(Method fromString) {
        this.fromString = fromString;
    }

    @Override
    public Object value() throws XmlBindException {
        try {
            // The null receiver works only for a static method.
            return fromString.invoke(null, text());
        } catch (IllegalAccessException e) {
            throw new XmlBindException(e);
        } catch (InvocationTargetException e) {
            // Unwrapped, so the method's own exception becomes the cause.
            throw new XmlBindException(e.getCause());
        }
    }
}
