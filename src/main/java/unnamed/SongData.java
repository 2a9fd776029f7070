/*
 * Holds a parsed song: header text bytes, arrays indexed by measure, arrays indexed by track, and
 * a growable byte buffer per track. appendEvent writes fixed 8-byte events into those buffers, and
 * trimBuffers later cuts each buffer to its written length. The getters derive tempo and measure
 * length, with defaults for unset values.
 */
package unnamed;

public final class SongData {
    int tempo;
    int version;
    public byte[] titleBytes;
    public byte[] artistBytes;
    byte[] copyrightBytes;
    int subVersion;
    int measureCount;
    byte[] beatCounts;
    byte[] noteDivisors;
    byte[] repeatCounts;
    byte[] alternateEndings;
    byte[] measureFlags;
    short[] tempos;
    byte[][] markers;
    public int trackTotal;
    public byte[][] trackNames;
    byte[] stringCounts;
    public byte[] programs;
    byte[] volumes;
    byte[] effectChannels;
    public byte[][] tunings;
    public boolean[] drums;
    byte[] channels;
    byte[] capos;
    /**
     * trackBuffers[i] holds trackLengths[i] valid bytes, always a multiple of 8 when written only
     * through appendEvent.
     */
    byte[][] trackBuffers;
    int[] trackLengths;
    int[][] trackPositions;
    public int[] playOrder;
    public NoteTable index;

    SongData() {
    }

    // Дописывает 8-байтовое событие в буфер дорожки, при необходимости расширяя его.
    final void appendEvent(final int trackIndex, final int tick, final int v2, final int v3, final int v4, final int v5, final int v6) {
        // Layout: tick as a big-endian 16-bit value, then v2 and v3 as single bytes, v4 as a
        // big-endian 16-bit value, then v5 and v6; ticks above 65535 lose their high bits.
        byte[] buffer = this.trackBuffers[trackIndex];
        int pos;
        if ((pos = this.trackLengths[trackIndex]) + 8 > buffer.length) {
            // Growth example: a 100-byte buffer becomes 214 bytes; an empty one becomes 64.
            final byte[] grown = new byte[buffer.length + (buffer.length >> 1) + 64];
            System.arraycopy(buffer, 0, grown, 0, pos);
            buffer = grown;
            this.trackBuffers[trackIndex] = grown;
        }
        buffer[pos] = (byte) (tick >> 8);
        buffer[pos + 1] = (byte) tick;
        buffer[pos + 2] = (byte) v2;
        buffer[pos + 3] = (byte) v3;
        buffer[pos + 4] = (byte) (v4 >> 8);
        buffer[pos + 5] = (byte) v4;
        buffer[pos + 6] = (byte) v5;
        buffer[pos + 7] = (byte) v6;
        this.trackLengths[trackIndex] = pos + 8;
    }

    // Обрезает буферы дорожек до фактической длины.
    final void trimBuffers() {
        for (int i = 0; i < this.trackTotal; ++i) {
            if (this.trackBuffers[i].length != this.trackLengths[i]) {
                final byte[] exact = new byte[this.trackLengths[i]];
                System.arraycopy(this.trackBuffers[i], 0, exact, 0, this.trackLengths[i]);
                this.trackBuffers[i] = exact;
            }
        }
    }

    // Темп по индексу; значения меньше 20 заменяются на 120.
    public final int getTempo(final int measure) {
        final short tempo = this.tempos[measure];
        if (tempo < 20) {
            return 120;
        }
        return tempo;
    }

    // Длительность в тиках: число долей * (3840 / делитель), делитель по умолчанию 4.
    public final int getMeasureDuration(final int measure) {
        int divisor = this.noteDivisors[measure];
        if (divisor <= 0) {
            divisor = 4;
        }
        // Integer division applies: 3 beats over divisor 8 gives 1440 ticks, and a divisor of 3
        // gives 1280 ticks per beat.
        return this.beatCounts[measure] * (3840 / divisor);
    }

    // Есть ли хоть какие-то данные.
    public final boolean hasData() {
        int n = ArrayUtil.length(this.titleBytes) + ArrayUtil.length(this.artistBytes) + ArrayUtil.length(this.copyrightBytes);
        for (int i = 0; i < this.trackTotal; ++i) {
            n += ArrayUtil.length(this.trackNames[i]);
        }
        for (int j = 0; j < this.measureCount; ++j) {
            n += ArrayUtil.length(this.markers[j]);
        }
        return n > 0;
    }
}
