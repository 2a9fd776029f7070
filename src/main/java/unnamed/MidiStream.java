package unnamed;

import java.io.ByteArrayOutputStream;

// Growable byte stream with MIDI variable-length delta encoding.
final class MidiStream extends ByteArrayOutputStream {
    long lastTick;

    final void writeByte(int b) {
        write(b & 255);
    }

    // Writes a track-local delta as MIDI var-length quantity and advances the clock.
    final void writeDelta(long when) {
        int dt = (int) (when - lastTick);
        if (dt < 0) dt = 0;
        lastTick += dt;
        if (dt >= 1 << 21) writeByte(0x80 | (dt >> 21) & 0x7F);
        if (dt >= 1 << 14) writeByte(0x80 | (dt >> 14) & 0x7F);
        if (dt >= 1 << 7) writeByte(0x80 | (dt >> 7) & 0x7F);
        writeByte(dt & 0x7F);
    }
}
