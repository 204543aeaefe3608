/*
 * Fills both the Util and Base64 roles itself, so util().base64() returns this same object, whose
 * methods call android.util.Base64.
 */
package com.prilarex.android.util;

import com.prilarex.platform.Platform;

/**
 * The Platform of the app, registered in META-INF/services.
 */
public class AndroidPlatform implements Platform, Platform.Util, Platform.Base64 {
    @Override
    public Util util() {
        return this;
    }

    @Override
    public Platform.Base64 base64() {
        return this;
    }

    @Override
    public byte[] parseBase64Binary(String text) {
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
    }

    @Override
    public String printBase64Binary(byte[] data) {
        // NO_WRAP keeps the encoded text on one line with no line breaks.
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
