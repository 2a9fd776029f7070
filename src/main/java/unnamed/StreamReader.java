/*
 * Reads bytes, 32-bit ints and length-checked arrays from an InputStream through a 2048-byte
 * buffer. pos and count mark the unread part, which is refilled only when used up. End of stream
 * raises EOFException, so a caller never gets a partial value.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

// Minimal buffered reader over an InputStream.
final class StreamReader {
    private final InputStream in;
    private final byte[] buffer = new byte[2048];
    private int pos;
    private int count;

    StreamReader(InputStream in) {
        this.in = in;
    }

    // Refills the buffer with the next chunk of data from the stream.
    private void fill() throws IOException {
        // On end of stream count is reset to 0, so pos == count still means empty.
        count = in.read(buffer, 0, buffer.length);
        pos = 0;
        if (count <= 0) {
            count = 0;
            throw new EOFException();
        }
    }

    final int readUnsignedByte() throws IOException {
        if (pos == count) fill();
        return buffer[pos++] & 0xFF;
    }

    // 32-bit little-endian
    final int readIntLe() throws IOException {
        // Operands are evaluated left to right, so the first byte read is the lowest; bytes 01 02
        // 00 00 give 513.
        return readUnsignedByte()
                | (readUnsignedByte() << 8)
                | (readUnsignedByte() << 16)
                | (readUnsignedByte() << 24);
    }

    final void skip(int remaining) throws IOException {
        while (remaining > 0) {
            if (pos == count) fill();
            int chunk = count - pos;
            if (chunk > remaining) chunk = remaining;
            pos += chunk;
            remaining -= chunk;
        }
    }

    final byte[] readBytes(int len) throws IOException {
        // Lengths outside 0 to 65535 are refused.
        if (len < 0 || len > 65535) {
            throw new IOException("len");
        }

        byte[] buf = new byte[len];
        int off = 0;
        while (off < len) {
            if (pos == count) fill();
            int chunk = count - pos;
            if (chunk > len - off) chunk = len - off;
            System.arraycopy(buffer, pos, buf, off, chunk);
            pos += chunk;
            off += chunk;
        }
        return buf;
    }
}
