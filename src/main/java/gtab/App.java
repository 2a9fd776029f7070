/*
 * Drives a MIDlet that lists tab files held on a server, fetches one to show on GameCanvas, lets
 * the user tick tracks, and sends the ticked tracks back as MIDI. startApp builds every screen
 * once, routes all of their commands to commandAction, opens a SocketClient and starts the first
 * listing. Network work goes through start, which records the task and the screen to return to,
 * then runs run on a new thread. run reads task, entryId, query, position and song, which the UI
 * thread sets before calling start. A cancel raises client.requestId, so a later failure of the
 * abandoned request raises no alert.
 */
package gtab;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GuitarProParser;
import unnamed.MidiEncoder;
import unnamed.SocketClient;
import unnamed.SongData;
import unnamed.TextStore;

// Библиотека табулатур на сервере: список, поиск, открытие песни, отправка её в MIDI, настройки.
public class App extends MIDlet implements CommandListener, Runnable {
    /**
     * Task codes for start and run: a page of the listing, a download of one entry, an upload of
     * MIDI.
     */
    private static final int SELECT = 0;
    private static final int FETCH = 1;
    private static final int UPLOAD = 2;
    // Record 1 keeps the server's address, record 3 the language.
    private static final int ADDRESS_RECORD = 1;
    private static final int LANGUAGE_RECORD = 3;

    private Display display;
    /**
     * Connection to the server; connect replaces it whenever the settings are saved.
     */
    private SocketClient client;
    /**
     * Implicit list of the current page of entries; its row indices match client.entryIds.
     */
    private List library;
    private GameCanvas canvas;
    /**
     * Multiple-choice list of the song's tracks, kept in step with played.
     */
    private List tracks;
    private TextBox searchBox;
    private TextBox uploadBox;
    private Form settings;
    private TextField address;
    private ChoiceGroup language;
    /**
     * Form holding the gauge, shown during downloads and uploads.
     */
    private Form progress;
    private Gauge gauge;
    private Command exit;
    private Command back;
    private Command ok;
    private Command cancel;
    private Command search;
    private Command more;
    private Command setup;
    private Command play;
    private Command stop;
    private Command trackList;
    private Command upload;
    private Command show;

    /**
     * Task last passed to start; run copies it at once, because a later start can overwrite it.
     */
    private int task;
    /**
     * Server id of the entry picked in the library, read by run for a FETCH.
     */
    private int entryId;
    /**
     * Screen to return to on cancel or after an error alert: the canvas for uploads, the library
     * otherwise.
     */
    private Displayable previous;
    /**
     * Search text sent with every listing; empty until a search is made.
     */
    private String query = "";
    /**
     * Offset of the first entry of the current page. More advances it by the page size, and a new
     * search or saved settings reset it to 0.
     */
    private int position;
    /**
     * Name of the fetched file as the client reports it; the upload box suggests it with .mid in
     * place of its extension.
     */
    private String fileName;
    /**
     * Raw bytes of the opened file, kept so that another track can be parsed from them without
     * fetching again.
     */
    private byte[] fileBytes;
    private SongData song;
    /**
     * One flag per track of the song. It decides which tracks play and upload and which ones Show
     * cycles through, and each fetch sets all of them to true.
     */
    private boolean[] played;

    /**
     * Builds everything only on the first call; a later startApp, as after a pause, returns at
     * once because display is already set.
     */
    protected void startApp() {
        if (display != null) {
            return;
        }
        display = Display.getDisplay(this);
        exit = new Command(TextStore.pick("\u0412\u044b\u0445\u043e\u0434", "Exit"), Command.EXIT, 9);
        back = new Command(TextStore.pick("\u041d\u0430\u0437\u0430\u0434", "Back"), Command.BACK, 1);
        // The OK command is shared by the search box, the upload box and the settings form;
        // commandAction tells them apart by the screen.
        ok = new Command("OK", Command.OK, 1);
        cancel = new Command(TextStore.pick("\u041e\u0442\u043c\u0435\u043d\u0430", "Cancel"), Command.CANCEL, 1);
        search = new Command(TextStore.pick("\u041f\u043e\u0438\u0441\u043a", "Search"), Command.SCREEN, 2);
        more = new Command(TextStore.pick("\u0415\u0449\u0451", "More"), Command.SCREEN, 3);
        setup = new Command(TextStore.pick("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", "Settings"), Command.SCREEN, 4);
        play = new Command(TextStore.pick("\u0418\u0433\u0440\u0430\u0442\u044c", "Play"), Command.SCREEN, 2);
        stop = new Command(TextStore.pick("\u0421\u0442\u043e\u043f", "Stop"), Command.SCREEN, 3);
        trackList = new Command(TextStore.pick("\u0414\u043e\u0440\u043e\u0436\u043a\u0438", "Tracks"), Command.SCREEN, 4);
        upload = new Command(TextStore.pick("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c", "Upload"), Command.SCREEN, 5);
        show = new Command(TextStore.pick("\u041f\u043e\u043a\u0430\u0437\u0430\u0442\u044c", "Show"), Command.OK, 1);

        library = new List(TextStore.pick("\u0411\u0438\u0431\u043b\u0438\u043e\u0442\u0435\u043a\u0430", "Library"), List.IMPLICIT);
        screen(library, new Command[] {exit, search, more, setup});
        canvas = new GameCanvas();
        screen(canvas, new Command[] {back, play, stop, trackList, upload});
        tracks = new List(TextStore.pick("\u0414\u043e\u0440\u043e\u0436\u043a\u0438", "Tracks"), List.MULTIPLE);
        screen(tracks, new Command[] {back, show});
        searchBox = new TextBox(TextStore.pick("\u041f\u043e\u0438\u0441\u043a", "Search"), "", 64, TextField.ANY);
        screen(searchBox, new Command[] {back, ok});
        uploadBox = new TextBox(TextStore.pick("\u0418\u043c\u044f", "Name"), "", 64, TextField.ANY);
        screen(uploadBox, new Command[] {back, ok});
        // The gauge starts with a maximum of 100; onTransferProgress replaces it with each
        // transfer's total.
        gauge = new Gauge("", false, 100, 0);
        progress = new Form("");
        progress.append(gauge);
        screen(progress, new Command[] {cancel});

        String server = TextStore.readRecord(ADDRESS_RECORD);
        // A stored address wins over the default localhost:7070.
        address = new TextField(TextStore.pick("\u0421\u0435\u0440\u0432\u0435\u0440", "Server"), server != null ? server : "localhost:7070", 128, TextField.ANY);
        language = new ChoiceGroup(TextStore.pick("\u042f\u0437\u044b\u043a", "Language"), ChoiceGroup.EXCLUSIVE,
                new String[] {TextStore.pick("\u041a\u0430\u043a \u0432 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435", "Phone's"), "\u0420\u0443\u0441\u0441\u043a\u0438\u0439", "English"}, null);
        String lang = TextStore.readRecord(LANGUAGE_RECORD);
        // The language record holds the digit of the chosen index, so "2" selects English; with no
        // record, index 0, the phone's own setting, is chosen.
        language.setSelectedIndex(lang != null ? lang.charAt(0) - '0' : 0, true);
        settings = new Form(TextStore.pick("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", "Settings"));
        settings.append(address);
        settings.append(language);
        screen(settings, new Command[] {back, ok});

        // The client must exist before start, because run reads it at once.
        connect();
        start(SELECT);
    }

    /**
     * Adds the commands in array order and routes every command of the screen to commandAction.
     */
    private void screen(Displayable d, Command[] commands) {
        for (int i = 0; i < commands.length; ++i) {
            d.addCommand(commands[i]);
        }
        d.setCommandListener(this);
    }

    private void connect() {
        // Builds a new client for the address field's current text and sets this MIDlet as its
        // listener.
        client = new SocketClient(address.getString());
        client.listener = this;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
            client.disconnect();
        }
    }

    /**
     * Handles every command of every screen. Branches are tried in order, so the ok branches for
     * the search box and the settings form must stay before the bare ok, which then can only come
     * from the upload box.
     */
    public void commandAction(Command c, Displayable d) {
        // Before any branch runs, the tracks list's current ticks are copied into played, so Back
        // and Show both keep the user's choice.
        if (d == tracks) {
            tracks.getSelectedFlags(played);
        }
        if (c == exit) {
            destroyApp(true);
            notifyDestroyed();
        } else if (c == List.SELECT_COMMAND && library.getSelectedIndex() >= 0) {
            entryId = client.entryIds[library.getSelectedIndex()];
            start(FETCH);
        } else if (c == search) {
            display.setCurrent(searchBox);
        } else if (c == more) {
            // More moves the offset by the size of the current page, e.g. from 0 to 20 when 20
            // entries were listed.
            position += client.entryCount;
            start(SELECT);
        } else if (c == setup) {
            display.setCurrent(settings);
        } else if (c == ok && d == searchBox) {
            query = searchBox.getString();
            position = 0;
            start(SELECT);
        } else if (c == ok && d == settings) {
            // Both records are saved, then the connection is rebuilt for the new address and the
            // first page is listed again.
            TextStore.writeRecord(ADDRESS_RECORD, address.getString());
            TextStore.writeRecord(LANGUAGE_RECORD, String.valueOf(language.getSelectedIndex()));
            client.disconnect();
            connect();
            position = 0;
            start(SELECT);
        } else if (c == ok) {
            start(UPLOAD);
        } else if (c == play) {
            canvas.play(played);
        } else if (c == stop) {
            canvas.stop();
        } else if (c == trackList) {
            // The list is set from played before it is shown, so it shows the flags in effect.
            tracks.setSelectedFlags(played);
            display.setCurrent(tracks);
        } else if (c == show) {
            showNextTrack();
        } else if (c == upload) {
            // Suggested name: the fetched name with its last extension replaced, e.g. song.gp5
            // becomes song.mid. A name whose only dot is its first character keeps the dot and
            // gets .mid appended.
            int dot = fileName.lastIndexOf('.');
            uploadBox.setString((dot > 0 ? fileName.substring(0, dot) : fileName) + ".mid");
            display.setCurrent(uploadBox);
        } else if (c == cancel) {
            // Raising requestId marks the running request as abandoned; run compares it with the
            // id it started with and then shows no error.
            ++client.requestId;
            display.setCurrent(previous);
        } else if (c == back) {
            if (d == canvas) {
                canvas.stop();
            }
            // Back from the tracks list or the upload box returns to the canvas, and from any
            // other screen to the library.
            display.setCurrent(d == tracks || d == uploadBox ? (Displayable) canvas : library);
        }
    }

    // Показывает следующую за показанной отмеченную дорожку, разбирая файл заново.
    private void showNextTrack() {
        // Starts after the shown track and walks round the flags. If no other track is ticked, the
        // loop stops back at the shown track and parses it again. E.g. with 3 tracks, track 0
        // shown and flags {true, false, true}, t goes to 1, then 2, and stops at 2.
        int t = song.index.track;
        do {
            t = (t + 1) % played.length;
        } while (!played[t] && t != song.index.track);
        try {
            // A failed parse leaves song and the canvas unchanged and shows the error over the
            // tracks list.
            open(fileBytes, t);
        } catch (IOException e) {
            alert(e, tracks);
        }
    }

    /**
     * Replaces song, fileBytes and the canvas content only after a parse that yields data;
     * otherwise it throws and keeps the old song.
     */
    private void open(byte[] bytes, int track) throws IOException {
        SongData parsed = GuitarProParser.parse(new ByteArrayInputStream(bytes), track);
        if (!parsed.hasData()) {
            throw new IOException(TextStore.pick("\u041d\u0435\u0442 \u0434\u0430\u043d\u043d\u044b\u0445", "No data"));
        }
        song = parsed;
        fileBytes = bytes;
        canvas.setSong(song);
        display.setCurrent(canvas);
    }

    // Запускает сетевую работу в отдельном потоке; скачивание и отправка показывают ход передачи.
    private void start(int task) {
        // task and previous are set before the thread starts, so run sees this call's values.
        this.task = task;
        previous = task == UPLOAD ? (Displayable) canvas : library;
        // A listing keeps the library on screen; the other tasks show the progress form with the
        // gauge reset to 0.
        if (task != SELECT) {
            gauge.setValue(0);
            progress.setTitle(task == FETCH ? TextStore.pick("\u0421\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u0435", "Download") : TextStore.pick("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430", "Upload"));
        }
        display.setCurrent(task == SELECT ? library : progress);
        // Each call starts a new thread, and nothing waits for an earlier one.
        new Thread(this).start();
    }

    public void run() {
        // Copies client, its requestId and task into locals first, so a cancel or a reconnect
        // during the request changes none of them; the id is compared only when an error arrives.
        SocketClient client = this.client;
        int id = client.requestId;
        int task = this.task;
        try {
            // A fetch opens the file, keeps its name and ticks every track, then returns without
            // listing.
            if (task == FETCH) {
                client.sendFetch(entryId);
                open(client.fetchedData, -1);
                fileName = client.fetchedName;
                // played gets one flag per track and the tracks list one row per name, in the same
                // order.
                played = new boolean[song.trackTotal];
                tracks.deleteAll();
                for (int t = 0; t < played.length; ++t) {
                    played[t] = true;
                    tracks.append(new String(song.trackNames[t]), null);
                }
                return;
            }
            if (task == UPLOAD) {
                // An upload encodes from play position 0 with the ticked tracks and confirms with
                // the client's fetchedName, then falls through to refresh the listing.
                client.sendUpload(uploadBox.getString(), MidiEncoder.encode(song, 0, played));
                display.setCurrent(new Alert(TextStore.pick("\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e", "Uploaded"), client.fetchedName, null, AlertType.CONFIRMATION), canvas);
            }
            // A listing, and each successful upload, replaces the library with the page at
            // position for query; each row joins name, value and extra with two spaces.
            client.sendSelect(query, position);
            library.deleteAll();
            for (int i = 0; i < client.entryCount; ++i) {
                library.append(client.entryNames[i] + "  " + client.entryValues[i] + "  " + client.entryExtras[i], null);
            }
        } catch (Exception e) {
            // An error is shown only for the request that is still current; a cancelled one fails
            // silently.
            if (id == client.requestId) {
                alert(e, previous);
            }
        }
    }

    /**
     * Shows the exception's message, or its toString when it has none, and moves to next once the
     * alert is dismissed.
     */
    private void alert(Exception e, Displayable next) {
        String message = e.getMessage();
        display.setCurrent(new Alert(TextStore.pick("\u041e\u0448\u0438\u0431\u043a\u0430", "Error"), message != null ? message : e.toString(), null, AlertType.ERROR), next);
    }

    public void onTransferProgress(int done, int total, boolean upload) {
        // Sets the maximum to total before the value, so done falls within the gauge's range.
        gauge.setMaxValue(total);
        gauge.setValue(done);
    }
}
