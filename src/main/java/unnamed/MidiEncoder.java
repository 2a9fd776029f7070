/*
 * Builds a format-1 Standard MIDI File from SongData. It writes a header, a tempo track, then one
 * track per enabled song track, each walking song.playOrder from position start. Note-offs and
 * pitch-bend points wait in an EventQueue by tick and are written through a MidiStream when the
 * walk reaches them. orderedIndices separately expands the measure list into a play sequence by
 * following repeat marks.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class MidiEncoder {
    // Returns the sequence of indices to play, following repeat markers and their counts.
    static int[] orderedIndices(SongData song) {
        int count = song.measureCount;
        // Output is capped at 16 entries per measure plus one, so repeat data that never ends
        // still stops.
        int limit = count * 16 + 1;
        int[] order = new int[count + 16];
        int n = 0;
        int maxRepeat = -1;
        int marker = 0;
        // bit counts passes through the current repeated section; lastBits is the alternate-ending
        // mask in force.
        boolean started = true;
        int bit = 0;
        int lastBits = 0;

        for (int idx = 0; idx < count && n < limit; idx++) {
            if (idx == 0) {
                marker = 0;
                started = true;
            }

            boolean keep = true;
            // Flag bit 1 marks a repeat start. Reaching it going forward (idx beyond maxRepeat)
            // starts pass 0; reaching it by a jump back keeps the pass count.
            if ((song.measureFlags[idx] & 1) != 0) {
                marker = idx;
                started = true;
                if (idx > maxRepeat) {
                    bit = 0;
                    lastBits = 0;
                }
            } else {
                if (lastBits == 0) {
                    lastBits = song.alternateEndings[idx] & 0xFF;
                }
                // Inside a section, a measure under an ending mask is skipped on passes whose bit
                // is clear, and on any pass past the eighth.
                if (started && lastBits > 0 && (bit > 7 || (lastBits & (1 << bit)) == 0)) {
                    if (song.repeatCounts[idx] > 0) lastBits = 0;
                    keep = false;
                }
            }

            if (keep) {
                if (idx > maxRepeat) maxRepeat = idx;
                if (n == order.length) order = grow(order, n);
                order[n++] = idx;

                if (started && song.repeatCounts[idx] > 0) {
                    // Jumps back until the count of extra passes is done, or while a mask is set.
                    // With count 1 over measures 0 to 2 the result is 0,1,2,0,1,2. marker-1
                    // becomes marker after the loop increment.
                    if (bit < song.repeatCounts[idx] || lastBits > 0) {
                        idx = marker - 1;
                        bit++;
                    } else {
                        bit = 0;
                        // After the last pass, masks and repeat ends are ignored until the next
                        // marker.
                        started = false;
                    }
                    lastBits = 0;
                }
            }
        }

        int[] trimmed = new int[n];
        System.arraycopy(order, 0, trimmed, 0, n);
        return trimmed;
    }

    /**
     * A null enabled array includes every track. The header's track count includes the tempo
     * track, and the division is 960 ticks per quarter note.
     */
    public static byte[] encode(SongData song, int start, boolean[] enabled) {
        int tracks = 1;
        for (int t = 0; t < song.trackTotal; t++) {
            if (enabled == null || enabled[t]) tracks++;
        }

        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        midi.write('M');
        midi.write('T');
        midi.write('h');
        midi.write('d');
        writeInt32(midi, 6);
        writeInt16(midi, 1);
        writeInt16(midi, tracks);
        writeInt16(midi, 960);
        writeChunk(midi, tempoTrack(song, start));

        for (int t = 0; t < song.trackTotal; t++) {
            if (enabled == null || enabled[t]) {
                writeChunk(midi, channelTrack(song, t, start));
            }
        }
        return midi.toByteArray();
    }

    private static byte[] tempoTrack(SongData song, int start) {
        MidiStream out = new MidiStream();
        int[] order = song.playOrder;
        long tick = 0L;
        int lastTempo = -1;

        for (int i = start; i < order.length; i++) {
            int idx = order[i];
            int tempo = song.getTempo(idx);
            if (tempo != lastTempo) {
                // Microseconds per quarter note, e.g. 120 bpm gives 500000, sent as the 3
                // big-endian bytes of the tempo meta event.
                int usPerBeat = 60000000 / tempo;
                out.writeDelta(tick);
                out.writeByte(0xFF);
                out.writeByte(0x51);
                out.writeByte(0x03);
                out.writeByte(usPerBeat >> 16);
                out.writeByte(usPerBeat >> 8);
                out.writeByte(usPerBeat);
                lastTempo = tempo;
            }
            tick += song.getMeasureDuration(idx);
        }

        out.writeDelta(tick);
        out.writeByte(0xFF);
        out.writeByte(0x2F);
        out.writeByte(0x00);
        return out.toByteArray();
    }

    private static byte[] channelTrack(SongData song, int t, int start) {
        MidiStream out = new MidiStream();
        boolean drums = song.drums[t];
        // Channel 9 is kept for drums. A melodic track set to it moves to 15, and its effect
        // channel moves to 14. A negative effect value makes the effect channel the main one.
        int mainChannel = drums ? 9 : song.channels[t] & 15;
        int effect = song.effectChannels[t];
        if (!drums && mainChannel == 9) mainChannel = 15;
        int effectChannel = (!drums && effect >= 0) ? (effect & 15) : mainChannel;
        if (!drums && effectChannel == 9) effectChannel = 14;

        // Sends the program (melodic tracks only) and controller 7 volume on the main channel, and
        // again on the effect channel when it differs.
        for (int c = 0; c < 2; c++) {
            int channel = c == 0 ? mainChannel : effectChannel;
            if (c == 1 && effectChannel == mainChannel) break;
            if (!drums) {
                out.writeDelta(0L);
                out.writeByte(0xC0 | channel);
                out.writeByte(song.programs[t] & 127);
            }
            out.writeDelta(0L);
            out.writeByte(0xB0 | channel);
            out.writeByte(7);
            out.writeByte(song.volumes[t] & 127);
        }

        // Each measure holds 8-byte records between trackPositions[idx] and [idx+1]: tick offset
        // (u16), key, velocity whose bit 7 marks a tie, duration (u16), effect flags and depth.
        byte[] buf = song.trackBuffers[t];
        int[] pointers = song.trackPositions[t];
        int[] order = song.playOrder;
        EventQueue active = new EventQueue();
        int maxNotes = 32;
        int[] indices = new int[maxNotes];
        long tick = 0L;

        for (int i = start; i < order.length; i++) {
            int idx = order[i];
            int ptr = pointers[idx];
            int count = (pointers[idx + 1] - ptr) / 8;
            if (indices.length < count) {
                indices = new int[count];
            }

            // Insertion-sorts record offsets by tick offset; equal offsets keep buffer order.
            for (int j = 0; j < count; j++) {
                int slot = ptr + (j << 3);
                int key = readU16(buf, slot);
                int k = j - 1;
                while (k >= 0 && readU16(buf, indices[k]) > key) {
                    indices[k + 1] = indices[k];
                    k--;
                }
                indices[k + 1] = slot;
            }

            for (int j = 0; j < count; j++) {
                int slot = indices[j];
                int key = buf[slot + 2];
                int vel = buf[slot + 3] & 0xFF;
                int fx = buf[slot + 6];
                int depth = buf[slot + 7];
                int dur = ((buf[slot + 4] & 0xFF) << 8) | (buf[slot + 5] & 0xFF);
                long when = tick + readU16(buf, slot);
                int idx2 = active.indexOfNoteOff(key);

                // A tied note whose key is still sounding sends no note-on. It only moves the
                // pending note-off later when needed.
                if (((vel & 0x80) != 0) && idx2 >= 0) {
                    if (active.times[idx2] < when + dur) {
                        active.reschedule(idx2, when + dur);
                    }
                    continue;
                }

                // Writes everything due by this note, then ends a still-sounding note of the same
                // key at this tick before sounding it again.
                active.flushUntil(out, when);
                idx2 = active.indexOfNoteOff(key);
                if (idx2 >= 0) {
                    active.writeEntry(out, idx2, when);
                    active.removeAt(idx2);
                }

                // Effect bits 1 or 2, or bit 4 with nonzero depth, put the note and its pitch
                // bends on the effect channel.
                boolean fxOnAltChannel = (!drums) && (((fx & 3) != 0) || (((fx & 4) != 0) && depth != 0));
                int outChannel = fxOnAltChannel ? effectChannel : mainChannel;

                out.writeDelta(when);
                out.writeByte(0x90 | outChannel);
                out.writeByte(key);
                out.writeByte(vel & 0x7F);
                active.insert(when + dur, ((0x80 | outChannel) << 16) | (key << 8) | 64);

                if (fxOnAltChannel) {
                    addNoteEffects(active, outChannel, when, dur, fx, depth);
                }
            }

            tick += song.getMeasureDuration(idx);
        }

        // Drains the queue, then ends the track at delta 0.
        active.flushUntil(out, Long.MAX_VALUE);
        out.writeDelta(out.lastTick);
        out.writeByte(0xFF);
        out.writeByte(0x2F);
        out.writeByte(0x00);
        return out.toByteArray();
    }

    private static void addNoteEffects(EventQueue queue, int channel, long start, int duration, int fx, int depth) {
        long end = start + duration;
        // Bit 1 bends by depth<<11. With bit 8 the note starts at the target, and bit 16 ramps
        // back over the second third. Otherwise it ramps up over the first third, and with bit 16
        // back down over the last third. A duration of 960 gives 320-tick ramps.
        if ((fx & 1) != 0) {
            int target = depth << 11;
            int segment = duration / 3;
            if ((fx & 8) != 0) {
                addPitchPoint(queue, channel, start, target);
                if ((fx & 16) != 0) {
                    addRamp(queue, channel, start + segment, segment, target, 0);
                }
            } else {
                addRamp(queue, channel, start, segment, 0, target);
                if ((fx & 16) != 0) {
                    addRamp(queue, channel, end - segment, segment, target, 0);
                }
            }
        } else if ((fx & 4) != 0 && depth != 0) {
            // Bit 4 holds the centre for the first half, then ramps to depth<<12.
            addPitchPoint(queue, channel, start, 0);
            addRamp(queue, channel, start + duration / 2, duration / 2 - 1, 0, depth << 12);
        } else if ((fx & 2) != 0) {
            // Bit 2 alternates 0, +900, 0, -900 every 60 ticks, up to 64 points.
            int stepIndex = 0;
            for (long t = start; t < end && stepIndex < 64; stepIndex++) {
                int amount = (stepIndex & 1) == 0 ? 0 : (((stepIndex & 2) == 0) ? 900 : -900);
                addPitchPoint(queue, channel, t, amount);
                t += 60L;
            }
        }
        // Resets the bend at the note end. insert keeps equal times in insertion order, so the
        // note-off queued earlier is written first.
        addPitchPoint(queue, channel, end, 0);
    }

    private static void addRamp(EventQueue queue, int channel, long start, int duration, int from, int to) {
        // Places five points at quarters of the span; from 0 to 2048 over 320 ticks gives 0, 512,
        // 1024, 1536, 2048 at offsets 0, 80, 160, 240, 320.
        for (int i = 0; i <= 4; i++) {
            addPitchPoint(queue, channel, start + (duration * i) / 4, from + ((to - from) * i) / 4);
        }
    }

    private static void addPitchPoint(EventQueue queue, int channel, long time, int delta) {
        // Offsets from the centre 8192 and clamps to 14 bits; e.g. 2048 gives 10240, sent as low 7
        // bits 0, then high bits 80.
        int bend = delta + 8192;
        if (bend < 0) bend = 0;
        if (bend > 16383) bend = 16383;
        queue.insert(time, ((0xE0 | channel) << 16) | ((bend & 127) << 8) | (bend >> 7));
    }

    private static int readU16(byte[] buf, int i) {
        return ((buf[i] & 0xFF) << 8) | (buf[i + 1] & 0xFF);
    }

    private static int[] grow(int[] order, int n) {
        int[] grown = new int[n + (n >> 1) + 16];
        System.arraycopy(order, 0, grown, 0, n);
        return grown;
    }

    private static void writeChunk(ByteArrayOutputStream out, byte[] data) {
        // Writes the "MTrk" tag, then a big-endian length and the bytes.
        out.write(77);
        out.write(84);
        out.write(114);
        out.write(107);
        writeInt32(out, data.length);
        out.write(data, 0, data.length);
    }

    private static void writeInt32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >> 16);
        out.write(v >> 8);
        out.write(v);
    }

    private static void writeInt16(ByteArrayOutputStream out, int v) {
        out.write(v >> 8);
        out.write(v);
    }
}
