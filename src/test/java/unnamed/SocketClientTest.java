/*
 * Runs SocketClient against a LibraryServer on a free local port that serves a temporary folder
 * seeded with three sample tabs, and against a server that drops every connection after reading
 * one request. serve() runs before each test, so each test gets a fresh folder, server and client.
 * The tests cover listing, fetching, uploading, error replies that leave the connection usable,
 * cancelling from the progress listener, and how many connections a failed request opens.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import gtab.App;
import server.LibraryServer;

public class SocketClientTest {
    /**
     * JUnit gives each test a new empty folder and deletes it afterwards, so a file uploaded in
     * one test never appears in another test's listing.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SocketClient client;

    @Before
    public void serve() throws IOException {
        for (String name : new String[] {"sample.gp3", "sample.gp4", "sample.gp5"}) {
            try (InputStream in = getClass().getResourceAsStream("/" + name)) {
                Files.copy(in, new File(folder.getRoot(), name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Port 0 lets the system pick a free port. start returns the real port, which becomes the
        // "localhost:port" address.
        client = new SocketClient("localhost:" + start(new ServerSocket(0), new LibraryServer(folder.getRoot())));
    }

    private static int start(final ServerSocket socket, final LibraryServer server) {
        Thread thread = new Thread(() -> {
            try {
                server.serve(socket);
            } catch (IOException e) {
                // the test is over
            }
        });
        // serve loops forever, so a daemon thread is needed to keep it from holding the JVM open
        // after the tests.
        thread.setDaemon(true);
        thread.start();
        // The constructor has already bound the socket, so the port is valid even before the
        // thread calls accept.
        return socket.getLocalPort();
    }

    /**
     * Ids come from the server when a name is first listed, so call sendSelect before this. A name
     * that is not in the last listing fails the test.
     */
    private int find(String name) {
        for (int i = 0; i < client.entryCount; ++i) {
            if (client.entryNames[i].equals(name)) {
                return client.entryIds[i];
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void listsAndFetchesATab() throws IOException {
        client.sendSelect("", 0);
        assertEquals(3, client.entryCount);
        // The server sorts files by name, so index 2 is sample.gp5. The string the server sends
        // for it is its length in bytes.
        assertEquals("2256", client.entryValues[2]);
        client.sendFetch(find("sample.gp5"));
        assertEquals("sample.gp5", client.fetchedName);
        assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "sample.gp5").toPath()), client.fetchedData);
        assertTrue(GuitarProParser.parse(new ByteArrayInputStream(client.fetchedData), -1).hasData());
        try {
            // Only ids 0 to 2 have been given out, so the server replies with status 1 and "No
            // entry 99", which the client must raise as a ServerException.
            client.sendFetch(99);
            fail();
        } catch (ServerException e) {
            assertEquals("No entry 99", e.getMessage());
        }
        client.sendSelect("gp4", 0);
        // After an error reply the server's loop flushes and reads the next request on the same
        // connection.
        assertEquals("the connection serves on after an error", 1, client.entryCount);
        assertEquals("sample.gp4", client.entryNames[0]);
    }

    @Test
    public void uploadsASongAsMidi() throws Exception {
        SongData song = Samples.parse("sample.gp5", -1);
        byte[] midi = MidiEncoder.encode(song, 0, new boolean[] {true, true});
        client.sendUpload("sample.mid", midi);
        // The server stores only the last path component of the name and echoes that name back.
        assertEquals("sample.mid", client.fetchedName);
        assertArrayEquals(midi, Files.readAllBytes(new File(folder.getRoot(), "sample.mid").toPath()));
        client.sendSelect(".mid", 0);
        assertEquals(1, client.entryCount);
        // The server's revision starts at 1 and rises by one with each stored upload.
        assertEquals(2, client.revision);
        try {
            client.sendUpload("", midi);
            fail();
        } catch (ServerException e) {
            assertEquals("Empty name", e.getMessage());
        }
    }

    @Test
    public void aCancelledTransferThrowsAndTheClientServesOn() throws IOException {
        client.sendSelect("", 0);
        // Changing requestId from inside the progress callback must abort the fetch with an
        // IOException whose message is "cancel".
        client.listener = new App() {
            public void onTransferProgress(int done, int total, boolean upload) {
                ++client.requestId;
            }
        };
        try {
            client.sendFetch(find("sample.gp5"));
            fail();
        } catch (IOException e) {
            assertEquals("cancel", e.getMessage());
        }
        client.sendSelect("gp3", 0);
        assertEquals(1, client.entryCount);
    }

    // A server that reads each request whole and then drops the connection.
    private int dropping(final AtomicInteger connections) throws IOException {
        // No reply is ever written, so the client reads an end of stream. For 'C' the int is the
        // payload length, so the whole upload is read before the socket closes.
        final ServerSocket socket = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = socket.accept()) {
                        connections.incrementAndGet();
                        DataInputStream in = new DataInputStream(s.getInputStream());
                        int op = in.read();
                        in.readUTF();
                        int value = in.readInt();
                        in.readFully(new byte[op == 'C' ? value : 0]);
                    }
                }
            } catch (IOException e) {
                // the test is over
            }
        });
        thread.setDaemon(true);
        thread.start();
        return socket.getLocalPort();
    }

    @Test
    public void aDroppedRequestIsRetriedOnceButASentUploadIsNot() throws IOException {
        AtomicInteger connections = new AtomicInteger();
        SocketClient dropped = new SocketClient("localhost:" + dropping(connections));
        try {
            dropped.sendSelect("", 0);
            fail();
        } catch (IOException e) {
            // Two connections mean the select was sent once and retried once.
            assertEquals(2, connections.get());
        }
        try {
            dropped.sendUpload("a.mid", new byte[3000]);
            fail();
        } catch (IOException e) {
            // Only one more connection opens: an upload that was already sent is not retried.
            assertEquals(3, connections.get());
        }
    }
}
