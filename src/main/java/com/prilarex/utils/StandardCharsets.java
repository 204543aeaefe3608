/*
 * Holds the UTF-8 Charset, looked up by name once when the class is loaded.
 */
package com.prilarex.utils;

import java.nio.charset.Charset;

public class StandardCharsets {
    public static final Charset UTF_8 = Charset.forName("UTF-8");
}
