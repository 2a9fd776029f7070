/*
 * Tests MidiEncoder by reading its output back with Java Sound. read parses the bytes into a
 * Sequence, and events reduces a track to its program changes and note-ons. The tests check the
 * header, the tempo track and each played track's notes. They also check that an unticked track is
 * left out and that encoding from a later play-order position follows the repeat.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Test;

public class MidiEncoderTest {
    // Reads a MIDI file with Java Sound, which refuses a malformed one.
    static Sequence read(byte[] midi) throws Exception {
        return MidiSystem.getSequence(new ByteArrayInputStream(midi));
    }

    // The programs and the note-ons of a track, as "program" and "tick:note".
    static String events(Track track) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < track.size(); ++i) {
            MidiEvent event = track.get(i);
            // Meta events such as tempo are skipped, and a note-on with velocity 0 counts as a
            // note-off and is left out.
            if (event.getMessage() instanceof ShortMessage) {
                ShortMessage m = (ShortMessage) event.getMessage();
                if (m.getCommand() == ShortMessage.PROGRAM_CHANGE) {
                    s.append(" p").append(m.getData1());
                } else if (m.getCommand() == ShortMessage.NOTE_ON && m.getData2() > 0) {
                    s.append(' ').append(event.getTick()).append(':').append(m.getData1());
                }
            }
        }
        return s.toString().trim();
    }

    @Test
    public void encodesThePlayedTracks() throws Exception {
        SongData song = Samples.parse("sample.gp5", -1);
        Sequence all = read(MidiEncoder.encode(song, 0, new boolean[] {true, true}));
        assertEquals(Sequence.PPQ, all.getDivisionType(), 0);
        assertEquals(960, all.getResolution());
        Track[] tracks = all.getTracks();
        // One tempo track plus one per played track.
        assertEquals(3, tracks.length);
        MetaMessage tempo = (MetaMessage) tracks[0].get(0).getMessage();
        assertEquals(0x51, tempo.getType());
        // Tempo data is microseconds per quarter: 0x0927C0 is 600000, i.e. 100 quarters a minute,
        // matching getTempo(0).
        assertArrayEquals(new byte[] {0x09, (byte) 0x27, (byte) 0xC0}, tempo.getData());
        // Measure 2 starts at tick 3840, four quarters of 960 ticks after measure 1, and there the
        // Am's five notes share one tick.
        String guitar = "p25 0:43 960:47 1920:50 2880:57 3840:64 3840:60 3840:57 3840:52 3840:45 6720:69 "
                + "7680:57 8000:59 8320:60 8640:62 10560:64 11520:64 12480:65 13440:67 14400:57 14720:59 15040:60 15360:62 17280:64 18240:64 19200:65 20160:67";
        assertEquals(guitar, events(tracks[1]));
        assertEquals("p33 0:31 3840:33 7680:38 8640:38 9600:38 10560:38 11520:43 14400:38 15360:38 16320:38 17280:38 18240:43",
                events(tracks[2]));
        Track[] guitarOnly = read(MidiEncoder.encode(song, 0, new boolean[] {true, false})).getTracks();
        // Dropping the bass leaves the tempo track and the guitar, whose events stay the same.
        assertEquals(2, guitarOnly.length);
        assertEquals(guitar, events(guitarOnly[1]));
    }

    @Test
    public void followsTheRepeat() throws Exception {
        SongData song = Samples.parse("sample.gp5", -1);
        assertArrayEquals(new int[] {0, 1, 2, 3, 2, 3}, MidiEncoder.orderedIndices(song));
        // From the fifth position, past the jump back: measures 3 and 4 once more.
        Track guitar = read(MidiEncoder.encode(song, 4, new boolean[] {true, false})).getTracks()[1];
        // Ticks restart at 0 from the chosen position: measure 3's notes again up to 2880, then
        // measure 4's from 3840.
        assertEquals("p25 0:57 320:59 640:60 960:62 2880:64 3840:64 4800:65 5760:67", events(guitar));
    }
}
