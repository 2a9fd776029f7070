/*
 * Tests GameCanvas on the sample GP5 song inside the headless emulator. Each test gets a freshly
 * parsed song and canvas from open, and stop halts any MIDI afterwards. Keys are sent through
 * getKeyCode so that they map back to game actions as on the device. The tests cover cursor moves,
 * scrolling, taps, drags and the MIDI of a single beat.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.sound.midi.Sequence;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GameCanvasTest {
    private SongData song;
    private GameCanvas canvas;

    @Before
    public void open() throws Exception {
        Emulator.start();
        song = Samples.parse("sample.gp5", -1);
        canvas = new GameCanvas();
        canvas.setSong(song);
    }

    @After
    public void stop() {
        canvas.stop();
    }

    private void press(int action) {
        // Turns a game action into this device's key code, which keyPressed maps back.
        canvas.keyPressed(canvas.getKeyCode(action));
    }

    @Test
    public void fireOnABeatPlaysItsNotes() throws Exception {
        // Four steps from beat 0 reach beat 4, the first beat of measure 2.
        for (int i = 0; i < 4; ++i) {
            press(Canvas.RIGHT);
        }
        assertEquals(4, canvas.cursor);
        press(Canvas.FIRE);
        assertEquals(4, canvas.sounding);
        // One played beat makes the generation 1.
        assertEquals(1, GameCanvas.getGeneration(canvas));
        // The Am chord: strings 1 to 5 at frets 0 1 2 2 0, one after another, on the guitar's program.
        Sequence beat = MidiEncoderTest.read(GameCanvas.beatMidi(song, 4));
        assertEquals(1, beat.getTracks().length);
        assertEquals(960, beat.getResolution());
        // Pitches are tuning plus fret: 64+0, 59+1, 55+2, 50+2, 45+0.
        assertEquals("p25 0:64 40:60 80:57 120:52 160:45", MidiEncoderTest.events(beat.getTracks()[0]));
        press(Canvas.RIGHT);
        press(Canvas.FIRE);
        assertEquals("a rest plays nothing", 4, canvas.sounding);
        assertNull(GameCanvas.beatMidi(song, 5));
        // This changes the shared song, which open parses afresh before the next test.
        song.drums[0] = true;
        assertNull("a drum track's beat plays nothing", GameCanvas.beatMidi(song, 4));
    }

    @Test
    public void keysMoveTheCursorAndKeepItOnScreen() {
        press(Canvas.LEFT);
        assertEquals(0, canvas.cursor);
        press(Canvas.DOWN);
        // Beat 7 opens measure 3, so on this screen the first line holds measures 1 and 2.
        assertEquals("the first beat of measure 3, below", 7, canvas.cursor);
        assertTrue(canvas.scrollY > 0);
        assertTrue(canvas.top + 2 * canvas.lineHeight - canvas.scrollY <= canvas.getHeight());
        assertEquals("Play starts at measure 3's first place in the play order", 2, canvas.playStart());
        press(Canvas.LEFT);
        assertEquals(6, canvas.cursor);
        assertTrue(canvas.top - canvas.scrollY >= 0);
        // Pound pages down a full screen height without moving the cursor.
        canvas.keyPressed(Canvas.KEY_POUND);
        assertEquals(6, canvas.cursor);
        assertTrue(canvas.scrollY > canvas.top);
    }

    @Test
    public void aTapPicksTheBeatAndADragScrollsToEitherEnd() {
        // y is the middle of the first line of measures.
        int y = canvas.top + canvas.lineHeight / 2;
        canvas.pointerPressed(canvas.entryX[5] + 2, y);
        canvas.pointerReleased(canvas.entryX[5] + 2, y);
        assertEquals(5, canvas.cursor);
        canvas.pointerPressed(10, y);
        // A drag of 1000 pixels upward scrolls to the end and is not taken as a tap.
        canvas.pointerDragged(10, y - 1000);
        canvas.pointerReleased(10, y - 1000);
        assertEquals("a drag picks no beat", 5, canvas.cursor);
        int end = canvas.scrollY;
        assertTrue(end > 0);
        // At the end, scrolling further is refused, and scrolling back by the whole amount reaches
        // 0.
        assertFalse(canvas.scrollBy(1));
        assertTrue(canvas.scrollBy(-end));
        assertFalse(canvas.scrollBy(-1));
        assertEquals(0, canvas.scrollY);
    }
}
