/*
 * Reads a byte channel to end of stream into one array, copying through a reused 4096-byte buffer.
 */
package com.prilarex.utils.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

public class IOUtils {
    public static byte[] readAll(ByteChannel channel) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(4096);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (;;) {
            int bytesRead = channel.read(buffer);
            if (-1 == bytesRead) {
                break;
            }
            // position counts the bytes filled since the last rewind, so each pass copies just
            // those, and rewinding puts the next read back at index 0.
            bos.write(buffer.array(), 0, buffer.position());
            ((Buffer) buffer).rewind();
        }

        return bos.toByteArray();
    }
}
