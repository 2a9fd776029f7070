/*
 * Draws one track of a parsed song as tab and handles keys and touches on it. setSong takes the
 * song's NoteTable and the track's string count, then layout computes where each line, measure and
 * beat column sits. paint draws the header and only the lines in view, shifted up by scrollY. Keys
 * and taps move cursor through moveCursor, which also scrolls; FIRE or a tap plays the beat
 * through beatMidi and MidiPlayer, and play encodes the song from playStart. setSong must run
 * before any paint or input, since those read the arrays it builds.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Табулатура одной дорожки: такты строками вниз по экрану, курсор на доле, прокрутка и звук.
public final class GameCanvas extends Canvas implements Scroller {
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    private static final int SOUNDING_COLOR = 0xFFE080;

    private final Fling fling = new Fling(this, this);
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final int textHeight = font.getHeight();
    /**
     * Gap between strings, three quarters of a text line, so fret numbers overlap the string lines
     * and are drawn on a cleared box.
     */
    private final int rowHeight = textHeight * 3 / 4;
    /**
     * Width of a beat column, two digits plus 4 pixels, and the most a column step gets.
     */
    private final int columnWidth = font.stringWidth("00") + 4;
    private SongData song;
    private NoteTable table;
    private int strings;
    /**
     * Height of the three header lines (title, artist, track name) above the first line of
     * measures.
     */
    final int top = textHeight * 3;
    /**
     * Height of one line of measures: a number row, a text row and the strings.
     */
    int lineHeight;
    private int lines;
    // First measure of each line; lineFirst[lines] is the measure count.
    private int[] lineFirst;
    /**
     * Left and right bar x of each measure, from layout.
     */
    private int[] measureX;
    private int[] measureEnd;
    /**
     * Centre x of each beat's column.
     */
    int[] entryX;
    int scrollY;
    /**
     * Index of the selected beat in the table.
     */
    int cursor;
    /**
     * Beat drawn as sounding, -1 for none.
     */
    int sounding = -1;
    /**
     * Raised on each played beat and passed to that beat's RepaintTask; read back through
     * getGeneration.
     */
    private int generation;

    /**
     * Resets cursor, scroll and highlight, then lays out for the width less 2 pixels, which with
     * the +1 offsets in layout leaves one pixel at each side.
     */
    public void setSong(SongData song) {
        this.song = song;
        table = song.index;
        strings = song.stringCounts[table.track];
        // E.g. 6 strings give two text rows plus 6 string rows.
        lineHeight = textHeight * 2 + strings * rowHeight;
        cursor = 0;
        scrollY = 0;
        sounding = -1;
        layout(getWidth() - 2);
    }

    // Раскладывает такты по строкам: у каждой доли свой столбец, у одновременных долей общий.
    private void layout(int width) {
        int count = song.measureCount;
        // One slot per measure for a possible line start, plus one for the closing count.
        lineFirst = new int[count + 1];
        measureX = new int[count];
        measureEnd = new int[count];
        entryX = new int[table.used];
        lines = 0;
        int x = 0;
        for (int m = 0; m < count; ++m) {
            // Measure m's beats run from offsets[m] up to offsets[m+1]. Neighbouring beats with
            // equal keys (start times) share a column, so the counter rises only on a new key.
            int first = table.offsets[m];
            int end = table.offsets[m + 1];
            int columns = 0;
            for (int e = first; e < end; ++e) {
                if (e == first || table.keys[e] != table.keys[e - 1]) {
                    ++columns;
                }
                entryX[e] = columns;
            }
            // The step shrinks below columnWidth only when the measure would not otherwise fit a
            // line; one spare step gives a margin. E.g. 4 columns at width 238 with columnWidth 20
            // give step min(20, 238/5=47)=20 and w=100.
            int step = Math.min(columnWidth, width / (columns + 1));
            int w = (columns + 1) * step;
            // A measure that does not fit starts a new line, unless it is the line's first
            // measure, which stays even if it is too wide.
            if (x + w > width && m > lineFirst[lines]) {
                lineFirst[++lines] = m;
                x = 0;
            }
            measureX[m] = x + 1;
            measureEnd[m] = x + w + 1;
            for (int e = first; e < end; ++e) {
                // Column number c becomes measureX + c*step, so column 1 is one step in from the
                // bar line.
                entryX[e] = measureX[m] + entryX[e] * step;
            }
            x += w;
        }
        // The closing count ends the last line; with no measures, lines stays 0 and nothing is
        // drawn.
        if (count > 0) {
            lineFirst[++lines] = count;
        }
    }

    /**
     * Clears the screen, draws the three header lines moving with scrollY, then each line of
     * measures that meets the screen; a MidiPlayer error message, if there is one, covers the
     * bottom row.
     */
    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(0);
        g.drawString(text(song.titleBytes), 1, -scrollY, TOP_LEFT);
        g.drawString(text(song.artistBytes), 1, textHeight - scrollY, TOP_LEFT);
        g.drawString(text(song.trackNames[table.track]), 1, textHeight * 2 - scrollY, TOP_LEFT);
        for (int line = 0; line < lines; ++line) {
            int y = top + line * lineHeight - scrollY;
            // Skips lines wholly above or below the screen.
            if (y < height && y + lineHeight > 0) {
                paintLine(g, line, y);
            }
        }
        String error = MidiPlayer.getErrorMessage();
        if (error != null) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, height - textHeight, width, textHeight);
            g.setColor(0xCC0000);
            g.drawString(error, 1, height - textHeight, TOP_LEFT);
        }
    }

    // Строка тактов: номера и маркеры тактов, аккорды и тексты долей, струны, такты и лады.
    private void paintLine(Graphics g, int line, int y) {
        // The line's measures run from its first measure up to the next line's first.
        int first = lineFirst[line];
        int end = lineFirst[line + 1];
        // The first string sits half a row below the two text rows, and the last one (strings-1)
        // rows lower.
        int stringY = y + textHeight * 2 + rowHeight / 2;
        int bottom = stringY + (strings - 1) * rowHeight;
        for (int m = first; m < end; ++m) {
            g.setColor(0);
            String number = String.valueOf(m + 1);
            if (song.markers[m] != null) {
                number += " " + text(song.markers[m]);
            }
            g.drawString(number, measureX[m] + 1, y, TOP_LEFT);
            for (int s = 0; s < strings; ++s) {
                g.drawLine(measureX[m], stringY + s * rowHeight, measureEnd[m], stringY + s * rowHeight);
            }
            g.drawLine(measureX[m], stringY, measureX[m], bottom);
            g.drawLine(measureEnd[m], stringY, measureEnd[m], bottom);
            for (int e = table.offsets[m]; e < table.offsets[m + 1]; ++e) {
                paintBeat(g, e, y, stringY);
            }
        }
    }

    /**
     * Draws the highlight first, then the chord and text above, the rest mark and the fret
     * numbers, and the cursor frame last so it lies on top.
     */
    private void paintBeat(Graphics g, int e, int y, int stringY) {
        int x = entryX[e];
        int half = columnWidth / 2;
        int background = 0xFFFFFF;
        if (e == sounding) {
            background = SOUNDING_COLOR;
            g.setColor(background);
            g.fillRect(x - half, stringY - rowHeight / 2, columnWidth, strings * rowHeight);
        }
        g.setColor(0);
        // The chord and text maps are keyed by the beat index as an Integer.
        Integer key = new Integer(e);
        byte[] chord = (byte[]) table.chordDiagrams.get(key);
        byte[] words = (byte[]) table.beatTexts.get(key);
        if (chord != null || words != null) {
            g.drawString((chord != null ? text(chord) + " " : "") + (words != null ? text(words) : ""), x - half, y + textHeight, TOP_LEFT);
        }
        // Bit 0x20 of the type marks a rest, drawn as a small bar across the middle string.
        if ((table.types[e] & 0x20) != 0) {
            g.fillRect(x - 3, stringY + (strings - 1) * rowHeight / 2 - 1, 7, 3);
        }
        // A beat's notes are levels[e] entries from refs[e]; openTypes holds the string number
        // counted from 1 and openLevels the fret.
        for (int n = table.refs[e]; n < table.refs[e] + table.levels[e]; ++n) {
            String fret = String.valueOf(table.openLevels[n]);
            int fretY = stringY + (table.openTypes[n] - 1) * rowHeight - textHeight / 2;
            int fretWidth = font.stringWidth(fret);
            // The box behind the number is filled with the beat's background so the string line
            // does not run through the digits.
            g.setColor(background);
            g.fillRect(x - fretWidth / 2, fretY + 2, fretWidth, textHeight - 4);
            g.setColor(0);
            g.drawString(fret, x, fretY, Graphics.TOP | Graphics.HCENTER);
        }
        if (e == cursor) {
            g.setColor(0x0000FF);
            g.drawRect(x - half, stringY - rowHeight / 2, columnWidth, strings * rowHeight);
        }
    }

    private static String text(byte[] bytes) {
        // Decodes with the platform's default encoding.
        return new String(bytes);
    }

    /**
     * Clamps to the range from 0 to where the last line's bottom meets the screen's bottom.
     * Returns false when nothing changed, in which case no repaint was asked for.
     */
    public synchronized boolean scrollBy(int dy) {
        int max = Math.max(0, top + lines * lineHeight - getHeight());
        int y = Math.max(0, Math.min(max, scrollY + dy));
        if (y == scrollY) {
            return false;
        }
        scrollY = y;
        repaint();
        return true;
    }

    protected void showNotify() {
        Lights.flash();
    }

    /**
     * Star and pound page up and down by a screen height; FIRE plays the cursor's beat. Left and
     * right step one beat, held at the first and last, and up and down jump to the nearest beat in
     * x on the line above or below, if there is one.
     */
    protected void keyPressed(int keyCode) {
        Lights.flash();
        fling.cancel();
        int action = getGameAction(keyCode);
        if (keyCode == KEY_STAR || keyCode == KEY_POUND) {
            scrollBy(keyCode == KEY_STAR ? -getHeight() : getHeight());
        } else if (action == FIRE) {
            playBeat();
        } else if (action == LEFT || action == RIGHT) {
            moveCursor(Math.max(0, Math.min(table.used - 1, cursor + (action == LEFT ? -1 : 1))));
        } else if (action == UP || action == DOWN) {
            int line = lineOf(cursor) + (action == UP ? -1 : 1);
            if (line >= 0 && line < lines) {
                moveCursor(nearest(line, entryX[cursor]));
            }
        }
    }

    /**
     * Held keys repeat the press, so the cursor keeps moving.
     */
    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected void pointerPressed(int x, int y) {
        fling.startDrag(y);
    }

    protected void pointerDragged(int x, int y) {
        fling.update(y);
    }

    protected void pointerReleased(int x, int y) {
        // A release after movement flings; otherwise it counts as a tap, which picks the nearest
        // beat on the tapped line and plays it.
        if (fling.hasMoved()) {
            fling.fling(true);
            return;
        }
        // Maps screen y through the scroll to a line index; the check below ignores taps on the
        // header above top.
        int line = (y + scrollY - top) / lineHeight;
        if (y + scrollY >= top && line < lines) {
            moveCursor(nearest(line, x));
            playBeat();
        }
    }

    // Ставит курсор на долю и прокручивает так, чтобы её строка была на экране.
    private void moveCursor(int entry) {
        cursor = entry;
        int y = top + lineOf(entry) * lineHeight - scrollY;
        // Scrolls by how far the line sits above the screen, or by how far its bottom sits below
        // it, else by 0. When scrollBy changes nothing it has not repainted, so the cursor's new
        // place is painted here. E.g. a line at y=-30 scrolls by -30.
        if (!scrollBy(y < 0 ? y : Math.max(0, y + lineHeight - getHeight()))) {
            repaint();
        }
    }

    private int lineOf(int entry) {
        int line = 0;
        // Walks on until the next line's first beat is past entry. lineFirst[lines] is the measure
        // count and its offset is the table's end, so any valid entry stops the walk at the last
        // line at the latest.
        while (table.offsets[lineFirst[line + 1]] <= entry) {
            ++line;
        }
        return line;
    }

    // Доля строки, ближайшая к x.
    private int nearest(int line, int x) {
        // Ties keep the earlier beat, because only a strictly smaller distance replaces it.
        int best = table.offsets[lineFirst[line]];
        for (int e = best; e < table.offsets[lineFirst[line + 1]]; ++e) {
            if (Math.abs(entryX[e] - x) < Math.abs(entryX[best] - x)) {
                best = e;
            }
        }
        return best;
    }

    // Проигрывает ноты доли под курсором и отмечает её как звучащую на две секунды.
    private void playBeat() {
        byte[] midi = beatMidi(song, cursor);
        // Rests and drum beats give no MIDI and leave the highlight as it was.
        if (midi == null) {
            return;
        }
        MidiPlayer.start(midi, this);
        // sounding and the new generation are set together under the lock that scrollBy also
        // takes, and the RepaintTask gets this beat's number.
        synchronized (this) {
            sounding = cursor;
            new Thread(new RepaintTask(this, ++generation)).start();
        }
        repaint();
    }

    // MIDI с нотами доли: строй струны, каподастр и лад, инструмент дорожки; null для паузы и барабанов.
    static byte[] beatMidi(SongData song, int entry) {
        NoteTable table = song.index;
        int t = table.track;
        int count = table.levels[entry];
        if (count == 0 || song.drums[t]) {
            return null;
        }
        int[] notes = new int[count];
        for (int i = 0; i < count; ++i) {
            int n = table.refs[entry] + i;
            // Pitch is the open string's pitch plus capo plus fret, with tunings indexed by string
            // number less one. E.g. string 2 tuned to 59, fret 1 and no capo give 60.
            notes[i] = song.tunings[t][table.openTypes[n] - 1] + song.capos[t] + table.openLevels[n];
        }
        // The program is masked to 0..127.
        return MidiPlayer.buildMidi(notes, count, 40, 1920, song.programs[t] & 127);
    }

    // Играет песню с такта курсора выбранными дорожками.
    public void play(boolean[] enabled) {
        MidiPlayer.start(MidiEncoder.encode(song, playStart(), enabled), this);
    }

    // Первое место такта курсора в порядке проигрывания (с повторами), 0 если его там нет.
    int playStart() {
        int measure = 0;
        // The cursor's measure is the first one whose end offset lies past the cursor.
        while (table.offsets[measure + 1] <= cursor) {
            ++measure;
        }
        int start = 0;
        // Scanning backward and overwriting keeps the earliest index that holds the measure. E.g.
        // with play order {0,1,2,3,2,3} and measure index 2, start is 2, not 4.
        for (int i = song.playOrder.length - 1; i >= 0; --i) {
            if (song.playOrder[i] == measure) {
                start = i;
            }
        }
        return start;
    }

    public void stop() {
        MidiPlayer.stop();
    }

    /**
     * Static accessors for callers in this package.
     */
    static int getGeneration(GameCanvas canvas) {
        return canvas.generation;
    }

    static void clearPending(GameCanvas canvas) {
        // Removes the highlight without repainting.
        canvas.sounding = -1;
    }
}
