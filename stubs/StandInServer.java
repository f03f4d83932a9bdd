/*
 * A small stand-in for AquaStrike's game server (the multiplayer service), written for
 * this project because the real one cannot be had. A plain Java program:
 *
 *     java -cp target/classes StandInServer [port]        (port 7707 when not given)
 *
 * It keeps accounts and their win/loss counts in memory, seats players in rooms per
 * application (a room takes no one new once it has been full), relays fleets and shots
 * to the other members of the sender's room and sends the watched win/loss records.
 * The frames are the ones described in ServerConnection (the client side).
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandInServer {

    // frame commands, the same numbers in ServerConnection
    static final byte REGISTER = 1, LOGIN = 2, JOIN = 3, COMMAND = 4, WATCH = 5,
            ENTRIES = 6, PACKET = 7, LEAVE = 8, QUIT = 9;
    static final byte REPLY = 11, ROOM = 12, FULL = 13, SENT = 14, RECORD = 15, LEFT = 16;

    private static final class Account {
        final String password;
        int wins, losses;

        Account(String password) {
            this.password = password;
        }
    }

    private static final class Room {
        final String application;
        final int seats;
        final List<Session> members = new ArrayList<>();
        boolean full;

        Room(String application, int seats) {
            this.application = application;
            this.seats = seats;
        }
    }

    private static final class Session {
        final Socket socket;
        final DataOutputStream out;
        String nick;
        Room room;
        // watched records: {nick, template}
        final List<String[]> watches = new ArrayList<>();

        Session(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(socket.getOutputStream());
        }
    }

    // all of the state below is used under this lock
    private static final Object lock = new Object();
    private static final Map<String, Account> accounts = new HashMap<>();
    private static final List<Room> rooms = new ArrayList<>();
    private static final List<Session> sessions = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7707;
        ServerSocket server = new ServerSocket(port);
        System.out.println("StandInServer on port " + port);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void serve(Socket socket) {
        Session session = null;
        try {
            session = new Session(socket);
            synchronized (lock) {
                sessions.add(session);
            }
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte command;
            while ((command = in.readByte()) != QUIT) {
                handle(session, command, in);
            }
        } catch (IOException ex) {
            // dropped
        }
        synchronized (lock) {
            sessions.remove(session);
            if (session != null) {
                leave(session);
            }
        }
        try {
            socket.close();
        } catch (IOException ex) {
        }
    }

    private static void handle(Session session, byte command, DataInputStream in) throws IOException {
        switch (command) {
            case REGISTER:
            case LOGIN: {
                String nick = in.readUTF(), password = in.readUTF();
                synchronized (lock) {
                    send(session, REPLY, command, account(session, command, nick, password), nick);
                }
                break;
            }
            case JOIN: {
                int seats = in.readInt();
                String application = in.readUTF();
                synchronized (lock) {
                    if (session.nick != null) {
                        join(session, seats, application);
                    }
                }
                break;
            }
            case COMMAND: {
                byte what = in.readByte();
                synchronized (lock) {
                    Account account = session.nick == null ? null : accounts.get(session.nick);
                    if (what == 0) {
                        session.watches.clear();
                    } else if (account != null && (what == 3 || what == 4)) {
                        if (what == 3) {
                            account.wins++;
                        } else {
                            account.losses++;
                        }
                        for (Session other : sessions) {
                            for (String[] watch : other.watches) {
                                if (watch[0].equals(session.nick)) {
                                    sendRecord(other, watch);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case WATCH: {
                String[] watch = {in.readUTF(), in.readUTF()};
                synchronized (lock) {
                    session.watches.add(watch);
                    sendRecord(session, watch);
                }
                break;
            }
            case ENTRIES:
            case PACKET: {
                Object data;
                if (command == ENTRIES) {
                    List<int[]> rows = new ArrayList<>();
                    for (int r = in.readInt(); --r >= 0;) {
                        int[] row = new int[in.readInt()];
                        for (int x = 0; x < row.length; x++) {
                            row[x] = in.readInt();
                        }
                        rows.add(row);
                    }
                    data = rows;
                } else {
                    byte[] packet = new byte[in.readInt()];
                    in.readFully(packet);
                    data = packet;
                }
                synchronized (lock) {
                    if (session.room == null) {
                        send(session, SENT, (byte) 1);
                    } else {
                        // to the other members only: LoginForm takes its own fleet, echoed after the
                        // opponent's, for a shot, and its own shot, echoed before that fleet, for a fleet
                        for (Session member : session.room.members) {
                            if (member != session) {
                                send(member, command, data);
                            }
                        }
                        send(session, SENT, (byte) 0);
                    }
                }
                break;
            }
            case LEAVE:
                synchronized (lock) {
                    leave(session);
                    send(session, LEFT);
                }
                break;
            default:
                throw new IOException("unknown command " + command);
        }
    }

    // register or log in; 0 or the error code
    private static int account(Session session, byte command, String nick, String password) {
        if (nick.length() < 3) {
            return 119;
        }
        if (password.length() < 4) {
            return 120;
        }
        Account account = accounts.get(nick);
        if (command == REGISTER) {
            if (account != null) {
                return 102;
            }
            accounts.put(nick, new Account(password));
        } else if (account == null) {
            return 101;
        } else if (!account.password.equals(password)) {
            return 103;
        }
        session.nick = nick;
        return 0;
    }

    private static void join(Session session, int seats, String application) {
        leave(session);
        Room room = null;
        for (Room open : rooms) {
            if (!open.full && open.seats == seats && open.application.equals(application)) {
                room = open;
                break;
            }
        }
        if (room == null) {
            room = new Room(application, seats);
            rooms.add(room);
        }
        room.members.add(session);
        session.room = room;
        room.full = room.members.size() >= seats;
        for (Session member : room.members) {
            send(member, ROOM, member == session, seats, names(room));
        }
        if (room.full) {
            for (Session member : room.members) {
                send(member, FULL);
            }
        }
    }

    private static void leave(Session session) {
        Room room = session.room;
        if (room == null) {
            return;
        }
        session.room = null;
        room.members.remove(session);
        if (room.members.isEmpty()) {
            rooms.remove(room);
        }
        for (Session member : room.members) {
            send(member, ROOM, false, room.seats, names(room));
        }
    }

    private static String[] names(Room room) {
        String[] names = new String[room.members.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = room.members.get(i).nick;
        }
        return names;
    }

    private static void sendRecord(Session session, String[] watch) {
        Account account = accounts.get(watch[0]);
        if (account != null) {
            send(session, RECORD, watch[1].replace("{cw}", String.valueOf(account.wins))
                    .replace("{cl}", String.valueOf(account.losses)));
        }
    }

    // writes one frame; a member that cannot be written to has dropped, its own thread ends it
    private static void send(Session session, Object... fields) {
        DataOutputStream out = session.out;
        try {
            for (Object field : fields) {
                if (field instanceof Byte) {
                    out.writeByte((Byte) field);
                } else if (field instanceof Boolean) {
                    out.writeBoolean((Boolean) field);
                } else if (field instanceof Integer) {
                    out.writeInt((Integer) field);
                } else if (field instanceof String) {
                    out.writeUTF((String) field);
                } else if (field instanceof String[]) {
                    String[] texts = (String[]) field;
                    out.writeInt(texts.length);
                    for (String text : texts) {
                        out.writeUTF(text);
                    }
                } else if (field instanceof byte[]) {
                    byte[] bytes = (byte[]) field;
                    out.writeInt(bytes.length);
                    out.write(bytes);
                } else {
                    @SuppressWarnings("unchecked")
                    List<int[]> rows = (List<int[]>) field;
                    out.writeInt(rows.size());
                    for (int[] row : rows) {
                        out.writeInt(row.length);
                        for (int value : row) {
                            out.writeInt(value);
                        }
                    }
                }
            }
            out.flush();
        } catch (IOException ex) {
        }
    }
}
