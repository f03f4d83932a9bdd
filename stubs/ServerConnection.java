/*
 * A small stand-in for the multiplayer service's client library: the connection.
 * Written for this project because the real library cannot be had. It talks to the
 * stand-in game server (StandInServer.java) over a plain socket; the accounts, rooms,
 * relay and win/loss counts live there.
 *
 * Whatever service address the game asks for, the stand-in server is the one named by
 * the MIDlet attribute "AquaStrike-Server" (JAD/manifest, e.g. "socket://localhost:7707");
 * without it, "socket://localhost:7707" on this machine.
 *
 * Protocol: frames over DataInput/DataOutputStream, a command byte then its fields
 * (int = writeInt, text = writeUTF, byte[] = int length + bytes,
 * fleet = int rows + per row int length + ints, names = int n + n texts).
 *   client -> server: REGISTER/LOGIN nick, password; JOIN seats, application;
 *                     COMMAND byte (0 unwatch all, 3 win, 4 loss); WATCH nick, template;
 *                     ENTRIES fleet; PACKET byte[]; LEAVE; QUIT
 *   server -> client: REPLY request, code, nick; ROOM joined?, seats, names; FULL;
 *                     ENTRIES/PACKET as sent (relayed); SENT state; RECORD text; LEFT
 */
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class ServerConnection {

    private static final String SERVER_ATTRIBUTE = "AquaStrike-Server";
    private static final String DEFAULT_SERVER = "socket://localhost:7707";

    // frame commands, the same numbers in StandInServer
    static final byte REGISTER = 1, LOGIN = 2, JOIN = 3, COMMAND = 4, WATCH = 5,
            ENTRIES = 6, PACKET = 7, LEAVE = 8, QUIT = 9;
    static final byte REPLY = 11, ROOM = 12, FULL = 13, SENT = 14, RECORD = 15, LEFT = 16;

    final LoginForm form;
    private final String address;

    // frames (Object[] of fields) waiting for the writer; also the lock for the fields below
    private final Vector outbox = new Vector();
    // the LINK task of the link in use, null when there is none
    private RequestTask link;
    private boolean closing;
    private NameList roster;

    // the service address, options, user and key mean nothing to the stand-in server
    public ServerConnection(MIDlet midlet, String service, String options, String user, String key, LoginForm form) {
        String server = midlet.getAppProperty(SERVER_ATTRIBUTE);
        address = server != null ? server : DEFAULT_SERVER;
        this.form = form;
    }

    public void open() {
        RequestTask task;
        synchronized (outbox) {
            if (link != null) {
                return;
            }
            closing = false;
            link = task = new RequestTask(address, this, RequestTask.LINK);
        }
        Dispatcher.start(task);
    }

    public void register(String nick, String password, String extra) {
        send(new Object[]{new Byte(REGISTER), nick, password});
    }

    public void login(String nick, String password, String extra) {
        send(new Object[]{new Byte(LOGIN), nick, password});
    }

    // joins the first open room of the application with a free seat, else a new one
    // (the stand-in fills a room at `seats` members; `minimum` is not used)
    public void setApplication(int minimum, int seats, String application) {
        send(new Object[]{new Byte(JOIN), new Integer(seats), application});
    }

    public NameList getRoster() {
        return roster;
    }

    public void sendCommand(long target, byte command, String[] arguments, String text) {
        send(new Object[]{new Byte(COMMAND), new Byte(command)});
    }

    public void addContact(String nick, int group, int flags, String template, String tag, int extra) {
        send(new Object[]{new Byte(WATCH), nick, template});
    }

    public void close() {
        synchronized (outbox) {
            closing = true;
            if (link != null) {
                send(new Object[]{new Byte(QUIT)});
            } else {
                Dispatcher.post(form, Dispatcher.READY, 0, null);
            }
        }
    }

    // NameList.close(): once the connection is closing (or gone) its QUIT leaves the room for us
    void leave() {
        synchronized (outbox) {
            if (link != null && !closing) {
                send(new Object[]{new Byte(LEAVE)});
            } else {
                Dispatcher.post(form, Dispatcher.DONE, 0, null);
            }
        }
    }

    void send(Object[] frame) {
        synchronized (outbox) {
            if (link == null) {
                lost(frame);
                return;
            }
            outbox.addElement(frame);
            outbox.notify();
        }
    }

    // a fleet or a shot that could not be sent: the sender gets a non-zero state
    void lost(Object[] frame) {
        byte command = ((Byte) frame[0]).byteValue();
        if (command == ENTRIES || command == PACKET) {
            Dispatcher.post(form, Dispatcher.STATE, 1, null);
        }
    }

    // the writer's next frame; null once its link has ended
    Object[] nextFrame(RequestTask task) {
        synchronized (outbox) {
            while (link == task && outbox.isEmpty()) {
                try {
                    outbox.wait();
                } catch (InterruptedException ex) {
                }
            }
            if (link != task) {
                return null;
            }
            Object[] frame = (Object[]) outbox.elementAt(0);
            outbox.removeElementAt(0);
            return frame;
        }
    }

    // queues a callback unless the task's link is no longer the one in use
    void deliver(RequestTask task, int kind, int code, Object data) {
        synchronized (outbox) {
            if (link == task.link) {
                Dispatcher.post(form, kind, code, data);
            }
        }
    }

    void roomChanged(RequestTask task, boolean joined, int seats, String[] names) {
        synchronized (outbox) {
            if (link != task.link) {
                return;
            }
            if (joined) {
                roster = new NameList(this, seats, names);
                Dispatcher.post(form, Dispatcher.LIST, 0, names);
            } else if (roster != null) {
                roster.update(seats, names);
            }
        }
    }

    // from Dispatcher.taskFinished: the link could not be made (202/203) or has ended (1)
    void linkEnded(RequestTask task, int result) {
        synchronized (outbox) {
            if (link != task.link) {
                return;
            }
            cut(task);
            if (closing) {
                Dispatcher.post(form, Dispatcher.READY, 0, null);
            } else if (result != 1) {
                Dispatcher.post(form, Dispatcher.RESULT, result, null);
            }
            if (roster != null) {
                // nobody in the room can be reached any more
                roster.update(0, new String[0]);
            }
        }
    }

    // drops the link in use (its writer then closes the socket) and what waits for it
    void cut(RequestTask task) {
        synchronized (outbox) {
            if (link != task.link) {
                return;
            }
            link = null;
            while (!outbox.isEmpty()) {
                lost((Object[]) outbox.elementAt(0));
                outbox.removeElementAt(0);
            }
            outbox.notify();
        }
    }
}
