// Part of the stand-in for the app's own backend server (which can't be had): the two TCP
// framings of net/NetTcp, all integers little-endian.
//   v1 (register server): each chunk has a 20-byte header - version int (0x100), chunk count int,
//       chunk index int, whole data size int, this chunk's size int - then at most 1004 bytes.
//   v2 (heartbeat session): each chunk has a 12-byte header - version short (0x100), CRC short
//       (0), whole data size int, this chunk's size int - then at most 1012 bytes. A packet with
//       no data (size 0) is a heartbeat.
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class Frames {
    static final int PACKET_VERSION = 0x100;
    static final int V1_HEAD = 20;
    static final int V1_DATA_MAX = 1024 - V1_HEAD;
    static final int V2_HEAD = 12;
    static final int V2_DATA_MAX = 1024 - V2_HEAD;
    private static final int V1_CHUNKS_MAX = 256;

    private Frames() {
    }

    /** Reads one v1 packet; null at the end of the stream. */
    static String readV1(InputStream in) throws IOException {
        byte[] head = readFully(in, V1_HEAD, true);
        if (head == null) {
            return null;
        }
        int total = intAt(head, 4);
        int whole = intAt(head, 12);
        if (total <= 0 || total > V1_CHUNKS_MAX || whole <= 0) {
            throw new IOException("bad v1 header");
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream(whole);
        for (int index = 0; index < total; index++) {
            if (index > 0) {
                head = readFully(in, V1_HEAD, false);
            }
            if (intAt(head, 8) != index) {
                throw new IOException("v1 chunk out of order");
            }
            int size = intAt(head, 16);
            if (size < 0 || size > V1_DATA_MAX) {
                throw new IOException("bad v1 chunk size");
            }
            data.write(readFully(in, size, false));
        }
        return data.toString(StandardCharsets.UTF_8);
    }

    static void writeV1(OutputStream out, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        int total = Math.max(1, (data.length + V1_DATA_MAX - 1) / V1_DATA_MAX);
        for (int index = 0; index < total; index++) {
            int offset = index * V1_DATA_MAX;
            int size = Math.min(V1_DATA_MAX, data.length - offset);
            byte[] head = new byte[V1_HEAD];
            putInt(head, 0, PACKET_VERSION);
            putInt(head, 4, total);
            putInt(head, 8, index);
            putInt(head, 12, data.length);
            putInt(head, 16, size);
            out.write(head);
            out.write(data, offset, size);
        }
        out.flush();
    }

    /** Reads one v2 packet, joining its chunks; "" for a heartbeat, null at the end of the stream. */
    static String readV2(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while (true) {
            byte[] head = readFully(in, V2_HEAD, data.size() == 0);
            if (head == null) {
                return null;
            }
            int whole = intAt(head, 4);
            int size = intAt(head, 8);
            if (size < 0 || size > V2_DATA_MAX) {
                throw new IOException("bad v2 chunk size");
            }
            data.write(readFully(in, size, false));
            if (size == 0 || data.size() >= whole) {
                return data.toString(StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Writes one v2 packet. The app reads a v2 packet as a single chunk, so what the server sends
     * stays within one chunk.
     */
    static void writeV2(OutputStream out, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        if (data.length > V2_DATA_MAX) {
            throw new IOException("v2 packet too long for one chunk");
        }
        byte[] head = new byte[V2_HEAD];
        head[0] = (byte) (PACKET_VERSION & 0xff);
        head[1] = (byte) ((PACKET_VERSION >> 8) & 0xff);
        putInt(head, 4, data.length);
        putInt(head, 8, data.length);
        out.write(head);
        out.write(data);
        out.flush();
    }

    private static byte[] readFully(InputStream in, int size, boolean endAllowed) throws IOException {
        byte[] buffer = new byte[size];
        int read = 0;
        while (read < size) {
            int n = in.read(buffer, read, size - read);
            if (n < 0) {
                if (read == 0 && endAllowed) {
                    return null;
                }
                throw new EOFException("stream ended inside a packet");
            }
            read += n;
        }
        return buffer;
    }

    static int intAt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff)
                | (bytes[offset + 1] & 0xff) << 8
                | (bytes[offset + 2] & 0xff) << 16
                | (bytes[offset + 3] & 0xff) << 24;
    }

    static void putInt(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >> 8);
        bytes[offset + 2] = (byte) (value >> 16);
        bytes[offset + 3] = (byte) (value >> 24);
    }
}
