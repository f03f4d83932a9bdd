/*
 * A small stand-in for the multiplayer service's client library: the list of the
 * members of the room joined with ServerConnection.setApplication. Written for this
 * project because the real library cannot be had. The stand-in server reports the
 * room's members whenever they change; fleets and shots go to all of them.
 */
import java.util.Vector;

public final class NameList {

    // the room's members as last reported (so both of them once the room is full)
    public String[] names;
    // members and seats when the list was handed out
    public int count, total;

    private final ServerConnection connection;
    private int seats;

    NameList(ServerConnection connection, int seats, String[] names) {
        this.connection = connection;
        update(seats, names);
        count = names.length;
        total = seats;
    }

    synchronized void update(int seats, String[] names) {
        this.seats = seats;
        this.names = names;
    }

    public synchronized int currentCount() {
        return names.length;
    }

    public synchronized int currentTotal() {
        return seats;
    }

    // 1 while the member is in the room, 3 once it has left or dropped
    public synchronized int getStatus(String name) {
        for (int i = names.length; --i >= 0;) {
            if (names[i].equals(name)) {
                return 1;
            }
        }
        return 3;
    }

    public void sendEntries(Vector entries) {
        connection.send(new Object[]{new Byte(ServerConnection.ENTRIES), entries});
    }

    public void sendPacket(byte[] packet) {
        connection.send(new Object[]{new Byte(ServerConnection.PACKET), packet});
    }

    // forgets the hand-out snapshot (count, total); names and getStatus are not touched
    public void clear() {
        count = 0;
        total = 0;
    }

    public void close() {
        connection.leave();
    }
}
