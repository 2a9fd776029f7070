/*
 * Checks GuitarProParser against the same sample song saved as GP3, GP4 and GP5. check compares
 * title, artist, tracks, tunings, programs, tempo and measure offsets, and each guitar beat as the
 * string built by beat. A second test parses the bass track, and a third expects an IOException
 * for text that is no tab.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class GuitarProParserTest {
    // Each beat of the guitar track: its start in the measure, then string:fret of each note, "-" for a rest.
    private static final String[] GUITAR = {"0 6:3", "960 5:2", "1920 4:0", "2880 3:2",
        "0 1:0 2:1 3:2 4:2 5:0", "1920 -", "2880 1:5",
        "0 3:2", "320 3:4", "640 3:5", "960 2:3", "2400 2:3", "2880 1:0",
        "0 1:0", "960 1:1", "1920 1:3"};

    private static String beat(NoteTable table, int e) {
        // Key first, a dash if bit 0x20 is set, then string:fret for each note from refs[e], the
        // same form as GUITAR.
        String s = String.valueOf((int) table.keys[e]);
        if ((table.types[e] & 0x20) != 0) {
            s += " -";
        }
        for (int n = table.refs[e]; n < table.refs[e] + table.levels[e]; ++n) {
            s += " " + table.openTypes[n] + ":" + table.openLevels[n];
        }
        return s;
    }

    private static void check(String file, String chord) throws IOException {
        // -1 yields track 0, as the table.track check below confirms.
        SongData song = Samples.parse(file, -1);
        NoteTable table = song.index;
        assertEquals("Sample Song", new String(song.titleBytes));
        assertEquals("Test Artist", new String(song.artistBytes));
        assertEquals(2, song.trackTotal);
        assertEquals("Guitar", new String(song.trackNames[0]));
        assertEquals("Bass", new String(song.trackNames[1]));
        assertArrayEquals(new byte[] {64, 59, 55, 50, 45, 40}, song.tunings[0]);
        assertArrayEquals(new byte[] {43, 38, 33, 28}, song.tunings[1]);
        assertArrayEquals(new byte[] {25, 33}, song.programs);
        assertEquals(100, song.getTempo(0));
        assertEquals(4, song.measureCount);
        assertEquals(0, table.track);
        // Measures hold 4, 3, 6 and 3 beats, 16 in all, matching the rows of GUITAR.
        assertArrayEquals(new int[] {0, 4, 7, 13, 16}, table.offsets);
        for (int e = 0; e < GUITAR.length; ++e) {
            assertEquals(file + " beat " + e, GUITAR[e], beat(table, e));
        }
        assertEquals(2, table.types[0] & 7);
        assertEquals(1, table.types[4] & 7);
        assertEquals(3, table.flags[7]);
        assertEquals(8 | 2, table.types[10] & 15);
        assertEquals(1, table.openValues[table.refs[11]] & 1);
        // GP3 gives no chord diagrams, so the map is empty and null is expected; GP4 and GP5 name
        // beat 4's chord.
        assertEquals(chord, table.chordDiagrams.isEmpty() ? null : new String((byte[]) table.chordDiagrams.get(new Integer(4))));
        assertEquals("intro", new String((byte[]) table.beatTexts.get(new Integer(4))));
        assertNull(song.markers[2]);
        assertEquals("Verse", new String(song.markers[3]));
    }

    @Test
    public void parsesEachVersion() throws IOException {
        check("sample.gp3", null);
        check("sample.gp4", "Am");
        check("sample.gp5", "Am");
    }

    @Test
    public void parsesTheChosenTrack() throws IOException {
        NoteTable table = Samples.parse("sample.gp5", 1).index;
        assertEquals(1, table.track);
        // The bass has 2, 1, 4 and 1 beats per measure.
        assertArrayEquals(new int[] {0, 2, 3, 7, 8}, table.offsets);
        assertEquals("0 4:3", beat(table, 0));
        assertEquals("1920 -", beat(table, 1));
        assertEquals("0 1:0", beat(table, 7));
    }

    @Test(expected = IOException.class)
    public void refusesAFileThatIsNoTab() throws IOException {
        // The text starts with a MIDI header tag, yet it must still be refused.
        GuitarProParser.parse(new ByteArrayInputStream("MThd, not a tab at all, just some text".getBytes()), -1);
    }
}
