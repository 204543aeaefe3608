package com.prilarex.platform;

/**
 * What the libraries need of the platform they run on. Implementations are found with
 * ServiceLoader.
 */
public interface Platform {
    Util util();

    interface Util {
        Base64 base64();
    }

    interface Base64 {
        byte[] parseBase64Binary(String text);

        String printBase64Binary(byte[] data);
    }
}
