/*
 * A small stand-in for the multiplayer service's client library: the network work,
 * run on TaskRunner threads. Written for this project because the real library cannot
 * be had. Frames are described in ServerConnection.
 *
 * A link to the stand-in server is two long tasks, each on a runner of its own
 * (a TaskRunner takes one task at a time, a second setTask would replace the first):
 *   LINK  connects, starts the READ task, then writes the connection's frames in order;
 *   READ  reads what the server pushes and queues the callbacks until the link ends.
 * execute() answers 202/203 (LINK: server not reached) or 1 (READ: link ended) for
 * Dispatcher.taskFinished, 42 when there is nothing to report.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class RequestTask {

    static final byte LINK = 100, READ = 101;

    private final String address;
    final ServerConnection connection;
    private final byte job;
    // the LINK task whose socket this task uses (itself for a LINK task)
    RequestTask link;
    int result;
    boolean done;

    private SocketConnection socket;
    private DataInputStream in;
    private DataOutputStream out;

    public RequestTask(String address, ServerConnection connection, byte job) {
        this.address = address;
        this.connection = connection;
        this.job = job;
        if (job == LINK) {
            link = this;
        }
    }

    public int execute() {
        result = job == LINK ? writeLink() : readLink();
        done = true;
        return result;
    }

    private int writeLink() {
        try {
            socket = (SocketConnection) Connector.open(address);
            in = socket.openDataInputStream();
            out = socket.openDataOutputStream();
        } catch (SecurityException ex) {
            return 203;
        } catch (Exception ex) {
            return 202;
        }
        RequestTask reader = new RequestTask(address, connection, READ);
        reader.link = this;
        Dispatcher.start(reader);

        Object[] frame;
        while ((frame = connection.nextFrame(this)) != null) {
            try {
                write(frame);
            } catch (IOException ex) {
                connection.lost(frame);
                break;
            }
        }
        // closing the socket ends the READ task, which reports the end of the link
        try {
            socket.close();
            in.close();
            out.close();
        } catch (IOException ex) {
        }
        return 42;
    }

    private void write(Object[] frame) throws IOException {
        for (int i = 0; i < frame.length; i++) {
            Object field = frame[i];
            if (field instanceof Byte) {
                out.writeByte(((Byte) field).byteValue());
            } else if (field instanceof Integer) {
                out.writeInt(((Integer) field).intValue());
            } else if (field instanceof String) {
                out.writeUTF((String) field);
            } else if (field instanceof byte[]) {
                byte[] bytes = (byte[]) field;
                out.writeInt(bytes.length);
                out.write(bytes);
            } else {
                Vector rows = (Vector) field;
                out.writeInt(rows.size());
                for (int r = 0; r < rows.size(); r++) {
                    int[] row = (int[]) rows.elementAt(r);
                    out.writeInt(row.length);
                    for (int x = 0; x < row.length; x++) {
                        out.writeInt(row[x]);
                    }
                }
            }
        }
        out.flush();
    }

    private int readLink() {
        DataInputStream in = link.in;
        try {
            while (true) {
                byte command = in.readByte();
                switch (command) {
                    case ServerConnection.REPLY:
                        byte request = in.readByte();
                        int code = in.readInt();
                        String nick = in.readUTF();
                        if (code == 0 && request == ServerConnection.REGISTER) {
                            Hashtable user = new Hashtable();
                            user.put("UserID", nick);
                            user.put("Username", nick);
                            connection.deliver(this, Dispatcher.RESPONSE, 50, user);
                        } else {
                            connection.deliver(this, Dispatcher.RESULT, code, null);
                        }
                        break;
                    case ServerConnection.ROOM:
                        boolean joined = in.readBoolean();
                        int seats = in.readInt();
                        String[] names = new String[in.readInt()];
                        for (int i = 0; i < names.length; i++) {
                            names[i] = in.readUTF();
                        }
                        connection.roomChanged(this, joined, seats, names);
                        break;
                    case ServerConnection.FULL:
                        connection.deliver(this, Dispatcher.RESPONSE, 4, new Hashtable());
                        connection.deliver(this, Dispatcher.RESPONSE, 5, new Hashtable());
                        break;
                    case ServerConnection.ENTRIES:
                        Vector rows = new Vector();
                        for (int r = in.readInt(); --r >= 0;) {
                            int[] row = new int[in.readInt()];
                            for (int x = 0; x < row.length; x++) {
                                row[x] = in.readInt();
                            }
                            rows.addElement(row);
                        }
                        connection.deliver(this, Dispatcher.RESPONSE, 8, data(rows));
                        break;
                    case ServerConnection.PACKET:
                        byte[] packet = new byte[in.readInt()];
                        in.readFully(packet);
                        connection.deliver(this, Dispatcher.RESPONSE, 8, data(packet));
                        break;
                    case ServerConnection.SENT:
                        connection.deliver(this, Dispatcher.STATE, in.readByte(), null);
                        break;
                    case ServerConnection.RECORD:
                        connection.deliver(this, Dispatcher.MESSAGE, 0, new String[]{in.readUTF()});
                        break;
                    case ServerConnection.LEFT:
                        connection.deliver(this, Dispatcher.DONE, 0, null);
                        break;
                }
            }
        } catch (IOException ex) {
            // end of stream or socket closed: the link has ended
        }
        return 1;
    }

    private static Hashtable data(Object value) {
        Hashtable data = new Hashtable();
        data.put("Data", value);
        return data;
    }
}
