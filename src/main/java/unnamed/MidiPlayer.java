/*
 * Plays MIDI bytes on a background thread, with static state guarded by the class lock. start and
 * stop increment requestCounter and close any current player. start also stores the data and
 * canvas and spawns a runnable stamped with the new counter value. run prepares a player and
 * installs it only if that stamp is still current; otherwise it closes its own player, so an
 * outdated request never plays. A failure stores a message for getErrorMessage and repaints the
 * canvas. buildMidi is a separate helper that assembles MIDI file bytes in memory.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Проигрывает MIDI-данные в отдельном потоке; каждый новый запрос отменяет предыдущий.
final class MidiPlayer implements Runnable {
    /**
     * Value of requestCounter when this runnable was created; run compares it with the live
     * counter to tell whether this request is still the latest.
     */
    private final int generation;
    /**
     * Player installed by the most recent current run; it is assigned and closed only while the
     * class lock is held.
     */
    private static Player player;
    private static GameCanvas screen;
    private static byte[] midiData;
    /**
     * Incremented by every start and stop, so any later call makes all earlier runnables stale;
     * only equality is ever tested.
     */
    private static int requestCounter;
    /**
     * Cleared by start and set only by a run that is still current, so it always describes the
     * latest request.
     */
    private static String errorMessage;

    private MidiPlayer(final int generation) {
        super();
        this.generation = generation;
    }

    static synchronized void start(final byte[] data, final GameCanvas gameCanvas) {
        ++MidiPlayer.requestCounter;
        // The counter is incremented before the old player closes and before the thread is made,
        // so the new runnable carries the new stamp and any run still preparing sees a mismatch.
        MidiPlayer.stopPlayer();
        MidiPlayer.midiData = data;
        MidiPlayer.screen = gameCanvas;
        MidiPlayer.errorMessage = null;
        // The thread reads midiData and screen under the lock; if another start or stop comes
        // first, it returns without playing.
        new Thread(new MidiPlayer(MidiPlayer.requestCounter)).start();
    }

    static synchronized void stop() {
        ++MidiPlayer.requestCounter;
        stopPlayer();
    }

    static synchronized String getErrorMessage() {
        return MidiPlayer.errorMessage;
    }

    /**
     * Callers must already hold the class lock, as start and stop do; errors from close are
     * ignored and the field is cleared regardless.
     */
    private static void stopPlayer() {
        if (MidiPlayer.player == null) {
            return;
        }
        try {
            MidiPlayer.player.close();
        } catch (Throwable e) {}
        MidiPlayer.player = null;
    }

    // Запускает плеер, если за время подготовки не пришёл более новый запрос.
    public final void run() {
        byte[] data;
        Canvas canvas;
        // Takes a consistent snapshot of the request, or quits early if it was already superseded.
        synchronized (MidiPlayer.class) {
            if (generation != MidiPlayer.requestCounter) {
                return;
            }
            data = MidiPlayer.midiData;
            canvas = MidiPlayer.screen;
        }
        Player newPlayer = null;
        try {
            // Creation and prefetch run outside the lock so slow preparation never blocks start
            // or stop.
            newPlayer = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            newPlayer.realize();
            newPlayer.prefetch();
            synchronized (MidiPlayer.class) {
                // Checked again after preparation, because start or stop may have run meanwhile; a
                // stale player is closed here and never stored.
                if (generation != MidiPlayer.requestCounter) {
                    newPlayer.close();
                    return;
                }
                MidiPlayer.player = newPlayer;
            }
            newPlayer.start();
        } catch (Throwable e) {
            // A player that failed to prepare or start is closed, so its resources are released.
            if (newPlayer != null) {
                newPlayer.close();
            }
            synchronized (MidiPlayer.class) {
                // Stale failures are dropped, so an old request cannot overwrite the error state
                // of the current one.
                if (generation != MidiPlayer.requestCounter) {
                    return;
                }
                final String message = e.getMessage();
                // A message containing "not allowed", in any letter case, gets a fixed localized
                // text; any other failure is reported as the exception's toString.
                MidiPlayer.errorMessage = message != null && message.toLowerCase().indexOf("not allowed") >= 0
                        ? TextStore.pick("\u0417\u0432\u0443\u043a \u0437\u0430\u043f\u0440\u0435\u0449\u0451\u043d \u043f\u0440\u043e\u0444\u0438\u043b\u0435\u043c",
                        "Sound disabled by profile") : e.toString();
            }
            // Repaints so the canvas can show the new error; canvas is null when start was given a
            // null canvas.
            if (canvas != null) {
                canvas.repaint();
            }
        }
    }

    // Собирает в памяти однодорожечный SMF формата 0: смена программы на канале 0,
    // затем включение нот по очереди и их одновременное выключение.
    static byte[] buildMidi(final int[] notes, final int count, final int noteDurationMs, final int tailMs, final int instrumentId) {
        // Example: notes {60,64,67}, count 3, noteDurationMs 480, tailMs 1920 gives note-ons at
        // ticks 0, 480 and 960, then all three note-offs at tick 2880 and end of track at 3120;
        // all delays are written as tick deltas.
        final ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(0);
        track.write(192);
        track.write(instrumentId);
        int i = 0;
        while (i < count) {
            // The first note starts at once; each later note-on waits noteDurationMs after the
            // previous one, so the notes sound as a stagger.
            writeVarLength(track, i == 0 ? 0 : noteDurationMs);
            track.write(144);
            track.write(notes[i]);
            track.write(100);
            i = i + 1;
        }
        i = 0;
        while (i < count) {
            // Only the first note-off carries a delay, so every note is released together tailMs
            // after the last note-on.
            writeVarLength(track, i == 0 ? tailMs : 0);
            track.write(128);
            track.write(notes[i]);
            track.write(64);
            i = i + 1;
        }
        // End-of-track meta event, 240 ticks after the release.
        writeVarLength(track, 240);
        track.write(255);
        track.write(47);
        track.write(0);
        final byte[] trackBytes = track.toByteArray();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // MThd: формат 0, одна дорожка, 960 тиков на четверть; затем заголовок MTrk
        final byte[] header = { 77, 84, 104, 100, 0, 0, 0, 6, 0, 0, 0, 1, 3, -64, 77, 84, 114, 107
        };
        out.write(header, 0, header.length);
        // Track length as four big-endian bytes after the MTrk tag; write keeps only the low 8
        // bits of each shifted value.
        out.write(trackBytes.length >>> 24);
        out.write(trackBytes.length >> 16);
        out.write(trackBytes.length >> 8);
        out.write(trackBytes.length);
        out.write(trackBytes, 0, trackBytes.length);
        return out.toByteArray();
    }

    // Записывает число в формате переменной длины MIDI (до трёх байт).
    private static void writeVarLength(final ByteArrayOutputStream out, int value) {
        // Each leading byte has bit 7 set. Example: 480 becomes 131, 96, and 20000 becomes 129,
        // 156, 32. Values of 2097152 or more lose their high bits.
        if (value >= 16384) {
            out.write(128 | (value >> 14 & 127));
        }
        if (value >= 128) {
            out.write(128 | (value >> 7 & 127));
        }
        out.write(value & 127);
    }
}
