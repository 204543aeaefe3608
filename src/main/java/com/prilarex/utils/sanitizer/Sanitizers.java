/*
 * Maps each character outside ASCII letters and digits to an underscore, so "a b.txt" becomes
 * "a_b_txt"; null or empty input yields defaultName.
 */
package com.prilarex.utils.sanitizer;

import com.google.common.base.Strings;

public class Sanitizers {
    public static String sanitizeFileName(String unsafeFileName, String defaultName) {
        return !Strings.isNullOrEmpty(unsafeFileName) ? unsafeFileName.replaceAll("[^A-Za-z0-9]", "_") : defaultName;
    }
}
