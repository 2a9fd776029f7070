// Stand-in for the tablature library server, which can't be had: serves the files of one folder
// over one port in SocketClient's protocol. Usage: LibraryServer <folder> [port, 7070].
package server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class LibraryServer {
    private static final int PAGE = 20;

    private final File folder;
    // A file's id is its index here, given when it is first listed.
    private final List<String> ids = new ArrayList<>();
    private int revision = 1;

    public LibraryServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        new LibraryServer(new File(args[0])).serve(new ServerSocket(args.length > 1 ? Integer.parseInt(args[1]) : 7070));
    }

    public void serve(ServerSocket server) throws IOException {
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> talk(socket)).start();
        }
    }

    // One connection serves request after request until the client closes it.
    private void talk(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            for (int op; (op = in.read()) >= 0; out.flush()) {
                try {
                    if (op == 'S') {
                        list(in.readUTF(), in.readInt(), out);
                    } else if (op == 'F') {
                        fetch(in.readInt(), out);
                    } else if (op == 'C') {
                        String name = in.readUTF();
                        byte[] data = new byte[in.readInt()];
                        in.readFully(data);
                        store(new File(name).getName(), data, out);
                    } else {
                        return;
                    }
                } catch (IllegalArgumentException e) {
                    out.writeByte(1);
                    out.writeUTF(e.getMessage());
                }
            }
        } catch (IOException e) {
            // the client is gone
        }
    }

    private synchronized void list(String text, int from, DataOutputStream out) throws IOException {
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        List<File> found = new ArrayList<>();
        for (File f : files) {
            if (f.getName().contains(text)) {
                found.add(f);
            }
        }
        int count = Math.max(0, Math.min(PAGE, found.size() - from));
        out.writeByte(0);
        out.writeInt(revision);
        out.writeShort(count);
        for (int i = from; i < from + count; ++i) {
            File f = found.get(i);
            if (!ids.contains(f.getName())) {
                ids.add(f.getName());
            }
            out.writeInt(ids.indexOf(f.getName()));
            out.writeUTF(f.getName());
            out.writeUTF(String.valueOf(f.length()));
            out.writeUTF(new SimpleDateFormat("yyyy-MM-dd").format(new Date(f.lastModified())));
        }
    }

    private synchronized void fetch(int id, DataOutputStream out) throws IOException {
        File f = id >= 0 && id < ids.size() ? new File(folder, ids.get(id)) : null;
        if (f == null || !f.isFile()) {
            throw new IllegalArgumentException("No entry " + id);
        }
        byte[] data = Files.readAllBytes(f.toPath());
        out.writeByte(0);
        out.writeUTF(f.getName());
        out.writeInt(data.length);
        out.write(data);
    }

    private synchronized void store(String name, byte[] data, DataOutputStream out) throws IOException {
        if (name.isEmpty()) {
            throw new IllegalArgumentException("Empty name");
        }
        Files.write(new File(folder, name).toPath(), data);
        ++revision;
        out.writeByte(0);
        out.writeUTF(name);
        out.writeInt(0);
    }
}
