/*
 * Parses trimmed text into a boxed primitive; for example, " 42 " for an int property gives
 * Integer 42.
 */
package com.prilarex.xml.bind;

import com.google.common.primitives.Primitives;
import com.prilarex.xml.bind.api.XmlBindException;

import java.lang.reflect.InvocationTargetException;

/**
 * A primitive or its wrapper, read by the wrapper's valueOf(String).
 */
class PrimitiveHandler extends StringHandler {
    private final Class<?> wrapperClass;

    PrimitiveHandler(Class<?> type) {
        // Primitives.wrap maps int.class to Integer.class and leaves a wrapper class as it is.
        this.wrapperClass = Primitives.wrap(type);
    }

    @Override
    public Object value() throws XmlBindException {
        String text = text();
        try {
            // Character has no valueOf(String), so the first character is taken; empty text ends
            // as XmlBindException.
            if (Character.class.equals(wrapperClass)) {
                return text.charAt(0);
            }
            return wrapperClass.getMethod("valueOf", String.class).invoke(null, text);
        } catch (NoSuchMethodException | IllegalAccessException | StringIndexOutOfBoundsException e) {
            throw new XmlBindException(e);
        } catch (InvocationTargetException e) {
            // Unwrapped, so a NumberFormatException from valueOf becomes the cause directly.
            throw new XmlBindException(e.getCause());
        }
    }
}
