/*
 * Checked error of the binder, carrying either a message or the underlying cause.
 */
package com.prilarex.xml.bind.api;

public class XmlBindException extends Exception {
    private static final long serialVersionUID = 1L;

    public XmlBindException(String message) {
        super(message);
    }

    public XmlBindException(Throwable cause) {
        super(cause);
    }
}
