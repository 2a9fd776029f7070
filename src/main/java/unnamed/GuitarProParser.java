/*
 * Parses a Guitar Pro 3, 4 or 5 stream into a SongData: first the header (version, text fields,
 * tempo, the 64-channel program and volume table), then one header per measure, one record per
 * track, and finally every beat of every track, measure by measure. Each note of every track
 * becomes an event appended to that track's byte buffer through song.appendEvent. Only the chosen
 * track (trackIndex) also fills a NoteTable with beat entries and fret pairs. Per-string state in
 * previousValues, lastNoteIndex and lastNoteLink carries ties and slides across beats. The bend,
 * trill and tremolo fields are reset in readNote, set by the note-effect readers and then read by
 * addNote, so that call order matters.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class GuitarProParser {
    private final StreamReader reader;
    private final SongData song;
    /**
     * Set once by readVersion; nearly every read below branches on these, so they must be known
     * before anything else is parsed.
     */
    private int version;
    private int subVersion;
    /**
     * Requested track; parseSong replaces an out-of-range value with the first non-drum track
     * before any measure is read.
     */
    private int trackIndex;
    /**
     * Current tempo, first from the header and then from any mix table; readMeasures records its
     * value at the end of each measure.
     */
    private int tempo;
    private NoteTable trackBuilder;
    /**
     * Last fret written per [voice][string] for the active track, with strings numbered from 1; -1
     * means none, so a tie can fall back to the other voice.
     */
    private final int[][] previousValues;
    /**
     * Program and volume per header channel, indexed by the zero-based channel that readTracks
     * computes for each track.
     */
    private final int[] channelPrograms;
    private final int[] channelVolumes;
    /**
     * Last MIDI note number per [track][voice][string], used to resolve tied notes; -1 means no
     * earlier note.
     */
    private int[][][] lastNoteIndex;
    /**
     * Byte offset in the track buffer of the last event written for each [track][voice][string],
     * so the next note can edit that event.
     */
    private int[][][] lastNoteLink;
    /**
     * Written by readBendEffect and read by addNote for the same note; readNote clears it first so
     * a bend never carries over to the next note.
     */
    private int bendFlags;
    /**
     * Trill fret and period, and tremoloRate, are likewise per-note: reset in readNote, set in
     * readNoteEffectsV4, and used by addNote to split a note into repeats.
     */
    private int trillFret;
    private int trillPeriod;
    private int tremoloRate;

    private GuitarProParser(InputStream stream, int trackIndex) {
        this.song = new SongData();
        this.previousValues = new int[2][8];
        this.channelPrograms = new int[64];
        this.channelVolumes = new int[64];
        this.reader = new StreamReader(stream);
        this.trackIndex = trackIndex;
    }

    /**
     * Entry point; all parsing state lives in a fresh parser, so each call is independent of
     * earlier ones.
     */
    public static SongData parse(InputStream stream, int trackIndex) throws IOException {
        GuitarProParser parser = new GuitarProParser(stream, trackIndex);
        parser.parseSong();
        return parser.song;
    }

    private void parseSong() throws IOException {
        this.readVersion();
        this.song.version = this.version;
        this.song.subVersion = this.subVersion;
        this.readSongInfo();
        // The skips below step over fixed-size header fields whose width depends on version and
        // subVersion; every read after them relies on these widths being exact.
        if (this.version < 5) {
            this.reader.skip(1);
        }
        if (this.version >= 4) {
            this.reader.skip(4);
            this.reader.skip(4);
            this.skipIntString();
            for (int k = 0; k < 4; ++k) {
                this.reader.skip(4);
                this.skipIntString();
            }
        }
        if (this.version == 5) {
            this.reader.skip(this.subVersion > 0 ? 49 : 30);
            for (int k = 0; k < 11; ++k) {
                this.reader.skip(4);
                this.reader.skip(this.reader.readUnsignedByte());
            }
        }
        // Little-endian int stored both as the song tempo and as the running tempo that mix tables
        // may later change.
        this.song.tempo = this.tempo = this.reader.readIntLe();
        if (this.version == 5 && this.subVersion > 0) {
            this.reader.skip(1);
        }
        this.reader.skip(4);
        if (this.version >= 4) {
            this.reader.skip(1);
        }
        for (int i = 0; i < 64; ++i) {
            int v;
            // Negative programs become 0.
            this.channelPrograms[i] = (v = this.reader.readIntLe()) < 0 ? 0 : v;
            // The volume byte is read as signed, multiplied by 8 and lowered by 1, then clamped to
            // 0..127; for example 10 gives 79, 16 gives 127, and 0 or any byte of 128 and above
            // gives 0.
            this.channelVolumes[i] = (v = ((byte) this.reader.readUnsignedByte() << 3) - 1) < 0 ? 0 : v;
            if (this.channelVolumes[i] > 127) {
                this.channelVolumes[i] = 127;
            }
            this.reader.skip(7);
        }
        if (this.version == 5) {
            this.reader.skip(42);
        }
        int measureCount = this.reader.readIntLe();
        int trackTotal = this.reader.readIntLe();
        // Counts outside these limits abort with "hdr" before any array is sized from them.
        if (measureCount < 0 || measureCount > 5_000 || trackTotal <= 0 || trackTotal > 128) {
            throw new IOException("hdr");
        }
        this.song.measureCount = measureCount;
        this.song.trackTotal = trackTotal;
        this.readBeats(measureCount);
        this.readTracks(trackTotal);
        if (this.version == 5) {
            this.reader.skip(this.subVersion == 0 ? 2 : 1);
        }
        // Falls back to the first non-drum track; if every track is a drum track, track 0 is used.
        if (this.trackIndex < 0 || this.trackIndex >= trackTotal) {
            this.trackIndex = 0;
            for (int i = 0; i < trackTotal; ++i) {
                if (this.song.drums[i]) continue;
                this.trackIndex = i;
                break;
            }
        }
        // Resets the per-string fret memory so the first tie of the piece finds no earlier fret.
        for (int c = 0; c < 2; ++c) {
            for (int i = 0; i < 8; ++i) {
                this.previousValues[c][i] = -1;
            }
        }
        this.trackBuilder = new NoteTable(this.trackIndex, measureCount);
        this.song.index = this.trackBuilder;
        // -1 in both tables means no earlier note on that track, voice and string.
        this.lastNoteIndex = new int[trackTotal][2][8];
        this.lastNoteLink = new int[trackTotal][2][8];
        for (int t = 0; t < trackTotal; ++t) {
            for (int c = 0; c < 2; ++c) {
                for (int i = 0; i < 8; ++i) {
                    this.lastNoteIndex[t][c][i] = this.lastNoteLink[t][c][i] = -1;
                }
            }
        }
        this.song.trackBuffers = new byte[trackTotal][];
        this.song.trackLengths = new int[trackTotal];
        // One more slot than there are measures, so the last slot can hold each track's end
        // offset.
        this.song.trackPositions = new int[trackTotal][measureCount + 1];
        for (int t = 0; t < trackTotal; ++t) {
            this.song.trackBuffers[t] = new byte[512];
        }
        // Measures can only be read now, because readVoice and addNote use stringCounts, tunings,
        // capos and drums from readTracks and the buffers set up just above.
        this.readMeasures(measureCount, trackTotal);
        this.trackBuilder.trimArrays();
        this.song.trimBuffers();
        this.song.playOrder = MidiEncoder.orderedIndices(this.song);
    }

    /**
     * The first byte gives the used length of a fixed 30-byte field; all 30 bytes are consumed
     * whatever the length, and any unknown string aborts with that string as the message.
     */
    private void readVersion() throws IOException {
        int len = this.reader.readUnsignedByte();
        byte[] buf = this.reader.readBytes(30);
        if (len > 30) {
            len = 30;
        }
        // Clamping keeps a length byte above 30 from reading past the field.
        String versionStr = new String(buf, 0, len);
        if (versionStr.equals("FICHIER GUITAR PRO v3.00")) {
            this.version = 3;
            this.subVersion = 0;
        } else if (versionStr.equals("FICHIER GUITAR PRO v4.00")) {
            this.version = 4;
            this.subVersion = 0;
        } else if (versionStr.equals("FICHIER GUITAR PRO v4.06")) {
            this.version = 4;
            this.subVersion = 1;
        } else if (versionStr.equals("FICHIER GUITAR PRO L4.06")) {
            this.version = 4;
            this.subVersion = 2;
        } else if (versionStr.equals("FICHIER GUITAR PRO v5.00")) {
            this.version = 5;
            this.subVersion = 0;
        } else if (versionStr.equals("FICHIER GUITAR PRO v5.10")) {
            this.version = 5;
            this.subVersion = 1;
        } else {
            throw new IOException(versionStr);
        }
    }

    private void readSongInfo() throws IOException {
        this.song.titleBytes = this.readLengthPrefixed();
        this.skipBlock();
        this.song.artistBytes = this.readLengthPrefixed();
        this.song.copyrightBytes = this.readLengthPrefixed();
        this.skipBlock();
        if (this.version == 5) {
            this.skipBlock();
        }
        this.skipBlock();
        this.skipBlock();
        this.skipBlock();
        // Count of trailing blocks; a negative count runs no iterations.
        int n = this.reader.readIntLe();
        for (int i = 0; i < n; ++i) {
            this.skipBlock();
        }
    }

    /**
     * Reads a length byte and then either fixedLen bytes or, when fixedLen is not positive, the
     * declared number; with fixedLen 40 and declared 5 it reads 40 bytes and returns the first 5,
     * and with declared 50 it returns all 40.
     */
    private byte[] readBlock(int fixedLen) throws IOException {
        int declaredLen = this.reader.readUnsignedByte();
        byte[] data = this.reader.readBytes(fixedLen > 0 ? fixedLen : declaredLen);
        int actualLen = declaredLen <= data.length ? declaredLen : fixedLen;
        if (actualLen == data.length) {
            return data;
        }
        byte[] result = new byte[actualLen];
        System.arraycopy(data, 0, result, 0, actualLen);
        return result;
    }

    /**
     * The int counts its own length byte as well, so one is subtracted to get the width of the
     * field that readBlock reads after that byte.
     */
    private byte[] readLengthPrefixed() throws IOException {
        int len = this.reader.readIntLe() - 1;
        return this.readBlock(len);
    }

    /**
     * Same layout as readLengthPrefixed; when the int gives no positive width, the byte length
     * decides how much is skipped.
     */
    private void skipBlock() throws IOException {
        int intLen = this.reader.readIntLe() - 1;
        int byteLen = this.reader.readUnsignedByte();
        this.reader.skip(intLen > 0 ? intLen : byteLen);
    }

    /**
     * A negative length aborts with "str" instead of being passed to skip.
     */
    private void skipIntString() throws IOException {
        int len = this.reader.readIntLe();
        if (len < 0) {
            throw new IOException("str");
        }
        this.reader.skip(len);
    }

    /**
     * Fills one slot per measure; time signature values persist from measure to measure until a
     * flag supplies a new one.
     */
    private void readBeats(int count) throws IOException {
        this.song.beatCounts = new byte[count];
        this.song.noteDivisors = new byte[count];
        this.song.measureFlags = new byte[count];
        this.song.repeatCounts = new byte[count];
        this.song.alternateEndings = new byte[count];
        this.song.tempos = new short[count];
        this.song.markers = new byte[count][];
        // Defaults used until a measure header sets its own values.
        int noteVal = 4;
        int noteDiv = 4;
        int prevTime = 0;
        for (int i = 0; i < count; ++i) {
            // In version 5 every header after the first is preceded by one extra byte.
            if (this.version == 5 && i > 0) {
                this.reader.skip(1);
            }
            int flags = this.reader.readUnsignedByte();
            if ((flags & 1) != 0) {
                noteVal = this.reader.readUnsignedByte();
            }
            if ((flags & 2) != 0) {
                noteDiv = this.reader.readUnsignedByte();
            }
            this.song.beatCounts[i] = (byte) noteVal;
            this.song.noteDivisors[i] = (byte) noteDiv;
            // Flag 4 becomes bit 1 and flag 128 becomes bit 2 of measureFlags; bit 1 also resets
            // the alternate-ending memory below.
            int rest = 0;
            if ((flags & 4) != 0) {
                rest |= 1;
            }
            if ((flags & 128) != 0) {
                rest |= 2;
            }
            this.song.measureFlags[i] = (byte) rest;
            int time = 0;
            // Version 5 orders its optional fields differently and stores the alternate ending
            // directly as a bitmask byte.
            if (this.version == 5) {
                if ((flags & 8) != 0) {
                    // Version 5 repeat counts are stored one lower than the raw byte; older
                    // versions keep the byte as is.
                    this.song.repeatCounts[i] = (byte) (this.reader.readUnsignedByte() - 1);
                }
                if ((flags & 32) != 0) {
                    this.readMarker(i);
                }
                if ((flags & 64) != 0) {
                    this.reader.skip(2);
                }
                // When either time signature value changed, version 5 has four more bytes here.
                if ((flags & 3) != 0) {
                    this.reader.skip(4);
                }
                if ((flags & 16) != 0) {
                    time = this.reader.readUnsignedByte();
                } else {
                    this.reader.skip(1);
                }
                this.reader.skip(1);
            } else {
                // Older versions read the ending as a number n and build a bitmask from it.
                if ((flags & 8) != 0) {
                    this.song.repeatCounts[i] = (byte) this.reader.readUnsignedByte();
                }
                if ((flags & 16) != 0) {
                    // Takes the lowest n bits not yet used since the last reset; with prevTime
                    // 0b011 and n 3, bits 0 and 1 are taken, so time becomes 0b100 and prevTime
                    // then becomes 0b111.
                    int n = this.reader.readUnsignedByte();
                    for (int b = 0; b < 8; ++b) {
                        if (n > b && (prevTime & 1 << b) == 0) {
                            time |= 1 << b;
                        }
                    }
                }
                if ((flags & 32) != 0) {
                    this.readMarker(i);
                }
                if ((flags & 64) != 0) {
                    this.reader.skip(2);
                }
            }
            this.song.alternateEndings[i] = (byte) time;
            // Reset comes after this measure's mask is built, so after a bit-1 measure the memory
            // holds only that measure's endings.
            if ((rest & 1) != 0) {
                prevTime = 0;
            }
            prevTime |= time;
        }
    }

    /**
     * A marker is a length-prefixed text followed by four skipped bytes.
     */
    private void readMarker(int i) throws IOException {
        this.song.markers[i] = this.readLengthPrefixed();
        this.reader.skip(4);
    }

    /**
     * Reads one record per track into the parallel per-track arrays of SongData.
     */
    private void readTracks(int count) throws IOException {
        this.song.trackNames = new byte[count][];
        this.song.stringCounts = new byte[count];
        this.song.capos = new byte[count];
        this.song.programs = new byte[count];
        this.song.channels = new byte[count];
        this.song.tunings = new byte[count][];
        this.song.drums = new boolean[count];
        this.song.volumes = new byte[count];
        this.song.effectChannels = new byte[count];
        for (int t = 0; t < count; ++t) {
            // Version 5 has an extra byte before the first track, and before every track when
            // subVersion is 0.
            if (this.version == 5 && (t == 0 || this.subVersion == 0)) {
                this.reader.skip(1);
            }
            int flags = this.reader.readUnsignedByte();
            // The name occupies a fixed 40-byte field after its length byte.
            this.song.trackNames[t] = this.readBlock(40);
            int strings;
            // The string count is clamped to 1..7, so tunings arrays and the 1-based string
            // numbers in readNote never exceed 7.
            if ((strings = this.reader.readIntLe()) <= 0) {
                strings = 1;
            }
            if (strings > 7) {
                strings = 7;
            }
            this.song.stringCounts[t] = (byte) strings;
            byte[] values = new byte[strings];
            // Seven tuning ints are always read so the stream stays aligned, but only the first
            // strings of them are kept.
            for (int i = 0; i < 7; ++i) {
                int val = this.reader.readIntLe();
                if (i < strings) {
                    values[i] = (byte) val;
                }
            }
            this.song.tunings[t] = values;
            this.reader.skip(4);
            // The channel is stored one-based; after the shift, -1 or anything from 64 up has no
            // entry in the header tables.
            int channel = this.reader.readIntLe() - 1;
            int effectChannel = this.reader.readIntLe();
            this.song.effectChannels[t] = (byte) (effectChannel - 1);
            this.reader.skip(4);
            int capo = this.reader.readIntLe();
            this.song.capos[t] = (byte) capo;
            this.reader.skip(4);
            this.song.channels[t] = (byte) channel;
            // Program and volume come from the header channel tables, falling back to 0 and 100
            // when the channel is out of range.
            this.song.programs[t] = (byte) (channel >= 0 && channel < 64 ? this.channelPrograms[channel] : 0);
            this.song.volumes[t] = (byte) (channel >= 0 && channel < 64 ? this.channelVolumes[channel] : 100);
            // A track counts as drums from its flag bit or when it uses channel index 9, the
            // General MIDI percussion channel.
            this.song.drums[t] = (flags & 1) != 0 || channel == 9;
            // Version 5 trailing track fields are skipped, with sizes that depend on subVersion.
            if (this.version == 5) {
                this.reader.skip(9);
                this.reader.skip(this.subVersion > 0 ? 40 : 35);
                if (this.subVersion > 0) {
                    this.skipBlock();
                    this.skipBlock();
                }
            }
        }
    }

    /**
     * Reads measures in file order, each holding every track in turn; events go to all tracks,
     * while NoteTable entries come only from the active track.
     */
    private void readMeasures(int count, int trackCount) throws IOException {
        for (int i = 0; i < count; ++i) {
            for (int t = 0; t < trackCount; ++t) {
                // Only the selected track feeds trackBuilder; the others still have to be read to
                // keep the stream in step.
                boolean active = t == this.trackIndex;
                int marker2 = -1;
                if (active) {
                    // offsets[i] marks where this measure's entries begin, so the checks below
                    // look only at the current measure.
                    this.trackBuilder.offsets[i] = this.trackBuilder.used;
                }
                // Start of this measure's events in the track buffer.
                this.song.trackPositions[t][i] = this.song.trackLengths[t];
                // Version 5 stores two voices per measure, older versions one.
                int voices = this.version == 5 ? 2 : 1;
                for (int v = 0; v < voices; ++v) {
                    // Records where the second voice's entries begin, to learn whether both voices
                    // added entries.
                    if (active && v == 1) {
                        marker2 = this.trackBuilder.used;
                    }
                    int beats;
                    // More than 1024 beats, or a negative count, aborts with "beats".
                    if ((beats = this.reader.readIntLe()) < 0 || beats > 1_024) {
                        throw new IOException("beats");
                    }
                    int off = 0;
                    // Each beat starts at the summed durations of the beats before it in the same
                    // voice; a rest beat returns 0 and so takes no time.
                    for (int b = 0; b < beats; ++b) {
                        off += this.readVoice(t, off, v, active);
                    }
                }
                if (active) {
                    // look for an entry of this measure that does not belong to the second voice
                    boolean hasFirstVoice = false;
                    // Entries with bit 0x10 come from the second voice.
                    for (int k = this.trackBuilder.offsets[i]; k < this.trackBuilder.used && !hasFirstVoice; ++k) {
                        hasFirstVoice = (this.trackBuilder.types[k] & 0x10) == 0;
                    }
                    if (!hasFirstVoice) {
                        // With no first-voice entry, a filler entry at time 0 with flag 0x20 (the
                        // no-notes bit readVoice uses) is added.
                        this.trackBuilder.addEntry(0, 32, 0, 0, this.trackBuilder.pairCount, 0);
                    }
                    // Sorting is only needed when there is more than one entry and they come from
                    // both voices: either the filler was added or both voices wrote entries.
                    if (this.trackBuilder.used - this.trackBuilder.offsets[i] > 1 && (!hasFirstVoice || marker2 > this.trackBuilder.offsets[i] && marker2 < this.trackBuilder.used)) {
                        this.trackBuilder.sortRange(this.trackBuilder.offsets[i], this.trackBuilder.used);
                    }
                }
                // In version 5 a separator byte follows every track's measure except the very last
                // one of the file.
                if (this.version == 5 && (i + 1 < count || t + 1 < trackCount)) {
                    this.reader.skip(1);
                }
            }
            // Stores the tempo in force at the end of the measure, after any mix table inside it.
            this.song.tempos[i] = (short) this.tempo;
        }
        // Closing offsets let the span of measure i be read as offsets[i] to offsets[i + 1] for
        // every measure, including the last.
        this.trackBuilder.offsets[count] = this.trackBuilder.used;
        for (int t = 0; t < trackCount; ++t) {
            this.song.trackPositions[t][count] = this.song.trackLengths[t];
        }
    }

    /**
     * Reads one beat, writes its notes' events, and for the active track adds one NoteTable entry;
     * returns the beat's duration so readMeasures can place the next beat.
     */
    private int readVoice(int track, int time, int voice, boolean active) throws IOException {
        int midi;
        int flags = this.reader.readUnsignedByte();
        int rest = 0;
        // In version 5 a status byte with bit 2 clear marks the beat as skipped; older versions
        // never set rest.
        if ((flags & 64) != 0) {
            midi = this.reader.readUnsignedByte();
            if (this.version == 5) {
                rest = (midi & 2) == 0 ? 1 : 0;
            }
        }
        // The duration byte is signed and shifted by 2, then clamped to 0..6; a byte of -2 gives
        // 0, 0 gives 2 and 4 gives 6.
        int voiceStrings = ((byte) this.reader.readUnsignedByte()) + 2;
        if (voiceStrings < 0) {
            voiceStrings = 0;
        }
        if (voiceStrings > 6) {
            voiceStrings = 6;
        }
        // Bit 8 carries flag 1 of the beat; the low bits hold the duration value.
        int voiceFlags = ((flags & 1) != 0 ? 8 : 0) | voiceStrings;
        int length = 0;
        // The tuplet value is kept only for 3, 5, 6, 7, 9 to 12, and 13 in version 5; any other
        // value, or no tuplet flag, leaves 0.
        if ((flags & 32) != 0 && (length = this.reader.readIntLe()) != 3 && (length < 5 || length > 13 || length == 8 || this.version < 5 && length == 13)) {
            length = 0;
        }
        byte[] chordBytes = null;
        byte[] textBytes = null;
        if ((flags & 2) != 0) {
            chordBytes = this.readChordDiagram();
        }
        if ((flags & 4) != 0) {
            textBytes = this.readLengthPrefixed();
        }
        int beatDur = 0;
        int mixChanges = 0;
        // Version 3 uses the single-byte effect layout; versions 4 and 5 share the two-byte one.
        // Both pack beat flags in the low 16 bits and note flags in the high 16 bits.
        if ((flags & 8) != 0) {
            midi = this.version == 3 ? this.readBeatEffects() : this.readBeatEffectsV5();
            beatDur = midi & 0xFFFF;
            mixChanges = midi >>> 16;
        }
        // Bit 512 of the beat entry shows that this beat's mix table set a tempo.
        if ((flags & 16) != 0 && this.readMixTable()) {
            beatDur |= 512;
        }
        // Bitmask of strings played; bit 6 is string 1 and bit 0 is string 7.
        midi = this.reader.readUnsignedByte();
        int strings = this.song.stringCounts[track];
        // Pair count and buffer length before the notes are kept, so a skipped beat can roll both
        // back.
        int note = active ? this.trackBuilder.pairCount : 0;
        int count = 0;
        int pos = this.song.trackLengths[track];
        // Computed before the 0x10 and 0x20 bits are added, so those bits never change the
        // duration.
        int totalDur = NoteTable.duration(voiceFlags, length);
        // String bits above the track's string count are not read as notes.
        for (int s = 6; s >= 0; --s) {
            if ((midi & 1 << s) == 0 || 6 - s >= strings) continue;
            this.readNote(track, 6 - s + 1, voice, mixChanges, active, time, totalDur);
            ++count;
        }
        // Version 5 trailing bytes: one always, plus one more when bit 8 of the second is set.
        if (this.version == 5) {
            this.reader.skip(1);
            if (((byte) this.reader.readUnsignedByte() & 8) != 0) {
                this.reader.skip(1);
            }
        }
        // A skipped beat removes the events and pairs its notes just added and takes no time.
        if (rest != 0) {
            if (active) {
                this.trackBuilder.pairCount = note;
            }
            this.song.trackLengths[track] = pos;
            return 0;
        }
        if (active) {
            // Bit 0x20 marks a beat with no notes and 0x10 a second-voice beat; readMeasures
            // checks the same bits.
            if (count == 0) {
                voiceFlags |= 0x20;
            }
            if (voice == 1) {
                voiceFlags |= 0x10;
            }
            // Chord and text data are kept in maps keyed by the new entry's offset, and only when
            // not empty.
            int offset = this.trackBuilder.addEntry(time, voiceFlags, length, beatDur, note, count);
            if (chordBytes != null && chordBytes.length > 0) {
                this.trackBuilder.chordDiagrams.put(new Integer(offset), chordBytes);
            }
            if (textBytes != null && textBytes.length > 0) {
                this.trackBuilder.beatTexts.put(new Integer(offset), textBytes);
            }
        }
        return totalDur;
    }

    /**
     * Returns only the text field of a chord diagram; each layout's other fields are skipped by
     * fixed sizes, and readBlock(n) consumes n + 1 bytes.
     */
    private byte[] readChordDiagram() throws IOException {
        byte[] diagram;
        if (this.version == 5) {
            this.reader.skip(17);
            diagram = this.readBlock(21);
            this.reader.skip(68);
        } else {
            // Bit 1 of the first byte picks between the short form, with a length-prefixed text
            // and an optional 24-byte block, and the fixed-size form.
            int format = this.reader.readUnsignedByte() & 1;
            if (format == 0) {
                diagram = this.readLengthPrefixed();
                int count = this.reader.readIntLe();
                if (count != 0) {
                    this.reader.skip(24);
                }
            } else {
                if (this.version == 3) {
                    this.reader.skip(25);
                    diagram = this.readBlock(34);
                    this.reader.skip(64);
                } else {
                    this.reader.skip(16);
                    diagram = this.readBlock(21);
                    this.reader.skip(68);
                }
            }
        }
        return diagram;
    }

    /**
     * Version 3 beat effects from one byte; beat flags go in the low half of the result and note
     * flags in the high half.
     */
    private int readBeatEffects() throws IOException {
        int dur = 0;
        int mix = 0;
        int effects = this.reader.readUnsignedByte();
        // Either low bit sets note flag 1024, which addNote turns into event flag 2.
        if ((effects & 3) != 0) {
            mix |= 1024;
        }
        if ((effects & 16) != 0) {
            dur |= 1;
        }
        // Values 1 to 3 map to beat bits 2, 4 and 8; a value of 0 sets bit 256 instead.
        if ((effects & 32) != 0) {
            int val = this.reader.readUnsignedByte();
            dur |= decodeIntensity(val);
            if (val == 0) {
                dur |= 256;
            }
            this.reader.skip(4);
        }
        // Two signed bytes; the first positive one decides the flag.
        if ((effects & 64) != 0) {
            dur |= pickDirectionFlag((byte) this.reader.readUnsignedByte(), (byte) this.reader.readUnsignedByte());
        }
        if ((effects & 4) != 0) {
            mix |= 4096;
        }
        if ((effects & 8) != 0) {
            mix |= 8192;
        }
        // For example dur 1 with mix 1024 packs to 0x04000001.
        return dur | mix << 16;
    }

    /**
     * Beat effects for versions 4 and 5, from two flag bytes, packed like readBeatEffects.
     */
    private int readBeatEffectsV5() throws IOException {
        int effects2 = 0;
        int dur = 0;
        int mix = 0;
        int effects = this.reader.readUnsignedByte();
        int effects1 = this.reader.readUnsignedByte();
        if ((effects & 2) != 0) {
            mix |= 1024;
        }
        if ((effects & 16) != 0) {
            dur |= 1;
        }
        if ((effects & 32) != 0) {
            int val = this.reader.readUnsignedByte();
            dur |= decodeIntensity(val);
        }
        // Bit 256 marks a beat bend whose points are skipped without being kept.
        if ((effects1 & 4) != 0) {
            dur |= 256;
            this.skipBendPoints();
        }
        if ((effects & 64) != 0) {
            byte down = (byte) this.reader.readUnsignedByte();
            byte up = (byte) this.reader.readUnsignedByte();
            // Version 5 passes the two bytes in reverse order, so its second byte has priority for
            // flag 32.
            dur |= this.version == 5 ? pickDirectionFlag(up, down) : pickDirectionFlag(down, up);
        }
        // Only one of bits 64 and 128 is set; bit 1 of the extra byte wins.
        if ((effects1 & 2) != 0) {
            effects2 = (byte) this.reader.readUnsignedByte();
            if ((effects2 & 1) != 0) {
                dur |= 64;
            } else if ((effects2 & 2) != 0) {
                dur |= 128;
            }
        }
        return dur | mix << 16;
    }

    /**
     * Values outside 1..3 give no bit.
     */
    private static int decodeIntensity(int val) {
        if (val == 1) {
            return 2;
        }
        if (val == 2) {
            return 4;
        }
        if (val == 3) {
            return 8;
        }
        return 0;
    }

    /**
     * Arguments are signed bytes, so a byte of 128 or more counts as not positive.
     */
    private static int pickDirectionFlag(int first, int second) {
        if (first > 0) {
            return 32;
        }
        if (second > 0) {
            return 16;
        }
        return 0;
    }

    /**
     * Five header bytes, a point count limited to 0..64, then nine bytes per point.
     */
    private void skipBendPoints() throws IOException {
        this.reader.skip(5);
        int n = this.reader.readIntLe();
        if (n < 0 || n > 64) {
            throw new IOException("pts");
        }
        this.reader.skip(9 * n);
    }

    /**
     * Consumes a mix table and returns whether it set a tempo; a non-negative tempo replaces the
     * running tempo that readMeasures stores per measure.
     */
    private boolean readMixTable() throws IOException {
        this.reader.skip(1);
        if (this.version == 5) {
            this.reader.skip(16);
        }
        int dur = 0;
        // Each of the six signed values that is not negative has one duration byte later, which is
        // counted here and skipped below.
        for (int v = 0; v < 6; ++v) {
            if ((byte) this.reader.readUnsignedByte() < 0) continue;
            ++dur;
        }
        if (this.version == 5) {
            this.skipBlock();
        }
        int tempoVal;
        // A negative tempo means no change, and then the tempo's extra bytes are absent too.
        if ((tempoVal = this.reader.readIntLe()) >= 0) {
            this.tempo = tempoVal;
        }
        this.reader.skip(dur);
        if (tempoVal >= 0) {
            this.reader.skip(this.version == 5 && this.subVersion > 0 ? 2 : 1);
        }
        if (this.version == 4) {
            this.reader.skip(1);
        }
        if (this.version == 5) {
            this.reader.skip(2);
            if (this.subVersion > 0) {
                this.skipBlock();
                this.skipBlock();
            }
        }
        return tempoVal >= 0;
    }

    /**
     * Reads one note, emits its events through addNote for every track, and for the active track
     * records the fret in previousValues and trackBuilder.
     */
    private void readNote(int track, int string, int voice, int mixChanges, boolean active, int pos, int duration) throws IOException {
        // Default velocity when the note has none of its own.
        int vel = 95;
        int flags = this.reader.readUnsignedByte();
        // These note bits become the velocity adjustments in addNote: 8 adds 15, 16 adds 25 and 4
        // subtracts 30.
        if (this.version >= 4 && (flags & 64) != 0) {
            mixChanges |= 8;
        }
        if (this.version == 5 && (flags & 2) != 0) {
            mixChanges |= 16;
        }
        if ((flags & 4) != 0) {
            mixChanges |= 4;
        }
        int fret = 0;
        int noteType = 0;
        // Note type byte: type 2 sets bit 1, which marks a tie, and type 3 sets bit 2.
        if ((flags & 32) != 0) {
            noteType = this.reader.readUnsignedByte();
        }
        if (noteType == 2) {
            mixChanges |= 1;
        }
        if (noteType == 3) {
            mixChanges |= 2;
        }
        if (this.version == 5) {
            if ((flags & 16) != 0) {
                // Signed byte times 16 minus 1; 6 gives 95, 8 gives 127, and larger values are
                // clamped to 127 in addNote.
                vel = (((byte) this.reader.readUnsignedByte()) << 4) - 1;
            }
            if ((flags & 32) != 0) {
                fret = (byte) this.reader.readUnsignedByte();
            }
            if ((flags & 128) != 0) {
                this.reader.skip(2);
            }
            if ((flags & 1) != 0) {
                this.reader.skip(8);
            }
            this.reader.skip(1);
        } else {
            if ((flags & 1) != 0) {
                this.reader.skip(2);
            }
            if ((flags & 16) != 0) {
                vel = (((byte) this.reader.readUnsignedByte()) << 4) - 1;
            }
            if ((flags & 32) != 0) {
                fret = (byte) this.reader.readUnsignedByte();
            }
            if ((flags & 128) != 0) {
                this.reader.skip(2);
            }
        }
        int bend = 0;
        byte graceFret = -1;
        // Per-note effect state is cleared before the effect readers run, so addNote sees only
        // this note's trill, tremolo and bend.
        this.bendFlags = 0;
        this.tremoloRate = 0;
        this.trillFret = -1;
        this.trillPeriod = 0;
        // The result packs flags in bits 0 to 15, the bend amount in bits 16 to 23 and the grace
        // fret in bits 24 to 31; as a signed byte, 255 becomes -1 (no grace note) and 254 becomes
        // -2 (muted grace note).
        if ((flags & 8) != 0) {
            int tmp = this.version == 3 ? this.readNoteEffectsV3() : this.readNoteEffectsV4();
            mixChanges |= tmp & 0xFFFF;
            bend = tmp >> 16 & 0xFF;
            graceFret = (byte) (tmp >> 24);
        }
        // Every track gets events; only the active track continues below.
        this.addNote(track, string, voice, mixChanges, fret, vel, pos, duration, bend, graceFret);
        if (!active) {
            return;
        }
        // a tied note repeats the fret last played on this string
        if ((mixChanges & 1) != 0) {
            // A tie takes the fret last recorded for this string in the same voice, else in the
            // other voice.
            if ((fret = this.previousValues[voice][string]) < 0) {
                fret = this.previousValues[voice ^ 1][string];
            }
        }
        // Unknown or out-of-range frets become 0 before being stored, so previousValues holds only
        // 0..99 once set.
        if (fret < 0 || fret > 99) {
            fret = 0;
        }
        this.previousValues[voice][string] = fret;
        this.trackBuilder.addOpen(string, fret, mixChanges, bend, graceFret);
    }

    /**
     * Turns one note into events in the track buffer: resolves the pitch, edits the previous event
     * on the string, adjusts velocity and length, then writes any grace note, a tie, repeated
     * trill or tremolo notes, or a single event.
     */
    private void addNote(int track, int string, int voice, int mixChanges, int fret, int vel, int pos, int duration, int bend, int graceFret) {
        int[] p = this.lastNoteIndex[track][voice];
        boolean drums = this.song.drums[track];
        boolean tied = (mixChanges & 1) != 0 && !drums;
        // Drum notes ignore the capo; string is 1-based, hence the index minus 1.
        int noteNum = this.song.tunings[track][string - 1] + (drums ? 0 : this.song.capos[track]);
        int type;
        // A tie reuses the last pitch on this string from the same voice, else the other voice;
        // with neither, no event is written.
        if (tied) {
            if ((type = p[string]) < 0) {
                type = this.lastNoteIndex[track][voice ^ 1][string];
            }
            if (type < 0) {
                return;
            }
        } else {
            if (fret < 0 || fret > 99) {
                fret = 0;
            }
            type = noteNum + fret;
        }
        // Pitches outside MIDI 0..127 are dropped without updating the string's memory.
        if (type < 0 || type > 127) {
            return;
        }
        // Stored before any event is written, so later ties find this pitch.
        p[string] = type;
        int flags = 0;
        int ext = 0;
        int d;
        // A bend sets event bit 1 plus the bend shape bits and keeps the amount, capped at 4, for
        // the ext byte.
        if ((mixChanges & 2048) != 0) {
            flags |= 1;
            flags |= this.bendFlags;
            ext = bend > 4 ? 4 : bend;
        }
        if ((mixChanges & 1024) != 0) {
            flags |= 2;
        }
        if ((mixChanges & 64) != 0) {
            flags |= 4;
        }
        if ((mixChanges & 32) != 0) {
            flags |= 32;
        }
        int link;
        // Events appear to be at least 8 bytes, with the pitch at +2, flags at +6 and ext at +7;
        // the offset is used only if the whole event lies within the written length.
        if ((link = this.lastNoteLink[track][voice][string]) >= 0 && link + 8 <= this.song.trackLengths[track]) {
            byte[] data = this.song.trackBuffers[track];
            // A previous event with bit 0x20 lowers this note's velocity by 25.
            if ((data[link + 6] & 0x20) != 0) {
                vel -= 25;
            }
            // When the previous event has bit 4 and not bit 1, the pitch step is stored in its ext
            // byte if it is -2..2 and not 0; otherwise bit 4 is cleared. For example 60 then 62
            // stores 2.
            if ((data[link + 6] & 5) == 4) {
                d = type - data[link + 2];
                if (tied || d == 0 || d < -2 || d > 2) {
                    data[link + 6] = (byte) (data[link + 6] & 0xFFFFFFFB);
                } else {
                    data[link + 7] = (byte) d;
                }
            }
        }
        // Bit 2 caps the length at 120 and scales velocity to two thirds, so 95 becomes 63.
        if ((mixChanges & 2) != 0) {
            if (duration > 120) {
                duration = 120;
            }
            vel = vel << 1;
            vel /= 3;
        }
        if ((mixChanges & 4) != 0) {
            vel -= 30;
        }
        if ((mixChanges & 8) != 0) {
            vel += 15;
        }
        if ((mixChanges & 16) != 0) {
            vel += 25;
        }
        // Bits 256 and 512 each halve the length; bit 128 triples it up to 7680.
        if ((mixChanges & 256) != 0) {
            duration >>= 1;
            vel -= 10;
        }
        if ((mixChanges & 512) != 0) {
            duration >>= 1;
        }
        if ((mixChanges & 128) != 0) {
            duration = duration * 3 > 0x1E00 ? 0x1E00 : duration * 3;
        }
        // Velocity ends in 1..127 whatever the adjustments.
        if (vel <= 0) {
            vel = 1;
        }
        if (vel > 127) {
            vel = 127;
        }
        // A grace note is 20 softer (at least 1), 30 long when muted (-2, at the base pitch) and
        // 110 otherwise.
        if (graceFret != -1 && !tied) {
            d = noteNum + (graceFret == -2 ? 0 : graceFret);
            int graceLen = graceFret == -2 ? 30 : 110;
            int graceVel = vel > 21 ? vel - 20 : 1;
            if (d >= 0 && d <= 0x7F) {
                // With room before the note, the grace note ends where the note starts; otherwise,
                // if the note is longer than 120, a 55-long grace note takes its start and the
                // note moves 60 later, so pos 0 and duration 240 give a note at 60 lasting 180.
                if (pos >= 120) {
                    this.song.appendEvent(track, pos - 120, d, graceVel, graceLen, 0, 0);
                } else if (duration > 120) {
                    this.song.appendEvent(track, pos, d, graceVel, 55, 0, 0);
                    pos += 60;
                    duration -= 60;
                }
            }
        }
        // Ties are written with velocity bit 0x80 and without flags or ext, and they leave
        // lastNoteLink on the earlier event.
        if (tied) {
            this.song.appendEvent(track, pos, type, vel | 0x80, duration, 0, 0);
            return;
        }
        // repeated notes: alternate with a second note, or repeat the same one
        int interval = 0;
        d = type;
        // A trill alternates with noteNum + trillFret every 240 >> (period - 1) ticks (240, 120 or
        // 60); a tremolo repeats the same pitch every 960 >> rate ticks (480, 240 or 120). A trill
        // takes priority.
        if (this.trillFret >= 0 && this.trillPeriod > 0) {
            interval = 240 >> this.trillPeriod - 1;
            if ((d = noteNum + this.trillFret) < 0 || d > 127) {
                d = type;
            }
        } else if (this.tremoloRate > 0) {
            interval = 960 >> this.tremoloRate;
        }
        // Repeats are used only if at least two fit; for example duration 480 with interval 120
        // gives four events. At most 64 are written.
        if (interval > 0 && duration >= interval << 1) {
            int end = pos + duration;
            int n = 0;
            while (pos < end && n < 64) {
                // Each repeat updates the link, so the next note edits the last repeat; repeats
                // keep only flag 32 and no ext.
                this.lastNoteLink[track][voice][string] = this.song.trackLengths[track];
                this.song.appendEvent(track, pos, (n & 1) == 0 ? type : d, vel, interval, flags & 32, 0);
                pos += interval;
                ++n;
            }
        } else {
            this.lastNoteLink[track][voice][string] = this.song.trackLengths[track];
            this.song.appendEvent(track, pos, type, vel, duration, flags, ext);
        }
    }

    /**
     * Version 3 note effects from one byte, packed as flags, bend amount and grace fret; 255 means
     * no grace note.
     */
    private int readNoteEffectsV3() throws IOException {
        int bend = 0;
        int effects = 0;
        int graceFret = 255;
        effects = this.reader.readUnsignedByte();
        int flags = 0;
        if ((effects & 1) != 0) {
            flags = 2048;
            bend = this.readBendEffect();
        }
        if ((effects & 2) != 0) {
            flags |= 32;
        }
        if ((effects & 4) != 0) {
            flags |= 64;
        }
        if ((effects & 8) != 0) {
            flags |= 128;
        }
        if ((effects & 16) != 0) {
            graceFret = this.readGraceNote(4);
        }
        return flags | bend << 16 | graceFret << 24;
    }

    /**
     * Note effects for versions 4 and 5 from two flag bytes, packed like readNoteEffectsV3;
     * tremolo and trill also set the parser fields used by addNote.
     */
    private int readNoteEffectsV4() throws IOException {
        int bend = 0;
        int effects = 0;
        int graceFret = 255;
        effects = this.reader.readUnsignedByte();
        int effects2 = this.reader.readUnsignedByte();
        int flags = 0;
        if ((effects & 1) != 0) {
            flags = 2048;
            bend = this.readBendEffect();
        }
        if ((effects & 16) != 0) {
            graceFret = this.readGraceNote(this.version == 5 ? 5 : 4);
        }
        // Rates above 3 become 0, which turns repetition off in addNote while keeping flag 0x8000.
        if ((effects2 & 4) != 0) {
            this.tremoloRate = this.reader.readUnsignedByte();
            if (this.tremoloRate > 3) {
                this.tremoloRate = 0;
            }
            flags |= 0x8000;
        }
        if ((effects2 & 8) != 0) {
            this.reader.skip(1);
            flags |= 64;
        }
        if ((effects2 & 16) != 0) {
            // Version 5 has extra bytes for types 2 and 3; type 1 sets 4096 and any larger type
            // sets 8192.
            int type = (byte) this.reader.readUnsignedByte();
            if (this.version == 5) {
                if (type == 2) {
                    this.reader.skip(3);
                } else if (type == 3) {
                    this.reader.skip(1);
                }
            }
            if (type == 1) {
                flags |= 4096;
            } else if (type > 1) {
                flags |= 8192;
            }
        }
        // Periods outside 1..3 become 0, which disables the trill in addNote while keeping flag
        // 16384.
        if ((effects2 & 32) != 0) {
            this.trillFret = (byte) this.reader.readUnsignedByte();
            this.trillPeriod = (byte) this.reader.readUnsignedByte();
            if (this.trillPeriod <= 0 || this.trillPeriod > 3) {
                this.trillPeriod = 0;
            }
            flags |= 16384;
        }
        if ((effects & 2) != 0) {
            flags |= 32;
        }
        if ((effects & 8) != 0) {
            flags |= 128;
        }
        if ((effects2 & 64) != 0) {
            flags |= 1024;
        }
        if ((effects2 & 2) != 0) {
            flags |= 256;
        }
        if ((effects2 & 1) != 0) {
            flags |= 512;
        }
        return flags | bend << 16 | graceFret << 24;
    }

    /**
     * Reads bend points as absolute values, sets bendFlags from their shape and returns the
     * rounded amount; a count outside 0..64 aborts with "bend".
     */
    private int readBendEffect() throws IOException {
        this.reader.skip(5);
        int n = this.reader.readIntLe();
        int last = 0;
        int maxBend = 0;
        int firstBend = 0;
        if (n < 0 || n > 64) {
            throw new IOException("bend");
        }
        for (int p = 0; p < n; ++p) {
            this.reader.skip(4);
            int bend = this.reader.readIntLe();
            this.reader.skip(1);
            if (bend < 0) {
                bend = -bend;
            }
            if (p == 0) {
                firstBend = bend;
            }
            last = bend;
            if (bend > maxBend) {
                maxBend = bend;
            }
        }
        // Bit 8 when the first point is at least 12, bit 16 when the last is more than 12 below
        // the peak; points 0, 50, 0 give bit 16 only.
        this.bendFlags = (firstBend < 12 ? 0 : 8) | (last < maxBend - 12 ? 16 : 0);
        // Peak divided by 25 with rounding and capped at 127; a peak of 50 gives 2 and 100 gives
        // 4.
        maxBend += 12;
        if ((maxBend /= 25) > 127) {
            return 127;
        }
        return maxBend;
    }

    /**
     * Returns the grace fret capped at 99, or 254 for a muted grace note; version 5 reads the mute
     * bit from an extra byte, while older versions treat fret 255 as muted.
     */
    private int readGraceNote(int version) throws IOException {
        int index = this.reader.readUnsignedByte();
        this.reader.skip(3);
        boolean isMuted = version == 5 ? (this.reader.readUnsignedByte() & 1) != 0 : index == 255;
        if (isMuted) {
            index = 254;
        } else if (index > 99) {
            index = 99;
        }
        return index;
    }
}
