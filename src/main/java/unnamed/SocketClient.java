/*
 * Runs a request/reply protocol over one socket that is opened on first use and reused. The public
 * send methods are synchronized, so only one request runs at a time. Each writes an op byte ('S',
 * 'F' or 'C') and its arguments, then reads a status byte and puts the reply into public fields
 * for the caller. Another thread cancels by changing requestId, which is checked between 1 KiB
 * chunks; busy is true while a request runs.
 */
package unnamed;

import gtab.App;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketClient {
    private final String url;
    public SocketConnection connection;
    public DataInputStream input;
    public DataOutputStream output;

    public int revision;
    public int entryCount;
    public int[] entryIds = new int[20];
    public String[] entryNames = new String[20];
    public String[] entryValues = new String[20];
    public String[] entryExtras = new String[20];

    public String fetchedName;
    public byte[] fetchedData;

    public App listener;
    public volatile int requestId;
    public volatile boolean busy;

    public SocketClient(String address) {
        this.url = "socket://" + address;
    }

    public final String getAddress() {
        return url.substring(9);
    }

    public final synchronized void sendSelect(String query, int position) throws IOException {
        send('S', query, position, null);
    }

    public final synchronized void sendFetch(int id) throws IOException {
        send('F', null, id, null);
    }

    public final synchronized void sendUpload(String name, byte[] data) throws IOException {
        send('C', name, 0, data);
    }

    /**
     * Each close has its own try, so a failure on one still lets the others close. The nulled
     * fields make the next send reconnect.
     */
    public final synchronized void disconnect() {
        try {
            if (input != null) input.close();
        } catch (IOException e) {
            // ignored
        }
        try {
            if (output != null) output.close();
        } catch (IOException e) {
            // ignored
        }
        try {
            if (connection != null) connection.close();
        } catch (IOException e) {
            // ignored
        }
        connection = null;
        input = null;
        output = null;
    }

    private void send(int op, String text, int value, byte[] data) throws IOException {
        // Any later change to requestId cancels this transfer.
        int id = requestId;
        busy = true;
        try {
            boolean sent = false;
            for (int retry = 0; ; retry++) {
                sent = false;
                try {
                    if (connection == null) {
                        connection = (SocketConnection) Connector.open(url);
                        output = connection.openDataOutputStream();
                        input = connection.openDataInputStream();
                    }

                    output.writeByte(op);
                    if (op == 'S') {
                        output.writeUTF(text);
                        output.writeInt(value);
                    } else if (op == 'F') {
                        output.writeInt(value);
                    } else {
                        output.writeUTF(text);
                        // The upload body goes in 1 KiB chunks, each flushed before progress is
                        // reported.
                        output.writeInt(data.length);
                        int off = 0;
                        while (off < data.length) {
                            int chunk = Math.min(1024, data.length - off);
                            if (id != requestId) throw new IOException("cancel");
                            output.write(data, off, chunk);
                            output.flush();
                            off += chunk;
                            if (listener != null) {
                                listener.onTransferProgress(off, data.length, true);
                            }
                        }
                    }

                    output.flush();
                    // From this point an upload counts as sent and is not retried.
                    sent = true;
                    // A nonzero status comes with an error text. It is raised as ServerException,
                    // which the catch below rethrows without disconnecting or retrying.
                    if (input.readUnsignedByte() != 0) {
                        throw new ServerException(input.readUTF());
                    }

                    if (op == 'S') {
                        revision = input.readInt();
                        int count = input.readShort();
                        if (count < 0) {
                            throw new IOException("count");
                        }
                        // The arrays grow to fit but never shrink; only the first entryCount
                        // entries are valid.
                        if (count > entryIds.length) {
                            entryIds = new int[count];
                            entryNames = new String[count];
                            entryValues = new String[count];
                            entryExtras = new String[count];
                        }
                        entryCount = count;
                        for (int i = 0; i < entryCount; i++) {
                            entryIds[i] = input.readInt();
                            entryNames[i] = input.readUTF();
                            entryValues[i] = input.readUTF();
                            entryExtras[i] = input.readUTF();
                        }
                        return;
                    }

                    // Fetch and upload replies both carry a name and a byte array.
                    fetchedName = input.readUTF();
                    int length = input.readInt();
                    if (length < 0) {
                        throw new IOException("len");
                    }
                    fetchedData = new byte[length];
                    int got = 0;
                    while (got < fetchedData.length) {
                        if (id != requestId) throw new IOException("cancel");
                        // Reads at most 1 KiB at a time so cancellation and progress are checked
                        // between reads.
                        int n = input.read(fetchedData, got, Math.min(1024, fetchedData.length - got));
                        if (n < 0) {
                            throw new IOException("EOF");
                        }
                        got += n;
                        if (listener != null) {
                            listener.onTransferProgress(got, fetchedData.length, false);
                        }
                    }
                    return;
                } catch (ServerException e) {
                    throw e;
                } catch (IOException e) {
                    // Drops the broken connection so the retry opens a new one.
                    disconnect();
                    // Retry once on a fresh connection, unless cancelled or an upload was already sent.
                    if (id != requestId || retry > 0 || (sent && op == 'C')) {
                        throw e;
                    }
                }
            }
        } finally {
            // Cleared on every exit, including exceptions.
            busy = false;
        }
    }
}
