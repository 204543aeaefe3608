/*
 * Turns trimmed element text into the enum constant of exactly that name, so " FIELD " gives
 * XmlBindAccessType.FIELD.
 */
package com.prilarex.xml.bind;

import com.prilarex.xml.bind.api.XmlBindException;

class EnumHandler extends StringHandler {
    private final Class enumClass;

    EnumHandler(Class<?> enumClass) {
        this.enumClass = enumClass;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object value() throws XmlBindException {
        try {
            // An unknown or wrongly cased name becomes XmlBindException.
            return Enum.valueOf(enumClass, text());
        } catch (IllegalArgumentException e) {
            throw new XmlBindException(e);
        }
    }
}
